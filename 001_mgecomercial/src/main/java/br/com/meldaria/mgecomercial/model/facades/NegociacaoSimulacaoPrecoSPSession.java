/*
 * Session-bean subclass of NegociacaoSimulacaoPrecoSPBean whose activate, passivate, remove and
 * setSessionContext overrides each forward to the superclass. It adds an empty unsetSessionContext
 * and a no-argument ejbCreate, so every service operation and any state is inherited from the
 * bean.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class NegociacaoSimulacaoPrecoSPSession extends NegociacaoSimulacaoPrecoSPBean implements SessionBean
{

    /*
     * (non-Javadoc)
     * 
     * @see
     * br.com.meldaria.mgecomercial.model.facades.NegociacaoSimulacaoPrecoSPBean#
     * ejbActivate()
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
     * br.com.meldaria.mgecomercial.model.facades.NegociacaoSimulacaoPrecoSPBean#
     * ejbPassivate()
     */
    @Override
    public void ejbPassivate() throws EJBException, RemoteException
    {
        super.ejbPassivate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see br.com.meldaria.mgecomercial.model.facades.
     * NegociacaoSimulacaoPrecoSPBean#setSessionContext(javax.ejb.SessionContext)
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        // Hands the container's context to NegociacaoSimulacaoPrecoSPBean, which decides how it is
        // kept.
        super.setSessionContext(ctx);
    }

    /**
     * Has no body, so nothing passed in through setSessionContext is undone here.
     */
    public void unsetSessionContext()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see br.com.meldaria.mgecomercial.model.facades.
     * NegociacaoSimulacaoPrecoSPBean#ejbRemove()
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
