// Stands in for the platform's br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper: the credit/debit compensation engine of notes (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CompensacaoDevolucaoHelper {
	public static String getAvisoCreditoDebito(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return null;
	}

	public void registrarCompensacao(br.com.meldaria.jape.vo.DynamicVO p0, java.math.BigDecimal p1) throws Exception {
	}

	public static class AvisoCreditoDebito {
		public Object getAviso() throws Exception {
			return null;
		}

		public Object getVlrCompensacao() throws Exception {
			return null;
		}

		public void limpaAviso() throws Exception {
		}
	}

	public static CompensacaoDevolucaoHelper.AvisoCreditoDebito getAvisoCompensacao(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return null;
	}

	public void compensarCreditoDebito(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p1) throws Exception {
	}
}
