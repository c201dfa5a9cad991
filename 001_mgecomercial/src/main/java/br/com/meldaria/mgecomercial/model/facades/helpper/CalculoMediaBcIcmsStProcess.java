/*
 * Runs the ICMS-ST base average calculation as a background task. run delegates to processar,
 * which opens a Jape session and then a JDBC session, removes query timeouts, and raises the
 * transaction timeout to 604800. It then hands the bean to CalculoMediaBcIcmsStHelper.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.mgecomercial.model.facades.CalculoMediaBcIcmsSTBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CalculoMediaBcIcmsStProcess implements Runnable {
	
	private CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean;

	public CalculoMediaBcIcmsStProcess(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean) {
		this.calculoMediaBcIcmsSTBean = calculoMediaBcIcmsSTBean;
	}

	@Override
	public void run() {
		try {

			processar();

		} catch (Exception e) {
			// run cannot throw checked exceptions, so the failure is wrapped with the original as
			// its cause and no message of its own.
			RuntimeException r = new RuntimeException();
			r.initCause(e);
			throw r;
		}
	}

	public void processar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {

			// A null bean fails before any session is opened, so hnd is still null when the outer
			// finally runs.
			if (calculoMediaBcIcmsSTBean == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00814", new Exception("Erro interno calculoMediaBcIcmsSTBean está nulo!"));
			}
			
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			JdbcWrapper jdbcWrapper = null;

			try {

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				// Both query timeouts are switched off so a long calculation is not interrupted
				// partway.
				jdbcWrapper.setQueryTimeout(0);
				jdbcWrapper.openSession();
				TXManagerUtil.lookup().setTransactionTimeout(604800);
				JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

				try {

					CalculoMediaBcIcmsStHelper calcMedBcIcmsStHelper = new CalculoMediaBcIcmsStHelper(jdbcWrapper);
					calcMedBcIcmsStHelper.processarCalculoDaMedia(calculoMediaBcIcmsSTBean);

				} catch (Exception e) {
					// Helper failures are printed and recorded on BackgroundProcess rather than
					// rethrown, so processar returns normally and the JDBC session still closes.
					e.printStackTrace();
					BackgroundProcess.getInstance().setError(e);
				}

			} finally {
				// The JDBC session closes here, before the outer finally closes the Jape session.
				JdbcWrapper.closeSession(jdbcWrapper);
			}

		} catch (Exception e) {
			// Session setup failures and the null-bean error reach the caller through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	

}
