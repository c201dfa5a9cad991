package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * {@link CRUDServiceListenerAdapter} para tratamento de dados na tela AtualizaPrecoVenda.
 */
@SuppressWarnings("unchecked")
public class AtualizaPrecoVendaCrudListener extends CRUDServiceListenerAdapter {

    /**
     * PRECOCALC is declared standalone only when the calculated price is shown; the same session
     * flag gates the calculation in loadCustomData.
     */
    public AtualizaPrecoVendaCrudListener() {
        if (JapeSession.getPropertyAsBoolean("mostrar.preco.calculado", false)) {
            standAloneColumns = new ArrayList<>();
            standAloneColumns.add("PRECOCALC");
        }
    }

    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection<DynamicVO> records = null;

            // One timestamp is reused for the default table number, the price table number and the
            // procedure date, so all of them use the same moment.
            Timestamp agora = new Timestamp(System.currentTimeMillis());

            String filtroTodosProdutos = JapeSession.getPropertyAsString("filtro.todos.produtos");
            if (filtroTodosProdutos != null) {
                // The property carries the filter XML Base64-encoded; the bytes are turned into
                // text with the platform default charset.
                filtroTodosProdutos = new String(Base64Impl.decode(filtroTodosProdutos));
                Element filtro = XMLUtils.buildDocumentFromString(filtroTodosProdutos).detachRootElement();

                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // codigoTabela is required and is always the first parameter. Each optional
                // attribute below appends its clause and its value in the same order, so
                // placeholders and parameters stay aligned.
                BigDecimal codigoTabela = XMLUtils.getRequiredAttributeAsBigDecimal(filtro, "codigoTabela");
                params.add(codigoTabela);

                BigDecimal codigoGrupoProduto = XMLUtils.getAttributeAsBigDecimal(filtro, "grupoProduto");
                if (codigoGrupoProduto != null) {
                    DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("GrupoProduto", codigoGrupoProduto)
                            .getValueObject();
                    // An analytic group (ANALITICO = S) is matched exactly. A non-analytic or
                    // missing group matches codes from the group up to, but not including, the
                    // next code at its level by the configured mask. For example, if that next
                    // level is 20000 for group 10000, codes 10000 to 19999 match.
                    if ((vo != null) && ("S".equals(vo.getProperty("ANALITICO")))) {
                        where.append(" AND Produto.CODGRUPOPROD = ?");
                        params.add(codigoGrupoProduto);
                    } else {
                        where.append(" AND Produto.CODGRUPOPROD >= ? AND Produto.CODGRUPOPROD < ? ");
                        BigDecimal proximoNivel = MGEUtils.getProximoNivel(
                                MGEUtils.getMascaraPorParametro("mge.mascara.grupoproduto"), codigoGrupoProduto);
                        params.add(codigoGrupoProduto);
                        params.add(proximoNivel);
                    }
                }

                String marca = XMLUtils.getAttributeAsString(filtro, "marca");
                if (marca != null) {
                    where.append(" AND Produto.MARCA LIKE ?");
                    // Contains match: marca "ABC" is bound as "%ABC%".
                    params.add('%' + marca + '%');
                }

                String ativo = XMLUtils.getAttributeAsString(filtro, "ativo");
                if (ativo != null) {
                    where.append(" AND Produto.ATIVO = ?");
                    params.add(ativo);
                }

                String promocao = XMLUtils.getAttributeAsString(filtro, "promocao");
                if (promocao != null) {
                    where.append(" AND Produto.PROMOCAO = ?");
                    params.add(promocao);
                }

                String usoProduto = XMLUtils.getAttributeAsString(filtro, "usoProduto");
                if (usoProduto != null) {
                    where.append(" AND Produto.USOPROD = ?");
                    params.add(usoProduto);
                }

                String from = "";
                Element personalFilterElement = filtro.getChild("personalFilter");
                if (personalFilterElement != null) {
                    PersonalFilter personalFilter = PersonalFilter.buildFromXml(personalFilterElement);

                    // Any reference to an Excecao field in the personal filter aborts the load
                    // with error COM_E00116.
                    if (personalFilter.getExpression().contains("Excecao.")) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00116",
                                new Exception("Para a opção \"Trazer todos os produtos\" não é possível utilizar filtro personalizado com campos da tabela de Exceção"));
                    }

                    // Each alias maps to its own name, so the compiled criteria use the same table
                    // qualifiers as the clauses built above, such as Produto.
                    personalFilter.setAlias("Excecao", "Excecao");
                    personalFilter.setAlias("TabelaPreco", "TabelaPreco");
                    personalFilter.setAlias("NomeTabelasPreco", "NomeTabelasPreco");
                    personalFilter.setAlias("LocalFinanceiro", "LocalFinanceiro");
                    personalFilter.setAlias("Produto", "Produto");
                    personalFilter.setAlias("GrupoProduto", "GrupoProduto");
                    personalFilter.setAlias("Volume", "Volume");

                    EntityDAO.CompiledCriteria criteria = personalFilter.compile("Excecao");
                    where.append(" AND ").append(criteria.getWhere());
                    from = criteria.getFrom();
                    // Extra tables from the filter get a leading comma so they can follow the
                    // template's FROM list; with none, the placeholder becomes empty.
                    from = (from != null) ? ("," + from) : "";
                    params.addAll(criteria.getParams());
                }

                final NativeSql sqlTodosProdutos = new NativeSql(jdbc);
                sqlTodosProdutos.loadSql(getClass(), "queTodosProdutos.sql");
                StringUtils.replaceString("${from}", from.toString(), sqlTodosProdutos.getSqlBuf(), true);
                StringUtils.replaceString("${where}", where.toString(), sqlTodosProdutos.getSqlBuf(), true);
                // The full parameter list is bound twice in the same order, so the query text must
                // consume the criteria parameters twice.
                sqlTodosProdutos.addParameter(params);
                sqlTodosProdutos.addParameter(params);

                EntityDAO daoExcecao = DataDictionaryUtils.getDao("Excecao", dwfEntityFacade);
                records = new ArrayList<>();

                ResultSet rset = sqlTodosProdutos.executeQuery();
                // Table number in force now for codigoTabela; it is used for rows whose NUTAB
                // comes back as zero.
                BigDecimal nuTabPadrao = ComercialUtils.getNumeroUnicoTabela(agora, codigoTabela);

                while (rset.next()) {
                    BigDecimal nuTab = rset.getBigDecimal("NUTAB");
                    // A zero NUTAB from the query is swapped for the current table number, so
                    // every row carries that number instead of zero.
                    if (BigDecimal.ZERO.compareTo(nuTab) == 0) {
                        nuTab = nuTabPadrao;
                    }

                    DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
                    vo.setProperty("NUTAB", nuTab);
                    vo.setProperty("VLRVENDA", rset.getBigDecimal("VLRVENDA"));
                    vo.setProperty("TIPO", rset.getString("TIPO"));
                    vo.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
                    vo.setProperty("CODLOCAL", rset.getBigDecimal("CODLOCAL"));
                    vo.setProperty("CONTROLE", rset.getString("CONTROLE"));
                    // Completes the detached Excecao object through its DAO, so these rows carry
                    // the same fields as rows loaded from the entity.
                    daoExcecao.populateDeattachedValueObject(vo, null, true, false, false, false);
                    records.add(vo);
                }
                rset.close();

                NativeSql.releaseResources(sqlTodosProdutos);
            } else {
                // Without the all-products filter, rows come from the standard finder through
                // ParallelDatasetLoader.
                records = new ParallelDatasetLoader().loadData(finder);
            }

            for (DynamicVO vo : records) {
                // Every row gets PRECOCALC as a transient null first, so the column exists even
                // when no price is computed below.
                vo.setAceptTransientProperties(true);
                vo.setProperty("PRECOCALC", null);
            }

            if (JapeSession.getPropertyAsBoolean("mostrar.preco.calculado", false)) {
                BigDecimal codTab = JapeSession.getPropertyAsBigDecimal("CODTAB");
                if (codTab != null) {
                    Timestamp data = agora;

                    BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(data, codTab);
                    // Origin table of the table version in force now; when it is null, no price is
                    // calculated and PRECOCALC stays null.
                    BigDecimal codTabOrig = NativeSql.getBigDecimal("CODTABORIG", "TGFTAB",
                            "NUTAB = " + nuTab.longValue());

                    if (codTabOrig != null) {
                        boolean usaPrecoPorControle = ((Boolean) MGECoreParameter
                                .getParameter("com.preco.por.controle")).booleanValue();
                        boolean usaPrecoPorLocal = ((Boolean) MGECoreParameter.getParameter("com.preco.por.local"))
                                .booleanValue();

                        // Pricing per control or per location needs the six-argument procedure,
                        // whose output is at index 6. Otherwise the four-argument one is used,
                        // with its output at index 4.
                        boolean versaoCompleta = usaPrecoPorControle || usaPrecoPorLocal;
                        CallableStatement cstmt = null;
                        try {
                        if (versaoCompleta) {
                            cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO3(?,?,?,?,?,?)}");
                            cstmt.registerOutParameter(6, 8);
                        } else {
                            cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
                            cstmt.registerOutParameter(4, 8);
                        }

                        // One prepared call is reused for every row; the timeout, in seconds,
                        // applies to each execution.
                        cstmt.setQueryTimeout(60);

                        BigDecimal codProd;
                        for (DynamicVO vo : records) {
                            vo.setAceptTransientProperties(true);

                            // When the chosen table is its own origin, no price is computed for
                            // the row.
                            if (codTab.compareTo(codTabOrig) == 0) {
                                vo.setProperty("PRECOCALC", null);
                            } else {
                                // Drops the previous row's inputs before binding this row's.
                                cstmt.clearParameters();
                                codProd = vo.asBigDecimal("CODPROD");

                                if (versaoCompleta) {
                                    BigDecimal codLocal = vo.asBigDecimal("CODLOCAL");
                                    String controle = vo.asString("CONTROLE");

                                    // A feature that is off, or a missing value, becomes a blank
                                    // control or local zero, so the procedure never receives null
                                    // for them.
                                    if ((!usaPrecoPorControle) || (controle == null)) {
                                        controle = " ";
                                    }
                                    if ((!usaPrecoPorLocal) || (codLocal == null)) {
                                        codLocal = BigDecimal.ZERO;
                                    }

                                    cstmt.setBigDecimal(1, nuTab);
                                    cstmt.setBigDecimal(2, codProd);
                                    cstmt.setBigDecimal(3, codLocal);
                                    cstmt.setString(4, controle);
                                    cstmt.setTimestamp(5, data);
                                } else {
                                    cstmt.setBigDecimal(1, nuTab);
                                    cstmt.setBigDecimal(2, codProd);
                                    cstmt.setTimestamp(3, data);
                                }

                                cstmt.execute();
                                // A null procedure result is stored as zero.
                                vo.setProperty("PRECOCALC",
                                        BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(versaoCompleta ? 6 : 4)));
                            }
                        }
                        } finally {
                            // Closes the callable statement even when a call fails; the JDBC
                            // session is closed separately by the outer finally.
                            if (cstmt != null) {
                                cstmt.close();
                            }
                        }
                    }
                }
            }

            return records;
        } finally {
            // Closes the session opened at the start, both on success and on error.
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
