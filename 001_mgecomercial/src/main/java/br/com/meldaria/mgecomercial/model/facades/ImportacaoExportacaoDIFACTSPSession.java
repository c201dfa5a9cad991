/*
 * Concrete session class for ImportacaoExportacaoDIFACTSPBean. Activation, passivation, removal
 * and setSessionContext forward to the bean, so the context used by throwExceptionRollingBack is
 * still stored. The three services are inherited unchanged, while unsetSessionContext and
 * ejbCreate do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ImportacaoExportacaoDIFACTSPSession extends ImportacaoExportacaoDIFACTSPBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {

    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {

    }
}
