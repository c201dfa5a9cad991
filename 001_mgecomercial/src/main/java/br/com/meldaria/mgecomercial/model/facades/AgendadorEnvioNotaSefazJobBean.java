/*
 * Runs as a scheduled job that loads the due "ENF" schedules, sorts each schedule's notes by
 * STATUSNFE and elapsed days, and drives EnvioNotaSefazHelper to request authorization, send
 * contingency batches, void or cancel late notes and send emails. onSchedule reads the schedules
 * in a first short session and then, under a fixed "SUP" authentication, loops over them. For each
 * one, buscaNotasParaEnvio fills five collections the caller owns, and those feed four guarded
 * blocks and one notification step. Each block logs its outcome with its own service number (1 to
 * 4) and shares the isServicoExecutado flag, which is reset after each block. Emails and next-run
 * scheduling each run in their own session and transaction.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.AgendamentoEnvioNotaConfig;
import br.com.meldaria.mgecomercial.model.facades.helpper.EnvioNotaSefazHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorEnvioNotaSefazJobBean implements SessionBean {

	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	public void onSchedule() throws Exception {
		
		// One timestamp is taken for the whole run, so the due-schedule filter and every
		// agendarProximaExecucao call see the same "now".
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = dwfFacade.getJdbcWrapper();
			Collection<AgendamentoEnvioNotaConfig> agendamentosConfig = null;
			
			try {
				// A schedule is due when it is active or has no flag, has not run since before
				// now, its next run is at or before now, and its end (DHULTEXEC) is unset or still
				// in the future.
				StringBuffer whereBuf = new StringBuffer();
				whereBuf.append(" this.TIPOAGE = ? ");
				whereBuf.append(" AND (this.ATIVO IS NULL OR this.ATIVO = 'S') ");
				whereBuf.append(" AND (this.DHEXECUCAO IS NULL OR this.DHEXECUCAO < ?) ");
				whereBuf.append(" AND (this.DHPROXEXEC <= ? ) ");
				whereBuf.append(" AND (this.DHULTEXEC IS NULL OR  this.DHULTEXEC > ? ) ");

				Collection<DynamicVO> 	agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa", whereBuf.toString(), new Object[] { "ENF", dtAtual, dtAtual, dtAtual }));
				// When nothing is due, the method returns before any authentication is set up; the
				// outer finally still runs.
				if (agendamentosTarefa.isEmpty())
					return;
				
				agendamentosConfig = new ArrayList<AgendamentoEnvioNotaConfig>();
				
				for (DynamicVO agendamentoVO : agendamentosTarefa) {
					agendamentosConfig.add(new AgendamentoEnvioNotaConfig(agendamentoVO));
				}
			} finally {
				JapeSession.close(hnd);
				JdbcWrapper.closeSession(jdbc);
				hnd = null;
			}
			
			boolean isServicoExecutado = false;
			
			hnd = JapeSession.open();
			// Everything below runs as user "SUP" with zero codes, and the same user ID is placed
			// in the Jape session context for the operations the helper performs.
			AuthenticationInfo auth = new AuthenticationInfo("SUP",  BigDecimal.ZERO, BigDecimal.ZERO, 0);
	        auth.makeCurrent();
	        ServiceContext sctx = new ServiceContext(null);
	        sctx.setAutentication(auth);
	        sctx.makeCurrent();
	        
	        JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
			
			// The steps for each schedule run in a fixed order: purge old history, classify notes,
			// then authorization, contingency, out-of-tolerance notice, overdue pending, and
			// pending return. Scheduling of the next run comes last, even when no notes were
			// found.
			for (final AgendamentoEnvioNotaConfig agendamentoConfig : agendamentosConfig) {
				
				limparHistorico(dwfFacade, agendamentoConfig);
				
				Collection<BigDecimal> notasAguardAutorizacao = new ArrayList<BigDecimal>();
				Collection<BigDecimal> notasContingencia = new ArrayList<BigDecimal>();
				Collection<BigDecimal> notasForaTolerancia = new ArrayList<BigDecimal>();
				Collection<BigDecimal> notasPendenteRetorno = new ArrayList<BigDecimal>();
				Collection<BigDecimal> notasPendRetornoForaPrazo = new ArrayList<BigDecimal>();

				buscaNotasParaEnvio(dwfFacade, agendamentoConfig, notasContingencia, notasAguardAutorizacao, notasForaTolerancia, notasPendenteRetorno, notasPendRetornoForaPrazo);

				// The helper is created only when at least one collection has notes; otherwise the
				// loop goes straight to scheduling.
				if (!notasContingencia.isEmpty() || !notasAguardAutorizacao.isEmpty() || !notasPendenteRetorno.isEmpty() || !notasPendRetornoForaPrazo.isEmpty() || !notasForaTolerancia.isEmpty()) {
					EnvioNotaSefazHelper helper = new EnvioNotaSefazHelper();
					
					// Notas aguardando autorização
					try {
						if (!notasAguardAutorizacao.isEmpty()) {
							helper.buscarAutorizacaoNotas(notasAguardAutorizacao, agendamentoConfig.isImprimirAoAutorizar());
							isServicoExecutado = true;
						}
					} catch (Exception e) {
						try {
							helper.gravarLog(dwfFacade, agendamentoConfig, 1, e.getMessage());
						} catch (Exception ee) {
							e.printStackTrace();
							ee.printStackTrace();
						}
					} finally {
						if (isServicoExecutado) {
							try {
								helper.gravarLog(dwfFacade, agendamentoConfig, 1, "Serviço executado com sucesso.");
								isServicoExecutado = false;
							} catch (Exception ee) {
								ee.printStackTrace();
								isServicoExecutado = false;
							}
						}
					}
					
					// Notas em contingencia
					try {
						if (!notasContingencia.isEmpty()) {
							helper.gerarLoteNotas(notasContingencia);
							isServicoExecutado = true;
						}
					} catch (Exception e) {
						
						try {
							helper.gravarLog(dwfFacade, agendamentoConfig, 2, e.getMessage());
						} catch (Exception ee) {
							e.printStackTrace();
							ee.printStackTrace();
						}
					} 
					finally {
						if (isServicoExecutado) {
							try {
								helper.gravarLog(dwfFacade, agendamentoConfig, 2, "Serviço executado com sucesso.");
								if (agendamentoConfig.isEnviarEmail()) {
									// With email type "S", a notice is always sent. With any other
									// type, it is sent only if verificarNotasNaoAprovadas finds a
									// note not yet "A". The note list is attached only when
									// isEnviarNotasProcessadas is set.
									if ("S".equals(agendamentoConfig.getTipoEnvioEmail())) {
										enviarNotificacao(dwfFacade, (agendamentoConfig.isEnviarNotasProcessadas() ? notasContingencia : null), agendamentoConfig, 2);
									} else {
										// Enviar email apenas se uma das notas tiverem status diferente de Aprovado.
										if (verificarNotasNaoAprovadas(dwfFacade, notasContingencia)) {
											enviarNotificacao(dwfFacade, (agendamentoConfig.isEnviarNotasProcessadas() ? notasContingencia : null), agendamentoConfig, 2);
										}
									}
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							} finally {
								isServicoExecutado = false;
								// This clears the flag on the shared config object, so for the
								// rest of this run no later step sees it set.
								agendamentoConfig.setEnviarNotasProcessadas(false);
							}
						}
					}
					
					
					// Notas fora da tolerancia
					if (!notasForaTolerancia.isEmpty()) {
						enviarNotificacao(dwfFacade, notasForaTolerancia, agendamentoConfig, 6);
					}
					
					try {
						// Notas pendentes de retorno da SEFAZ e fora da tolerancia
						if (!notasPendRetornoForaPrazo.isEmpty()) {
							helper.inutilizarNotas(jdbc, agendamentoConfig.getJustificativaInutilizacao(), notasPendRetornoForaPrazo);
							if(agendamentoConfig.isEnviarEmail() && "S".equals(agendamentoConfig.getTipoEnvioEmail())) {
								tratarNotasExcluidas(dwfFacade, jdbc, agendamentoConfig, notasPendRetornoForaPrazo);
							}
							isServicoExecutado = true;
						}
					} catch (Exception e) {
						try {
							helper.gravarLog(dwfFacade, agendamentoConfig, 3, e.getMessage());
						} catch (Exception ee) {
							e.printStackTrace();
							ee.printStackTrace();
						}
					} finally {
						if (isServicoExecutado) {
							try {
								helper.gravarLog(dwfFacade, agendamentoConfig, 3, "Serviço executado com sucesso.");
								isServicoExecutado = false;
							} catch (Exception ee) {
								ee.printStackTrace();
								isServicoExecutado = false;
							}
						}
					}
					
					// Notas pendentes de retorno da SEFAZ
					try {
						if (!notasPendenteRetorno.isEmpty()) {
							helper.buscarAutorizacaoNotas(notasPendenteRetorno, agendamentoConfig.isImprimirAoAutorizar());
							Collection<BigDecimal> notasPendRetornoAprovadas = helper.getNotasPorStatus(dwfFacade, notasPendenteRetorno, "A", true);
							Collection<BigDecimal> notasPendRetornoNaoAprovadas = helper.getNotasPorStatus(dwfFacade, notasPendenteRetorno, "A", false);
							
							if (!notasPendRetornoAprovadas.isEmpty()) {
								helper.cancelarNota(notasPendRetornoAprovadas, agendamentoConfig.getJustificativaCancelamento(), agendamentoConfig.getPrazoCancelamento(), null);
								informarUsuNotasCanceladas(dwfFacade, jdbc, agendamentoConfig, notasPendRetornoAprovadas);
							}
							if(!notasPendRetornoNaoAprovadas.isEmpty()) {
								notasPendRetornoNaoAprovadas = helper.verificarNotaNaoExistenteSEFAZ(jdbc, agendamentoConfig.getJustificativaInutilizacao(), notasPendRetornoNaoAprovadas);
								if ("S".equals(agendamentoConfig.getTipoEnvioEmail())) {
									Collection<BigDecimal> notasAltStatus = helper.notaNaoAprovadaMudouStatus(dwfFacade, notasPendRetornoNaoAprovadas);
									if (!notasAltStatus.isEmpty()) {
										enviarNotificacao(dwfFacade, notasAltStatus, agendamentoConfig, 5);
									}
								}
							}
							
							isServicoExecutado = true;
						}
					} catch (Exception e) {
						try {
							helper.gravarLog(dwfFacade, agendamentoConfig, 4, e.getMessage());
						} catch (Exception ee) {
							e.printStackTrace();
							ee.printStackTrace();
						}
					} finally {
						if (isServicoExecutado) {
							try {
								helper.gravarLog(dwfFacade, agendamentoConfig, 4, "Serviço executado com sucesso.");
							} catch (Exception ee) {
								ee.printStackTrace();
							} finally {
								isServicoExecutado = false;
								// Clearing this flag on the shared config affects any step that
								// reads isEnviarNotasPendenteRetorno later in this run.
								agendamentoConfig.setEnviarNotasPendenteRetorno(false);
							}
						}
					}
				}
				agendarProximaExecucao(dwfFacade, dtAtual, agendamentoConfig);
			}
			// The service and authentication contexts are unregistered only on the normal path. An
			// exception skips these calls and goes to MGEModelException.throwMe.
			sctx.unregistry();
			AuthenticationInfo.unregistry();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * This runs one lookup per note against TGFCAB. A note with no header row counts as removed
	 * after voiding, and the list of those notes goes out as a type 3 notice.
	 */
	private void tratarNotasExcluidas(EntityFacade dwfFacade, JdbcWrapper jdbc, AgendamentoEnvioNotaConfig agendConfig, Collection<BigDecimal> notasPendRetornoForaPrazo) throws Exception {
		Collection<BigDecimal> notasExcluidas = new ArrayList<BigDecimal>();
		for (BigDecimal nota : notasPendRetornoForaPrazo) {
			NativeSql sql = null;
			ResultSet resultado = null;

			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = :NUNOTA");
				sql.setNamedParameter("NUNOTA", nota);
				resultado = sql.executeQuery();
				if(!resultado.next()) {
					notasExcluidas.add(nota);
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(resultado);
			}

		}
		if(!notasExcluidas.isEmpty() && notasExcluidas != null) {
			enviarNotificacao(dwfFacade, notasExcluidas, agendConfig, 3);
		}
	}

	/**
	 * This checks TGFCAN for each approved note with model "55". If a row is found and its NUNOTA
	 * is not empty, the note counts as cancelled and is reported as type 4. If no row is found, it
	 * is reported as type 7. A row with an empty NUNOTA goes into neither list.
	 */
	private void informarUsuNotasCanceladas(EntityFacade dwfFacade, JdbcWrapper jdbc, AgendamentoEnvioNotaConfig agendamentoConfig, Collection<BigDecimal> notasForamAprovadas) throws Exception {
		Collection<BigDecimal> notasCanceladas = new ArrayList<BigDecimal>();
		Collection<BigDecimal> notasNaoCanceladas = new ArrayList<BigDecimal>();
		for (BigDecimal nota : notasForamAprovadas) {
			NativeSql sql = null;
			ResultSet resultado = null;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT NUNOTA FROM TGFCAN WHERE NUNOTA = :NUNOTA AND CODMODDOC = :CODMODDOC");
				sql.setNamedParameter("CODMODDOC", "55");
				sql.setNamedParameter("NUNOTA", nota);
				resultado = sql.executeQuery();
				if(resultado.next()) {
					if (!resultado.getString("NUNOTA").isEmpty()) {
						notasCanceladas.add(nota);
					}
				}else {
					notasNaoCanceladas.add(nota);
				}
			} finally {
				JdbcUtils.closeResultSet(resultado);
				NativeSql.releaseResources(sql);
			}
		}
		if (!notasCanceladas.isEmpty() && notasCanceladas != null) {
			enviarNotificacao(dwfFacade, notasCanceladas, agendamentoConfig, 4);
		}
        if (!notasNaoCanceladas.isEmpty() && notasNaoCanceladas != null) {
            enviarNotificacao(dwfFacade, notasNaoCanceladas, agendamentoConfig, 7);
        }
	}

	/**
	 * Returns true at the first note whose STATUSNFE is not "A", and false for an empty
	 * collection. Each note is loaded by primary key, one lookup per note.
	 */
	private boolean verificarNotasNaoAprovadas(EntityFacade dwfFacade, Collection<BigDecimal> notasContingencia) throws Exception {
		for (BigDecimal nota : notasContingencia) {
			DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nota);
			if (!"A".equals(notaVO.asString("STATUSNFE"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The email runs in its own session and transaction, so it is committed independently of the
	 * caller's work. The note collection may be null when processed notes are not to be listed.
	 */
	private void enviarNotificacao(final EntityFacade dwfFacade, final Collection<BigDecimal> notas, final AgendamentoEnvioNotaConfig agendConfig, final int tipoServico) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					agendConfig.enviarEmail(dwfFacade, notas, tipoServico);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Scheduling the next run happens in its own transaction per schedule, so a schedule processed
	 * earlier keeps its new time even if a later one fails.
	 */
	private void agendarProximaExecucao(final EntityFacade dwfFacade, final Timestamp dtAtual, final AgendamentoEnvioNotaConfig agendConfig) throws Exception {

		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					agendConfig.agendarProximaExecucao(dwfFacade, dtAtual);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * This fills the five collections passed in, which the caller must supply empty, using the
	 * query loaded from queEnvioNotaSefaz.sql, filtered by CODEMP and optionally by a list of
	 * operation types.
	 */
	private void buscaNotasParaEnvio(EntityFacade dwfFacade, AgendamentoEnvioNotaConfig agendConfig, Collection<BigDecimal> notasContingencia, Collection<BigDecimal> notasAguardAutorizacao, Collection<BigDecimal> notasForaTolerancia, Collection<BigDecimal> notasPendenteRetorno, Collection<BigDecimal> notasPendRetornoForaPrazo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlNotas = null;
		ResultSet rsetNotas = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sqlNotas = new NativeSql(jdbc);
			sqlNotas.loadSql(this.getClass(), "queEnvioNotaSefaz.sql");

			// Blank entries in the comma list are skipped. For example, "1, 2,,3" gives tops [1,
			// 2, 3] and appends " AND CAB.CODTIPOPER IN ( :CODTIPOPER0, :CODTIPOPER1, :CODTIPOPER2
			// ) ". An entry that is not a number throws NumberFormatException.
			if (StringUtils.getEmptyAsNull(agendConfig.getListaTop()) != null) {
				Collection<BigDecimal> tops = new ArrayList<BigDecimal>();
				for (String top : agendConfig.getListaTop().split(",")) {
					String valor = top.trim();
					if (valor.length() > 0) {
						tops.add(new BigDecimal(valor));
					}
				}

				if (!tops.isEmpty()) {
					StringBuffer inBuf = new StringBuffer();
					for (int i = 0; i < tops.size(); i++) {
						if (i > 0) {
							inBuf.append(", ");
						}
						inBuf.append(":CODTIPOPER").append(i);
					}
					// The filter is appended to the loaded text, so that query must end where an
					// extra AND condition is valid.
					sqlNotas.appendSql(" \t\tAND CAB.CODTIPOPER IN ( ");
					sqlNotas.appendSql(inBuf.toString());
					sqlNotas.appendSql(" ) ");

					int idx = 0;
					for (BigDecimal top : tops) {
						// The parameter names are built with the same index order as the
						// placeholders above, so each value binds to its own slot.
						sqlNotas.setNamedParameter("CODTIPOPER" + idx, top);
						idx++;
					}
				}
			}

			sqlNotas.setNamedParameter("CODEMP", agendConfig.getCodEmp());
			rsetNotas = sqlNotas.executeQuery();
			while (rsetNotas.next()) {
				// A tolerance whose integer part is 0 turns off the age check. With tolerance 5
				// and DIASCORRIDOS 7, a note with status "P" goes to the overdue-pending list when
				// pending-return sending is on, and otherwise to the out-of-tolerance list.
				// Anything else over the tolerance also goes to out-of-tolerance.
				if (agendConfig.getTolerancia().intValue() != 0 && rsetNotas.getBigDecimal("DIASCORRIDOS").compareTo(agendConfig.getTolerancia()) > 0) {
					if ("P".equals(rsetNotas.getString("STATUSNFE")) && agendConfig.isEnviarNotasPendenteRetorno()) {
						notasPendRetornoForaPrazo.add(rsetNotas.getBigDecimal("NUNOTA"));
					} else {
						notasForaTolerancia.add(rsetNotas.getBigDecimal("NUNOTA"));
					}
				} else {
					// For notes within tolerance: "E" waits for authorization. "P" goes to pending
					// return when that option is on, and otherwise waits for authorization. Every
					// other status goes to contingency.
					if ("E".equals(rsetNotas.getString("STATUSNFE"))) {
						notasAguardAutorizacao.add(rsetNotas.getBigDecimal("NUNOTA"));
					} else {
						if ("P".equals(rsetNotas.getString("STATUSNFE"))) {
							if (agendConfig.isEnviarNotasPendenteRetorno()) {
								notasPendenteRetorno.add(rsetNotas.getBigDecimal("NUNOTA"));
							}
							else {
								notasAguardAutorizacao.add(rsetNotas.getBigDecimal("NUNOTA"));
							}
						} else {
							notasContingencia.add(rsetNotas.getBigDecimal("NUNOTA"));
						}
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNotas);
			NativeSql.releaseResources(sqlNotas);
			JdbcWrapper.closeSession(jdbc);

		}
	}

	private void limparHistorico(EntityFacade dwfFacade, AgendamentoEnvioNotaConfig agendamentoConfig) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlNotas = null;
		// The cutoff is today minus 30 days, so the delete in queDeleteHistoricoEnvioNota.sql is
		// given the date exactly 30 days before today. It is keyed by this schedule's number and
		// sequence and by type "ENF".
		Timestamp dtLimite = new Timestamp(TimeUtils.add(TimeUtils.getToday(), -30, Calendar.DATE));

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sqlNotas = new NativeSql(jdbc);
			sqlNotas.loadSql(this.getClass(), "queDeleteHistoricoEnvioNota.sql");
			sqlNotas.setNamedParameter("NUAGENDAMENTO", agendamentoConfig.getNuAgendamento());
			sqlNotas.setNamedParameter("TIPOAGE", "ENF");
			sqlNotas.setNamedParameter("SEQUENCIA", agendamentoConfig.getSequencia());
			sqlNotas.setNamedParameter("DTLIMITE", dtLimite);
			sqlNotas.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlNotas);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
