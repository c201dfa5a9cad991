package br.com.meldaria.mgecomercial.model.facades;

import java.math.BigDecimal;

/**
 * One asset (bem) of a product sent to an expense apportionment: its code and the product's.
 */
public class BemParam {
	/**
	 * Both codes stay null until set, and nothing here checks that the asset belongs to the
	 * product.
	 */
	private String codBem;
	private BigDecimal codProd;

	public String getCodBem() {
		return codBem;
	}

	public void setCodBem(String codBem) {
		this.codBem = codBem;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}
}
