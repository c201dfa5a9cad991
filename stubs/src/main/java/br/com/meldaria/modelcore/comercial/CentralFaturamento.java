// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralFaturamento: the invoicing engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CentralFaturamento {
	public static class ConfiguracaoFaturamento {
		public void setTipMovDest(String p0) throws Exception {
		}

		public void setItensQtdFaturar(java.util.Map<java.math.BigDecimal, java.util.Map<java.math.BigDecimal, java.math.BigDecimal>> itens) throws Exception {
		}

		public void setCodTipOper(java.math.BigDecimal codTipOper) throws Exception {
		}

		public void setUmaNotaPorPedido(boolean umaNotaPorPedido) throws Exception {
		}

		public void setSerie(String serie) throws Exception {
		}

		public void setConfirmarNota(boolean confirmarNota) throws Exception {
		}

		public void setTipMov(String tipMov) throws Exception {
		}

		public void setUsaTopDestino(boolean usaTopDestino) throws Exception {
		}

		public void setDtNeg(java.sql.Timestamp dtNeg) throws Exception {
		}

		public void setNumPedido2(String numPedido2) throws Exception {
		}

		public void setDtFaturamento(java.sql.Timestamp dtFaturamento) throws Exception {
		}

		private String tipoFaturamento;
		private boolean fatDanfeSeguranca;

		public void setTipoFaturamento(String tipoFaturamento) {
			this.tipoFaturamento = tipoFaturamento;
		}

		public String getTipoFaturamento() {
		return tipoFaturamento;
		}

		public void setFatDanfeSeguranca(boolean fatDanfeSeguranca) {
			this.fatDanfeSeguranca = fatDanfeSeguranca;
		}

		public boolean isFatDanfeSeguranca() {
		return fatDanfeSeguranca;
		}

		public void setConta1(java.math.BigDecimal conta) {
		}

		public void setConta2(java.math.BigDecimal conta) {
		}

		public void setSincronizarSimulacaoFormaPagamento(boolean sincronizar) {
		}

		public boolean isUmaNotaPorPedido() {
		return false;
		}

		public void setCodContatoRemessaPlanejamento(java.math.BigDecimal codContato) {
		}

		public void setCodLocalDestino(java.math.BigDecimal codLocal) {
		}

		public void setCodParcDestino(java.math.BigDecimal codParc) {
		}

		public void setDeixarItemPendente(boolean deixar) {
		}

		public void setDtEntSai(java.sql.Timestamp dtEntSai) {
		}

		public void setFaturaEmEstoque(boolean emEstoque) {
		}

		public void setFaturamentoNormal(boolean normal) {
		}

		public void setFaturamentoRemessaPlanejamento(boolean remessa) {
		}

		public void setHrEntSai(java.sql.Timestamp hrEntSai) {
		}

		public void setPlanejamentoEntrega(boolean planejamento) {
		}

		public void setQtdItensFaturamento(java.util.Map<String, java.math.BigDecimal> qtdItens) {
		}

		public void setValidarData(boolean validarData) {
		}

		public void setEhWizardFaturamento(boolean wizard) {
		}

		public void setNfeDevolucaoViaRecusa(boolean viaRecusa) {
		}

		public void setSerieSeparacao(String serie) {
		}

		private java.math.BigDecimal codEmpDestTransf;
		private java.math.BigDecimal codLocalDestTransf;

		public void setCodEmpDestTransf(java.math.BigDecimal codEmp) {
			this.codEmpDestTransf = codEmp;
		}

		public java.math.BigDecimal getCodEmpDestTransf() {
			return codEmpDestTransf;
		}

		public void setCodLocalDestTransf(java.math.BigDecimal codLocal) {
			this.codLocalDestTransf = codLocal;
		}

		public java.math.BigDecimal getCodLocalDestTransf() {
			return codLocalDestTransf;
		}

		public void setIgnorarValidacaoEstoque(boolean ignorar) {
		}

		public void setIncluirNotaPendente(boolean incluir) {
		}
	}

	public java.math.BigDecimal gerarNotaComplementoCupomFiscal(java.util.Collection p0, String p1, br.com.meldaria.jape.dao.JdbcWrapper p2) throws Exception {
		return null;
	}

	public void validarAtualizacaoFinanceira(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, String p2) throws Exception {
	}

	public boolean recalcularPreco(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, br.com.meldaria.jape.vo.DynamicVO p2, br.com.meldaria.jape.vo.DynamicVO p3) throws Exception {
		return false;
	}

	public void refazVlrDesc(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento p0) throws Exception {
	}

	private final ConfiguracaoFaturamento configuracao = new ConfiguracaoFaturamento();

	public void addValorMandatorioFaturamento(String campo, Object valor) throws Exception {
	}

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() throws Exception {
		return configuracao;
	}

	/** The engine would invoice the notes: none is invoiced here. */
	public java.util.Collection<java.math.BigDecimal> faturar(java.util.Collection<java.math.BigDecimal> notas, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		return new java.util.ArrayList<java.math.BigDecimal>();
	}

	private final java.util.Collection<String> mensagens = new java.util.ArrayList<String>();
	private final java.util.Collection<String> msgItensIgnorados = new java.util.ArrayList<String>();
	private final java.util.Collection<java.math.BigDecimal> notasFaturadas = new java.util.ArrayList<java.math.BigDecimal>();
	private final java.util.Collection<java.math.BigDecimal> notasImpressaoOpcional = new java.util.ArrayList<java.math.BigDecimal>();
	private final java.util.Collection impressoesSolicitadas = new java.util.ArrayList();

	public java.util.Collection<String> getMensagens() {
		return mensagens;
	}

	public java.util.Collection<String> getMsgItensIgnorados() {
		return msgItensIgnorados;
	}

	public java.util.Collection<java.math.BigDecimal> getNotasFaturadas() {
		return notasFaturadas;
	}

	public java.util.Collection<java.math.BigDecimal> getNotasImpressaoOpcional() {
		return notasImpressaoOpcional;
	}

	public java.util.Collection getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public boolean hasMensagens() {
		return !mensagens.isEmpty();
	}

	public boolean hasMsgItensAtualizados() {
		return !msgItensIgnorados.isEmpty();
	}

	public CentralFaturamento() {
	}

	/** A new engine with the configuration of another. */
	public CentralFaturamento(CentralFaturamento outro) {
	}

	/** The engine would invoice the orders: none is invoiced here. */
	public java.util.Collection<java.math.BigDecimal> faturar(java.util.Collection<java.math.BigDecimal> notas, java.util.Map<java.math.BigDecimal, java.math.BigDecimal> notaMoeda, Object contexto, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		return new java.util.ArrayList<java.math.BigDecimal>();
	}
}
