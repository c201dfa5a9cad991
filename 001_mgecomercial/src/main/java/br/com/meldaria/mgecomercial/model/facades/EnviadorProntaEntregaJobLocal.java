/*
 * Local EJB view with two operations, getScheduleConfig returning a string and onSchedule, and
 * callers of both must handle checked exceptions.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface EnviadorProntaEntregaJobLocal
  extends EJBLocalObject
{
  public abstract String getScheduleConfig()
    throws Exception;
  
  public abstract void onSchedule()
    throws Exception, MGEModelException;
}
