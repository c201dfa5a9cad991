/*
 * Runs on a schedule to cancel "pronta entrega" notes flagged for cancellation in TGFPEL. It
 * splits them into two groups by running the same resource query in an approved and a not-approved
 * form. Approved notes pass a deadline, justification and emission-type check in podeCancelar
 * before going to CentralCabecalhoNota's batch cancellation. Not-approved notes have their numbers
 * voided (inutilização) one at a time, in ascending number order, each in its own transaction, and
 * are deleted when the response code is accepted. Failures are written back to TGFPEL through
 * atualizaMotivoErro or the update in podeCancelar, and a static timestamp throttles how often any
 * work runs.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.EnvioNotaSefazHelper.DadosInutilizacao;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.ejb.SessionBean;

/**
 * Scheduled session bean. The static fields are shared by every instance loaded from this class,
 * so the throttle and log switch are process-wide.
 */
public class CanceladorProntaEntregaJobBean extends BaseSPBean implements SessionBean {
	
	/*
	 * Variavel boolean para habilitar\desabilitar o gera log(true = gera log/ false=nao gera log)
	*/
	
	private static boolean GERA_LOG = false;
	
	/**
	 * Internal response value for notes whose NUMNOTA is zero, so they reach the same deletion
	 * branch as voiding responses that are accepted.
	 */
	private static final int NOTA_NAO_NUMERADA = 999;
	private static final int REJEICAO_NUMERO_FAIXA_JA_FOI_UTILIZADO = 241;
	/**
	 * Codes compared against the voiding status code returned by ServicosNFeHelper2.
	 */
	private static final int INUTILIZACAO_HOMOLOGADA = 102;
	private static final int REJEICAO_NFE_FAIXA_JA_INUTILIZADA_BASE_SEFAZ = 256;
	private static final int REJEICAO_JA_EXISTE_INUTILIZACAO_COM_MESMA_FAIXA = 563;
    	
	/**
	 * Stays null until the first successful run. Only the approved and not-approved passes
	 * finishing without an exception advance it.
	 */
	private static Timestamp ultimaExecucao;

	/**
	 * Returns a fixed schedule string for the container's scheduler. onSchedule applies its own
	 * minute interval on top of it.
	 */
	public String getScheduleConfig() throws Exception {
		return "&1000";
	}

	/**
	 * Opens a session, checks the feature and interval parameters, builds an authenticated
	 * context, then processes approved notes before not-approved ones. The session and context are
	 * released whatever the outcome.
	 */
	public void onSchedule() throws Exception, MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		ServiceContext sctx = null;
		
		try {
			
			hnd = JapeSession.open();
			
			// The early returns sit inside try, so finally still closes the session; sctx is still
			// null there, so nothing is unregistered.
			boolean usa = MGECoreParameter.getParameterAsBoolean("com.usa.pronta.entrega.nfe.skw");
			
			if (!usa) {
				return;
			}
			
			//Intervalo entre execucoes, em minutos
			int intervaloJob = MGECoreParameter.getParameterAsInt("com.intervalo.job.cancelamento.pronta.entrega");
			
			// Example: with an interval of 10 and the last run 7 minutes ago, 7 < 10 and the call
			// returns; at 12 minutes it proceeds.
			if (ultimaExecucao != null && TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), ultimaExecucao) < intervaloJob) {
				return;
			}
			
			// The context must be current before any query or cancellation runs, because the later
			// calls run under this authentication.
			AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
			auth.makeCurrent();
			sctx = new ServiceContext(null);
			sctx.setAutentication(auth);
			sctx.makeCurrent();
			SPBeanUtils.setupContext(sctx);

			// Reloaded on every run, so changing the parameter takes effect at the next run that
			// gets past the interval check.
			GERA_LOG = MGECoreParameter.getParameterAsBoolean("com.gera.log.pronta.entrega.nfe.skw");
			
			//Cria uma colecao para as notas aprovadas
			Collection<BigDecimal> nuNotasCancelamentoAprovadas = new ArrayList<BigDecimal>();
			
			Collection<BigDecimal> nuNotasCancelamentoNaoAprovadas = new ArrayList<BigDecimal>();

			//Popular com dados
			nuNotasCancelamentoAprovadas = this.getNotasCancelamento(true);
			
			//Somente processa quando a consulta retornar notas
			if (!nuNotasCancelamentoAprovadas.isEmpty()) {
				// An exception here propagates to the catch below and also skips the not-approved
				// pass for this run.
				cancelarNotasAprovadas(nuNotasCancelamentoAprovadas);
			}
			
			//Notas nao aprovadas
			nuNotasCancelamentoNaoAprovadas = this.getNotasCancelamento(false);
			
			if (!nuNotasCancelamentoNaoAprovadas.isEmpty()) {
				cancelarNotasNaoAproadas(nuNotasCancelamentoNaoAprovadas);
			}
			
			
			// Not reached when an exception is thrown, so a failed run is retried on the next tick
			// instead of waiting a full interval.
			ultimaExecucao = TimeUtils.getNow();
			
		} catch (Exception e) {
			// Errors are printed and not rethrown, so the scheduler sees a normal return.
			System.out.println("[CanceladorProntaEntregaJobBean] Erro ao executar o job");
			e.printStackTrace();
			return;
		} finally {
			
			JapeSession.close(hnd);
			hnd = null;
			
			if (sctx != null) {
				sctx.unregistry();
			}
			
		}
		
	}
	
	/**
	 * Returns NUNOTA values from queNotasCancelamentoProntaEntrega.sql, capped at the configured
	 * batch size.
	 */
	private Collection<BigDecimal> getNotasCancelamento(boolean aprovada) throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql sqlTGFPEL = null;
		ResultSet rsTGFPEL = null;
		
		int qtdNotasProcCancel = MGECoreParameter.getParameterAsInt("com.qtd.notas.cancel.pronta.entrega.nfe.skw");
		
		Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
		
		try {
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			sqlTGFPEL = new NativeSql(jdbc, this.getClass(), "queNotasCancelamentoProntaEntrega.sql");
			
			// The marker passed to removeSQLComment is the only difference between the approved
			// and not-approved queries.
			if (aprovada) {
				sqlTGFPEL.removeSQLComment("SIM");
			} else {
				sqlTGFPEL.removeSQLComment("NAO");
			}
			
			// Limits each run to at most qtdNotasProcCancel notes per group; the rest wait for
			// later runs.
			sqlTGFPEL.setMaxRows(qtdNotasProcCancel);
			sqlTGFPEL.setFetchSize(qtdNotasProcCancel);
			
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
	 * Cancels each note that passes podeCancelar, one note per batch call, and records success or
	 * failure in TGFPEL.
	 */
	private void cancelarNotasAprovadas(Collection<BigDecimal> nuNotasCancelamentoAprovadas) throws Exception {
		
		log("Iniciando o processo de cancelamento de notas Aprovadas");
		
		//Varrer todas as notas aprovadas
		for (BigDecimal nuNota : nuNotasCancelamentoAprovadas) {
			// A note that fails the check has already had its TGFPEL row updated by podeCancelar
			// and is skipped here.
			if (podeCancelar(nuNota)) {
				try {
					log("Iniciando o cancelamento da nota NUNOTA " + nuNota);
					// These session flags are set only for this one cancellation, and finally
					// resets them so they cannot carry over to the next note.
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "S");
					JapeSession.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
					JapeSession.putProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", Boolean.TRUE);
					String motivo = this.getMotivoCancelamento(nuNota);
					Collection<BigDecimal> nuNotaCancelada = new ArrayList<BigDecimal>();
					nuNotaCancelada.add(nuNota);
					CentralCabecalhoNota centralNota = new CentralCabecalhoNota();
					CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoNota = new CentralCabecalhoNota.CancelamentoNotaCtx(BigDecimal.ZERO, motivo);
					centralNota.cancelarNotasBatch(nuNotaCancelada, cancelamentoNota);
					
					// A null NF-e result means the cancellation did not complete, so the row gets
					// an error message asking for manual cancellation. An exception from
					// cancelarNotasBatch is not caught here and stops the loop.
					if (cancelamentoNota.getResultadoCancelamentoNFe() != null) {
						EnviadorProntaEntregaJobBean.atualizaStatusTGFPEL(4, nuNota, true);
                    }else {
                    	atualizaMotivoErro(nuNota, "Não foi possível cancelar a nota número único " + nuNota + ". Será necessário cancelá-la manualmente.");
                    }
					log("Finalizando o cancelamento da nota NUNOTA " + nuNota);
				} finally {
					//Garantir que as propriedades serao setadas independente do resultado.
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", null);
					JapeSession.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
					JapeSession.putProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", Boolean.FALSE);
				}
			}
		}
		
		log("Finalizando o processo de cancelamento de notas Aprovadas");
	}
	
	/**
	 * Voids the number of each not-approved note, then deletes the note when the response code is
	 * in the accepted set. Otherwise it records an error.
	 */
	private void cancelarNotasNaoAproadas(Collection<BigDecimal> nuNotasCancelamentoNaoAprovadas) throws Exception {
		
		log("Iniciando o processo de cancelamento de notas não Aprovadas");
		
		// Notes with no TGFCAB row are absent from this list. The list is sorted by NUMNOTA.
		ArrayList<DadosInutilizacao> numeracoes = getDadosInutilizacao(nuNotasCancelamentoNaoAprovadas);
		
		//Cada nota ira inutilizar sua numeracao em uma transacao diferente.
		
		JapeSession.SessionHandle hnd = null;
		
		for (DadosInutilizacao nota : numeracoes) {
			
			try {
				// A fresh session and transaction per note, so a failure on one note does not roll
				// back work already committed for earlier ones.
				hnd = JapeSession.open();
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					
					public void doWithTx() throws Exception {
			
						int respostaInutilizacao;
	
						// A zero NUMNOTA, including one that was null in the database, skips the
						// SEFAZ request.
						if (nota.getNumNota().compareTo(BigDecimal.ZERO) != 0) {
							log("Iniciando o processo de inutilização do número " + nota.getNumNota());
					
							ServicosNFeHelper2 servicoHelper2 = ServicosNFeHelper2.build();
							
							ServicosNFeHelper.InutilizaNFE inutiliza = new ServicosNFeHelper.InutilizaNFE();
							
							inutiliza.setCodEmp(nota.getCodEmp());
							inutiliza.setNuIni(nota.getNumNota());
							inutiliza.setNuFin(nota.getNumNota());
							inutiliza.setJustificativa("Numeracao nao utilizada");
							inutiliza.setModelo(nota.getModelo().toString());
							inutiliza.setSerieNota(nota.getSerieNota());
							inutiliza.setDataMov(nota.getDataMov());
							
							servicoHelper2.inutilizarNumeracao(inutiliza);
							
							// Only this status code decides the next branch; the rest of the
							// response is not inspected.
							respostaInutilizacao  = servicoHelper2.getcStatusInutilizacao();
							
							log("Finalizando o processo de inutilização do número " + nota.getNumNota());
			
						} else {
							
							// Not numbered, so there is nothing to void; the marker routes it
							// directly to deletion.
							respostaInutilizacao = CanceladorProntaEntregaJobBean.NOTA_NAO_NUMERADA;
							
							EnviadorProntaEntregaJobBean.atualizaStatusTGFPEL(4, nota.getNuNota(), false);
							
							log("Nota número único " + nota.getNuNota() + " não numerada. Será excluida");
							
						}
						
						
						// Homologated, or already voided in either form, all mean the number is no
						// longer usable, so deleting the note is allowed.
						if (respostaInutilizacao == CanceladorProntaEntregaJobBean.INUTILIZACAO_HOMOLOGADA 
							|| respostaInutilizacao == CanceladorProntaEntregaJobBean.REJEICAO_JA_EXISTE_INUTILIZACAO_COM_MESMA_FAIXA 
							|| respostaInutilizacao == CanceladorProntaEntregaJobBean.REJEICAO_NFE_FAIXA_JA_INUTILIZADA_BASE_SEFAZ
							|| respostaInutilizacao == CanceladorProntaEntregaJobBean.NOTA_NAO_NUMERADA) {
						
							//Caso a numeracao tenha sido inutilizada, a nota podera ser excluida
							
							log("Excluindo a nota NUNOTA " + nota.getNuNota());
							
							try {
								JapeSession.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
								JapeSession.putProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", Boolean.TRUE);
								
								EntityFacade facade = EntityFacadeFactory.getDWFFacade();
								// Loads the CabecalhoNota entity by NUNOTA and removes it. If the
								// removal throws, the two status updates below are skipped.
								PersistentLocalEntity persistentEntity = facade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nota.getNuNota() });
								persistentEntity.remove();
								
								// Called with both flag values after the delete succeeds.
								EnviadorProntaEntregaJobBean.atualizaStatusTGFPEL(4, nota.getNuNota(), true);
								EnviadorProntaEntregaJobBean.atualizaStatusTGFPEL(4, nota.getNuNota(), false);
								
							} catch (Exception e) {
								// Delete errors are only printed, so the transaction block
								// completes normally and the loop continues.
								e.printStackTrace();
							} finally {
								JapeSession.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
								JapeSession.putProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", Boolean.FALSE);
							}
							
						} else {
							// Any other response code leaves the note in place and records the
							// voided number and NUNOTA for manual handling.
							atualizaMotivoErro(nota.getNuNota(), "Não foi possível inutilizar a numeração: " + nota.getNumNota() + " relativa a nota número único " + nota.getNuNota() + ". Será necessário cancelá-la manualmente.");
						}
						
					};
					
				});
				
			} finally {
				// Closes this note's session before the handle variable is reused for the next
				// one.
				JapeSession.close(hnd);
			}
		}
		
		log("Finalizando o processo de cancelamento de notas não Aprovadas");
	}
	
	/**
	 * Returns true only when a TGFPEL row with status -1 and STATUSNFE 'C' exists for a note whose
	 * own STATUSNFE is 'A', and that row passes every check. A failing check writes the error into
	 * the row; no row means false with no update.
	 */
	private boolean podeCancelar(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql sqlTGFPEL = null;
		NativeSql updateTGFPEL = null;
		ResultSet rsTGFPEL = null;

		boolean cancela = false;
		
		BigDecimal codPel = null;
		String tpEmis = null;
		BigDecimal prazoNegociacao = BigDecimal.ZERO;
		BigDecimal prazoCancelamento = BigDecimal.ZERO;
		String motivo = null;
		
		String erro = null;
		
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTGFPEL = new NativeSql(jdbc);
			sqlTGFPEL.appendSql("SELECT PEL.CODPEL "); //0
			sqlTGFPEL.appendSql("     , PEL.TPEMIS "); //1
			sqlTGFPEL.appendSql("     , CAB.DHPROTOC "); //2
			sqlTGFPEL.appendSql("     , EMP.PRZREGCANNOTA "); //3
			sqlTGFPEL.appendSql("     , PEL.MOTCANCEL "); //4
			sqlTGFPEL.appendSql("FROM TGFPEL PEL ");
			sqlTGFPEL.appendSql("   , TGFCAB CAB ");
			sqlTGFPEL.appendSql("   , TGFEMP EMP ");
			sqlTGFPEL.appendSql("WHERE CAB.NUNOTA = PEL.NUNOTA ");
			sqlTGFPEL.appendSql("  AND EMP.CODEMP = CAB.CODEMP "); //Garantir que tenha relacao entre Empresa X Nota
			sqlTGFPEL.appendSql("  AND PEL.STATUS = -1 ");
			sqlTGFPEL.appendSql("  AND nullvalue(PEL.STATUSNFE,'.') = 'C' ");
			sqlTGFPEL.appendSql("  AND nullvalue(CAB.STATUSNFE,'.') IN ('A') ");
			sqlTGFPEL.appendSql("  AND PEL.NUNOTA = :NUNOTA");
			sqlTGFPEL.setFetchSize(1);
			sqlTGFPEL.setNamedParameter("NUNOTA", nuNota);
			
			rsTGFPEL = sqlTGFPEL.executeQuery();
			
			if (rsTGFPEL.next())
			{
				codPel = rsTGFPEL.getBigDecimal("CODPEL");
				tpEmis = rsTGFPEL.getString("TPEMIS");
				// Hours elapsed since the protocol timestamp (DHPROTOC), compared with the
				// company's PRZREGCANNOTA.
				prazoNegociacao = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()), rsTGFPEL.getTimestamp("DHPROTOC")));
				prazoCancelamento = rsTGFPEL.getBigDecimal("PRZREGCANNOTA");
				motivo = rsTGFPEL.getString("MOTCANCEL");
				
				// Example: protocol 30 hours ago with a limit of 24 gives 30 > 24, an expired
				// deadline. A null limit also fails. A 14-character justification fails the length
				// check.
				if (prazoCancelamento == null || prazoNegociacao.doubleValue() > prazoCancelamento.doubleValue())
				{
					erro = "Erro ao cancelar. Prazo regulamentar para cancelamento expirado.";
				}
				else if (motivo == null || motivo.length() < 15 || motivo.length() > 255)
				{
					erro = "Erro ao cancelar. A justificativa do cancelamento deve ter pelo menos 15 e no mximo 255 caracteres.";
				}
				else if (!"1".equals(tpEmis))
				{
					erro = "Erro ao cancelar. Tipo de Emissão diferente de 1.";
				}
				
				// Writes the first failing reason into the row matched by NUNOTA and CODPEL, using
				// the same JDBC session as the query.
				if (erro != null)
				{
					updateTGFPEL = new NativeSql(jdbc);
					updateTGFPEL.appendSql("UPDATE TGFPEL SET MOTERRO = :MOTERRO, DHRESPOSTA = :DHRESPOSTA, STATUSNFE='Y', STATUS = 4 WHERE NUNOTA = :NUNOTA AND CODPEL = :CODPEL");
					updateTGFPEL.setNamedParameter("MOTERRO", erro);
					updateTGFPEL.setNamedParameter("DHRESPOSTA", new Timestamp(System.currentTimeMillis()));
					updateTGFPEL.setNamedParameter("NUNOTA", nuNota);
					updateTGFPEL.setNamedParameter("CODPEL", codPel);
					updateTGFPEL.executeUpdate();
				}
				else
				{
					cancela = true;
				}
			}
		}
		finally
		{
			NativeSql.releaseResources(sqlTGFPEL);
			NativeSql.releaseResources(updateTGFPEL);
			JdbcUtils.closeResultSet(rsTGFPEL);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return cancela;
	}
	
	/**
	 * Records an error message and response time on the TGFPEL rows of this note whose STATUSNFE
	 * (null read as '.') is 'C', setting STATUSNFE 'Y' and STATUS 4.
	 */
	public static void atualizaMotivoErro(BigDecimal nunota, String motivo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryUpdate = null;			
		try {
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			queryUpdate = new NativeSql(jdbc);
			queryUpdate.appendSql("UPDATE TGFPEL SET MOTERRO = :MOTERRO, DHRESPOSTA = :DHRESPOSTA, STATUSNFE='Y', STATUS = 4 WHERE NUNOTA = :NUNOTA AND nullvalue(STATUSNFE,'.') = 'C' ");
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
	 * Loads the model, number, company, series and movement date of each note for voiding, then
	 * returns them sorted by NUMNOTA.
	 */
	private ArrayList<DadosInutilizacao> getDadosInutilizacao(Collection<BigDecimal> nuNotasCancelamentoNaoAprovadas) throws Exception { 

		JdbcWrapper jdbc = null;
		ResultSet resultado = null;
		NativeSql queDadosInutilizacao = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			ArrayList<DadosInutilizacao> numeracao = new ArrayList<DadosInutilizacao>();

			queDadosInutilizacao = new NativeSql(jdbc);
			queDadosInutilizacao.appendSql("SELECT TIPO.CODMODDOC AS CODMODDOC, CAB.NUNOTA AS NUNOTA, CAB.NUMNOTA AS NUMNOTA,");
			queDadosInutilizacao.appendSql(" CAB.CODEMP AS CODEMP, CAB.SERIENOTA AS SERIENOTA, CAB.DTMOV AS DTMOV");
			queDadosInutilizacao.appendSql(" FROM TGFCAB CAB");
			queDadosInutilizacao.appendSql(" INNER JOIN TGFTOP TIPO ON CAB.CODTIPOPER = TIPO.CODTIPOPER AND CAB.DHTIPOPER = TIPO.DHALTER ");
			queDadosInutilizacao.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
			// One prepared statement is reused for every note, with only the NUNOTA parameter
			// rebound.
			queDadosInutilizacao.setReuseStatements(true);

			for (BigDecimal nota : nuNotasCancelamentoNaoAprovadas) {	
				
				queDadosInutilizacao.setNamedParameter("NUNOTA", nota);
				
				try {
					resultado = queDadosInutilizacao.executeQuery();
					
					// Notes without a matching TGFCAB and TGFTOP row produce no entry.
					if (resultado.next()) {
						DadosInutilizacao dados = new DadosInutilizacao();
						// Null numbers become zero and an empty series becomes null.
						dados.nuNota = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("NUNOTA"));
						dados.numNota = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("NUMNOTA"));
						dados.codEmp = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("CODEMP"));
						dados.serieNota = StringUtils.getEmptyAsNull(resultado.getString("SERIENOTA"));
						dados.dataMov = resultado.getTimestamp("DTMOV");
						dados.modelo = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("CODMODDOC"));
						
						numeracao.add(dados);
					}
					
				} finally {				    
					JdbcUtils.closeResultSet(resultado);
				}
			}
					
			// Example: NUMNOTA values 105, 0, 101 become 0, 101, 105, so numbers are voided in
			// increasing order.
			numeracao = ordenarListaOrdemCrescente(numeracao);
			
			return numeracao;
			
		} finally {
			NativeSql.releaseResources(queDadosInutilizacao);
			JdbcUtils.closeResultSet(resultado);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
	
	/**
	 * Sorts the list in place by NUMNOTA and returns the same list instance.
	 */
	public ArrayList<DadosInutilizacao> ordenarListaOrdemCrescente(ArrayList<DadosInutilizacao> numeracao) { 
	      
	    Collections.sort(numeracao, new Comparator<DadosInutilizacao>(){

			@Override
			public int compare(DadosInutilizacao o1, DadosInutilizacao o2) {
		          return o1.numNota.compareTo(o2.numNota);
			}
	          
	    });
	      return numeracao;
	}
	
	/**
	 * Reads the justification from the note's TGFPEL row that is still in STATUSNFE 'C'.
	 */
	private String getMotivoCancelamento(BigDecimal nuNota) throws Exception
	{
		return NativeSql.getString("MOTCANCEL", "TGFPEL", "NUNOTA = ? AND nullvalue(STATUSNFE,'.') = 'C'", new Object[] { nuNota });
	}
	
	/**
	 * Prints only when GERA_LOG is set, which onSchedule reloads each run.
	 */
	private void log(String log) throws Exception {
		if(GERA_LOG) {
			StringBuilder sb = new StringBuilder();
			sb.append("[CanceladorProntaEntregaJob] - ");
			sb.append("[ "+ log );
			sb.append(" ]");
			System.out.println(sb.toString());
		}
	}

}
