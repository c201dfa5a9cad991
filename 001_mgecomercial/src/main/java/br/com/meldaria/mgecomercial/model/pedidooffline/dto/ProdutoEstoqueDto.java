/*
 * Set once by the constructor, with no setters or getters: one stock quantity of a product for a
 * company, location and control, readable only through reflection.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;

/** A product's stock in a company, location and control. */
public class ProdutoEstoqueDto {
	private BigDecimal quantidade;
	private BigDecimal codEmp;
	private BigDecimal codLocal;
	private String controle;

	public ProdutoEstoqueDto(BigDecimal quantidade, BigDecimal codEmp, BigDecimal codLocal, String controle) {
		this.quantidade = quantidade;
		this.codEmp = codEmp;
		this.codLocal = codLocal;
		this.controle = controle;
	}
}
