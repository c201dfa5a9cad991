/*
 * Session class for CortePedidoSPBean that forwards each container lifecycle callback to the
 * superclass. ejbCreate and unsetSessionContext do nothing, so all service logic stays in the
 * bean.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CortePedidoSPSession extends CortePedidoSPBean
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

  public void ejbCreate() throws CreateException {
  }
}
