/*
 * Supplies the container callbacks for ImpressaoEtiquetaVolConferenciaSPBean, each forwarding to
 * the superclass, so setSessionContext still stores the context imprimir uses on failure.
 * unsetSessionContext and ejbCreate have empty bodies.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ImpressaoEtiquetaVolConferenciaSPSession extends ImpressaoEtiquetaVolConferenciaSPBean implements SessionBean { 
public void ejbActivate() throws EJBException, RemoteException {
  super.ejbActivate();
}
public void ejbPassivate() throws EJBException, RemoteException {
  super.ejbPassivate();
}
public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
  super.setSessionContext(ctx);
}
public void unsetSessionContext() {}
public void ejbRemove()	throws EJBException, RemoteException	{
  super.ejbRemove();
}
public void ejbCreate() throws CreateException {}
}
