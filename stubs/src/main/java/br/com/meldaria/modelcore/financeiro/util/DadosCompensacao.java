// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.DadosCompensacao: the data of a compensation between receivable and payable titles.
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class DadosCompensacao {
	private Timestamp dtBaixa;
	private BigDecimal vlrAcerto;
	private BigDecimal topDesp;
	private BigDecimal topRec;
	private boolean usarDtVencBaixa;
	private Collection<BigDecimal> titulosDesp;
	private Collection<BigDecimal> titulosRec;
	private String tipo;

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public void setDtBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	public BigDecimal getVlrAcerto() {
		return vlrAcerto;
	}

	public void setVlrAcerto(BigDecimal vlrAcerto) {
		this.vlrAcerto = vlrAcerto;
	}

	public BigDecimal getTopDesp() {
		return topDesp;
	}

	public void setTopDesp(BigDecimal topDesp) {
		this.topDesp = topDesp;
	}

	public BigDecimal getTopRec() {
		return topRec;
	}

	public void setTopRec(BigDecimal topRec) {
		this.topRec = topRec;
	}

	public boolean isUsarDtVencBaixa() {
		return usarDtVencBaixa;
	}

	public void setUsarDtVencBaixa(boolean usarDtVencBaixa) {
		this.usarDtVencBaixa = usarDtVencBaixa;
	}

	public Collection<BigDecimal> getTitulosDesp() {
		return titulosDesp;
	}

	public void setTitulosDesp(Collection<BigDecimal> titulosDesp) {
		this.titulosDesp = titulosDesp;
	}

	public Collection<BigDecimal> getTitulosRec() {
		return titulosRec;
	}

	public void setTitulosRec(Collection<BigDecimal> titulosRec) {
		this.titulosRec = titulosRec;
	}

	/** M manual, P proportional. */
	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
