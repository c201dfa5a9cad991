/*
 * Local EJB interface exposing one onSchedule() call that may throw any Exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.EJBLocalObject;

public abstract interface AgendadorConsolidacaoGiroJobLocal extends EJBLocalObject {
   public abstract void onSchedule() throws Exception;
}
