/*
 * Session class for CrediarioSPBean. Each lifecycle callback has an empty body that does not call
 * the superclass, so the context passed to setSessionContext is discarded here.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CrediarioSPSession extends CrediarioSPBean
  implements SessionBean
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

  public void ejbCreate() throws CreateException {
  }
}
