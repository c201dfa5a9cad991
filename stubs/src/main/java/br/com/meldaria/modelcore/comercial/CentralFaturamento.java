// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralFaturamento: the invoicing engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CentralFaturamento {
	/** What the invoicing reads: the items and quantities, the TOP, the grouping, the series, the partner, the dates and the second order number; the other settings are kept by none. */
	public static class ConfiguracaoFaturamento {
		private String tipMovDest;
		private java.util.Map<java.math.BigDecimal, java.util.Map<java.math.BigDecimal, java.math.BigDecimal>> itensQtdFaturar;
		private java.util.Map<String, java.math.BigDecimal> qtdItensFaturamento;
		private java.math.BigDecimal codTipOper;
		private boolean umaNotaPorPedido;
		private String serie;
		private java.math.BigDecimal codParcDestino;
		private java.math.BigDecimal codContato;
		private java.sql.Timestamp dtNeg;
		private java.sql.Timestamp dtFaturamento;
		private java.sql.Timestamp dtEntSai;
		private java.sql.Timestamp hrEntSai;
		private String numPedido2;

		public void setTipMovDest(String p0) throws Exception {
			this.tipMovDest = p0;
		}

		public void setItensQtdFaturar(java.util.Map<java.math.BigDecimal, java.util.Map<java.math.BigDecimal, java.math.BigDecimal>> itens) throws Exception {
			this.itensQtdFaturar = itens;
		}

		public void setCodTipOper(java.math.BigDecimal codTipOper) throws Exception {
			this.codTipOper = codTipOper;
		}

		public void setUmaNotaPorPedido(boolean umaNotaPorPedido) throws Exception {
			this.umaNotaPorPedido = umaNotaPorPedido;
		}

		public void setSerie(String serie) throws Exception {
			this.serie = serie;
		}

		public void setConfirmarNota(boolean confirmarNota) throws Exception {
		}

		public void setTipMov(String tipMov) throws Exception {
		}

		public void setUsaTopDestino(boolean usaTopDestino) throws Exception {
		}

		public void setDtNeg(java.sql.Timestamp dtNeg) throws Exception {
			this.dtNeg = dtNeg;
		}

		public void setNumPedido2(String numPedido2) throws Exception {
			this.numPedido2 = numPedido2;
		}

		public void setDtFaturamento(java.sql.Timestamp dtFaturamento) throws Exception {
			this.dtFaturamento = dtFaturamento;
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
		return umaNotaPorPedido;
		}

		public void setCodContatoRemessaPlanejamento(java.math.BigDecimal codContato) {
			this.codContato = codContato;
		}

		public void setCodLocalDestino(java.math.BigDecimal codLocal) {
		}

		public void setCodParcDestino(java.math.BigDecimal codParc) {
			this.codParcDestino = codParc;
		}

		public void setDeixarItemPendente(boolean deixar) {
		}

		public void setDtEntSai(java.sql.Timestamp dtEntSai) {
			this.dtEntSai = dtEntSai;
		}

		public void setFaturaEmEstoque(boolean emEstoque) {
		}

		public void setFaturamentoNormal(boolean normal) {
		}

		public void setFaturamentoRemessaPlanejamento(boolean remessa) {
		}

		public void setHrEntSai(java.sql.Timestamp hrEntSai) {
			this.hrEntSai = hrEntSai;
		}

		public void setPlanejamentoEntrega(boolean planejamento) {
		}

		public void setQtdItensFaturamento(java.util.Map<String, java.math.BigDecimal> qtdItens) {
			this.qtdItensFaturamento = qtdItens;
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

	/** The engine would write the coupons' accompanying note: none is written here, its number is 0. */
	public java.math.BigDecimal gerarNotaComplementoCupomFiscal(java.util.Collection p0, String p1, br.com.meldaria.jape.dao.JdbcWrapper p2) throws Exception {
		return java.math.BigDecimal.ZERO;
	}

	public void validarAtualizacaoFinanceira(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, String p2) throws Exception {
	}

	public boolean recalcularPreco(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, br.com.meldaria.jape.vo.DynamicVO p2, br.com.meldaria.jape.vo.DynamicVO p3) throws Exception {
		return false;
	}

	public void refazVlrDesc(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento p0) throws Exception {
		this.configuracao = p0;
	}

	private ConfiguracaoFaturamento configuracao = new ConfiguracaoFaturamento();

	public void addValorMandatorioFaturamento(String campo, Object valor) throws Exception {
	}

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() throws Exception {
		return configuracao;
	}

	/**
	 * The plainest invoicing: for each order (unless one note per order, for each company and partner) a new note of the
	 * configuration's TOP in TGFCAB, with its items in TGFITE, each linked to its order item in TGFVAR; the order items'
	 * delivered quantities grow, and an order whose open items are delivered in full is no longer pending. The quantities are the configuration's
	 * (by order and sequence, or "order-[partner-]sequence"), else what is left to deliver less its cut (QTDCONFERIDA). An order with nothing to invoice
	 * makes no note. The item keeps the order's unit price; taxes, prices and financial titles are not worked out.
	 */
	public java.util.Collection<java.math.BigDecimal> faturar(java.util.Collection<java.math.BigDecimal> notas, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		ConfiguracaoFaturamento cfg = configuracao;
		java.sql.Timestamp dtFatur = cfg.dtFaturamento != null ? cfg.dtFaturamento : new java.sql.Timestamp(System.currentTimeMillis());
		java.util.Map<String, java.math.BigDecimal> notaPorGrupo = new java.util.HashMap<String, java.math.BigDecimal>();
		java.util.Collection<java.math.BigDecimal> geradas = new java.util.LinkedHashSet<java.math.BigDecimal>();
		for (java.math.BigDecimal nuNotaOrig : notas) {
			br.com.meldaria.jape.sql.NativeSql itens = new br.com.meldaria.jape.sql.NativeSql(jdbc);
			itens.appendSql("SELECT ITE.SEQUENCIA, NVL(ITE.QTDNEG, 0) - NVL(ITE.QTDENTREGUE, 0) - NVL(ITE.QTDCONFERIDA, 0) AS QTDPENDENTE, CAB.CODEMP, CAB.CODPARC FROM TGFITE ITE JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA WHERE ITE.NUNOTA = :NUNOTA AND NVL(ITE.PENDENTE, 'S') <> 'N' ORDER BY ITE.SEQUENCIA");
			itens.setNamedParameter("NUNOTA", nuNotaOrig);
			java.sql.ResultSet rs = itens.executeQuery();
			boolean faturado = false;
			while (rs.next()) {
				java.math.BigDecimal sequenciaOrig = rs.getBigDecimal("SEQUENCIA");
				java.math.BigDecimal qtd = getQtdFaturar(cfg, nuNotaOrig, sequenciaOrig, rs.getBigDecimal("QTDPENDENTE"));
				// Null comes back when the configuration lists quantities but not this item, so
				// such an item is skipped even if it is still open.
				if (qtd == null || qtd.signum() <= 0) {
					continue;
				}
				// Grouping key: with one note per order it is the order number, such as "1001".
				// Otherwise it is "company-partner", such as "1-55", and a configured destination
				// partner takes the place of the order's partner. So orders 1001 and 1002 of
				// company 1 and partner 55 share one new note.
				String grupo = cfg.umaNotaPorPedido ? nuNotaOrig.toString() : rs.getBigDecimal("CODEMP") + "-" + (cfg.codParcDestino != null ? cfg.codParcDestino : rs.getBigDecimal("CODPARC"));
				java.math.BigDecimal nuNota = notaPorGrupo.get(grupo);
				if (nuNota == null) {
					nuNota = incluirCabecalho(jdbc, cfg, nuNotaOrig, dtFatur);
					notaPorGrupo.put(grupo, nuNota);
					geradas.add(nuNota);
				}
				incluirItem(jdbc, nuNota, nuNotaOrig, sequenciaOrig, qtd);
				faturado = true;
			}
			br.com.meldaria.jape.sql.NativeSql.releaseResources(itens);
			// Only an order that had at least one item invoiced gets its pending flag checked.
			if (!faturado) {
				continue;
			}
			br.com.meldaria.jape.sql.NativeSql pendente = new br.com.meldaria.jape.sql.NativeSql(jdbc);
			pendente.appendSql("UPDATE TGFCAB SET PENDENTE = 'N' WHERE NUNOTA = :NUNOTA AND NOT EXISTS (SELECT 1 FROM TGFITE WHERE NUNOTA = :NUNOTA AND NVL(QTDNEG, 0) > NVL(QTDENTREGUE, 0) AND NVL(PENDENTE, 'S') <> 'N')");
			pendente.setNamedParameter("NUNOTA", nuNotaOrig);
			pendente.executeUpdate();
			br.com.meldaria.jape.sql.NativeSql.releaseResources(pendente);
		}
		for (java.math.BigDecimal nuNota : geradas) {
			br.com.meldaria.jape.sql.NativeSql total = new br.com.meldaria.jape.sql.NativeSql(jdbc);
			// Runs once per new note, after all of its items are in, so VLRNOTA is the sum of
			// every item's VLRTOT.
			total.appendSql("UPDATE TGFCAB SET VLRNOTA = (SELECT NVL(SUM(VLRTOT), 0) FROM TGFITE WHERE NUNOTA = :NUNOTA) WHERE NUNOTA = :NUNOTA");
			total.setNamedParameter("NUNOTA", nuNota);
			total.executeUpdate();
			br.com.meldaria.jape.sql.NativeSql.releaseResources(total);
		}
		// The same list gathers notes across calls, while the return holds only this call's notes,
		// in creation order.
		notasFaturadas.addAll(geradas);
		return new java.util.ArrayList<java.math.BigDecimal>(geradas);
	}

	/** The configured quantity of the order item, or what is left to deliver less its cut when the configuration gives none. */
	private static java.math.BigDecimal getQtdFaturar(ConfiguracaoFaturamento cfg, java.math.BigDecimal nuNota, java.math.BigDecimal sequencia, java.math.BigDecimal pendente) {
		// A per-item map takes precedence over the string-keyed one. Keys are matched with
		// compareTo, so 1001 and 1001.0 count as the same order.
		if (cfg.itensQtdFaturar != null) {
			for (java.util.Map.Entry<java.math.BigDecimal, java.util.Map<java.math.BigDecimal, java.math.BigDecimal>> nota : cfg.itensQtdFaturar.entrySet()) {
				if (nota.getKey().compareTo(nuNota) == 0) {
					for (java.util.Map.Entry<java.math.BigDecimal, java.math.BigDecimal> item : nota.getValue().entrySet()) {
						if (item.getKey().compareTo(sequencia) == 0) {
							return item.getValue();
						}
					}
				}
			}
			return null;
		}
		if (cfg.qtdItensFaturamento != null) {
			for (java.util.Map.Entry<String, java.math.BigDecimal> item : cfg.qtdItensFaturamento.entrySet()) {
				// For the key "1001-55-3", the first part is the order and the last part is the
				// sequence, and any middle part is ignored. A part that is not a number makes new
				// BigDecimal throw NumberFormatException.
				String[] chave = item.getKey().split("-");
				if (new java.math.BigDecimal(chave[0]).compareTo(nuNota) == 0 && new java.math.BigDecimal(chave[chave.length - 1]).compareTo(sequencia) == 0) {
					return item.getValue();
				}
			}
			return null;
		}
		return pendente;
	}

	/** A new note with the order's header, of the configuration's TOP (its latest version), series, partner, dates and second order number. */
	private static java.math.BigDecimal incluirCabecalho(br.com.meldaria.jape.dao.JdbcWrapper jdbc, ConfiguracaoFaturamento cfg, java.math.BigDecimal nuNotaOrig, java.sql.Timestamp dtFatur) throws Exception {
		// The new note gets number 0, status 'A' and pending 'S'. The negotiation date falls back
		// to the invoicing date when the configuration gives none.
		java.math.BigDecimal nuNota = ComercialUtils.pegaCodigoTGFNUM("NUNOTA", "CabecalhoNota", "TGFCAB");
		br.com.meldaria.jape.sql.NativeSql sql = new br.com.meldaria.jape.sql.NativeSql(jdbc);
		sql.appendSql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA, CODEMP, CODEMPNEGOC, CODPARC, CODCONTATO, CODTIPOPER, DHTIPOPER, TIPMOV, CODTIPVENDA, DHTIPVENDA, CODVEND, CODNAT, CODCENCUS, CODPROJ,");
		sql.appendSql(" DTNEG, DTFATUR, DTMOV, DTENTSAI, HRENTSAI, STATUSNOTA, PENDENTE, NUMPEDIDO2)");
		sql.appendSql(" SELECT :NUNOTA, 0, :SERIE, CODEMP, CODEMPNEGOC, COALESCE(:CODPARC, CODPARC), COALESCE(:CODCONTATO, CODCONTATO), :CODTIPOPER,");
		sql.appendSql(" (SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER),");
		sql.appendSql(" COALESCE((SELECT MAX(TIPMOV) FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER)), :TIPMOV),");
		sql.appendSql(" CODTIPVENDA, DHTIPVENDA, CODVEND, CODNAT, CODCENCUS, CODPROJ, :DTNEG, :DTFATUR, :DTFATUR, :DTENTSAI, :HRENTSAI, 'A', 'S', :NUMPEDIDO2");
		sql.appendSql(" FROM TGFCAB WHERE NUNOTA = :NUNOTAORIG");
		sql.setNamedParameter("NUNOTA", nuNota);
		sql.setNamedParameter("SERIE", cfg.serie);
		sql.setNamedParameter("CODPARC", cfg.codParcDestino);
		sql.setNamedParameter("CODCONTATO", cfg.codContato);
		sql.setNamedParameter("CODTIPOPER", cfg.codTipOper);
		sql.setNamedParameter("TIPMOV", cfg.tipMovDest);
		sql.setNamedParameter("DTNEG", cfg.dtNeg != null ? cfg.dtNeg : dtFatur);
		sql.setNamedParameter("DTFATUR", dtFatur);
		sql.setNamedParameter("DTENTSAI", cfg.dtEntSai);
		sql.setNamedParameter("HRENTSAI", cfg.hrEntSai);
		sql.setNamedParameter("NUNOTAORIG", nuNotaOrig);
		sql.setNamedParameter("NUMPEDIDO2", cfg.numPedido2);
		sql.executeUpdate();
		br.com.meldaria.jape.sql.NativeSql.releaseResources(sql);
		return nuNota;
	}

	/** The order item in the note, after its last item, with the quantity and the order's unit price; TGFVAR links it to the order item, whose delivered quantity grows. */
	private static void incluirItem(br.com.meldaria.jape.dao.JdbcWrapper jdbc, java.math.BigDecimal nuNota, java.math.BigDecimal nuNotaOrig, java.math.BigDecimal sequenciaOrig, java.math.BigDecimal qtd) throws Exception {
		// Next free sequence of the new note: with items 1 and 2 already in, it is 3; for an empty
		// note it is 1.
		java.math.BigDecimal sequencia = br.com.meldaria.jape.sql.NativeSql.getBigDecimal("NVL(MAX(SEQUENCIA), 0) + 1", "TGFITE", "NUNOTA = ?", new Object[] { nuNota }, jdbc);
		br.com.meldaria.jape.sql.NativeSql sql = new br.com.meldaria.jape.sql.NativeSql(jdbc);
		sql.appendSql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, USOPROD, QTDNEG, QTDENTREGUE, VLRUNIT, VLRTOT, PENDENTE, STATUSNOTA)");
		sql.appendSql(" SELECT :NUNOTA, :SEQUENCIA, CODEMP, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, USOPROD, :QTD, 0, VLRUNIT, :QTD * VLRUNIT, 'S', 'A'");
		sql.appendSql(" FROM TGFITE WHERE NUNOTA = :NUNOTAORIG AND SEQUENCIA = :SEQUENCIAORIG");
		sql.setNamedParameter("NUNOTA", nuNota);
		sql.setNamedParameter("SEQUENCIA", sequencia);
		sql.setNamedParameter("QTD", qtd);
		sql.setNamedParameter("NUNOTAORIG", nuNotaOrig);
		sql.setNamedParameter("SEQUENCIAORIG", sequenciaOrig);
		sql.executeUpdate();
		sql.resetSqlBuf();
		sql.appendSql("INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA, STATUSNOTA) VALUES (:NUNOTA, :SEQUENCIA, :NUNOTAORIG, :SEQUENCIAORIG, :QTD, 'A')");
		sql.executeUpdate();
		sql.resetSqlBuf();
		// Example: with QTDNEG 10, QTDENTREGUE 4 and qtd 6, the delivered quantity becomes 10.
		// That is not below 10, so the order item turns 'N'.
		sql.appendSql("UPDATE TGFITE SET QTDENTREGUE = NVL(QTDENTREGUE, 0) + :QTD, PENDENTE = CASE WHEN NVL(QTDENTREGUE, 0) + :QTD < NVL(QTDNEG, 0) THEN 'S' ELSE 'N' END WHERE NUNOTA = :NUNOTAORIG AND SEQUENCIA = :SEQUENCIAORIG");
		sql.executeUpdate();
		br.com.meldaria.jape.sql.NativeSql.releaseResources(sql);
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
		// Shares the same configuration object, so a setter called through either engine's
		// getConfiguracaoFaturamento changes both.
		this.configuracao = outro.configuracao;
	}

	/** Invoices the orders as {@link #faturar(java.util.Collection, br.com.meldaria.jape.dao.JdbcWrapper)} does; the currencies are not worked out. */
	public java.util.Collection<java.math.BigDecimal> faturar(java.util.Collection<java.math.BigDecimal> notas, java.util.Map<java.math.BigDecimal, java.math.BigDecimal> notaMoeda, Object contexto, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		// notaMoeda and contexto are not used here.
		return faturar(notas, jdbc);
	}
}
