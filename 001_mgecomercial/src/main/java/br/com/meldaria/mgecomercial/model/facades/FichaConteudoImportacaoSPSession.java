/*
 * Container-facing session class for FichaConteudoImportacaoSPBean. Each lifecycle callback
 * forwards to the bean, so the bean receives the context it passes to SPBeanUtils on failure.
 * unsetSessionContext and ejbCreate are empty.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FichaConteudoImportacaoSPSession extends FichaConteudoImportacaoSPBean implements SessionBean {

  public void ejbActivate() throws EJBException, RemoteException {
    super.ejbActivate();
  }

  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() {
  }

  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }

  public void ejbCreate() throws CreateException {
  }

}
