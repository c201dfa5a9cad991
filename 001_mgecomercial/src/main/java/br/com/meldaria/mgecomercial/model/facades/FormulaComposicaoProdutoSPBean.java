/*
 * Serves two read-only cost queries for a product built from a formula, writing XML into the
 * service response body. Both public methods open a Jape and a JDBC session and read codProd,
 * codLocal, variacao and an optional controle from the params element. They pick the costing
 * company from a per-user screen setting, falling back to company 1. getResumoMateriaPrima lists
 * each raw material with its costs and its share of the formula's summed costs, while getCustos
 * puts the last recorded costs next to the summed formula costs; errors go through
 * MGEModelException.throwMe and sessions close in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

public class FormulaComposicaoProdutoSPBean implements SessionBean {

    private SessionContext context;
    /**
     * 64 digits with HALF_UP for the percentage divisions, so non-terminating quotients such as
     * 1/3 do not throw; each result is rounded again for output.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Adds one resumo element per row of queResumoMp.sql under a single resumoMps element, after
     * first fetching the product's summed formula costs.
     */
    public void getResumoMateriaPrima(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codProd   = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem,"codProd");
            BigDecimal codLocal  = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem,"codLocal");
            BigDecimal variacao  = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem,"variacao");
            String controle     = XMLUtils.getAttributeAsString(paramsElem,"controle", true);
            // Default company used when the user setting below cannot be read.
            BigDecimal codEmp    = BigDecimal.ONE;

            BigDecimal codigoUsuarioLogado;
            DynamicVO confVO;
            // Reads the empCusto attribute from the estadoTela element of the user's saved state
            // for the company-cost popup, keyed by resource name, "T" and the logged user ID. Any
            // exception along the way, such as a missing record or unparsable XML, leaves codEmp
            // at 1.
            try {
                codigoUsuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
                confVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{"br.com.meldaria.formula.composicao.produto.PopUpAlteraEmpresaCusto_estado", "T", codigoUsuarioLogado});
                // CONFIG is stored as a char array and turned into a String before parsing.
                Document doc = XMLUtils.buildDocumentFromString(new String((char[])((char[])confVO.getProperty("CONFIG"))));
                Element rootElement = doc.detachRootElement();
                Element prefsElement = rootElement.getChild("estadoTela");
                codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(prefsElement, "empCusto"));
            } catch (Exception ignored) {
                // OK usa a filial principal
            }


            PrecoCustoHelper precoCusto = new PrecoCustoHelper();
            // Summed formula costs for the product at today's date; these totals are the
            // denominators of every percentage computed per raw material below.
            NativeSql somaCustoSql = precoCusto.abreQueSomaCustoFormula(jdbc);

            Element resumoMps = new Element("resumoMps");
            somaCustoSql.setNamedParameter("CODPROD", codProd);
            somaCustoSql.setNamedParameter("CODLOCAL", codLocal);
            somaCustoSql.setNamedParameter("CONTROLE", controle);
            somaCustoSql.setNamedParameter("CODEMP", codEmp);
            somaCustoSql.setNamedParameter("VARIACAO", variacao);
            somaCustoSql.setNamedParameter("DATA", new Timestamp(TimeUtils.getToday()));

            ResultSet rsetSomaCusto = somaCustoSql.executeQuery();
            BigDecimal cusGer = null;
            BigDecimal cusMed = null;
            BigDecimal cusRep = null;
            BigDecimal cusVariavel = null;
            // Only the first row is used, and its null columns become zero.
            if (rsetSomaCusto.next()) {
                cusGer      = BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSGER"));
                cusMed      = BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSMED"));
                cusRep      = BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSREP"));
                cusVariavel = BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSVARIAVEL"));
            }

            // Global parameter that chooses the base of percCusRep: the summed average cost when
            // true, the summed replacement cost otherwise.
            Boolean cusMedSoma = (Boolean)MGECoreParameter.getParameter("com.custo.medio.soma");

            NativeSql sql = new NativeSql(jdbc);
            sql.loadSql(this.getClass(), "queResumoMp.sql");
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CODLOCAL", codLocal);
            sql.setNamedParameter("CONTROLE", controle);
            sql.setNamedParameter("VARIACAO", variacao);
            sql.setNamedParameter("CODEMP", codEmp);

            ResultSet rset = sql.executeQuery();
            while(rset.next()) {

                // Loaded per raw material only to read DECQTD, the number of quantity decimals
                // sent as decQtd.
                DynamicVO materiaPrimaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{rset.getBigDecimal("CODMATPRIMA")});

                Element resumo = new Element("resumo");

                // Null columns become empty attribute values instead of being omitted.
                resumo.setAttribute("codProd", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODMATPRIMA")));
                resumo.setAttribute("descrProd", StringUtils.getNullAsEmpty(rset.getString("DESCRPROD")));
                resumo.setAttribute("codLocal", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODLOCALMP")));
                resumo.setAttribute("codControle", StringUtils.getNullAsEmpty(rset.getString("CONTROLEMP")));
                resumo.setAttribute("qtd", StringUtils.getNullAsEmpty(rset.getBigDecimal("QTDMISTURA")));
                resumo.setAttribute("decQtd", materiaPrimaVO.asBigDecimalOrZero("DECQTD").toString());
                resumo.setAttribute("unidade", StringUtils.getNullAsEmpty(rset.getString("CODVOL")));
                resumo.setAttribute("cusGer", StringUtils.getNullAsEmpty(rset.getBigDecimal("CUSGER")));
                resumo.setAttribute("cusRep", StringUtils.getNullAsEmpty(rset.getBigDecimal("CUSREP")));
                resumo.setAttribute("cusvar", StringUtils.getNullAsEmpty(rset.getBigDecimal("CUSVAR")));
                resumo.setAttribute("totCusGer", StringUtils.getNullAsEmpty(rset.getBigDecimal("TOTCUSGER")));
                resumo.setAttribute("totCusRep", StringUtils.getNullAsEmpty(rset.getBigDecimal("TOTCUSREP")));
                resumo.setAttribute("totCusVar", StringUtils.getNullAsEmpty(rset.getBigDecimal("TOTCUSVAR")));

                // Share of the product's total. For example, TOTCUSGER 25 against cusGer 200 gives
                // 25 / 200 = 0.125, times 100 = 12.5, rounded to two decimals. When the divisor is
                // zero the attribute is left out.
                if (cusGer.intValue() != 0) {
                    resumo.setAttribute("percCusGer", StringUtils.getNullAsEmpty(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTCUSGER")).divide(cusGer, mathCtx).multiply(BigDecimal.valueOf(100L)), 2)));
                }

                // The numerator is always TOTCUSREP; only the denominator switches. With cusMed
                // 400 and TOTCUSREP 50 the value is 12.5, while the same row with the parameter
                // false and cusRep 250 gives 20.
                if (cusMedSoma) {
                    if (cusMed.intValue() != 0) {
                        resumo.setAttribute("percCusRep", StringUtils.getNullAsEmpty(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTCUSREP")).divide(cusMed, mathCtx).multiply(BigDecimal.valueOf(100L)), 2)));
                    }
                } else if (cusRep.intValue() != 0) {
                    resumo.setAttribute("percCusRep", StringUtils.getNullAsEmpty(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTCUSREP")).divide(cusRep, mathCtx).multiply(BigDecimal.valueOf(100L)), 2)));
                }

                if (cusVariavel.intValue() != 0) {
                    resumo.setAttribute("percCusVar", StringUtils.getNullAsEmpty(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTCUSVAR")).divide(cusVariavel, mathCtx).multiply(BigDecimal.valueOf(100L)), 2)));
                }

                resumoMps.addContent(resumo);
            }

            // The list is appended to the response only after every row is built, so an exception
            // inside the loop adds nothing to the body.
            ctx.getBodyElement().addContent(resumoMps);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns one custo element holding the last recorded costs (the Ult attributes) and the costs
     * summed from the formula (the Calc attributes), added with addAttributeElement so the two
     * groups can be compared.
     */
    public void getCustos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codProd   = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem,"codProd");
            BigDecimal codLocal  = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem,"codLocal");
            BigDecimal variacao  = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem,"variacao");
            String controle     = XMLUtils.getAttributeAsString(paramsElem,"controle", true);
            BigDecimal codEmp    = BigDecimal.ONE;

            BigDecimal codigoUsuarioLogado;
            DynamicVO confVO;
            try {
                codigoUsuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
                confVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{"br.com.meldaria.formula.composicao.produto.PopUpAlteraEmpresaCusto_estado", "T", codigoUsuarioLogado});
                Document doc = XMLUtils.buildDocumentFromString(new String((char[])((char[])confVO.getProperty("CONFIG"))));
                Element rootElement = doc.detachRootElement();
                Element prefsElement = rootElement.getChild("estadoTela");
                codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(prefsElement, "empCusto"));
            } catch (Exception ignored) {
                // OK usa a filial principal
            }


            PrecoCustoHelper precoCusto = new PrecoCustoHelper();
            // Last cost of the product for the chosen company, location and lot, with DT set to
            // today; variacao is not a parameter of this query.
            NativeSql sqlCsuto = precoCusto.abreQueUltCus(jdbc);
            sqlCsuto.setNamedParameter("CODPROD", codProd);
            sqlCsuto.setNamedParameter("CODLOCAL", codLocal);
            sqlCsuto.setNamedParameter("CONTROLE", controle);
            sqlCsuto.setNamedParameter("CODEMP", codEmp);
            sqlCsuto.setNamedParameter("DT", new Timestamp(TimeUtils.getToday()));

            ResultSet rsetCusto = sqlCsuto.executeQuery();
            Element custo = new Element("custo");
            // If either query returns no row, its four values are absent, so the element may hold
            // only one group or be empty.
            if (rsetCusto.next()) {
                XMLUtils.addAttributeElement(custo, "cusGerUlt", StringUtils.getNullAsEmpty(rsetCusto.getBigDecimal("CUSGER")));
                XMLUtils.addAttributeElement(custo, "cusRepUlt", StringUtils.getNullAsEmpty(rsetCusto.getBigDecimal("CUSREP")));
                XMLUtils.addAttributeElement(custo, "cusVarUlt", StringUtils.getNullAsEmpty(rsetCusto.getBigDecimal("CUSVARIAVEL")));
                XMLUtils.addAttributeElement(custo, "valVendaUlt", StringUtils.getNullAsEmpty(rsetCusto.getBigDecimal("VLRVENDAFIXO")));
            }

            // Same summed-cost query as in getResumoMateriaPrima, with the same parameters
            // including variacao.
            NativeSql somaCustoSql = precoCusto.abreQueSomaCustoFormula(jdbc);
            somaCustoSql.setNamedParameter("CODPROD", codProd);
            somaCustoSql.setNamedParameter("CODLOCAL", codLocal);
            somaCustoSql.setNamedParameter("CONTROLE", controle);
            somaCustoSql.setNamedParameter("CODEMP", codEmp);
            somaCustoSql.setNamedParameter("VARIACAO", variacao);
            somaCustoSql.setNamedParameter("DATA", new Timestamp(TimeUtils.getToday()));

            ResultSet rsetSomaCusto = somaCustoSql.executeQuery();
            if (rsetSomaCusto.next()) {
                XMLUtils.addAttributeElement(custo, "cusGerCalc", StringUtils.getNullAsEmpty(rsetSomaCusto.getBigDecimal("CUSGER")));
                XMLUtils.addAttributeElement(custo, "cusRepCalc", StringUtils.getNullAsEmpty(rsetSomaCusto.getBigDecimal("CUSREP")));
                XMLUtils.addAttributeElement(custo, "cusVarCalc", StringUtils.getNullAsEmpty(rsetSomaCusto.getBigDecimal("CUSVARIAVEL")));
                XMLUtils.addAttributeElement(custo, "valVendaCalc", StringUtils.getNullAsEmpty(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO")));
            }

            ctx.getBodyElement().addContent(custo);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }



    /**
     * Lifecycle callbacks are empty because the bean keeps no per-client state beyond the context.
     */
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
