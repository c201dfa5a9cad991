/*
 * Runs a session bean that serves three screen requests: calcularCustos works out new product
 * costs from financial, requisition and accounting-entry filters and returns a comparison XML,
 * atualizarCustos writes chosen costs into the cost or CIP tariff records, and
 * converterFiltroDelphi2Java rewrites a stored formula into web criteria syntax. In
 * calcularCustos, CalculadorTarifasCIPHelper returns each filter with its negotiated quantity and
 * per-product tariffs. registraCusto then asks one of the getVlrDesdobTotal* methods for the
 * filter's total amount, divides it by that quantity and compares the result with the product's
 * previous cost. One InfoValoresCusto per request holds the running totals, the output element and
 * a reusable cost query, and it is shared across the three registraCusto calls. Each request opens
 * a JapeSession, plus a JDBC session where queries run, and closes them in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.CalculadorTarifasCIPHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Holds no per-request state in fields. Only the container's SessionContext is kept, and only
 * atualizarCustos uses it, to mark rollback.
 */
public class CalculoCustoBaseadoFinanceiroSPBean implements SessionBean
{
    /**
     * Set by the container through setSessionContext before any business method runs, and read
     * only by throwExceptionRollingBack.
     */
    private SessionContext context;
    /**
     * Read only by converteFormulaParaWeb. A label found between colons in a formula but missing
     * from this map is left unchanged in the converted text.
     */
    private static final Map<String, String> CAMPOS_FILTRO;// Rótulos dos campos nas fórmulas do MGE e as colunas correspondentes.
    /**
     * Finder criteria for the "Custo" entity with four positional parameters: product, company,
     * date and the upper bound for the MAX subquery. atualizarCustos passes dtIniProducao as both
     * dates, so the rows returned are those whose DTATUAL equals that timestamp exactly.
     */
    private static final String WHERE_CUSTO;

    /**
     * Same four-parameter criteria as WHERE_CUSTO, but the MAX subquery reads TGFCUSTAR and the
     * criteria are used with the "CustoTarifaCIP" entity.
     */
    private static final String WHERE_CUSTO_TAR;

    /**
     * Value of the request's tipCusto that selects the replacement cost column CUSREP. Any other
     * value selects the managerial cost column CUSGER, both when writing in atualizarCustos and
     * when reading the previous cost in registraCusto.
     */
    private static final BigDecimal CUSTO_REPOSICAO = BigDecimal.ONE;

    /**
     * Fills the constants once when the class loads, so every bean instance shares the same label
     * map and finder texts.
     */
    static
    {
        CAMPOS_FILTRO = new HashMap<String, String>();
        CAMPOS_FILTRO.put("Cód.C.Resultado", "CODCENCUS");
        CAMPOS_FILTRO.put("Cód.Empresa", "CODEMP");
        CAMPOS_FILTRO.put("Cód.Natureza", "CODNAT");
        CAMPOS_FILTRO.put("Cód.Parceiro", "CODPARC");
        CAMPOS_FILTRO.put("Cód.Projeto", "CODPROJ");
        CAMPOS_FILTRO.put("Cód.Tip.Título", "CODTIPTIT");
        CAMPOS_FILTRO.put("Cód.TOP", "CODTIPOPERBAIXA");
        CAMPOS_FILTRO.put("Data Baixa", "DHBAIXA");
        CAMPOS_FILTRO.put("Dt.Negociação", "DTNEG");
        CAMPOS_FILTRO.put("Origem", "ORIGEM");
        CAMPOS_FILTRO.put("Receita\\Despesa", "RECDESP");

        // The subquery caps DTATUAL at the latest cost date not after the second date parameter
        // for the same product and company.
        WHERE_CUSTO = " this.CODPROD = ? AND this.CODEMP = ? AND this.DTATUAL = ? AND " +
                "this.DTATUAL <= (SELECT MAX(CN.DTATUAL)  FROM TGFCUS CN  WHERE CN.CODPROD = this.CODPROD " +
                "AND CN.CODEMP = this.CODEMP  AND CN.DTATUAL <= ? )";

        WHERE_CUSTO_TAR = " this.CODPROD = ?  AND this.CODEMP = ?  AND this.DTATUAL = ?  AND this.DTATUAL <= " +
                "(SELECT MAX(CN.DTATUAL)  FROM TGFCUSTAR CN  WHERE CN.CODPROD = this.CODPROD " +
                " AND CN.CODEMP = this.CODEMP  AND CN.DTATUAL <= ? )";
    }

    /**
     * Atualiza os custos conforme parâmetros recebidos da tela.
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void atualizarCustos(ServiceContext ctx) throws MGEModelException
    {
        // Declared outside try so the finally block can close whatever was opened, even if the
        // failure happens part way through setup.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session must be open before the entity finders and createEntity calls below
            // run in this request.
            jdbcWrapper.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Timestamp dtIniProducao = XMLUtils.getAttributeAsTimestamp(params, "dtIniProducao");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
            // Despite the local name, this holds the request's tipCusto attribute. It is only
            // compared with CUSTO_REPOSICAO to decide which base column a newly created record
            // forces to the new cost.
            BigDecimal custoBaseCalculo = XMLUtils.getAttributeAsBigDecimal(params, "tipCusto");

            // The "custo" child carries the cost-kind combo and one checkbox per cost column. Each
            // checkbox decides whether that column receives custoNovo or keeps its current value.
            Element paramCustosElement = XMLUtils.getChild(params, "custo");
            BigDecimal tipoCusto = XMLUtils.getAttributeAsBigDecimal(paramCustosElement, "comboTipoCusto");
            boolean atualizaEntComICMS = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkEntComICMS");
            boolean atualizaEntSemICMS = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkEntSemICMS");
            boolean atualizaGerencial = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkGerencial");
            boolean atualizaReposicao = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkReposicao");
            boolean atualizaVariavel = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkVariavel");
            boolean atualizaCustoMedioComICMS = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkComICMS");
            boolean atualizaCustoMedioSemICMS = XMLUtils.getAttributeAsBoolean(paramCustosElement, "chkSemICMS");

            // Each produto element carries codProd and custoNovo. It also carries the current
            // column values as attributes, which are used as fallbacks when a new record is
            // created.
            List<Element> produtos = params.getChildren("produto");

            for (Element produto : produtos)
            {
                BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(produto, "codProd");
                BigDecimal novoCusto = XMLUtils.getAttributeAsBigDecimal(produto, "custoNovo");

                // Combo value 1 updates the regular cost entity "Custo". Every other value updates
                // the CIP tariff cost entity "CustoTarifaCIP", which has only the CUSAPURADO value
                // column.
                if (tipoCusto.intValue() == 1) // Normal
                {
                    // The same dtIniProducao is bound as both the exact date and the subquery
                    // bound; see WHERE_CUSTO.
                    Collection custos = dwfEntityFacade.findByDynamicFinder(
                            new FinderWrapper("Custo", WHERE_CUSTO, new Object[]{codProd, codEmp, dtIniProducao, dtIniProducao}));

                    boolean geraNovoCusto = true;
                    if (!custos.isEmpty())
                    {
                        // Only the first record returned is considered. Further matches, if any,
                        // are not touched.
                        PersistentLocalEntity persistentLocalCusto = (PersistentLocalEntity) custos.iterator().next();
                        DynamicVO custoVO = (DynamicVO) persistentLocalCusto.getValueObject();
                        // Compares calendar days only. The record is updated in place only when
                        // its DTATUAL falls on the same day as dtIniProducao. Otherwise
                        // geraNovoCusto stays true and a new dated record is created.
                        if (TimeUtils.compareOnlyDates(custoVO.asTimestamp("DTATUAL"), dtIniProducao) == 0)
                        {
                            // atualiza campo de acordo com checkbox
                            custoVO.setProperty("ENTRADACOMICMS", atualizaEntComICMS ? novoCusto : custoVO.asBigDecimal("ENTRADACOMICMS"));
                            custoVO.setProperty("ENTRADASEMICMS", atualizaEntSemICMS ? novoCusto : custoVO.asBigDecimal("ENTRADASEMICMS"));
                            custoVO.setProperty("CUSREP", atualizaReposicao ? novoCusto : custoVO.asBigDecimal("CUSREP"));
                            custoVO.setProperty("CUSGER", atualizaGerencial ? novoCusto : custoVO.asBigDecimal("CUSGER"));
                            custoVO.setProperty("CUSVARIAVEL", atualizaVariavel ? novoCusto : custoVO.asBigDecimal("CUSVARIAVEL"));
                            custoVO.setProperty("CUSMEDICM", atualizaCustoMedioComICMS ? novoCusto : custoVO.asBigDecimal("CUSMEDICM"));
                            custoVO.setProperty("CUSSEMICM", atualizaCustoMedioSemICMS ? novoCusto : custoVO.asBigDecimal("CUSSEMICM"));
                            // Writing the modified value object back through the entity is what
                            // persists the changed columns. Changing custoVO alone would not be
                            // saved.
                            persistentLocalCusto.setValueObject((EntityVO) custoVO);
                            geraNovoCusto = false;
                        }
                    }

                    // Reached when no record exists for that product, company and day, so a new
                    // cost row dated dtIniProducao is inserted.
                    if (geraNovoCusto)
                    {
                        DynamicVO newCustoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");

                        newCustoVO.setProperty("CODPROD", codProd);
                        newCustoVO.setProperty("CODEMP", codEmp);
                        newCustoVO.setProperty("DTATUAL", dtIniProducao);
                        // A screen-entered cost row has no location, control, note or item
                        // sequence, so these are filled with zero or blank and AUTOMATICO is set
                        // to "N".
                        newCustoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
                        newCustoVO.setProperty("CONTROLE", " ");
                        newCustoVO.setProperty("AUTOMATICO", "N");
                        newCustoVO.setProperty("NUNOTA", BigDecimal.ZERO);
                        newCustoVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
                        // Unchecked columns take the values the screen sent back on the produto
                        // element. These use the same attribute names that registraCusto writes
                        // when it lists each product.
                        newCustoVO.setProperty("ENTRADACOMICMS", atualizaEntComICMS ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "ENTRADACOMICMS"));
                        newCustoVO.setProperty("ENTRADASEMICMS", atualizaEntSemICMS ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "ENTRADASEMICMS"));
                        newCustoVO.setProperty("CUSREP", atualizaReposicao ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "CUSREP"));
                        newCustoVO.setProperty("CUSGER", atualizaGerencial ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "CUSGER"));
                        newCustoVO.setProperty("CUSVARIAVEL", atualizaVariavel ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "CUSVARIAVEL"));
                        newCustoVO.setProperty("CUSMEDICM", atualizaCustoMedioComICMS ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "CUSMEDICM"));
                        newCustoVO.setProperty("CUSSEMICM", atualizaCustoMedioSemICMS ? novoCusto : XMLUtils.getAttributeAsBigDecimal(produto, "CUSSEMICM"));
                        // CUSMED always receives the new cost on creation, whatever the checkboxes
                        // say.
                        newCustoVO.setProperty("CUSMED", novoCusto);
                        // This overrides the checkbox choice for the base column. For example,
                        // with tipCusto 1 and chkReposicao unchecked, CUSREP is still set to
                        // novoCusto, and with any other tipCusto CUSGER is set. The update branch
                        // above does not apply this override.
                        if (CUSTO_REPOSICAO.equals(custoBaseCalculo))
                            newCustoVO.setProperty("CUSREP", novoCusto);
                        else
                            newCustoVO.setProperty("CUSGER", novoCusto);
                        dwfEntityFacade.createEntity("Custo", (EntityVO) newCustoVO);
                    }
                } else
                {
                    // Tarifa CIP
                    Collection custosCIP = dwfEntityFacade.findByDynamicFinder(
                            new FinderWrapper("CustoTarifaCIP", WHERE_CUSTO_TAR, new Object[]{codProd, codEmp, dtIniProducao, dtIniProducao}));

                    boolean geraNovoCusto = true;
                    if (!custosCIP.isEmpty())
                    {
                        // As in the regular branch, only the first matching tariff record is read.
                        PersistentLocalEntity entityCustoCIP = (PersistentLocalEntity) custosCIP.iterator().next();
                        DynamicVO custoCIPVO = (DynamicVO) entityCustoCIP.getValueObject();
                        if (TimeUtils.compareOnlyDates(custoCIPVO.asTimestamp("DTATUAL"), dtIniProducao) == 0)
                        {
                            // The day already matches, so this replaces only the stored time of
                            // day with the request's timestamp before saving the new CUSAPURADO.
                            custoCIPVO.setProperty("DTATUAL", dtIniProducao);
                            custoCIPVO.setProperty("CUSAPURADO", novoCusto);
                            entityCustoCIP.setValueObject((EntityVO) custoCIPVO);
                            geraNovoCusto = false;
                        }
                    }
                    if (geraNovoCusto)
                    {
                        // The new tariff record carries only key fields and CUSAPURADO. Other
                        // columns keep the entity's default values.
                        DynamicVO newCustoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CustoTarifaCIP");
                        newCustoVO.setProperty("CODPROD", codProd);
                        newCustoVO.setProperty("CODEMP", codEmp);
                        newCustoVO.setProperty("DTATUAL", dtIniProducao);
                        newCustoVO.setProperty("CUSAPURADO", novoCusto);
                        dwfEntityFacade.createEntity("CustoTarifaCIP", (EntityVO) newCustoVO);
                    }
                }
            }
        } catch (Exception e)
        {
            // Marks the container transaction rollback-only before rethrowing. Records already
            // updated or created for earlier products in this loop are therefore not committed.
            throwExceptionRollingBack(e);
        } finally
        {
            // Closes in the reverse order of opening: the JDBC session first, then the Jape
            // session.
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Calcula os custos dos produtos a partir dos filtros Financeiros, de Requisições e de Lançamentos Contábeis.
     * O valor apurado por filtro, aplicado o índice de custo (INDCUSTO) da fórmula, é dividido pela
     * quantidade negociada e comparado com o custo anterior do produto.
     * Retorna os produtos com o custo anterior, o custo novo e as diferenças.
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void calcularCustos(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        // Created inside try, so it stays null if session setup fails. The finally block passes it
        // to releaseResources either way.
        CalculadorTarifasCIPHelper calculadorTarifasCIPHelper = null;

        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
            BigDecimal tipCusto = XMLUtils.getAttributeAsBigDecimal(params, "tipCusto");
            // When true, InfoValoresCusto takes its rounding scale from the "com.decimais.custo"
            // parameter instead of the default of 6 decimals.
            boolean usarCustoDec = XMLUtils.getAttributeAsBoolean(params, "usarCustoDec");
            // Value 1 makes the previous-cost lookup use the production start date. Any other
            // value uses the production end date; see InfoValoresCusto.getQueCustos.
            BigDecimal tipAtualizCusto = XMLUtils.getAttributeAsBigDecimal(params, "tipAtualizCusto");
            Timestamp dtIniProducao = XMLUtils.getAttributeAsTimestamp(params, "dtIniProducao");
            Timestamp dtFimProducao = XMLUtils.getAttributeAsTimestamp(params, "dtFimProducao");
            Timestamp dtIniFinanceiro = XMLUtils.getAttributeAsTimestamp(params, "dtIniFinanceiro");
            Timestamp dtFimFinanceiro = XMLUtils.getAttributeAsTimestamp(params, "dtFimFinanceiro");

            Timestamp dtIniRequisicao = XMLUtils.getAttributeAsTimestamp(params, "dtIniRequisicao");
            Timestamp dtFimRequisicao = XMLUtils.getAttributeAsTimestamp(params, "dtFimRequisicao");

            Timestamp dtIniLancContabeis = XMLUtils.getAttributeAsTimestamp(params, "dtIniLancContabeis");
            Timestamp dtFimLancContabeis = XMLUtils.getAttributeAsTimestamp(params, "dtFimLancContabeis");

            // Only the production and financial end dates are replaced by the value
            // TimeUtils.getDayEndNotMillisecond computes. The requisition and accounting-entry end
            // dates are used exactly as received.
            dtFimProducao = (dtFimProducao == null) ? null : new Timestamp(TimeUtils.getDayEndNotMillisecond(dtFimProducao.getTime()));
            dtFimFinanceiro = (dtFimFinanceiro == null) ? null : new Timestamp(TimeUtils.getDayEndNotMillisecond(dtFimFinanceiro.getTime()));

            calculadorTarifasCIPHelper = CalculadorTarifasCIPHelper.newInstance();
            // Stays an empty list when the element is absent, so the helper is still called for
            // that cost type with no filter codes.
            Collection<BigDecimal> filtrosReq = Collections.emptyList();
            Element filtrosReqElem = XMLUtils.getChild(params, "filtrosReq");
            if (filtrosReqElem != null)
            {
                filtrosReq = XMLUtils.getChildrenContentAsBigDecimalCollection(filtrosReqElem, "filtroReq");
            }

            Collection<BigDecimal> filtrosFin = Collections.emptyList();
            Element filtrosFinElem = XMLUtils.getChild(params, "filtrosFin");
            if (filtrosFinElem != null)
            {
                filtrosFin = XMLUtils.getChildrenContentAsBigDecimalCollection(filtrosFinElem, "filtroFin");
            }

            Collection<BigDecimal> filtrosContasContabeis = Collections.emptyList();
            Element filtrosContasContabeisElem = XMLUtils.getChild(params, "filtrosContasContabeis");
            if (filtrosContasContabeisElem != null)
            {
                filtrosContasContabeis = XMLUtils.getChildrenContentAsBigDecimalCollection(filtrosContasContabeisElem, "contaContabil");
            }

            // One instance is shared by all three registraCusto calls, so totals and product
            // elements from financial, requisition and accounting filters build up in the same
            // "produtos" element.
            InfoValoresCusto info = new InfoValoresCusto(codEmp, dtIniProducao, dtFimProducao, tipCusto, usarCustoDec, jdbcWrapper, dwfEntityFacade, tipAtualizCusto);

            // Quantities come from the helper over the production period. The amount to spread is
            // queried by registraCusto over the financial period that is passed separately.
            List<CalculadorTarifasCIPHelper.FiltroTarifa> filtros = calculadorTarifasCIPHelper.calcular(new ArrayList(filtrosFin),
                    CalculadorTarifasCIPHelper.TipoCusto.FINANCEIRO, codEmp, dtIniProducao, dtFimProducao);
            registraCusto(info, filtros, dtIniFinanceiro, dtFimFinanceiro, CalculadorTarifasCIPHelper.TipoCusto.FINANCEIRO);

            filtros = calculadorTarifasCIPHelper.calcular(new ArrayList(filtrosReq),
                    CalculadorTarifasCIPHelper.TipoCusto.REQUISICAO, codEmp, dtIniProducao, dtFimProducao);
            registraCusto(info, filtros, dtIniRequisicao, dtFimRequisicao, CalculadorTarifasCIPHelper.TipoCusto.REQUISICAO);

            filtros = calculadorTarifasCIPHelper.calcular(new ArrayList(filtrosContasContabeis),
                    CalculadorTarifasCIPHelper.TipoCusto.LANCAMENTO_CONTABIL, codEmp, dtIniProducao, dtFimProducao);
            registraCusto(info, filtros, dtIniLancContabeis, dtFimLancContabeis, CalculadorTarifasCIPHelper.TipoCusto.LANCAMENTO_CONTABIL);

            // possuiTotais is set only after at least one filter with a non-zero negotiated
            // quantity was processed. If no cost type yields one, the request fails with a
            // registered error instead of returning an empty list.
            if (!info.possuiTotais)
            {
                throw (IllegalArgumentException)
                        SKError.registry(TSLevel.ERROR, "COM_E00549", new IllegalArgumentException("Não encontramos Produção p/Produtos com Filtro no período."));
            }
            // The accumulated "produtos" element, with its totals as attributes, is the whole
            // response body.
            ctx.getBodyElement().addContent(info.elementProdutos);
        } catch (Exception e)
        {
            // No rollback is marked here, because this path only runs queries and builds XML.
            MGEModelException.throwMe(e);
        } finally
        {
            // Releases the helper before the JDBC and Jape sessions it may depend on are closed.
            CalculadorTarifasCIPHelper.releaseResources(calculadorTarifasCIPHelper);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Utilitário para converter as fórmulas (filtro) criadas no MGE para o WEB na abertura Tela.
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void converterFiltroDelphi2Java(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // Both attributes are required and together form the Formula primary key in the order
            // (type, code).
            BigDecimal codFormula = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codForm");
            String tipoFormula = XMLUtils.getRequiredAttributeAsString(params, "tipForm");

            DynamicVO formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[]{tipoFormula, codFormula});
            String formulaDelphi = formulaVO.asString("FORMULA");
            // Type "R" makes the converter prefix mapped columns with "CabecalhoNota."; any other
            // type uses "Financeiro.".
            String formulaWeb = converteFormulaParaWeb(formulaDelphi, !tipoFormula.equals("R")); // Filtro minimo "TIPFORM" 'R' ou 'C'

            // The converted text is returned as the content of a single "formula" element.
            Element formulaElem = new Element("formula");
            formulaElem.addContent(formulaWeb);
            ctx.getBodyElement().addContent(formulaElem);
        } catch (Exception e)
        {
            MGEModelException.throwMe(e);
        } finally
        {

            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the absolute sum of VLRDESDOB of the financial titles matched by filter codFiltro in
     * the date range, times INDCUSTO/100, rounded to paramDecimaisCusto. For example, a sum of
     * -2500 with INDCUSTO 40 gives 2500 × 0.40 = 1000.000000 at 6 decimals. An aggregate without
     * GROUP BY yields one row, so with no matching titles the result is 0 rather than null.
     */
    private BigDecimal getVlrDesdobTotalBaixa(InfoValoresCusto info, BigDecimal codFiltro, Timestamp dtIniFinanceiro, Timestamp dtFimFinanceiro) throws Exception
    {
        BigDecimal result = null;

        // Financial filters are stored under formula type "C".
        DynamicVO formulaVO = (DynamicVO) info.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[]{"C", codFiltro});
        StringBuffer sqlTotalBaixa = new StringBuffer();
        sqlTotalBaixa.append(" SELECT ABS(SUM(Financeiro.VLRDESDOB)) AS VLRDESDOB");

        // CONSIDERARRATEIO switches the source between FINREQRAT and VGFFIN. In both cases the
        // alias is "Financeiro", which is renamed just before execution.
        if (formulaVO.asBoolean("CONSIDERARRATEIO"))
            sqlTotalBaixa.append(" FROM FINREQRAT Financeiro");
        else
            sqlTotalBaixa.append(" FROM VGFFIN Financeiro");

        // Para procurar o filtro "FIXO" mesmo se não tiver informada a fórmula.
        boolean utilizaFiltroCRouNat = false;

        NativeSql totalBaixa = new NativeSql(info.jdbc);
        // The stored FORMULAWEB is preferred. Otherwise the legacy FORMULA is converted on the fly
        // with the "Financeiro." prefix.
        String formula = (StringUtils.getEmptyAsNull(formulaVO.asString("FORMULAWEB")) == null) ? converteFormulaParaWeb(formulaVO.asString("FORMULA"), true) : formulaVO.asString("FORMULAWEB");

        // A "?" means the formula expects a runtime variable. No value can be bound for it here,
        // so the filter is rejected with a registered error.
        if ((formula != null) && (formula.indexOf("?") > -1))
        {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00550", new IllegalArgumentException("Verifique o filtro para calculo CIP (Financeiros): " + formulaVO.asBigDecimal("CODFORM") + " - " + formulaVO.asString("DESCRFORM") +
                    " do produto pois o mesmo não pode conter variáveis!"));
        }

        String criterioFormula = null;
        if (StringUtils.getEmptyAsNull(formula) != null)
        {
            // Must run before the WHERE is appended, because prepararCriteriosSql adds the
            // formula's extra tables to the FROM list that is still open in sqlTotalBaixa.
            criterioFormula = prepararCriteriosSql(sqlTotalBaixa, "ViewFinanceiro", null, formula);
        }
        // Sem data de entrada/saída considera a data de negociação
        sqlTotalBaixa.append(" WHERE ((Financeiro.DTENTSAI IS NULL AND Financeiro.DTNEG BETWEEN :DATINI AND :DATFIM)");
        // A title without DTENTSAI is dated by DTNEG. Otherwise DTENTSAI decides whether it falls
        // between :DATINI and :DATFIM, both bounds inclusive.
        sqlTotalBaixa.append("         OR (Financeiro.DTENTSAI IS NOT NULL AND Financeiro.DTENTSAI BETWEEN :DATINI AND :DATFIM))");
        if (StringUtils.getEmptyAsNull(criterioFormula) != null)
        {
            // The compiled criteria are wrapped in "AND ( … )". Unbalanced parentheses would
            // change how the surrounding date condition combines, so the filter is rejected first.
            if (!StringUtils.isDelimitersBalanced(criterioFormula, '(', ')'))
            {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00551", new MGEModelException("Filtro para calculo CIP (Financeiros): \"" + codFiltro + " - " + formulaVO.asString("DESCRFORM") +
                        "\" com número de parênteses inválidos."));
            }
            sqlTotalBaixa.append(" AND (").append(criterioFormula).append(")");
        }

        // Each table that has FiltroCalculoCusto rows for this formula adds an EXISTS on TSIFOP.
        // The title's result center, nature or company must then appear among the keys listed for
        // the formula.
        if (existeFiltroParaCalculoCusto("TSICUS", codFiltro, "C", info.dwfEntityFacade))
        {
            sqlTotalBaixa.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'C' AND FOP.TABELA = 'TSICUS' " +
                    "AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = Financeiro.CODCENCUS)");
            utilizaFiltroCRouNat = true;
        }
        if (existeFiltroParaCalculoCusto("TGFNAT", codFiltro, "C", info.dwfEntityFacade))
        {
            sqlTotalBaixa.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'C' AND FOP.TABELA = 'TGFNAT' " +
                    "AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = Financeiro.CODNAT)");
            utilizaFiltroCRouNat = true;
        }

        if (existeFiltroParaCalculoCusto("TGFEMP", codFiltro, "C", info.dwfEntityFacade))
        {
            sqlTotalBaixa.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'C' AND FOP.TABELA = 'TGFEMP' " +
                    "AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = Financeiro.CODEMP) ");
            utilizaFiltroCRouNat = true;
        }

        // :CODFORM is bound only when at least one of the EXISTS clauses that reference it was
        // appended.
        if (utilizaFiltroCRouNat)
            totalBaixa.setNamedParameter("CODFORM", codFiltro);

        totalBaixa.setNamedParameter("DATINI", dtIniFinanceiro);
        totalBaixa.setNamedParameter("DATFIM", dtFimFinanceiro);

        try
        {
            // Renames every occurrence of "Financeiro" in the final text to "VGFFIN". This covers
            // the FROM alias and the "Financeiro." column prefixes coming from the formula, while
            // the date parameters stay bound by name.
            ResultSet rsTotalBaixa = totalBaixa.executeQuery(sqlTotalBaixa.toString().replaceAll("Financeiro", "VGFFIN"));
            if (rsTotalBaixa.next())
            {
                // The percentage is divided with the 64-digit context, for example 40 / 100 =
                // 0.40. The product is then rounded to the configured cost decimals.
                result = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsTotalBaixa.getBigDecimal("VLRDESDOB")).multiply(formulaVO.asBigDecimal("INDCUSTO").divide(BigDecimal.valueOf(100), info.mathCtx)),
                        info.paramDecimaisCusto);
            }
            // Closed only on the success path; on failure the wrapper below is thrown.
            rsTotalBaixa.close();

            return result;
        } catch (Exception e)
        {
            // Any failure while running the query is rethrown as a registered error that names the
            // filter code and description, so the screen shows which filter to correct.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00552", new MGEModelException("Filtro para calculo CIP (Financeiros): \"" + codFiltro + " - " + formulaVO.asString("DESCRFORM") + "\" pode ser a causa do erro.\n " + e.getMessage()));
        }
    }


    /**
     * Turns each filter returned by the helper into one "produto" element per tariff, with the
     * previous cost, the new unit cost and the totals and differences. It also updates the running
     * totals on info. tipoCusto chooses which getVlrDesdobTotal* query gives the filter's amount
     * for dtIni..dtFim.
     */
    private void registraCusto(InfoValoresCusto info, List<CalculadorTarifasCIPHelper.FiltroTarifa> filtros, Timestamp dtIni, Timestamp dtFim, CalculadorTarifasCIPHelper.TipoCusto tipoCusto) throws Exception
    {
        // -1 is never a filter code, so the first filter always triggers the amount query.
        // vlrDesdob then survives across iterations and is reused while the filter code does not
        // change.
        BigDecimal codFiltroAnterior = BigDecimal.valueOf(-1);
        BigDecimal vlrDesdob = BigDecimal.ZERO;

        for (CalculadorTarifasCIPHelper.FiltroTarifa filtroTarifa : filtros)
        {
            //Não faz nada se o filtro não possui movimentação/vinculo com um ou mais produtos
            if (filtroTarifa.qtdNeg == null || filtroTarifa.qtdNeg.doubleValue() == 0)
                continue;

            for (CalculadorTarifasCIPHelper.Tarifa tarifa : filtroTarifa.tarifas.values())
            {
                // tarifa.codigo is the primary key of "TarifasCIP", which supplies the product
                // code, description and local-use flag shown on the screen.
                DynamicVO produtoComFiltroVO = (DynamicVO) info.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TarifasCIP", new Object[]{tarifa.codigo});

                Element produto = new Element("produto");
                produto.setAttribute("codProd", produtoComFiltroVO.asBigDecimal("CODPROD").toString());
                produto.setAttribute("descrProd", produtoComFiltroVO.asString("DESCRPROD"));
                produto.setAttribute("usaLocal", produtoComFiltroVO.asString("USALOCAL"));
                produto.setAttribute("codFiltro", filtroTarifa.codigo.toString());
                produto.setAttribute("descFiltro", filtroTarifa.descricao);
                produto.setAttribute("tipForm", filtroTarifa.tipo);

                BigDecimal novoCusto = BigDecimal.ZERO;
                BigDecimal custoAnterior = BigDecimal.ZERO;

                // The absolute value is used, so negative movement quantities still give a
                // positive divisor.
                BigDecimal qtdNegociada = filtroTarifa.qtdNeg.abs();
                // Stays at the zero date, with a previous cost of 0, when the product has no
                // earlier cost record.
                Timestamp dtAtual = new Timestamp(TimeUtils.getZeroDate());

                // The shared, lazily built query already has company and reference date bound.
                // Only CODPROD changes per product.
                NativeSql queCustos = info.getQueCustos();
                queCustos.setNamedParameter("CODPROD", produtoComFiltroVO.asBigDecimal("CODPROD"));
                ResultSet rsCustos = queCustos.executeQuery();
                if (rsCustos.next())
                {
                    dtAtual = rsCustos.getTimestamp("DTATUAL");

                    // Compares by BigDecimal.equals, so tipoCusto must be exactly 1 at scale 0 to
                    // read CUSREP. Other values read CUSGER.
                    if (CUSTO_REPOSICAO.equals(info.tipoCusto))
                        custoAnterior = rsCustos.getBigDecimal("CUSREP");
                    else
                        // CUSTO_GERENCIAL
                        custoAnterior = rsCustos.getBigDecimal("CUSGER");

                    BigDecimal entradaComICMS = rsCustos.getBigDecimal("ENTRADACOMICMS");
                    if (entradaComICMS == null)
                        entradaComICMS = BigDecimal.ZERO;

                    BigDecimal entradaSemICMS = rsCustos.getBigDecimal("ENTRADASEMICMS");
                    if (entradaSemICMS == null)
                        entradaSemICMS = BigDecimal.ZERO;

                    // These current values are echoed as attributes so atualizarCustos can fall
                    // back to them for columns the user leaves unchecked.
                    produto.setAttribute("CUSREP", info.numberFormat.format(rsCustos.getBigDecimal("CUSREP")));
                    produto.setAttribute("CUSGER", info.numberFormat.format(rsCustos.getBigDecimal("CUSGER")));
                    produto.setAttribute("ENTRADACOMICMS", info.numberFormat.format(entradaComICMS));
                    produto.setAttribute("ENTRADASEMICMS", info.numberFormat.format(entradaSemICMS));
                    produto.setAttribute("CUSVARIAVEL", info.numberFormat.format(rsCustos.getBigDecimal("CUSVARIAVEL")));
                    produto.setAttribute("CUSMEDICM", info.numberFormat.format(rsCustos.getBigDecimal("CUSMEDICM")));
                    produto.setAttribute("CUSSEMICM", info.numberFormat.format(rsCustos.getBigDecimal("CUSSEMICM")));
                    produto.setAttribute("CUSMED", info.numberFormat.format(rsCustos.getBigDecimal("CUSMED")));
                }
                rsCustos.close();

                produto.setAttribute("dtAtual", TimeUtils.formataDDMMYYYY(dtAtual));
                produto.setAttribute("custoAnt", info.numberFormat.format(custoAnterior));

                // Queries the filter's total amount only when the filter code differs from the
                // previous one. All tariffs of one filter share a single amount.
                if (filtroTarifa.codigo.intValue() != codFiltroAnterior.intValue())
                {
                    codFiltroAnterior = filtroTarifa.codigo;
                    if (tipoCusto == CalculadorTarifasCIPHelper.TipoCusto.FINANCEIRO)
                        vlrDesdob = getVlrDesdobTotalBaixa(info, filtroTarifa.codigo, dtIni, dtFim);
                    else if (tipoCusto == CalculadorTarifasCIPHelper.TipoCusto.REQUISICAO)
                        vlrDesdob = getVlrDesdobTotalRequisicoes(info, filtroTarifa.codigo, dtIni, dtFim);
                    else if (tipoCusto == CalculadorTarifasCIPHelper.TipoCusto.LANCAMENTO_CONTABIL)
                        vlrDesdob = getVlrDesdobTotalLancamentosContabeis(info, filtroTarifa.codigo, dtIni, dtFim);
                }
                // Unit cost is the filter amount divided by the filter's total negotiated
                // quantity. For example, 1000 / 250 = 4.
                if ((qtdNegociada != null) && (qtdNegociada.doubleValue() > 0))
                    novoCusto = BigDecimalUtil.getValueOrZero(vlrDesdob).divide(qtdNegociada, info.mathCtx);

                produto.setAttribute("custoNovo", info.numberFormat.format(novoCusto));
                // The product's own quantity within the filter. It spreads the unit cost into this
                // product's share.
                BigDecimal qtd = tarifa.qtd;
                produto.setAttribute("qtd", qtd.toString());
                // Only the new total is rounded. For example, new cost 4 × qtd 100 = 400 and
                // previous 3.5 × 100 = 350, giving a difference of 50.
                BigDecimal totalNovo = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(novoCusto).multiply(qtd), info.paramDecimaisCusto);
                BigDecimal totalAnt = BigDecimalUtil.getValueOrZero(custoAnterior).multiply(qtd);
                BigDecimal diferencaTotais = totalNovo.subtract(totalAnt);

                produto.setAttribute("valorFiltro", totalNovo.toString());
                produto.setAttribute("qtdCustoAnt", totalAnt.toString());
                produto.setAttribute("difTotalVlr", diferencaTotais.toString());
                // With no previous total, the percentage is reported as 100 instead of dividing by
                // zero. Otherwise 50 / 350 × 100 rounds to 14.29.
                if (totalAnt.doubleValue() == 0)
                    produto.setAttribute("difPerc", "100");
                else
                {
                    BigDecimal percent = diferencaTotais.divide(totalAnt, new MathContext(64, RoundingMode.HALF_UP));
                    produto.setAttribute("difPerc", BigDecimalUtil.getRounded(percent.multiply(BigDecimalUtil.CEM_VALUE), 2).toString());
                }

                // The running totals live on info, so they keep growing across all filters and
                // across the three calls made by calcularCustos.
                info.totalAnterior = info.totalAnterior.add(totalAnt);
                info.totalFinal = info.totalFinal.add(totalNovo);
                info.totalDiferenca = info.totalDiferenca.add(diferencaTotais);

                info.elementProdutos.addContent(produto);
            }

            // Rewritten after each filter, so the attributes left at the end reflect every filter
            // processed in the request.
            info.elementProdutos.setAttribute("totalFinal", info.totalFinal.toString());
            info.elementProdutos.setAttribute("totalAnt", info.totalAnterior.toString());
            info.elementProdutos.setAttribute("totalDiferenca", info.totalDiferenca.toString());
            // A zero previous total yields "0" for the overall percentage, unlike the per-product
            // case above, which yields "100".
            if (info.totalAnterior.doubleValue() == 0)
                info.elementProdutos.setAttribute("totalDiferencaPorc", "0");
            else
            {
                BigDecimal percent = info.totalDiferenca.divide(info.totalAnterior, info.mathCtx);
                info.elementProdutos.setAttribute("totalDiferencaPorc", BigDecimalUtil.getRounded(percent.multiply(BigDecimalUtil.CEM_VALUE), 2).toString());
            }

            info.possuiTotais = true;
        }
    }


    /**
     * Returns the net value of requisition notes (TIPMOV 'Q') minus returns (TIPMOV 'L')
     * negotiated in the range and matched by requisition filter codFiltro, times INDCUSTO/100,
     * rounded. Unlike the financial total, no absolute value is taken. For example, 3000 in
     * requisitions and 500 in returns with INDCUSTO 100 give 2500.
     */
    private BigDecimal getVlrDesdobTotalRequisicoes(InfoValoresCusto info, BigDecimal codFiltro, Timestamp dtIniRequisicao, Timestamp dtFimRequisicao) throws Exception
    {
        BigDecimal result = null;
        //Requisições (TIPMOV 'Q') menos devoluções (TIPMOV 'L') no período.
        StringBuffer sqlTotalReq = new StringBuffer();
        sqlTotalReq.append(" SELECT SUM(CASE WHEN TIPMOV = 'L' THEN TGFCAB.VLRNOTA * -1 ELSE TGFCAB.VLRNOTA END) AS VLRDESDOB");
        sqlTotalReq.append(" FROM TGFCAB TGFCAB");

        // Requisition filters are stored under formula type "R".
        DynamicVO formulaVO = (DynamicVO) info.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[]{"R", codFiltro});

        NativeSql totalBaixa = new NativeSql(info.jdbc);
        // Falls back to converting the legacy formula with the "CabecalhoNota." prefix, matching
        // the CabecalhoNota instance compiled below.
        String formula = (StringUtils.getEmptyAsNull(formulaVO.asString("FORMULAWEB")) == null) ? converteFormulaParaWeb(formulaVO.asString("FORMULA"), false) : formulaVO.asString("FORMULAWEB");
        if ((formula != null) && (formula.indexOf("?") > -1))
        {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00553", new IllegalArgumentException("Verifique o filtro para calculo CIP (Requisições): " + formulaVO.asBigDecimal("CODFORM") + " - " + formulaVO.asString("DESCRFORM") +
                    " do produto pois o mesmo não pode conter variáveis!"));
        }

        String criterioFormula = null;
        if (StringUtils.getEmptyAsNull(formula) != null)
            criterioFormula = prepararCriteriosSql(sqlTotalReq, "CabecalhoNota", null, formula);

        // Only requisition and return movements are summed, and DTNEG bounds the range
        // inclusively.
        sqlTotalReq.append(" WHERE TIPMOV IN ('Q', 'L')");
        sqlTotalReq.append(" AND (TGFCAB.DTNEG BETWEEN :DATINI AND :DATFIM)");
        if (StringUtils.getEmptyAsNull(criterioFormula) != null)
        {
            if (!StringUtils.isDelimitersBalanced(criterioFormula, '(', ')'))
            {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00554", new MGEModelException("Filtro para calculo CIP (Requisições): \"" + codFiltro + " - " + formulaVO.asString("DESCRFORM") +
                        "\" com número de parênteses inválidos."));
            }
            sqlTotalReq.append(" AND (").append(criterioFormula).append(")");
        }

        boolean utilizaFiltroCRouNat = false;

        // Result center and nature restrictions from TSIFOP apply to requisitions. No company
        // restriction is added here.
        if (existeFiltroParaCalculoCusto("TSICUS", codFiltro, "R", info.dwfEntityFacade))
        {
            sqlTotalReq.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'R' AND FOP.TABELA = 'TSICUS' " +
                    "AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = TGFCAB.CODCENCUS)");
            utilizaFiltroCRouNat = true;
        }
        if (existeFiltroParaCalculoCusto("TGFNAT", codFiltro, "R", info.dwfEntityFacade))
        {
            sqlTotalReq.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'R' AND FOP.TABELA = 'TGFNAT' " +
                    "AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = TGFCAB.CODNAT)");
            utilizaFiltroCRouNat = true;
        }

        // :CODFORM is bound only if an EXISTS clause referencing it was appended.
        if (utilizaFiltroCRouNat)
            totalBaixa.setNamedParameter("CODFORM", codFiltro);

        totalBaixa.setNamedParameter("DATINI", dtIniRequisicao);
        totalBaixa.setNamedParameter("DATFIM", dtFimRequisicao);

        try
        {
            ResultSet rsTotalReq = totalBaixa.executeQuery(sqlTotalReq.toString());
            if (rsTotalReq.next())
            {
                // Same scaling and rounding as the financial total: the net sum times INDCUSTO/100
                // at paramDecimaisCusto.
                result = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsTotalReq.getBigDecimal("VLRDESDOB")).multiply(formulaVO.asBigDecimal("INDCUSTO").divide(BigDecimal.valueOf(100), info.mathCtx)),
                        info.paramDecimaisCusto);
            }

            return result;
        } catch (Exception e)
        {
            // Wraps any query failure with the filter code and description.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00555", new MGEModelException("Filtro para calculo CIP (Requisições): \"" + codFiltro + " - " + formulaVO.asString("DESCRFORM") +
                    "\" pode ser a causa do erro.\n " + e.getMessage()));
        }
    }

    /**
     * Convertendo fórmula do MGE para o WEB.
     * <p>
     * - troca os campos "( :Rótulo: )" pelas colunas de CAMPOS_FILTRO
     * - remove os caracteres #
     * - troca .E. por AND
     * - troca .OU. por OR
     *
     * @param formulaDelphi
     * @param usarCustoPrev
     * @return
     * @throws Exception
     */
    private String converteFormulaParaWeb(String formulaDelphi, boolean usarCustoPrev) throws Exception
    {
        // Rewrites each label written as a colon-delimited name inside "( :…: )" into the prefixed
        // column from CAMPOS_FILTRO. usarCustoPrev true gives the "Financeiro." prefix and false
        // gives "CabecalhoNota.". For example, "( :Cód.Empresa: = 1 ) .E. ( :Origem: = #F# )"
        // becomes "( Financeiro.CODEMP = 1 )  AND  ( Financeiro.ORIGEM = F )". When
        // StringUtils.getEmptyAsNull yields null, the input is returned as given.
        String formulaJava = formulaDelphi;
        if (StringUtils.getEmptyAsNull(formulaJava) != null)
        {
            int lastPosition = 0;

            while (formulaJava.indexOf("( :", lastPosition) != -1)
            {
                // The label runs from the first colon after lastPosition to the next colon.
                // lastPosition is moved past both colons, so the scan always advances, even when
                // the label is not mapped.
                int startPosition = formulaJava.indexOf(":", lastPosition);
                lastPosition = startPosition + 1;
                int finishPosition = formulaJava.indexOf(":", lastPosition);
                lastPosition = finishPosition + 1;

                String strFieldDelphi = formulaJava.substring(startPosition + 1, finishPosition).trim();
                String fieldJava = CAMPOS_FILTRO.get(strFieldDelphi);
                if (fieldJava != null)
                {
                    // Replaces the whole colon-delimited label, colons included, with the prefixed
                    // column name. The surrounding parentheses stay in the text.
                    formulaJava = StringUtils.replaceString(formulaJava, formulaJava.substring(startPosition, finishPosition + 1).trim(),
                            ((usarCustoPrev) ? "Financeiro." : "CabecalhoNota.") + fieldJava);
                }
            }

            // Removendo os delimitadores #.
            formulaJava = formulaJava.replaceAll("#", "");
            // Dots are escaped because replaceAll takes a regular expression, so only the literal
            // ".E." and ".OU." tokens are replaced. The added spaces keep the keywords separate
            // from the operands next to them.
            formulaJava = formulaJava.replaceAll("\\.E\\.", " AND ");
            formulaJava = formulaJava.replaceAll("\\.OU\\.", " OR ");
        }
        return formulaJava;
    }

    /**
     * Método para validar existência do filtro de custo.
     *
     * @param tabela
     * @param codFiltro
     * @param tipForm
     * @param dwfEntityFacade
     * @return
     * @throws Exception
     */
    private boolean existeFiltroParaCalculoCusto(String tabela, BigDecimal codFiltro, String tipForm, EntityFacade dwfEntityFacade) throws Exception
    {
        // Looks for any FiltroCalculoCusto row for this table, formula code and formula type.
        // Callers use the answer to decide whether to add the matching TSIFOP EXISTS restriction.
        Collection filtros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FiltroCalculoCusto", " this.TABELA  = ? AND this.CODFORM =? AND this.TIPFORM = ?", new Object[]{tabela, codFiltro, tipForm}));
        return (!filtros.isEmpty());
    }

    /**
     * No resources are kept between calls, so activation, passivation and removal have nothing to
     * do.
     */
    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        // Stored so throwExceptionRollingBack can mark the current transaction rollback-only.
        this.context = ctx;
    }

    /**
     * Depends on setSessionContext having run. Rollback is marked before rethrowing, so the caller
     * still receives the MGEModelException form of the error.
     */
    private void throwExceptionRollingBack(Throwable e) throws MGEModelException
    {
        this.context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Per-request state for calcularCustos: query inputs, number formatting and precision, lazily
     * built queries, and the totals and "produtos" element that registraCusto fills across all
     * cost types.
     */
    private class InfoValoresCusto
    {
        NumberFormat numberFormat;

        BigDecimal totalFinal;
        BigDecimal totalAnterior;
        BigDecimal totalDiferenca;

        /**
         * Root element of the response. Product rows are appended to it, and the overall totals
         * are written on it as attributes.
         */
        Element elementProdutos;
        boolean possuiTotais;

        BigDecimal codEmp;
        Timestamp dtIniProd;
        Timestamp dtFimProd;
        BigDecimal tipoCusto;
        BigDecimal tipAtualizCusto;

        /**
         * Rounding scale for cost amounts. It stays at 6 unless usarCustoDec takes it from
         * "com.decimais.custo".
         */
        int paramDecimaisCusto = 6;

        NativeSql queCustos;
        NativeSql queProdQtdNegociados;

        EntityFacade dwfEntityFacade;
        JdbcWrapper jdbc;
        MathContext mathCtx;

        public InfoValoresCusto(BigDecimal codEmp, Timestamp dtIniProd, Timestamp dtFimProd, BigDecimal tipoCusto, boolean usarCustoDec, JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal tipAtualizCusto) throws Exception
        {
            this.codEmp = codEmp;
            this.dtIniProd = dtIniProd;
            this.dtFimProd = dtFimProd;
            this.tipoCusto = tipoCusto;
            this.tipAtualizCusto = tipAtualizCusto;

            this.totalFinal = BigDecimal.ZERO;
            this.totalAnterior = BigDecimal.ZERO;
            this.totalDiferenca = BigDecimal.ZERO;

            this.elementProdutos = new Element("produtos");

            this.dwfEntityFacade = dwfEntityFacade;
            this.jdbc = jdbc;

            // The parameter is cast to BigDecimal and truncated to int, so it must be set as a
            // number when usarCustoDec is requested.
            if (usarCustoDec)
                this.paramDecimaisCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();

            // Builds a DecimalFormat pattern with exactly paramDecimaisCusto fixed decimals. For
            // example, 2 gives "#,##0.00" and 0 gives "#,##0" with no decimal point. Separators
            // follow the default locale.
            String stringFormat = "#,##0";

            if (this.paramDecimaisCusto > 0)
                stringFormat = stringFormat + ".";

            for (int x = 0; x < this.paramDecimaisCusto; x++)
                stringFormat = stringFormat + "0";
            this.numberFormat = new DecimalFormat(stringFormat);

            // 64 significant digits with HALF_UP keeps the divisions used for unit costs and
            // percentages from failing on non-terminating results such as 1 / 3.
            mathCtx = new MathContext(64, RoundingMode.HALF_UP);
        }

        /**
         * Built once per request and then reused with prepared statements. It returns the latest
         * TGFCUS row for the product and company strictly before the reference date. The reference
         * is dtIniProd when tipAtualizCusto is 1 and dtFimProd otherwise, so a cost dated on the
         * start day itself is not picked for "Entrada".
         */
        public NativeSql getQueCustos()
        {
            if (this.queCustos == null)
            {
                Timestamp dtAtual;

                if (tipAtualizCusto.intValue() == 1) // Entrada
                {
                    dtAtual = dtIniProd;
                } else
                {
                    dtAtual = dtFimProd;
                }

                this.queCustos = new NativeSql(this.jdbc);
                queCustos.appendSql(" SELECT * FROM TGFCUS CUS");
                queCustos.appendSql(" WHERE CUS.CODPROD = :CODPROD ");
                queCustos.appendSql("  AND CUS.CODEMP = :CODEMP ");
                queCustos.appendSql(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL) ");
                queCustos.appendSql("						FROM TGFCUS CN  ");
                queCustos.appendSql("						WHERE CN.CODPROD = CUS.CODPROD ");
                queCustos.appendSql(" 						AND CN.CODEMP = CUS.CODEMP   AND CN.DTATUAL < :DTATUAL)");

                // Statement reuse plus binding company and date once means later callers only need
                // to set CODPROD before each executeQuery.
                this.queCustos.setReuseStatements(true);
                queCustos.setNamedParameter("CODEMP", codEmp);
                queCustos.setNamedParameter("DTATUAL", dtAtual);
            }
            return this.queCustos;
        }

        /**
         * Lazily loads the SQL text from the "queProdQtdNeg.sql" resource next to this class and
         * keeps it for reuse within the request.
         */
        public NativeSql getQueProdQtdNegociados() throws Exception
        {
            if (this.queProdQtdNegociados == null)
            {
                this.queProdQtdNegociados = new NativeSql(this.jdbc);
                this.queProdQtdNegociados.loadSql(getClass(), "queProdQtdNeg.sql");
                this.queProdQtdNegociados.setReuseStatements(true);
            }
            return this.queProdQtdNegociados;
        }
    }

    /**
     * Compiles a web formula against the DAO of the given entity instance. It appends each
     * additional table the compiled finder needs to sqlBuff as ", table alias", and returns the
     * WHERE text, or null when empty. sqlBuff must still end in its FROM list when this is called,
     * because the tables are appended as more comma-separated FROM entries. aliases, when given,
     * make the compiled criteria use aliases the caller already joins, such as PLA.
     */
    private String prepararCriteriosSql(StringBuffer sqlBuff, String instance, Map<String, String> aliases, String formula) throws Exception
    {
        String criterioFormula = null;

        EntityDAO viewFinDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(instance);
        CriteriaCompiler criteriaCompiler = new CriteriaCompiler(viewFinDAO, formula);
        if (aliases != null)
            criteriaCompiler.putManualAlias(aliases);
        // Compilation must happen before buildFinder, which reads the compiled criteria to produce
        // the WHERE text and the extra tables.
        criteriaCompiler.compile();
        FinderWrapper japeFinder = criteriaCompiler.buildFinder(null, null);
        Map addTables = japeFinder.getAdditionalTables();

        if (addTables != null)
        {
            Iterator ite = addTables.entrySet().iterator();
            while (ite.hasNext())
            {
                Map.Entry entry = (Map.Entry) ite.next();
                sqlBuff.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
            }
        }

        criterioFormula = StringUtils.getEmptyAsNull(japeFinder.getWhere());
        return criterioFormula;
    }

    /**
     * Returns the net total of accounting entries for filter codFiltro with REFERENCIA in
     * dtIni..dtFim inclusive. Entries with TIPLANC 'R' count as positive and all others as
     * negative. The total is then multiplied by INDCUSTO/100 and rounded. For example, 800 in 'R'
     * entries and 300 in others with INDCUSTO 50 give 250.
     */
    private BigDecimal getVlrDesdobTotalLancamentosContabeis(InfoValoresCusto info, BigDecimal codFiltro, Timestamp dtIni, Timestamp dtFim) throws Exception
    {
        DynamicVO formulaVO = (DynamicVO) info.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[]{"L", codFiltro});

        // Accounting filters are stored under formula type "L". Legacy formulas are converted with
        // the "CabecalhoNota." prefix before being compiled against the "Lancamento" instance.
        String formula = (StringUtils.getEmptyAsNull(formulaVO.asString("FORMULAWEB")) == null) ? converteFormulaParaWeb(formulaVO.asString("FORMULA"), false) : formulaVO.asString("FORMULAWEB");
        if ((formula != null) && (formula.indexOf("?") > -1))
        {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00556", new IllegalArgumentException(
                    "Verifique o filtro para calculo CIP (Lanç. Contábeis): " + formulaVO.asBigDecimal("CODFORM") + " - " + formulaVO.asString("DESCRFORM") +
                            " do produto pois o mesmo não pode conter variáveis!"));
        }

        BigDecimal result = null;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT SUM( ");
        sql.append(" 			(CASE ");
        sql.append("				WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ");
        sql.append("				ELSE (TCBLAN.VLRLANC * -1) ");
        sql.append("			END)) AS VLRDESDOB ");
        // The plan of accounts is joined as PLA, which lets formulas and the alias map below refer
        // to account fields.
        sql.append(" FROM TCBLAN, TCBPLA PLA");

        String criterioFormula = null;
        if (StringUtils.getEmptyAsNull(formula) != null)
        {
            Map<String, String> aliases = new HashMap<String, String>();
            // Maps the PlanoConta reference in the formula to the PLA alias already present in the
            // FROM list, so no second copy of the table is added.
            aliases.put("PlanoConta", "PLA");
            criterioFormula = prepararCriteriosSql(sql, "Lancamento", aliases, formula);
        }

        sql.append(" WHERE TCBLAN.REFERENCIA >= :DTINI AND TCBLAN.REFERENCIA <= :DTFIN");
        // The join condition is placed right after the date range, so it always precedes any
        // formula criteria.
        sql.append(" AND TCBLAN.CODCTACTB = PLA.CODCTACTB");

        if (StringUtils.getEmptyAsNull(criterioFormula) != null)
        {
            if (!StringUtils.isDelimitersBalanced(criterioFormula, '(', ')'))
            {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00557",
                        new MGEModelException("Filtro para calculo CIP (Lanç. Contábeis): \"" + codFiltro + " - " + formulaVO.asString("DESCRFORM") +
                                "\" com número de parênteses inválidos."));
            }
            sql.append(" AND (").append(criterioFormula).append(")");
        }

        boolean usaCodForm = false;

        if (existeFiltroParaCalculoCusto("TSICUS", codFiltro, "L", info.dwfEntityFacade))
        {
            sql.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'L' AND FOP.TABELA = 'TSICUS' AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = TCBLAN.CODCENCUS)");
            usaCodForm = true;
        }
        if (existeFiltroParaCalculoCusto("TCSPRJ", codFiltro, "L", info.dwfEntityFacade))
        {
            sql.append(" AND EXISTS (SELECT 1 FROM TSIFOP FOP WHERE FOP.TIPFORM = 'L' AND FOP.TABELA = 'TCSPRJ' AND FOP.CODFORM = :CODFORM AND FOP.CODCHAVE = TCBLAN.CODPROJ)");
            usaCodForm = true;
        }
        // The account filter matches TSIFOP keys by account and company. Its TIPLANCPLA must be
        // 'A' or equal the entry's TIPLANC.
        if (existeFiltroParaCalculoCusto("TCBPLA", codFiltro, "L", info.dwfEntityFacade))
        {
            sql.append(" AND EXISTS (");
            sql.append(" 		SELECT 1 ");
            sql.append(" 		FROM TSIFOP FOP ");
            sql.append(" 		WHERE FOP.TIPFORM = 'L' ");
            sql.append(" 		AND FOP.TABELA = 'TCBPLA' ");
            sql.append(" 		AND FOP.CODFORM = :CODFORM ");
            sql.append(" 		AND FOP.CODCHAVE = TCBLAN.CODCTACTB ");
            sql.append(" 		AND (FOP.TIPLANCPLA = 'A' OR FOP.TIPLANCPLA = TCBLAN.TIPLANC) ");
            sql.append(" 		AND FOP.CODEMPPLA = TCBLAN.CODEMP ");
            sql.append(" )");
            usaCodForm = true;
        }

        NativeSql query = new NativeSql(info.jdbc);
        // CODFORM is bound only when at least one of the three EXISTS clauses that use it was
        // appended.
        if (usaCodForm)
        {
            query.setNamedParameter("CODFORM", codFiltro);
        }
        query.setNamedParameter("DTINI", dtIni);
        query.setNamedParameter("DTFIN", dtFim);

        try
        {
            ResultSet rset = query.executeQuery(sql.toString());
            if (rset.next())
            {
                // Same scaling as the other totals: the net sum times INDCUSTO/100, rounded to
                // paramDecimaisCusto.
                result = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB")).multiply(formulaVO.asBigDecimal("INDCUSTO").divide(BigDecimal.valueOf(100), info.mathCtx)),
                        info.paramDecimaisCusto);
            }
            return result;
        } catch (Exception e)
        {
            // Wraps any query failure with the filter code and description, so the screen points
            // at the formula to review.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00558", new MGEModelException("Filtro para calculo CIP (Lanç. Contábeis): \"" + codFiltro + " - " + formulaVO.asString("DESCRFORM") +
                    "\" pode ser a causa do erro.\n " + e.getMessage()));
        }
    }
}
