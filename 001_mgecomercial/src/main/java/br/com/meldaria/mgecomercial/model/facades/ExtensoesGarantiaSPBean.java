/*
 * Copies every guarantee price row of one plan into another plan. copiaGarantias reads planoOrigem
 * and planoDestino from the request params. It finds all GarantiaProdutoGestFinanc rows whose
 * CODPLANO is the source plan and creates a new row under the destination with the same CODGAR,
 * VLRMIN, VLRMAX and PRECO. The whole copy runs in one JapeSession. A failure marks the container
 * transaction for rollback through the context kept by setSessionContext, so that method must have
 * run first.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ExtensoesGarantiaSPBean implements SessionBean {

  private SessionContext   context;

  public void copiaGarantias(final ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      // Both plan codes are required attributes of params, so a missing one fails before any row
      // is read.
      final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      final BigDecimal planoOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "planoOrigem");
      final BigDecimal planoDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "planoDestino");

      // When the source plan has no rows, the loop does nothing and the call ends without error.
      final Collection result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("GarantiaProdutoGestFinanc",
          "this.CODPLANO = ? ", new Object[] { planoOrigem }));
      for (final Iterator its = result.iterator(); its.hasNext();) {
        final DynamicVO currentVO = (DynamicVO) its.next();

        // Starting from the entity's default value object leaves every field other than the five
        // set here at its default.
        final DynamicVO newVO = (DynamicVO) dwfEntityFacade
            .getDefaultValueObjectInstance("GarantiaProdutoGestFinanc");
        newVO.setProperty("CODPLANO", planoDestino);
        newVO.setProperty("CODGAR", currentVO.getProperty("CODGAR"));
        newVO.setProperty("VLRMIN", currentVO.getProperty("VLRMIN"));
        newVO.setProperty("VLRMAX", currentVO.getProperty("VLRMAX"));
        newVO.setProperty("PRECO", currentVO.getProperty("PRECO"));
        dwfEntityFacade.createEntity("GarantiaProdutoGestFinanc", (EntityVO) newVO);
      }

    }catch (final Exception e) {
      // One failed insert marks the whole call for rollback, so rows already created in this loop
      // are undone too; the error is then rethrown as an MGEModelException.
      context.setRollbackOnly();
      MGEModelException.throwMe(e);
    }finally {
      JapeSession.close(hnd);
    }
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
