/*
 * EJB home interface whose create() returns CortePedidoSP references, published under the global
 * JNDI_NAME and the component-local COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CortePedidoSPHome extends EJBHome {
    public final static String JNDI_NAME = "mge/com/ejb/session/CortePedidoSP";
    public final static String COMP_NAME = "java:comp/env/ejb/CortePedidoSP";

    public CortePedidoSP create() throws CreateException, RemoteException;	
}
