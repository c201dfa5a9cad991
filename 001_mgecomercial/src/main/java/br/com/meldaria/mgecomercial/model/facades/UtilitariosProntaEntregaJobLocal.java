/*
 * Local EJB view that exposes the job bean's two scheduling methods to in-container callers.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

/*************************************************************************
 * Interface LOCAL de Sessao para o Bean EJB UtilitariosProntaEntregaJobBean
 ***************************************************/
public interface UtilitariosProntaEntregaJobLocal extends EJBLocalObject {

	public String getScheduleConfig() throws Exception;
	/**
	 * Returns early while disabled or before the configured minute interval since the last run.
	 */
	public void onSchedule() throws Exception, MGEModelException;
}
