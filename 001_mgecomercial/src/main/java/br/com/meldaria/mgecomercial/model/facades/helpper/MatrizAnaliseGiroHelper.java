/*
 * Builds an XML list of the alternative and substitute products linked to one product, each with
 * its stock, latest cost and base price, and appends it to the service response body. The
 * constructor reads the request's filtros/criterio block and the optional matriz configuration
 * into fields that every later step shares. consultarProdutosAlt reads the criteria into
 * ParamsAnaliseGiro and has the build* methods assemble one SELECT, or a UNION of several, over
 * TGFPAL, TGFPRO and TGFEST. It then runs that SELECT and, for each row, builds a produto element,
 * adds a CUSTO from a second query and a PRECOBASE from the price routines. Saved personalized
 * stock filters are compiled by getWhere and getBasicWhere into literal SQL that is ANDed into
 * each WHERE.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.utils.MatrizAnaliseGiroConfigUtil;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Classe auxiliar para retornar matriz de analise de giro
 *
 */
public class MatrizAnaliseGiroHelper {
    /**
     * buildProdutoElem uses these column sets to choose the XML tag prefix for each result column;
     * a column found in none of them is written under its bare name.
     */
    private static final Collection<String> fieldsProduto = Arrays.asList("CODPROD", "DESCRPROD", "REFERENCIA", "MARCA", "CODVOL",
            "REFFORN", "CODPARCFORN", "ATIVO", "CODGRUPOPROD", "DESCMAX", "DECQTD",
            "DECVLR", "PESOLIQ", "PESOBRUTO", "PROMOCAO", "LOCALIZACAO", "USOPROD",
            "USALOCAL", "CODLOCALPADRAO", "TIPCONTEST");

    private static final Collection<String> fieldsVolume = Arrays.asList("DESCRVOL");
    private static final Collection<String> fieldsParceiro = Arrays.asList("NOMEPARC");
    /**
     * ESTOQUE is the one member of this set that buildProdutoElem writes without the
     * Produto.Estoque. prefix.
     */
    private static final Collection<String> fieldsEstoque = Arrays.asList("ESTOQUE", "ESTMIN", "ESTMAX", "CODEMP", "CODLOCAL", "CONTROLE");

    private static final String TIPMOV_PEDIDO_VENDA = "P"; // PEDIDO DE VENDA
    private static final String SEM_FRETE = "S"; // SEM FRETE

    /**
     * Static and shared across threads; DecimalFormat is not thread-safe, so each use formats
     * through a copy. Two decimals with grouping, for example 1234.5 is formatted as "1,234.50"
     * under an English-style locale.
     */
    private static final DecimalFormat dFormat = new DecimalFormat("###,##0.00");

    /**
     * Used with matches(), so the entire configured cost name must be one identifier: "CUSREP"
     * passes, while "CUSREP)" or "A.B" fail before any text reaches the SQL.
     */
    private static final Pattern NOME_COLUNA = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private EntityFacade dwfFacade;
    /**
     * Stays null when the request has no filtros/criterio block, and consultarProdutosAlt then
     * adds nothing to the response.
     */
    private Element criterio;
    private ServiceContext ctx;
    /**
     * Passed as the user in getFilterInfo, so the personalized filter is looked up for the current
     * user.
     */
    private BigDecimal codUsu;
    /**
     * Taken once in the constructor, so the price-table lookup and the price date are the same
     * instant for every row of one query.
     */
    private Timestamp hoje;
    /**
     * May be null; the apresentar flags then stay false, cost falls back to CUSREP, the price
     * table code becomes 0 and no saved stock filter is added.
     */
    private MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf;

    /**
     * The facade, user and time are read even when ctx is null; only the request parsing is
     * skipped in that case.
     */
    public MatrizAnaliseGiroHelper(ServiceContext ctx) throws Exception {
        this.ctx = ctx;
        this.dwfFacade = EntityFacadeFactory.getDWFFacade();
        this.codUsu = AuthenticationInfo.getCurrent().getUserID();
        this.hoje = TimeUtils.getNow();

        if (ctx != null) {
            Element filtros = XMLUtils.getChild(ctx.getRequestBody(), "filtros");

            if (filtros != null) {
                this.criterio = XMLUtils.getChild(filtros, "criterio");

                Element matrizElem = XMLUtils.getChild(filtros, "matriz");
                if (matrizElem != null) {
                    this.matrizConf = MatrizAnaliseGiroConfigUtil.MatrizGiroConf.loadFromElement(matrizElem);
                }
            }
        }
    }

    /**
     * Builds and runs the alternatives query, then turns each row into a produto element and
     * attaches the whole produtos list to ctx's body element only after the loop ends, so an
     * exception partway through leaves the body without it.
     */
    public void consultarProdutosAlt(JdbcWrapper jdbcWrapper) throws Exception {
        if (criterio != null) {
            // A parameter value of 0 gives the one-way mode, where only PAI rows whose CODPROD is
            // the requested product are read; any other value also reads the reverse link.
            boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
            boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");

            ParamsAnaliseGiro paramsAnaliseGiro = new ParamsAnaliseGiro();
            paramsAnaliseGiro.initializeParamsAnaliseGiro(criterio, matrizConf);

            Element produto;
            Element produtos = new Element("produtos");
            NativeSql queryProdAlt = null;
            ResultSet rs = null;

            try {
                StringBuilder query = buildQueryProdutosAlternativos(jdbcWrapper, paramsAnaliseGiro, unidirecional, permiteCadProdSubst);
                queryProdAlt = new NativeSql(jdbcWrapper);
                queryProdAlt.appendSql(query.toString());
                // Every branch of the generated WHERE compares against :CODPROD, so it is bound
                // unconditionally, while CODEMP and CODLOCAL follow the same flags that govern
                // their placeholders.
                queryProdAlt.setNamedParameter("CODPROD", paramsAnaliseGiro.codProd);
                
                if (paramsAnaliseGiro.filtrarPorEmpresa) {
                    queryProdAlt.setNamedParameter("CODEMP", paramsAnaliseGiro.codEmp);
                }
                if (paramsAnaliseGiro.filtrarPorLocal) {
                	queryProdAlt.setNamedParameter("CODLOCAL", paramsAnaliseGiro.codLocal);	
                }

                if (queryProdAlt != null) {
                    rs = queryProdAlt.executeQuery();

                    ResultSetMetaData rsM = rs.getMetaData();
                    SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

                    while (rs.next()) {
                        // The next two steps read the same cursor row, so they must run before the
                        // next rs.next(). fillProdutoOthersFields also reads the CODLOCAL,
                        // CONTROLE and CODVOL tags that this step writes, so it has to come after
                        // it.
                        produto = buildProdutoElem(jdbcWrapper, rs, rsM, dtFormat, unidirecional, permiteCadProdSubst);
                        buildCustoProdAlt(jdbcWrapper, rs, produto);

                        //preencher os demais campos
                        fillProdutoOthersFields(rs, produto);

                        produtos.addContent(produto);
                    }

                    ctx.getBodyElement().addContent(produtos);
                }
            } finally {
                // Runs on both success and failure, releasing the statement and closing the
                // cursor.
                NativeSql.releaseResources(queryProdAlt);
                JdbcUtils.closeResultSet(rs);
            }
        }
    }

    /**
     * Método montar a query
     */
    private StringBuilder buildQueryProdutosAlternativos(JdbcWrapper jdbcWrapper,
                                                         ParamsAnaliseGiro paramsAnaliseGiro, boolean unidirecional,
                                                         boolean permiteCadProdSubst) throws Exception {
        // The first branch returns the products registered as alternatives of :CODPROD, as
        // PAI.CODPROD = :CODPROD joined through PAI.CODPRODALT.
        StringBuilder queryPrincipal = buildSelectProdutoAlt("PAI", paramsAnaliseGiro);

        // These two columns appear only in the one-way query, which has no UNION, so no other
        // branch has to match them.
        if (unidirecional) {
            queryPrincipal.append(", PAI.PRIORIDADE");
            queryPrincipal.append(", PAI.QUANTIDADE");
        }

        if (permiteCadProdSubst) {
            queryPrincipal.append(" , PAI.DTVIGENCIA");
            queryPrincipal.append(" , PAI.CODPRODALT");
            queryPrincipal.append(" , PAI.CODPROD AS CODPRODPAI");
        }

        queryPrincipal.append(buildFromProdutoAlt(" TGFPAL PAI ", paramsAnaliseGiro));

        boolean wherePaiFilho = false;
        queryPrincipal.append(buildWhereProdutoAlt(wherePaiFilho, "PAI.CODPROD", "PAI.CODPRODALT", paramsAnaliseGiro));
        queryPrincipal.append(buildGroupByProdutoAlt("PAI", paramsAnaliseGiro, unidirecional, permiteCadProdSubst));

        // In two-way mode the FILHO branch swaps the link columns and returns the products that
        // list :CODPROD as their alternative. Each UNION branch carries its own GROUP BY, and each
        // must yield the same column list.
        if (!unidirecional) {
            StringBuilder queryFilho = buildSelectProdutoAlt("FILHO", paramsAnaliseGiro);

            if (permiteCadProdSubst) {
                queryFilho.append(" , FILHO.DTVIGENCIA");
                queryFilho.append(" , FILHO.CODPRODALT");
                queryFilho.append(" , FILHO.CODPROD AS CODPRODPAI");
            }

            queryFilho.append(buildFromProdutoAlt(" TGFPAL FILHO ", paramsAnaliseGiro));
            queryFilho.append(buildWhereProdutoAlt(wherePaiFilho, "FILHO.CODPRODALT", "FILHO.CODPROD", paramsAnaliseGiro));

            queryPrincipal.append(" UNION ");
            queryPrincipal.append(queryFilho.toString());
            queryPrincipal.append(buildGroupByProdutoAlt("FILHO", paramsAnaliseGiro, unidirecional, permiteCadProdSubst));

            // This third branch follows two hops: it takes products that have :CODPROD as an
            // alternative, and then their other alternatives, leaving out :CODPROD itself.
            if (!permiteCadProdSubst) {
                StringBuilder queryAmbos = buildSelectProdutoAlt("PAI", paramsAnaliseGiro);

                if (permiteCadProdSubst) {
                    queryAmbos.append(" , PAI.DTVIGENCIA");
                    queryAmbos.append(" , PAI.CODPRODALT");
                    queryAmbos.append(" , PAI.CODPROD AS CODPRODPAI");
                }

                queryAmbos.append(buildFromProdutoAlt(" TGFPAL FILHO, TGFPAL PAI ", paramsAnaliseGiro));
                wherePaiFilho = true;
                queryAmbos.append(buildWhereProdutoAlt(wherePaiFilho, "", "", paramsAnaliseGiro));

                queryPrincipal.append(" UNION ");
                queryPrincipal.append(queryAmbos.toString());
                queryPrincipal.append(buildGroupByProdutoAlt("PAI", paramsAnaliseGiro, unidirecional, permiteCadProdSubst));
            }
        }

        // The ORDER BY comes after every UNION branch, so it sorts the combined result by output
        // column name. For example, two-way with substitutes sorts by DTVIGENCIA, and one-way
        // sorts by PRIORIDADE.
        queryPrincipal.append(buildOrderByProdutoAlt(unidirecional, permiteCadProdSubst));

        return queryPrincipal;
    }

    /**
     * Each stock dimension that is not being presented is replaced by a constant (0 or ' '). This
     * keeps the same column shape while the rows of that dimension collapse into one group whose
     * ESTOQUE is summed.
     */
    private StringBuilder buildSelectProdutoAlt(String alias, ParamsAnaliseGiro params) {
        StringBuilder select = new StringBuilder();
        select.append(" SELECT ");
        select.append("  PRO.CODPROD ");
        select.append(" , PRO.DESCRPROD ");
        select.append(" , PRO.MARCA ");
        select.append(" , PRO.REFERENCIA ");
        select.append(" , PRO.REFFORN ");
        select.append(" , PRO.CODVOL ");
        select.append(" , PRO.CODPARCFORN ");
        select.append(" , VOL.DESCRVOL ");
        select.append(" , PAF.NOMEPARC ");
        select.append(params.apresentarPorEmpresa ? " , EST.CODEMP AS CODEMP " :  ",  0 AS CODEMP ");
        select.append(params.apresentarPorLocal ? " , EST.CODLOCAL AS CODLOCAL " : " , 0 AS CODLOCAL ");
        select.append(params.apresentarPorControle ? " , EST.CONTROLE AS CONTROLE " : " , ' ' AS CONTROLE ");
        select.append(" , nullValue(SUM(EST.ESTOQUE), 0) AS ESTOQUE ");
        
        // When company, local and controle are all shown, each group is one stock key and
        // ESTMIN/ESTMAX are summed from TGFEST. With company only, they come from the per-company
        // record, falling back to the product's values. Otherwise the product's own limits are
        // used.
        if (params.apresentarPorEmpresa && params.apresentarPorControle && params.apresentarPorLocal) {
			select.append(" , nullValue(SUM(EST.ESTMIN), 0) AS ESTMIN ");
			select.append(" , nullValue(SUM(EST.ESTMAX), 0) AS ESTMAX  ");
		} else if (params.apresentarPorEmpresa) {
			select.append(" , nullValue(MIN(nullValue(PEM.ESTMIN, PRO.ESTMIN)), 0) AS ESTMIN ");
			select.append(" , nullValue(MIN(nullValue(PEM.ESTMAX, PRO.ESTMAX)), 0) AS ESTMAX ");
		} else {
			select.append(" , nullValue(MIN(PRO.ESTMIN), 0) AS ESTMIN ");
			select.append(" , nullValue(MIN(PRO.ESTMAX), 0) AS ESTMAX ");
		}  
        // SUBSTITUTO comes from whichever TGFPAL alias drives the branch, PAI or FILHO.
        select.append(" , " + alias + ".SUBSTITUTO ");

        return select;
    }

    /**
     * The secondary tables are comma-joined ahead of TGFPRO, and their join conditions come from
     * buildWhereProdutoAlt. Because the TGFEST join is a LEFT JOIN, products with no stock rows
     * are still returned, with ESTOQUE set to 0 by nullValue.
     */
    private StringBuilder buildFromProdutoAlt(String secondaryTables, ParamsAnaliseGiro params) {
        StringBuilder from = new StringBuilder();
        from.append(" FROM ");
        from.append(secondaryTables);
        from.append(" , TGFPRO PRO ");
        from.append(" LEFT JOIN TGFVOL VOL ON(PRO.CODVOL = VOL.CODVOL) ");
        from.append(" LEFT JOIN TGFPAR PAF ON(PRO.CODPARCFORN = PAF.CODPARC) ");
        from.append(" LEFT JOIN TGFEST EST ON(PRO.CODPROD = EST.CODPROD) ");

        // PEM is referenced in the SELECT only when apresentarPorEmpresa holds, so the join is
        // added under the same flag.
        if (params.apresentarPorEmpresa) {
			from.append(" LEFT JOIN TGFPEM PEM ON (PEM.CODPROD = EST.CODPROD AND PEM.CODEMP = EST.CODEMP) ");
        }

        return from;
    }

    private StringBuilder buildWhereProdutoAlt(boolean wherePaiFilho, String campoBuscaPrimario, String campoBuscaSecund,
                                               ParamsAnaliseGiro params) throws Exception {
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ");

        // Two-hop form: FILHO finds the products that have :CODPROD as an alternative, and PAI,
        // joined on the same CODPROD, lists their alternatives, excluding the requested product.
        if (wherePaiFilho) {
            where.append(" FILHO.CODPRODALT = :CODPROD AND ");
            where.append(" PRO.CODPROD <> :CODPROD AND ");
            where.append(" FILHO.CODPROD = PAI.CODPROD AND ");
            where.append(" PAI.CODPRODALT = PRO.CODPROD ");
        } else {
            where.append(" " + campoBuscaPrimario + " = :CODPROD AND ");
            where.append(" " + campoBuscaSecund + " = PRO.CODPROD ");
        }
        
        
        // The company filter needs both the request flag and the configured presentation by
        // company. With no matriz configuration it is therefore never applied, because
        // apresentarPorEmpresa stays false.
        if (params.filtrarPorEmpresa && params.apresentarPorEmpresa) {
			
        	// This expands the company to its whole group: the inner query resolves :CODEMP to its
        	// matrix, or to itself if it has none, and the outer join keeps that company plus
        	// every company whose CODEMPMATRIZ points to it.
        	if (params.apresentarPorMatriz) {
				where.append(" AND EST.CODEMP IN ( ");
				where.append(" SELECT EMP2.CODEMP FROM TSIEMP EMP LEFT JOIN TSIEMP EMP2 ON EMP2.CODEMP = EMP.CODEMP OR EMP2.CODEMPMATRIZ = EMP.CODEMP "); 
				where.append(" WHERE EMP.CODEMP IN (SELECT nullValue(EMP.CODEMPMATRIZ, EMP.CODEMP) FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP) ");
				where.append(" ) ");
			} else {
				where.append(" AND EST.CODEMP = :CODEMP ");
			}
		}
        
        if (params.filtrarPorLocal && params.apresentarPorLocal) {
        	where.append(" AND EST.CODLOCAL = :CODLOCAL ");
		}
        
        // The test sits in WHERE, so it filters individual stock rows before SUM.
        if (params.ocultarEstoqueZero) {
            where.append(" AND ESTOQUE <> 0 ");
        }

        where = prepararFiltros(where);

        return where;
    }

    private StringBuilder buildGroupByProdutoAlt(String alias, ParamsAnaliseGiro params, boolean unidirecional,
                                                 boolean permiteCadProdSubst) {
        StringBuilder groupBy = new StringBuilder();
        groupBy.append(" GROUP BY PRO.CODPROD " );
        groupBy.append(params.apresentarPorEmpresa ? " , EST.CODEMP " : "" );
        groupBy.append(params.apresentarPorLocal ? " , EST.CODLOCAL " : "");
        groupBy.append(params.apresentarPorControle ?  " , EST.CONTROLE " : "");
        // GROUP BY has to list every non-aggregated selected column, so the conditional dimensions
        // here mirror the ones chosen in buildSelectProdutoAlt.
        groupBy.append(" , PRO.DESCRPROD, PRO.MARCA, PRO.REFERENCIA, PRO.REFFORN, PRO.CODVOL, PRO.CODPARCFORN, VOL.DESCRVOL, PAF.NOMEPARC, " + alias + ".SUBSTITUTO ");

        if (unidirecional) {
            groupBy.append(" , " + alias + ".PRIORIDADE ");
            groupBy.append(" , " + alias + ".QUANTIDADE ");
        }

        // CODPROD is grouped here because the select exposes it as CODPRODPAI.
        if (permiteCadProdSubst) {
            groupBy.append(" , " + alias + ".DTVIGENCIA ");
            groupBy.append(" , " + alias + ".CODPRODALT ");
            groupBy.append(" , " + alias + ".CODPROD ");
        }

        return groupBy;
    }

    private StringBuilder buildOrderByProdutoAlt(boolean unidirecional, boolean permiteCadProdSubst) {
        StringBuilder orderBy = new StringBuilder();

        if (!unidirecional) {
            if (permiteCadProdSubst) {
                orderBy.append(" ORDER BY DTVIGENCIA");
            } else {
                orderBy.append(" ORDER BY DESCRPROD");
            }
        } else {
            orderBy.append(" ORDER BY PRIORIDADE");
        }

        return orderBy;
    }

    private Element buildProdutoElem(JdbcWrapper jdbcWrapper, ResultSet rs, ResultSetMetaData rsM, SimpleDateFormat dtFormat,
                                     boolean unidirecional, boolean permiteCadProdSubst) throws Exception {
        BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP");
        Element produto = new Element("produto");

        for (int i = 1; i <= rsM.getColumnCount(); i++) {
            String fieldName = rsM.getColumnName(i);

            boolean incluir = true;
            // These columns are selected only in one-way mode, and this check keeps them out of
            // the element in any other mode.
            if (("PRIORIDADE".equals(fieldName)) || ("QUANTIDADE".equals(fieldName))) {
                incluir = unidirecional;
            }

            if (incluir) {
                if (fieldsProduto.contains(fieldName)) {
                    Object value = rs.getObject(fieldName);
                    XMLUtils.addContentElement(produto, "Produto." + fieldName, value);

                    // With substitutes enabled, a second balance is computed for the company given
                    // in criterio, with local 0, an empty controle and no local or controle
                    // validation. It is written as text with two decimals under Produto.ESTOQUE,
                    // next to the grouped ESTOQUE tag.
                    if (("CODPROD".equals(fieldName)) && permiteCadProdSubst) {

                        Map<String, Object> config = new HashMap<>();
                        config.put("CODEMP", codEmp);
                        config.put("CODPROD", rs.getBigDecimal("CODPROD"));
                        config.put("CONTROLE", "");
                        config.put("CODLOCAL", BigDecimal.ZERO);
                        config.put("VALIDAESTLOCAL", false);
                        config.put("VALIDAESTCONTROLE", false);

                        BigDecimal estoque = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
                        XMLUtils.addContentElement(produto, "Produto.ESTOQUE", ((DecimalFormat) dFormat.clone()).format(estoque));
                    }
                } else if (fieldsVolume.contains(fieldName)) {
                    Object value = rs.getObject(fieldName);
                    XMLUtils.addContentElement(produto, "Produto.Volume." + fieldName, value);
                } else if (fieldsParceiro.contains(fieldName)) {
                    Object value = rs.getObject(fieldName);
                    XMLUtils.addContentElement(produto, "Produto.ParceiroFornecedor." + fieldName, value);
                } else if (fieldsEstoque.contains(fieldName)) {
                    Object value = rs.getObject(fieldName);
					// The grouped stock total goes under the bare ESTOQUE tag, while the other
					// stock columns are nested as Produto.Estoque.*.
					if ("ESTOQUE".equals(fieldName)) {
						XMLUtils.addContentElement(produto, fieldName, value);
					} else {
						XMLUtils.addContentElement(produto, "Produto.Estoque." + fieldName, value);
					}
                } else {
                    Object value = rs.getObject(fieldName);
                    XMLUtils.addContentElement(produto, fieldName, value);
                }
            }
        }

        return produto;
    }

    /**
     * Local, controle and volume are read back from tags written by buildProdutoElem, not from the
     * cursor. When the select uses constants, those tags hold 0 and ' '.
     */
    private void fillProdutoOthersFields(ResultSet rs, Element produto) throws Exception {
        ParamsPreco paramsPreco = new ParamsPreco();
        paramsPreco.codProd = rs.getBigDecimal("CODPROD");
        paramsPreco.codLocal = XMLUtils.getContentChildAsBigDecimal(produto, "Produto.Estoque.CODLOCAL");
        paramsPreco.controle = XMLUtils.getContentChildAsString(produto, "Produto.Estoque.CONTROLE");
        paramsPreco.codVol = XMLUtils.getContentChildAsString(produto, "Produto.CODVOL");

        BigDecimal precoBase = getPrecoProduto(paramsPreco);

        // CODPROD is added again as a plain tag, next to Produto.CODPROD, together with the
        // computed PRECOBASE.
        XMLUtils.addContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD"));
        XMLUtils.addContentElement(produto, "PRECOBASE", precoBase);
    }

    /**
     * The cost flags are read again for each row. The key values come from the grouped row, so
     * when a dimension is not presented, the cost is looked up with its constant 0 or ' '.
     */
    private void buildCustoProdAlt(JdbcWrapper jdbcWrapper, ResultSet rsProd, Element produtoAlt) throws Exception {
        boolean usaEmpresaCusto = ComercialUtils.usaCustoPorEmpresa();
        boolean usaLocalCusto = ComercialUtils.usaLocalCusto();
        boolean usaControleCusto = ComercialUtils.usaControleCusto();
        NativeSql query = null;
        ResultSet rs = null;

        try {
            StringBuilder queryCusto = buildCustosQuery(jdbcWrapper, usaEmpresaCusto, usaLocalCusto, usaControleCusto);

            query = new NativeSql(jdbcWrapper);

            if (query != null) {
                query.appendSql(queryCusto.toString());
                query.setNamedParameter("CODPROD", rsProd.getBigDecimal("CODPROD"));

                if (usaEmpresaCusto) {
                    query.setNamedParameter("CODEMP", rsProd.getBigDecimal("CODEMP"));
                }
                if (usaLocalCusto) {
                    query.setNamedParameter("CODLOCAL", rsProd.getBigDecimal("CODLOCAL"));
                }
                if (usaControleCusto) {
                    query.setNamedParameter("CONTROLE", rsProd.getString("CONTROLE"));
                }

                rs = query.executeQuery();

                // The query aggregates with MAX and has no GROUP BY, so it returns one row.
                // Exactly one CUSTO tag is added, and it is 0 when no cost record matches.
                while (rs.next()) {
                    BigDecimal value = rs.getBigDecimal("CUSTO");
                    XMLUtils.addContentElement(produtoAlt, "CUSTO", BigDecimalUtil.getValueOrZero(value));
                }
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
        }
    }

    private StringBuilder buildCustosQuery(JdbcWrapper jdbcWrapper, boolean usaEmpresaCusto,
                                           boolean usaLocalCusto, boolean usaControleCusto) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ");

        // The configured column name is checked against NOME_COLUNA before concatenation; without
        // a configured name, CUSREP is used.
        if ((matrizConf != null) && (StringUtils.isNotEmpty(matrizConf.getCusto()))) {
            String colunaCusto = matrizConf.getCusto();
            if (!NOME_COLUNA.matcher(colunaCusto).matches()) {
                throw new IllegalArgumentException("Coluna de custo inválida.");
            }
            query.append(" MAX(CUSA.").append(colunaCusto).append(") AS CUSTO ");
        } else {
            query.append(" MAX(CUSA.CUSREP) AS CUSTO ");
        }

        query.append(" FROM TGFCUS CUSA ");
        query.append(" WHERE CUSA.CODPROD = :CODPROD ");

        if (usaEmpresaCusto) {
            query.append(" AND CUSA.CODEMP = :CODEMP ");
        }
        if (usaLocalCusto) {
            query.append(" AND CUSA.CODLOCAL = :CODLOCAL ");
        }
        if (usaControleCusto) {
            query.append(" AND CUSA.CONTROLE = :CONTROLE ");
        }

        // This picks the most recent cost date that is not in the future for the same product and
        // key filters. The outer MAX then reads the cost column at that date.
        query.append(" AND CUSA.DTATUAL = (SELECT MAX(CA.DTATUAL) FROM TGFCUS CA ");
        query.append(" WHERE CA.CODPROD = :CODPROD ");

        if (usaEmpresaCusto) {
            query.append(" AND CA.CODEMP = :CODEMP ");
        }
        if (usaLocalCusto) {
            query.append(" AND CA.CODLOCAL = :CODLOCAL ");
        }
        if (usaControleCusto) {
            query.append(" AND CA.CONTROLE = :CONTROLE ");
        }

        // A dialect value of 1 takes GETDATE() and any other value takes SYSDATE.
        if (jdbcWrapper.getDialect() == 1) {
            query.append(" AND CA.DTATUAL <= GETDATE() ) ");
        } else {
            query.append(" AND CA.DTATUAL <= SYSDATE ) ");
        }

        return query;
    }

    /**
     * Recuperar o preço do produto
     */
    private BigDecimal getPrecoProduto(ParamsPreco paramsPreco) throws Exception {
        BigDecimal precoMultBase = BigDecimal.ZERO;
        // Without a configured price table the code is 0, and that 0 is what is passed to the
        // table lookup.
        BigDecimal codTabPreco = BigDecimalUtil.getValueOrZero(matrizConf != null ? matrizConf.getTabelaPreco() : null);

        if (paramsPreco != null) {
            // The table's unique number is resolved as valid at hoje, and the base price is then
            // read from it for the product, local and controle.
            BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(hoje, codTabPreco);
            precoMultBase = ComercialUtils.obtemPreco3(nuTab, paramsPreco.codProd, paramsPreco.codLocal, hoje, paramsPreco.controle);

            if (CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
                final BigDecimal precoBase = precoMultBase;

                // The dynamic calculation runs in an autonomous transaction with one unit
                // negotiated and the base price as both total and unit value. codParc is still
                // null at this point.
                BigDecimal precoDinamico = (BigDecimal) JapeSession.execWithAutonomousFakeTX(new JapeSession.NewTXBody() {
                    @SuppressWarnings("deprecation")
					public Object run() throws Exception {
                        BigDecimal preco = null;

                        try {
                            CalculoPrecoDinamico.CalculoPrecoDinamicoParam paramsDinamico = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
                            paramsDinamico.setCodProd(paramsPreco.codProd);
                            paramsDinamico.setQtdNeg(BigDecimal.ONE);
                            paramsDinamico.setQtdDinamica(paramsPreco.qtdNeg);
                            paramsDinamico.setVlrTot(precoBase);
                            paramsDinamico.setVlrUnit(precoBase);
                            paramsDinamico.setControle(paramsPreco.controle);
                            paramsDinamico.setCodVol(paramsPreco.codVol);
                            paramsDinamico.setCodLocalOrig(paramsPreco.codLocal);
                            paramsDinamico.setCodParc(paramsPreco.codParc);

                            CalculoPrecoDinamico calculoPrecoDinamico = new CalculoPrecoDinamico();
                            CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(paramsDinamico);

                            // The result is rounded to decVlr places, which is 2 by default in
                            // ParamsPreco.
                            preco = BigDecimalUtil.getRounded(result.getPrecoDinamico(), paramsPreco.decVlr);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }

                        return preco;
                    }
                });

                // If the dynamic calculation throws, the exception is printed and preco stays
                // null, so this method then returns null in place of the base price.
                precoMultBase = precoDinamico;
            }
        }

        return precoMultBase;
    }

    /**
     * Only the filtroQtdEstoque key is read. A null or empty compiled filter adds nothing.
     */
    private StringBuilder prepararFiltros(StringBuilder queryWhere) throws Exception {
        if (matrizConf != null) {
            String where;

            //FILTRO DE QUANTIDADE EM ESTOQUE
            where = getWhere(matrizConf, "filtroQtdEstoque");
            if (StringUtils.isNotEmpty(where)) {
                StringBuilder filtroQtdEstoque = new StringBuilder(where);
                // The parentheses keep any OR inside the saved filter from escaping the AND with
                // the fixed conditions.
                queryWhere.append(" AND ").append(" ( " + filtroQtdEstoque.toString().replaceAll("EST\\.", "EST.") + " ) ");
            }
        }

        return queryWhere;
    }

    /**
     * Método para realizar o tratamento dos filtros
     * portados da pesquisa avançada.
     */
    private String getWhere(MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf, String chave) throws Exception {
        boolean verifyActiveFilter = true;
        // The saved filter is compiled for the Estoque entity. A null criteria gives a null
        // result, and nothing is appended to the query.
        EntityDAO.CompiledCriteria criteria = PersonalizedFilterUtil.getCompiledCriteria(dwfFacade, getFilterInfo(matrizConf, chave), verifyActiveFilter);

        StringBuffer buf = getBasicWhere(criteria);

        if (buf == null) {
            return null;
        }

        // Table names in the compiled filter are rewritten to the short aliases used in the
        // generated query, for example TGFEST becomes EST.
        StringUtils.replaceString("TGFITE", "ITE", buf, true);
        StringUtils.replaceString("TGFEST", "EST", buf, true);
        StringUtils.replaceString("TGFGIR1", "ITE", buf, true);

        return buf.toString();
    }

    private PersonalizedFilterUtil.FilterInfo getFilterInfo(MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf, String chave) {
        String entityName = "Estoque";
        // The resource ID joins three parts with dots: resource "R", report code 7 and the key
        // give "R.7.filtroQtdEstoque".
        String filterResourceID = String.format("%s.%s.%s", matrizConf.getResourceID(), matrizConf.getCodRel(), chave);

        PersonalizedFilterUtil.FilterInfo filter = new PersonalizedFilterUtil.FilterInfo(entityName, filterResourceID, codUsu);
        filter.setParamValues(matrizConf.getFilterParams(chave));

        return filter;
    }

    /**
     * Each ? in the compiled WHERE is replaced in order by a literal built from the parameter at
     * the same position. The text therefore must not hold more ? marks than there are parameters.
     */
    private StringBuffer getBasicWhere(EntityDAO.CompiledCriteria criteria) throws Exception {
        if (criteria == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
		Collection<Object> params = criteria.getParams();
        StringBuffer buf = new StringBuffer();

        if ((params != null) && (!params.isEmpty())) {
            Object[] p = params.toArray();
            int i = 0;

            Matcher m = Pattern.compile("\\?").matcher(criteria.getWhere());

            while (m.find()) {
                Object value = p[(i++)];
                String strValue;

                // The literals work like this: null becomes '', BigDecimal 10 becomes 10.0, and a
                // Timestamp becomes its dd/MM/yyyy text in quotes. Any other value is quoted, so
                // d'agua becomes 'd''agua'.
                if (value == null) {
                    strValue = "''";
                } else if (value.getClass() == BigDecimal.class) {
                    strValue = String.valueOf(((BigDecimal)value).doubleValue());
                }  else if (value.getClass() == Timestamp.class) {
                    strValue = "'" + TimeUtils.formataDDMMYYYY(value) + "'";
                } else {
                    // aspas simples duplicadas para manter o literal SQL válido
                    strValue = "'" + value.toString().replace("'", "''") + "'";
                }

                // quoteReplacement makes any $ or \ in the literal be copied as text and not read
                // as a group reference.
                m.appendReplacement(buf, Matcher.quoteReplacement(strValue));
            }

            // Copies whatever follows the last ? unchanged; without parameters the WHERE is used
            // as is.
            m.appendTail(buf);
        } else {
            buf.append(criteria.getWhere());
        }

        return buf;
    }

    private static class ParamsPreco {
        private BigDecimal codProd;
        private BigDecimal codLocal;
        private Timestamp data;
        private String controle;
        private BigDecimal codEmp;
        private BigDecimal codParc;
        private BigDecimal codVend;
        private BigDecimal codTipVenda;
        private String tipMov;
        private String cifFob;
        private BigDecimal qtdNeg;
        private String codVol;
        private int decVlr;

        /**
         * These defaults apply to every row. getPrecoProduto reads the product, local, controle,
         * volume, partner, quantity and decimals from here.
         */
        ParamsPreco() {
            this.tipMov = TIPMOV_PEDIDO_VENDA;
            this.data = TimeUtils.getNow();
            this.controle = " ";
            this.cifFob = SEM_FRETE;
            this.qtdNeg = BigDecimal.ONE;
            this.decVlr = 2;
        }
    }

    /**
     * The filtrar flags come from the request criteria, and the apresentar flags come from the
     * matriz configuration, where "S" means true.
     */
    private static class ParamsAnaliseGiro {
        private BigDecimal codProd;
        private BigDecimal codLocal;
        private BigDecimal codEmp;
        private String controle;
        private boolean filtrarPorEmpresa;
        private boolean filtrarPorLocal;
        private boolean ocultarEstoqueZero;
        private boolean apresentarPorMatriz;
        private boolean apresentarPorEmpresa;
        private boolean apresentarPorLocal;
        private boolean apresentarPorControle;

        public void initializeParamsAnaliseGiro(Element params, MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf) {
            if (params != null) {
                this.codProd = XMLUtils.getContentChildAsBigDecimal(params, "CODPROD");
                // Missing CODLOCAL or CODEMP stays null, and the query binds it only when its
                // filter flag is set.
                this.codLocal = BigDecimalUtil.getValue(XMLUtils.getContentChildAsBigDecimal(params, "CODLOCAL"), null);
                this.codEmp = BigDecimalUtil.getValue(XMLUtils.getContentChildAsBigDecimal(params, "CODEMP"), null);
                this.controle = StringUtils.blankWhenEmpty(XMLUtils.getContentChildAsString(params, "CONTROLE"));
                this.filtrarPorEmpresa = XMLUtils.getContentChildAsBoolean(params, "FILTEMP");
                this.filtrarPorLocal = XMLUtils.getContentChildAsBoolean(params, "FILTLOC");
                this.ocultarEstoqueZero = XMLUtils.getContentChildAsBoolean(params, "OCULTESTZERO");

                // Without a configuration all four apresentar flags stay false. The query then
                // groups only by product and ignores the company and local filters.
                if (matrizConf != null) {
                    this.apresentarPorMatriz = "S".equals(matrizConf.getApresentaMatriz());
                    this.apresentarPorEmpresa = "S".equals(matrizConf.getApresentaEmpresa());
                    this.apresentarPorLocal = "S".equals(matrizConf.getApresentaLocal());
                    this.apresentarPorControle = "S".equals(matrizConf.getApresentaControle());
                }
            }
        }
    }
}
