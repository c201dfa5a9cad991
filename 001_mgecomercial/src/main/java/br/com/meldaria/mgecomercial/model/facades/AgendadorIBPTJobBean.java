/*
 * Runs due IBT schedules: active AgendamentoTarefa rows of type IBT whose next run time has
 * arrived are passed one by one to IBPTHelper.processar, and after each one the next run is booked
 * in a separate session and transaction. Exceptions are printed and never rethrown, so the caller
 * sees the job finish normally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.IBPTHelper;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.SessionBean;

public class AgendadorIBPTJobBean extends BaseSPBean implements SessionBean {

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND ");
			whereBuf.append(" this.TIPOAGE = ? AND ");
			whereBuf.append(" (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
			whereBuf.append(" (this.DHPROXEXEC <= ? ) ");

			// One instant serves both bounds: a row is due when DHPROXEXEC has arrived and
			// DHULTEXEC, if set, is still ahead of it.
			Timestamp dtAtual = TimeUtils.getNow();

			Collection<DynamicVO> agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(
			new FinderWrapper("AgendamentoTarefa", whereBuf.toString(), new Object[] { "IBT", dtAtual, dtAtual }));

			if (!agendamentosTarefa.isEmpty()) {
				for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
					// An exception from processar leaves the loop for the outer catch, so this
					// schedule is not rebooked and the rows after it wait for a later run.
					IBPTHelper.processar(agendamentoTarefaVO);
					this.agendarProximoDisparo(agendamentoTarefaVO);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Opens its own session for each rebooking, apart from the outer one; a failure here is only
	 * printed.
	 */
	private void agendarProximoDisparo(final DynamicVO agendamentoTarefaVO) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					AgendamentoTarefaHelper.agendaProximoDisparo(agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"), "IBT");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
	}

}
