/*
 * A session bean that inherits onSchedule unchanged and passes activation, passivation, context
 * setting and removal to the parent bean. ejbCreate and unsetSessionContext are empty, so creating
 * an instance runs no setup.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorRecalculoCustosJobSession extends AgendadorRecalculoCustosJobBean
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

  public void unsetSessionContext()
  {
  }

  public void ejbRemove()
    throws EJBException, RemoteException
  {
    super.ejbRemove();
  }

  public void ejbCreate()
    throws CreateException
  {
  }
}
