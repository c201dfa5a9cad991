/*
 * Container-facing session class for FichaParceiroSPBean. Each callback it overrides (ejbActivate,
 * ejbPassivate, setSessionContext and ejbRemove) forwards unchanged to the superclass.
 * unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FichaParceiroSPSession extends FichaParceiroSPBean implements SessionBean {

  @Override
  public void ejbActivate() throws EJBException, RemoteException {
    super.ejbActivate();
  }

  @Override
  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  @Override
  public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() {
  }

  @Override
  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }

  public void ejbCreate() throws CreateException {
  }

}
