// Stands in for the platform's br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper: the core's credit limit checks (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;

public class LimiteCreditoHelpper {

	/** The partner's limit as its record holds it: 0 the total (LIMCRED), 1 the monthly one (LIMCREDMENSAL). */
	public BigDecimal getLimiteCredito(DynamicVO parceiroVO, int tipo) throws Exception {
		String field = tipo == 1 ? "LIMCREDMENSAL" : "LIMCRED";
		return parceiroVO != null && parceiroVO.containsProperty(field) ? parceiroVO.asBigDecimal(field) : null;
	}

	/** What the core counts as negotiated in the period: nothing here. */
	public double getLimiteNegociadoMensal(BigDecimal codParc, BigDecimal nuNota, Timestamp dtIni, Timestamp dtFin) throws Exception {
		return 0.0D;
	}

	public double validarLimiteCreditoMensal(EntityFacade dwfFacade, boolean usaLiberacaoLimite, boolean limiteCredPorMatriz, DynamicVO cabVO, DynamicVO parceiroVO, DecimalFormat df)
			throws Exception {
		return 0.0D;
	}

	/** How the credit limit is validated (4 counts provisional titles): the standard way here. */
	public int tipoValidacaoLimiteCredito;

	/** The note's credit limit is not checked. */
	public void validarLimiteCredito(BigDecimal nuNota) throws Exception {
	}
}
