/*
 * Builds a PDF ranking of business partners by movement totals, comparing a current period of up
 * to twelve months with an earlier period. Request attributes are read from an XML element,
 * checked, and turned into named parameters and text substitutions for SQL loaded from class-path
 * resources. An optional user filter is compiled through the entity framework and spliced into
 * those queries. A nested JRDataSource walks the ranked partners and runs per-partner queries for
 * monthly values, the earlier-period total and optional product groups. The month layout and the
 * loaded queries are kept in instance fields between the setup steps and the data source.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.report.JasperFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.jdom.Element;

/**
 * Holds per-request state (loaded queries, month layout) in instance fields, so one instance
 * serves one report at a time; the compiled report object is shared through the servlet context.
 */
public class MaioresMenoresParceirosHelper {

    /**
     * Query objects keyed by the QUERY_MMS_* names; refilled by inicializaQueries on every report,
     * so earlier edits to the SQL do not carry over.
     */
    private Map<String, Query> querysPorNome;
    private static final String QUERY_MMS_ACUM_ANT = "queMMSAcumAnt";
    private static final String QUERY_MMS_ACUM = "queMMSAcum";
    private static final String QUERY_MMS_GRUPO = "queMMSGrupo";
    private static final String QUERY_MMS_EMPRESA = "queMMSEmpresa";
    private static final String QUERY_MMS_PARC = "queMMSParc";
    private static final String QUERY_MMS_VENDEDOR = "queMMSVendedor";
    private static final String REPORT_FILE_NAME = "MaioresMenoresParceiros.jrxml";
    /**
     * Index 0 is an empty label, used for report columns past the end of a period shorter than
     * twelve months, whose month number stays 0.
     */
    private static final String[] MESES_ANO = { "", "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez" };
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    /**
     * Selects which error message validarNumerosMeses raises.
     */
    private static final int VALIDA_PER_ATU = 0;
    private static final int VALIDA_PER_ANT = 1;

    /**
     * Value of the tipoSelecao attribute that orders partners by descending total; any other value
     * gives ascending order.
     */
    private static final String TIPO_SELECAO_MAIORES = "M";
    private static final String TIPO_SELECAO_MENORES = "N";

    /**
     * 64 significant digits with HALF_UP, used only for the division in the EVOLUCAO field.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Position 1..12 holds the calendar month shown in report column MES_n; set in
     * buildParametrosRelatorio and read by MMSDataSource.next, so it must be filled before the
     * data source is iterated.
     */
    private Integer[] mesesPeriodoAtual;

    /**
     * Used both to cache the JasperFacade and to resolve the report's real path.
     */
    private ServletContext servletContext;

    public MaioresMenoresParceirosHelper(ServletContext servletContext) throws Exception {
        querysPorNome = new HashMap<String, Query>();
        this.servletContext = servletContext;
    }

    /**
     * Reads the period, company, vendor, partner-count, group and selection attributes, rejects
     * invalid periods, compiles the optional filter, prepares the queries and report parameters,
     * then fills the report. The session is opened before any query runs, and every SKError thrown
     * here stops the report before the data source exists.
     */
    public byte[] getPdfRelatorio(Element params, JdbcWrapper jdbcWrapper) throws Exception {

        if (jdbcWrapper == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00562", new IllegalArgumentException("Erro interno " + this.getClass().getName() + ": JdbcWrapper não informado."));
        }

        if (params == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00563", new IllegalArgumentException("Erro interno " + this.getClass().getName() + ": params não informado."));
        }

        // Opened before the filter compilation and the label queries, which run through this
        // wrapper.
        jdbcWrapper.openSession();
        int mesAntIni = XMLUtils.getAttributeAsBigDecimal(params, "mesAntIni").intValue();
        int anoAntIni = XMLUtils.getAttributeAsBigDecimal(params, "anoAntIni").intValue();

        int mesAntFin = XMLUtils.getAttributeAsBigDecimal(params, "mesAntFin").intValue();
        int anoAntFin = XMLUtils.getAttributeAsBigDecimal(params, "anoAntFin").intValue();

        int mesIni = XMLUtils.getAttributeAsBigDecimal(params, "mesIni").intValue();
        int anoIni = XMLUtils.getAttributeAsBigDecimal(params, "anoIni").intValue();
        int mesFin = XMLUtils.getAttributeAsBigDecimal(params, "mesFin").intValue();
        int anoFin = XMLUtils.getAttributeAsBigDecimal(params, "anoFin").intValue();

        // When the all-companies flag is set, codEmp is forced to 0, which later selects the
        // "Todas Empresas" label instead of a lookup.
        boolean todasEmpresas = XMLUtils.getAttributeAsBoolean(params, "todasEmpresas");
        BigDecimal codEmp = todasEmpresas ? BigDecimalUtil.ZERO_VALUE : BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "codEmp"));

        boolean todosVendedores = XMLUtils.getAttributeAsBoolean(params, "todosVendedores");
        BigDecimal codVend = todosVendedores ? BigDecimalUtil.ZERO_VALUE : BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "codVend"));

        // A missing attribute becomes 0, which MMSDataSource treats as no limit on partners.
        int qtdeParceiros = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "qtdeParceiros")).intValue();

        Boolean imprimeGrupos = XMLUtils.getAttributeAsBoolean(params, "imprimeGrupos");
        String tipoSelecao = XMLUtils.getAttributeAsString(params, "tipoSelecao");
        // Throws when the grupos element has no children, so at least one group always reaches the
        // SQL IN list.
        List<String> grupoTops = getGruposTop(params);

        Timestamp dataIni = TimeUtils.buildData(1, mesIni, anoIni);
        // The end date is the end of the final month, so the whole month is inside the range.
        Timestamp dataFin = buildDataFin(mesFin, anoFin);

        // Example: 03/2024 to 01/2024 gives a start after the end and is rejected here, before the
        // length check.
        if (dataIni.after(dataFin)) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00564", new Exception("Período Atual inválido."));
        }

        // Length is checked only after ordering, so a negative span never reaches the twelve-month
        // rule.
        validarNumerosMeses(mesIni, mesFin, anoIni, anoFin, VALIDA_PER_ATU);

        Timestamp dataAntIni = TimeUtils.buildData(1, mesAntIni, anoAntIni);
        Timestamp dataAntFin = buildDataFin(mesAntFin, anoAntFin);

        if (dataAntIni.after(dataAntFin)) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00565", new Exception("Período Anterior inválido."));
        }

        validarNumerosMeses(mesAntIni, mesAntFin, anoAntIni, anoAntFin, VALIDA_PER_ANT);

        ParametrosFiltroQuery parametrosFiltroQuery = new ParametrosFiltroQuery();
        // With no filtro child, the ParametrosFiltroQuery keeps null fields and prepareQuerySql
        // adds no filter.
        processaFiltros(dwfEntityFacade, params.getChild("filtro"), parametrosFiltroQuery);

        // The group-print flag is stored under the key imprimiGrupos, which is the key read back
        // on the next lines.
        Map<String, Object> parametros = buildMapParametros(codEmp, codVend, dataIni, dataFin, dataAntIni, dataAntFin, grupoTops, tipoSelecao, imprimeGrupos);
        // Must run before buildPdfRelatorio because it loads the queries and fills
        // mesesPeriodoAtual, both used by the data source.
        Map<String, Object> parametrosRelatorio = buildParametrosRelatorio(dwfEntityFacade, jdbcWrapper, parametrosFiltroQuery, parametros);
        return buildPdfRelatorio(parametrosRelatorio, jdbcWrapper, (Boolean)parametros.get("imprimiGrupos"), qtdeParceiros);
    }

    /**
     * Collects the request values under the keys read by setQueriesNamedParameters,
     * replaceInQueries and buildParametrosRelatorio; the current period uses dtIni/dtFin and the
     * earlier one dataAntIni/dataAntFin.
     */
    private Map<String, Object> buildMapParametros(BigDecimal codEmp, BigDecimal codVend, Timestamp dataIni, Timestamp dataFin, Timestamp dataAntIni, Timestamp dataAntFin, List<String> grupoTops,
        String tipoSelecao, boolean imprimeGrupos) {

        Map<String, Object> parametros = new HashMap<String, Object>();
        parametros.put("dtIni", dataIni);
        parametros.put("dtFin", dataFin);
        parametros.put("codEmp", codEmp);

        parametros.put("dataAntIni", dataAntIni);
        parametros.put("dataAntFin", dataAntFin);
        parametros.put("codVend", codVend);
        parametros.put("grupoTops", grupoTops);
        parametros.put("tipoSelecao", tipoSelecao);
        parametros.put("imprimiGrupos", imprimeGrupos);
        return parametros;
    }

    /**
     * Each child of grupos contributes its text content, in document order, to the IN list built
     * by buildGrupoTops.
     */
    private List<String> getGruposTop(Element params) throws Exception {
        Element gruposTopsElem = params.getChild("grupos");
        List<String> grupoTops = new ArrayList<String>();
        if (gruposTopsElem.getChildren().size() > 0) {
            for (Object grupo : gruposTopsElem.getChildren()) {
                grupoTops.add((XMLUtils.getContentAsString((Element)grupo)));
            }
            return grupoTops;
        } else {
            throw SKError.registry(TSLevel.ERROR, "COM_E00566", new Exception("É obrigatória a escolha de pelo menos um Grupo."));
        }
    }

    /**
     * Opening the data source runs the main ranking query before the report is filled, so query
     * errors surface here rather than during fill.
     */
    private byte[] buildPdfRelatorio(Map<String, Object> parametrosRelatorio, JdbcWrapper jdbc, boolean imprimiGrupoProd, int qtdeParceiros) throws Exception {
        MMSDataSource mmsDataSource = new MMSDataSource(jdbc, imprimiGrupoProd, qtdeParceiros);
        mmsDataSource.open();
        // The same map object that the data source keeps updating is passed, so its SUM_ entries
        // grow while the report reads rows.
        parametrosRelatorio.put("MAP_TOTAIS", mmsDataSource.getSomaCamposCalculados());
        parametrosRelatorio.put("IMPRIMI_GRUPO_PROD", imprimiGrupoProd);
        return getJasperFacade().buildPdf(parametrosRelatorio, null, mmsDataSource);
    }

    /**
     * The facade is created once and cached as a servlet-context attribute keyed by this class
     * name; later calls in the same context reuse it.
     */
    private JasperFacade getJasperFacade() throws Exception {
        JasperFacade jasperFacade = (JasperFacade)servletContext.getAttribute(this.getClass().getName());
        if (jasperFacade == null) {
            // The base path passed is the web application's real path for the file-separator root.
            jasperFacade = new JasperFacade(servletContext.getRealPath(System.getProperty("file.separator")), null);
            // The .jrxml is located next to this class on the class path.
            URL urlReport = this.getClass().getResource(REPORT_FILE_NAME);
            File fileReport = new File(urlReport.getFile());
            jasperFacade.setMainReportUrl(urlReport);
            jasperFacade.setMainReportFile(fileReport);
            servletContext.setAttribute(this.getClass().getName(), jasperFacade);
        }
        return jasperFacade;
    }

    /**
     * Prepares the SQL and produces the labels, formatted dates and month-name map used as report
     * parameters.
     */
    private Map<String, Object> buildParametrosRelatorio(EntityFacade entityFacade, JdbcWrapper jdbcWrapper, ParametrosFiltroQuery parametrosFiltroQuery, Map<String, Object> parametros)
        throws Exception {

        // Loading must come first; the next two steps fetch the queries from querysPorNome and
        // would find nothing otherwise.
        inicializaQueries(parametrosFiltroQuery);
        setQueriesNamedParameters(parametros);
        // Text placeholders are replaced after the named parameters are set; both act on the
        // freshly loaded SQL.
        replaceInQueries(parametros);

        Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();

        //Este parâmetro será utilizado para retornar o label de qual tipo (Cliente ou Fornecedor) será o relátório.
        String selecaoRelatorio = parametros.get("tipoSelecao").equals(TIPO_SELECAO_MAIORES) ? "Maiores" : "Menores";

        // The group list is quoted by buildGrupoTops; a count above 0 means at least one chosen
        // group contains a top with TIPMOV V, P or D.
        String queryCliForn = "SELECT COUNT(*) FROM TGFTOP WHERE TIPMOV IN ('V','P','D') AND GRUPO IN " + buildGrupoTops(((List<String>)parametros.get("grupoTops")));

        ResultSet rsetCliForn = new NativeSql(jdbcWrapper).executeQuery(queryCliForn);

        // An empty result or a zero count both fall to the Fornecedores label.
        if (rsetCliForn.next() && rsetCliForn.getInt(1) > 0) {
            parametrosRelatorio.put("LAB_TIPO_SELECAO_RELATORIO", selecaoRelatorio + " Clientes");
        } else {
            parametrosRelatorio.put("LAB_TIPO_SELECAO_RELATORIO", selecaoRelatorio + " Fornecedores");
        }

        BigDecimal codEmp = (BigDecimal)parametros.get("codEmp");
        // Only a non-zero company code triggers the name lookup; if that lookup finds no row,
        // LAB_EMPRESA is left unset.
        if (codEmp.intValue() != 0) {
            ResultSet rsetEmpresa = buildNativeSql(QUERY_MMS_EMPRESA, jdbcWrapper).executeQuery();
            if (rsetEmpresa.next()) {
                parametrosRelatorio.put("LAB_EMPRESA", rsetEmpresa.getString("NOMEFANTASIA"));
            }
        } else {
            parametrosRelatorio.put("LAB_EMPRESA", "Todas Empresas");
        }

        // Dates are formatted as day/month/year for display only; the queries keep the Timestamp
        // values.
        parametrosRelatorio.put("DT_INI", TimeUtils.formataDDMMYYYY(parametros.get("dtIni")));
        parametrosRelatorio.put("DT_FIN", TimeUtils.formataDDMMYYYY(parametros.get("dtFin")));
        parametrosRelatorio.put("DT_INI_ANT", TimeUtils.formataDDMMYYYY(parametros.get("dataAntIni")));
        parametrosRelatorio.put("DT_FIN_ANT", TimeUtils.formataDDMMYYYY(parametros.get("dataAntFin")));

        BigDecimal codVend = (BigDecimal)parametros.get("codVend");
        // Unlike the company lookup, a missing vendor row is an error rather than an absent label.
        if (codVend.intValue() != 0) {
            ResultSet rsetVendedor = buildNativeSql(QUERY_MMS_VENDEDOR, jdbcWrapper).executeQuery();
            if (rsetVendedor.next()) {
                parametrosRelatorio.put("LAB_VENDEDORES", rsetVendedor.getString("APELIDO"));
            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00567", new IllegalArgumentException("Nenhum parceiro possui este vendedor configurado como preferencial."));
            }
        } else {
            parametrosRelatorio.put("LAB_VENDEDORES", "Todos Vendedores");
        }

        Map<Integer, String> nomeMesesPeriodoAtual = new HashMap<Integer, String>();
        // Example: 11/2023 to 02/2024 gives positions 1..4 = 11, 12, 1, 2, so the map holds Nov,
        // Dez, Jan, Fev then eight empty labels.
        mesesPeriodoAtual = getMesesPeriodoAtual((Timestamp)parametros.get("dtIni"), (Timestamp)parametros.get("dtFin"));
        for (int i = 1; i <= 12; i++) {
            nomeMesesPeriodoAtual.put(i, MESES_ANO[mesesPeriodoAtual[i].intValue()]);
        }

        parametrosRelatorio.put("MAP_NOME_MESES", nomeMesesPeriodoAtual);
        parametrosRelatorio.put("IMPRIMI_GRUPO", parametros.get("imprimiGrupos"));
        return parametrosRelatorio;
    }

    /**
     * Returns a 13-slot array with slot 0 unused; slots 1..n hold consecutive month numbers from
     * the start month, and the rest stay 0. Relies on the span being at most twelve months, which
     * validarNumerosMeses enforces.
     */
    private Integer[] getMesesPeriodoAtual(Timestamp dataIni, Timestamp dataFin) {
        Integer[] meses = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Calendar cal = new GregorianCalendar();

        cal.setTime(dataIni);
        int mesIni = cal.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so one is added to get 1..12.
        mesIni++;
        cal.setTime(dataFin);
        int mesFin = cal.get(Calendar.MONTH);
        mesFin++;

        // When the end month is numerically before the start month, the period crosses a year end
        // and the end is shifted by 12; for example, start 11 and end 2 give an end reference of
        // 14.
        int mesFinRef = 0;
        // determinar se é um periodo cruzado
        if (mesFin < mesIni)
            mesFinRef = mesFin + 12;
        else
            mesFinRef = mesFin;

        // gerar a lista dos meses do periodo atual
        int j = 1;
        // Values above 12 wrap back, so 13 and 14 become 1 and 2.
        for (int i = mesIni; i <= mesFinRef; i++) {
            meses[j++] = i > 12 ? i - 12 : i;
        }

        return meses;
    }

    /**
     * Produces a parenthesized, comma-separated list of SQL string literals; for example, the
     * values V and O'X become ('V','O''X').
     */
    private String buildGrupoTops(List<String> grupoTops) {
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        Iterator<String> ite = grupoTops.iterator();
        while (ite.hasNext()) {
            String grupoTop = ite.next();
            // An empty entry is written as a single-space literal instead of an empty literal.
            if (StringUtils.isEmpty(grupoTop)) {
                grupoTop = " ";
            }
            // aspas simples duplicadas para o valor nao encerrar o literal SQL
            buf.append("'" + grupoTop.replace("'", "''") + "'");
            // A comma is written only between items, so there is no trailing comma.
            if (ite.hasNext()) {
                buf.append(',');
            }
        }
        buf.append(")");
        return buf.toString();
    }

    private void replaceInQueries(Map<String, Object> parametros) {
        String grupoTops = "AND MMS.GRUPO IN " + buildGrupoTops(((List<String>)parametros.get("grupoTops")));
        Query queryParc = querysPorNome.get(QUERY_MMS_PARC);
        queryParc.replaceInSql("/*TIPMOV*/", grupoTops);

        Query queryGrupo = querysPorNome.get(QUERY_MMS_GRUPO);
        queryGrupo.replaceInSql("/*TIPMOV*/", grupoTops);

        Query queryAcumAnt = querysPorNome.get(QUERY_MMS_ACUM_ANT);
        queryAcumAnt.replaceInSql("/*TIPMOV*/", grupoTops);

        Query queryAcum = querysPorNome.get(QUERY_MMS_ACUM);
        queryAcum.replaceInSql("/*TIPMOV*/", grupoTops);
        String tipoSelecaoRelatorio = (String)parametros.get("tipoSelecao");
        // ORDER BY 2 sorts on the second select column; descending puts the largest totals first
        // for the M selection, with partner code and name breaking ties.
        if (tipoSelecaoRelatorio.equals(TIPO_SELECAO_MAIORES)) {
            queryAcum.replaceInSql("/* ORDENACAO */", "ORDER BY 2 DESC,MMS.CODPARC,PAR.RAZAOSOCIAL");
        } else {
            queryAcum.replaceInSql("/* ORDENACAO */", "ORDER BY 2,MMS.CODPARC,PAR.RAZAOSOCIAL");
        }
    }

    /**
     * The ranking, monthly and group queries get the current period; the earlier-period query gets
     * dataAntIni/dataAntFin with the same company and vendor. CODPARC is not set here;
     * MMSDataSource.next sets it per partner.
     */
    private void setQueriesNamedParameters(Map<String, Object> parametros) throws Exception {
        Query queryAcum = querysPorNome.get(QUERY_MMS_ACUM);
        queryAcum.namedParameters.put("DTINI", parametros.get("dtIni"));
        queryAcum.namedParameters.put("DTFIM", parametros.get("dtFin"));
        queryAcum.namedParameters.put("CODEMP", parametros.get("codEmp"));
        queryAcum.namedParameters.put("CODVEND", parametros.get("codVend"));

        Query queryEmpresa = querysPorNome.get(QUERY_MMS_EMPRESA);
        queryEmpresa.namedParameters.put("CODEMP", parametros.get("codEmp"));

        Query queryVendedor = querysPorNome.get(QUERY_MMS_VENDEDOR);
        queryVendedor.namedParameters.put("CODVEND", parametros.get("codVend"));

        Query queryAcumAnt = querysPorNome.get(QUERY_MMS_ACUM_ANT);
        queryAcumAnt.namedParameters.put("DTINI", parametros.get("dataAntIni"));
        queryAcumAnt.namedParameters.put("DTFIM", parametros.get("dataAntFin"));
        queryAcumAnt.namedParameters.put("CODEMP", parametros.get("codEmp"));
        queryAcumAnt.namedParameters.put("CODVEND", parametros.get("codVend"));

        Query queryAcumParc = querysPorNome.get(QUERY_MMS_PARC);
        queryAcumParc.namedParameters.put("DTINI", parametros.get("dtIni"));
        queryAcumParc.namedParameters.put("DTFIM", parametros.get("dtFin"));
        queryAcumParc.namedParameters.put("CODEMP", parametros.get("codEmp"));
        queryAcumParc.namedParameters.put("CODVEND", parametros.get("codVend"));

        Query queryGrupo = querysPorNome.get(QUERY_MMS_GRUPO);
        queryGrupo.namedParameters.put("DTINI", parametros.get("dtIni"));
        queryGrupo.namedParameters.put("DTFIM", parametros.get("dtFin"));
        queryGrupo.namedParameters.put("CODEMP", parametros.get("codEmp"));
        queryGrupo.namedParameters.put("CODVEND", parametros.get("codVend"));
    }

    /**
     * Compiles the user filter against the MovimentoMensalSintetico entity and stores the
     * resulting WHERE text, its bound values and any extra tables in the given holder. When there
     * is no filtro or no expression element, the holder is left with null fields.
     */
    private void processaFiltros(EntityFacade entityFacade, Element filtro, ParametrosFiltroQuery parametros) throws Exception {
        if (filtro == null)
            return;

        Element expressionElement = filtro.getChild("expression");
        Element parametersElement = filtro.getChild("parameters");

        // Each filter expression is wrapped in parentheses before being joined with AND, so its
        // own OR terms stay grouped.
        Criteria criteria = new Criteria();
        if (expressionElement != null) {
            String filterExp = StringUtils.getEmptyAsNull(expressionElement.getText());
            Collection<Object> filterExpParams = new ArrayList<Object>();

            // Without parameter elements, the expression is added with no bound values.
            if (parametersElement == null || parametersElement.getChildren("parameter").size() <= 0) {
                if (filterExp != null)
                    criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString());
            } else {
                //Repassando os parametros do filtro para o find do JAPE
                for (Iterator<?> iterator = parametersElement.getChildren("parameter").iterator(); iterator.hasNext();) {
                    Object value = null;
                    Element element = (Element)iterator.next();

                    String dataType = element.getAttributeValue("type");
                    // Type codes I, F and T are read as BigDecimal, S as a string, and D and H as
                    // a timestamp; any other code aborts the report.
                    if (("I-F-T").indexOf(dataType) > -1) {
                        value = XMLUtils.getAttributeAsBigDecimal(element, "value");
                    } else if ("S".equals(dataType)) {
                        value = XMLUtils.getAttributeAsString(element, "value");
                    } else if (("D-H").indexOf(dataType) > -1) {
                        value = XMLUtils.getAttributeAsTimestamp(element, "value");
                    } else {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00568", new Exception("Tipo de dado desconhecido: " + dataType));
                    }

                    filterExpParams.add(value);
                }

                // Values are collected in document order, which must match the order of the
                // placeholders in the expression.
                if (filterExp != null)
                    criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString(), filterExpParams);
            }

            EntityDAO finDAO = null;
            finDAO = entityFacade.getDAOInstance("MovimentoMensalSintetico");

            // Lets filter expressions that name Parceiro compile to the PAR alias used in the
            // report queries.
            Map<String, String> manualAlias = new HashMap<String, String>();
            manualAlias.put("Parceiro", "PAR");

            CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
            criteriaCompiler.putManualAlias(manualAlias);
            criteriaCompiler.compile();
            // Binds the collected values; the finder returns SQL text plus the values in the order
            // needed by prepareQuerySql.
            FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
            parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();

            // An empty or blank compiled WHERE is treated as no filter.
            if (StringUtils.getEmptyAsNull(japeFinder.getWhere()) == null) {
                parametros.whereFiltro = null;
            } else {
                StringBuffer filtroBuf = new StringBuffer(japeFinder.getWhere());
                parametros.whereFiltro = filtroBuf;
            }

            parametros.parametrosFiltro = japeFinder.getValues();
        }
    }

    /**
     * Rewrites framework table references to the aliases used in the resource SQL. Each REL_ name
     * is replaced before the plain name with a dot, because replacing TGFPAR. first would turn
     * REL_TGFPAR.X into REL_PAR.X and the REL_ pattern would no longer match.
     */
    public void substituiTabelasPorApelidos(StringBuffer sql) {
        StringUtils.replaceString("REL_TGFPAR", "PAR", sql, true);
        StringUtils.replaceString("TGFPAR.", "PAR.", sql, true);

        StringUtils.replaceString("REL_TGFMMS", "MMS", sql, true);
        StringUtils.replaceString("TGFMMS.", "MMS.", sql, true);

        StringUtils.replaceString("REL_TGFGRU", "GRU", sql, true);
        StringUtils.replaceString("TGFGRU.", "GRU.", sql, true);
    }

    /**
     * Output of processaFiltros: compiled WHERE text, its bound values, and a map from
     * relationship name to table name for tables the filter needs.
     */
    private class ParametrosFiltroQuery {
        private StringBuffer whereFiltro;
        private Object[] parametrosFiltro;
        private Map tabelasAdicionaisPorAliasFiltro;
    }

    /**
     * One SQL statement under construction: select holds the whole text, personalizedFilter the
     * filter to inject, filterParams its positional values, and namedParameters the :NAME values.
     */
    private class Query {
        private Collection<Object> filterParams;
        private Map<String, Object> namedParameters = new HashMap<String, Object>();
        private StringBuffer orderBy;
        private StringBuffer personalizedFilter;
        private StringBuffer select;

        public Query() {
            filterParams = new ArrayList<Object>();
        }

        /**
         * Appends a line, with a newline separator only after the first.
         */
        public void addLine(String line) {
            if (select == null)
                select = new StringBuffer();
            if (select.length() > 0)
                select.append("\n");
            select.append(line);
        }

        /**
         * Substitutes the filter marker inside select itself, so the stored SQL is changed and a
         * second call finds no marker left.
         */
        private StringBuffer buildSQL() {
            if (StringUtils.isNotEmpty(personalizedFilter)) {
                StringUtils.replaceString("/* FILTRO PERSONALIZADO */", personalizedFilter.toString(), select);
            }
            return select;
        }

        private void replaceInSql(String search, String replace) {
            StringBuffer sqlBuff = new StringBuffer();
            // A newline is appended on each call, so repeated replacements add trailing blank
            // lines without changing the SQL meaning.
            sqlBuff.append(select).append("\n");
            StringUtils.replaceString(search, replace, sqlBuff, true);
            select = sqlBuff;
        }
    }

    /**
     * Loads six statements; only the four partner queries get the user filter and extra tables,
     * while the company and vendor lookups are left unfiltered.
     */
    private void inicializaQueries(ParametrosFiltroQuery parametros) throws Exception {
        // The ranking statement is stored under QUERY_MMS_ACUM but read from queMMSAcumAno.sql.
        querysPorNome.put(QUERY_MMS_ACUM, loadQuery("queMMSAcumAno.sql"));
        prepareQuerySql(QUERY_MMS_ACUM, parametros);

        querysPorNome.put(QUERY_MMS_ACUM_ANT, loadQuery("queMMSAcumAnt.sql"));
        prepareQuerySql(QUERY_MMS_ACUM_ANT, parametros);

        querysPorNome.put(QUERY_MMS_EMPRESA, loadQuery("queMMSEmpresa.sql"));

        querysPorNome.put(QUERY_MMS_GRUPO, loadQuery("queMMSGrupo.sql"));
        prepareQuerySql(QUERY_MMS_GRUPO, parametros);

        querysPorNome.put(QUERY_MMS_PARC, loadQuery("queMMSParc.sql"));
        prepareQuerySql(QUERY_MMS_PARC, parametros);

        querysPorNome.put(QUERY_MMS_VENDEDOR, loadQuery("queMMSVendedor.sql"));
    }

    /**
     * Reads the whole resource into a Query with an empty personal filter; a missing resource
     * raises an SKError naming the class and path.
     */
    private Query loadQuery(String resourcePath) throws Exception {
        InputStream inStream = this.getClass().getResourceAsStream(resourcePath);
        if (inStream == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00569", new IllegalArgumentException("Arquivo de SQL não encontrado: " + this.getClass().getName() + " -> " + resourcePath));
        }
        byte[] buf = new byte[1024];
        StringBuffer sqlBuf = new StringBuffer();
        int readen;
        // Bytes are decoded as ISO-8859-1, a single-byte charset, so splitting the input into
        // 1024-byte chunks cannot cut a character in two.
        while ((readen = inStream.read(buf)) > 0) {
            sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
        }
        Query query = new Query();
        query.select = sqlBuf;
        query.personalizedFilter = new StringBuffer();
        return query;
    }

    /**
     * Removes every ORDER BY or GROUP BY clause from the buffer and returns them, one per line.
     */
    private StringBuffer extrairOrdem(StringBuffer query) {
        // Dot does not match a newline here, so each match runs from the keyword to the end of
        // that line.
        Pattern p = Pattern.compile("(ORDER BY.*|GROUP BY.*)");
        Matcher groupMatcher = p.matcher(query);
        StringBuffer groupBuffer = new StringBuffer();
        while (groupMatcher.find()) {
            String group = groupMatcher.group();
            groupBuffer.append(group).append("\n");
            StringUtils.replaceString(group, "", query, false);
            // The matcher is rebuilt after each removal because the buffer it scans has changed.
            groupMatcher = p.matcher(query);
        }
        return groupBuffer;
    }

    /**
     * Order matters: the filter marker is substituted first, then table names are aliased, then
     * the named and positional values are attached.
     */
    private NativeSql buildNativeSql(String queryName, JdbcWrapper jdbcWrapper) throws Exception {
        Query query = querysPorNome.get(queryName);
        NativeSql sql = new NativeSql(jdbcWrapper);
        StringBuffer sqlBuff = query.buildSQL();
        substituiTabelasPorApelidos(sqlBuff);
        sql.appendSql(sqlBuff.toString());
        setNativeSqlParameters(sql, query);
        return sql;
    }

    /**
     * Adds the tables the filter needs to the FROM list and appends the filter with its values.
     * whereFiltro is shared by the four queries, so an alias rename made while preparing one query
     * stays in the text used for the queries prepared after it.
     */
    private void prepareQuerySql(String queryName, ParametrosFiltroQuery parametros) {
        Query query = querysPorNome.get(queryName);
        if (parametros.tabelasAdicionaisPorAliasFiltro != null) {
            StringBuffer addFrom = null;
            Iterator<?> ite = parametros.tabelasAdicionaisPorAliasFiltro.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>)ite.next();
                String nomeTabela = (String)entry.getValue();
                String nomeRelacionamento = (String)entry.getKey();
                // Extra tables are added under a REL_ alias, which substituiTabelasPorApelidos
                // maps to PAR, MMS or GRU for those three tables.
                String nomeRelacionamentoTmp = "REL_" + nomeTabela;
                //Se a str "nomeTabela"nãoexistir na query         
                addFrom = new StringBuffer();
                // A table already named in the SQL is not added again.
                if (query.select.indexOf(nomeTabela) <= 0) {
                    addFrom.append(',').append(nomeTabela).append(' ').append(nomeRelacionamentoTmp);
                    addFrom.append(" \n");
                    // Inserted just before the first WHERE, so the resource SQL must contain a
                    // WHERE after its FROM list.
                    query.select.insert(query.select.indexOf("WHERE"), addFrom);
                    //Se o filtro informado pelo usuário for diferente de null           
                    if (parametros.whereFiltro != null) {
                        StringUtils.replaceString(nomeRelacionamento, nomeRelacionamentoTmp, parametros.whereFiltro, true);
                    }
                }
            }
        }
        if (parametros.whereFiltro != null) {
            // Joined with AND to the query's own conditions; the text lands where the FILTRO
            // PERSONALIZADO marker sits.
            query.personalizedFilter.append(" AND").append("").append("(").append(parametros.whereFiltro).append(")").append("\n");
            // Values are added once per prepared query, matching the single filter copy injected
            // into it.
            if (parametros.parametrosFiltro != null) {
                for (Object param : parametros.parametrosFiltro) {
                    query.filterParams.add(param);
                }
            }
        }
    }

    /**
     * Named values are set first, then the filter values are added as positional parameters.
     */
    private void setNativeSqlParameters(NativeSql sql, Query query) {
        for (Map.Entry<String, Object> parameter : query.namedParameters.entrySet()) {
            sql.setNamedParameter(parameter.getKey(), parameter.getValue());
        }
        sql.addParameter(query.filterParams);
    }

    /**
     * Counts the months between start and end without including the start, and rejects 12 or more.
     * Example: 01/2023 to 12/2023 gives 11 and passes; 01/2023 to 01/2024 gives 12 and fails, so
     * at most twelve calendar months are allowed.
     */
    private void validarNumerosMeses(int mesIni, int mesFin, int anoIni, int anoFin, int tipoValidacao) throws Exception {
        int periodo; //periodo em meses
        if (anoIni == anoFin)
            periodo = mesFin - mesIni;
        else
            periodo = mesFin + (12 * (anoFin - anoIni)) - mesIni;

        if (periodo >= 12) {
            if (tipoValidacao == VALIDA_PER_ANT)
                throw SKError.registry(TSLevel.ERROR, "COM_E00571", new Exception("O Período Anterior máximo permitido é de 12 meses."));
            else
                throw SKError.registry(TSLevel.ERROR, "COM_E00570", new Exception("O Período Atual máximo permitido é de 12 meses."));
        }

    }

    private Timestamp buildDataFin(int mesFin, int anoFin) {
        Timestamp dataFin = null;
        dataFin = TimeUtils.buildData(1, mesFin, anoFin);
        // Moves to the month end as TimeUtils.getMonthEnd computes it, then clears the time of
        // day.
        dataFin = new Timestamp(TimeUtils.clearTime(TimeUtils.getMonthEnd(dataFin.getTime())));
        return dataFin;
    }

    /**
     * Streams one report row per ranked partner and, when groups are printed, extra rows for the
     * partner's product groups. The partner row already carries the first group; later group rows
     * come from the group result set until it is exhausted, then the next partner is read.
     */
    private class MMSDataSource implements JRDataSource {
        private JdbcWrapper jdbc;
        private boolean imprimiGrupos;
        private ResultSet rsetAcum;
        /**
         * Earlier-period total for the current partner; re-executed for each partner.
         */
        ResultSet rsetAcumAnt;
        NativeSql queAcumAnt;
        ResultSet rsetParc;
        NativeSql queParc;
        ResultSet rsetGrupoProd;
        NativeSql queGrupoProd;
        /**
         * MES_1..MES_12 for the current partner, keyed by report column position rather than
         * calendar month.
         */
        private Map<String, Object> camposCalculados;
        /**
         * Running report totals: SUM_MES_n plus SUM_TOTALANO and SUM_TOTALANOANT; entries stay
         * null until a non-null value is added.
         */
        private Map<String, BigDecimal> somaCamposCalculados;
        /**
         * True while rsetGrupoProd is on a valid row, so the group fields can be read.
         */
        private boolean imprimindoGrupo;
        /**
         * True on rows produced only for a group, so their values are not added to the totals a
         * second time.
         */
        private boolean imprimindoLinhaGrupo;
        private int qtdeParceiros;
        private int contParceiros;

        public MMSDataSource(JdbcWrapper jdbc, boolean imprimiGrupoProd, int qtdeParceiros) {
            this.jdbc = jdbc;
            this.imprimiGrupos = imprimiGrupoProd;
            this.qtdeParceiros = qtdeParceiros;
            montaCamposCalculados();
            montaSomaCamposCalculados();
        }

        private void montaCamposCalculados() {
            camposCalculados = new HashMap<String, Object>();
            for (int i = 1; i <= 12; i++) {
                camposCalculados.put("MES_" + i, null);
            }
        }

        private void montaSomaCamposCalculados() {
            somaCamposCalculados = new HashMap<String, BigDecimal>();
            for (int i = 1; i <= 12; i++) {
                somaCamposCalculados.put("SUM_MES_" + i, null);
            }
            somaCamposCalculados.put("SUM_TOTALANO", null);
            somaCamposCalculados.put("SUM_TOTALANOANT", null);
        }

        /**
         * Returns the live map, not a copy; it keeps changing while rows are read.
         */
        public Map<String, BigDecimal> getSomaCamposCalculados() {
            return somaCamposCalculados;
        }

        /**
         * Runs the ranking query now; the three per-partner statements are built here and executed
         * later in next().
         */
        public void open() throws Exception {
            rsetAcum = buildNativeSql(QUERY_MMS_ACUM, jdbc).executeQuery();
            queGrupoProd = buildNativeSql(QUERY_MMS_GRUPO, jdbc);
            // Marked for statement reuse because these three statements are run once per partner
            // with only CODPARC changing.
            queGrupoProd.setReuseStatements(true);

            queAcumAnt = buildNativeSql(QUERY_MMS_ACUM_ANT, jdbc);
            queAcumAnt.setReuseStatements(true);

            queParc = buildNativeSql(QUERY_MMS_PARC, jdbc);
            queParc.setReuseStatements(true);

        }

        /**
         * Group fields come from rsetGrupoProd, MES_n from camposCalculados, TOTALANOANT and
         * EVOLUCAO from the earlier-period row, and every other field from the ranking row. Each
         * call adds the returned value to a matching SUM_ entry, so a field read twice in one row
         * counts twice.
         */
        public Object getFieldValue(JRField jasperReportField) throws JRException {
            String nomeCampo = jasperReportField.getName();
            Object valorCampo = null;

            // Outside group printing these two fields are null.
            if (nomeCampo.equals("DESCRGRUPOPROD") || nomeCampo.equals("TOTALGRU")) {
                if (this.imprimindoGrupo)
                    valorCampo = getFieldValue(jasperReportField, nomeCampo, rsetGrupoProd);
            } else {
                if (this.camposCalculados.containsKey(nomeCampo)) {
                    valorCampo = camposCalculados.get(nomeCampo);
                } else {
                    // A missing earlier-period value is shown as zero.
                    if (nomeCampo.equals("TOTALANOANT")) {
                        try {
                            valorCampo = BigDecimalUtil.getValueOrZero((BigDecimal)getFieldValue(jasperReportField, nomeCampo, rsetAcumAnt));
                        } catch (Exception e) {
                            throw SKError.registry(TSLevel.ERROR, "COM_E00572", new JRException(e));
                        }
                    } else if (nomeCampo.equals("EVOLUCAO")) {
                        try {
                            BigDecimal totalAnoAnt = BigDecimalUtil.getValueOrZero(rsetAcumAnt.getBigDecimal("TOTALANOANT"));
                            BigDecimal totalAno = BigDecimalUtil.getValueOrZero(rsetAcum.getBigDecimal("TOTALANO"));
                            // With an earlier total of 0 the change cannot be divided out, so a
                            // fixed 100% is shown.
                            if (totalAnoAnt.doubleValue() != 0) {
                                // Percentage change: with a current total of 150 and an earlier
                                // total of 120, 150/120 = 1.25, times 100 = 125, minus 100 = 25,
                                // then formatted with the pattern and a trailing %.
                                valorCampo = totalAno.divide(totalAnoAnt, mathCtx).multiply(BigDecimalUtil.CEM_VALUE).subtract(BigDecimalUtil.CEM_VALUE);
                                valorCampo = StringUtils.formatNumeric("###,###,##0.00", valorCampo) + "%";
                            } else {
                                valorCampo = "100%";
                            }
                        } catch (Exception e) {
                            throw SKError.registry(TSLevel.ERROR, "COM_E00572", new JRException(e));
                        }
                    } else {
                        // The value type comes from the report field's declared class.
                        valorCampo = getFieldValue(jasperReportField, nomeCampo, rsetAcum);
                    }
                }

                // Only keys that exist in somaCamposCalculados are summed, so EVOLUCAO, which is a
                // string, never reaches the BigDecimal cast.
                if (!imprimindoLinhaGrupo) {
                    //Somar o valor do campo calculado
                    String nomeMes = "SUM_" + nomeCampo;
                    if (somaCamposCalculados.containsKey(nomeMes)) {
                        BigDecimal somaMes = somaCamposCalculados.get(nomeMes);
                        if (valorCampo != null) {
                            somaMes = BigDecimalUtil.getValueOrZero(somaMes);
                            // A null running total starts at zero on its first non-null value.
                            somaCamposCalculados.put(nomeMes, somaMes.add(BigDecimalUtil.getValueOrZero((BigDecimal)valorCampo)));
                        }
                    }
                }

            }
            return valorCampo;
        }

        private Object getFieldValue(JRField jasperReportField, String nomeCampo, ResultSet resultSet) throws JRException {
            Class<?> classeCampo = jasperReportField.getValueClass();
            return getTypedValueFromResultSet(nomeCampo, classeCampo, resultSet);
        }

        private Object getTypedValueFromResultSet(String fieldName, Class<?> valueClass, ResultSet resultSet) throws JRException {
            try {
                return JdbcUtils.getTypedFieldFromResultSet(fieldName, valueClass, resultSet);
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00573", new JRException(e));
            }
        }

        /**
         * Decides whether the next report row is another group of the current partner or the next
         * partner, and for a new partner runs its three per-partner queries.
         */
        public boolean next() throws JRException {
            boolean hasNext = false;
            boolean hasNextGroup = false;
            try {
                if (imprimindoGrupo) {
                    hasNextGroup = rsetGrupoProd.next();
                    // Once the groups are exhausted, both flags turn false and control falls
                    // through to the next partner.
                    imprimindoGrupo = hasNextGroup;
                    imprimindoLinhaGrupo = hasNextGroup;
                    if (hasNextGroup) {
                        return true;
                    }
                }

                hasNext = rsetAcum.next();
                if (hasNext) {
                    //A qtdeParceiros determina quantos registros de parceiros serão retornados para o relatório.
                    //Caso a qtde seja 0, será considerada todos os parceiros retornados pela query.
                    if (qtdeParceiros > 0) {
                        // Counts partners read from the ranking; with a limit of 10, the eleventh
                        // partner ends the report.
                        contParceiros++;
                        if (contParceiros > qtdeParceiros) {
                            return false;
                        }
                    }

                    // Resets the monthly values so months with no movement stay null instead of
                    // keeping the previous partner's numbers.
                    montaCamposCalculados();
                    queAcumAnt.setNamedParameter("CODPARC", rsetAcum.getBigDecimal("CODPARC"));
                    rsetAcumAnt = queAcumAnt.executeQuery();
                    // Positions on the earlier-period row that TOTALANOANT and EVOLUCAO read.
                    rsetAcumAnt.next();

                    queParc.setNamedParameter("CODPARC", rsetAcum.getBigDecimal("CODPARC"));
                    rsetParc = queParc.executeQuery();
                    while (rsetParc.next()) {
                        //Levando os valores para a posição correta no relatório. EX: Fev 2011 a Jun 2011 - Fev precisa ficar na posição 1.
                        //o vetor mesesPeriodoAtual foi preenchido com os meses correspondentes a cada posição, para saber onde o valor
                        //deverá ser colocado.
                        for (int i = 1; i <= 12; i++) {
                            // Example: for a period from Feb to Jun, a row with MES 2 goes to
                            // MES_1 and MES 6 to MES_5; a month appearing in several rows keeps
                            // the last row's TOTALMOV.
                            if (rsetParc.getInt("MES") == mesesPeriodoAtual[i].intValue()) {
                                String nomeMes = "MES_" + i;
                                camposCalculados.put(nomeMes, rsetParc.getBigDecimal("TOTALMOV"));
                            }
                        }
                    }

                    if (imprimiGrupos) {
                        queGrupoProd.setNamedParameter("CODPARC", rsetAcum.getBigDecimal("CODPARC"));
                        rsetGrupoProd = queGrupoProd.executeQuery();
                        // The first group row is already positioned, so the partner row itself
                        // shows that group.
                        imprimindoGrupo = rsetGrupoProd.next();
                    }
                }
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00574", new JRException(e));
            }
            // False when the ranking result set is exhausted, which ends the report.
            return hasNext;
        }
    }

}
