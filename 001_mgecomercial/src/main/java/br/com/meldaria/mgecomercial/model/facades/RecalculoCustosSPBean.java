/*
 * Runs three cost operations: recomputing entry costs, recomputing average costs and deleting cost
 * records. Each reads the required "criterio" element of the request into a
 * PrecoCustoHelper.DadosCusto, hands it to PrecoCustoHelper, and writes a message with the row
 * count under "msg" in the response body. Each opens a JapeSession and a JDBC session and closes
 * both in finally. The entry-cost and delete operations set the closing routine flag to "9" before
 * the work and reset it to "0" before the sessions close. Any failure goes through
 * throwsMGEExceptionRollingBack, which needs the context stored by setSessionContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.helper.RotinaFechamentoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only instance state is the SessionContext; all request data lives in locals of each
 * operation, so one call leaves nothing behind for the next.
 */
public class RecalculoCustosSPBean implements SessionBean {
    public RecalculoCustosSPBean() {
        super();
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void calcularCustoEntrada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session must be open before DadosCusto is built and before the closing flag is
            // set, because both receive this jdbc.
            jdbc.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

            PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(jdbc);
            // The flag stays at "9" for the whole recalculation; the nested finally below puts it
            // back to "0" even when the calculation throws.
            RotinaFechamentoHelper.setRotinaFechamentoCtb(jdbc, "9");

            dadosCusto.setDtIni(XMLUtils.getAttributeAsTimestamp(criterio, "dtIni"));
            dadosCusto.setDtFim(XMLUtils.getAttributeAsTimestamp(criterio, "dtFim"));
            dadosCusto.setCodEmp(XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp"));
            dadosCusto.setCalcCstProdSemMP(XMLUtils.getAttributeAsBoolean(criterio, "calcCstProdSemMP"));
            dadosCusto.setCalcCstProdOrdem(XMLUtils.getAttributeAsBoolean(criterio, "calcCstProdOrdem"));

            // Missing dates widen the range: with no dtIni the run starts at the zero date, and
            // with no dtFim it ends today, so a criterio with neither covers all history up to
            // today.
            if(null == dadosCusto.getDtIni())
                dadosCusto.setDtIni(new Timestamp(TimeUtils.getZeroDate()));
            if(null == dadosCusto.getDtFim())
                dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));

            // Stores the filter string and its bind values in dadosCusto; with no filter
            // attributes and no expression, both are empty.
            setFilter(dadosCusto, criterio);

            PrecoCustoHelper precoCusto = new PrecoCustoHelper();
            // This call returns nothing; the number of affected rows is read back from dadosCusto
            // afterwards.
            precoCusto.calcularCustoEntrada(dadosCusto, jdbc);

            int linhasAfetadas = dadosCusto.getQtdLinhas();
            StringBuffer msg = new StringBuffer();
            // The count picks the wording: 3 gives "Foram alterados 3 registros.", 1 gives "Foi
            // alterado 1 registro.", and 0 or any negative value gives the no-change message.
            if(linhasAfetadas > 1)
            {
                msg.append("Foram alterados ");
                msg.append(linhasAfetadas);
                msg.append(" registros.");
            }
            else if(linhasAfetadas == 1)
            {
                msg.append("Foi alterado ");
                msg.append(linhasAfetadas);
                msg.append(" registro.");
            }
            else
            {
                msg.append("Nenhum registro foi alterado.");
            }
            XMLUtils.addContentElement(ctx.getBodyElement(), "msg", msg);

        } catch (Exception e) {
            // Marks the transaction rollback-only and rethrows as MGEModelException, so the
            // finally block below still runs.
            throwsMGEExceptionRollingBack(e);
        } finally {
            // The try is nested so that the sessions are still closed if resetting the closing
            // flag throws.
            try {
                setSemRotinaFechamento(jdbc);
            } finally {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }

    public void calcularCustoMedio(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            // Unlike the other two operations, this one never touches the closing flag, so its
            // finally has nothing to reset.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

            PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(jdbc);
            dadosCusto.setDtIni(XMLUtils.getAttributeAsTimestamp(criterio, "dtIni"));
            dadosCusto.setDtFim(XMLUtils.getAttributeAsTimestamp(criterio, "dtFim"));
            // The calcCstProdSemMP and calcCstProdOrdem attributes are not read here, so only
            // dates, company and filter reach the average calculation.
            dadosCusto.setCodEmp(XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp"));

            if(null == dadosCusto.getDtIni())
                dadosCusto.setDtIni(new Timestamp(TimeUtils.getZeroDate()));
            if(null == dadosCusto.getDtFim())
                dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));

            setFilter(dadosCusto, criterio);

            PrecoCustoHelper precoCusto = new PrecoCustoHelper();
            // Here the affected row count is the return value, not a value read back from
            // dadosCusto.
            int linhasAfetadas = precoCusto.calcularCustoMedio(dadosCusto, jdbc);

            StringBuffer msg = new StringBuffer();
            if(linhasAfetadas > 1)
            {
                msg.append("Foram alterados ");
                msg.append(linhasAfetadas);
                msg.append(" registros.");
            }
            else if(linhasAfetadas == 1)
            {
                msg.append("Foi alterado ");
                msg.append(linhasAfetadas);
                msg.append(" registro.");
            }
            else
            {
                msg.append("Nenhum registro foi alterado.");
            }
            XMLUtils.addContentElement(ctx.getBodyElement(), "msg", msg);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void excluirCustos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntity.getJdbcWrapper();
            jdbc.openSession();

            PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(jdbc);
            RotinaFechamentoHelper.setRotinaFechamentoCtb(jdbc, "9");

            dadosCusto.setDtIni(XMLUtils.getAttributeAsTimestamp(criterio, "dtIni"));
            dadosCusto.setDtFim(XMLUtils.getAttributeAsTimestamp(criterio, "dtFim"));
            dadosCusto.setCodEmp(XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp"));

            if (null == dadosCusto.getDtIni())
                dadosCusto.setDtIni(new Timestamp(TimeUtils.getZeroDate()));
            if (null == dadosCusto.getDtFim())
                dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));

            // automatico is set only when the attribute is present; otherwise DadosCusto keeps
            // whatever value it already holds.
            if (null != criterio.getAttribute("automatico"))
                dadosCusto.setAutomatico(XMLUtils.getAttributeAsBoolean(criterio, "automatico"));

            setFilter(dadosCusto, criterio);

            PrecoCustoHelper precoCusto = new PrecoCustoHelper();
            precoCusto.excluirCustos(dadosCusto, jdbc);

            // excluirCustos reports its count through dadosCusto, in the same way as
            // calcularCustoEntrada.
            int linhasAfetadas = dadosCusto.getQtdLinhas();
            StringBuffer msg = new StringBuffer();
            if (linhasAfetadas > 1) {
                msg.append("Foram excluídos ");
                msg.append(linhasAfetadas);
                msg.append(" registros.");
            } else if (linhasAfetadas == 1) {
                msg.append("Foi excluído ");
                msg.append(linhasAfetadas);
                msg.append(" registro.");
            } else {
                msg.append("Nenhum registro foi excluído.");
            }
            XMLUtils.addContentElement(ctx.getBodyElement(), "msg", msg);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            try {
                setSemRotinaFechamento(jdbc);
            } finally {
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * Builds one SQL condition on the placeholder ALIAS, with bind values in the same order as the
     * "?" marks: codLocal, then controle, then the expression's own values. For example,
     * codLocal=10 and controle="A${SPACE}B" give " ALIAS.CODLOCAL = ?  AND  ALIAS.CONTROLE = ? "
     * with params [10, "A B"].
     */
    private void setFilter(PrecoCustoHelper.DadosCusto dadosCusto, Element criterio) throws Exception {
        StringBuffer strFiltro = new StringBuffer();
        ArrayList<Object> params = new ArrayList<Object>();

        BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
        if(null != codLocal)
        {
            strFiltro.append(" ALIAS.CODLOCAL = ? ");
            params.add(codLocal);
        }

        String controle = XMLUtils.getAttributeAsString(criterio, "controle");
        if(null != controle)
        {
            // The request sends spaces in controle as the token ${SPACE}, and the token is turned
            // back into a real space before binding.
            controle = controle.replace("${SPACE}", " ");
            // " AND " is added only when an earlier condition exists, so the string never begins
            // with a dangling AND.
            if(strFiltro.length() > 0)
                strFiltro.append(" AND ");
            strFiltro.append(" ALIAS.CONTROLE = ? ");
            params.add(controle);
        }
        
        EntityDAO.CompiledCriteria compiledCriteria = getCompiledCriteria(criterio);
        if (compiledCriteria != null) {
            String where = compiledCriteria.getWhere();
            // When the compiled criteria has no where clause, the product expression adds no
            // condition at all, even if it was supplied.
            if(where != null) {
            	StringBuffer whereBuf = new StringBuffer();
            	String from = compiledCriteria.getFrom();
	            if(strFiltro.length() > 0)
	        		strFiltro.append(" AND ");	
	            // The EXISTS subquery links TGFPRO to each filtered row through CODPROD, so a
	            // product-level expression filters the rows by their product. Any extra FROM text
	            // from the criteria is appended after TGFPRO, or nothing when it is null.
	            whereBuf.append(" EXISTS(SELECT 1 FROM TGFPRO TGFPRO ");
	            whereBuf.append(StringUtils.getNullAsEmpty(from));
	            whereBuf.append(" WHERE TGFPRO.CODPROD = ALIAS.CODPROD AND ");
	            whereBuf.append(where);
	            whereBuf.append(")");
	            strFiltro.append(whereBuf);	           
	            // These values are appended last because their "?" marks come after the location
	            // and control marks in strFiltro.
	            if (compiledCriteria.getParams()!=null) {
	            	params.addAll(compiledCriteria.getParams());
	            }
            }
        }
        dadosCusto.setFiltro(strFiltro.toString());
        dadosCusto.setParamsFiltro(params);
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Returns null when the request has no exprPersonal content. Otherwise it compiles the
     * expression against the "Produto" DAO, using the values that ParameterUtils reads from
     * paramsPersonal.
     */
    private EntityDAO.CompiledCriteria getCompiledCriteria(Element criterio) throws Exception
    {
        EntityDAO.CompiledCriteria compiledCriteria = null;

        String exprPersonal = XMLUtils.getContentAsString(criterio.getChild("exprPersonal"));
        if(null != exprPersonal)
        {
            Collection<Object> parameters;
            parameters = ParameterUtils.processParameters(criterio.getChild("paramsPersonal"));
            EntityDAO produtoDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
            compiledCriteria = produtoDAO.buildCompiledCriteria(exprPersonal, parameters.toArray());
        }

        return compiledCriteria;
    }

    /**
     * setRollbackOnly comes before throwMe, so the transaction is already marked when the
     * exception leaves; context is null if setSessionContext never ran.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException
    {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Puts the closing flag back to "0" and rethrows any failure as MGEModelException.
     */
    private void setSemRotinaFechamento(JdbcWrapper jdbc) throws MGEModelException
    {
        try
        {
            RotinaFechamentoHelper.setRotinaFechamentoCtb(jdbc, "0");
        }
        catch(Exception e)
        {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Filled by setSessionContext and read only by throwsMGEExceptionRollingBack.
     */
    private SessionContext context;
}
