/*
 * Service entry point that turns a request's "params" element into a CalculoMediaBcIcmsSTBean and
 * queues a CalculoMediaBcIcmsStProcess on the BackgroundProcess singleton. Before queuing, it
 * scans the running processes for one with the same pkTela, which depends only on the reference
 * day. If one exists, it reuses that process's id instead of starting a second run. Either way the
 * chosen process id is written to the response body, and failures go through SPBeanUtils using the
 * SessionContext stored by setSessionContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgecomercial.model.facades.helpper.CalculoMediaBcIcmsStProcess;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CalculoMediaBcIcmsStSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	/**
	 * Opens a Jape session and a JDBC session, builds and queues or reuses the process, then
	 * closes both sessions in the finally block whether or not an error occurred.
	 */
	public void buscarCalculoMedia(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean = new CalculoMediaBcIcmsSTBean();
			calculoMediaBcIcmsSTBean.setType("CALCULO_MEDIA_BC_ICMS_ST_HTML");
			calculoMediaBcIcmsSTBean.setNroUnico(XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "nroUnico"));
			// Clearing the time keeps pkTela stable: requests at 09:00 and 17:30 on the same day
			// both produce the same key and meet in the duplicate check below.
			calculoMediaBcIcmsSTBean.setDtRef(TimeUtils.clearTime(XMLUtils.getAttributeAsTimestamp(parametros, "referencia")));
			calculoMediaBcIcmsSTBean.setCodProd(XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codProd"));
			calculoMediaBcIcmsSTBean.setCodUsuario(XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codUsu"));
			calculoMediaBcIcmsSTBean.setEhJob("N");
			calculoMediaBcIcmsSTBean.setIdProc(UIDGenerator.getNextID().toUpperCase());
			calculoMediaBcIcmsSTBean.setPkTela("CalculoMediaBcIcmsST" + TimeUtils.formataDDMMYY(calculoMediaBcIcmsSTBean.getDtRef()));
			
			// Valida se já existe processo enfileirado
			String runningId = null;
			// If several running entries share the key, the last one the iteration visits wins.
			for (BackgroundProcess.ProcessStatus runningProcess : BackgroundProcess.getInstance().getRunningInfo().values()) {
				if (calculoMediaBcIcmsSTBean.getPkTela().equals(runningProcess.pkTela)) {
					runningId = runningProcess.id;
				}
			}
			
			// runningId is still null when no match was found, so only then is a new process added
			// under the freshly generated idProc.
			if(StringUtils.isEmpty(runningId)){
				BackgroundProcess.getInstance().addProcess(new CalculoMediaBcIcmsStProcess(calculoMediaBcIcmsSTBean), calculoMediaBcIcmsSTBean, "CALCULO_MEDIA_BC_ICMS_ST_HTML", calculoMediaBcIcmsSTBean.getIdProc(), calculoMediaBcIcmsSTBean.getPkTela());
			} else {
				// The caller gets the existing run's id, so two requests for the same day both
				// track that single process.
				calculoMediaBcIcmsSTBean.setIdProc(runningId);
			}
			
			// The response carries only the process id.
			ctx.getBodyElement().addContent(calculoMediaBcIcmsSTBean.getIdProc());

		} catch (Exception e) {
			
			// Any failure, including one from XML parsing or queuing, is rethrown through the
			// rollback helper, not returned to the caller.
			this.throwExceptionRollingBack(e);
			
		} finally {
			
			// The JDBC session opened above is closed here, then the Jape session.
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Depends on context having been set by setSessionContext; SPBeanUtils receives it together
	 * with the exception.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
