/*
 * Local EJB interface with a single onSchedule entry point, which throws only MGEModelException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface IntegracaoMOBISJobLocal extends EJBLocalObject {
	
	public abstract void onSchedule()
		throws MGEModelException;
	
}
