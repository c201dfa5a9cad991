/*
 * EJB session class for the ExportacaoCarrusEntregaSPBean service. Each container callback it
 * overrides forwards unchanged to the superclass, except unsetSessionContext, which does nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

public class ExportacaoCarrusEntregaSPSession extends ExportacaoCarrusEntregaSPBean implements javax.ejb.SessionBean	 {
    public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException	 {
           super.ejbActivate();
     }

    public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException 	 {
           super.ejbPassivate();
     }

    public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
      super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {}

    public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException	{
            super.ejbRemove();
    }


}
