/*
 * Concrete session bean over EnviadorProntaEntregaJobBean whose six lifecycle callbacks are all
 * empty, so none reaches the superclass and the SessionContext passed in is not kept.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EnviadorProntaEntregaJobSession
  extends EnviadorProntaEntregaJobBean
  implements SessionBean
{
  public void ejbActivate() {}
  
  public void ejbPassivate() {}
  
  public void setSessionContext(SessionContext ctx) {}
  
  public void unsetSessionContext() {}
  
  public void ejbRemove() {}
  
  public void ejbCreate()
    throws CreateException
  {}
}
