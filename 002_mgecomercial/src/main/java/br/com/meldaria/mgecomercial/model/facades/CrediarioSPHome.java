/*
 * EJB home interface whose create() returns CrediarioSP references, looked up by JNDI_NAME
 * globally or COMP_NAME within the component.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CrediarioSPHome extends EJBHome {
    public final static String JNDI_NAME = "mge/com/ejb/session/CrediarioSP";
    public final static String COMP_NAME = "java:comp/env/ejb/CrediarioSP";

    public CrediarioSP create() throws CreateException, RemoteException;
}
