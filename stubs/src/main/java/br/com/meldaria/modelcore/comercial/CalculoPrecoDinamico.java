// Stands in for the platform's br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico: the dynamic pricing engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public class CalculoPrecoDinamico {
	/**
	 * A fixed false in this stub, so a caller that checks it always takes its non-dynamic path
	 * here.
	 */
	public static boolean isCalcularPrecoDinamico() throws Exception {
		return false;
	}

	public static boolean isMostrarImpostosNaConsultaProdutos() throws Exception {
		return false;
	}

	public static boolean isCalcularDescontoSemImpostos() throws Exception {
		return false;
	}

	/** The engine's price: none here. */
	public CalculoPrecoDinamicoResult calcularPreco(CalculoPrecoDinamicoParam param) throws Exception {
		// A new result that no code here ever fills in, so its price, IPI and ICMS-ST getters all
		// give null.
		return new CalculoPrecoDinamicoResult();
	}

	/** The engine's taxes: none here. */
	public CalculoPrecoDinamicoResult calcularImpostos(CalculoPrecoDinamicoParam param) throws Exception {
		return new CalculoPrecoDinamicoResult();
	}

	/** What the engine prices: the product, its quantities, values and context. */
	public static class CalculoPrecoDinamicoParam {
		private BigDecimal codProd;
		private String controle;
		private BigDecimal qtdNeg;
		private BigDecimal qtdDinamica;
		private BigDecimal vlrTot;
		private BigDecimal vlrUnit;
		private BigDecimal vlrDesc;
		private BigDecimal codParc;
		private BigDecimal codEmp;
		private BigDecimal codTab;
		private BigDecimal codLocalOrig;
		private String codVol;

		private br.com.meldaria.jape.vo.DynamicVO cabVO;

		public void setCabVO(br.com.meldaria.jape.vo.DynamicVO cabVO) {
			this.cabVO = cabVO;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setQtdDinamica(BigDecimal qtdDinamica) {
			this.qtdDinamica = qtdDinamica;
		}

		public void setVlrTot(BigDecimal vlrTot) {
			this.vlrTot = vlrTot;
		}

		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		public void setVlrDesc(BigDecimal vlrDesc) {
			this.vlrDesc = vlrDesc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setCodLocalOrig(BigDecimal codLocalOrig) {
			this.codLocalOrig = codLocalOrig;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
	}

	public static class CalculoPrecoDinamicoResult {
		private BigDecimal precoDinamico;
		private BigDecimal vlrIpi;
		private BigDecimal vlrIcmsSt;

		public BigDecimal getPrecoDinamico() {
			return precoDinamico;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}

		public BigDecimal getVlrIcmsSt() {
			return vlrIcmsSt;
		}
	}
}
