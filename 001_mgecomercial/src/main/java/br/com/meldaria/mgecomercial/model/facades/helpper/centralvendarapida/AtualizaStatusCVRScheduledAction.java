/*
 * Scheduled job that cleans up quick-sale cart headers in two steps, each in its own transaction
 * on one session opened without timeout. First, carts still open whose insertion date is older
 * than one day-limit parameter are marked 'E', with the closing date set to now. Then carts marked
 * 'E' whose closing date is older than a second day limit are deleted. A failure inside either
 * step is printed and rethrown as a registered canceled-transaction error, and anything reaching
 * onTime is logged to the action context.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.CanceledTransactionException;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AtualizaStatusCVRScheduledAction implements ScheduledAction {

	/**
	 * Status that marks a cart as sent to the trash; the first step writes it and the second
	 * matches it.
	 */
	private static final String EXCLUIDO = "E";

	@Override
	public void onTime(ScheduledActionContext ctx) {

		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					try {
						enviarCarrinhoLixeira(dwfFacade);
					} catch (Exception e) {
						e.printStackTrace();
						throw (CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00843",
						        new CanceledTransactionException());
					}
				}
			});

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					try {
						removerCarrinhoLixeira(dwfFacade);
					} catch (Exception e) {
						e.printStackTrace();
						throw (CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00843",
						        new CanceledTransactionException());
					}
				}
			});

		} catch (Exception ignored) {
			ignored.printStackTrace();
			ctx.log(ignored.getMessage());
		} finally {
			// Runs on success and on failure, so the session opened above is released either way.
			JapeSession.close(hnd);
		}
	}

	private void removerCarrinhoLixeira(EntityFacade dwfFacade) throws Exception {

		int qtdDias = MGECoreParameter.getParameterAsInt("mgecom.cvr.qtd.dias.manter.carrinho.lixeira");
		StringBuffer where = new StringBuffer();
		Collection params = new ArrayList();

		where.append("this.STATUS = ? AND this.DTFECHAMENTO <= (dbDate() - ?)");
		params.add(EXCLUIDO);
		params.add(qtdDias);

		// With a parameter of 10, each row in status 'E' whose DTFECHAMENTO is at least 10 days
		// before the database date is removed.
		dwfFacade.removeByCriteria(new FinderWrapper("CabecalhoVendaRapida", where.toString(), params.toArray()));
	}

	private void enviarCarrinhoLixeira(EntityFacade dwfFacade) throws Exception {

		int qtdDias = MGECoreParameter.getParameterAsInt("mgecom.cvr.qtd.dias.manter.carrinho.aberto");

		// A null status counts as open. A missing insertion date counts as today, so such a row is
		// picked only when the day limit is zero or less.
		StringBuffer where = new StringBuffer();
		Collection params = new ArrayList();

		where.append("nullValue(this.STATUS, 'A') = 'A' AND nullValue(this.DTINSERCAO, dbDate()) <= (dbDate() - ?)");
		params.add(qtdDias);

		Collection<PersistentLocalEntity> entities = dwfFacade.findByDynamicFinder(
		    new FinderWrapper("CabecalhoVendaRapida", where.toString(), params.toArray()));

		DynamicVO vo = null;
		for (PersistentLocalEntity entity : entities) {
			vo = (DynamicVO) entity.getValueObject();
			// The changed value object is written back through setValueObject on each entity
			// inside this transaction.
			vo.setProperty("STATUS", EXCLUIDO);
			vo.setProperty("DTFECHAMENTO", TimeUtils.getNow());
			entity.setValueObject((EntityVO) vo);
		}
	}
}
