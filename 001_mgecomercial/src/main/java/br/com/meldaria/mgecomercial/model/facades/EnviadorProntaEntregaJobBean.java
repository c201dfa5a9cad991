/*
 * Runs a scheduled pipeline that moves notes recorded in TGFPEL through tax calculation, NF-e
 * batch submission and authorization lookup. Each note is tracked by the integer STATUS stages and
 * the letter STATUSNFE codes declared below. onSchedule runs one cycle in a fixed order: validate
 * notes at SEM_PROCESSAMENTO, calculate their taxes, send notes at CALCULANDO_IMPOSTOS in batches,
 * query authorization per company, then recalculate notes left at INICIANDO_O_PROCESSAMENTO. Every
 * stage reselects its notes from the database, so the table rows are the only state passed between
 * stages and between cycles. The public static helpers write STATUS, STATUSNFE and the error
 * message, each through its own JDBC wrapper.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.SessionBean;

/**
 * Session bean driven by the scheduler through getScheduleConfig and onSchedule; the only field it
 * relies on is the static GERA_LOG flag.
 */
public class EnviadorProntaEntregaJobBean extends BaseSPBean implements SessionBean {
	/**
	 * Shared by all instances and re-read from a parameter in each enabled cycle; log prints only
	 * while it is true.
	 */
	private static boolean GERA_LOG = false;
	/**
	 * Values written to TGFPEL.STATUS; a note normally moves from -1 to 0, 1, 2 and 4, and goes
	 * from 2 back to 1 while its NF-e is still pending.
	 */
	public static final int SEM_PROCESSAMENTO = -1;
	public static final int INICIANDO_O_PROCESSAMENTO = 0;
	public static final int CALCULANDO_IMPOSTOS = 1;
	public static final int GERANDO_CHAVE_ENVIANDO_NFE = 2;
	public static final int BUSCANDO_RETORNO_NFE = 3;
	public static final int PROCESSAMENTO_FINALIZADO = 4;

	/**
	 * Letter codes for STATUSNFE; atualizaStatusNfe compares TGFCAB.STATUSNFE against A, D, R and
	 * E.
	 */
	public static final String AUTORIZADA = "A";
	public static final String CANCELAR = "C";
	public static final String DENEGADA = "D";
	public static final String CANCELAMENTO_FORA_DO_PRAZO = "E";
	public static final String SEFAZ_INDISPONIVEL = "F";
	public static final String NOTA_NAO_ENVIADA_SEFAZ = "N";
	public static final String REJEITADA = "R";

	/**
	 * Error codes written to TGFPEL.STATUSNFE: Z after a failed tax calculation, X when the NF-e
	 * status is not recognised and in every atualizaMotivoErro call.
	 */
	public static final String ERRO_SOLICITACAO_CANCELAMENTO = "Y";
	public static final String ERRO_SOLICITACAO_AUTORIZACAO = "X";
	public static final String ERRO_CALCULO_IMPOSTOS = "Z";

	public String getScheduleConfig() throws Exception {
		return "&1000" ;
	}

	/**
	 * One job cycle; each stage's list comes from a fresh query, so a note moved by an earlier
	 * stage can be handled again by a later stage in the same cycle.
	 */
	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ServiceContext sctx = null;
		try {
			hnd = JapeSession.open();
			if (hnd == null) {
				throw new Exception("N\u00e3o foi poss\u00edvel abrir uma sess\u00e3o JAPE.");
			}
			// When the parameter is false the method returns here before any context is built, so
			// sctx stays null and the finally block only closes the session.
			boolean usa = MGECoreParameter.getParameterAsBoolean("com.usa.pronta.entrega.nfe.skw");
			if(!usa) {
				return;
			}
			JapeSession.putProperty("Processando.Pronta.Entrega", Boolean.TRUE);
			// Builds an authentication for user SUP with zero codes and makes it current, together
			// with a new ServiceContext, before any note is read or written.
			AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
			auth.makeCurrent();
			sctx = new ServiceContext(null);
			sctx.setAutentication(auth);
			sctx.makeCurrent();
			SPBeanUtils.setupContext(sctx);

			// Read on every enabled run, so a parameter change takes effect on the next cycle
			// without a restart.
			GERA_LOG = MGECoreParameter.getParameterAsBoolean("com.gera.log.pronta.entrega.nfe.skw");

			Collection<BigDecimal> nuNotasParaValidar = new ArrayList<BigDecimal>();
			Collection<BigDecimal> nuNotasSemProcessamento = new ArrayList<BigDecimal>();
			Collection<BigDecimal> nuNotasProcessadas = new ArrayList<BigDecimal>();
			Collection<BigDecimal> empresasAguardandoAutorizacao = new ArrayList<BigDecimal>();
			Collection<BigDecimal> nuNotasReprocessamento = new ArrayList<BigDecimal>();

			// Validation runs first, and the same status is queried again afterwards instead of
			// reusing this list, so preparation works from the table as validation left it.
			nuNotasParaValidar = getNotasPorStatus(SEM_PROCESSAMENTO);
			if (!nuNotasParaValidar.isEmpty()) {
				validacoesBasicas(nuNotasParaValidar);
			}

			nuNotasSemProcessamento = getNotasPorStatus(SEM_PROCESSAMENTO);
			if (!nuNotasSemProcessamento.isEmpty()) {
				prepararNotas(nuNotasSemProcessamento);
			}
	
			// Sends notes at CALCULANDO_IMPOSTOS, including those just prepared above; an
			// exception from this stage skips every later stage of the cycle.
			nuNotasProcessadas = getNotasPorStatus(CALCULANDO_IMPOSTOS);
			if (!nuNotasProcessadas.isEmpty()) {
				gerarLote(nuNotasProcessadas);
			}

			// Companies are also selected by CALCULANDO_IMPOSTOS, the status a note returns to
			// while its NF-e is still pending.
			empresasAguardandoAutorizacao = getEmpresasAguardandoAutorizacao(CALCULANDO_IMPOSTOS);
			if (!empresasAguardandoAutorizacao.isEmpty()) {
				buscarAutorizacao(empresasAguardandoAutorizacao);
			}

			// Notes still at INICIANDO_O_PROCESSAMENTO were marked as started but never reached
			// CALCULANDO_IMPOSTOS, so their taxes are calculated again here.
			nuNotasReprocessamento = getNotasPorStatus(INICIANDO_O_PROCESSAMENTO);
			if (!nuNotasReprocessamento.isEmpty()) {
				prepararNotas(nuNotasReprocessamento);
			}
		} catch (Exception e) {
			System.out.println("[EnviadorProntaEntregaJobBean] Erro ao executar o job");
			e.printStackTrace();
		} finally {
			// The session is closed and the service context unregistered whether the cycle
			// finished, returned early or failed.
			JapeSession.close(hnd);
			hnd = null;

			if (sctx != null) {
				sctx.unregistry();
			}
		}
	}

	/**
	 * Runs both partner checks for each note in order; an exception from either stops the loop and
	 * reaches onSchedule, which ends the cycle.
	 */
	private void validacoesBasicas(Collection<BigDecimal> nuNotasParaValidar) throws Exception {
		log("Iniciando as valida\u00e7\u00f5es b\u00e1sicas das notas");
		for (BigDecimal nuNota : nuNotasParaValidar) {
			log("Validando a nota NUNOTA "+ nuNota);
			UtilitariosProntaEntregaJobBean.validaClassFiscalParceiro(nuNota);
			UtilitariosProntaEntregaJobBean.validaEmailParceiro(nuNota);
		}
		log("Finalizando as valida\u00e7\u00f5es b\u00e1sicas das notas");
	}

	/**
	 * Calculates taxes for each note in two transactions. The first stamps
	 * INICIANDO_O_PROCESSAMENTO with the request time and commits on its own. The second
	 * calculates and moves the note to CALCULANDO_IMPOSTOS, so a note whose second transaction
	 * does not complete stays at status 0.
	 */
	private void prepararNotas(Collection<BigDecimal> nuNotas) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
	
			log("Iniciando a prepara\u00e7\u00e3o das notas");
			for (final BigDecimal nuNota : nuNotas) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						log("Iniciando Calculo Impostos NUNOTA " + nuNota.toString());
						atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.INICIANDO_O_PROCESSAMENTO, nuNota, false);
					}
				});
	
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						try {
							PersistentLocalEntity cabEntity=null;
							// Loads the header entity and its value object together, because the
							// tax helper needs both to reference the note.
							DynamicVO cabVO = (DynamicVO) (cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota})).getValueObject();
							// When the value object is null nothing is written, and the note stays
							// at INICIANDO_O_PROCESSAMENTO.
							if (cabVO != null) {
								ImpostosHelpper impostosHelpper = new ImpostosHelpper();
								impostosHelpper.referenciarNota(cabVO, cabEntity);
		
								// ICMS and the financial records are redone only when TGFCAB has
								// the AD_PEDIDOWMW column and this note fills it; PIS and COFINS
								// below run for every loaded note.
								if (DataDictionaryUtils.campoExisteEmTabela("AD_PEDIDOWMW", "TGFCAB")) {
									if (cabVO.getProperty("AD_PEDIDOWMW") != null) {
										log("Iniciando Calculo Impostos WMW NUNOTA " + nuNota.toString());
										impostosHelpper.calculaICMS(true);
									
										CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
										centralFinanceiro.inicializaNota(nuNota);
										try {
											// The flag is removed in finally, so it does not stay
											// set for the next note in the same session when
											// refazerFinanceiro throws.
											JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
											centralFinanceiro.refazerFinanceiro();	
										} finally {
											JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
										}
										log("Finalizando Calculo Impostos WMW NUNOTA " + nuNota.toString());
									}
								}

								impostosHelpper.calcularPIS();
								impostosHelpper.calcularCOFINS();

								log("Finalizando Calculo Impostos NUNOTA " + nuNota.toString());

								atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.CALCULANDO_IMPOSTOS, nuNota, false);
		
							}
						} catch (Exception e) {
							atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.PROCESSAMENTO_FINALIZADO, nuNota, false);
							atualizaStatusNfeTGFPEL(ERRO_CALCULO_IMPOSTOS, nuNota, false);
							atualizaMotivoErro(nuNota, "Erro ao calcular os impostos da nota. Erro: " + e.getMessage());
						}
					}
				});
			}
			log("Finalizando a prepara\u00e7\u00e3o das notas");
		} finally {
			JapeSession.close(hnd);

		}
	}

	/**
	 * Drops notes whose TGFCAB.STATUSNOTA is not L, registers the rest in a notes session,
	 * generates their NF-e batches, then updates each note from the status TGFCAB now holds.
	 */
	private void gerarLote(Collection<BigDecimal> nuNotasProcessadas) throws Exception {
		EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			log("Iniciando o envio das notas para Sefaz");
			String sessaoNota = null;
			try {
				final Collection<BigDecimal> nuNotasNaoConfirmadas = new ArrayList<BigDecimal>();
				for (final BigDecimal nuNota : nuNotasProcessadas) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							// A note with any STATUSNOTA other than L gets an error message and,
							// through atualizaMotivoErro, STATUS 4, so it leaves the queue.
							String statusNota = NativeSql.getString("STATUSNOTA", "TGFCAB", "NUNOTA = " + nuNota);
							if (!"L".equals(statusNota)) {
								nuNotasNaoConfirmadas.add(nuNota);
								atualizaMotivoErro(nuNota, "Erro ao processar o lote de notas. Erro: Nota n\u00e3o est\u00e1 confirmada.");
							}
						}
					});
				}

				// Changes the caller's list in place, so the batch, the status loop and the catch
				// block below see only the notes that passed the check.
				nuNotasProcessadas.removeAll(nuNotasNaoConfirmadas);

				sessaoNota = CentralNotasUtil.registrarSessaoNotas(nuNotasProcessadas);

				ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
				nfeHelper.gerarLotes(nuNotasProcessadas, true, true);
				for (final BigDecimal nuNota : nuNotasProcessadas) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							log("Inicio processamento da nota NUNOTA " + nuNota);
							// Each note is first marked GERANDO_CHAVE_ENVIANDO_NFE in its own
							// transaction, and atualizaStatusNfe then moves it according to
							// TGFCAB.STATUSNFE.
							atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.GERANDO_CHAVE_ENVIANDO_NFE, nuNota, false);
						}
					});

					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							atualizaStatusNfe(nuNota);
						}
					});
					log("Fim processamento da nota NUNOTA " + nuNota);
				}
			} catch (Exception e) {
				for (final BigDecimal nuNota : nuNotasProcessadas) {
					// Long messages are cut to their first 3500 characters, so a 5000-character
					// message keeps characters 0 to 3499; a null message becomes "Sem mensagem de
					// erro".
					String erro = e.getMessage() != null && e.getMessage().length() > 3500 ? e.getMessage().substring(0, 3500) : e.getMessage();
					atualizaMotivoErro(nuNota, "Erro ao processar o lote de notas. Erro: " + (erro == null ? "Sem mensagem de erro" : erro));
				}
				// Rethrown after every remaining note has been marked, so onSchedule skips the
				// later stages of this cycle.
				MGEModelException.throwMe(e);
			} finally {
				// Runs on success and on failure; sessaoNota is still null if the failure came
				// before registration.
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
			log("Finalizando o envio das notas para Sefaz");
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the NF-e processing result company by company, each with its own notes session, then
	 * moves each note from the status TGFCAB now holds.
	 */
	private void buscarAutorizacao(Collection<BigDecimal> empresasAguardandoAutorizacao) throws Exception {
		EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			log("Iniciando a busca de autoriza\u00e7\u00e3o das notas para Sefaz");
			String sessaoNota = null;
			Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
			try {
				for (BigDecimal empresa : empresasAguardandoAutorizacao) {
					log("Buscando a autoriza\u00e7\u00e3o das notas da empresa " + empresa);
					// Fetches the company's notes at CALCULANDO_IMPOSTOS, capped by the same count
					// parameter as the other queries.
					nuNotas = getNotasAguardandoAutorizacao(CALCULANDO_IMPOSTOS, empresa);
					if (!nuNotas.isEmpty()) {
						// Each company's session is finished once its notes are handled; finally
						// finishes the session of a company that failed midway.
						sessaoNota = CentralNotasUtil.registrarSessaoNotas(nuNotas);
						ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
						nfeHelper.buscaProcessamentoLote(nuNotas, false, true);
						for (final BigDecimal nuNota : nuNotas) {
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									log("Buscando a autoriza\u00e7\u00e3o da nota NUNOTA " + nuNota);
									atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.GERANDO_CHAVE_ENVIANDO_NFE, nuNota, false);
								}
							});

							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									atualizaStatusNfe(nuNota);
								}
							});
						}
						CentralNotasUtil.finalizaSessao(sessaoNota);
						sessaoNota = null;
					}
				}
			} catch (Exception e) {
				// nuNotas holds the most recently loaded company list, so only those notes get the
				// error message; companies finished earlier keep their results.
				for (final BigDecimal nuNota : nuNotas) {
					String erro = e.getMessage() != null && e.getMessage().length() > 3500 ? e.getMessage().substring(0, 3500) : e.getMessage();
					atualizaMotivoErro(nuNota, "Erro ao processar o lote de notas. Erro: " + (erro == null ? "Sem mensagem de erro" : erro));
				}
				MGEModelException.throwMe(e);
			} finally {
				// After a company finishes normally sessaoNota is reset to null, so a non-null
				// value reaching this point comes from a company that failed.
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
			log("Finalizando a busca de autoriza\u00e7\u00e3o das notas para Sefaz");
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void atualizaStatusNfe(BigDecimal nuNota) throws Exception {
		String statusNFe = getStatusNfe(nuNota);
		if (AUTORIZADA.equals(statusNFe)) {
			atualizaStatusNfeTGFPEL(AUTORIZADA, nuNota, false);
			atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.PROCESSAMENTO_FINALIZADO, nuNota, false);
		} else if (DENEGADA.equals(statusNFe)) {
			atualizaStatusNfeTGFPEL(DENEGADA, nuNota, false);
			atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.PROCESSAMENTO_FINALIZADO, nuNota, false);
		} else if (REJEITADA.equals(statusNFe)) {
			atualizaStatusNfeTGFPEL(REJEITADA, nuNota, false);
			atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.PROCESSAMENTO_FINALIZADO, nuNota, false);
		} else if (CANCELAMENTO_FORA_DO_PRAZO.equals(statusNFe)) {
			log("Nota NUNOTA "+nuNota+" com status Aguardando Autoriza\u00e7\u00e3o. Incluindo na fila novamente para buscar a autoriza\u00e7\u00e3o posteriormente.");
			atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.CALCULANDO_IMPOSTOS, nuNota, false);
		} else if ("I".equals(statusNFe)) {
			log("Nota NUNOTA "+nuNota+" com status Enviada. Incluindo na fila novamente para buscar a autoriza\u00e7\u00e3o posteriormente.");
			atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.CALCULANDO_IMPOSTOS, nuNota, false);
		} else {
			atualizaStatusNfeTGFPEL(ERRO_SOLICITACAO_AUTORIZACAO, nuNota, false);
			atualizaStatusTGFPEL(EnviadorProntaEntregaJobBean.PROCESSAMENTO_FINALIZADO, nuNota, false);
		}		
	}

	/**
	 * Reads the header's STATUSNFE with the note number bound as a parameter.
	 */
	private String getStatusNfe(BigDecimal nuNota) throws Exception {
		return NativeSql.getString("STATUSNFE", "TGFCAB", "NUNOTA = ?", nuNota);
	}

	/**
	 * Returns note numbers at the given TGFPEL status from the named SQL file, capped by the count
	 * parameter; with a cap of 50 and 200 matching rows, 50 are returned and the others wait for
	 * later cycles.
	 */
	private Collection<BigDecimal> getNotasPorStatus(int status) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlTGFPEL = null;
		ResultSet rsTGFPEL = null;
		int qtdNotasProcessamento = MGECoreParameter.getParameterAsInt("com.qtd.notas.pronta.entrega.nfe.skw");
		Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTGFPEL = new NativeSql(jdbc, getClass(),"queNotasEnvioProntaEntrega.sql");
			sqlTGFPEL.setNamedParameter("STATUS", status);
			sqlTGFPEL.setMaxRows(qtdNotasProcessamento);
			sqlTGFPEL.setFetchSize(qtdNotasProcessamento);
	
			rsTGFPEL = sqlTGFPEL.executeQuery();
			while (rsTGFPEL.next()) {
				nuNotas.add(rsTGFPEL.getBigDecimal("NUNOTA"));
			}
		} finally {
			NativeSql.releaseResources(sqlTGFPEL);
			JdbcUtils.closeResultSet(rsTGFPEL);
			JdbcWrapper.closeSession(jdbc);
		}

		return nuNotas;
	}

	/**
	 * Same pattern as getNotasPorStatus, but collects CODEMP, so the count parameter here caps the
	 * number of companies rather than notes.
	 */
	private Collection<BigDecimal> getEmpresasAguardandoAutorizacao(int status) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlTGFPEL = null;
		ResultSet rsTGFPEL = null;
		int qtdNotasProcessamento = MGECoreParameter.getParameterAsInt("com.qtd.notas.pronta.entrega.nfe.skw");
		Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTGFPEL = new NativeSql(jdbc, getClass(),"queEmpresasBuscarAutorizacaoProntaEntrega.sql");
			sqlTGFPEL.setNamedParameter("STATUS", status);
			sqlTGFPEL.setMaxRows(qtdNotasProcessamento);
			sqlTGFPEL.setFetchSize(qtdNotasProcessamento);
	
			rsTGFPEL = sqlTGFPEL.executeQuery();
			while (rsTGFPEL.next()) {
				nuNotas.add(rsTGFPEL.getBigDecimal("CODEMP"));
			}
		} finally {
			NativeSql.releaseResources(sqlTGFPEL);
			JdbcUtils.closeResultSet(rsTGFPEL);
			JdbcWrapper.closeSession(jdbc);
		}

		return nuNotas;
	}

	/**
	 * Like getNotasPorStatus, with CODEMP also bound, so only one company's notes are returned.
	 */
	private Collection<BigDecimal> getNotasAguardandoAutorizacao(int status, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlTGFPEL = null;
		ResultSet rsTGFPEL = null;
		int qtdNotasProcessamento = MGECoreParameter.getParameterAsInt("com.qtd.notas.pronta.entrega.nfe.skw");
		Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTGFPEL = new NativeSql(jdbc, getClass(),"queNotasBuscarAutorizacaoProntaEntrega.sql");
			sqlTGFPEL.setNamedParameter("STATUS", status);
			sqlTGFPEL.setNamedParameter("CODEMP", codEmp);
			sqlTGFPEL.setMaxRows(qtdNotasProcessamento);
			sqlTGFPEL.setFetchSize(qtdNotasProcessamento);
	
			rsTGFPEL = sqlTGFPEL.executeQuery();
			while (rsTGFPEL.next()) {
				nuNotas.add(rsTGFPEL.getBigDecimal("NUNOTA"));
			}
		} finally {
			NativeSql.releaseResources(sqlTGFPEL);
			JdbcUtils.closeResultSet(rsTGFPEL);
			JdbcWrapper.closeSession(jdbc);
		}

		return nuNotas;
	}
	
	/**
	 * Sets TGFPEL.STATUS for one note; the ehCancelamento flag picks rows whose STATUSNFE is C or
	 * rows whose STATUSNFE is not C, and every call in this class passes false.
	 */
	public static void atualizaStatusTGFPEL(int status, BigDecimal nunota, boolean ehCancelamento) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryUpdate = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queryUpdate = new NativeSql(jdbc);
			queryUpdate.appendSql("UPDATE TGFPEL SET STATUS = :STATUS ");
			// The request time is written only when the note is set to INICIANDO_O_PROCESSAMENTO;
			// the parameter is bound under the same condition, so the SQL and its bindings always
			// match.
			if (status == INICIANDO_O_PROCESSAMENTO) {
				queryUpdate.appendSql(", DHSOLICITACAO = :DHSOLICITACAO ");
			}

			queryUpdate.appendSql("WHERE NUNOTA = :NUNOTA ");
			if (ehCancelamento) {
				queryUpdate.appendSql("AND nullvalue(STATUSNFE,'.') = 'C'");
			} else {
				queryUpdate.appendSql("AND nullvalue(STATUSNFE,'.') <> 'C'");
			}
			queryUpdate.setNamedParameter("STATUS", status);
			if (status == INICIANDO_O_PROCESSAMENTO) {
				queryUpdate.setNamedParameter("DHSOLICITACAO", new Timestamp(System.currentTimeMillis()));
			}
			queryUpdate.setNamedParameter("NUNOTA", nunota);
			queryUpdate.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryUpdate);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Copies the note's NF-e details from TGFCAB into TGFPEL along with the given STATUSNFE: the
	 * key, the emission type and, as MOTERRO, OCORRENCIAS from the TGFACT row with the highest
	 * SEQUENCIA. DHRESPOSTA is set to the current time.
	 */
	public static void atualizaStatusNfeTGFPEL(String statusNFE, BigDecimal nuNota, boolean ehCancelamento) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryUpdate = null;
		NativeSql queryDadosNota = null;
		ResultSet rsDadosNota = null;
		String chaveNfe = null;
		String motRejeicao = null;
		String tpemisNfe = "1";
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queryDadosNota = new NativeSql(jdbc);
			queryDadosNota.appendSql("SELECT TPEMISNFE ");
			queryDadosNota.appendSql(", CHAVENFE ");
			// dialeto 1 usa TOP (SQL Server); os demais usam ROWNUM
			if (jdbc.getDialect() == 1) {
				queryDadosNota.appendSql(", (SELECT TOP 1 OCORRENCIAS FROM TGFACT WHERE NUNOTA=TGFCAB.NUNOTA AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFACT WHERE NUNOTA=TGFCAB.NUNOTA)) AS MOTREJEICAO ");
			} else {
				queryDadosNota.appendSql(", (SELECT OCORRENCIAS FROM TGFACT WHERE NUNOTA=TGFCAB.NUNOTA AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFACT WHERE NUNOTA=TGFCAB.NUNOTA) AND ROWNUM = 1) AS MOTREJEICAO ");
			}
			queryDadosNota.appendSql("FROM TGFCAB ");
			queryDadosNota.appendSql("WHERE NUNOTA = :NUNOTA");
			queryDadosNota.setNamedParameter("NUNOTA", nuNota);

			rsDadosNota = queryDadosNota.executeQuery();
			// If the header row is missing, the update still runs, with emission type 1 and a null
			// key and message.
			if (rsDadosNota.next()) {
				// Only a non-null value other than 1 maps to 5; for example 2 becomes 5, while
				// null or 1 becomes 1.
				if (rsDadosNota.getString("TPEMISNFE") != null && !"1".equals(rsDadosNota.getString("TPEMISNFE"))) {
					tpemisNfe = "5";
				} else {
					tpemisNfe = "1";
				}
				chaveNfe = rsDadosNota.getString("CHAVENFE");
				motRejeicao = rsDadosNota.getString("MOTREJEICAO");
			}
			
			// MOTERRO is always overwritten, with null when the note has no TGFACT rows.
			queryUpdate = new NativeSql(jdbc);
			queryUpdate.appendSql("UPDATE TGFPEL SET ");
			queryUpdate.appendSql("STATUSNFE = :STATUSNFE ");
			queryUpdate.appendSql(", MOTERRO = :MOTERRO ");
			queryUpdate.appendSql(", CHAVENFE = :CHAVENFE ");
			queryUpdate.appendSql(", TPEMIS = :TPEMIS ");
			queryUpdate.appendSql(", DHRESPOSTA = :DHRESPOSTA ");
			queryUpdate.appendSql("WHERE NUNOTA = :NUNOTA ");
			if (ehCancelamento) {
				queryUpdate.appendSql("AND nullvalue(STATUSNFE,'.') = 'C'");
			} else {
				queryUpdate.appendSql("AND nullvalue(STATUSNFE,'.') <> 'C'");
			}
			queryUpdate.setNamedParameter("STATUSNFE", statusNFE);
			queryUpdate.setNamedParameter("MOTERRO", motRejeicao);
			queryUpdate.setNamedParameter("CHAVENFE", chaveNfe);
			queryUpdate.setNamedParameter("TPEMIS", tpemisNfe);
			queryUpdate.setNamedParameter("DHRESPOSTA", new Timestamp(System.currentTimeMillis()));
			queryUpdate.setNamedParameter("NUNOTA", nuNota);
			queryUpdate.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryDadosNota);
			NativeSql.releaseResources(queryUpdate);
			JdbcUtils.closeResultSet(rsDadosNota);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Stores the message and response time, and also forces STATUSNFE to X and STATUS to 4, so any
	 * note passed here ends processing whatever stage it had reached; rows with STATUSNFE C are
	 * left out.
	 */
	public static void atualizaMotivoErro(BigDecimal nunota, String motivo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryUpdate = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queryUpdate = new NativeSql(jdbc);

			queryUpdate.appendSql("UPDATE TGFPEL SET MOTERRO = :MOTERRO, DHRESPOSTA = :DHRESPOSTA, STATUSNFE='X', STATUS = 4 WHERE NUNOTA = :NUNOTA AND nullvalue(STATUSNFE,'.') <> 'C' ");
			queryUpdate.setNamedParameter("MOTERRO", motivo);
			queryUpdate.setNamedParameter("DHRESPOSTA", new Timestamp(System.currentTimeMillis()));
			queryUpdate.setNamedParameter("NUNOTA", nunota);
			queryUpdate.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryUpdate);
			JdbcWrapper.closeSession(jdbc);
		}
	}	

	/**
	 * Prints to standard output with a fixed prefix only when GERA_LOG is true; otherwise the
	 * message is discarded.
	 */
	private void log(String log) throws Exception {
		if (GERA_LOG) {
			StringBuilder sb = new StringBuilder();
			sb.append("[EnviadorProntaEntregaJob] - ");
			sb.append("[ " + log);
			sb.append(" ]");
			System.out.println(sb.toString());
		}
	}
}
