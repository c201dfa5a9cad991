/*
 * Concrete session bean class for PlanejamentoCompraKIASPBean. Each container lifecycle callback
 * is passed straight to the parent. It adds the empty ejbCreate and public no-argument constructor
 * that the EJB container uses to create instances.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PlanejamentoCompraKIASPSession
   extends PlanejamentoCompraKIASPBean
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
  
  /**
   * Creation needs no setup, because the parent's only instance state is the context supplied
   * through setSessionContext.
   */
  public void ejbCreate()
    throws CreateException
  {}
  
  public PlanejamentoCompraKIASPSession() {}
}
