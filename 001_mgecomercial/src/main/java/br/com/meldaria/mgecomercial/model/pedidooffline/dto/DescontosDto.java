/*
 * Holds one promotional discount of a product in a company; with setters only, its values can be
 * read back solely through reflection, such as a field-name-based JSON serializer.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;

/** A promotional discount of a product, as the app reads it. */
public class DescontosDto {
	private BigDecimal nupromocao;
	private BigDecimal codProd;
	private BigDecimal codEmp;
	/**
	 * The dates are kept as text, so whatever format the setter receives passes through unchanged;
	 * nothing here parses, checks or orders them.
	 */
	private String dtInicial;
	private String dtFinal;
	private BigDecimal percentual;
	private BigDecimal vlrDesc;
	private BigDecimal percDescBonif;
	private BigDecimal vlrVenda;

	public void setNupromocao(BigDecimal nupromocao) {
		this.nupromocao = nupromocao;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setDtInicial(String dtInicial) {
		this.dtInicial = dtInicial;
	}

	public void setDtFinal(String dtFinal) {
		this.dtFinal = dtFinal;
	}

	public void setPercentual(BigDecimal percentual) {
		this.percentual = percentual;
	}

	public void setVlrDesc(BigDecimal vlrDesc) {
		this.vlrDesc = vlrDesc;
	}

	public void setPercDescBonif(BigDecimal percDescBonif) {
		this.percDescBonif = percDescBonif;
	}

	public void setVlrVenda(BigDecimal vlrVenda) {
		this.vlrVenda = vlrVenda;
	}
}
