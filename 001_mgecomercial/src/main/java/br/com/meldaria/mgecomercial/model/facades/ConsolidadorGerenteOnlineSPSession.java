/*
 * Container-facing session class that adds nothing to ConsolidadorGerenteOnlineSPBean. It forwards
 * each lifecycle callback to the superclass and gives ejbCreate and unsetSessionContext empty
 * bodies.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConsolidadorGerenteOnlineSPSession extends ConsolidadorGerenteOnlineSPBean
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

  /**
   * Not part of SessionBean and not called anywhere in this class.
   */
  public void unsetSessionContext()
  {
  }

  public void ejbRemove()
    throws EJBException, RemoteException
  {
    super.ejbRemove();
  }

  public void ejbCreate() throws CreateException {
  }
}
