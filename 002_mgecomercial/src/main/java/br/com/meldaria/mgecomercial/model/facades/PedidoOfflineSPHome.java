/*
 * Home for PedidoOfflineSP. COMP_NAME names it in the component environment, JNDI_NAME names it
 * globally, and create() returns a stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PedidoOfflineSPHome extends EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/PedidoOfflineSP";
    public static final String JNDI_NAME = "mge/com/ejb/session/PedidoOfflineSP";

    public PedidoOfflineSP create() throws CreateException, RemoteException;

}
