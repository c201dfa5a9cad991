/*
 * Serves two price requests. getInfoEmpresa returns a company's pricing formula and calculation
 * table codes. recalcularPrecoTabela fills a PrecoCustoHelper.InfoPrecoTabela from the request's
 * "criterio" element, applying defaults, attaches an optional product filter, runs the table price
 * recalculation and reports the affected row count. Both open a JapeSession, write their answer
 * into the response body and, on any exception, mark the transaction rollback-only through the
 * context stored by setSessionContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RecalculoPrecosSPBean implements SessionBean {
    private SessionContext context;
    
    public RecalculoPrecosSPBean() {
        super();
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void getInfoEmpresa(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        // jdbc is never assigned in this method, so the finally block always hands null to
        // closeSession.
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "empresa"), "codEmp");
            // The codes are read from the EmpresaFinanceiro entity whose primary key is the
            // requested codEmp.
            DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

            Element infoEmpresa = new Element("empresa");
            // The answer has the shape <empresa> with codFormPrec and codTabCalc children, added
            // to the response body.
            XMLUtils.addContentElement(infoEmpresa, "codFormPrec", empresaVO.asBigDecimal("CODFORMPREC"));
            XMLUtils.addContentElement(infoEmpresa, "codTabCalc", empresaVO.asBigDecimal("CODTABCALC"));

            ctx.getBodyElement().addContent(infoEmpresa);

        } catch(Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }    
    
    public void recalcularPrecoTabela(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try
        {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // The JDBC session is used only by the I18nManager lookups for the message, so it must
            // stay open until the message is built.
            jdbc.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            
            Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(criterio, "dtIni");
            Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(criterio, "dtFim");
            Timestamp dtVigor = XMLUtils.getAttributeAsTimestamp(criterio, "dtVigor");
            Timestamp dtAlter = XMLUtils.getAttributeAsTimestamp(criterio, "dtAlter");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp");
            BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(criterio, "codTab");
            BigDecimal codForm = XMLUtils.getAttributeAsBigDecimal(criterio, "codForm");
            boolean usaCusProdPai = XMLUtils.getAttributeAsBoolean(criterio, "usaCusProdPai");
            
            // Defaults: codEmp 1, codTab 0, dtIni the zero date, and dtFim, dtVigor and dtAlter
            // today; codForm has no default and may stay null. A request carrying only codTab=5
            // therefore prices table 5 for company 1, from the zero date to today, in force and
            // changed today.
            if(null == codEmp)
                codEmp = BigDecimal.ONE;

            Timestamp hoje = new Timestamp(TimeUtils.getToday());
            if(null == dtIni)
                dtIni = new Timestamp(TimeUtils.getZeroDate());
            if(null == dtFim)
                dtFim = hoje;
            if(null == dtVigor)
                dtVigor = hoje;
            if(null == dtAlter)
                dtAlter = hoje;
            if(null == codTab)
                codTab = BigDecimal.ZERO;
            
            PrecoCustoHelper.InfoPrecoTabela info = new PrecoCustoHelper.InfoPrecoTabela();
            info.setCodEmp(codEmp);
            info.setCodForm(codForm);
            info.setCodTab(codTab);
            info.setDtAlter(dtAlter);
            info.setDtFim(dtFim);
            info.setDtIni(dtIni);
            info.setDtVigor(dtVigor);
            info.setUsaCusProdPai(usaCusProdPai);

            PrecoCustoHelper precoCusto = new PrecoCustoHelper();
            // A filter is always set, but it holds compiled criteria only when the request has an
            // exprPersonal child.
            precoCusto.setPersonalFilter(buildPersonalizedFilter(criterio));

            int linhasAfetadas = precoCusto.calcularPrecosTabela(info);

            StringBuffer msg = new StringBuffer();
            I18nManager i18n = I18nManager.getInstance();
            // Each label is looked up by key, with the given text as its fallback, and a space is
            // placed between the count and the second label. 3 rows give the plural labels, 1 row
            // the singular labels, and 0 or less the single no-change label.
            if(linhasAfetadas > 1) {
                msg.append(i18n.getDescricao(jdbc, "lblAlterados", "Foram alterados "));
                msg.append(linhasAfetadas);
                msg.append(" ");
                msg.append(i18n.getDescricao(jdbc, "lblRecords", " registros."));
            }
            else if(linhasAfetadas == 1) {
                msg.append(i18n.getDescricao(jdbc, "lblAlterado", "Foi alterado "));
                msg.append(linhasAfetadas);
                msg.append(" ");
                msg.append(i18n.getDescricao(jdbc, "lblRecord", " registro."));
            }
            else {
                msg.append(i18n.getDescricao(jdbc, "lblNenhumRecordAlterado", "Nenhum registro foi alterado."));
            }

            XMLUtils.addContentElement(ctx.getBodyElement(), "msg", msg);

        } catch(Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Compiles the exprPersonal expression against the "Produto" DAO, using the values
     * ParameterUtils reads from paramsPersonal. Without an expression, it returns a
     * PersonalizedFilter with no criteria set.
     */
    private PrecoCustoHelper.PersonalizedFilter buildPersonalizedFilter(Element criterio) throws Exception
    {
        PrecoCustoHelper.PersonalizedFilter filter = new PrecoCustoHelper.PersonalizedFilter();

        String exprPersonal = XMLUtils.getContentAsString(criterio.getChild("exprPersonal"));
        if(null != exprPersonal) {
            Collection<Object> parameters = ParameterUtils.processParameters(criterio.getChild("paramsPersonal"));
            EntityDAO produtoDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
            EntityDAO.CompiledCriteria compiledCriteria = produtoDAO.buildCompiledCriteria(exprPersonal, parameters.toArray());
            filter.setCompiledCriteria(compiledCriteria);
        }

        return filter;
    }

    /**
     * Marks rollback before rethrowing; this needs setSessionContext to have stored the context
     * first.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }    
}
