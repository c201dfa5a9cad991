/*
 * Session subclass that passes activation, passivation, removal and context setting on to
 * AgrupadorProgramacaoCargaJobBean. ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.SessionBean;

public class AgrupadorProgramacaoCargaJobSession extends AgrupadorProgramacaoCargaJobBean implements SessionBean {
public AgrupadorProgramacaoCargaJobSession() {
	super();
}
public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	super.ejbActivate();
}
/**
 * There is no per-instance state to set up, because onSchedule builds everything it needs on each
 * call.
 */
public void ejbCreate() throws javax.ejb.CreateException {
}
public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	super.ejbPassivate();
}
public void setSessionContext(javax.ejb.SessionContext aSessionContext) throws javax.ejb.EJBException, java.rmi.RemoteException {
	super.setSessionContext(aSessionContext);
}
public void unsetSessionContext() {

}
public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
	super.ejbRemove();
}
}
