/*
 * Invoices a selection of commercial documents through CentralFaturamento and then post-processes
 * the resulting notes: NFe batch generation or DANFE marking, NFSe sending and printing, optional
 * direct settlement of financial entries, and building the XML response on the ServiceContext.
 * faturarInterno drives the whole flow and calls faturaComTx for the transactional part, either
 * once for the whole selection or once per document when "one note per order" is chosen for more
 * than one document. In the per-document mode, failures are gathered into a ResumoFaturamentoLote
 * and reported in the response instead of aborting the call. The static flag
 * paramGerarEmailModoDebug is refreshed by each faturarInterno call and read by mensageDebug, so
 * every caller shares it. verificaAltPreco stands apart: it recomputes item prices and reports the
 * ones that differ from the stored values.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class FaturamentoHelper {

	/**
	 * Static, so it is shared by every call and thread; faturarInterno overwrites it from a
	 * parameter before the post-processing loop, and only mensageDebug reads it.
	 */
	private static boolean paramGerarEmailModoDebug = false;

	/**
	 * Public entry point that delegates to faturarInterno and drops the returned collection; all
	 * results reach the caller through the serviceCtx body.
	 */
	public static void faturar(ServiceContext serviceCtx, JapeSession.SessionHandle hnd, CentralFaturamento.ConfiguracaoFaturamento cfg, Collection<BigDecimal> notasSelecao, Map<BigDecimal, BigDecimal> notaMoedaMap) throws Exception {
		faturarInterno(serviceCtx, hnd, cfg, notasSelecao, notaMoedaMap);
	}

	/**
	 * Runs the invoicing in a redoable transaction: the documents are locked first and the results
	 * are copied into centralFaturamento only after the block succeeds, so a redo starts from a fresh
	 * CentralFaturamento copy. The returned list holds only what the last successful execution
	 * added.
	 */
	private static Collection<BigDecimal> faturaComTx(final JapeSession.SessionHandle hnd, final CentralFaturamento centralFaturamento, final Collection<BigDecimal> pedidos, final Map<BigDecimal, BigDecimal> notaMoedaMap) throws Exception {
		// Captured locals must be final, so the wrapper lets the redoable block swap in a fresh
		// list on every execution.
		final FinalWrapper<Collection<BigDecimal>> notasFaturadas = new FinalWrapper<Collection<BigDecimal>>();
		notasFaturadas.setWrapperReference(new ArrayList<BigDecimal>());
		final FinalWrapper<CentralFaturamento> cfExecutado = new FinalWrapper<CentralFaturamento>();
		hnd.execWithTX(new JapeSession.TXBlockRedoable(){
			@SuppressWarnings("unchecked")
			public void doWithTx() throws Exception {
				// Reset at the start of every execution so that a redo does not keep notes or a
				// CentralFaturamento left behind by a failed attempt.
				notasFaturadas.setWrapperReference(new ArrayList<BigDecimal>());
				cfExecutado.setWrapperReference(null);
				// The documents are locked inside the transaction before invoicing, so the lock
				// lasts as long as the transaction.
				LockTableUtils.lockNotasBD(pedidos);
				JdbcWrapper jdbcWrapper = null;
				try {
					jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					// Works on a copy, so messages from an attempt that is later redone never
					// reach the caller's instance directly.
					CentralFaturamento cf = new CentralFaturamento(centralFaturamento);
					notasFaturadas.getWrapperReference().addAll(cf.faturar(pedidos, notaMoedaMap, null, jdbcWrapper));
					cfExecutado.setWrapperReference(cf);
				} finally {
					// Closed in finally so the JDBC session is released even when faturar throws
					// and the block is redone or aborted.
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		});
		CentralFaturamento cf = cfExecutado.getWrapperReference();
		// Results are merged only when a completed execution stored its CentralFaturamento.
		if (cf != null) {
			centralFaturamento.getMensagens().addAll(cf.getMensagens());
			centralFaturamento.getMsgItensIgnorados().addAll(cf.getMsgItensIgnorados());
			centralFaturamento.getNotasFaturadas().addAll(cf.getNotasFaturadas());
			centralFaturamento.getNotasImpressaoOpcional().addAll(cf.getNotasImpressaoOpcional());
			centralFaturamento.getImpressoesSolicitadas().addAll(cf.getImpressoesSolicitadas());
		}
		return notasFaturadas.getWrapperReference();
	}

	/**
	 * Returns the invoiced note numbers in invoicing order and writes "notas", confirmation lists,
	 * warnings, requested prints, the batch summary and the logged user into serviceCtx's body.
	 */
	public static Collection<BigDecimal> faturarInterno(ServiceContext serviceCtx, JapeSession.SessionHandle hnd, CentralFaturamento.ConfiguracaoFaturamento cfg, Collection<BigDecimal> notasSelecao, Map<BigDecimal, BigDecimal> notaMoedaMap) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		CentralFaturamento centralFaturamento = new CentralFaturamento();
		centralFaturamento.setConfiguracaoFaturamento(cfg);

		Collection<BigDecimal> notasFaturadas = new LinkedHashSet<BigDecimal>();

		JapeSession.putProperty("validacao.metas.modo.faturamento", true);

		// Rejects a multi-document selection without "one note per order" when the parameter is on
		// and at least one selected document is an order. Example: 3 documents, option off,
		// parameter on, one with TIPMOV 'P' gives error COM_E00538.
		if (notasSelecao.size() > 1 && !cfg.isUmaNotaPorPedido() && faturarSempreUmaNotaPorPedido(notasSelecao)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00538", new Exception("O parâmetro \"Sempre usar uma nota por pedido (OBRUMANOTAPED)\" está ligado, então a opção de \"Uma nota por pedido\" deve estar marcada."));
		}
		// Per-document mode needs more than one document; a single document with the option set
		// still runs in one transaction, and resumo stays null, so later failures are rethrown.
		boolean faturamentoIsolado = notasSelecao.size() > 1 && cfg.isUmaNotaPorPedido();
		ResumoFaturamentoLote resumo = null;
		long inicioFaturamento = System.currentTimeMillis();

		// Records the number of documents and the transaction mode on the current monitored
		// operation.
		SnkFlightRecorder.getSingleton().addOperationProperty("!Qtd.pedidos", notasSelecao.size(), "!Tipo", faturamentoIsolado ? "TX por pedido" : "TX única");

		if (faturamentoIsolado) {
			resumo = new ResumoFaturamentoLote();
			Collection<String> mensagensValidacaoEstoque = new ArrayList<String>();
			try {
				// The list is published as a session property so other code can add
				// stock-validation messages; the finally block removes it and copies its contents
				// into the messages even if the loop throws.
				JapeSession.putProperty("FaturamentoHelper.mensagensValidacaoEstoque", mensagensValidacaoEstoque);
				for (BigDecimal nunota : notasSelecao) {
					Collection<BigDecimal> nota = new ArrayList<BigDecimal>();
					nota.add(nunota);
					try {
						// Both properties are set again for each document so that state left by
						// the previous document does not carry over.
						JapeSession.putProperty("br.valida.estoque.insufuciente.faturamento", resumo);
						JapeSession.putProperty("CabecalhoNota.confirmando.nota", null);
						// Each document gets its own CentralFaturamento copy, and its results are
						// merged into the main one only after faturaComTx succeeds.
						CentralFaturamento cf = new CentralFaturamento(centralFaturamento);
						notasFaturadas.addAll(faturaComTx(hnd, cf, nota, notaMoedaMap));
						centralFaturamento.getMensagens().addAll(cf.getMensagens());
						centralFaturamento.getNotasFaturadas().addAll(cf.getNotasFaturadas());
						centralFaturamento.getNotasImpressaoOpcional().addAll(cf.getNotasImpressaoOpcional());
						centralFaturamento.getImpressoesSolicitadas().addAll(cf.getImpressoesSolicitadas());
						centralFaturamento.getMsgItensIgnorados().addAll(cf.getMsgItensIgnorados());
						resumo.addFat(nunota);
					} catch (ServiceCanceledException e) { // Documentos que lançam cancelamento de serviço não devem afetar os demais
						resumo.addNaoFat(nunota, "Faturamento em lote não permitido. Este documento deve ser faturado isoladamente.\n" + e.getMessage());
						serviceCtx.removeAllClientEvent();
					} catch (Exception e) {
						// Any other failure is recorded with its message and the loop moves on to
						// the next document; documents already invoiced stay committed.
						resumo.addNaoFat(nunota, e.getMessage());
					}
				}
			} finally {
				JapeSession.getProperties().remove("FaturamentoHelper.mensagensValidacaoEstoque");
				centralFaturamento.getMensagens().addAll(mensagensValidacaoEstoque);
			}
			// Covers only the per-document invoicing loop; the NFe time is kept apart in tempoNfe.
			resumo.tempoFaturamento = System.currentTimeMillis() - inicioFaturamento;
		} else {
			// Single transaction: any exception propagates and no document in the selection is
			// invoiced.
			notasFaturadas.addAll(faturaComTx(hnd, centralFaturamento, notasSelecao, notaMoedaMap));
		}

		if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
			// Prints only the first selected document number, although the time covers the whole
			// selection.
			System.out.println(String.format("NUNOTA[%s] - Faturamento: %s ms ", notasSelecao.iterator().next(), System.currentTimeMillis() - inicioFaturamento));
		}

		Collection<DynamicVO> notasNfeGerarLote = new ArrayList<DynamicVO>();
		Collection<BigDecimal> nuNotasNfeGerarLote = new ArrayList<BigDecimal>();
		Collection<DynamicVO> notasNfeDanfe = new ArrayList<DynamicVO>();
		Collection<BigDecimal> nuNotasNfeDanfe = new ArrayList<BigDecimal>();
		Collection<DynamicVO> notasNfse = new ArrayList<DynamicVO>();

		Collection<BigDecimal> notasParaConfirmacao = new ArrayList<BigDecimal>();
		
		// Read once per call, before the loop that calls mensageDebug.
		paramGerarEmailModoDebug = MGECoreParameter.getParameterAsBoolean("mge.email.gerar.modo.debug");

		// Reloads each invoiced header after the transaction and sorts it into NFe batch, DANFE,
		// NFSe or confirmation lists.
		for (BigDecimal nuNota : notasFaturadas) {
			// Gerando NFe ou NFSe apos a transacao.
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			mensageDebug("FaturamentoHelper - NUNOTA:" + nuNota + " STATUSNOTA: " + cabVO.asString("STATUSNOTA") + " TPEMISNFE: " + cabVO.asInt("TPEMISNFE"), true);

			// Notes not in status "L" get no electronic processing; those with CONFIRMNOTAFAT "S"
			// are returned to the client for confirmation.
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				if ("S".equals(cabVO.asString("CONFIRMNOTAFAT"))) {
					notasParaConfirmacao.add(cabVO.asBigDecimal("NUNOTA"));
				}
				continue;
			}

			// When the scheduler property is present, neither NFe nor NFSe is generated here.
			boolean ehFaturamentoAutoPedido = JapeSessionContext.getProperty("agendador.faturamento.pedido") != null;
			boolean ehNFeSemFatAutPed = ComercialUtils.ehNFE(cabVO) && !ehFaturamentoAutoPedido;

			mensageDebug("FaturamentoHelper - ehNfeSemFatAutPed: " + ehNFeSemFatAutPed, true);

			if (ehNFeSemFatAutPed) {
				// TPEMISNFE 4 or 2, or the configuration's DANFE option, sends the note to DANFE
				// marking instead of batch generation.
				if (cabVO.asInt("TPEMISNFE") == 4 || cabVO.asInt("TPEMISNFE") == 2 || cfg.isFatDanfeSeguranca()) {
					notasNfeDanfe.add(cabVO);
					nuNotasNfeDanfe.add(nuNota);
				} else {
					notasNfeGerarLote.add(cabVO);
					nuNotasNfeGerarLote.add(nuNota);
				}
			} else if (ComercialUtils.ehNFSE(cabVO) && !ehFaturamentoAutoPedido && !"M".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE"))) {
				notasNfse.add(cabVO);
			}
		}

		// The version is resolved from the batch list only, and the same value also chooses the
		// DANFE path; 2 or more uses ServicosNFeHelper2, 1 uses the legacy helper, and anything
		// below 1 skips both.
		int versaoNFe = ServicosNFeHelper2.resolveVersoesNFe(nuNotasNfeGerarLote);
		// Created even when unused, because its report is reset and, for version 1, read after the
		// DANFE step.
		ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
		if (!notasNfeGerarLote.isEmpty()) {
			mensageDebug("FaturamentoHelper - notasNfeGerarLote", true);
			long inicioNFE = System.currentTimeMillis();
			try {
				if (versaoNFe >= 2) {
					JapeSession.putProperty("adiciona.impressao.nota.remessa.relatorio.servico", true);
					ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
					nfeHelper.gerarLotes(nuNotasNfeGerarLote);
					ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = nfeHelper.getRelatorioServicos();
					centralFaturamento.getMensagens().addAll(relatorioServico.getAvisos().values());
					centralFaturamento.getImpressoesSolicitadas().addAll(relatorioServico.getImpressoesSolicitadas());
				} else if (versaoNFe >= 1) {
					// The legacy path groups notes by company into packets and generates one batch
					// per packet, copying warnings after each one.
					for (Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotasNfeGerarLoteEntry : ServicosNFeHelper.agrupaNotasPorEmpresa(notasNfeGerarLote).entrySet()) {
						for (Collection<BigDecimal> pacoteParcialNotasNfeGerarLote : pacotesNotasNfeGerarLoteEntry.getValue()) {
							servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(pacoteParcialNotasNfeGerarLote);
							servicosNfeHelper.prepararInformacoesNfe(pacoteParcialNotasNfeGerarLote);
							servicosNfeHelper.selecaoNotasLote(true);
							servicosNfeHelper.gerarLote();
							centralFaturamento.getMensagens().addAll(servicosNfeHelper.getRelatorioServicosNfe().getAvisos().values());
						}
					}
				}
			} catch (Exception e) {
				// In single-transaction mode the error propagates; in per-document mode the
				// invoicing is already committed, so the error goes into the summary log and
				// processing continues.
				if (resumo == null) {
					throw e;
				}
				resumo.appendErro("Problemas ao gerar lote NFE", e.getMessage());
				e.printStackTrace();
			} finally {
				if (resumo != null) {
					// tempoNfe measures only batch generation, not the DANFE or NFSe steps.
					resumo.tempoNfe = System.currentTimeMillis() - inicioNFE;
				}
				if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
					// The outer isEmpty check guarantees that next() finds an element here.
					System.out.println(String.format("NUNOTA[%s] - Tempo total NFE: %s ms ", nuNotasNfeGerarLote.iterator().next(), System.currentTimeMillis() - inicioNFE));
				}
			}
		}

		// The batch warnings were already copied packet by packet; resetting lets the DANFE step
		// reuse the same helper with an empty report.
		servicosNfeHelper.getRelatorioServicosNfe().reset();
		if (!notasNfeDanfe.isEmpty()) {
			try {
				if (versaoNFe >= 2) {
					ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
					helper.marcarDanfeSeguranca(nuNotasNfeDanfe);
					ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = helper.getRelatorioServicos();
					centralFaturamento.getImpressoesSolicitadas().addAll(relatorioServicos.getImpressoesSolicitadas());
					centralFaturamento.getMensagens().addAll(relatorioServicos.getAvisos().values());
				} else if (versaoNFe >= 1) {
					for (Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotasNfeDanfeEntry : ServicosNFeHelper.agrupaNotasPorEmpresa(notasNfeDanfe).entrySet()) {
						for (Collection<BigDecimal> pacoteParcialNotasNfeDanfe : pacotesNotasNfeDanfeEntry.getValue()) {
							servicosNfeHelper.prepararInformacoesNfe(pacoteParcialNotasNfeDanfe);
							servicosNfeHelper.selecaoImprimeDanfe();
							servicosNfeHelper.imprimeDanfe();
						}
					}
				}
			} catch (Exception e) {
				// Same error policy as the batch step: rethrow with one transaction, log and
				// continue per document.
				if (resumo == null) {
					throw e;
				}
				resumo.appendErro("Problemas ao gerar DANFEs", e.getMessage());
				e.printStackTrace();
			}
		}

		// Only the legacy helper needs this final copy; the version 2 paths copy their reports
		// inline.
		if (versaoNFe >= 1 && versaoNFe < 2) {
			centralFaturamento.getImpressoesSolicitadas().addAll(servicosNfeHelper.getRelatorioServicosNfe().getImpressoesSolicitadas());
			centralFaturamento.getMensagens().addAll(servicosNfeHelper.getRelatorioServicosNfe().getAvisos().values());
		}

		// For each company packet, the NFSe batch is sent first and then printed, and the prints
		// and messages requested by printing are merged.
		if (!notasNfse.isEmpty()) {
			try {
				NFSeHelpper helpper = new NFSeHelpper();
				for (Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotasNfseEntry : ServicosNFeHelper.agrupaNotasPorEmpresa(notasNfse).entrySet()) {
					for (Collection<BigDecimal> pacoteParcialNotasNfse : pacotesNotasNfseEntry.getValue()) {
						helpper.enviarLoteNFSe(pacoteParcialNotasNfse);
						ImpressaoNotaHelpper impressaoNotaHelper = helpper.imprimeNFSe(pacoteParcialNotasNfse);
						centralFaturamento.getImpressoesSolicitadas().addAll(impressaoNotaHelper.getImpressoesSolicitadas());
						centralFaturamento.getMensagens().addAll(impressaoNotaHelper.getMensagens());
					}
				}
			} catch (Exception e) {
				if (resumo == null) {
					throw e;
				}
				resumo.appendErro("Problemas ao gerar NFSE", e.getMessage());
				e.printStackTrace();
			}
		}

		// Faz baixa de financeiros após o faturamento (faturamento direto).
		Element avisosEventElem = null;
		// Direct settlement runs only when the parameter is on, the invoicing type is
		// "FaturamentoDireto", a service context exists and the client registered the settlement
		// event.
		if (MGECoreParameter.getParameterAsBoolean("com.baixa.faturamento.direto") && "FaturamentoDireto".equals(cfg.getTipoFaturamento()) && serviceCtx != null && serviceCtx.clientEventIsRegistered("br.com.meldaria.mgecomercial.event.baixaPortal")) {
			CACHelper cacHelper = new CACHelper();
			Element clientEvent = new Element("baixaFatDireto");
			avisosEventElem = new Element("avisos");
			// One rules bus is built and reused for every note in the loop.
			BarramentoRegra barramentoRegra = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", AuthenticationInfo.getCurrent());
			Boolean baixaTitSemPerguntar = MGECoreParameter.getParameterAsBoolean("mgecom.baixar.tit.sem.perguntar");
			JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", true);
			for (BigDecimal nuNota : notasFaturadas) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				// Only notes in status "L" are settled; NFe and NFSe notes also need to be
				// approved, while other notes always get an event.
				if ("L".equals(cabVO.asString("STATUSNOTA"))) {
					Element event = null;
					if (ComercialUtils.ehNFE(cabVO)) {
						if (ComercialUtils.ehNFEAprovada(cabVO)) {
							event = cacHelper.buildEventBaixaPeloPortalElemt(cabVO, serviceCtx, barramentoRegra, null);
						}
					} else if (ComercialUtils.ehNFSE(cabVO)) {
						if (ComercialUtils.ehNFSEAprovada(cabVO)) {
							event = cacHelper.buildEventBaixaPeloPortalElemt(cabVO, serviceCtx, barramentoRegra, null);
						}
					} else {
						event = cacHelper.buildEventBaixaPeloPortalElemt(cabVO, serviceCtx, barramentoRegra, null);
					}

					if (event != null) {
						// Baixa os financeiros aqui mesmo, sem enviar o client event.
						if (baixaTitSemPerguntar) {
							Element eventElem = event.getChild("resultado");
							if (eventElem != null && !eventElem.getContent().isEmpty()) {
								Element avisosEvent = eventElem.getChild("avisos");
								Element liberacoesEvent = eventElem.getChild("liberacoes");

								if (avisosEvent != null) {

									for (Element aviso : (java.util.List<Element>) avisosEvent.getContent()) {
										String msg = XMLUtils.getContentAsString(aviso);
										Element avisoElem = new Element("aviso");
										avisoElem.addContent(nuNota + " - " + msg);
										avisosEventElem.addContent(avisoElem);
									}
								}

								if (liberacoesEvent != null) {
									Element avisoElem = new Element("aviso");
									avisoElem.addContent("O(s) financeiro(s) da nota " + nuNota + " não pode(m) ser baixado(s) pois existe solicitação de liberação pendente.");
									avisosEventElem.addContent(avisoElem);
								}
							} else {
								// With an empty result, the rules bus messages are reported
								// instead, each prefixed with the note number.
								if (!barramentoRegra.getDadosBarramento().getMensagens().isEmpty()) {
									for (String msg : barramentoRegra.getDadosBarramento().getMensagens()) {
										Element avisoElem = new Element("aviso");
										avisoElem.addContent(nuNota + " - " + msg);
										avisosEventElem.addContent(avisoElem);
									}
								}
							}
						} else {
							// Otherwise the event is passed to the client, which performs the
							// settlement.
							clientEvent.addContent(event);
						}
					}
				}
			}

			// An empty "avisos" is dropped so that later steps create it only when they have
			// something to add.
			if (avisosEventElem.getChildren().isEmpty()) {
				avisosEventElem = null;
			}

			// The client event is sent only if at least one note produced an event.
			if (!clientEvent.getChildren().isEmpty()) {
				serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.baixaPortal", clientEvent);
			}
		}

		// Adicionando as notas ao retorno.
		Element notas = new Element("notas");

		// With no invoiced note, a single "0" entry tells the client that nothing was invoiced.
		if (notasFaturadas.isEmpty()) {
			Element nota = new Element("nota");
			nota.addContent("0");
			notas.addContent(nota);
		} else {
			try {
				BigDecimal nuNota = notasFaturadas.iterator().next();
				// TIPMOV comes from the first invoiced note; a lookup failure is ignored and the
				// attribute is left out.
				notas.setAttribute("tipMov", NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA=?", nuNota));
			} catch (Exception ignore) {
			}
		}

		for (BigDecimal nuNota : notasFaturadas) {
			Element nota = new Element("nota");
			String vlrNotaFat = NativeSql.getString("VLRNOTA", "TGFCAB", "NUNOTA=?", nuNota.toString());
			String numNotaFat = NativeSql.getString("NUMNOTA", "TGFCAB", "NUNOTA=?", nuNota.toString());
			nota.addContent(nuNota.toString());
			// Set on the parent each iteration, so the last note's values win; for notes 10 and
			// 11, both attributes hold note 11's value and number.
			notas.setAttribute("vlrNotaFat", vlrNotaFat);
			notas.setAttribute("numNotaFat", numNotaFat);
			notas.addContent(nota);
		}

		serviceCtx.getBodyElement().addContent(notas);

		// Lists the notes left outside status "L" that asked for confirmation during
		// classification.
		if (!notasParaConfirmacao.isEmpty()) {
			Element notasConfirmacao = new Element("notasParaConfirmacao");
			for (BigDecimal nuNota : notasParaConfirmacao) {
				Element nota = new Element("nota");
				nota.addContent(nuNota.toString());
				notasConfirmacao.addContent(nota);
			}
			serviceCtx.getBodyElement().addContent(notasConfirmacao);
		}

		// The item messages are grouped under "itemEstoqueAtualizado" inside the shared "avisos"
		// element, which is created here if settlement did not create it.
		if (centralFaturamento.hasMsgItensAtualizados()) {
			if (avisosEventElem == null) {
				avisosEventElem = new Element("avisos");
			}
			Element itemEstoqueAtualizado = new Element("itemEstoqueAtualizado");
			for (String aviso : centralFaturamento.getMsgItensIgnorados()) {
				Element msgElem = new Element("aviso");
				msgElem.addContent(aviso);
				itemEstoqueAtualizado.addContent(msgElem);
			}
			avisosEventElem.addContent(itemEstoqueAtualizado);
		}

		// Messages take precedence: optional prints are reported only when there are no messages
		// at all.
		if (centralFaturamento.hasMensagens()) {
			if (avisosEventElem == null) {
				avisosEventElem = new Element("avisos");
			}
			for (String aviso : centralFaturamento.getMensagens()) {
				Element msgElem = new Element("aviso");
				msgElem.addContent(aviso);
				avisosEventElem.addContent(msgElem);
			}
		} else if (!centralFaturamento.getNotasImpressaoOpcional().isEmpty()) {
			Element impressoesElem = new Element("impressoesOpcionais");
			Collection<BigDecimal> notasImpressaoOpcional = centralFaturamento.getNotasImpressaoOpcional();
			for (BigDecimal nuNota : notasImpressaoOpcional) {
				Element impElement = new Element("NUNOTA");
				XMLUtils.setText(impElement, nuNota);
				impressoesElem.addContent(impElement);
			}
			serviceCtx.getBodyElement().addContent(impressoesElem);
		}

		if (avisosEventElem != null) {
			serviceCtx.getBodyElement().addContent(avisosEventElem);
		}

		if (!centralFaturamento.getImpressoesSolicitadas().isEmpty()) {
			serviceCtx.getBodyElement().addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(centralFaturamento.getImpressoesSolicitadas()));
		}

		// Present only in per-document mode. The total is invoiced plus failed documents, and
		// tempoTotal runs from the start of invoicing through all post-processing.
		if (resumo != null) {
			Element resumoElement = new Element("resumoFaturamento");
			XMLUtils.addContentElement(resumoElement, "documentosFaturados", resumo.docsFat.size());
			XMLUtils.addContentElement(resumoElement, "documentosNaoFaturados", resumo.docsNaoFat.size());
			XMLUtils.addContentElement(resumoElement, "totalDocumentos", resumo.docsFat.size() + resumo.docsNaoFat.size());
			XMLUtils.addContentElement(resumoElement, "tempoFaturamento", TimeUtils.milisegundos2mmss(resumo.tempoFaturamento));
			XMLUtils.addContentElement(resumoElement, "tempoNfe", TimeUtils.milisegundos2mmss(resumo.tempoNfe));
			XMLUtils.addContentElement(resumoElement, "tempoTotal", TimeUtils.milisegundos2mmss(System.currentTimeMillis() - inicioFaturamento));
			if (!resumo.docsNaoFat.isEmpty()) {
				Element docsNaoFaturados = new Element("falhas");
				for (Documento doc : resumo.docsNaoFat) {
					StringBuffer buf = new StringBuffer();
					buf.append("O Documento: ").append(doc.nuNota).append(" não foi faturado.");
					// The cause line is added only when the failure message is non-empty; a
					// successful document's empty message never reaches this path.
					if (StringUtils.getEmptyAsNull(doc.msgErro) != null) {
						buf.append("\nCausa: ").append(doc.msgErro);
					}
					buf.append("\n------------------------------------------------------------------------");
					Element falha = XMLUtils.buildCDATAElement("falha", buf.toString());
					XMLUtils.addAttributeElement(falha, "nuNota", doc.nuNota);
					docsNaoFaturados.addContent(falha);
				}
				resumoElement.addContent(docsNaoFaturados);
			}

			// The log holds the batch, DANFE and NFSe errors gathered by appendErro.
			if (resumo.bufErros.length() > 0) {
				XMLUtils.addCDATAContentElement(resumoElement, "logFalhas", resumo.bufErros.toString());
			}
			serviceCtx.getBodyElement().addContent(resumoElement);
		}

		Element usuLogado = new Element("codUsuLogado");
		XMLUtils.setText(usuLogado, ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID());
		serviceCtx.getBodyElement().addContent(usuLogado);

		// The LinkedHashSet keeps invoicing order and holds each note only once, even if several
		// calls return it.
		return notasFaturadas;
	}

	/**
	 * For each note, recomputes every item's unit price as of now and adds one message per item
	 * whose stored VLRUNIT differs, so one note may give several messages.
	 */
	public static List<String> verificaAltPreco(Collection<DynamicVO> notasSelecao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		List<String> result = new ArrayList<String>();

		Timestamp dt = TimeUtils.getNow();

		for (DynamicVO notaVO : notasSelecao) {
			Collection<DynamicVO> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));

			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			DynamicVO tpvVO = notaVO.asDymamicVO("TipoNegociacao");

			for (DynamicVO itemNota : itensNota) {
				BigDecimal antVlrUnit = itemNota.asBigDecimal("VLRUNIT");
				BigDecimal vlrUnit = null;

				// When the operation type's USARPRECOCUSTO code is found in the list, the cost
				// price is used, with the cost company derived from the note's companies and
				// movement type.
				if (StringUtils.isNotEmpty(topVO.asString("USARPRECOCUSTO")) && "R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
					BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("CODEMPNEGOC"), notaVO.asString("TIPMOV"));
					vlrUnit = ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"), itemNota.asString("CONTROLE"), codEmpCusto, itemNota.asBigDecimal("CODLOCALORIG"), itemNota.asBigDecimal("CODPROD"));
				} else {
					// Otherwise the sale price is looked up for the note's company, partner,
					// seller, sale type, product, location, batch control and freight mode at the
					// current time.
					vlrUnit = ComercialUtils.obtemPreco(notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODVEND"), notaVO.asBigDecimal("CODTIPVENDA"), itemNota.asBigDecimal("CODPROD"), itemNota.asBigDecimal("CODLOCALORIG"), dt, itemNota.asString("CONTROLE"), topVO.asString("TIPMOV"), notaVO.asString("CIF_FOB")).getValorVenda();

					// Interest or discount from the negotiation type is applied only to a positive
					// price, on the currency field when OPERCOMMOEDA is "S" and on the normal
					// field otherwise.
					if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0) {
						ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemNota.asBigDecimal("CODPROD"));

						if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
							pui.setVlrUnitMoeda(vlrUnit);
						} else {
							pui.setVlrUnit(vlrUnit);
						}

						// Starts at zero discount so that only the negotiation type adjusts the
						// price.
						pui.setPercDesc(BigDecimal.ZERO);

						ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
						if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
							vlrUnit = pui.getVlrUnitMoeda();
						} else {
							vlrUnit = pui.getVlrUnit();
						}
					}
				}

				if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0) {
					// Rounds to the product's DECVLR decimals, or to 0 decimals when DECVLR is
					// null, so the result can be compared with the stored value.
					vlrUnit = BigDecimalUtil.getRounded(vlrUnit, BigDecimalUtil.getValueOrZero(itemNota.asBigDecimal("Produto.DECVLR")).intValue());
				}

				// Null counts as zero and the comparison uses doubles; a stored 10.00 against a
				// null recomputed price compares 10.0 with 0.0 and is reported.
				if (BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue()) {
					result.add("Pedido: " + itemNota.asBigDecimal("NUNOTA") + ". Houve variação no preço de venda para o produto " + itemNota.asBigDecimal("CODPROD") + ".");
				}
			}
		}

		return result;
	}

	/**
	 * One document result in the batch summary; the one-argument constructor leaves an empty error
	 * message.
	 */
	private static class Documento {
		BigDecimal nuNota;
		String msgErro;

		Documento(BigDecimal nuNota) {
			this(nuNota, "");
		}

		Documento(BigDecimal nuNota, String msgErro) {
			this.nuNota = nuNota;
			this.msgErro = msgErro;
		}
	}

	/**
	 * Collects, in per-document mode, the invoiced and failed documents, the post-invoicing error
	 * log and the timings shown in "resumoFaturamento".
	 */
	private static class ResumoFaturamentoLote {
		StringBuffer bufErros = new StringBuffer();
		Collection<Documento> docsNaoFat = new ArrayList<Documento>();
		Collection<Documento> docsFat = new ArrayList<Documento>();
		long tempoFaturamento = 0;
		long tempoNfe = 0;

		void addNaoFat(BigDecimal nuNota, String msgErro) {
			docsNaoFat.add(new Documento(nuNota, msgErro));
		}

		/**
		 * An empty or null error is logged as "SEM MENSAGEM DE ERRO", and every entry ends with a
		 * separator line.
		 */
		public void appendErro(String titulo, String erro) {
			bufErros.append(titulo).append(":\n");
			bufErros.append(StringUtils.getEmptyAsNull(erro) == null ? "SEM MENSAGEM DE ERRO" : erro);
			bufErros.append("\n------------------------------------------------------------------------\n\n");
		}

		void addFat(BigDecimal nuNota) {
			docsFat.add(new Documento(nuNota));
		}

	}
	
	/**
	 * Returns true only when the parameter is on and at least one selected document has TIPMOV
	 * 'P'; with the parameter off, no query is run.
	 */
	private static boolean faturarSempreUmaNotaPorPedido(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean isUmaNotaPorPedido = false;
		if (MGECoreParameter.getParameterAsBoolean("com.faturamento.sempre.uma.nota.por.pedido")) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				sql = new NativeSql(jdbc);
				// The IN clause is built from the selected note numbers; the query counts only
				// order documents.
				sql.appendSql("SELECT COUNT(1) AS QTDNOTAS FROM TGFCAB WHERE TIPMOV = 'P' AND ").appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao ));
				ResultSet rs = sql.executeQuery();
				if(rs.next() && rs.getInt("QTDNOTAS") > 0) {
					isUmaNotaPorPedido = true;
				}
			}  catch (Exception ex) {
				throw ex;
			} finally {
				// Both the statement and the JDBC session are released in finally, whether or not
				// the query fails.
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return isUmaNotaPorPedido;
	}
	
	/**
	 * Prints with an "#Envio Email:" prefix, plus the current time when withTime is true, only
	 * while the shared flag is on.
	 */
	private static void mensageDebug(String mensage, boolean withTime) {
		if(paramGerarEmailModoDebug) {
			mensage = "#Envio Email: " + mensage + (withTime ? ": "+TimeUtils.getNow() : "");
			System.out.println(mensage);
		}
	}

}
