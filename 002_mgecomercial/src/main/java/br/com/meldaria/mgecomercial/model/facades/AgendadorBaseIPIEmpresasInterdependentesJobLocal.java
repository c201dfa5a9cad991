/*
 * Local EJB interface with one onSchedule() entry point; the MGEModelException it declares is
 * already covered by Exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface AgendadorBaseIPIEmpresasInterdependentesJobLocal extends EJBLocalObject {
	public abstract void onSchedule() throws Exception, MGEModelException;
}
