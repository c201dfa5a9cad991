package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

/**
 * Interface Local para a SessionBean de processamento dos agendamentos
 */
public interface AgendadorPedidosNaoPendentesJobLocal extends EJBLocalObject {

	/**
	 * Processes every due schedule of this job type.
	 */
	public void onSchedule() throws Exception, MGEModelException;
	
}
