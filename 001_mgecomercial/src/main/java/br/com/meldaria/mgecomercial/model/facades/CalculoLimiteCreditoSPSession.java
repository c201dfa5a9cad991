/*
 * Session bean class that inherits every service method of CalculoLimiteCreditoSPBean. Its
 * lifecycle overrides only call the parent, and ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CalculoLimiteCreditoSPSession extends CalculoLimiteCreditoSPBean implements SessionBean {
    @Override
    public void ejbActivate() throws EJBException, RemoteException
    {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException
    {
        // Passing the context up stores it in the parent field that the rollback path uses.
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }
}
