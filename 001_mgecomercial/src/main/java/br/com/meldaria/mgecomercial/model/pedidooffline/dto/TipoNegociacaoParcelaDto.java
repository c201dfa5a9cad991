/*
 * Holds one installment of a payment type: its sequence, term, percentage, due-date base, typing
 * option and a set of code and value fields. codCtaBco is the only field with a getter, so it is
 * the one other code can read directly. The rest can be read back only through reflection, and no
 * setter checks its value.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.BaseVencimento;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.OpcaoDigitacao;
import java.math.BigDecimal;

/** An installment of a payment type. */
public class TipoNegociacaoParcelaDto {
	/**
	 * sequencia, prazo and percentual have no range check here; nothing ensures that sequences are
	 * unique or that an installment set's percentages reach any particular sum.
	 */
	private BigDecimal sequencia;
	private BigDecimal prazo;
	private BigDecimal percentual;
	/**
	 * An installment carries its own BaseVencimento beside the one on TipoNegociacaoDto; this
	 * class neither compares nor resolves the two.
	 */
	private BaseVencimento baseVencimento;
	private BigDecimal codNat;
	private BigDecimal codCenCus;
	private BigDecimal codProj;
	private BigDecimal codTipTit;
	private BigDecimal codBco;
	private BigDecimal codCtaBco;
	/**
	 * Limited to the OpcaoDigitacao constants; a null leaves it unset.
	 */
	private OpcaoDigitacao opcaoDigitacao;
	private BigDecimal codEmp;
	private BigDecimal codParc;
	private BigDecimal vlrMinBoleta;
	private BigDecimal vlrTaxaBoleta;

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public void setPrazo(BigDecimal prazo) {
		this.prazo = prazo;
	}

	public void setPercentual(BigDecimal percentual) {
		this.percentual = percentual;
	}

	public void setBaseVencimento(BaseVencimento baseVencimento) {
		this.baseVencimento = baseVencimento;
	}

	public void setCodNat(BigDecimal codNat) {
		this.codNat = codNat;
	}

	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;
	}

	public void setCodProj(BigDecimal codProj) {
		this.codProj = codProj;
	}

	public void setCodTipTit(BigDecimal codTipTit) {
		this.codTipTit = codTipTit;
	}

	public void setCodBco(BigDecimal codBco) {
		this.codBco = codBco;
	}

	public BigDecimal getCodCtaBco() {
		return codCtaBco;
	}

	public void setCodCtaBco(BigDecimal codCtaBco) {
		this.codCtaBco = codCtaBco;
	}

	public void setOpcaoDigitacao(OpcaoDigitacao opcaoDigitacao) {
		this.opcaoDigitacao = opcaoDigitacao;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public void setVlrMinBoleta(BigDecimal vlrMinBoleta) {
		this.vlrMinBoleta = vlrMinBoleta;
	}

	public void setVlrTaxaBoleta(BigDecimal vlrTaxaBoleta) {
		this.vlrTaxaBoleta = vlrTaxaBoleta;
	}
}
