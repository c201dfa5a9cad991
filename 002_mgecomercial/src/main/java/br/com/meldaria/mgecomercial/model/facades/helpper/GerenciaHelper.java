/*
 * Builds XML reports of commercial negotiation statistics by partner, product group, product,
 * seller, month, partner profile and item movement. It completes caller-supplied NativeSql
 * statements with filters, grouping and ordering, runs them, and turns each row into a JDOM
 * element while keeping running totals. Most getters follow the same order: add the logged-in
 * seller rule, fill or blank the ${expressao.select} and ${expressao.from} placeholders, call
 * preparaQuery for dates, TOP groups, the personal filter and sign toggles, and then append GROUP
 * BY and ORDER BY. That order matters because appendSql only adds text at the end, so every WHERE
 * condition must go in before the grouping clauses. When criterio's isGerenciaGruposProdutos is
 * "S", rows are also pivoted into one element per chart key, with "G<n>_" children where n numbers
 * each product group in the order it first appears.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class GerenciaHelper {

    /**
     * Matches the literal token ${NULL} together with any whitespace around it inside the groups
     * list. preparaQuery removes the first match and turns it into a TGFTOP.GRUPO IS NULL
     * alternative.
     */
    private final static Pattern regexGrupoNulo = Pattern.compile("\\s*\\$\\{NULL\\}\\s*");

    /**
     * SQL fragment that begins with "*", so it must follow a value expression and multiplies it by
     * a sign factor. The factor takes GOLMPSINAL when ITE.USOPROD is 'M' and GOLSINAL otherwise,
     * times GOLDEV, times -1 when ITE.SEQUENCIA is negative. Example: USOPROD 'M', GOLMPSINAL -1,
     * GOLDEV 1 and SEQUENCIA 4 give (-1)*1*1 = -1.
     */
    public static final String cSINAL = "* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END";

    /**
     * Stores dtUltNeg from criterio as DTULTNEG on the Parceiro entity found by the required
     * codParc attribute. It loads the value object, changes the one property and writes the object
     * back.
     */
    public static void atualizarUltNegociacao(Element criterio) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codParc");
        Timestamp dtUltNeg = XMLUtils.getAttributeAsTimestamp(criterio, "dtUltNeg");
        PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
        DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
        parceiroVO.setProperty("DTULTNEGOC", dtUltNeg);
        // Changes made to the value object reach the entity only through this setValueObject call,
        // so setProperty alone would leave the partner unchanged.
        parceiroEntity.setValueObject(parceiroVO);
    }

    /**
     * Convenience overload that always applies preparaQuery's logged-in seller filter.
     */
    public static Element getEstatisticas(NativeSql queEstat, Element criterio) throws Exception {
        return getEstatisticas(queEstat, criterio, true);
    }

    /**
     * Returns an "estats" element with one "estat" child per grouped row and the grand totals as
     * attributes. The caller's SQL must expose the columns read below, such as GRUPO, CODPARC,
     * DESCRPARC, CODVEND, DTULTNEG, PRIMDTNEG, the SOMA/MIN/MEDIA/MAX pairs, the weights and the
     * currency values.
     */
    public static Element getEstatisticas(NativeSql queEstat, Element criterio, boolean filtraPorVendedor) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // A parameter value of 0 keeps the partner's NOMEPARC. Any other value switches every
        // A.NOMEPARC reference to A.RAZAOSOCIAL. The cast expects the parameter to come back as a
        // BigDecimal.
        boolean usaNomeParc = ((BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue() == 0;
        // Only the exact string "S" turns on product-group mode. A missing attribute or any other
        // value leaves it off.
        boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));

        // Appends the logged-in seller rule only when the gerencia parameter is on and the user is
        // linked to a seller. It runs first so that its condition joins the WHERE clause the
        // caller left open.
        adicionaFiltroVend(queEstat);
        if (isGerenciaGruposProdutos) {
            // The group columns and the TGFGRU join must be put in before preparaQuery, because
            // preparaQuery blanks whatever placeholders are still left. The join is written
            // against the product alias P.
            StringUtils.replaceString("${expressao.select}", ", P.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", queEstat.getSqlBuf(), true); 
            StringUtils.replaceString("${expressao.from}", " INNER JOIN TGFGRU ON (P.CODGRUPOPROD = TGFGRU.CODGRUPOPROD) ", queEstat.getSqlBuf(), true); 
        }
        preparaQuery(queEstat, criterio, filtraPorVendedor);

        // Holds the partner-name column chosen above, so the GROUP BY and ORDER BY name the same
        // expression the rewritten SELECT uses.
        StringBuffer razaoNomeParc = new StringBuffer();
        if (!usaNomeParc) {
            // Rewrites every occurrence in the SQL text, including the select list. Without this,
            // grouping by A.RAZAOSOCIAL would not match a select of A.NOMEPARC.
            StringUtils.replaceString("A.NOMEPARC", "A.RAZAOSOCIAL", queEstat.getSqlBuf(), true);
            razaoNomeParc.append("A.RAZAOSOCIAL");
        } else {
            razaoNomeParc.append("A.NOMEPARC");
        }
        if (!isGerenciaGruposProdutos) {
            // ORDER BY uses ordinals: first the first selected column, then the partner name, then
            // the seventh selected column. Any change to the caller's select list shifts what
            // these ordinals point to.
            queEstat.appendSql(" GROUP BY TGFTOP.GRUPO, TGFCAB.CODPARC,").appendSql(razaoNomeParc.toString()).appendSql(", A.CODVEND");
            queEstat.appendSql(" ORDER BY 1, ").appendSql(razaoNomeParc.toString()).appendSql(", 7");
        } else {
            queEstat.appendSql(" GROUP BY TGFTOP.GRUPO, TGFCAB.CODPARC,").appendSql(razaoNomeParc.toString()).appendSql(", P.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, A.CODVEND");
            // The group-mode variant sorts by the ninth column where the plain variant uses the
            // seventh, and it adds both group columns to the GROUP BY so the extra select items
            // stay legal.
            queEstat.appendSql(" ORDER BY 1, ").appendSql(razaoNomeParc.toString()).appendSql(", 9");
        }

        ResultSet rsQueEstat = queEstat.executeQuery();

        Element estatisticas = new Element("estats");
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

        BigDecimal totalSomaValor = BigDecimal.ZERO;
        BigDecimal totalSomaQtd = BigDecimal.ZERO;
        BigDecimal totalNroNeg = BigDecimal.ZERO;
        BigDecimal totalPesoLiq = BigDecimal.ZERO;
        BigDecimal totalPesoBruto = BigDecimal.ZERO;

        // One iteration per grouped row. Each row costs one extra entity lookup to fetch the
        // seller nickname.
        while (rsQueEstat.next()) {

            // Looks up the Vendedor entity by the row's CODVEND so that APELIDOVEND can be
            // written. The query itself does not return the nickname.
            DynamicVO vendedorVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", rsQueEstat.getBigDecimal("CODVEND")));

            // Null sums are turned into zero before they are added to the totals, so a row with no
            // value adds nothing instead of breaking the BigDecimal additions.
            BigDecimal somaValor = BigDecimalUtil.getValueOrZero(rsQueEstat.getBigDecimal("SOMAVALOR"));
            BigDecimal somaQtd = BigDecimalUtil.getValueOrZero(rsQueEstat.getBigDecimal("SOMAQTD"));
            BigDecimal nroNeg = BigDecimalUtil.getValueOrZero(rsQueEstat.getBigDecimal("NRONEG"));
            BigDecimal pesoLiq = BigDecimalUtil.getValueOrZero(rsQueEstat.getBigDecimal("PESOLIQ"));
            BigDecimal pesoBruto = BigDecimalUtil.getValueOrZero(rsQueEstat.getBigDecimal("PESOBRUTO"));

            totalSomaValor = totalSomaValor.add(somaValor);
            totalSomaQtd = totalSomaQtd.add(somaQtd);
            totalNroNeg = totalNroNeg.add(nroNeg);
            totalPesoLiq = totalPesoLiq.add(pesoLiq);
            totalPesoBruto = totalPesoBruto.add(pesoBruto);

            Element estatistica = new Element("estat");
            XMLUtils.addContentElement(estatistica, "GRUPO", rsQueEstat.getString("GRUPO"));
            XMLUtils.addContentElement(estatistica, "CODPARC", rsQueEstat.getBigDecimal("CODPARC"));
            XMLUtils.addContentElement(estatistica, "DESCRPARC", rsQueEstat.getString("DESCRPARC"));
            // In plain mode these children are still written with empty text, so every "estat" has
            // the same set of children in both modes.
            XMLUtils.addContentElement(estatistica, "CODGRUPOPROD", isGerenciaGruposProdutos ? rsQueEstat.getString("CODGRUPOPROD") : "");
            XMLUtils.addContentElement(estatistica, "DESCRGRUPOPROD", isGerenciaGruposProdutos ? rsQueEstat.getString("DESCRGRUPOPROD") : "");
            XMLUtils.addContentElement(estatistica, "CODVEND", rsQueEstat.getBigDecimal("CODVEND"));
            XMLUtils.addContentElement(estatistica, "APELIDOVEND", vendedorVO.asString("APELIDO"));
            // Dates are written as day/month/four-digit year text using the formatter created once
            // for this call.
            XMLUtils.addContentElement(estatistica, "DTULTNEG", dtFormat.format(rsQueEstat.getTimestamp("DTULTNEG")));
            XMLUtils.addContentElement(estatistica, "SOMAQTD", somaQtd);
            XMLUtils.addContentElement(estatistica, "SOMAVALOR", somaValor);
            XMLUtils.addContentElement(estatistica, "NRONEG", nroNeg);

            // Unlike the sums, the min, average and max values are written exactly as the query
            // returned them, so they can be null.
            XMLUtils.addContentElement(estatistica, "MINQTD", rsQueEstat.getBigDecimal("MINQTD"));
            XMLUtils.addContentElement(estatistica, "MINVALOR", rsQueEstat.getBigDecimal("MINVALOR"));
            XMLUtils.addContentElement(estatistica, "MEDIAQTD", rsQueEstat.getBigDecimal("MEDIAQTD"));
            XMLUtils.addContentElement(estatistica, "MEDIAVALOR", rsQueEstat.getBigDecimal("MEDIAVALOR"));
            XMLUtils.addContentElement(estatistica, "MAXQTD", rsQueEstat.getBigDecimal("MAXQTD"));
            XMLUtils.addContentElement(estatistica, "MAXVALOR", rsQueEstat.getBigDecimal("MAXVALOR"));
            XMLUtils.addContentElement(estatistica, "PRIMDTNEG", dtFormat.format(rsQueEstat.getTimestamp("PRIMDTNEG")));

            XMLUtils.addContentElement(estatistica, "PESOLIQ", pesoLiq);
            XMLUtils.addContentElement(estatistica, "PESOBRUTO", pesoBruto);
            XMLUtils.addContentElement(estatistica, "VLRTOTMOEDA", rsQueEstat.getBigDecimal("VLRTOTMOEDA"));
            XMLUtils.addContentElement(estatistica, "VLRUNITMOEDA", rsQueEstat.getBigDecimal("VLRUNITMOEDA"));

            estatisticas.addContent(estatistica);

        }

        // The grand totals go on the root as attributes. They add the zero-defaulted values of
        // every row, so an empty result gives zeros on all five attributes.
        XMLUtils.addAttributeElement(estatisticas, "totValor", totalSomaValor);
        XMLUtils.addAttributeElement(estatisticas, "totQtd", totalSomaQtd);
        XMLUtils.addAttributeElement(estatisticas, "totNroNeg", totalNroNeg);
        XMLUtils.addAttributeElement(estatisticas, "totPesoLiq", totalPesoLiq);
        XMLUtils.addAttributeElement(estatisticas, "totPesoBruto", totalPesoBruto);

        return estatisticas;

    }

    /**
     * Convenience overload that always applies preparaQuery's logged-in seller filter.
     */
    public static Element getGruposProdutos(NativeSql queGrp, Element criterio) throws Exception {
        return getGruposProdutos(queGrp, criterio, true);
    }

    /**
     * Groups the caller's query by GRU.CODGRUPOPROD and its description and hands the row-to-XML
     * work to XMLUtils, producing a "grprods" root with one "grprod" per group. No seller-rule or
     * placeholder step runs before preparaQuery here, so the caller's SQL must already be complete
     * apart from the filters preparaQuery adds.
     */
    public static Element getGruposProdutos(NativeSql queGrp, Element criterio, boolean filtraPorVendedor) throws Exception {

        preparaQuery(queGrp, criterio, filtraPorVendedor);

        queGrp.appendSql(" GROUP BY GRU.CODGRUPOPROD, GRU.DESCRGRUPOPROD");
        queGrp.appendSql(" ORDER BY GRU.DESCRGRUPOPROD");

        final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // The RowBuilder callbacks decide how buildXMLFromResultSet treats each column: which to
        // format, which it is given as sum columns, whether to add derived columns, and which to
        // accept.
        XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {

            @Override
            public Object formatColumn(Object value, String column) {
                // Checks whether the column name occurs in the comma-joined text. Matching columns
                // are formatted as day/month/year, and every other value passes through unchanged.
                if ("DTULTNEG,PRIMDTNEG".indexOf(column) > -1) {
                    return df.format(value);
                }
                return value;
            }

            @Override
            public String[] getSumColumns() {
                // Names the columns handed to XMLUtils as the ones to sum across rows.
                return new String[] { "SOMAVALOR", "NRONEG", "PESOLIQ", "PESOBRUTO" };
            }

            // Adds no derived columns, so each row holds only the query's own columns.
            @Override
            public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
            }

            @Override
            public boolean acceptColumn(String columnName) {
                // Accepts every column the result set returns.
                return true;
            }
        };
        return XMLUtils.buildXMLFromResultSet("grprods", "grprod", queGrp.executeQuery(), rowBuilder);
    }

    /**
     * Convenience overload that always applies preparaQuery's logged-in seller filter.
     */
    public static Element getMaioresParceiros(NativeSql queMParceiros, Element criterio) throws Exception {
        return getMaioresParceiros(queMParceiros, criterio, true);
    }

    /**
     * Ranks partners by value within each GOLSINAL and returns "mparcs" with one "mparc" per row,
     * the totals as attributes and, in group mode, an extra "gruposMParc" pivot. Unlike the
     * placeholder-based getters, this one adds the TGFGRU link as a WHERE condition, so the
     * caller's FROM must already include TGFGRU when group mode is used.
     */
    public static Element getMaioresParceiros(NativeSql queMParceiros, Element criterio, boolean filtraPorVendedor) throws Exception {
      	boolean usaNomeParc = ((BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue() == 0;
      	boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));

        adicionaFiltroVend(queMParceiros);
        if (isGerenciaGruposProdutos) {
            // Appended before the fixed conditions and before preparaQuery so that everything
            // stays inside one WHERE clause ahead of the GROUP BY added later.
            queMParceiros.appendSql(" AND PRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD");
        }
        // Keeps only rows with STATUSNOTA 'L', a non-zero partner code, a non-zero invoice value
        // and a non-zero GOLSINAL.
        queMParceiros.appendSql(" AND TGFCAB.STATUSNOTA = 'L'");
        queMParceiros.appendSql(" AND TGFCAB.CODPARC <> 0");
        queMParceiros.appendSql(" AND TGFCAB.VLRNOTA <> 0");
        queMParceiros.appendSql(" AND TGFTOP.GOLSINAL <> 0");
        preparaQuery(queMParceiros, criterio, filtraPorVendedor);

        StringBuffer razaoNomeParc = new StringBuffer();
        if (!usaNomeParc) {
            StringUtils.replaceString("A.NOMEPARC", "A.RAZAOSOCIAL", queMParceiros.getSqlBuf(), true);
            razaoNomeParc.append("A.RAZAOSOCIAL");
        } else {
            razaoNomeParc.append("A.NOMEPARC");
        }
        if (!isGerenciaGruposProdutos) {
            // GOLSINAL is grouped on as well, so one partner can produce two rows when its notes
            // carry different GOLSINAL values.
            queMParceiros.appendSql(" GROUP BY TGFTOP.GOLSINAL, TGFCAB.CODPARC, ").appendSql(razaoNomeParc.toString());
        } else {
            queMParceiros.appendSql(" GROUP BY TGFTOP.GOLSINAL, TGFCAB.CODPARC, ").appendSql(razaoNomeParc.toString()).appendSql(", PRO.CODGRUPOPROD").appendSql(", TGFGRU.DESCRGRUPOPROD");
        }
        if (!isGerenciaGruposProdutos) {
            // Sorts by GOLSINAL and then by the eleventh selected column, descending. In group
            // mode the two extra columns move the key to position 13.
            queMParceiros.appendSql(" ORDER BY TGFTOP.GOLSINAL, 11 DESC");
        } else {
            queMParceiros.appendSql(" ORDER BY TGFTOP.GOLSINAL, 13 DESC");
        }

        ResultSet rsQueMParceiros = queMParceiros.executeQuery();

        Element mParceiros = new Element("mparcs");
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

        BigDecimal totalValor = BigDecimal.ZERO;
        BigDecimal totalCusFixo = BigDecimal.ZERO;
        BigDecimal totalCusVar = BigDecimal.ZERO;
        BigDecimal totalCusGer = BigDecimal.ZERO;
        BigDecimal totalLucro = BigDecimal.ZERO;
        BigDecimal totalMargContrib = BigDecimal.ZERO;
        BigDecimal totalPesoLiq = BigDecimal.ZERO;
        BigDecimal totalPesoBruto = BigDecimal.ZERO;

        // Group mode only: collects the InfoGrupo rows of each chart key (partner plus stock flag)
        // so they can be pivoted after the loop.
        Map<String, Collection<InfoGrupo>> gruposMParc = new HashMap<String, Collection<InfoGrupo>>();

        // Maps each CODGRUPOPROD to its 1-based position of first appearance, which becomes n in
        // the "G<n>_" element names.
        Map<BigDecimal, BigDecimal> gruposProd = new HashMap<BigDecimal, BigDecimal>();
        int i = 1;

        while (rsQueMParceiros.next()) {
            
            Element mParceiro = new Element("mparc");
            
            BigDecimal somaValor = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("SOMAVALOR"));
            BigDecimal lucro = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("LUCRO"));
            BigDecimal margemContrib = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("MARGEMCONTRIB"));
            BigDecimal partCustoFixo = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("PARTCUSTOFIXO"));
            BigDecimal custoVariavel = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("CUSTOVARIAVEL"));
            BigDecimal custoGerencial = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("CUSTOGERENCIAL"));
            BigDecimal pesoLiq = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("PESOLIQ"));
            BigDecimal pesoBruto = BigDecimalUtil.getValueOrZero(rsQueMParceiros.getBigDecimal("PESOBRUTO"));
            BigDecimal codParc = rsQueMParceiros.getBigDecimal("CODPARC");
            BigDecimal atualEstoque = rsQueMParceiros.getBigDecimal("ATUALESTOQUE");
            // The chart key joins the partner code and ATUALESTOQUE with "_". For example, partner
            // 15 with ATUALESTOQUE 1 gives "15_1". The same partner with different stock flags
            // therefore becomes separate columns.
            String uniqColChart = codParc + "_" + atualEstoque;
            
            XMLUtils.addContentElement(mParceiro, "UNIQCOL", uniqColChart);

            XMLUtils.addContentElement(mParceiro, "CODPARC", codParc);
            XMLUtils.addContentElement(mParceiro, "DESCRPARC", rsQueMParceiros.getString("DESCRPARC"));
            XMLUtils.addContentElement(mParceiro, "SOMAVALOR", somaValor);
            XMLUtils.addContentElement(mParceiro, "MEDIAVALOR", rsQueMParceiros.getBigDecimal("MEDIAVALOR"));
            XMLUtils.addContentElement(mParceiro, "DTULTNEG", dtFormat.format(rsQueMParceiros.getTimestamp("DTULTNEG")));
            XMLUtils.addContentElement(mParceiro, "CUSTOVARIAVEL", custoVariavel);
            XMLUtils.addContentElement(mParceiro, "CUSTOGERENCIAL", custoGerencial);
            XMLUtils.addContentElement(mParceiro, "PARTCUSTOFIXO", partCustoFixo);
            XMLUtils.addContentElement(mParceiro, "LUCRO", lucro);
            XMLUtils.addContentElement(mParceiro, "MARGEMCONTRIB", margemContrib);
            XMLUtils.addContentElement(mParceiro, "ATUALESTOQUE", atualEstoque);
            XMLUtils.addContentElement(mParceiro, "PESOLIQ", pesoLiq);
            XMLUtils.addContentElement(mParceiro, "PESOBRUTO", pesoBruto);

            XMLUtils.addContentElement(mParceiro, "QTDNEG", rsQueMParceiros.getBigDecimal("QTDNEG"));
            XMLUtils.addContentElement(mParceiro, "VLRTOTMOEDA", rsQueMParceiros.getBigDecimal("VLRTOTMOEDA"));

            // Ratios are written only when the value is positive. They are computed in double
            // arithmetic as a percentage. Example: LUCRO 25 and SOMAVALOR 200 give LUCROFAT 12.5.
            // A zero or negative value leaves out LUCROFAT and MARGEMFAT altogether.
            if (somaValor.doubleValue() > 0) {
                XMLUtils.addContentElement(mParceiro, "LUCROFAT", BigDecimal.valueOf((lucro.doubleValue() / somaValor.doubleValue() * 100)));
                XMLUtils.addContentElement(mParceiro, "MARGEMFAT", BigDecimal.valueOf((margemContrib.doubleValue() / somaValor.doubleValue() * 100)));
            }
            XMLUtils.addContentElement(mParceiro, "CODGRUPOPROD", isGerenciaGruposProdutos ? rsQueMParceiros.getString("CODGRUPOPROD") : "");
            XMLUtils.addContentElement(mParceiro, "DESCRGRUPOPROD", isGerenciaGruposProdutos ? rsQueMParceiros.getString("DESCRGRUPOPROD") : "");

            if (isGerenciaGruposProdutos) {
                // Numbers each group the first time it appears. Example: groups 10, 20, 10 in that
                // order map 10 to 1 and 20 to 2, and the third row reuses 1.
                BigDecimal grupoProd = gruposProd.get(rsQueMParceiros.getBigDecimal("CODGRUPOPROD"));
                if (grupoProd == null) {
                    gruposProd.put(rsQueMParceiros.getBigDecimal("CODGRUPOPROD"), BigDecimal.valueOf(i++));
                }

                // Fetches the key's list or starts a new one. The put further down stores a new
                // list in the map and simply re-stores an existing one.
                Collection<InfoGrupo> infosMParc = gruposMParc.get(uniqColChart);
                if (infosMParc == null) {
                    infosMParc = new ArrayList<InfoGrupo>();
                }

                // Copies the row into a holder because the ResultSet cannot be read again once the
                // loop moves on. The pivot below works only from these copies.
                InfoGrupo infoMParc = new InfoGrupo();
                infoMParc.CODPARC = rsQueMParceiros.getBigDecimal("CODPARC");
                infoMParc.DESCRPARC = rsQueMParceiros.getString("DESCRPARC");
                infoMParc.SOMAVALOR = somaValor;
                infoMParc.MEDIAVALOR = rsQueMParceiros.getBigDecimal("MEDIAVALOR");
                infoMParc.DTULTNEG = dtFormat.format(rsQueMParceiros.getTimestamp("DTULTNEG"));
                infoMParc.CUSTOVARIAVEL = custoVariavel;
                infoMParc.CUSTOGERENCIAL = custoGerencial;
                infoMParc.PARTCUSTOFIXO = partCustoFixo;
                infoMParc.LUCRO = lucro;
                infoMParc.MARGEMCONTRIB = margemContrib;
                infoMParc.ATUALESTOQUE = atualEstoque;
                infoMParc.PESOLIQ = pesoLiq;
                infoMParc.PESOBRUTO = pesoBruto;

                infoMParc.QTDNEG = rsQueMParceiros.getBigDecimal("QTDNEG");
                infoMParc.VLRTOTMOEDA = rsQueMParceiros.getBigDecimal("VLRTOTMOEDA");

                // Same guard and formula as for the row element, stored on the holder. The pivot
                // below recomputes the ratios from LUCRO and MARGEMCONTRIB instead of reading
                // these fields.
                if (somaValor.doubleValue() > 0) {
                    infoMParc.LUCROFAT = BigDecimal.valueOf((lucro.doubleValue() / somaValor.doubleValue() * 100));
                    infoMParc.MARGEMFAT = BigDecimal.valueOf((margemContrib.doubleValue() / somaValor.doubleValue() * 100));
                }
                
                infoMParc.CODGRUPOPROD = rsQueMParceiros.getBigDecimal("CODGRUPOPROD");
                infoMParc.DESCRGRUPOPROD = rsQueMParceiros.getString("DESCRGRUPOPROD");

                infosMParc.add(infoMParc);
                gruposMParc.put(uniqColChart, infosMParc);
            }

            // The totals take in every row in both modes, so in group mode they add the per-group
            // rows of each partner.
            totalValor = totalValor.add(somaValor);
            totalCusFixo = totalCusFixo.add(partCustoFixo);
            totalCusVar = totalCusVar.add(custoVariavel);
            totalCusGer = totalCusGer.add(custoGerencial);
            totalLucro = totalLucro.add(lucro);
            totalMargContrib = totalMargContrib.add(margemContrib);
            totalPesoLiq = totalPesoLiq.add(pesoLiq);
            totalPesoBruto = totalPesoBruto.add(pesoBruto);
            
            mParceiros.addContent(mParceiro);

        }

        // Pivot phase: one "grupoMParc" per chart key. Because the map is a HashMap, the order of
        // these children does not follow the query's sort order.
        if (isGerenciaGruposProdutos) {

            Element gruposMParcEl = new Element("gruposMParc");
            Iterator ite = gruposMParc.entrySet().iterator();
            while (ite.hasNext()) {

                Map.Entry entry = (Map.Entry) ite.next();
                String uniqColChart = (String) entry.getKey();
                Collection infosMParc = (Collection) entry.getValue();

                Element grupoMParcEl = new Element("grupoMParc");
                // Reset for each key and then overwritten from gruposProd by each entry, so every
                // entry writes its fields under its own group number, for example G2_SOMAVALOR.
                BigDecimal indGrupo = BigDecimal.ZERO;

                XMLUtils.addContentElement(grupoMParcEl, "UNIQCOL", uniqColChart);

                // Makes sure the partner-level fields are written only once per key, taken from
                // the first entry of the list.
                boolean umaVez = true;
                Iterator ite2 = infosMParc.iterator();
                while (ite2.hasNext()) {
                    InfoGrupo infoMParc = (InfoGrupo) ite2.next();
                    indGrupo = gruposProd.get(infoMParc.CODGRUPOPROD);
                    if (umaVez) {
                        XMLUtils.addContentElement(grupoMParcEl, "CODPARC", infoMParc.CODPARC);
                        XMLUtils.addContentElement(grupoMParcEl, "DESCRPARC", infoMParc.DESCRPARC);
                        XMLUtils.addContentElement(grupoMParcEl, "ATUALESTOQUE", infoMParc.ATUALESTOQUE);
                    }
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_DTULTNEG", infoMParc.DTULTNEG);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_SOMAVALOR", infoMParc.SOMAVALOR);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_CUSTOVARIAVEL", infoMParc.CUSTOVARIAVEL);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_CUSTOGERENCIAL", infoMParc.CUSTOGERENCIAL);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_PARTCUSTOFIXO", infoMParc.PARTCUSTOFIXO);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_LUCRO", infoMParc.LUCRO);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_MARGEMCONTRIB", infoMParc.MARGEMCONTRIB);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_PESOLIQ", infoMParc.PESOLIQ);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_PESOBRUTO", infoMParc.PESOBRUTO);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_VLRTOTMOEDA", infoMParc.VLRTOTMOEDA);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_MEDIAVALOR", infoMParc.MEDIAVALOR);

                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_QTDNEG", infoMParc.QTDNEG);

                    // The ratio is recomputed from the holder's sums. When SOMAVALOR is zero or
                    // negative, the two "_LUCROFAT"/"_MARGEMFAT" children are left out for that
                    // group.
                    if (infoMParc.SOMAVALOR.doubleValue() > 0) {
                        XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_LUCROFAT", BigDecimal.valueOf((infoMParc.LUCRO.doubleValue() / infoMParc.SOMAVALOR.doubleValue() * 100)));
                        XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_MARGEMFAT", BigDecimal.valueOf((infoMParc.MARGEMCONTRIB.doubleValue() / infoMParc.SOMAVALOR.doubleValue() * 100)));
                    }
                    
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_CODGRUPOPROD", infoMParc.CODGRUPOPROD);
                    XMLUtils.addContentElement(grupoMParcEl, "G" + indGrupo + "_DESCRGRUPOPROD", infoMParc.DESCRGRUPOPROD);

                    umaVez = false;
                }
                gruposMParcEl.addContent(grupoMParcEl);
            }
            mParceiros.addContent(gruposMParcEl);
        }

        // Root totals, as attributes. With no rows all eight are zero.
        XMLUtils.addAttributeElement(mParceiros, "totValor", totalValor);
        XMLUtils.addAttributeElement(mParceiros, "totCusFixo", totalCusFixo);
        XMLUtils.addAttributeElement(mParceiros, "totCusVar", totalCusVar);
        XMLUtils.addAttributeElement(mParceiros, "totCusGer", totalCusGer);
        XMLUtils.addAttributeElement(mParceiros, "totLucro", totalLucro);
        XMLUtils.addAttributeElement(mParceiros, "totMargContrib", totalMargContrib);
        XMLUtils.addAttributeElement(mParceiros, "totPesoLiq", totalPesoLiq);
        XMLUtils.addAttributeElement(mParceiros, "totPesoBruto", totalPesoBruto);

        return mParceiros;

    }

    /**
     * Mutable row holder used by the group-mode pivots. Each getter fills only the fields it
     * needs: partners, monthly negotiations, partner profiles or sellers. Fields a getter does not
     * set stay null. Every instance lives only for one report call.
     */
    public static class InfoGrupo {

        String DTULTNEG;
        BigDecimal CODPARC;
        String DESCRPARC;
        BigDecimal SOMAVALOR;
        BigDecimal CUSTOVARIAVEL;
        BigDecimal CUSTOGERENCIAL;
        BigDecimal PARTCUSTOFIXO;
        BigDecimal LUCRO;
        BigDecimal MARGEMCONTRIB;
        BigDecimal PESOLIQ;
        BigDecimal PESOBRUTO;
        BigDecimal VLRTOTMOEDA;
        BigDecimal MEDIAVALOR;
        BigDecimal LUCROFAT;
        BigDecimal MARGEMFAT;
        
        BigDecimal CODGRUPOPROD;
        String DESCRGRUPOPROD;
        BigDecimal ATUALESTOQUE;

        /**
         * Filled by getNegociacoesMensais: the "year/month" text, the TOP group and that month's
         * quantity and value.
         */
        String DTNEG;
        String GRUPO;
        BigDecimal QTDNEG;
        BigDecimal VLRNEG;
        
        /**
         * Filled by getPerfilParceiros with the partner type of the profile row.
         */
        BigDecimal CODTIPPARC;
        String DESCRTIPPARC;

        /**
         * Filled by getVendedores. CODVEND is also the pivot key there.
         */
        BigDecimal CODVEND;
        String APELIDO;

    }

    /**
     * Movement list without the price-variation column, with the seller filter on.
     */
    public static Element getMovimentos(NativeSql queMovto, Element criterio) throws Exception {
        return getMovimentos(queMovto, null, criterio);
    }

    /**
     * Appends a seller restriction on TGFCAB. When the gerencia parameter is on, the rule comes
     * from UsuarioUtil for the logged-in user and the given seller, and nothing is added if that
     * rule is null. Otherwise it adds an equality on TGFCAB.CODVEND and binds the named CODVEND
     * parameter.
     */
    public static void buildFiltroVendedor(NativeSql query, BigDecimal codVend) throws Exception {
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        boolean addFiltroVend = MGECoreParameter.getParameterAsBoolean("br.com.adicionar.filtro.vendedor.gerencia.produto");

        if (addFiltroVend) {
            String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "TGFCAB", false, codVend, Boolean.valueOf(true));
            if (filtroCab != null) {
                query.appendSql(" AND " + filtroCab);
            }
        } else {
            query.appendSql(" AND (TGFCAB.CODVEND = :CODVEND) ");
            query.setNamedParameter("CODVEND", codVend);
        }

    }

    /**
     * Both conditions must hold: the gerencia parameter on and a seller linked to the logged-in
     * user. Otherwise the query is left untouched.
     */
    public static void adicionaFiltroVend(NativeSql query) throws Exception {
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        boolean addFiltroVend = MGECoreParameter.getParameterAsBoolean("br.com.adicionar.filtro.vendedor.gerencia.produto");
        BigDecimal vendedorUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
        if (addFiltroVend && vendedorUsuLogado != null) {
            adicionaFiltroVendLogado(query);
        }
    }

    /**
     * Appends the note/order visibility rule of the logged-in user. User id 0 and a null query are
     * skipped. The rule is built against alias CAB when the SQL text contains "TGFCAB CAB", and
     * against TGFCAB otherwise.
     */
    public static void adicionaFiltroVendLogado(NativeSql query) throws Exception {
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        if (codUsuLogado.intValue() != 0 && query != null) {
            String alias = "CAB";
            if (query.getSqlBuf().indexOf("TGFCAB CAB") == -1) {
                alias = "TGFCAB";
            }
            if (codUsuLogado != null) {
                // A null rule means there is nothing to restrict, so no "AND" is added and the
                // WHERE clause stays well formed.
                String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, alias);
                if (filtroCab != null) {
                    query.appendSql(" AND ");
                    query.appendSql(filtroCab);
                }
            }
        }
    }

    /**
     * Adds the rule set returned by CentralCertificacaoUtils for the given table and alias, with
     * its parameters. Nothing happens without an authentication context or for user id 0.
     */
    public static void adicionarCertificacao(NativeSql query, String nomeTabela, String alias) throws Exception {
        if (AuthenticationInfo.getCurrentOrNull() != null) {
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            if (codUsu.equals(BigDecimal.ZERO)) {
                return;
            }

            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(nomeTabela, alias, codUsu);
            if (filtro != null) {
                query.appendSql(" AND ");
                query.appendSql(filtro.getWhere());

                // Only the WHERE text is appended when the filter carries no parameters.
                if (filtro.getParametros() != null) {
                    query.addParameter(filtro.getParametros());
                }
            }
        }
    }

    /**
     * Movement list with the seller filter on. When queVariacao is non-null it adds VARIACAO per
     * row.
     */
    public static Element getMovimentos(NativeSql queMovto, NativeSql queVariacao, Element criterio) throws Exception {
        return getMovimentos(queMovto, queVariacao, criterio, true);
    }

    /**
     * Returns "movs" with one "mov" per item row and the totals as attributes. There is no GROUP
     * BY: the caller's query lists items, and this method only completes its WHERE clause and
     * sort.
     */
    public static Element getMovimentos(NativeSql queMovto, NativeSql queVariacao, Element criterio, boolean filtraPorVendedor) throws Exception {
        boolean usaNomeParc = ((BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue() == 0;
        boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));

        adicionaFiltroVend(queMovto);
        // Certification rules are applied to TGFCAB under its own name as alias, so the caller's
        // SQL must not alias TGFCAB differently.
        adicionarCertificacao(queMovto, "TGFCAB", "TGFCAB");
        if (isGerenciaGruposProdutos) {
            StringUtils.replaceString("${expressao.select}", ", P.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", queMovto.getSqlBuf(), true); 
            StringUtils.replaceString("${expressao.from}", " INNER JOIN TGFGRU ON (P.CODGRUPOPROD = TGFGRU.CODGRUPOPROD) ", queMovto.getSqlBuf(), true); 
            // Removing both markers uncomments the text between them. Group mode enables the
            // QUERY_GRUPO_PROD block, while plain mode enables the QUERY_PRODUTOS block. The other
            // block stays commented out.
            StringUtils.replaceString("/*QUERY_GRUPO_PROD", "", queMovto.getSqlBuf(), true); 
            StringUtils.replaceString("QUERY_GRUPO_PROD*/", "", queMovto.getSqlBuf(), true); 
        } else {
            StringUtils.replaceString("/*QUERY_PRODUTOS", "", queMovto.getSqlBuf(), true); 
            StringUtils.replaceString("QUERY_PRODUTOS*/", "", queMovto.getSqlBuf(), true); 
        }
        preparaQuery(queMovto, criterio, filtraPorVendedor);

        StringBuffer razaoNomeParc = new StringBuffer();
        if (!usaNomeParc) {
            StringUtils.replaceString("A.NOMEPARC", "A.RAZAOSOCIAL", queMovto.getSqlBuf(), true);
            razaoNomeParc.append("A.RAZAOSOCIAL");
        } else {
            razaoNomeParc.append("A.NOMEPARC");
        }

        // Sorts by the partner name and then by the seventh selected column, descending.
        queMovto.appendSql(" ORDER BY ").appendSql(razaoNomeParc.toString()).appendSql(", 7 DESC");

        ResultSet rsQueMovto = queMovto.executeQuery();

        Element movs = new Element("movs");
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

        BigDecimal somaVlrTotal = BigDecimal.ZERO;
        BigDecimal somaQtdNeg = BigDecimal.ZERO;
        BigDecimal somaPesoLiq = BigDecimal.ZERO;
        BigDecimal somaPesoBruto = BigDecimal.ZERO;

        // The seller rule is added to the variation query once, before the loop. Adding it inside
        // the loop would append it again on every row.
        if (queVariacao != null) {
            adicionaFiltroVend(queVariacao);
        }

        while (rsQueMovto.next()) {

            Element mov = new Element("mov");
            BigDecimal pesoBruto = BigDecimalUtil.getValueOrZero(rsQueMovto.getBigDecimal("PESOBRUTO"));
            BigDecimal pesoLiq = BigDecimalUtil.getValueOrZero(rsQueMovto.getBigDecimal("PESOLIQ"));
            BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsQueMovto.getBigDecimal("QTDNEG"));
            BigDecimal vlrTot = BigDecimalUtil.getValueOrZero(rsQueMovto.getBigDecimal("VLRTOT"));
            BigDecimal codParc = rsQueMovto.getBigDecimal("CODPARC");
            BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(rsQueMovto.getBigDecimal("VLRUNIT"));
            BigDecimal vlrLiq = BigDecimalUtil.getValueOrZero(rsQueMovto.getBigDecimal("VLRLIQ"));
            // TIPMOV, CODPARC and DTNEG are kept in variables because they are also bound into the
            // variation query further down.
            String tipMov = rsQueMovto.getString("TIPMOV");
            Timestamp dtNeg = rsQueMovto.getTimestamp("DTNEG");
            
            XMLUtils.addContentElement(mov, "CODPROD", rsQueMovto.getString("CODPROD"));
            XMLUtils.addContentElement(mov, "DESCRPROD", rsQueMovto.getString("DESCRPROD"));
            XMLUtils.addContentElement(mov, "GRUPO", rsQueMovto.getString("GRUPO"));
            XMLUtils.addContentElement(mov, "CODPARC", codParc);
            XMLUtils.addContentElement(mov, "DESCRPARC", rsQueMovto.getString("DESCRPARC"));
            XMLUtils.addContentElement(mov, "CODVEND", rsQueMovto.getBigDecimal("CODVEND"));
            XMLUtils.addContentElement(mov, "APELIDO", rsQueMovto.getString("APELIDO"));
            XMLUtils.addContentElement(mov, "DTENTSAI", dtFormat.format(rsQueMovto.getTimestamp("DTENTSAI")));
            XMLUtils.addContentElement(mov, "DTNEG", dtFormat.format(dtNeg));
            XMLUtils.addContentElement(mov, "QTDNEG", qtdNeg);
            XMLUtils.addContentElement(mov, "VLRLIQ", vlrLiq);
            XMLUtils.addContentElement(mov, "VLRSEMIPI", rsQueMovto.getBigDecimal("VLRSEMIPI"));
            XMLUtils.addContentElement(mov, "ALIQIPI", rsQueMovto.getBigDecimal("ALIQIPI"));
            XMLUtils.addContentElement(mov, "VLRTOT", vlrTot);
            XMLUtils.addContentElement(mov, "VLRUNIT", vlrUnit);
            XMLUtils.addContentElement(mov, "TIPMOV", tipMov);
            XMLUtils.addContentElement(mov, "PESOLIQ", pesoLiq);
            XMLUtils.addContentElement(mov, "CODEMP", rsQueMovto.getBigDecimal("CODEMP"));
            XMLUtils.addContentElement(mov, "NOMEFANTASIA", rsQueMovto.getString("NOMEFANTASIA"));
            XMLUtils.addContentElement(mov, "PESOBRUTO", pesoBruto);
            XMLUtils.addContentElement(mov, "CODTIPOPER", rsQueMovto.getBigDecimal("CODTIPOPER"));
            XMLUtils.addContentElement(mov, "DESCROPER", rsQueMovto.getString("DESCROPER"));
            XMLUtils.addContentElement(mov, "CONTROLE", rsQueMovto.getString("CONTROLE"));
            XMLUtils.addContentElement(mov, "CODLOCALORIG", rsQueMovto.getBigDecimal("CODLOCALORIG"));
            XMLUtils.addContentElement(mov, "DESCRLOCAL", rsQueMovto.getString("DESCRLOCAL"));
            XMLUtils.addContentElement(mov, "VLRTOTMOEDA", rsQueMovto.getBigDecimal("VLRTOTMOEDA"));
            XMLUtils.addContentElement(mov, "VLRUNITMOEDA", rsQueMovto.getBigDecimal("VLRUNITMOEDA"));
            XMLUtils.addContentElement(mov, "VLRMOEDA", rsQueMovto.getBigDecimal("VLRMOEDA"));
            XMLUtils.addContentElement(mov, "NUMNOTA", rsQueMovto.getBigDecimal("NUMNOTA"));
            XMLUtils.addContentElement(mov, "NUNOTA", rsQueMovto.getBigDecimal("NUNOTA"));

            XMLUtils.addContentElement(mov, "CODGRUPOPROD", isGerenciaGruposProdutos ? rsQueMovto.getString("CODGRUPOPROD") : "");
            XMLUtils.addContentElement(mov, "DESCRGRUPOPROD", isGerenciaGruposProdutos ? rsQueMovto.getString("DESCRGRUPOPROD") : "");
            XMLUtils.addContentElement(mov, "NUMPEDIDO2", rsQueMovto.getString("NUMPEDIDO2"));
            XMLUtils.addContentElement(mov, "CODVENDTEC", rsQueMovto.getBigDecimal("CODVENDTEC"));
            XMLUtils.addContentElement(mov, "APELIDOVENDTEC", rsQueMovto.getString("APELIDOVENDTEC"));

            // The order type is optional. When present, its DESCRICAO is fetched with one entity
            // lookup per row, and both CODTPD and DESCRTPD are written.
            BigDecimal codTpd = rsQueMovto.getBigDecimal("CODTPD");
            if (codTpd != null) {
                XMLUtils.addContentElement(mov, "CODTPD", codTpd);
                DynamicVO tipoPedidoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoPedido", codTpd);
                XMLUtils.addContentElement(mov, "DESCRTPD", tipoPedidoVO.asString("DESCRICAO"));
            }

            // Percentage of the absolute net value over the unit value, minus 100. Example: VLRLIQ
            // 90 and VLRUNIT 100 give -10. When VLRUNIT is zero or equals the absolute VLRLIQ, the
            // else branch writes 0.
            if (vlrUnit.doubleValue() != 0 && Math.abs(vlrLiq.doubleValue()) != vlrUnit.doubleValue()) {
                XMLUtils.addContentElement(mov, "ACRESCDESC", BigDecimal.valueOf(((Math.abs(vlrLiq.doubleValue()) / vlrUnit.doubleValue()) * 100 - 100)));
            } else {
                XMLUtils.addContentElement(mov, "ACRESCDESC", BigDecimal.ZERO);
            }
            if (queVariacao != null) {

                BigDecimal variacao = BigDecimal.ZERO;
                // Without a unit value there is nothing to compare, so VARIACAO stays 0 and the
                // query is not run for this row.
                if (vlrUnit.doubleValue() != 0) {

                    // Re-binds the same three named parameters on every row and runs the query
                    // again, so the caller's variation SQL must use :DTANT, :TIPMOV and :CODPARC.
                    queVariacao.setNamedParameter("DTANT", dtNeg);
                    queVariacao.setNamedParameter("TIPMOV", tipMov);
                    queVariacao.setNamedParameter("CODPARC", codParc);

                    ResultSet rsQueVariacao = queVariacao.executeQuery();
                    // Reads only the first column of the first row as the earlier price. Example:
                    // VLRUNIT 110 against 100 gives (110/100 - 1)*100 = 10.00 after rounding to
                    // two places. A missing row or a zero price leaves 0.
                    if (rsQueVariacao.next() && rsQueVariacao.getDouble(1) != 0) {
                        variacao = BigDecimalUtil.getRounded(((vlrUnit.doubleValue() / rsQueVariacao.getDouble(1)) - 1) * 100, 2);
                    }
                    // Each execution's result set is closed before the next row runs the query
                    // again.
                    JdbcUtils.closeResultSet(rsQueVariacao);
                }

                XMLUtils.addContentElement(mov, "VARIACAO", variacao);
            }

            // Totals add the zero-defaulted value, quantity and weights of every item row.
            somaVlrTotal = somaVlrTotal.add(vlrTot);
            somaQtdNeg = somaQtdNeg.add(qtdNeg);
            somaPesoLiq = somaPesoLiq.add(pesoLiq);
            somaPesoBruto = somaPesoBruto.add(pesoBruto);

            movs.addContent(mov);
        }

        XMLUtils.addAttributeElement(movs, "totValor", somaVlrTotal);
        XMLUtils.addAttributeElement(movs, "totQtd", somaQtdNeg);
        XMLUtils.addAttributeElement(movs, "totPesoLiq", somaPesoLiq);
        XMLUtils.addAttributeElement(movs, "totPesoBruto", somaPesoBruto);

        return movs;
    }

    /**
     * Monthly report with the seller filter on.
     */
    public static Element getNegociacoesMensais(NativeSql queMensais, Element criterio) throws Exception {
        return getNegociacoesMensais(queMensais, criterio, true);
    }

    /**
     * Returns "negs" with one "neg" per TOP group and month, the totals as attributes and, in
     * group mode, a "gruposNeg" pivot keyed by month and TOP group.
     */
    public static Element getNegociacoesMensais(NativeSql queMensais, Element criterio, boolean filtraPorVendedor) throws Exception {
        // When set, quantity and value are reported as absolute values through double conversion,
        // and the totals add those absolute values.
        boolean vlrQtdSemSinal = XMLUtils.getAttributeAsBoolean(criterio, "vlrQtdSemSinal");
        boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));

        adicionaFiltroVend(queMensais);
        if (isGerenciaGruposProdutos) {
            StringUtils.replaceString("${expressao.select}", ", P.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", queMensais.getSqlBuf(), true); 
            StringUtils.replaceString("${expressao.from}", " INNER JOIN TGFGRU ON (P.CODGRUPOPROD = TGFGRU.CODGRUPOPROD) ", queMensais.getSqlBuf(), true); 
        }
        preparaQuery(queMensais, criterio, filtraPorVendedor);
        if (!isGerenciaGruposProdutos) {
            // Groups by the yearMonth database function of DTNEG. The ordinals sort by the first
            // two selected columns, with group columns added in group mode.
            queMensais.appendSql(" GROUP BY TGFTOP.GRUPO, yearMonth(TGFCAB.DTNEG)");
            queMensais.appendSql(" ORDER BY 1, 2");
        } else {
            queMensais.appendSql(" GROUP BY TGFTOP.GRUPO, yearMonth(TGFCAB.DTNEG),P.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD");
            queMensais.appendSql(" ORDER BY 1, 2, 3, 4");
        }

        ResultSet rsQueMensais = queMensais.executeQuery();

        Element negsMensais = new Element("negs");

        BigDecimal totalQtdNeg = BigDecimal.ZERO;
        BigDecimal totalVlrNeg = BigDecimal.ZERO;
        BigDecimal totalPesoLiq = BigDecimal.ZERO;
        BigDecimal totalPesoBruto = BigDecimal.ZERO;

        Map<String, Collection<InfoGrupo>> gruposNeg = new HashMap<String, Collection<InfoGrupo>>();

        Map<BigDecimal, BigDecimal> gruposProd = new HashMap<BigDecimal, BigDecimal>();
        int i = 1;

        while (rsQueMensais.next()) {
            
            Element negMensal = new Element("neg");

            BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsQueMensais.getBigDecimal("QTDNEG"));
            BigDecimal vlrNeg = BigDecimalUtil.getValueOrZero(rsQueMensais.getBigDecimal("VLRNEG"));

            if (vlrQtdSemSinal) {
                qtdNeg = BigDecimal.valueOf(Math.abs(qtdNeg.doubleValue()));
                vlrNeg = BigDecimal.valueOf(Math.abs(vlrNeg.doubleValue()));
            }

            BigDecimal pesoLiq = BigDecimalUtil.getValueOrZero(rsQueMensais.getBigDecimal("PESOLIQ"));
            BigDecimal pesoBruto = BigDecimalUtil.getValueOrZero(rsQueMensais.getBigDecimal("PESOBRUTO"));

            String grupo = rsQueMensais.getString("GRUPO");

            // The month text from the query is split into its last two characters and everything
            // before them. Example: a six-character value ending in "07" becomes its first four
            // characters, "/", "07". A null or empty value is kept as it is.
            String strDtNeg = rsQueMensais.getString("DTNEG");
            if (!StringUtils.isEmpty(strDtNeg)) {
                String strMes = strDtNeg.substring(strDtNeg.length() - 2);
                String strAno = strDtNeg.substring(0, strDtNeg.length() - 2);
                strDtNeg = strAno + "/" + strMes;
            }
            
            // The chart key is "year/month_group". With a null month it begins with "null" because
            // of Java string concatenation.
            String uniqColChart = strDtNeg + "_" + grupo;
            

            XMLUtils.addContentElement(negMensal, "UNIQCOL", uniqColChart);
            XMLUtils.addContentElement(negMensal, "GRUPO", grupo);
            XMLUtils.addContentElement(negMensal, "DTNEG", strDtNeg);
            XMLUtils.addContentElement(negMensal, "QTDNEG", qtdNeg);
            XMLUtils.addContentElement(negMensal, "VLRNEG", vlrNeg);
            XMLUtils.addContentElement(negMensal, "PESOLIQ", pesoLiq);
            XMLUtils.addContentElement(negMensal, "PESOBRUTO", pesoBruto);
            XMLUtils.addContentElement(negMensal, "VLRTOTMOEDA", rsQueMensais.getBigDecimal("VLRTOTMOEDA"));
            XMLUtils.addContentElement(negMensal, "CODGRUPOPROD", isGerenciaGruposProdutos ? rsQueMensais.getString("CODGRUPOPROD") : "");
            XMLUtils.addContentElement(negMensal, "DESCRGRUPOPROD", isGerenciaGruposProdutos ? rsQueMensais.getString("DESCRGRUPOPROD") : "");

            if (isGerenciaGruposProdutos) {
                // Same first-appearance numbering of product groups as in the partner report,
                // starting at 1 for this call.
                BigDecimal grupoProd = gruposProd.get(rsQueMensais.getBigDecimal("CODGRUPOPROD"));
                if (grupoProd == null) {
                    gruposProd.put(rsQueMensais.getBigDecimal("CODGRUPOPROD"), BigDecimal.valueOf(i++));
                }

                Collection<InfoGrupo> infosNeg = gruposNeg.get(uniqColChart);
                if (infosNeg == null) {
                    infosNeg = new ArrayList<InfoGrupo>();
                }

                // Stores only what the monthly pivot writes: period, group, amounts, weights,
                // currency value and product group.
                InfoGrupo infoNeg = new InfoGrupo();
                infoNeg.DTNEG = strDtNeg;
                infoNeg.GRUPO = grupo;
                infoNeg.PESOLIQ = pesoLiq;
                infoNeg.PESOBRUTO = pesoBruto;
                infoNeg.VLRTOTMOEDA = rsQueMensais.getBigDecimal("VLRTOTMOEDA");
                infoNeg.CODGRUPOPROD = rsQueMensais.getBigDecimal("CODGRUPOPROD");
                infoNeg.DESCRGRUPOPROD = rsQueMensais.getString("DESCRGRUPOPROD");
                infoNeg.QTDNEG = qtdNeg;
                infoNeg.VLRNEG = vlrNeg;

                infosNeg.add(infoNeg);
                gruposNeg.put(uniqColChart, infosNeg);
            }

            totalQtdNeg = totalQtdNeg.add(qtdNeg);
            totalVlrNeg = totalVlrNeg.add(vlrNeg);
            totalPesoLiq = totalPesoLiq.add(pesoLiq);
            totalPesoBruto = totalPesoBruto.add(pesoBruto);
            
            negsMensais.addContent(negMensal);
        }

        // Pivot phase: one "grupoNeg" per month/group key, in HashMap order. DTNEG and GRUPO are
        // taken from the first entry, followed by the "G<n>_" fields of every entry.
        if (isGerenciaGruposProdutos) {

            Element gruposNegEl = new Element("gruposNeg");
            Iterator ite = gruposNeg.entrySet().iterator();
            while (ite.hasNext()) {

                Map.Entry entry = (Map.Entry) ite.next();
                String uniqColChart = (String) entry.getKey();
                Collection infosNeg = (Collection) entry.getValue();

                Element grupoNegEl = new Element("grupoNeg");
                BigDecimal indGrupo = BigDecimal.ZERO;

                XMLUtils.addContentElement(grupoNegEl, "UNIQCOL", uniqColChart);
                
                boolean umaVez = true;
                Iterator ite2 = infosNeg.iterator();
                while (ite2.hasNext()) {
                    InfoGrupo infoNeg = (InfoGrupo) ite2.next();
                    indGrupo = gruposProd.get(infoNeg.CODGRUPOPROD);
                    if (umaVez) {
                        XMLUtils.addContentElement(grupoNegEl, "DTNEG", infoNeg.DTNEG);
                        XMLUtils.addContentElement(grupoNegEl, "GRUPO", infoNeg.GRUPO);
                    }
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_DTNEG", infoNeg.DTNEG);
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_QTDNEG", infoNeg.QTDNEG);
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_VLRNEG", infoNeg.VLRNEG);
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_PESOLIQ", infoNeg.PESOLIQ);
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_PESOBRUTO", infoNeg.PESOBRUTO);
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_VLRTOTMOEDA", infoNeg.VLRTOTMOEDA);
                    
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_CODGRUPOPROD", infoNeg.CODGRUPOPROD);
                    XMLUtils.addContentElement(grupoNegEl, "G" + indGrupo + "_DESCRGRUPOPROD", infoNeg.DESCRGRUPOPROD);

                    umaVez = false;
                }
                gruposNegEl.addContent(grupoNegEl);
            }
            negsMensais.addContent(gruposNegEl);
        }

        // Root totals as attributes. With vlrQtdSemSinal set they add the absolute values.
        XMLUtils.addAttributeElement(negsMensais, "totVlrNeg", totalVlrNeg);
        XMLUtils.addAttributeElement(negsMensais, "totQtdNeg", totalQtdNeg);
        XMLUtils.addAttributeElement(negsMensais, "totPesoLiq", totalPesoLiq);
        XMLUtils.addAttributeElement(negsMensais, "totPesoBruto", totalPesoBruto);

        return negsMensais;
    }

    /**
     * Partner-profile report with the seller filter on.
     */
    public static Element getPerfilParceiros(NativeSql quePerfil, Element criterio) throws Exception {
        return getPerfilParceiros(quePerfil, criterio, true);
    }

    /**
     * Aggregates by TOP group and partner type (TP) and returns "perfis" with one "perfil" per
     * row, the totals as attributes and, in group mode, a "gruposPerfil" pivot. The caller's FROM
     * must include TP, and TGFGRU as well in group mode, because both are joined here by WHERE
     * conditions.
     */
    public static Element getPerfilParceiros(NativeSql quePerfil, Element criterio, boolean filtraPorVendedor) throws Exception {
        adicionaFiltroVend(quePerfil);
        boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
        if (isGerenciaGruposProdutos) {
            quePerfil.appendSql(" AND PRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD");
        }
        quePerfil.appendSql(" AND TGFCAB.STATUSNOTA = 'L'");
        // Links the partner to its type table. Without it, TP would not be matched to the partner
        // in the caller's FROM.
        quePerfil.appendSql(" AND A.CODTIPPARC = TP.CODTIPPARC");
        quePerfil.appendSql(" AND TGFCAB.CODPARC <> 0");
        quePerfil.appendSql(" AND TGFTOP.GOLSINAL <> 0");
        preparaQuery(quePerfil, criterio, filtraPorVendedor);

        if (!isGerenciaGruposProdutos) {
            // GOLSINAL is part of the grouping, so one type can yield separate rows per GOLSINAL
            // value.
            quePerfil.appendSql(" GROUP BY TGFTOP.GRUPO, TP.CODTIPPARC, TP.DESCRTIPPARC, TGFTOP.GOLSINAL");
            quePerfil.appendSql(" ORDER BY TGFTOP.GRUPO, TP.DESCRTIPPARC, TGFTOP.GOLSINAL");
        } else {
            quePerfil.appendSql(" GROUP BY TGFTOP.GRUPO, TP.CODTIPPARC, TP.DESCRTIPPARC, PRO.CODGRUPOPROD,  TGFGRU.DESCRGRUPOPROD, TGFTOP.GOLSINAL");
            quePerfil.appendSql(" ORDER BY TGFTOP.GRUPO, TP.DESCRTIPPARC, TGFGRU.DESCRGRUPOPROD, TGFTOP.GOLSINAL");
        }

        ResultSet rsQuePerfil = quePerfil.executeQuery();

        Element perfis = new Element("perfis");

        BigDecimal totalValor = BigDecimal.ZERO;
        BigDecimal totalCusFixo = BigDecimal.ZERO;
        BigDecimal totalCusVar = BigDecimal.ZERO;
        BigDecimal totalCusGer = BigDecimal.ZERO;
        BigDecimal totalLucro = BigDecimal.ZERO;
        BigDecimal totalMargContrib = BigDecimal.ZERO;
        BigDecimal totalPesoLiq = BigDecimal.ZERO;
        BigDecimal totalPesoBruto = BigDecimal.ZERO;

        Map<String, Collection<InfoGrupo>> gruposPerfil = new HashMap<String, Collection<InfoGrupo>>();

        Map<BigDecimal, BigDecimal> gruposProd = new HashMap<BigDecimal, BigDecimal>();
        int i = 1;

        while (rsQuePerfil.next()) {
            
            Element perfil = new Element("perfil");

            BigDecimal somaValor = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("SOMAVALOR"));
            BigDecimal lucro = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("LUCRO"));
            BigDecimal margemContrib = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("MARGEMCONTRIB"));
            BigDecimal partCustoFixo = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("PARTCUSTOFIXO"));
            BigDecimal custoVariavel = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("CUSTOVARIAVEL"));
            BigDecimal custoGerencial = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("CUSTOGERENCIAL"));
            BigDecimal pesoLiq = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("PESOLIQ"));
            BigDecimal pesoBruto = BigDecimalUtil.getValueOrZero(rsQuePerfil.getBigDecimal("PESOBRUTO"));
            BigDecimal codTipParc = rsQuePerfil.getBigDecimal("CODTIPPARC");
            BigDecimal atualEstoque = rsQuePerfil.getBigDecimal("ATUALESTOQUE");
            String grupo = rsQuePerfil.getString("GRUPO");
            
            // The chart key joins partner type, stock flag and TOP group with "_". Example: type
            // 3, ATUALESTOQUE 1, group "V" give "3_1_V".
            String uniqColChart = codTipParc + "_" + atualEstoque + "_" + grupo;

            XMLUtils.addContentElement(perfil, "UNIQCOL", uniqColChart);
            XMLUtils.addContentElement(perfil, "CODTIPPARC", codTipParc);
            XMLUtils.addContentElement(perfil, "DESCRTIPPARC", rsQuePerfil.getString("DESCRTIPPARC"));
            XMLUtils.addContentElement(perfil, "SOMAVALOR", somaValor);
            XMLUtils.addContentElement(perfil, "CUSTOVARIAVEL", custoVariavel);
            XMLUtils.addContentElement(perfil, "CUSTOGERENCIAL", custoGerencial);
            XMLUtils.addContentElement(perfil, "PARTCUSTOFIXO", partCustoFixo);
            XMLUtils.addContentElement(perfil, "LUCRO", lucro);
            XMLUtils.addContentElement(perfil, "MARGEMCONTRIB", margemContrib);
            XMLUtils.addContentElement(perfil, "ATUALESTOQUE", atualEstoque);
            XMLUtils.addContentElement(perfil, "PESOLIQ", pesoLiq);
            XMLUtils.addContentElement(perfil, "PESOBRUTO", pesoBruto);
            XMLUtils.addContentElement(perfil, "VLRTOTMOEDA", rsQuePerfil.getBigDecimal("VLRTOTMOEDA"));

            // Ratios only for positive value, as a percentage in double arithmetic. Example:
            // MARGEMCONTRIB 50 and SOMAVALOR 400 give MARGEMFAT 12.5.
            if (somaValor.doubleValue() > 0) {
                XMLUtils.addContentElement(perfil, "LUCROFAT", BigDecimal.valueOf((lucro.doubleValue() / somaValor.doubleValue() * 100)));
                XMLUtils.addContentElement(perfil, "MARGEMFAT", BigDecimal.valueOf((margemContrib.doubleValue() / somaValor.doubleValue() * 100)));
            }
            XMLUtils.addContentElement(perfil, "CODGRUPOPROD", isGerenciaGruposProdutos ? rsQuePerfil.getString("CODGRUPOPROD") : "");
            XMLUtils.addContentElement(perfil, "DESCRGRUPOPROD", isGerenciaGruposProdutos ? rsQuePerfil.getString("DESCRGRUPOPROD") : "");

            if (isGerenciaGruposProdutos) {

                // Numbers the product groups 1, 2, 3… in the order they first appear in this
                // result.
                BigDecimal grupoProd = gruposProd.get(rsQuePerfil.getBigDecimal("CODGRUPOPROD"));
                if (grupoProd == null) {
                    gruposProd.put(rsQuePerfil.getBigDecimal("CODGRUPOPROD"), BigDecimal.valueOf(i++));
                }

                Collection<InfoGrupo> infosPerfil = gruposPerfil.get(uniqColChart);
                if (infosPerfil == null) {
                    infosPerfil = new ArrayList<InfoGrupo>();
                }
                
                // Copies the profile row. No date fields are set, and the profile pivot writes
                // none.
                InfoGrupo infoPerfil = new InfoGrupo();
                infoPerfil.CODTIPPARC = rsQuePerfil.getBigDecimal("CODTIPPARC");
                infoPerfil.DESCRTIPPARC = rsQuePerfil.getString("DESCRTIPPARC");
                infoPerfil.SOMAVALOR = somaValor;

                infoPerfil.CUSTOVARIAVEL = custoVariavel;
                infoPerfil.CUSTOGERENCIAL = custoGerencial;
                infoPerfil.PARTCUSTOFIXO = partCustoFixo;

                infoPerfil.LUCRO = lucro;
                infoPerfil.MARGEMCONTRIB = margemContrib;
                infoPerfil.ATUALESTOQUE = atualEstoque;

                infoPerfil.PESOLIQ = pesoLiq;
                infoPerfil.PESOBRUTO = pesoBruto;

                infoPerfil.VLRTOTMOEDA = rsQuePerfil.getBigDecimal("VLRTOTMOEDA");

                if (somaValor.doubleValue() > 0) {
                    infoPerfil.LUCROFAT = BigDecimal.valueOf((lucro.doubleValue() / somaValor.doubleValue() * 100));
                    infoPerfil.MARGEMFAT = BigDecimal.valueOf((margemContrib.doubleValue() / somaValor.doubleValue() * 100));
                }
                
                infoPerfil.CODGRUPOPROD = rsQuePerfil.getBigDecimal("CODGRUPOPROD");
                infoPerfil.DESCRGRUPOPROD = rsQuePerfil.getString("DESCRGRUPOPROD");

                infosPerfil.add(infoPerfil);
                gruposPerfil.put(uniqColChart, infosPerfil);
            }

            totalValor = totalValor.add(somaValor);
            totalCusFixo = totalCusFixo.add(partCustoFixo);
            totalCusVar = totalCusVar.add(custoVariavel);
            totalCusGer = totalCusGer.add(custoGerencial);
            totalLucro = totalLucro.add(lucro);
            totalMargContrib = totalMargContrib.add(margemContrib);
            totalPesoLiq = totalPesoLiq.add(pesoLiq);
            totalPesoBruto = totalPesoBruto.add(pesoBruto);
            
            perfis.addContent(perfil);
        }

        // Pivot phase: one "grupoPerfil" per key, in HashMap order. The type fields come from the
        // first entry, and every entry writes its sums and ratios under its own group number.
        if (isGerenciaGruposProdutos) {

            Element gruposPerfilEl = new Element("gruposPerfil");
            Iterator ite = gruposPerfil.entrySet().iterator();
            while (ite.hasNext()) {

                Map.Entry entry = (Map.Entry) ite.next();
                String uniqColChart = (String) entry.getKey();
                Collection infosMParc = (Collection) entry.getValue();

                Element grupoPerfilEl = new Element("grupoPerfil");
                BigDecimal indGrupo = BigDecimal.ZERO;

                XMLUtils.addContentElement(grupoPerfilEl, "UNIQCOL", uniqColChart);

                boolean umaVez = true;
                Iterator ite2 = infosMParc.iterator();
                while (ite2.hasNext()) {
                    InfoGrupo infoPerfil = (InfoGrupo) ite2.next();
                    indGrupo = gruposProd.get(infoPerfil.CODGRUPOPROD);
                    if (umaVez) {
                        XMLUtils.addContentElement(grupoPerfilEl, "CODTIPPARC", infoPerfil.CODTIPPARC);
                        XMLUtils.addContentElement(grupoPerfilEl, "DESCRTIPPARC", infoPerfil.DESCRTIPPARC);
                        XMLUtils.addContentElement(grupoPerfilEl, "ATUALESTOQUE", infoPerfil.ATUALESTOQUE);
                    }
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_SOMAVALOR", infoPerfil.SOMAVALOR);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_CUSTOVARIAVEL", infoPerfil.CUSTOVARIAVEL);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_CUSTOGERENCIAL", infoPerfil.CUSTOGERENCIAL);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_PARTCUSTOFIXO", infoPerfil.PARTCUSTOFIXO);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_LUCRO", infoPerfil.LUCRO);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_MARGEMCONTRIB", infoPerfil.MARGEMCONTRIB);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_PESOLIQ", infoPerfil.PESOLIQ);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_PESOBRUTO", infoPerfil.PESOBRUTO);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_VLRTOTMOEDA", infoPerfil.VLRTOTMOEDA);

                    // Recomputed from the stored sums. A zero or negative SOMAVALOR leaves out
                    // both ratio children for that group.
                    if (infoPerfil.SOMAVALOR.doubleValue() > 0) {
                        XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_LUCROFAT", BigDecimal.valueOf((infoPerfil.LUCRO.doubleValue() / infoPerfil.SOMAVALOR.doubleValue() * 100)));
                        XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_MARGEMFAT", BigDecimal.valueOf((infoPerfil.MARGEMCONTRIB.doubleValue() / infoPerfil.SOMAVALOR.doubleValue() * 100)));
                    }
                    
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_CODGRUPOPROD", infoPerfil.CODGRUPOPROD);
                    XMLUtils.addContentElement(grupoPerfilEl, "G" + indGrupo + "_DESCRGRUPOPROD", infoPerfil.DESCRGRUPOPROD);

                    umaVez = false;
                }
                gruposPerfilEl.addContent(grupoPerfilEl);
            }
            perfis.addContent(gruposPerfilEl);
        }

        // Root totals as attributes, summed over every row.
        XMLUtils.addAttributeElement(perfis, "totValor", totalValor);
        XMLUtils.addAttributeElement(perfis, "totCusFixo", totalCusFixo);
        XMLUtils.addAttributeElement(perfis, "totCusVar", totalCusVar);
        XMLUtils.addAttributeElement(perfis, "totCusGer", totalCusGer);
        XMLUtils.addAttributeElement(perfis, "totLucro", totalLucro);
        XMLUtils.addAttributeElement(perfis, "totMargContrib", totalMargContrib);
        XMLUtils.addAttributeElement(perfis, "totPesoLiq", totalPesoLiq);
        XMLUtils.addAttributeElement(perfis, "totPesoBruto", totalPesoBruto);

        return perfis;
    }

    /**
     * Product report with the seller filter on.
     */
    public static Element getProdutos(NativeSql queProd, Element criterio) throws Exception {
        return getProdutos(queProd, criterio, true);
    }

    /**
     * Groups the query by product columns and lets XMLUtils build "prods" with one "prod" per row.
     * Unlike the other getters, the placeholders here use the product alias PRO.
     */
    public static Element getProdutos(NativeSql queProd, Element criterio, boolean filtraPorVendedor) throws Exception {
        adicionaFiltroVend(queProd);
        boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
        if (isGerenciaGruposProdutos) {
            StringUtils.replaceString("${expressao.select}", ", PRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", queProd.getSqlBuf(), true); 
            StringUtils.replaceString("${expressao.from}", " INNER JOIN TGFGRU ON (PRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD) ", queProd.getSqlBuf(), true); 
        }
        preparaQuery(queProd, criterio, filtraPorVendedor);
        if (!isGerenciaGruposProdutos) {
            queProd.appendSql(" GROUP BY PRO.CODPROD, PRO.DESCRPROD, PRO.REFERENCIA, PRO.REFFORN, PRO.MARCA, PRO.COMPLDESC, PRO.LOCALIZACAO");
            queProd.appendSql(" ORDER BY PRO.DESCRPROD");
        } else {
            queProd.appendSql(" GROUP BY PRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, PRO.CODPROD, PRO.DESCRPROD, PRO.REFERENCIA, PRO.REFFORN, PRO.MARCA, PRO.COMPLDESC, PRO.LOCALIZACAO");
            // In group mode the output is sorted only by group description, so the order of
            // products inside a group depends on the database.
            queProd.appendSql(" ORDER BY TGFGRU.DESCRGRUPOPROD");
        }
        final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        // Same callbacks as in getGruposProdutos: DTULTNEG and PRIMDTNEG are formatted as
        // day/month/year, four columns are handed over as sum columns, nothing extra is derived,
        // and every column is accepted.
        XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {

            @Override
            public Object formatColumn(Object value, String column) {
                if ("DTULTNEG,PRIMDTNEG".indexOf(column) > -1) {
                    return df.format(value);
                }
                return value;
            }

            @Override
            public String[] getSumColumns() {
                return new String[] { "SOMAVALOR", "NRONEG", "PESOLIQ", "PESOBRUTO" };
            }

            @Override
            public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
            }

            @Override
            public boolean acceptColumn(String columnName) {
                return true;
            }
        };
        return XMLUtils.buildXMLFromResultSet("prods", "prod", queProd.executeQuery(), rowBuilder);
    }

    public static Element getProdutosNoGrupo(NativeSql queProdNoGrupo, Element criterio) throws Exception {
        return getProdutosNoGrupo(queProdNoGrupo, criterio, true);
    }

    /**
     * Runs queProdNoGrupo exactly as the caller built it. No seller rule, placeholder replacement
     * or preparaQuery step is applied, and the rows become "prodGrupos"/"prodGrupo" through the
     * same RowBuilder callbacks.
     */
    public static Element getProdutosNoGrupo(NativeSql queProdNoGrupo, Element criterio, boolean filtraPorVendedor) throws Exception {

        final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {

            @Override
            public Object formatColumn(Object value, String column) {
                if ("DTULTNEG,PRIMDTNEG".indexOf(column) > -1) {
                    return df.format(value);
                }
                return value;
            }

            @Override
            public String[] getSumColumns() {
                return new String[] { "SOMAVALOR", "NRONEG", "PESOLIQ", "PESOBRUTO" };
            }

            @Override
            public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
            }

            @Override
            public boolean acceptColumn(String columnName) {
                return true;
            }
        };
        return XMLUtils.buildXMLFromResultSet("prodGrupos", "prodGrupo", queProdNoGrupo.executeQuery(), rowBuilder);
    }

    /**
     * Seller report with the seller filter on.
     */
    public static Element getVendedores(NativeSql queVendedor, Element criterio) throws Exception {
        return getVendedores(queVendedor, criterio, true);
    }

    /**
     * Aggregates by seller and returns "vends" with one "vend" per row, the totals as attributes
     * and, in group mode, a "gruposVend" pivot keyed by CODVEND. Here preparaQuery runs before the
     * fixed conditions. Both still land in the WHERE clause because the GROUP BY is appended only
     * after them.
     */
    public static Element getVendedores(NativeSql queVendedor, Element criterio, boolean filtraPorVendedor) throws Exception {
        adicionaFiltroVend(queVendedor);
        boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
        if (isGerenciaGruposProdutos) {
            queVendedor.appendSql(" AND PRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD");
        }
        preparaQuery(queVendedor, criterio, filtraPorVendedor);
        queVendedor.appendSql(" AND TGFCAB.STATUSNOTA = 'L'");
        // Besides the conditions shared with the partner reports, only items with non-zero
        // ATUALESTOQUE are counted.
        queVendedor.appendSql(" AND ITE.ATUALESTOQUE <> 0");
        queVendedor.appendSql(" AND TGFCAB.CODPARC <> 0");
        queVendedor.appendSql(" AND TGFTOP.GOLSINAL <> 0");
        if (!isGerenciaGruposProdutos) {
            queVendedor.appendSql(" GROUP BY TGFCAB.CODVEND, TGFVEN.APELIDO");
            // Sorts by the tenth selected column, descending, or by the twelfth in group mode
            // where two group columns are added.
            queVendedor.appendSql(" ORDER BY 10 DESC");
        } else {
            queVendedor.appendSql(" GROUP BY TGFCAB.CODVEND, TGFVEN.APELIDO, PRO.CODGRUPOPROD,  TGFGRU.DESCRGRUPOPROD");
            queVendedor.appendSql(" ORDER BY 12 DESC");
        }

        ResultSet rsQueVendedor = queVendedor.executeQuery();

        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
        Element vends = new Element("vends");

        BigDecimal totalValor = BigDecimal.ZERO;
        BigDecimal totalCusFixo = BigDecimal.ZERO;
        BigDecimal totalCusVar = BigDecimal.ZERO;
        BigDecimal totalCusGer = BigDecimal.ZERO;
        BigDecimal totalLucro = BigDecimal.ZERO;
        BigDecimal totalMargContrib = BigDecimal.ZERO;
        BigDecimal totalPesoLiq = BigDecimal.ZERO;
        BigDecimal totalPesoBruto = BigDecimal.ZERO;

        // Keyed by CODVEND itself, so each seller has exactly one pivot element holding all of its
        // product-group rows.
        Map<BigDecimal, Collection<InfoGrupo>> gruposVend = new HashMap<BigDecimal, Collection<InfoGrupo>>();

        Map<BigDecimal, BigDecimal> gruposProd = new HashMap<BigDecimal, BigDecimal>();
        int i = 1;

        while (rsQueVendedor.next()) {
            
            Element vend = new Element("vend");

            BigDecimal somaValor = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("SOMAVALOR"));
            BigDecimal lucro = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("LUCRO"));
            BigDecimal margemContrib = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("MARGEMCONTRIB"));
            BigDecimal partCustoFixo = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("PARTCUSTOFIXO"));
            BigDecimal custoVariavel = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("CUSTOVARIAVEL"));
            BigDecimal custoGerencial = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("CUSTOGERENCIAL"));
            BigDecimal pesoLiq = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("PESOLIQ"));
            BigDecimal pesoBruto = BigDecimalUtil.getValueOrZero(rsQueVendedor.getBigDecimal("PESOBRUTO"));

            // DTULTNEG is formatted directly, so the query must return a value for it on every
            // row.
            XMLUtils.addContentElement(vend, "DTULTNEG", dtFormat.format(rsQueVendedor.getTimestamp("DTULTNEG")));
            XMLUtils.addContentElement(vend, "CODVEND", rsQueVendedor.getBigDecimal("CODVEND"));
            XMLUtils.addContentElement(vend, "APELIDO", rsQueVendedor.getString("APELIDO"));
            XMLUtils.addContentElement(vend, "SOMAVALOR", somaValor);
            XMLUtils.addContentElement(vend, "CUSTOVARIAVEL", custoVariavel);
            XMLUtils.addContentElement(vend, "CUSTOGERENCIAL", custoGerencial);
            XMLUtils.addContentElement(vend, "PARTCUSTOFIXO", partCustoFixo);
            XMLUtils.addContentElement(vend, "LUCRO", lucro);
            XMLUtils.addContentElement(vend, "MARGEMCONTRIB", margemContrib);
            XMLUtils.addContentElement(vend, "PESOLIQ", pesoLiq);
            XMLUtils.addContentElement(vend, "PESOBRUTO", pesoBruto);
            XMLUtils.addContentElement(vend, "VLRTOTMOEDA", rsQueVendedor.getBigDecimal("VLRTOTMOEDA"));
            XMLUtils.addContentElement(vend, "MEDIAVALOR", rsQueVendedor.getBigDecimal("MEDIAVALOR"));

            // Ratios only for positive value. Example: LUCRO 30 and SOMAVALOR 120 give LUCROFAT
            // 25.
            if (somaValor.doubleValue() > 0) {
                XMLUtils.addContentElement(vend, "LUCROFAT", BigDecimal.valueOf((lucro.doubleValue() / somaValor.doubleValue() * 100)));
                XMLUtils.addContentElement(vend, "MARGEMFAT", BigDecimal.valueOf((margemContrib.doubleValue() / somaValor.doubleValue() * 100)));
            }

            XMLUtils.addContentElement(vend, "CODGRUPOPROD", isGerenciaGruposProdutos ? rsQueVendedor.getString("CODGRUPOPROD") : "");
            XMLUtils.addContentElement(vend, "DESCRGRUPOPROD", isGerenciaGruposProdutos ? rsQueVendedor.getString("DESCRGRUPOPROD") : "");

            if (isGerenciaGruposProdutos) {
                BigDecimal grupoProd = gruposProd.get(rsQueVendedor.getBigDecimal("CODGRUPOPROD"));
                if (grupoProd == null) {
                    gruposProd.put(rsQueVendedor.getBigDecimal("CODGRUPOPROD"), BigDecimal.valueOf(i++));
                }

                // Fetches or starts the seller's list. The put after the holder is filled stores
                // it under the same CODVEND.
                Collection<InfoGrupo> infosVend = gruposVend.get(rsQueVendedor.getBigDecimal("CODVEND"));
                if (infosVend == null) {
                    infosVend = new ArrayList<InfoGrupo>();
                }

                InfoGrupo infoVend = new InfoGrupo();
                infoVend.DTULTNEG = dtFormat.format(rsQueVendedor.getTimestamp("DTULTNEG"));
                infoVend.CODVEND = rsQueVendedor.getBigDecimal("CODVEND");
                infoVend.APELIDO = rsQueVendedor.getString("APELIDO");
                infoVend.SOMAVALOR = somaValor;
                infoVend.CUSTOVARIAVEL = custoVariavel;
                infoVend.CUSTOGERENCIAL = custoGerencial;
                infoVend.PARTCUSTOFIXO = partCustoFixo;
                infoVend.LUCRO = lucro;
                infoVend.MARGEMCONTRIB = margemContrib;
                infoVend.PESOLIQ = pesoLiq;
                infoVend.PESOBRUTO = pesoBruto;
                infoVend.VLRTOTMOEDA = rsQueVendedor.getBigDecimal("VLRTOTMOEDA");
                infoVend.MEDIAVALOR = rsQueVendedor.getBigDecimal("MEDIAVALOR");

                if (somaValor.doubleValue() > 0) {
                    infoVend.LUCROFAT = BigDecimal.valueOf((lucro.doubleValue() / somaValor.doubleValue() * 100));
                    infoVend.MARGEMFAT = BigDecimal.valueOf((margemContrib.doubleValue() / somaValor.doubleValue() * 100));
                }
                
                infoVend.CODGRUPOPROD = rsQueVendedor.getBigDecimal("CODGRUPOPROD");
                infoVend.DESCRGRUPOPROD = rsQueVendedor.getString("DESCRGRUPOPROD");

                infosVend.add(infoVend);
                gruposVend.put(rsQueVendedor.getBigDecimal("CODVEND"), infosVend);
            }

            totalValor = totalValor.add(somaValor);
            totalCusFixo = totalCusFixo.add(partCustoFixo);
            totalCusVar = totalCusVar.add(custoVariavel);
            totalCusGer = totalCusGer.add(custoGerencial);
            totalLucro = totalLucro.add(lucro);
            totalMargContrib = totalMargContrib.add(margemContrib);
            totalPesoLiq = totalPesoLiq.add(pesoLiq);
            totalPesoBruto = totalPesoBruto.add(pesoBruto);
            
            vends.addContent(vend);
        }

        // Pivot phase in HashMap order. APELIDO comes from the first entry, and each entry writes
        // its date, sums and ratios under "G<n>_".
        if (isGerenciaGruposProdutos) {

            Element gruposVendEl = new Element("gruposVend");
            Iterator ite = gruposVend.entrySet().iterator();

            while (ite.hasNext()) {

                Map.Entry entry = (Map.Entry) ite.next();
                BigDecimal codVend = (BigDecimal) entry.getKey();
                Collection infosVend = (Collection) entry.getValue();

                Element grupoVendEl = new Element("grupoVend");
                BigDecimal indGrupo = BigDecimal.ZERO;

                XMLUtils.addContentElement(grupoVendEl, "CODVEND", codVend);

                boolean umaVez = true;
                Iterator ite2 = infosVend.iterator();
                while (ite2.hasNext()) {
                    InfoGrupo infoVend = (InfoGrupo) ite2.next();
                    indGrupo = gruposProd.get(infoVend.CODGRUPOPROD);
                    if (umaVez) {
                        XMLUtils.addContentElement(grupoVendEl, "APELIDO", infoVend.APELIDO);
                    }
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_DTULTNEG", infoVend.DTULTNEG);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_SOMAVALOR", infoVend.SOMAVALOR);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_CUSTOVARIAVEL", infoVend.CUSTOVARIAVEL);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_CUSTOGERENCIAL", infoVend.CUSTOGERENCIAL);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_PARTCUSTOFIXO", infoVend.PARTCUSTOFIXO);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_LUCRO", infoVend.LUCRO);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_MARGEMCONTRIB", infoVend.MARGEMCONTRIB);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_PESOLIQ", infoVend.PESOLIQ);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_PESOBRUTO", infoVend.PESOBRUTO);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_VLRTOTMOEDA", infoVend.VLRTOTMOEDA);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_MEDIAVALOR", infoVend.MEDIAVALOR);

                    if (infoVend.SOMAVALOR.doubleValue() > 0) {
                        XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_LUCROFAT", BigDecimal.valueOf((infoVend.LUCRO.doubleValue() / infoVend.SOMAVALOR.doubleValue() * 100)));
                        XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_MARGEMFAT", BigDecimal.valueOf((infoVend.MARGEMCONTRIB.doubleValue() / infoVend.SOMAVALOR.doubleValue() * 100)));
                    }
                    
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_CODGRUPOPROD", infoVend.CODGRUPOPROD);
                    XMLUtils.addContentElement(grupoVendEl, "G" + indGrupo + "_DESCRGRUPOPROD", infoVend.DESCRGRUPOPROD);

                    umaVez = false;
                }
                gruposVendEl.addContent(grupoVendEl);
            }
            vends.addContent(gruposVendEl);
        }

        // Root totals as attributes, summed over every seller row.
        XMLUtils.addAttributeElement(vends, "totValor", totalValor);
        XMLUtils.addAttributeElement(vends, "totCusFixo", totalCusFixo);
        XMLUtils.addAttributeElement(vends, "totCusVar", totalCusVar);
        XMLUtils.addAttributeElement(vends, "totCusGer", totalCusGer);
        XMLUtils.addAttributeElement(vends, "totLucro", totalLucro);
        XMLUtils.addAttributeElement(vends, "totMargContrib", totalMargContrib);
        XMLUtils.addAttributeElement(vends, "totPesoLiq", totalPesoLiq);
        XMLUtils.addAttributeElement(vends, "totPesoBruto", totalPesoBruto);

        return vends;
    }

    /**
     * Turns the optional personalFilter of criterio into a correlated EXISTS on TGFITE. The
     * expression is compiled by the ItemNota DAO with the processed parameters, and its FROM and
     * WHERE parts are added with the link to the outer TGFCAB.NUNOTA and ITE.SEQUENCIA. The outer
     * query must therefore use the aliases TGFCAB and ITE.
     */
    @SuppressWarnings("unchecked")
    private static void addCompiledFilter(NativeSql query, Element criterio) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Element personalFilter = criterio.getChild("personalFilter");
        if (personalFilter != null) {
            // Once personalFilter is present, its expression child is required. An empty
            // expression adds nothing.
            String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));

            if (!StringUtils.isEmpty(expression)) {

                Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
                EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");

                // The compiled criteria supply an extra FROM part, a WHERE part and the parameter
                // values. Each part is appended only when non-empty.
                EntityDAO.CompiledCriteria compiledCriteria = itemNotaDAO.buildCompiledCriteria(expression, parameters.toArray());

                query.appendSql(" AND EXISTS(SELECT 1 FROM TGFITE ");

                if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
                    query.appendSql(compiledCriteria.getFrom());
                }

                query.appendSql(" WHERE ");

                // Correlates the subquery with the current outer note and item, so the filter is
                // tested per item row rather than once per query.
                query.appendSql("TGFCAB.NUNOTA").appendSql(" = TGFITE.NUNOTA AND ");
                query.appendSql("ITE.SEQUENCIA").appendSql(" = TGFITE.SEQUENCIA ");

                if (!StringUtils.isEmpty(compiledCriteria.getWhere())) {
                    query.appendSql(" AND ").appendSql(compiledCriteria.getWhere());
                }

                query.appendSql(" ) ");

                // The compiled parameters are added right after the SQL text that uses them.
                query.addParameter(compiledCriteria.getParams());
            }
        }
    }

    /**
     * Appends the shared filters to query: the start and end dates, the TOP group list, the
     * logged-in seller rule, the compiled personal filter, and the weight and sign rewrites. It
     * must run before any GROUP BY is appended. It also blanks any placeholders a caller did not
     * fill.
     */
    private static NativeSql preparaQuery(NativeSql query, Element criterio, boolean filtraPorVendedor) throws Exception {
        Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(criterio, "dtIni");
        Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(criterio, "dtFin");

        // The groups list is read from the attribute first and falls back to the child element's
        // content when the attribute is absent.
        String grupos = XMLUtils.getAttributeAsString(criterio, "grupos", true);
        if (grupos == null) {
            grupos = XMLUtils.getContentChildAsString(criterio, "grupos");
        }

        // When nroQtdMesesChart is present, dtIni is replaced by the first day of a month counted
        // back from today's month, and any dtIni attribute is ignored.
        BigDecimal bNroQtdMesesChart = XMLUtils.getAttributeAsBigDecimal(criterio, "nroQtdMesesChart");
        if (bNroQtdMesesChart != null) {
            int nroQtdMesesChart = bNroQtdMesesChart.intValue();
            int anoMensais = 0;
            int mesMensais = 0;
            int diaMensais = 1;
            GregorianCalendar cHoje = new GregorianCalendar();
            Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(TimeUtils.getToday()));
            cHoje.setTimeInMillis(dtHoje.getTime());
            cHoje.get(Calendar.DAY_OF_MONTH);
            int mes = cHoje.get(Calendar.MONTH) + 1;
            int ano = cHoje.get(Calendar.YEAR);
            anoMensais = ano;
            nroQtdMesesChart--;
            // Example: current month 5 and nroQtdMesesChart 3 give n = 2, 5 - 2 = 3, and then 2
            // after the decrement in the else branch. That is the value passed to
            // TimeUtils.buildData.
            mesMensais = mes - nroQtdMesesChart;
            // When the count reaches back past the year start, the loop steps back one month at a
            // time and moves to the previous year at the wrap. Example: month 2 and a count of 6
            // start at 1 and step five times (0, 11 of the previous year, 10, 9, 8), ending at 8.
            if (mesMensais < 0) {
                mesMensais = mes - 1;
                while (nroQtdMesesChart != 0) {
                    mesMensais--;
                    if (mesMensais < 0) {
                        mesMensais = 11;
                        anoMensais--;
                    }
                    nroQtdMesesChart--;
                }
            } else {
                mesMensais--;
            }
            dtIni = TimeUtils.buildData(diaMensais, mesMensais, anoMensais);
        }

        if (grupos != null) {
            // Decodes the two XML entities so that group names containing "<" or ">" match their
            // stored values.
            grupos = StringUtils.replaceString(grupos, "&lt;", "<");
            grupos = StringUtils.replaceString(grupos, "&gt;", ">");
        }

        boolean vlrNegPos = XMLUtils.getAttributeAsBoolean(criterio, "vlrNegPos");

        // A non-zero parameter inserts itself as a factor wherever the text "PESOLIQ *" or
        // "PESOBRUTO *" appears. Example: 0.01 turns "PESOLIQ * X" into "PESOLIQ * 0.01 * X".
        // Weights without a following " *" are left alone.
        double multLitroToHectolitro = ((BigDecimal) MGECoreParameter.getParameter("mult.litro.para.hectolitro")).doubleValue();
        if (multLitroToHectolitro != 0) {
            StringUtils.replaceString("PESOLIQ *", "PESOLIQ * " + multLitroToHectolitro + " *", query.getSqlBuf(), true);
            StringUtils.replaceString("PESOBRUTO *", "PESOBRUTO * " + multLitroToHectolitro + " *", query.getSqlBuf(), true);
        }

        // Blanks any placeholders the caller did not fill, so plain mode still yields valid SQL.
        StringUtils.replaceString("${expressao.select}", "", query.getSqlBuf(), true); 
        StringUtils.replaceString("${expressao.from}", "", query.getSqlBuf(), true); 
        
        if (grupos != null) {

            StringBuffer buf = new StringBuffer();

            StringBuffer gruposBuf = new StringBuffer(grupos);

            Matcher m = regexGrupoNulo.matcher(gruposBuf);
            boolean temGrupoNulo = false;

            // Only the first ${NULL} token is removed, together with one adjacent comma. Example:
            // "A,${NULL},B" becomes "A,B", "A,${NULL}" becomes "A", and "${NULL}" alone becomes
            // empty.
            if (m.find()) {
                temGrupoNulo = true;
                int start = m.start();
                int end = m.end();

                int previous = start - 1;
                if ((end < gruposBuf.length()) && gruposBuf.charAt(end) == ',') {
                    gruposBuf.delete(start, end + 1);
                } else if ((previous > -1) && gruposBuf.charAt(previous) == ',') {
                    gruposBuf.delete(previous, end);
                } else {
                    gruposBuf.delete(start, end);
                }
            }

            String[] strGrupos = gruposBuf.toString().split(",");

            if (strGrupos.length > 0) {

                for (String strGrupo : strGrupos) {
                    // Each item becomes a quoted literal with inner single quotes doubled.
                    // Example: O'K becomes 'O''K'. Items are not trimmed, so spaces around commas
                    // stay in the literals.
                    buf.append(buf.length() > 0 ? ",'" : "'").append(strGrupo.replace("'", "''")).append("'");
                }

                // Builds " AND (TGFTOP.GRUPO IN('A','B' ) OR TGFTOP.GRUPO IS NULL)". The
                // parentheses keep the OR from escaping the other AND conditions.
                query.appendSql(" AND (TGFTOP.GRUPO IN(").appendSql(buf.toString()).appendSql(" ) ");
                if (temGrupoNulo) {
                    query.appendSql(" OR TGFTOP.GRUPO IS NULL");
                }
                query.appendSql(")");
            } else if (temGrupoNulo) {
                query.appendSql(" AND TGFTOP.GRUPO IS NULL");
            }
        }
        // dialeto 0 = Oracle
        boolean isOracle = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0;
        // Dates are written as day/month/year literals with no time. Both bounds are inclusive,
        // and on Oracle they are wrapped in TO_DATE with the matching mask.
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
        if (dtIni != null) {
            if (isOracle) {
                query.appendSql(" AND TGFCAB.DTNEG >= TO_DATE('" + dtFormat.format(dtIni) + "','dd/MM/yyyy')");
            } else {
                query.appendSql(" AND TGFCAB.DTNEG >= '" + dtFormat.format(dtIni) + "'");
            }
        }
        if (dtFim != null) {
            if (isOracle) {
                query.appendSql(" AND TGFCAB.DTNEG <= TO_DATE('" + dtFormat.format(dtFim) + "','dd/MM/yyyy')");
            } else {
                query.appendSql(" AND TGFCAB.DTNEG <= '" + dtFormat.format(dtFim) + "'");
            }
        }
        // Adds the logged-in user's visibility rule whenever the flag is true, whatever the
        // gerencia parameter is set to.
        if (filtraPorVendedor) {
            adicionaFiltroVendLogado(query);
        }
        // The personal filter goes last among the WHERE additions, right before callers append
        // their GROUP BY.
        addCompiledFilter(query, criterio);
        if (vlrNegPos) {
            StringUtils.replaceString("* -1 AS QTD", "/* * -1 */ AS QTD", query.getSqlBuf(), true); 
            StringUtils.replaceString("* -1 AS SOMAQTD", "/* * -1 */ AS SOMAQTD", query.getSqlBuf(), true); 
            StringUtils.replaceString("* -1 AS PESO", "/* * -1 */ AS PESO", query.getSqlBuf(), true); 
        } else {
            StringUtils.replaceString("/* * -1 */ AS QTD", "* -1 AS QTD", query.getSqlBuf(), true); 
            StringUtils.replaceString("/* * -1 */ AS SOMAQTD", "* -1 AS SOMAQTD", query.getSqlBuf(), true); 
            StringUtils.replaceString("/* * -1 */ AS PESO", "* -1 AS PESO", query.getSqlBuf(), true); 
        } 

        // Returns the same query instance it changed, and the callers here ignore the returned
        // value.
        return query;
    }

}
