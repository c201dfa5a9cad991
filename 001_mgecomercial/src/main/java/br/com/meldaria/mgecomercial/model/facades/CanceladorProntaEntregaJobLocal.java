/*
 * Local EJB view exposing the scheduler entry points, getScheduleConfig and onSchedule.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface CanceladorProntaEntregaJobLocal extends EJBLocalObject {
	
	public String getScheduleConfig() throws Exception;
	
	public void onSchedule() throws Exception, MGEModelException;  
	
}
