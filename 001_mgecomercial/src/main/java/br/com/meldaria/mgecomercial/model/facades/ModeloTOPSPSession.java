/*
 * Session-bean subclass of ModeloTOPSPBean whose activate, passivate, remove and setSessionContext
 * overrides forward to the superclass. There, setSessionContext stores the context in the ctx
 * field and the other callbacks do nothing. It adds an empty unsetSessionContext and ejbCreate, so
 * the Hub template services are inherited unchanged.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ModeloTOPSPSession extends ModeloTOPSPBean implements SessionBean
{

    /*
     * (non-Javadoc)
     * 
     * @see
     * br.com.meldaria.mgecomercial.model.facades.ModeloTOPSPBean#ejbActivate()
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException
    {
        super.ejbActivate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * br.com.meldaria.mgecomercial.model.facades.ModeloTOPSPBean#ejbPassivate()
     */
    @Override
    public void ejbPassivate() throws EJBException, RemoteException
    {
        super.ejbPassivate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see br.com.meldaria.mgecomercial.model.facades.ModeloTOPSPBean#
     * setSessionContext(javax.ejb.SessionContext)
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        // Forwarding keeps the context stored in the superclass field.
        super.setSessionContext(ctx);
    }

    /**
     * Has no body, so the stored context is left in place.
     */
    public void unsetSessionContext()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see br.com.meldaria.mgecomercial.model.facades.ModeloTOPSPBean#ejbRemove()
     */
    @Override
    public void ejbRemove() throws EJBException, RemoteException
    {
        super.ejbRemove();
    }

    /**
     * Has no body, so nothing is initialised when an instance is created.
     */
    public void ejbCreate() throws CreateException
    {
    }
}
