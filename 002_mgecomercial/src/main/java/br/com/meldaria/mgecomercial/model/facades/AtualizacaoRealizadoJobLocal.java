/*
 * Local, in-process bean view with one entry point, onSchedule.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface AtualizacaoRealizadoJobLocal extends EJBLocalObject{
	public void onSchedule() throws Exception,MGEModelException;
}
