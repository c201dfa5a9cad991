/*
 * Local EJB view that exposes only onSchedule of the IBPT schedule job.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.EJBLocalObject;

public interface AgendadorIBPTJobLocal extends EJBLocalObject {
	public void onSchedule() throws Exception;
}
