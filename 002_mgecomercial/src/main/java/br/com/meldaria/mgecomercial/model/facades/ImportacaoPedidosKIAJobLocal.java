/*
 * Local EJB interface with a single onSchedule entry point, which only callers in the same JVM can
 * reach.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.EJBLocalObject;

public interface ImportacaoPedidosKIAJobLocal extends EJBLocalObject {
	
	public abstract void onSchedule()
		throws Exception;
	
}
