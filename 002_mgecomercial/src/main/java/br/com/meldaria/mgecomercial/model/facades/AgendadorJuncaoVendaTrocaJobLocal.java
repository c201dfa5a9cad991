/*
 * Local EJB interface whose single onSchedule() call declares only MGEModelException, not a
 * general Exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface AgendadorJuncaoVendaTrocaJobLocal   extends EJBLocalObject {
	public abstract void onSchedule() throws MGEModelException;
}
