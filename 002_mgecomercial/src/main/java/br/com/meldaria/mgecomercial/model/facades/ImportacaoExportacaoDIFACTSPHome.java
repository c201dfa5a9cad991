/*
 * Remote home for ImportacaoExportacaoDIFACTSP: a client resolves COMP_NAME through its
 * environment reference, or JNDI_NAME globally, then calls create to get a stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoExportacaoDIFACTSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoExportacaoDIFACTSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/ImportacaoExportacaoDIFACTSP";

	public ImportacaoExportacaoDIFACTSP create() throws CreateException, RemoteException;
}
