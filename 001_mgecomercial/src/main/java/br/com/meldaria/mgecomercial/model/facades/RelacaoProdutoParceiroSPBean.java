/*
 * Serves three XML services for a product and partner movement report. getFiltrosTOP lists the
 * operation groups and movement types a user may filter by, according to the user's sales and
 * purchase access. consultar turns the request's filtro element into a capped query and rewrites
 * each row with per-product decimals, an optional earlier value, discount, value without IPI and
 * alternate-unit conversion. getDetalhe returns stock totals, an optional monthly history and
 * stock rows for one product. Each public method opens a JapeSession and a JDBC session and closes
 * both in finally. Each also appends its result to the context body instead of returning it.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Attribute;
import org.jdom.Element;

public class RelacaoProdutoParceiroSPBean implements SessionBean {

    /**
     * Passed to setMaxRows in consultar, so a filter matching more rows yields at most 3000 of
     * them.
     */
    private static final int MAX_ROWS = 3000;

    /**
     * Builds a filtros element holding a grupos list from TGFTOP and a tipMov list of code and
     * description pairs. Both lists depend on the access loaded for the authenticated user.
     */
    public void getFiltrosTOP(ServiceContext ctx) throws Exception {
        // Both handles start as null so that the finally block can refer to them even when opening
        // fails partway.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element filtrosElement = new Element("filtros");

            BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsu, dwfEntityFacade);

            // The IN list always starts with Q, T and F and is closed below after the optional
            // codes. For example, a user with sales access only gets IN ('Q', 'T', 'F', 'P', 'V',
            // 'D').
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT GRUPO");
            sql.appendSql("\tFROM TGFTOP");
            sql.appendSql("\tWHERE TIPMOV IN ('Q', 'T', 'F'");
            if (acessos.permitirVendas()) {
                sql.appendSql(", 'P', 'V', 'D'");
            }
            if (acessos.permitirCompras()) {
                sql.appendSql(", 'O', 'C', 'E'");
            }
            sql.appendSql(")");
            sql.appendSql(" ORDER BY 1");

            ResultSet rset = sql.executeQuery();
            Element gruposElement = new Element("grupos");
            while (rset.next()) {
                String grupo = rset.getString(1);
                // A null or empty group from the DISTINCT query is reported as the text SEM GRUPO
                // rather than skipped.
                if (StringUtils.getEmptyAsNull(grupo) != null) {
                    XMLUtils.addContentElement(gruposElement, "GRUPO", grupo);
                } else {
                    XMLUtils.addContentElement(gruposElement, "GRUPO", "SEM GRUPO");
                }
            }
            filtrosElement.addContent(gruposElement);

            Element tipMovElement = new Element("tipMov");

            // The sales codes P, V and D appear only with sales access, and the purchase codes O,
            // C and E only with purchase access. The remaining codes below are added for every
            // user.
            if (acessos.permitirVendas()) {
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "P", new Attribute[] { new Attribute("desc", "Pedido de Venda") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "V", new Attribute[] { new Attribute("desc", "Venda") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "D", new Attribute[] { new Attribute("desc", "Devolução de Venda") });
            }

            if (acessos.permitirCompras()) {
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "O", new Attribute[] { new Attribute("desc", "Pedido de Compra") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "C", new Attribute[] { new Attribute("desc", "Compra") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "E", new Attribute[] { new Attribute("desc", "Devolução de Compra") });
            }
            XMLUtils.addContentElement(tipMovElement, "TIPMOV", "F", new Attribute[] { new Attribute("desc", "Produção") });
            XMLUtils.addContentElement(tipMovElement, "TIPMOV", "T", new Attribute[] { new Attribute("desc", "Transferência") });
            XMLUtils.addContentElement(tipMovElement, "TIPMOV", "J", new Attribute[] { new Attribute("desc", "Pedido de Requisição") });
            XMLUtils.addContentElement(tipMovElement, "TIPMOV", "Q", new Attribute[] { new Attribute("desc", "Requisição") });
            XMLUtils.addContentElement(tipMovElement, "TIPMOV", "L", new Attribute[] { new Attribute("desc", "Devolução de Requisição") });

            // tipos de movimento disponíveis apenas fora do perfil JivaW
            if (!ApplicationProfileManager.getInstance().isJivaW()) {
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "8", new Attribute[] { new Attribute("desc", "Pedido de Safra / RD8") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "N", new Attribute[] { new Attribute("desc", "Entrada de Safra") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "3", new Attribute[] { new Attribute("desc", "Devolução de Safra") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "N", new Attribute[] { new Attribute("desc", "Entradas") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "1", new Attribute[] { new Attribute("desc", "NF Depósito") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "2", new Attribute[] { new Attribute("desc", "PD Devol. / Procuração / Warrant") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "3", new Attribute[] { new Attribute("desc", "Saídas") });
                XMLUtils.addContentElement(tipMovElement, "TIPMOV", "4", new Attribute[] { new Attribute("desc", "Faturamento") });
            }

            filtrosElement.addContent(tipMovElement);

            // The result goes into the context body, and the method returns nothing.
            ctx.getBodyElement().addContent(filtrosElement);
        } catch (Exception e) {
            // Any failure is passed to MGEModelException.throwMe. The finally block then closes
            // the JDBC session before the JapeSession, the reverse of the order in which they were
            // opened.
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads every filter attribute before opening any session, so a request with no TIPMOV fails
     * in getTipoMovimentoAsCollection without touching the database. agrupar chooses between the
     * grouped and ungrouped statements and also controls which calculated columns each row
     * receives.
     */
    public void consultar(ServiceContext ctx) throws Exception {
        Element filtroElement = ctx.getRequestBody().getChild("filtro");
        boolean exibirVariacao = XMLUtils.getAttributeAsBoolean(filtroElement, "exibirVar");
        boolean agrupar = XMLUtils.getAttributeAsBoolean(filtroElement, "agrupar");

        Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(filtroElement, "dtIni");
        Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(filtroElement, "dtFim");

        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(filtroElement, "codProd");
        BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(filtroElement, "codParc");
        BigDecimal codLoc = XMLUtils.getAttributeAsBigDecimal(filtroElement, "codLoc");

        String controle = XMLUtils.getAttributeAsString(filtroElement, "controle");

        GruposSelecionados gruposSelecionados = getGruposAsCollection(filtroElement);

        boolean semGrupo = gruposSelecionados.semGrupo;
        Collection<String> grupos = gruposSelecionados.grupos;

        Collection<String> tipMov = getTipoMovimentoAsCollection(filtroElement);

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // constrói o SQL de consulta
            NativeSql sql = new NativeSql(jdbc);

            // The clauses below are appended to whichever statement is loaded, each one starting
            // with AND. Each placeholder is matched by an addParameter call in the same order:
            // certification, dates, movement types, groups, product, control, location, partner.
            if (agrupar) {
                sql.loadSql(getClass(), "queProdParc.sql");
            } else {
                sql.loadSql(getClass(), "queProdParcSemGroup.sql");
            }

            sql.setMaxRows(MAX_ROWS);

            // aplica a central de certificação
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            // When the certification rules produce a filter for TGFCAB aliased as CAB, both its
            // where text and its parameters are appended. Its parameters therefore come first in
            // the parameter order.
            CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFCAB", "CAB",
                    codUsuLogado);
            if (filtroCentral != null) {
                sql.appendSql(" AND ");
                sql.appendSql(filtroCentral.getWhere());
                sql.addParameter(filtroCentral.getParametros());
            }

            // filtros de acesso de usuario
            String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "CAB");
            if (filtroCab != null) {
                sql.appendSql(" AND ");
                sql.appendSql(filtroCab);
            }

            // aplica os filtros escolhidos na tela
            if (dtIni != null) {
                sql.appendSql(" AND CAB.DTNEG >= ?");
                sql.addParameter(dtIni);
            }

            if (dtFim != null) {
                sql.appendSql(" AND CAB.DTNEG <= ?");
                sql.addParameter(dtFim);
            }

            // getTipoMovimentoAsCollection throws rather than return null or an empty list, so
            // this branch always runs. With three codes it appends IN (?,?,?) and passes the
            // collection as the parameters for those placeholders.
            if (tipMov != null && !tipMov.isEmpty()) {
                sql.appendSql(" AND CAB.TIPMOV IN (");
                sql.appendSql(buildJDBCParamList(tipMov.size()));
                sql.appendSql(")");

                sql.addParameter(tipMov);
            }

            if (!gruposSelecionados.todosGrupos && (semGrupo || grupos != null && !grupos.isEmpty())) {
                if (semGrupo && grupos != null && !grupos.isEmpty()) {
                    sql.appendSql(" AND ( TPO.GRUPO IS NULL OR trim(TPO.GRUPO) IN (");
                    sql.appendSql(buildJDBCParamList(grupos.size()));
                    sql.appendSql(") )");
                    sql.addParameter(grupos);
                } else if (semGrupo) {
                    sql.appendSql(" AND TPO.GRUPO IS NULL");
                } else {
                    sql.appendSql(" AND trim(TPO.GRUPO) IN (");
                    sql.appendSql(buildJDBCParamList(grupos.size()));
                    sql.appendSql(")");

                    sql.addParameter(grupos);
                }
            }

            if (codProd != null) {
                sql.appendSql(" AND ITE.CODPROD = ?");
                sql.addParameter(codProd);
            }

            if (StringUtils.getEmptyAsNull(controle) != null) {
                sql.appendSql(" AND ITE.CONTROLE = ?");
                sql.addParameter(controle);
            }

            if (codLoc != null) {
                sql.appendSql(" AND ITE.CODLOCALORIG = ?");
                sql.addParameter(codLoc);
            }

            if (codParc != null) {
                sql.appendSql("  AND CAB.CODPARC = ?");
                sql.addParameter(codParc);
            }

            // The GROUP BY is appended after every filter so that it follows the complete WHERE
            // clause built above.
            if (agrupar) {
                // agrupa os dados
                sql.appendSql(" GROUP BY CAB.TIPMOV, CAB.CODPARC, PAR.NOMEPARC, PAR.RAZAOSOCIAL, ITE.CODPROD");
                sql.appendSql(", PRO.DESCRPROD, PRO.TIPCONTEST, ITE.CODLOCALORIG, ITE.CONTROLE, ITE.CODVOL");
                sql.appendSql(", PRO.CODVOL, PRO.REFERENCIA, PRO.REFFORN, CAB.CODVEND, VEN.APELIDO");
            }

            ResultSet rset = sql.executeQuery();

            Element resultElement = new Element("result");

            // dateFormat renders PRIMDTNEG and DTULTNEG as dd/MM/yyyy. decimalFormat gives ALIQIPI
            // two decimals, using the separators of the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");

            // Prepared once before the rows are built and reused for every row. Only its named
            // parameters change per row, inside addCalculatedColumns.
            NativeSql sqlVariacao = new NativeSql(jdbc);
            sqlVariacao.setReuseStatements(true);
            sqlVariacao.loadSql(getClass(), "queProdParcVariacao.sql");

            // The marker comments are replaced textually in the SQL buffer. When a filter is
            // absent its marker is replaced with an empty string, so the loaded text must contain
            // each marker exactly as written here.
            if (filtroCentral != null) {
                StringUtils.replaceString("/* ${certificacao} */", " AND " + filtroCentral.getWhere(), sqlVariacao.getSqlBuf(), false);
                sqlVariacao.addParameter(filtroCentral.getParametros());
            } else {
                StringUtils.replaceString("/* ${certificacao} */", "", sqlVariacao.getSqlBuf(), false);
            }

            if (filtroCab != null) {
                StringUtils.replaceString("/* ${acesso_cab} */", " AND " + filtroCab, sqlVariacao.getSqlBuf(), false);
            } else {
                StringUtils.replaceString("/* ${acesso_cab} */", "", sqlVariacao.getSqlBuf(), false);
            }

            // Both parameters are unboxed from Boolean, so each must yield a non-null value.
            // acceptColumn uses them to drop the CONTROLE and CODLOCALORIG columns.
            final boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
            final boolean utilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");

            // The RowBuilder callbacks decide which columns are kept, how raw values are
            // formatted, and what is added or rewritten per row. addCalculatedColumns finds
            // existing column elements under parent by name and overwrites their text.
            Element dataElement = XMLUtils.buildXMLFromResultSet("data", "row", rset, new XMLUtils.RowBuilder() {

                @Override
                public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
                    // Looks up the product's decimal counts for every row, which means one entity
                    // lookup per row. The first value formats value columns and the second formats
                    // quantity columns.
                    Pair decimais = getDecVlrDecQtd(rs.getBigDecimal("CODPROD"));
                    DecimalFormat decVlrFormat = new DecimalFormat("#,##0." + StringUtils.stringZero("", (Integer) decimais.getFirst()));
                    DecimalFormat decQtdFormat = new DecimalFormat("#,##0." + StringUtils.stringZero("", (Integer) decimais.getSecond()));
                    ResultSetMetaData rsmd = rs.getMetaData();

                    // Each column label is uppercased and matched against three lists. Value
                    // columns use the product's value decimals and quantity columns use its
                    // quantity decimals. Code columns lose any fraction through toBigInteger, so
                    // 150.00 becomes 150, and a null becomes 0. Any other column keeps the text it
                    // already has.
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        String column = rsmd.getColumnLabel(i).toUpperCase();
                        String value = null;
                        List<String> camposValor = Arrays
                                .asList("SOMAVALOR,MEDIAVALOR,MINVALOR,MAXVALOR,SOMAVLRUNITDESC,MEDIAVLRUNITDESC".split(","));
                        List<String> camposQtd = Arrays.asList("SOMAQTD,MINQTD,MAXQTD,MEDIAQTD".split(","));
                        List<String> camposCod = Arrays.asList("CODTIPOPER,CODPROD,CODPARC,CODLOCALORIG,NRONEG".split(","));

                        if (camposValor.contains(column)) {
                            value = decVlrFormat.format(BigDecimalUtil.getValueOrZero(rs.getBigDecimal(i)));
                        } else if (camposQtd.contains(column)) {
                            value = decQtdFormat.format(BigDecimalUtil.getValueOrZero(rs.getBigDecimal(i)));
                        } else if (camposCod.contains(column)) {
                            value = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(i)).toBigInteger().toString();
                        }

                        // substitui o conteúdo da coluna pelo valor formatado
                        Element elem = XMLUtils.getChild(parent, column);
                        // A column dropped by acceptColumn has no element here. For example, when
                        // location is disabled, CODLOCALORIG is in the code list but is left
                        // alone.
                        if (value != null && elem != null) {
                            XMLUtils.setText(elem, value);
                        }

                    }

                    // Runs only for ungrouped rows, keyed by that row's product, first negotiation
                    // date, movement type and partner. The first column of the first result row
                    // becomes VLRANT. When there is no row, VLRANT is a formatted zero.
                    if (exibirVariacao && !agrupar) {
                        // busca a variação
                        sqlVariacao.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD")));
                        sqlVariacao.setNamedParameter("DTANT", rs.getTimestamp("PRIMDTNEG"));
                        sqlVariacao.setNamedParameter("TIPMOV", rs.getString("TIPMOV"));
                        sqlVariacao.setNamedParameter("CODPARC", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPARC")));

                        ResultSet rsetVariacao = sqlVariacao.executeQuery();

                        BigDecimal variacao = null;

                        if (rsetVariacao.next()) {
                            variacao = rsetVariacao.getBigDecimal(1);
                        }

                        XMLUtils.addContentElement(parent, "VLRANT", decVlrFormat.format(BigDecimalUtil.getValueOrZero(variacao)));
                    }

                    if (!agrupar) {

                        // The calculations read raw values from the ResultSet, not the text
                        // rewritten above. Nulls count as zero, so SOMAVALOR 100 with MAXVALOR 120
                        // gives DESCONTO -20.
                        BigDecimal desconto = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVALOR")).subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MAXVALOR")));
                        XMLUtils.addContentElement(parent, "DESCONTO", decVlrFormat.format(desconto));

                        BigDecimal vlrSemIPI;

                        // When SOMAQTD is zero or null, VLRSEMIPI is zero. Otherwise it is
                        // MEDIAVALOR minus VLRIPI; for example, 50 minus 5 gives 45.
                        if (BigDecimal.ZERO.equals(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAQTD")))) {
                            vlrSemIPI = BigDecimal.ZERO;
                        } else {
                            vlrSemIPI = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("MEDIAVALOR"))
                                    .subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRIPI")));
                        }

                        XMLUtils.addContentElement(parent, "VLRSEMIPI", decVlrFormat.format(vlrSemIPI));

                        DynamicVO unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(rs.getBigDecimal("CODPROD"), rs.getString("CODVOL"),
                                rs.getString("CONTROLE"), false);

                        // Conversion applies only when the row's unit differs from the product's
                        // unit, an alternate-unit record exists, and that record's QUANTIDADE is
                        // not 1.
                        if (!rs.getString("CODVOL").equals(rs.getString("CODVOLPRO")) && unAltVO != null && !BigDecimal.ONE.equals(unAltVO.asBigDecimal("QUANTIDADE"))) {
                            BigDecimal qtdNeg = rs.getBigDecimal("SOMAQTD");
                            BigDecimal valor = rs.getBigDecimal("SOMAVALOR");
                            int decVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
                            // With D and a factor of 12, a quantity of 2 becomes 24 and a value of
                            // 240 becomes 20. Otherwise the quantity is divided and the value
                            // multiplied by the factor. Both results are rounded half-up to
                            // getDecimaisVOA places and overwrite the SOMAQTD and SOMAVALOR text.
                            // DESCONTO above was already computed from the unconverted sums.
                            if ("D".equalsIgnoreCase(unAltVO.asString("DIVIDEMULTIPLICA"))) {
                                qtdNeg = qtdNeg.multiply(unAltVO.asBigDecimal("QUANTIDADE"));
                                valor = BigDecimalUtil.getRounded(valor.divide(unAltVO.asBigDecimal("QUANTIDADE"), decVlrVolAlt, BigDecimal.ROUND_HALF_UP), decVlrVolAlt);
                            } else {
                                qtdNeg = qtdNeg.divide(unAltVO.asBigDecimal("QUANTIDADE"), decVlrVolAlt, BigDecimal.ROUND_HALF_UP);
                                valor = BigDecimalUtil.getRounded(valor.multiply(unAltVO.asBigDecimal("QUANTIDADE")), decVlrVolAlt);
                            }

                            Element somaQtd = XMLUtils.getChild(parent, "SOMAQTD");
                            XMLUtils.setText(somaQtd, decQtdFormat.format(qtdNeg));

                            Element somaValor = XMLUtils.getChild(parent, "SOMAVALOR");
                            XMLUtils.setText(somaValor, decVlrFormat.format(valor));
                        }

                    }
                }

                @Override
                public Object formatColumn(Object value, String column) {
                    // ALIQIPI is formatted only when it is non-null. Every other column passes
                    // through unchanged except the two date columns.
                    if ("PRIMDTNEG".equals(column) || "DTULTNEG".equals(column)) {
                        value = dateFormat.format(value);
                    } else if (value != null && "ALIQIPI".equals(column)) {
                        value = decimalFormat.format(value);
                    }

                    return value;
                }

                @Override
                public String[] getSumColumns() {
                    // No columns are named for summing.
                    return null;
                }

                @Override
                public boolean acceptColumn(String columnName) {
                    // Columns are kept unless their feature parameter is off. Only CONTROLE and
                    // CODLOCALORIG depend on such a parameter.
                    if ("CONTROLE".equals(columnName) && !utilizaControle)
                        return false;
                    if ("CODLOCALORIG".equals(columnName) && !utilizaLocal)
                        return false;
                    return true;
                }

            });

            resultElement.addContent(dataElement);

            ctx.getBodyElement().addContent(resultElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Closing happens even when the row callbacks throw, since those callbacks run inside
            // the try block.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Retorna um Pair contento as informações de quantidade de decimais
     * do valor e da quantidade. Respectivamente first e second.
     */
    private Pair getDecVlrDecQtd(BigDecimal codProd) {
        DynamicVO produtoVO;
        try {
            // Any failure in the lookup makes the method fall back to two decimals for both value
            // and quantity.
            produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
        } catch (Exception e) {
            return new Pair(2, 2);
        }
        Integer decVlr = produtoVO.asInt("DECVLR");
        Integer decQtd = produtoVO.asInt("DECQTD");

        // Counts are raised to at least 2, so DECVLR 4 with DECQTD 0 or null gives the pair (4,
        // 2).
        decVlr = decVlr == null || decVlr < 2 ? 2 : decVlr;
        decQtd = decQtd == null || decQtd < 2 ? 2 : decQtd;

        return new Pair(decVlr, decQtd);
    }

    /**
     * Builds a detail element with a total section that is always present, plus an optional hist
     * section and an optional est section. The conf child and all of its attributes are required,
     * while the filtro attributes may be absent. The history starts from a date derived from dtFim
     * and meses rather than from any start date in the request.
     */
    public void getDetalhe(ServiceContext ctx) throws Exception {
        Element filtroElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtro");

        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(filtroElement, "codProd");
        BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(filtroElement, "codParc");
        BigDecimal codLoc = XMLUtils.getAttributeAsBigDecimal(filtroElement, "codLoc");
        String controle = XMLUtils.getAttributeAsString(filtroElement, "controle");

        Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(filtroElement, "dtFim");

        GruposSelecionados gruposSelecionados = getGruposAsCollection(filtroElement);

        boolean semGrupo = gruposSelecionados.semGrupo;
        Collection<String> grupos = gruposSelecionados.grupos;

        Collection<String> tipMov = getTipoMovimentoAsCollection(filtroElement);

        Element confElement = XMLUtils.getRequiredChild(filtroElement, "conf");

        // intValue drops any fraction, so a meses value of 3.7 counts as 3 months.
        int meses = XMLUtils.getRequiredAttributeAsBigDecimal(confElement, "meses").intValue();

        boolean exibirEstoqueProprioProprio = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(confElement, "PP"));
        boolean exibirEstoqueProprioTerceiro = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(confElement, "PT"));
        boolean exibirEstoqueTerceiroProprio = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(confElement, "TP"));

        boolean historico = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(confElement, "hist"));
        boolean estoque = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(confElement, "est"));

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // carrega o acesso do usuario
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
            UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, dwfEntityFacade);

            // The totals query receives only the product and the three stock-kind flags, each sent
            // as S or N. The partner, location, group and movement type filters do not apply to
            // it.
            NativeSql sqlSomaEstoque = new NativeSql(jdbc);
            sqlSomaEstoque.loadSql(getClass(), "queSomaEstoque.sql");

            sqlSomaEstoque.setNamedParameter("PP", exibirEstoqueProprioProprio ? "S" : "N");
            sqlSomaEstoque.setNamedParameter("PT", exibirEstoqueProprioTerceiro ? "S" : "N");
            sqlSomaEstoque.setNamedParameter("TP", exibirEstoqueTerceiroProprio ? "S" : "N");

            sqlSomaEstoque.setNamedParameter("CODPROD", codProd);

            ResultSet rsetSomaEstoque = sqlSomaEstoque.executeQuery();

            final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");

            Element totalElement = XMLUtils.buildXMLFromResultSet("total", "row", rsetSomaEstoque, new XMLUtils.RowBuilder() {

                @Override
                public String[] getSumColumns() {
                    return null;
                }

                @Override
                public Object formatColumn(Object value, String column) {

                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }

                    return decimalFormat.format(value);
                }

                @Override
                public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
                }

                @Override
                public boolean acceptColumn(String columnName) {
                    return true;
                }

            });

            Element detailElement = new Element("detail");
            detailElement.addContent(totalElement);

            if (historico) {
                Element histElement = null;

                // A user with neither sales nor purchase access gets an empty hist element instead
                // of a query.
                if (acessos.permitirVendas() || acessos.permitirCompras()) {

                    NativeSql sqlHist = new NativeSql(jdbc);
                    sqlHist.loadSql(getClass(), "queHist.sql");

                    // dtFim defaults to now. The start is the month start of dtFim moved back
                    // meses minus 1 months, so dtFim of 15 March with meses 3 starts on 1 January.
                    // A meses of 1 keeps the same month, and 0 moves the start one month forward.
                    Calendar cal = new GregorianCalendar();
                    if (dtFim == null) {
                        dtFim = new Timestamp(System.currentTimeMillis());
                    }
                    cal.setTimeInMillis(TimeUtils.getMonthStart(dtFim.getTime()));
                    cal.add(Calendar.MONTH, (-1) * (meses - 1));
                    Timestamp dtIni = new Timestamp(cal.getTimeInMillis());

                    sqlHist.setNamedParameter("DTINI", dtIni);
                    sqlHist.setNamedParameter("DTFIM", dtFim);
                    sqlHist.setNamedParameter("CODPROD", codProd);

                    // aplica a central de certificação
                    CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFCAB", "CAB", codUsuLogado);
                    if (filtroCentral != null) {
                        sqlHist.appendSql(" AND ");
                        sqlHist.appendSql(filtroCentral.getWhere());
                        sqlHist.addParameter(filtroCentral.getParametros());
                    }

                    // filtros de acesso de usuario
                    String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "CAB");
                    if (filtroCab != null) {
                        sqlHist.appendSql(" AND ");
                        sqlHist.appendSql(filtroCab);
                    }

                    // aplica os filtros escolhidos na tela
                    if (tipMov != null && !tipMov.isEmpty()) {
                        sqlHist.appendSql(" AND CAB.TIPMOV IN (");
                        sqlHist.appendSql(buildJDBCParamList(tipMov.size()));
                        sqlHist.appendSql(")");

                        sqlHist.addParameter(tipMov);
                    }

                    if (semGrupo && (grupos == null || grupos.isEmpty()) && !gruposSelecionados.todosGrupos) {
                        sqlHist.appendSql(" AND TPO.GRUPO IS NULL");
                    } else if (grupos != null && !grupos.isEmpty()) {
                        if (semGrupo) {
                            sqlHist.appendSql(" AND ( TPO.GRUPO IS NULL OR TPO.GRUPO IN (");
                        } else {
                            sqlHist.appendSql(" AND TPO.GRUPO IN (");
                        }
                        sqlHist.appendSql(buildJDBCParamList(grupos.size()));

                        if (semGrupo) {
                            sqlHist.appendSql(")");
                        }

                        sqlHist.appendSql(")");

                        sqlHist.addParameter(grupos);
                    }

                    if (StringUtils.getEmptyAsNull(controle) != null) {
                        sqlHist.appendSql(" AND ITE.CONTROLE = ?");
                        sqlHist.addParameter(controle);
                    }

                    if (codLoc != null) {
                        sqlHist.appendSql(" AND ITE.CODLOCALORIG = ?");
                        sqlHist.addParameter(codLoc);
                    }

                    if (codParc != null) {
                        sqlHist.appendSql(" AND CAB.CODPARC = ?");
                        sqlHist.addParameter(codParc);
                    }

                    // dialeto 0: sintaxe Oracle; demais: sintaxe SQL Server
                    if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                        // The expression subtracts the day number and adds one, which moves each
                        // date to the first day of its month; the 17th becomes the 1st. The same
                        // expression fills the select marker and the GROUP BY, so rows are grouped
                        // per month.
                        StringUtils.replaceString("/* ${DT} */", " (CAB.DTNEG - TO_NUMBER(TO_CHAR(CAB.DTNEG,'DD'))+ 1) AS DT,", sqlHist.getSqlBuf(), false);
                        sqlHist.appendSql(" GROUP BY (CAB.DTNEG - TO_NUMBER(TO_CHAR(CAB.DTNEG,'DD'))+ 1)");
                    } else {
                        StringUtils.replaceString("/* ${DT} */", " DATEADD(DAY, (DATEPART(DAY, CAB.DTNEG) * -1) + 1, CAB.DTNEG) AS DT,", sqlHist.getSqlBuf(), false);
                        sqlHist.appendSql(" GROUP BY DATEADD(DAY, (DATEPART(DAY, CAB.DTNEG) * -1) + 1, CAB.DTNEG)");
                    }

                    // The GROUP BY continues with ITE.ATUALESTOQUE. Rows are then ordered by the
                    // second selected column and by the month, with the latest month first.
                    sqlHist.appendSql(", ITE.ATUALESTOQUE");
                    sqlHist.appendSql(" ORDER BY 2, 1 DESC");

                    // Applies when the user has exactly one of the two accesses, since neither was
                    // excluded earlier. Sales-only access rewrites the condition to = -1, and
                    // purchase-only access rewrites it to = 1. The replacement is textual, so it
                    // needs that exact condition text in the loaded query.
                    if (!acessos.permitirVendas() || !acessos.permitirCompras()) {
                        if (acessos.permitirVendas()) {
                            StringUtils.replaceString("AND ITE.ATUALESTOQUE <> 0", "AND ITE.ATUALESTOQUE = -1", sqlHist.getSqlBuf(), false);
                        } else {
                            StringUtils.replaceString("AND ITE.ATUALESTOQUE <> 0", "AND ITE.ATUALESTOQUE = 1", sqlHist.getSqlBuf(), false);
                        }
                    }

                    ResultSet rsetHist = sqlHist.executeQuery();

                    // Each month bucket in DT is shown as MM/yyyy.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");

                    histElement = XMLUtils.buildXMLFromResultSet("hist", "row", rsetHist, new XMLUtils.RowBuilder() {

                        @Override
                        public String[] getSumColumns() {
                            return null;
                        }

                        @Override
                        public Object formatColumn(Object value, String column) {
                            if ("DT".equals(column)) {
                                value = dateFormat.format(value);
                            }

                            return value;
                        }

                        @Override
                        public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
                        }

                        @Override
                        public boolean acceptColumn(String columnName) {
                            return true;
                        }

                    });
                } else {
                    histElement = new Element("hist");
                }

                detailElement.addContent(histElement);
            }

            if (estoque) {
                // Stock rows use the same product and stock-kind flags as the totals and are built
                // with the default row handling.
                NativeSql sqlEstoque = new NativeSql(jdbc);
                sqlEstoque.loadSql(getClass(), "queProdParcEstoque.sql");
                sqlEstoque.setNamedParameter("CODPROD", codProd);

                sqlEstoque.setNamedParameter("PP", exibirEstoqueProprioProprio ? "S" : "N");
                sqlEstoque.setNamedParameter("PT", exibirEstoqueProprioTerceiro ? "S" : "N");
                sqlEstoque.setNamedParameter("TP", exibirEstoqueTerceiroProprio ? "S" : "N");

                ResultSet rsetEstoque = sqlEstoque.executeQuery();

                Element estoqueElement = XMLUtils.buildXMLFromResultSet("est", "row", rsetEstoque);

                detailElement.addContent(estoqueElement);
            }

            ctx.getBodyElement().addContent(detailElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The lifecycle callbacks have nothing to do. The bean keeps no instance state, and each
     * service method opens and closes its own sessions.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    @Override
    public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
    }

    /**
     * Returns size placeholders separated by commas, so 3 gives ?,?,? and 0 gives an empty string.
     */
    private String buildJDBCParamList(int size) {
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < size; i++) {
            buff.append(i > 0 ? ",?" : "?");
        }

        return buff.toString();
    }

    private GruposSelecionados getGruposAsCollection(Element filtroElement) {
        Element gruposElement = filtroElement.getChild("grupos");
        ArrayList<String> grupos = null;
        boolean semGrupo = false;
        boolean todosGrupos = false;

        if (gruposElement != null) {
            semGrupo = XMLUtils.getAttributeAsBoolean(gruposElement, "semGrupo");
            todosGrupos = XMLUtils.getAttributeAsBoolean(gruposElement, "todosGrupos");

            List<Element> list = gruposElement.getChildren("GRUPO");

            if (!list.isEmpty()) {
                grupos = new ArrayList<String>();
                for (Element element : list) {
                    grupos.add(XMLUtils.getContentAsString(element));
                }
            }
        }

        GruposSelecionados gruposSelecionados = new GruposSelecionados(semGrupo, grupos);
        gruposSelecionados.todosGrupos = todosGrupos;

        return gruposSelecionados;
    }

    /**
     * Returns a non-empty list of the TIPMOV texts. When the tipMov element is missing or has no
     * TIPMOV children, the method registers error COM_E00506 and throws it instead.
     */
    private Collection<String> getTipoMovimentoAsCollection(Element filtroElement) throws Exception {
        Element tipMovElement = filtroElement.getChild("tipMov");
        Collection<String> tipMov = null;

        if (tipMovElement != null && !tipMovElement.getChildren("TIPMOV").isEmpty()) {
            List<Element> list = tipMovElement.getChildren("TIPMOV");

            tipMov = new ArrayList<String>();
            for (Element element : list) {
                tipMov.add(XMLUtils.getContentAsString(element));
            }
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00506", new Exception("É obrigatória a escolha de pelo menos um Tipo de Movimento."));
        }

        return tipMov;
    }

    /**
     * Carries the parsed group selection: the no-group flag, the all-groups flag, and the list of
     * names, which is null when none were sent.
     */
    private class GruposSelecionados {
        private boolean semGrupo;
        private boolean todosGrupos;
        private Collection<String> grupos;

        public GruposSelecionados(boolean semGrupo, Collection<String> grupos) {
            this.semGrupo = semGrupo;
            this.grupos = grupos;
        }

    }

    /**
     * A mutable holder for stock, reserved and available amounts, with plain getters and setters.
     */
    public class SituacaoEstoque {
        private BigDecimal estoque;
        private BigDecimal reservado;
        private BigDecimal disponivel;

        public BigDecimal getEstoque() {
            return estoque;
        }

        public void setEstoque(BigDecimal estoque) {
            this.estoque = estoque;
        }

        public BigDecimal getReservado() {
            return reservado;
        }

        public void setReservado(BigDecimal reservado) {
            this.reservado = reservado;
        }

        public BigDecimal getDisponivel() {
            return disponivel;
        }

        public void setDisponivel(BigDecimal disponivel) {
            this.disponivel = disponivel;
        }

    }

}
