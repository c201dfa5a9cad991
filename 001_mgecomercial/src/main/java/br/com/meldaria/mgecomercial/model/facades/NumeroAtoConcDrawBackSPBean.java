/*
 * Checks that a note has at least one item with CODCFO 7127 or 7211 before export data may be
 * entered for it, and fails with a registered error otherwise. The NUNOTA comes from the request's
 * params element. The Jape session and JDBC session opened at the start are released in the
 * finally block whether the check passes or fails.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class NumeroAtoConcDrawBackSPBean implements SessionBean {
    private SessionContext context = null;

    public void validarDadosExportacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rsetItens = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // A missing NUNOTA becomes zero, so the query runs with 0 and, finding no items,
            // raises the error below instead of binding a null parameter.
            BigDecimal nuNota = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "NUNOTA"));

            NativeSql sqlItens = new NativeSql(jdbc);
            // Only whether a row exists matters, so a constant is selected and a single next()
            // decides the outcome.
            sqlItens.appendSql("SELECT 1 ");
            sqlItens.appendSql("  FROM TGFITE ");
            sqlItens.appendSql("  WHERE NUNOTA = :NUNOTA");
            sqlItens.appendSql("\tAND CODCFO IN (7127, 7211)");

            sqlItens.setNamedParameter("NUNOTA", nuNota);

            rsetItens = sqlItens.executeQuery();

            // No row covers both cases in the message: a note with no items at all, and a note
            // whose items all use other codes.
            if (!rsetItens.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00322", new Exception("Não há itens na nota ou não há itens cujo CFOP seja: 7127 ou 7211. Não é possível informar Dados da Exportação."));
            }

        } catch (Exception e) {
            // Both the registered validation error and any database or XML failure are handed to
            // MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        } finally {

            // Resources are released in the reverse order of opening, with the Jape session closed
            // last.
            JdbcUtils.closeResultSet(rsetItens);
            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
        }
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
