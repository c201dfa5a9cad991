/*
 * Home interface whose no-argument create() returns a ConfiguradorLayoutVendaRapidaSP.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguradorLayoutVendaRapidaSPHome extends EJBHome {
    /**
     * Interface fields are implicitly public static final, so these constants behave like the
     * explicitly modified ones in the other home interfaces.
     */
    String COMP_NAME = "java:comp/env/ejb/ConfiguradorLayoutVendaRapidaSP";
    String JNDI_NAME = "mge/com/ejb/session/ConfiguradorLayoutVendaRapidaSP";

    ConfiguradorLayoutVendaRapidaSP create()
            throws CreateException, RemoteException;
}
