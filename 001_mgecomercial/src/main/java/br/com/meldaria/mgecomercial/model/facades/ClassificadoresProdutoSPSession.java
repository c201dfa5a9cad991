/*
 * Serves as the container-facing session class. It inherits all classifier-structure services from
 * ClassificadoresProdutoSPBean and passes each lifecycle callback and the context injection on to
 * it. ejbCreate and unsetSessionContext do nothing, because the bean keeps no per-instance state
 * besides its context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ClassificadoresProdutoSPSession extends ClassificadoresProdutoSPBean implements SessionBean
{
  @Override
  public void ejbActivate() throws EJBException, RemoteException
  {
    super.ejbActivate();
  }

  @Override
  public void ejbPassivate() throws EJBException, RemoteException
  {
    super.ejbPassivate();
  }

  @Override
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() {}

  @Override
  public void ejbRemove() throws EJBException, RemoteException
  {
    super.ejbRemove();
  }

  public void ejbCreate() throws CreateException {}
}
