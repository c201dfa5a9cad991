/*
 * One alternative unit of a product, fixed by its constructor: no method here reads or changes the
 * five fields, and divideEMultiplica is a String passed through unchecked.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;

/** An alternative unit of a product. */
public class ProdutoVolumeAlternativoDto {
	private String codVol;
	private String controle;
	private BigDecimal quantidade;
	private String divideEMultiplica;
	private BigDecimal multipVlr;

	public ProdutoVolumeAlternativoDto(String codVol, String controle, BigDecimal quantidade, String divideEMultiplica, BigDecimal multipVlr) {
		this.codVol = codVol;
		this.controle = controle;
		this.quantidade = quantidade;
		this.divideEMultiplica = divideEMultiplica;
		this.multipVlr = multipVlr;
	}
}
