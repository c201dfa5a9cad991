/*
 * Container-facing subclass of the IPI base scheduling job whose lifecycle methods are all empty.
 * It discards the session context and inherits onSchedule unchanged.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorBaseIPIEmpresasInterdependentesJobSession
  extends AgendadorBaseIPIEmpresasInterdependentesJobBean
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
