// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.DadosBaixa: the data of a financial title's write-off, in its groups.
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;

public class DadosBaixa {
	private final DadosAdicionais dadosAdicionais = new DadosAdicionais();
	private final ValoresBaixa valoresBaixa = new ValoresBaixa();
	private final DadosPendencia dadosPendencia = new DadosPendencia();
	private final DescisaoBaixa descisaoBaixa = new DescisaoBaixa();
	private final Impostos impostos = new Impostos();

	public static class DadosAdicionais {
		private BigDecimal numeroDevolucao;
		private BigDecimal codTipoOperacao;

		public void setNumeroDevolucao(BigDecimal numeroDevolucao) {
			this.numeroDevolucao = numeroDevolucao;
		}

		public void setCodTipoOperacao(BigDecimal codTipoOperacao) {
			this.codTipoOperacao = codTipoOperacao;
		}
	}

	public static class ValoresBaixa {
		private double vlrBaixa;
		private double vlrTotal;
		private double vlrDesconto;
		private double vlrJuros;
		private double vlrMulta;

		public void setVlrBaixa(double vlrBaixa) {
			this.vlrBaixa = vlrBaixa;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public void setVlrDesconto(double vlrDesconto) {
			this.vlrDesconto = vlrDesconto;
		}

		public void setVlrJuros(double vlrJuros) {
			this.vlrJuros = vlrJuros;
		}

		public void setVlrMulta(double vlrMulta) {
			this.vlrMulta = vlrMulta;
		}
	}

	/** What stays pending after a partial write-off. */
	public static class DadosPendencia {
		private double vlrTotal;
		private double vlrInss;
		private double vlrIrf;
		private double vlrIss;
		private double vlrVendor;
		private double vlrDesconto;
		private double vlrJuroIncluso;
		private double vlrMultaInclusa;

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public void setVlrInss(double vlrInss) {
			this.vlrInss = vlrInss;
		}

		public void setVlrIrf(double vlrIrf) {
			this.vlrIrf = vlrIrf;
		}

		public void setVlrIss(double vlrIss) {
			this.vlrIss = vlrIss;
		}

		public void setVlrVendor(double vlrVendor) {
			this.vlrVendor = vlrVendor;
		}

		public void setVlrDesconto(double vlrDesconto) {
			this.vlrDesconto = vlrDesconto;
		}

		public void setVlrJuroIncluso(double vlrJuroIncluso) {
			this.vlrJuroIncluso = vlrJuroIncluso;
		}

		public void setVlrMultaInclusa(double vlrMultaInclusa) {
			this.vlrMultaInclusa = vlrMultaInclusa;
		}
	}

	public static class DescisaoBaixa {
		private int descisao;

		public void setDescisao(int descisao) {
			this.descisao = descisao;
		}
	}

	public static class Impostos {
		private double vlrInss;
		private boolean inssRetido;
		private double vlrIrrf;
		private boolean irrfRetido;
		private double vlrIss;
		private boolean issRetido;
		private double vlrVendor;
		private double outrosImpostos;

		public void setVlrInss(double vlrInss) {
			this.vlrInss = vlrInss;
		}

		public void setInssRetido(boolean inssRetido) {
			this.inssRetido = inssRetido;
		}

		public void setVlrIrrf(double vlrIrrf) {
			this.vlrIrrf = vlrIrrf;
		}

		public void setIrrfRetido(boolean irrfRetido) {
			this.irrfRetido = irrfRetido;
		}

		public void setVlrIss(double vlrIss) {
			this.vlrIss = vlrIss;
		}

		public void setIssRetido(boolean issRetido) {
			this.issRetido = issRetido;
		}

		public void setVlrVendor(double vlrVendor) {
			this.vlrVendor = vlrVendor;
		}

		public double getOutrosImpostos() {
			return outrosImpostos;
		}
	}

	public DadosAdicionais getDadosAdicionais() {
		return dadosAdicionais;
	}

	public ValoresBaixa getValoresBaixa() {
		return valoresBaixa;
	}

	public DadosPendencia getDadosPendencia() {
		return dadosPendencia;
	}

	public DescisaoBaixa getDescisaoBaixa() {
		return descisaoBaixa;
	}

	public Impostos getImpostos() {
		return impostos;
	}

	private final DadosBancarios dadosBancarios = new DadosBancarios();
	private String nossoNum;

	/** The bank data of the write-off. */
	public static class DadosBancarios {
		private String numDocumento;

		public String getNumDocumento() {
			return numDocumento;
		}
	}

	public DadosBancarios getDadosBancarios() {
		return dadosBancarios;
	}

	public void setNossoNum(String nossoNum) {
		this.nossoNum = nossoNum;
	}
}
