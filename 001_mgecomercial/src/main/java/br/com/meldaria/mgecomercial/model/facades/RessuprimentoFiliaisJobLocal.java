/*
 * Local EJB view exposing onSchedule, the replenishment job's single entry point.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.EJBLocalObject;

public interface RessuprimentoFiliaisJobLocal extends EJBLocalObject {
    void onSchedule() throws Exception;
}
