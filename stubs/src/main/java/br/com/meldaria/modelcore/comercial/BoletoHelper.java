// Stands in for the platform's br.com.meldaria.modelcore.comercial.BoletoHelper: the bank slip (boleto) engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class BoletoHelper {

	public static class InfoBoleto {
		public void setContaBancariaVO(DynamicVO contaBancariaVO) {
		}

		public void setFinVO(DynamicVO finVO) {
		}

		public void setVlrTotBoleto(BigDecimal vlrTotBoleto) {
		}
	}

	public static class Boleto {
		private String linhaDigitavel;
		private String codBarra;

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public String getCodBarra() {
			return codBarra;
		}
	}

	/** No digitable line or barcode is computed: the slip comes back as it went. */
	public static Boleto calcularLinDigitavelCodBarra(InfoBoleto info, Boleto boleto) throws Exception {
		return boleto;
	}
}
