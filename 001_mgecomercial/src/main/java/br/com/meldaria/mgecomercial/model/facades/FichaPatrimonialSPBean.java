/*
 * Deletes the depreciation records of one fixed asset from a given reference onward, as a service
 * call whose XML parameters name the product, asset code and reference. The public entry point
 * opens a Jape session and a JDBC session and checks, through a native query, that no posted
 * depreciation exists. Only then does it remove asset movements and asset balances with criteria
 * finders. Any failure is rethrown through SPBeanUtils together with the stored session context,
 * and both sessions are closed in finally in reverse order of opening.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class FichaPatrimonialSPBean implements SessionBean {

    /**
     * Set by the container in setSessionContext and handed to SPBeanUtils when excluirDepreciacao
     * fails.
     */
    private SessionContext context;

    public void excluirDepreciacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Element params = ctx.getRequestBody().getChild("params");
            BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(params, "CODPROD");
            String codBem = XMLUtils.getContentChildAsString(params, "CODBEM");
            Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(params, "REFERENCIA");

            // The check runs first so that a posted depreciation throws before any row is deleted;
            // movements are then removed before balances.
            this.validarDepreciacaoContabilizada(jdbc, codProd, codBem, referencia);
            this.removerMovimentacaoImobilizado(dwfFacade, codProd, codBem, referencia);
            this.removerSaldoImobilizado(dwfFacade, codProd, codBem, referencia);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // The JDBC session was opened after the Jape session, so it is closed first.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Throws when queTemContabilizado.sql, loaded relative to this class, reports a positive TOTAL
     * for the asset and reference. Only the first row is read, and a null TOTAL counts as zero, so
     * a row with TOTAL null or 0 passes, as does an empty result.
     */
    private void validarDepreciacaoContabilizada(JdbcWrapper jdbc, BigDecimal codProd, String codBem, Timestamp referencia) throws Exception {
        NativeSql sqlDepreciacoes = null;
        ResultSet rsetDepreciacoes = null;

        try {
            sqlDepreciacoes = new NativeSql(jdbc);
            sqlDepreciacoes.loadSql(this.getClass(), "queTemContabilizado.sql");
            sqlDepreciacoes.setNamedParameter("CODPROD", codProd);
            sqlDepreciacoes.setNamedParameter("CODBEM", codBem);
            sqlDepreciacoes.setNamedParameter("REFERENCIA", referencia);

            rsetDepreciacoes = sqlDepreciacoes.executeQuery();
            if (rsetDepreciacoes.next() && BigDecimalUtil.getValueOrZero(rsetDepreciacoes.getBigDecimal("TOTAL")).compareTo(BigDecimal.ZERO) > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Já existe depreciação contabilizada para este bem.\n");
                sb.append("Empresa: " + BigDecimalUtil.getValueOrZero(rsetDepreciacoes.getBigDecimal("CODEMP")) + "\n");
                sb.append("Lote: " + BigDecimalUtil.getValueOrZero(rsetDepreciacoes.getBigDecimal("NUMLOTE")) + "\n");
                sb.append("Referência: " + StringUtils.formatTimestamp(rsetDepreciacoes.getTimestamp("REFERENCIA"), "dd/MM/yyyy") + ".");
                // The message lists company, lot and reference date (dd/MM/yyyy) from that same
                // row and is registered under code COM_E00607 before being thrown.
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00607", new Exception(sb.toString()));
            }
        } finally {
            NativeSql.releaseResources(sqlDepreciacoes);
            JdbcUtils.closeResultSet(rsetDepreciacoes);
        }
    }

    private void removerMovimentacaoImobilizado(EntityFacade dwfFacade, BigDecimal codProd, String codBem, Timestamp referencia) throws Exception {
        // REFERENCIA >= ? covers the given reference and every later one, limited to movement
        // types A, C and D; rows of other types stay in place.
        FinderWrapper finderForRemove = new FinderWrapper("MovimentacaoImobilizado", "this.CODPROD = ? AND this.CODBEM = ? AND this.REFERENCIA >= ? AND this.TIPMOV IN ('A', 'C', 'D') ");
        finderForRemove.setFinderArguments(new Object[]{codProd, codBem, referencia});
        dwfFacade.removeByCriteria(finderForRemove);
    }

    private void removerSaldoImobilizado(EntityFacade dwfFacade, BigDecimal codProd, String codBem, Timestamp referencia) throws Exception {
        // There is no type filter here: every balance row of the asset at or after the reference
        // is removed.
        FinderWrapper finderForRemove = new FinderWrapper("saldoImobilizado", "this.CODPROD = ? AND this.CODBEM = ? AND this.REFERENCIA >= ?");
        finderForRemove.setFinderArguments(new Object[]{codProd, codBem, referencia});
        dwfFacade.removeByCriteria(finderForRemove);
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
