/*
 * Concrete session class that inherits executarAgora from IBPTSPBean and supplies empty EJB
 * lifecycle callbacks, so the container can create, activate, passivate and remove it with no
 * extra state.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IBPTSPSession extends IBPTSPBean implements SessionBean
{
  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }

  public void setSessionContext(SessionContext ctx)
  {
  }

  public void unsetSessionContext()
  {
  }

  public void ejbRemove()
  {
  }

  public void ejbCreate()
    throws CreateException
  {
  }
}
