// Stands in for the platform's br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper: the credit/debit compensation engine of notes (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * The platform's engine weighs a note against its partner's open credits and debits. Here there is
 * never anything to compensate: no notice, no value, nothing registered.
 */
public class CompensacaoDevolucaoHelper {

	/** A compensation notice: its text and the value it would compensate. */
	public static class AvisoCreditoDebito {
		private String aviso;
		private BigDecimal vlrCompensacao = BigDecimal.ZERO;

		public String getAviso() {
			return aviso;
		}

		public BigDecimal getVlrCompensacao() {
			return vlrCompensacao;
		}

		public void limpaAviso() {
			aviso = null;
			vlrCompensacao = BigDecimal.ZERO;
		}
	}

	/** Whether notes of the movement type show the compensation field: not here. */
	public static boolean getAvisarCompensacao(String tipMov) throws Exception {
		return false;
	}

	public static String getAvisoCreditoDebito(DynamicVO cabVO) throws Exception {
		return null;
	}

	public static AvisoCreditoDebito getAvisoCompensacao(DynamicVO cabVO) throws Exception {
		return new AvisoCreditoDebito();
	}

	public void registrarCompensacao(DynamicVO cabVO, BigDecimal vlrCompensar) throws Exception {
	}

	public void compensarCreditoDebito(DynamicVO notaVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
	}
}
