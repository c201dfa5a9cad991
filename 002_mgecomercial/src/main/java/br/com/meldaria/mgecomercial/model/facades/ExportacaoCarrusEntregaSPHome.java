/*
 * EJB home interface whose create() returns ExportacaoCarrusEntregaSP references; its JNDI_NAME
 * begins with mgecom/ejb/session, so global lookups must use that exact string.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExportacaoCarrusEntregaSPHome extends EJBHome {
  public final static String JNDI_NAME = "mgecom/ejb/session/ExportacaoCarrusEntregaSP";
  
  public final static String COMP_NAME = "java:comp/env/ejb/ExportacaoCarrusEntregaSP";
  
  public ExportacaoCarrusEntregaSP create() throws CreateException, RemoteException;
}
