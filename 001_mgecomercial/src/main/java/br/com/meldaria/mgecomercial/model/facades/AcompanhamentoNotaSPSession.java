/*
 * Container-facing subclass of AcompanhamentoNotaSPBean that forwards activate, passivate, remove
 * and setSessionContext to the bean. Forwarding setSessionContext is what gives the bean the
 * context its rollback helper needs. unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AcompanhamentoNotaSPSession
  extends AcompanhamentoNotaSPBean
  implements SessionBean
{
  public void ejbActivate()
    throws EJBException, RemoteException
  {
    super.ejbActivate();
  }
  
  public void ejbPassivate()
    throws EJBException, RemoteException
  {
    super.ejbPassivate();
  }
  
  public void setSessionContext(SessionContext ctx)
    throws EJBException, RemoteException
  {
    super.setSessionContext(ctx);
  }
  
  public void unsetSessionContext() {}
  
  public void ejbRemove()
    throws EJBException, RemoteException
  {
    super.ejbRemove();
  }
  
  public void ejbCreate()
    throws CreateException
  {}
}
