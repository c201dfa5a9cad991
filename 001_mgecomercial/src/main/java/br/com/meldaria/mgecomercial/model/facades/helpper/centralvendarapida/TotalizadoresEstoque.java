/*
 * Accumulates four stock totals, each starting at zero and grown only through its add method;
 * there is no reset.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import java.math.BigDecimal;

public class TotalizadoresEstoque 
{
	private BigDecimal qtdTotalEst 			   = BigDecimal.ZERO;
	private BigDecimal qtdTotalRes 			   = BigDecimal.ZERO;
	private BigDecimal qtdTotalEstDocaWms      = BigDecimal.ZERO;
	private BigDecimal qtdTotalWmsBloqueado    = BigDecimal.ZERO;

	public BigDecimal getQtdTotalEst() {
		return qtdTotalEst;
	}
	public BigDecimal getQtdTotalRes() {
		return qtdTotalRes;
	}
	public BigDecimal getQtdTotalEstDocaWms() {
		return qtdTotalEstDocaWms;
	}
	public BigDecimal getQtdTotalWmsBloqueado() {
		return qtdTotalWmsBloqueado;
	}
	/**
	 * BigDecimal is immutable, so each add replaces the field with the new sum. A null argument
	 * makes BigDecimal.add throw NullPointerException.
	 */
	public void addQtdTotalWmsBloqueado(BigDecimal qtdTotalWmsBloqueado) {
		this.qtdTotalWmsBloqueado = this.qtdTotalWmsBloqueado.add(qtdTotalWmsBloqueado);
	}
	public void addQtdTotalEstDocaWms(BigDecimal qtdTotalEstDocaWms) {
		this.qtdTotalEstDocaWms = this.qtdTotalEstDocaWms.add(qtdTotalEstDocaWms);
	}
	public void addQtdTotalEst(BigDecimal qtdTotalEst) {
		this.qtdTotalEst = this.qtdTotalEst.add(qtdTotalEst);
	}
	public void addQtdTotalRes(BigDecimal qtdTotalRes) {
		this.qtdTotalRes = this.qtdTotalRes.add(qtdTotalRes);
	}
}
