/*
 * Runs the scheduled branch-replenishment job: onSchedule opens a low-priority session, switches
 * to the SUP user context and reads every active schedule of type RES whose next run is due. It
 * first purges old history for each of those schedules. It then runs
 * RessuprimentoFiliaisHelper.processar once per schedule, tallies the returned details, and writes
 * one history header plus its detail rows through gravarHistorico. Whether processing succeeds or
 * fails, the schedule's next firing is set in its own transaction. The JDBC session opened in
 * onSchedule is handed to the helper, while the purge opens its own Jape session and JDBC session.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais.RessuprimentoFiliaisHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

public class RessuprimentoFiliaisJobBean extends BaseSPBean implements SessionBean {
	/**
	 * A failure while processing one schedule is caught so the loop goes on; a failure anywhere
	 * else, including rescheduling, ends the run through MGEModelException.throwMe, and the JDBC
	 * and Jape sessions are closed in every case.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			// Low priority and no timeout let a long batch run to the end without the session
			// being cut off.
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// The SUP context is installed before any schedule is read or processed, so every
			// later call in the run happens under it.
			configurarAutenticacaUsuarioSUP();

			// Selects due RES schedules: a null ATIVO counts as active, and a schedule qualifies
			// when it has never run or its last run is after now, and its next run is at or before
			// now; both time parameters are the same instant, taken once.
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND ");
			whereBuf.append(" this.TIPOAGE = ? AND ");
			whereBuf.append(" (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
			whereBuf.append(" (this.DHPROXEXEC <= ? ) ");

			Timestamp dtAtual = TimeUtils.getNow();
			
			Collection<DynamicVO> agendamentosTarefa = dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa", whereBuf.toString(),
							new Object[] { "RES", dtAtual, dtAtual }));

			// This first pass purges old history for every selected schedule before any of them is
			// processed and new history is written.
			JsonParser parser = new JsonParser();
			for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
				// CONFIG holds Base64-encoded JSON; the decoded bytes become a String in the
				// platform default charset before parsing.
				JsonObject jsonObject = (JsonObject) parser
						.parse(new String(Base64Impl.decode(agendamentoTarefaVO.asString("CONFIG"))));
				excluiHistorico(jsonObject, agendamentoTarefaVO);
			}

			for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
				RessuprimentoFiliaisHelper helper = new RessuprimentoFiliaisHelper();
				// Final so the rescheduling block in finally can read it.
				final BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");

				try {

					List<RessuprimentoFiliaisHelper.DetailtHistoricoFiliais> historicoFiliais = helper.processar(dwfFacade, jdbc);		

					// A null or empty result writes no history, but the schedule is still
					// rescheduled in finally.
					if (historicoFiliais != null && historicoFiliais.size() > 0) {
						
						BigDecimal qtdEntrada = BigDecimalUtil.ZERO_VALUE;
						BigDecimal qtdSaida = BigDecimalUtil.ZERO_VALUE;
						BigDecimal qtdProdAtend = BigDecimalUtil.ZERO_VALUE;
						BigDecimal qtdProdNaoAtend = BigDecimalUtil.ZERO_VALUE;
	
						Map<BigDecimal, BigDecimal> totalProdErro = new HashMap<BigDecimal, BigDecimal>();
						
						for (RessuprimentoFiliaisHelper.DetailtHistoricoFiliais detailtHistoricoFiliais : historicoFiliais) {
	
							// Details with tipo 0 count one document each, as entry or exit by
							// isEntrada, and add their served quantity; any other tipo only
							// records its product code. Example: (0, entry, 5), (0, exit, 3), (1,
							// product 10), (1, product 10), (1, product 20) give qtdEntrada 1,
							// qtdSaida 1, qtdProdAtend 8 and qtdProdNaoAtend 2.
							if (detailtHistoricoFiliais.getTipo().intValue() == 0) {	
								
								if (detailtHistoricoFiliais.isEntrada()) {
									qtdEntrada = qtdEntrada.add(BigDecimalUtil.valueOf(1));
								}else {
									qtdSaida = qtdSaida.add(BigDecimalUtil.valueOf(1));
								}
								
								qtdProdAtend = qtdProdAtend.add(detailtHistoricoFiliais.getQtdAtendida());
							}else {
								// The map keeps each product code once, so repeated failures for
								// the same product count once in qtdProdNaoAtend.
								BigDecimal tt = totalProdErro.get(detailtHistoricoFiliais.getCodProd());
								if (BigDecimalUtil.isNullOrZero(tt)) {
									totalProdErro.put(detailtHistoricoFiliais.getCodProd(), BigDecimalUtil.valueOf(1));
								}
							}
							
						}
	
						qtdProdNaoAtend = BigDecimalUtil.valueOf(totalProdErro.size());
						
						gravarHistorico(helper, nuAgendamento, historicoFiliais, qtdEntrada, qtdSaida, qtdProdAtend,
								qtdProdNaoAtend);
					}
				} catch (Exception e) {
					// On failure a header with zero counts and the exception message is written so
					// the run is still recorded; its schedule number comes from a fresh
					// getNuAgendamento query, not from the loop variable.
					e.printStackTrace();
					RessuprimentoFiliaisHelper.HistoricoFiliais historicoFiliaisAdd = new RessuprimentoFiliaisHelper.HistoricoFiliais();
					historicoFiliaisAdd.setDhInicioExec(TimeUtils.getNow());
					historicoFiliaisAdd.setDhFimExec(TimeUtils.getNow());
					historicoFiliaisAdd.setQtdDocEntrada(BigDecimalUtil.ZERO_VALUE);
					historicoFiliaisAdd.setQtdDocSaida(BigDecimalUtil.ZERO_VALUE);
					historicoFiliaisAdd.setNuAgendamento(getNuAgendamento(EntityFacadeFactory.getDWFFacade()));
					historicoFiliaisAdd.setSequencia(BigDecimalUtil.valueOf(1));
					historicoFiliaisAdd.setTipoAge("RES");
					historicoFiliaisAdd.setDsErro(e.getMessage());
					historicoFiliaisAdd.setQtdProdNaoAtendido(BigDecimalUtil.ZERO_VALUE);
					historicoFiliaisAdd.setQtdProdAtendido(BigDecimalUtil.ZERO_VALUE);
					helper.gravarHistorico(historicoFiliaisAdd);
				} finally {
					// Runs after every schedule, success or failure, in its own transaction, so
					// the next firing is set even when processing threw.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							try {
								AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, "RES");
							} catch (Exception e) {
								e.printStackTrace();
								// A rescheduling failure is registered as COM_E00871 and rethrown
								// as CanceledTransactionException, which leaves the loop and ends
								// the run through the outer catch.
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR,
										"COM_E00871", new JapeSession.CanceledTransactionException());
							}
						}
					});
				}

			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			// The shared JDBC session is closed before the Jape session that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Writes the header only for a non-null, non-zero schedule number, with both execution times
	 * set to now and sequence 1. The stored header's NUHISTORICO, TIPOAGE and SEQUENCIA are then
	 * copied into every detail, linking each detail row to it.
	 */
	private void gravarHistorico(RessuprimentoFiliaisHelper helper, BigDecimal nuAgendamento,
			List<RessuprimentoFiliaisHelper.DetailtHistoricoFiliais> historicoFiliais, BigDecimal qtdEntrada,
			BigDecimal qtdSaida, BigDecimal qtdProdAtend, BigDecimal qtdProdNaoAtend) throws Exception {
		DynamicVO historicoVO = null;

		if (!BigDecimalUtil.isNullOrZero(nuAgendamento)) {

			RessuprimentoFiliaisHelper.HistoricoFiliais historicoFiliaisAdd = new RessuprimentoFiliaisHelper.HistoricoFiliais();
			historicoFiliaisAdd.setDhInicioExec(TimeUtils.getNow());
			historicoFiliaisAdd.setDhFimExec(TimeUtils.getNow());
			historicoFiliaisAdd.setQtdDocEntrada(qtdEntrada);
			historicoFiliaisAdd.setQtdDocSaida(qtdSaida);
			historicoFiliaisAdd.setNuAgendamento(nuAgendamento);
			historicoFiliaisAdd.setSequencia(BigDecimalUtil.valueOf(1));
			historicoFiliaisAdd.setTipoAge("RES");
			historicoFiliaisAdd.setQtdProdNaoAtendido(qtdProdNaoAtend);
			historicoFiliaisAdd.setQtdProdAtendido(qtdProdAtend);
			historicoVO = (DynamicVO) helper.gravarHistorico(historicoFiliaisAdd);
		}

		// When no header was written, no details are written either.
		if (historicoVO != null) {

			for (RessuprimentoFiliaisHelper.DetailtHistoricoFiliais detailtHistoricoFiliais : historicoFiliais) {
				detailtHistoricoFiliais.setNumeroAgendamento(nuAgendamento);
				detailtHistoricoFiliais.setNuHistorico(historicoVO.asBigDecimal("NUHISTORICO"));
				detailtHistoricoFiliais.setTipoAge(historicoVO.asString("TIPOAGE"));
				detailtHistoricoFiliais.setSequencia(historicoVO.asBigDecimal("SEQUENCIA"));
				// Null origin company, destination company and unique number are stored as zero
				// before each detail is saved.
				detailtHistoricoFiliais
						.setCodEmpOrigem((detailtHistoricoFiliais.getCodEmpOrigem() == null) ? BigDecimalUtil.ZERO_VALUE
								: (BigDecimal) detailtHistoricoFiliais.getCodEmpOrigem());

				detailtHistoricoFiliais.setCodEmpresaDestino(
						(detailtHistoricoFiliais.getCodEmpresaDestino() == null) ? BigDecimalUtil.ZERO_VALUE
								: (BigDecimal) detailtHistoricoFiliais.getCodEmpresaDestino());

				detailtHistoricoFiliais
						.setNumeroUnico((detailtHistoricoFiliais.getNumeroUnico() == null) ? BigDecimalUtil.ZERO_VALUE
								: (BigDecimal) detailtHistoricoFiliais.getNumeroUnico());

				helper.gravarHistoricoDetail(detailtHistoricoFiliais);
			}
		}
	}

	/**
	 * Repeats onSchedule's due-schedule query with a new timestamp and returns the NUAGENDAMENTO
	 * of the last row iterated, or zero when none is due.
	 */
	private BigDecimal getNuAgendamento(EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuAgendamento = BigDecimalUtil.ZERO_VALUE;

		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND ");
		whereBuf.append(" this.TIPOAGE = ? AND ");
		whereBuf.append(" (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
		whereBuf.append(" (this.DHPROXEXEC <= ? ) ");

		Timestamp dtAtual = TimeUtils.getNow();

		Collection<DynamicVO> agendamentosTarefa = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa", whereBuf.toString(),
						new Object[] { "RES", dtAtual, dtAtual }));

		for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
			nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
		}

		return nuAgendamento;
	}

	/**
	 * Reads qtdDiasManterHistorico from the schedule's config and purges in a separate session and
	 * transaction.
	 */
	private void excluiHistorico(JsonObject config, DynamicVO agendamentoTarefaVO) {
		final BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
		final BigDecimal qtdHistorico = config.get("qtdDiasManterHistorico").getAsBigDecimal();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					RessuprimentoFiliaisJobBean.this.limparHistorico(qtdHistorico, nuAgendamento);
				}
			});

		} catch (Exception e) {
			// A failure inside the session or transaction is dropped here, so a purge problem for
			// one schedule does not stop the others or the processing pass.
			return;
		} finally {
			JapeSession.close(hnd);

			hnd = null;
		}
	}

	/**
	 * A null or non-positive day count deletes nothing; the JDBC session is closed on both paths.
	 */
	private void limparHistorico(BigDecimal qtdRegManterHistorico, BigDecimal nuAgendamento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		if (BigDecimalUtil.getValueOrZero(qtdRegManterHistorico).intValue() <= 0) {
			JdbcWrapper.closeSession(jdbc);
			return;
		}

		// 5 = Calendar.DAY_OF_MONTH
		Calendar dtLimiteExclusao = Calendar.getInstance();
		// Example: with 30 days kept and now at day D, the cutoff is D minus 30 days at the
		// current time of day, and this schedule's TGFHRF rows whose DHINIEXEC is at or before it
		// are deleted.
		dtLimiteExclusao.add(5, qtdRegManterHistorico.intValue() * -1);

		NativeSql queDelete = null;
		try {
			queDelete = new NativeSql(jdbc);

			queDelete.appendSql("DELETE FROM TGFHRF");
			queDelete.appendSql(" WHERE");
			queDelete.appendSql("    NUAGENDAMENTO = :NUAGENDAMENTO");
			queDelete.appendSql("    AND DHINIEXEC <= :DATAREFERENCIA ");

			queDelete.setNamedParameter("NUAGENDAMENTO", nuAgendamento);
			queDelete.setNamedParameter("DATAREFERENCIA", new Timestamp(dtLimiteExclusao.getTimeInMillis()));

			queDelete.executeUpdate();
		} finally {
			NativeSql.releaseResources(queDelete);

			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds authentication for user SUP with zero numeric codes and makes it current, then wraps
	 * it in a ServiceContext that is made current and registered through SPBeanUtils.setupContext.
	 */
	private void configurarAutenticacaUsuarioSUP() throws Exception {
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);

		auth.makeCurrent();

		ServiceContext sctx = new ServiceContext(null);
		sctx.setAutentication(auth);
		sctx.makeCurrent();

		SPBeanUtils.setupContext(sctx);
	}
}
