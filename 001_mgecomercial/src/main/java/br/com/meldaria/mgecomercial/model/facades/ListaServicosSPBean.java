/*
 * Session bean that pushes a marking value down a tree of ListaServicoSintegra records. The
 * service method reads the starting code and tipoMarcacao and calls marcarFilhos. marcarFilhos
 * finds children through CODLSTPAI, sets INFORMACODOBRA on analytic children and recurses into the
 * rest. Any failure marks the transaction for rollback.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ListaServicosSPBean implements SessionBean {
	/**
	 * Filled by setSessionContext and used only to mark rollback.
	 */
	private SessionContext context = null;

	public void marcarDesmarcarRegistrosFilhos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codLst       = XMLUtils.getAttributeAsBigDecimal(params, "codListaServico");
			String     tipoMarcacao = XMLUtils.getAttributeAsString    (params, "tipoMarcacao"  );
			
			marcarFilhos(dwfEntityFacade, codLst, tipoMarcacao);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
    private void marcarFilhos(EntityFacade dwfFacade, BigDecimal codLst, String tipoMarcacao) throws Exception {
		FinderWrapper finder = new FinderWrapper("ListaServicoSintegra", "this.CODLSTPAI = ?", new Object[] {codLst});
		Collection<PersistentLocalEntity> filhos = dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity filho : filhos) {
			DynamicVO filhoVO = (DynamicVO) filho.getValueObject();
			if (filhoVO.asBoolean("ANALITICO")) {
				filhoVO.setProperty("INFORMACODOBRA", tipoMarcacao);
				// The changed value object must be set back on the entity for the change to be
				// written.
				filho.setValueObject(filhoVO);
			} else {
				marcarFilhos(dwfFacade, filhoVO.asBigDecimal("CODLST"), tipoMarcacao);
			}
		}		
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	private void throwMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		// Rollback is marked before throwMe raises the exception, so earlier changes in the walk
		// are not kept.
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
