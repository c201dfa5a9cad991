/*
 * Serves offline ordering: it reads payment types, partners, products, promotional discounts and
 * offline-order configurations from the database and converts them into DTOs for a paged sync
 * feed, and it writes incoming XML orders back as note headers, items and financial entries. Each
 * public listing opens a JapeSession, pages a dynamic finder, and counts the total with the same
 * criteria through getTotalLinhasEntidade. It then enriches each row with per-row native SQL
 * queries that open and close their own JdbcWrapper. getConfig feeds the filter expressions used
 * by every listing. incluirAlterarPedido chains header creation, item creation and financial
 * generation, in that order, around the NUNOTA returned by CACHelper.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ConfigDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.DescontosDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ParceiroContatoDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ParceiroDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.PedidoModeloDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ProdutoDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ProdutoEstoqueDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ProdutoVolumeAlternativoDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.TipoNegociacaoDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.TipoNegociacaoParcelaDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.Page;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorEmpresa;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorTipoLocal;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorTipoNegociacao;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorTipoNegociacaoVendedor;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorTipoParceiro;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorTipoPerfilParceiro;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPorTipoRegiaoVendedor;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.ContextoTabelaPreco;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco.TabelaPreco;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.BaseVencimento;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.OpcaoDigitacao;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.SubTipo;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.TipoJuro;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.TipoTaxa;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class PedidoOfflineHelper {
    /**
     * Counts every row of the entity's main table that passes the entity's own fixed criteria,
     * with no extra filter and no parameters.
     */
    public static long getTotalLinhasEntidade(String entityName) throws Exception {
        return getTotalLinhasEntidade(entityName, null);
    }

    /**
     * Counts rows that pass an unparameterised criteria expression, combined with the entity's
     * fixed criteria.
     */
    public static long getTotalLinhasEntidade(String entityName, String criteriaExpression) throws Exception {
        return getTotalLinhasEntidade(entityName, criteriaExpression, null);
    }

    /**
     * Builds a native SELECT COUNT(*) over the entity's main table instead of loading value
     * objects, so paged listings get a cheap total. The caller's expression and the entity
     * criteria are joined with AND; for example, "this.ATIVO = 'S'" with entity criteria X becomes
     * "this.ATIVO = 'S' AND (X)". The compiled FROM fragment carries any joins the criteria need.
     * The JdbcWrapper is always released in the finally block, even when compilation or the query
     * throws.
     */
    public static long getTotalLinhasEntidade(String entityName, String criteriaExpression, Object[] parameters) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
            EntityMetaData entityMetaData = entityDAO.getEntity();
            // The table name comes from the metadata of the entity's main object, so the count
            // runs against the physical table rather than the entity name.
            String tableName = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getTable();
            StringBuffer sb = new StringBuffer();

            if (criteriaExpression != null) {
                sb.append(criteriaExpression);
            }

            // O critério fixo da entidade também restringe a contagem
            if (entityMetaData.getEntityCriteria() != null) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                // The entity criteria is wrapped in parentheses so that an OR inside it cannot
                // bind to the caller's expression across the AND.
                sb.append('(' + entityMetaData.getEntityCriteria().getExpression() + ')');
            }

            EntityDAO.CompiledCriteria compiledCriteria = entityDAO.buildCompiledCriteria(sb.toString(), parameters);
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT ");
            nSql.appendSql("    COUNT(*) AS TOTAL ");
            nSql.appendSql("FROM " + tableName);

            if (compiledCriteria != null) {
                if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
                    nSql.appendSql(" ").appendSql(compiledCriteria.getFrom());
                }

                // A WHERE clause is added only when the compiled text is non-empty and is not just
                // a lone "?". When both inputs are empty, the query counts the whole table.
                if (!StringUtils.isEmpty(compiledCriteria.getWhere()) && !"?".equals(compiledCriteria.getWhere())) {
                    nSql.appendSql(" WHERE ");
                    nSql.appendSql(compiledCriteria.getWhere());
                }
            }

            // Compiled parameters are bound only when the caller passed parameters. The two
            // shorter overloads pass null, so their criteria must carry no placeholders.
            if (parameters != null) {
                nSql.addParameter(compiledCriteria.getParams());
            }

            ResultSet resultSet = nSql.executeQuery();
            // A COUNT query returns a single row; the zero default covers the case where no row
            // comes back.
            long total = 0L;
            if (resultSet.next()) {
                total = resultSet.getLong("TOTAL");
            }

            return total;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns one page of active payment types, filtered by the configuration's expression. The
     * page number and size are normalised by PedidoOfflineUtils before use. The finder and the
     * count share the same criteria string, so the total stays consistent with the paged rows. The
     * default financial account and its bank code are resolved once per page and passed to every
     * row, so each installment does not repeat that lookup.
     */
    public static Page<TipoNegociacaoDto> getTiposNegociacao(int number, int size, BigDecimal codConfig) throws Exception {
        number = PedidoOfflineUtils.normalizePageNumber(number);
        size = PedidoOfflineUtils.normalizePageSize(size);
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
            pagination.setPage(number);
            pagination.setPageSize(size);
            String criteriaExpression = getCriteriaExpressionTipoNegociacao(codConfig);
            FinderWrapper finderWrapper = new FinderWrapper("TipoNegociacao", criteriaExpression);
            finderWrapper.setPagination(pagination);
            // A max-results value of -1 is set, so the page size set in the pagination above
            // governs how many rows come back.
            finderWrapper.setMaxResults(-1);
            Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            long total = getTotalLinhasEntidade("TipoNegociacao", criteriaExpression);
            BigDecimal contaPadraoFinanceiro = PedidoOfflineUtils.getParamContaPadraoFinanceiro();
            BigDecimal codContaPadrao = getCodContaPadrao(contaPadraoFinanceiro);
            List<TipoNegociacaoDto> tiposNegociacao = new ArrayList();
            Iterator iterator = dynamicVOs.iterator();

            while (iterator.hasNext()) {
                DynamicVO dynamicVO = (DynamicVO) iterator.next();
                TipoNegociacaoDto tipoNegociacao = getTipoNegociacaoFromVO(dynamicVO, contaPadraoFinanceiro, codContaPadrao);
                // The mapper always returns an object here; the null check only guards the list
                // against null entries.
                if (tipoNegociacao != null) {
                    tiposNegociacao.add(tipoNegociacao);
                }
            }

            return new Page(tiposNegociacao, size, number, total);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Always starts with the active flag. When a configuration exists, which may be the default
     * one when codConfig is null, its payment-type filter is translated by PedidoOfflineUtils and
     * appended with AND.
     */
    private static String getCriteriaExpressionTipoNegociacao(BigDecimal codConfig) throws Exception {
        StringBuilder sb = new StringBuilder("this.ATIVO = 'S'");
        ConfigDto config = getConfig(codConfig);
        if (config != null && config.getTipoNegociacaoExp() != null) {
            sb.append(" AND ");
            sb.append(PedidoOfflineUtils.getCriteriaExpressionFromFilter(config.getTipoNegociacaoExp()));
        }

        return sb.toString();
    }

    /**
     * Returns a page of active partners. When dtAlter is given, only partners changed on or after
     * that timestamp are returned, which allows incremental syncs. The finder and the count are
     * built by paired helpers that append the identical DTALTER clause, so the total matches the
     * filtered rows. Each partner triggers one further query for its contacts.
     */
    public static Page<ParceiroDto> getParceiros(int number, int size, BigDecimal codConfig, Timestamp dtAlter) throws Exception {
        number = PedidoOfflineUtils.normalizePageNumber(number);
        size = PedidoOfflineUtils.normalizePageSize(size);
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
            pagination.setPage(number);
            pagination.setPageSize(size);
            String criteriaExpression = getCriteriaExpressionParceiro(codConfig);
            FinderWrapper finderWrapper = getFinderWrapperParceiro(criteriaExpression, dtAlter);
            finderWrapper.setPagination(pagination);
            finderWrapper.setMaxResults(-1);
            Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            long total = getTotalLinhasEntidadeParceiro(criteriaExpression, dtAlter);
            List<ParceiroDto> parceiros = new ArrayList();
            Iterator iterator = dynamicVOs.iterator();

            while (iterator.hasNext()) {
                DynamicVO dynamicVO = (DynamicVO) iterator.next();
                ParceiroDto parceiro = getParceiroFromVO(dynamicVO);
                if (parceiro != null) {
                    parceiros.add(parceiro);
                }
            }

            return new Page(parceiros, size, number, total);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the partner criteria from the active flag plus the configuration's partner filter, in
     * the same way as the payment-type and product criteria builders.
     */
    private static String getCriteriaExpressionParceiro(BigDecimal codConfig) throws Exception {
        StringBuilder sb = new StringBuilder("this.ATIVO = 'S'");
        ConfigDto config = getConfig(codConfig);
        if (config != null && config.getParceiroExp() != null) {
            sb.append(" AND ");
            sb.append(PedidoOfflineUtils.getCriteriaExpressionFromFilter(config.getParceiroExp()));
        }

        return sb.toString();
    }

    /**
     * With no dtAlter, the plain criteria is used. Otherwise, "AND this.DTALTER >= ?" is appended
     * and the timestamp is bound as the single parameter. Keep this clause identical to the one in
     * getTotalLinhasEntidadeParceiro.
     */
    private static FinderWrapper getFinderWrapperParceiro(String criteriaExpression, Timestamp dtAlter) {
        if (dtAlter == null) {
            return new FinderWrapper("Parceiro", criteriaExpression);
        } else {
            StringBuilder sb = new StringBuilder(criteriaExpression);
            sb.append(" AND this.DTALTER >= ?");
            return new FinderWrapper("Parceiro", sb.toString(), new Object[]{dtAlter});
        }
    }

    /**
     * Mirrors getFinderWrapperParceiro for the count. Passing the timestamp as a parameter makes
     * getTotalLinhasEntidade bind the compiled parameters.
     */
    private static long getTotalLinhasEntidadeParceiro(String criteriaExpression, Timestamp dtAlter) throws Exception {
        if (dtAlter == null) {
            return getTotalLinhasEntidade("Parceiro", criteriaExpression);
        } else {
            StringBuilder sb = new StringBuilder(criteriaExpression);
            sb.append(" AND this.DTALTER >= ?");
            return getTotalLinhasEntidade("Parceiro", sb.toString(), new Object[]{dtAlter});
        }
    }

    /**
     * Copies the partner's identifying, regional and type codes. It then issues a separate TGFCTT
     * query for the contacts, so the cost grows with page size: one query per partner.
     */
    private static ParceiroDto getParceiroFromVO(DynamicVO vo) throws Exception {
        ParceiroDto parceiro = new ParceiroDto();
        parceiro.setCodParc(vo.asBigDecimal("CODPARC"));
        parceiro.setNomeParc(vo.asString("NOMEPARC"));
        parceiro.setRazaoSocial(vo.asString("RAZAOSOCIAL"));
        parceiro.setCodEmp(vo.asBigDecimal("CODEMP"));
        parceiro.setCgcCpf(vo.asString("CGC_CPF"));
        parceiro.setCodReg(vo.asBigDecimal("CODREG"));
        parceiro.setCodTipParc(vo.asBigDecimal("CODTIPPARC"));
        parceiro.setDtAlter(vo.asTimestamp("DTALTER"));
        parceiro.addContatos(getContatosParceiro(parceiro.getCodParc()));
        return parceiro;
    }

    /**
     * Lists the active contacts (ATIVO = 'S') of one partner. Rows with a null CODCONTATO are
     * dropped. A partner with no contacts yields an empty list, never null.
     */
    private static List<ParceiroContatoDto> getContatosParceiro(BigDecimal codParc) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODCONTATO, NOMECONTATO, TELEFONE FROM TGFCTT WHERE CODPARC = :CODPARC AND ATIVO = 'S'");
            nSql.setNamedParameter("CODPARC", codParc);
            ResultSet resultSet = nSql.executeQuery();
            List<ParceiroContatoDto> contatos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codContato = resultSet.getBigDecimal("CODCONTATO");
                String nomeContato = resultSet.getString("NOMECONTATO");
                String telefone = resultSet.getString("TELEFONE");
                if (codContato != null) {
                    contatos.add(new ParceiroContatoDto(codContato, nomeContato, telefone));
                }
            }

            return contatos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns a page of active products, optionally restricted to the given product codes. The
     * active price tables, together with their contexts, are loaded once per page and shared by
     * every product. Each product then runs stock, alternative-volume and price queries, and each
     * price query goes through ComercialUtils.
     */
    public static Page<ProdutoDto> getProdutos(int number, int size, BigDecimal codConfig, List<BigDecimal> codsProd) throws Exception {
        number = PedidoOfflineUtils.normalizePageNumber(number);
        size = PedidoOfflineUtils.normalizePageSize(size);
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
            pagination.setPage(number);
            pagination.setPageSize(size);
            String criteriaExpression = getCriteriaExpressionProduto(codConfig, codsProd);
            FinderWrapper finderWrapper = new FinderWrapper("Produto", criteriaExpression);
            finderWrapper.setPagination(pagination);
            finderWrapper.setMaxResults(-1);
            Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            long total = getTotalLinhasEntidade("Produto", criteriaExpression);
            List<TabelaPreco> tabelasPreco = getTabelasPrecoAtivaComContexto();
            List<ProdutoDto> produtos = new ArrayList();
            Iterator iterator = dynamicVOs.iterator();

            while (iterator.hasNext()) {
                DynamicVO dynamicVO = (DynamicVO) iterator.next();
                ProdutoDto produto = getProdutoFromVO(dynamicVO, tabelasPreco);
                if (produto != null) {
                    produtos.add(produto);
                }
            }

            return new Page(produtos, size, number, total);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * codsProd must be a non-null list. An empty list adds no IN clause, so all active products
     * pass. A list such as [10, 20] adds an IN filter on this.CODPROD built by SQLUtils. The
     * configuration's product filter is appended last.
     */
    private static String getCriteriaExpressionProduto(BigDecimal codConfig, List<BigDecimal> codsProd) throws Exception {
        StringBuilder sb = new StringBuilder("this.ATIVO = 'S'");
        if (!codsProd.isEmpty()) {
            sb.append(" AND ");
            sb.append(SQLUtils.buildINClauseByValues("this.CODPROD", codsProd));
        }

        ConfigDto config = getConfig(codConfig);
        if (config != null && config.getProdutoExp() != null) {
            sb.append(" AND ");
            sb.append(PedidoOfflineUtils.getCriteriaExpressionFromFilter(config.getProdutoExp()));
        }

        return sb.toString();
    }

    /**
     * DESCMAX is normalised to zero when null, while the other numeric fields are copied as they
     * are. Context prices exclude the default table. The default table, if one is present in the
     * list, sets the product's base price instead, computed with no local or control.
     */
    private static ProdutoDto getProdutoFromVO(DynamicVO vo, List<TabelaPreco> tabelasPreco) throws Exception {
        ProdutoDto produto = new ProdutoDto();
        produto.setCodProd(vo.asBigDecimal("CODPROD"));
        produto.setDescrProd(vo.asString("DESCRPROD"));
        produto.setReferencia(vo.asString("REFERENCIA"));
        produto.setNcm(vo.asString("NCM"));
        produto.setAgrupMin(vo.asBigDecimal("AGRUPMIN"));
        produto.setMarca(vo.asString("MARCA"));
        produto.setCodVol(vo.asString("CODVOL"));
        produto.setTipLancNota(vo.asString("TIPLANCNOTA"));
        produto.setAcresMax(vo.asBigDecimal("ACRESCMAX"));
        produto.setDescMaxFlex(vo.asBigDecimal("DESCMAXFLEX"));
        produto.setLocal(vo.asString("LOCAL"));
        produto.setTitContest(vo.asString("TITCONTEST"));
        produto.setLisContest(vo.asString("LISCONTEST"));
        produto.setTipContest(vo.asString("TIPCONTEST"));
        produto.setDecQtd(vo.asBigDecimal("DECQTD"));
        produto.setDescMax(BigDecimalUtil.getValueOrZero(vo.asBigDecimal("DESCMAX")));
        produto.addPrecosPorContexto(getPrecosProdutoPorContexto(produto.getCodProd(), tabelasPreco));
        produto.addEstoques(getEstoquesProduto(produto.getCodProd()));
        produto.addVolumesAlternativo(getVolumesAlternativoProduto(produto.getCodProd()));
        TabelaPreco tabelaPrecoPadrao = getTabelaPrecoPadrao(tabelasPreco);
        if (tabelaPrecoPadrao != null) {
            produto.setPreco(getPrecoProduto(tabelaPrecoPadrao.getNuTab(), produto.getCodProd()));
        }

        return produto;
    }

    /**
     * Stock comes from the SQL resource PedidoOfflineHelper_queEstoque.sql, bound by CODPROD. A
     * row is kept only when both company and location are present; quantity and control may be
     * null.
     */
    private static List<ProdutoEstoqueDto> getEstoquesProduto(BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc, PedidoOfflineHelper.class, "PedidoOfflineHelper_queEstoque.sql");
            nSql.setNamedParameter("CODPROD", codProd);
            ResultSet resultSet = nSql.executeQuery();
            List<ProdutoEstoqueDto> estoques = new ArrayList();

            while (resultSet.next()) {
                BigDecimal quantidade = resultSet.getBigDecimal("ESTOQUE");
                BigDecimal codEmp = resultSet.getBigDecimal("CODEMP");
                BigDecimal codLocal = resultSet.getBigDecimal("CODLOCAL");
                String controle = resultSet.getString("CONTROLE");
                if (codEmp != null && codLocal != null) {
                    estoques.add(new ProdutoEstoqueDto(quantidade, codEmp, codLocal, controle));
                }
            }

            return estoques;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Reads the product's active alternative units from TGFVOA, with the conversion quantity, the
     * divide/multiply flag and the value multiplier. Rows lacking a unit code or a control are
     * skipped.
     */
    private static List<ProdutoVolumeAlternativoDto> getVolumesAlternativoProduto(BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODVOL, CONTROLE, QUANTIDADE, DIVIDEMULTIPLICA, MULTIPVLR FROM TGFVOA WHERE CODPROD = :CODPROD AND ATIVO = 'S'");
            nSql.setNamedParameter("CODPROD", codProd);
            ResultSet resultSet = nSql.executeQuery();
            List<ProdutoVolumeAlternativoDto> volumesAlternativo = new ArrayList();

            while (resultSet.next()) {
                String codVol = resultSet.getString("CODVOL");
                String controle = resultSet.getString("CONTROLE");
                BigDecimal quantidade = resultSet.getBigDecimal("QUANTIDADE");
                String divideEMultiplica = resultSet.getString("DIVIDEMULTIPLICA");
                BigDecimal multipVlr = resultSet.getBigDecimal("MULTIPVLR");
                if (codVol != null && controle != null) {
                    volumesAlternativo.add(new ProdutoVolumeAlternativoDto(codVol, controle, quantidade, divideEMultiplica, multipVlr));
                }
            }

            return volumesAlternativo;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Base-price shortcut: it passes no location and no stock control to the four-argument
     * overload.
     */
    private static BigDecimal getPrecoProduto(BigDecimal nuTab, BigDecimal codProd) throws Exception {
        return getPrecoProduto(nuTab, codProd, null, null);
    }

    /**
     * Delegates to ComercialUtils.obtemPreco3, always passing null as its fourth argument.
     */
    private static BigDecimal getPrecoProduto(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, String controleEstoque) throws Exception {
        return ComercialUtils.obtemPreco3(nuTab, codProd, codLocal, null, controleEstoque);
    }

    /**
     * Builds one map per non-default table. The map is keyed by the table's reference key (its
     * context identifier) and holds the price under "preco". When pricing by control or by
     * location is enabled, it also holds the list of location/control price exceptions under
     * "excecoes", but only if that list is non-empty. With both flags off, no TGFEXC query runs at
     * all.
     */
    private static List<Map<String, Object>> getPrecosProdutoPorContexto(BigDecimal codProd, List<TabelaPreco> tabelasPreco) throws Exception {
        List<Map<String, Object>> precosPorContexto = new ArrayList();
        boolean usaPrecoPorControle = PedidoOfflineUtils.getParamPrecoPorControle();
        boolean usaPrecoPorLocal = PedidoOfflineUtils.getParamPrecoPorLocal();
        Iterator iterator = tabelasPreco.iterator();

        while (iterator.hasNext()) {
            TabelaPreco tabelaPreco = (TabelaPreco) iterator.next();
            if (!tabelaPreco.isTabelaPadrao()) {
                Map<String, Object> preco = new HashMap();
                // The key and value come from the table's context, so tables loaded without any
                // context are handled differently by getTabelasPrecoAtivaComContexto.
                preco.put(tabelaPreco.getReferenceKey(), tabelaPreco.getReferenceValue());
                preco.put("preco", getPrecoProduto(tabelaPreco.getNuTab(), codProd));
                if (usaPrecoPorControle || usaPrecoPorLocal) {
                    List<Map<String, Object>> excecoes = getExcecoesPrecoProduto(tabelaPreco.getNuTab(), codProd);
                    if (!excecoes.isEmpty()) {
                        preco.put("excecoes", excecoes);
                    }
                }

                precosPorContexto.add(preco);
            }
        }

        return precosPorContexto;
    }

    /**
     * Reads the TGFEXC exception rows for one table and product, and prices each with its own
     * location and control. The combined key "localControle" is the location code, a comma, then
     * the control; for example, location 3 and control "A" give "3,A". Rows with a null location
     * or control are ignored.
     */
    private static List<Map<String, Object>> getExcecoesPrecoProduto(BigDecimal nuTab, BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODLOCAL, CONTROLE FROM TGFEXC WHERE NUTAB = :NUTAB AND CODPROD = :CODPROD");
            nSql.setNamedParameter("NUTAB", nuTab);
            nSql.setNamedParameter("CODPROD", codProd);
            ResultSet resultSet = nSql.executeQuery();
            List<Map<String, Object>> excecoes = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codLocal = resultSet.getBigDecimal("CODLOCAL");
                String controle = resultSet.getString("CONTROLE");
                if (codLocal != null && controle != null) {
                    Map<String, Object> excecao = new HashMap();
                    excecao.put("localControle", codLocal + "," + controle);
                    excecao.put("preco", getPrecoProduto(nuTab, codProd, codLocal, controle));
                    excecoes.add(excecao);
                }
            }

            return excecoes;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns the first table flagged as default, or null when the list has none. In that case
     * getProdutoFromVO leaves the product's base price unset.
     */
    private static TabelaPreco getTabelaPrecoPadrao(List<TabelaPreco> tabelasPreco) {
        Iterator iterator = tabelasPreco.iterator();

        while (iterator.hasNext()) {
            TabelaPreco tabelaPreco = (TabelaPreco) iterator.next();
            if (tabelaPreco.isTabelaPadrao()) {
                return tabelaPreco;
            }
        }

        return null;
    }

    /**
     * Loads the active tables from the PedidoOfflineHelper_queTabelasPrecoByNutab.sql resource,
     * without any context yet. Rows missing NUTAB or CODTAB are skipped.
     */
    private static List<TabelaPreco> getTabelasPrecoAtivaSemContexto() throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc, PedidoOfflineHelper.class, "PedidoOfflineHelper_queTabelasPrecoByNutab.sql");
            ResultSet resultSet = nSql.executeQuery();
            List<TabelaPreco> tabelasPreco = new ArrayList();

            while (resultSet.next()) {
                BigDecimal nuTab = resultSet.getBigDecimal("NUTAB");
                BigDecimal codTab = resultSet.getBigDecimal("CODTAB");
                if (nuTab != null && codTab != null) {
                    tabelasPreco.add(new TabelaPreco(nuTab, codTab));
                }
            }

            return tabelasPreco;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The default table passes through unchanged. Every other table is kept only when at least one
     * context links it to a company or to the configured table type. When company pricing is on, a
     * clone receives the company contexts and is listed separately. The original object then
     * receives the type contexts, so one table can appear twice, with disjoint contexts. A
     * tipoTabelaPreco of 0 disables type contexts.
     */
    private static List<TabelaPreco> getTabelasPrecoAtivaComContexto() throws Exception {
        List<TabelaPreco> tabelasPrecoSemContexto = getTabelasPrecoAtivaSemContexto();
        List<TabelaPreco> tabelasPrecoComContexto = new ArrayList();
        boolean usaTabelaPrecoPorEmpresa = PedidoOfflineUtils.getParamUsaTabelaPrecoPorEmpresa();
        int tipoTabelaPreco = PedidoOfflineUtils.getParamTipoTabelaPreco();
        Iterator iterator = tabelasPrecoSemContexto.iterator();

        while (iterator.hasNext()) {
            TabelaPreco tabelaPrecoSemContexto = (TabelaPreco) iterator.next();
            // A tabela padrão entra sem contexto; as demais só entram se tiverem algum contexto
            if (tabelaPrecoSemContexto.isTabelaPadrao()) {
                tabelasPrecoComContexto.add(tabelaPrecoSemContexto);
            } else {
                if (usaTabelaPrecoPorEmpresa) {
                    List<ContextoTabelaPreco> contextosTabelaPorEmpresa = getContextosTabelaPrecoPorEmpresa(tabelaPrecoSemContexto.getCodTab());
                    if (!contextosTabelaPorEmpresa.isEmpty()) {
                        // Cloning keeps the company contexts off the original object, which may be
                        // extended below with type contexts.
                        TabelaPreco tabelaPrecoClone = tabelaPrecoSemContexto.clone();
                        tabelaPrecoClone.addContextos(contextosTabelaPorEmpresa);
                        tabelasPrecoComContexto.add(tabelaPrecoClone);
                    }
                }

                if (tipoTabelaPreco != 0) {
                    List<ContextoTabelaPreco> contextos = getContextosTabelaPrecoPorTipo(tipoTabelaPreco, tabelaPrecoSemContexto.getCodTab());
                    if (!contextos.isEmpty()) {
                        tabelaPrecoSemContexto.addContextos(contextos);
                        tabelasPrecoComContexto.add(tabelaPrecoSemContexto);
                    }
                }
            }
        }

        return tabelasPrecoComContexto;
    }

    /**
     * Maps the TIPTABPRECOS parameter to a context loader. Codes 1 and 2 both read regions. Codes
     * 3 and 1001 both read partner profiles. Code 8 combines partner and payment-type/seller
     * contexts. Codes 9 and 1000 are rejected with dedicated errors (COM_E00850, COM_E00849). Any
     * other value throws COM_E00851, so a misconfigured parameter fails the whole product listing.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipo(int tipoTabelaPreco, BigDecimal codTab) throws Exception {
        switch (tipoTabelaPreco) {
            case 1:
                return getContextosTabelaPrecoPorTipoRegiao(codTab);
            case 2:
                return getContextosTabelaPrecoPorTipoRegiao(codTab);
            case 3:
            case 1001:
                return getContextosTabelaPrecoPorTipoPerfilParceiro(codTab);
            case 4:
                return getContextosTabelaPrecoPorTipoParceiro(codTab);
            case 5:
                return getContextosTabelaPrecoPorTipoNegociacao(codTab);
            case 6:
                return getContextosTabelaPrecoPorTipoLocal(codTab);
            case 7:
                return getContextosTabelaPrecoPorTipoNegociacaoVendedor(codTab);
            case 8:
                return getContextosTabelaPrecoPorParceiroTipoNegociacaoVendedor(codTab);
            case 9:
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00850", new IllegalArgumentException("O tipo de tabela 'PARCEIRO_EMPRESA' não é suportado para pedidos offline. Configure o parâmetro 'TIPTABPRECOS' para outro valor."));
            case 1000:
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00849", new IllegalArgumentException("Tipo de tabela por 'REGIAO' não é suportado para pedidos offline. Configure o parâmetro 'TIPTABPRECOS' para 'REGIAO_PARCEIRO' ou 'REGIAO_VENDEDOR'."));
            default:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00851", new IllegalArgumentException("Tipo de tabela de preço desconhecido, altere o parâmetro 'TIPTABPRECOS' para um valor valido."));
        }
    }

    /**
     * Lists the companies (TGFEMP) whose CODTAB points to this table, as company contexts; null
     * codes are skipped.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorEmpresa(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODEMP FROM TGFEMP WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codEmp = resultSet.getBigDecimal("CODEMP");
                if (codEmp != null) {
                    contextos.add(new ContextoTabelaPorEmpresa(codEmp));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists the regions (TSIREG) bound to the table, wrapping each as a
     * ContextoTabelaPorTipoRegiaoVendedor context.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoRegiao(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODREG FROM TSIREG WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codReg = resultSet.getBigDecimal("CODREG");
                if (codReg != null) {
                    contextos.add(new ContextoTabelaPorTipoRegiaoVendedor(codReg));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists the partner profiles (TGFTPP) bound to the table.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoPerfilParceiro(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODTIPPARC FROM TGFTPP WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codTipParc = resultSet.getBigDecimal("CODTIPPARC");
                if (codTipParc != null) {
                    contextos.add(new ContextoTabelaPorTipoPerfilParceiro(codTipParc));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists the individual partners (TGFPAR) whose CODTAB is this table, as partner-type contexts.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoParceiro(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODPARC FROM TGFPAR WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codParc = resultSet.getBigDecimal("CODPARC");
                if (codParc != null) {
                    contextos.add(new ContextoTabelaPorTipoParceiro(codParc));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Uses DISTINCT because TGFTPV can hold several rows per payment type for the same table; each
     * type becomes one context.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoNegociacao(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFTPV WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codTipVenda = resultSet.getBigDecimal("CODTIPVENDA");
                if (codTipVenda != null) {
                    contextos.add(new ContextoTabelaPorTipoNegociacao(codTipVenda));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoLocal(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODLOCAL FROM TGFLOC WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codLocal = resultSet.getBigDecimal("CODLOCAL");
                if (codLocal != null) {
                    contextos.add(new ContextoTabelaPorTipoLocal(codLocal));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Each TGFNPV row yields a context for one payment-type and seller pair. Rows where either
     * code is null are dropped.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoNegociacaoVendedor(BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT CODTIPVENDA, CODVEND FROM TGFNPV WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);
            ResultSet resultSet = nSql.executeQuery();
            List<ContextoTabelaPreco> contextos = new ArrayList();

            while (resultSet.next()) {
                BigDecimal codTipVenda = resultSet.getBigDecimal("CODTIPVENDA");
                BigDecimal codVend = resultSet.getBigDecimal("CODVEND");
                if (codTipVenda != null && codVend != null) {
                    contextos.add(new ContextoTabelaPorTipoNegociacaoVendedor(codTipVenda, codVend));
                }
            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Concatenates two independent lookups, partner contexts first, then payment-type/seller
     * contexts. The result is non-empty if either source has rows.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorParceiroTipoNegociacaoVendedor(BigDecimal codTab) throws Exception {
        List<ContextoTabelaPreco> contextos = new ArrayList();
        contextos.addAll(getContextosTabelaPrecoPorTipoParceiro(codTab));
        contextos.addAll(getContextosTabelaPrecoPorTipoNegociacaoVendedor(codTab));
        return contextos;
    }

    /**
     * Maps a TipoNegociacao row to its DTO. TAXAJURO defaults to zero and the installments are
     * loaded eagerly. The rate fields combine TIPTAXA and TIPJURO. For example, "E" with "O" gives
     * DESCONTO applied as PERCENTUAL_DESCONTO, while "U" with "O" gives ACRESCIMO as
     * VALOR_JURO_DESTACADO. Either with "I" applies the rate to VALOR_UNITARIO. If the rate type
     * is unknown, neither field is set. If only the interest type is unknown, the application is
     * left unset.
     */
    private static TipoNegociacaoDto getTipoNegociacaoFromVO(DynamicVO vo, BigDecimal contaPadraoFinanceiro, BigDecimal codContaPadrao) throws Exception {
        TipoNegociacaoDto tipoNegociacao = new TipoNegociacaoDto();
        tipoNegociacao.setCodTipVenda(vo.asBigDecimal("CODTIPVENDA"));
        tipoNegociacao.setDhAlter(vo.asTimestamp("DHALTER"));
        tipoNegociacao.setDescrTipVenda(vo.asString("DESCRTIPVENDA"));
        tipoNegociacao.setFixaVencimento(vo.asBoolean("FIXAVENC"));
        tipoNegociacao.setTaxa(BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TAXAJURO")));
        tipoNegociacao.setTruncVlrParcelas(vo.asBoolean("TRUNCPARCELA"));
        tipoNegociacao.setDescontoMaximo(vo.asBigDecimal("DESCMAX"));
        tipoNegociacao.setBaseVencimento(getBaseVencimentoNegociacao(vo.asInt("BASEPRAZO")));
        tipoNegociacao.setSubTipo(getSubTipoNegociacao(vo.asString("SUBTIPOVENDA")));
        tipoNegociacao.addParcelas(getParcelasTipoNegociacao(vo.asBigDecimal("CODTIPVENDA"), contaPadraoFinanceiro, codContaPadrao));
        TipoTaxa tipTaxa = getTipoTaxaNegociacao(vo.asString("TIPTAXA"));
        TipoJuro tipJuro = getTipoJuroNegociacao(vo.asString("TIPJURO"));
        if (tipTaxa != null) {
            switch(tipTaxa) {
                case DESCONTO:
                    tipoNegociacao.setTipoTaxa("DESCONTO");
                    if (tipJuro != null) {
                        switch(tipJuro) {
                            case INCLUIR_PRECO_PRODUTO:
                                tipoNegociacao.setAplicacaoTaxa("VALOR_UNITARIO");
                                break;
                            case DESTACAR_NOTA_FISCAL:
                                tipoNegociacao.setAplicacaoTaxa("PERCENTUAL_DESCONTO");
                        }
                    }
                    break;
                case JURO_TAXA_UNICA:
                    tipoNegociacao.setTipoTaxa("ACRESCIMO");
                    if (tipJuro != null) {
                        switch(tipJuro) {
                            case INCLUIR_PRECO_PRODUTO:
                                tipoNegociacao.setAplicacaoTaxa("VALOR_UNITARIO");
                                break;
                            case DESTACAR_NOTA_FISCAL:
                                tipoNegociacao.setAplicacaoTaxa("VALOR_JURO_DESTACADO");
                        }
                    }
            }
        }

        return tipoNegociacao;
    }

    /**
     * A null or zero default account returns ZERO, which later disables the installment account
     * fallback. Otherwise, the account is looked up by primary key in ContaBancaria and its CODBCO
     * is returned. A missing account raises COM_E00852, with the identifier formatted without
     * decimals.
     */
    private static BigDecimal getCodContaPadrao(BigDecimal contaPadraoFinanceiro) throws Exception {
        if (BigDecimalUtil.getValueOrZero(contaPadraoFinanceiro).signum() == 0) {
            return BigDecimal.ZERO;
        } else {
            try {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                DynamicVO dynamicVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", contaPadraoFinanceiro);
                return dynamicVO.asBigDecimal("CODBCO");
            } catch (FinderException e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00852", new Exception(String.format("Não foi localizado uma conta com o identificador %.0f.", contaPadraoFinanceiro)));
            }
        }
    }

    /**
     * Loads the installments of one payment type, ordered by term and then by company and partner
     * scope. Null entries in the finder result are skipped. This opens its own JdbcWrapper and
     * closes it in the finally block.
     */
    private static List<TipoNegociacaoParcelaDto> getParcelasTipoNegociacao(BigDecimal codTipVenda, BigDecimal contaPadraoFinanceiro, BigDecimal codContaPadrao) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            FinderWrapper finderWrapper = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", codTipVenda);
            finderWrapper.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
            Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            List<TipoNegociacaoParcelaDto> parcelas = new ArrayList();
            Iterator iterator = dynamicVOs.iterator();

            while (iterator.hasNext()) {
                DynamicVO dynamicVO = (DynamicVO) iterator.next();
                if (dynamicVO != null) {
                    TipoNegociacaoParcelaDto parcela = getTipoNegociacaoParcelaFromVO(dynamicVO, contaPadraoFinanceiro, codContaPadrao);
                    parcelas.add(parcela);
                }
            }

            return parcelas;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * CODEMP is copied only when TIPOEMP is "C", and CODPARC only when TIPOPAR is "C", and the
     * value is not zero.
     */
    private static TipoNegociacaoParcelaDto getTipoNegociacaoParcelaFromVO(DynamicVO vo, BigDecimal contaPadraoFinanceiro, BigDecimal codContaPadrao) throws Exception {
        TipoNegociacaoParcelaDto parcela = new TipoNegociacaoParcelaDto();
        // BASEPRAZO is mapped per installment with the same translation as the payment type
        // itself, where -1 means "use the payment type's base".
        parcela.setSequencia(vo.asBigDecimal("SEQUENCIA"));
        parcela.setPrazo(vo.asBigDecimal("PRAZO"));
        parcela.setPercentual(vo.asBigDecimal("PERCENTUAL"));
        parcela.setBaseVencimento(getBaseVencimentoNegociacao(vo.asInt("BASEPRAZO")));
        parcela.setCodNat(vo.asBigDecimal("CODNATPAD"));
        parcela.setCodCenCus(vo.asBigDecimal("CODCENCUSPAD"));
        parcela.setCodProj(vo.asBigDecimal("CODPROJPAD"));
        parcela.setCodTipTit(vo.asBigDecimal("CODTIPTITPAD"));
        parcela.setCodBco(vo.asBigDecimal("CODBCOPAD"));
        parcela.setCodCtaBco(vo.asBigDecimal("CODCTABCOINT"));
        parcela.setOpcaoDigitacao(getOpcaoDigitacaoParcelas(vo.asString("DIGVENDA")));
        // asInt is used so that a null code reads as zero and is therefore not copied.
        if ("C".equals(vo.asString("TIPOEMP")) && vo.asInt("CODEMP") != 0) {
            parcela.setCodEmp(vo.asBigDecimal("CODEMP"));
        }

        if ("C".equals(vo.asString("TIPOPAR")) && vo.asInt("CODPARC") != 0) {
            parcela.setCodParc(vo.asBigDecimal("CODPARC"));
        }

        // Sem conta na parcela, usa a conta padrão do financeiro
        if (BigDecimalUtil.getValueOrZero(parcela.getCodCtaBco()).intValue() == 0 && BigDecimalUtil.getValueOrZero(contaPadraoFinanceiro).intValue() != 0) {
            parcela.setCodCtaBco(contaPadraoFinanceiro);
            parcela.setCodBco(codContaPadrao);
        }

        // This must run after the fallback above, so the boleto fee is read from whichever account
        // the installment finally uses.
        addTaxaBoletoDaContaBancaria(parcela);
        return parcela;
    }

    /**
     * Looks up the installment's account, with null treated as zero. A missing account is
     * tolerated and simply adds no fee. The minimum boleto value and the fee are copied only when
     * the parameter com.taxa.boleta.total.nota is false and the account's TAXA is positive;
     * otherwise both stay unset.
     */
    private static void addTaxaBoletoDaContaBancaria(TipoNegociacaoParcelaDto parcela) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO contaBancariaVO = null;

        try {
            contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{BigDecimalUtil.getValueOrZero(parcela.getCodCtaBco())});
        } catch (FinderException ignored) {
        }

        boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
        if (!taxaNota && contaBancariaVO != null && contaBancariaVO.asDouble("TAXA") > 0.0D) {
            parcela.setVlrMinBoleta(contaBancariaVO.asBigDecimal("VLRMINBOLETA"));
            parcela.setVlrTaxaBoleta(contaBancariaVO.asBigDecimal("TAXA"));
        }

    }

    /**
     * Translates the DIGVENDA codes "0" to "5" into input options. Any other value, including null
     * or blank, yields null, so the DTO carries no option.
     */
    private static OpcaoDigitacao getOpcaoDigitacaoParcelas(String digitacao) {
        if (digitacao != null) {
            if ("0".equals(digitacao)) {
                return OpcaoDigitacao.NAO_DIGITA;
            }

            if ("1".equals(digitacao)) {
                return OpcaoDigitacao.DIGITA_DATA_VALOR;
            }

            if ("2".equals(digitacao)) {
                return OpcaoDigitacao.DIGITA_DATA;
            }

            if ("3".equals(digitacao)) {
                return OpcaoDigitacao.DIGITA_PRAZO_VALOR;
            }

            if ("4".equals(digitacao)) {
                return OpcaoDigitacao.DIGITA_PRAZO;
            }

            if ("5".equals(digitacao)) {
                return OpcaoDigitacao.DIGITA_VALOR;
            }
        }

        return null;
    }

    /**
     * Only "E" (discount) and "U" (single-rate interest) are recognised. Other codes return null,
     * and getTipoNegociacaoFromVO then sets no rate type.
     */
    private static TipoTaxa getTipoTaxaNegociacao(String tipoTaxa) {
        if (tipoTaxa != null) {
            if ("E".equals(tipoTaxa)) {
                return TipoTaxa.DESCONTO;
            }

            if ("U".equals(tipoTaxa)) {
                return TipoTaxa.JURO_TAXA_UNICA;
            }
        }

        return null;
    }

    /**
     * Only "I" (add to product price) and "O" (show on invoice) are recognised; anything else
     * returns null.
     */
    private static TipoJuro getTipoJuroNegociacao(String tipoJuro) {
        if (tipoJuro != null) {
            if ("I".equals(tipoJuro)) {
                return TipoJuro.INCLUIR_PRECO_PRODUTO;
            }

            if ("O".equals(tipoJuro)) {
                return TipoJuro.DESTACAR_NOTA_FISCAL;
            }
        }

        return null;
    }

    /**
     * Any code outside -1 and 1 to 5, including 0 and the value asInt gives for null, falls back
     * to DATA_ATUAL.
     */
    private static BaseVencimento getBaseVencimentoNegociacao(int basePrazo) {
        switch (basePrazo) {
            case -1:
                return BaseVencimento.USA_DO_TIPO_NEGOCIACAO;
            case 1:
                return BaseVencimento.FORA_A_SEMANA;
            case 2:
                return BaseVencimento.FORA_A_DEZENA;
            case 3:
                return BaseVencimento.FORA_A_QUINZENA;
            case 4:
                return BaseVencimento.ULTIMO_DIA_DO_MES;
            case 5:
                return BaseVencimento.QUINZENA_FIM_MES;
            default:
                return BaseVencimento.DATA_ATUAL;
        }
    }

    /**
     * Translates SUBTIPOVENDA codes "1" to "8"; unknown or null codes give a null subtype.
     */
    private static SubTipo getSubTipoNegociacao(String subTipo) {
        if (subTipo != null) {
            if ("1".equals(subTipo)) {
                return SubTipo.A_VISTA;
            }

            if ("2".equals(subTipo)) {
                return SubTipo.A_PRAZO;
            }

            if ("3".equals(subTipo)) {
                return SubTipo.PARCELADA;
            }

            if ("4".equals(subTipo)) {
                return SubTipo.CHEQUE_PRE_DATADO;
            }

            if ("5".equals(subTipo)) {
                return SubTipo.CREDIARIO;
            }

            if ("6".equals(subTipo)) {
                return SubTipo.FINANCEIRA;
            }

            if ("7".equals(subTipo)) {
                return SubTipo.CARTAO_DE_CREDITO;
            }

            if ("8".equals(subTipo)) {
                return SubTipo.CARTAO_DE_DEBITO;
            }
        }

        return null;
    }

    /**
     * A null id selects the configuration flagged PADRAO = 'S' through findOne. Otherwise, the
     * configuration is loaded by primary key. No matching record returns null, and callers such as
     * the criteria builders then apply only their base filter.
     */
    public static ConfigDto getConfig(BigDecimal id) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            JapeWrapper dao = JapeFactory.dao("ConfiguracaoPedidoOffline");
            DynamicVO vo;
            if (id == null) {
                vo = dao.findOne("this.PADRAO = 'S'");
            } else {
                vo = (DynamicVO)dao.findByPK(new Object[]{id});
            }

            if (vo == null) {
                return null;
            } else {
                return getConfigFromVO(vo);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The table-price settings come from global parameters rather than from the configuration
     * record, so every configuration reports the same values. The related PedidoOfflineModelo rows
     * become template-order DTOs.
     */
    private static ConfigDto getConfigFromVO(DynamicVO vo) throws Exception {
        ConfigDto config = new ConfigDto();
        config.setCodConfig(vo.asBigDecimal("CODCONFIG"));
        config.setDescrConfig(vo.asString("DESCRCONFIG"));
        config.setCodEmp(vo.asBigDecimal("CODEMP"));
        config.setPadrao(vo.asBoolean("PADRAO"));
        config.setCapturaGeo(vo.asBoolean("CAPTURAGEO"));
        config.setFotoProduto(vo.asBoolean("FOTOPRODUTO"));
        config.setParceiroExp(vo.asString("PARCEIROEXP"));
        config.setProdutoExp(vo.asString("PRODUTOEXP"));
        config.setTipoNegociacaoExp(vo.asString("TIPONEGOCIACAOEXP"));
        config.setUsaTabelaPrecoPorEmpresa(PedidoOfflineUtils.getParamUsaTabelaPrecoPorEmpresa());
        config.setTipoTabelaPreco(PedidoOfflineUtils.getParamTipoTabelaPreco());
        Collection<DynamicVO> dynamicVOs = vo.asCollection("PedidoOfflineModelo");
        List<PedidoModeloDto> pedidosModelo = new ArrayList();
        if (!dynamicVOs.isEmpty()) {
            Iterator iterator = dynamicVOs.iterator();

            while(iterator.hasNext()) {
                DynamicVO dynamicVO = (DynamicVO)iterator.next();
                PedidoModeloDto pedidoModelo = getPedidoModeloFromVO(dynamicVO);
                if (pedidoModelo != null) {
                    pedidosModelo.add(pedidoModelo);
                }
            }
        }

        config.addPedidosModelo(pedidosModelo);
        return config;
    }

    private static PedidoModeloDto getPedidoModeloFromVO(DynamicVO vo) throws Exception {
        PedidoModeloDto pedidoModelo = new PedidoModeloDto();
        pedidoModelo.setNuNota(vo.asBigDecimal("NUNOTA"));
        pedidoModelo.setDescrNota(vo.asString("DESCRNOTA"));
        pedidoModelo.setPadrao(vo.asBoolean("PADRAO"));
        return pedidoModelo;
    }

    /**
     * Returns the NUNOTA of the first TSIPOM row flagged as default for the configuration, or null
     * when there is none.
     */
    private static BigDecimal getPedidoModeloFromConfig(BigDecimal codConfig) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql("SELECT NUNOTA FROM TSIPOM WHERE CODCONFIG = :CODCONFIG AND PADRAO = 'S'");
            nSql.setNamedParameter("CODCONFIG", codConfig);
            ResultSet resultSet = nSql.executeQuery();
            return !resultSet.next() ? null : resultSet.getBigDecimal("NUNOTA");
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Resolves the template order in this order of priority: the configuration's default template,
     * then the NUNOTA_MODELO element of the header XML. If neither yields a number, COM_E00704 is
     * raised, with a message tailored to whether codConfig was sent. A number that does not match
     * an existing CabecalhoNota also raises COM_E00704.
     */
    private static DynamicVO getPedidoModelo(BigDecimal codConfig, Element cabecalhoElem) throws Exception {
        BigDecimal nunotaModelo = null;
        if (codConfig != null) {
            nunotaModelo = getPedidoModeloFromConfig(codConfig);
        }

        if (nunotaModelo == null) {
            nunotaModelo = XMLUtils.getContentAsBigDecimal(cabecalhoElem.getChild("NUNOTA_MODELO"));
            if (nunotaModelo == null) {
                StringBuilder msg = new StringBuilder();
                if (codConfig != null) {
                    msg.append("Não encontramos um pedido modelo na configuração [").append(codConfig).append("] informada no campo codConfig da sua requisição. Solicite ao responsável a criação de um pedido modelo na tela Configuração de Pedido Offline.");
                } else {
                    msg.append("Ao inserir um novo pedido você deve informar o campo pedido.cabecalho.NUNOTA_MODELO em sua requisição. O valor desse campo NUNOTA_MODELO deve representar um pedido modelo previamente cadastrado na Central de Vendas.");
                }

                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00704", new IllegalArgumentException(msg.toString()));
            }
        }

        DynamicVO pedidoModeloVO = getPedidoAsVO(nunotaModelo);
        if (pedidoModeloVO == null) {
            StringBuilder msg = new StringBuilder();
            msg.append("Não encontramos o pedido modelo de número [").append(nunotaModelo).append("].");
            if (codConfig != null) {
                msg.append(" Acesse a configuração [").append(codConfig).append("], na tela Configuração de Pedido Offline, e informe um pedido modelo padrão válido.");
            } else {
                msg.append(" Informe um valor válido no campo pedido.cabecalho.NUNOTA_MODELO ao inserir um novo pedido.");
            }

            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00704", new IllegalArgumentException(msg.toString()));
        } else {
            return pedidoModeloVO;
        }
    }

    /**
     * Returns null instead of throwing when no note has that key, so the caller can report a
     * tailored message.
     */
    private static DynamicVO getPedidoAsVO(BigDecimal nunota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = null;

        try {
            cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
        } catch (FinderException ignored) {
        }

        return cabVO;
    }

    /**
     * A header without NUNOTA is treated as a new order, built from a template. A header with
     * NUNOTA is treated as an edit. The header must be persisted first, because its rules produce
     * the NUNOTA that the items and the financial entries need. The financeiros element is
     * optional; when present, it regenerates the financial entries.
     */
    public static BigDecimal incluirAlterarPedido(Element pedidoElem, BigDecimal codConfig, ServiceContext ctx) throws Exception {
        Element cabecalhoElem = XMLUtils.getRequiredChild(pedidoElem, "cabecalho");
        // This is read before any processing. An absent inicializaProdutos element means true.
        boolean inicializaProduto = isInicializaProdutosModeOn(cabecalhoElem);
        PrePersistEntityState pseCabEntity = null;
        BigDecimal nunota = XMLUtils.getContentAsBigDecimal(cabecalhoElem.getChild("NUNOTA"));
        if (nunota == null) {
            DynamicVO pedidoModeloVO = getPedidoModelo(codConfig, cabecalhoElem);
            pseCabEntity = createPrePersistEntityStateForNewCab(cabecalhoElem, pedidoModeloVO);
        } else {
            pseCabEntity = createPrePersistEntityStateForEditCab(cabecalhoElem);
        }

        CACHelper cacHelper = new CACHelper();
        BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(ctx, pseCabEntity);
        // Reads the NUNOTA from the persisted entity rather than from the XML, so new orders get
        // their generated key.
        nunota = ((DynamicVO)bRegrasCab.getState().getEntity().getValueObject()).asBigDecimal("NUNOTA");
        Element itensElem = XMLUtils.getRequiredChild(pedidoElem, "itens");
        addRequiredFieldsIfNotExists(itensElem, nunota);
        cacHelper.incluirAlterarItem(nunota, ctx, itensElem, inicializaProduto);
        Element financeirosElem = pedidoElem.getChild("financeiros");
        if (financeirosElem != null) {
            gerarFinanceiros(nunota, financeirosElem);
        }

        return nunota;
    }

    /**
     * Deletes the note's existing financial entries first, so a resend replaces them instead of
     * duplicating them. Header-derived fields are set before the XML is applied, so XML values
     * override them. NUNOTA and CODUSU are set afterwards, so the XML cannot override them. Three
     * financeiro elements give SEQUENCIA 1, 2, 3 and DESDOBRAMENTO "0", "1", "2".
     */
    private static void gerarFinanceiros(BigDecimal nunota, Element financeirosElem) throws Exception {
        CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
        centralFinanceiro.excluiFinanceiro(nunota);
        AuthenticationInfo auth = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
        BigDecimal codUsuLogado = auth.getUserID();
        boolean usarCrPrjNatDaNota = MGECoreParameter.getParameterAsBoolean("com.usa.cr.prj.nat.nota");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
        EntityDAO financeiroDAO = dwfEntityFacade.getDAOInstance("Financeiro");
        int financeiroIndex = 0;
        Iterator iterator = financeirosElem.getChildren("financeiro").iterator();

        while(iterator.hasNext()) {
            Object obj = iterator.next();
            Element financeiroElem = (Element)obj;
            DynamicVO financeiroVO = (DynamicVO) financeiroDAO.getDefaultValueObjectInstance();
            financeiroVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
            financeiroVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
            financeiroVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
            financeiroVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));
            // The entry is a provision ("S") only when the header's operation type has TIPATUALFIN
            // "P".
            financeiroVO.setProperty("PROVISAO", "P".equals(cabVO.asString("TipoOperacao.TIPATUALFIN")) ? "S" : "N");
            financeiroVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
            financeiroVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
            financeiroVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
            financeiroVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
            financeiroVO.setProperty("DHMOV", TimeUtils.getNow());
            financeiroVO.setProperty("SEQUENCIA", new BigDecimal(financeiroIndex + 1));
            financeiroVO.setProperty("DESDOBRAMENTO", String.valueOf(financeiroIndex));
            financeiroVO.setProperty("RECDESP", new BigDecimal(1));
            financeiroVO.setProperty("ORIGEM", "E");
            ValueObjectManager.getSingleton().updateValueObject(financeiroVO, financeiroElem, financeiroDAO);
            financeiroVO.setProperty("NUNOTA", nunota);
            financeiroVO.setProperty("CODUSU", codUsuLogado);
            // When com.usa.cr.prj.nat.nota is on, cost center, nature and project are always
            // copied from the note, replacing any XML values.
            if (usarCrPrjNatDaNota) {
                financeiroVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
                financeiroVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
                financeiroVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
            } else {
                // Centro de resultado: financeiro, depois vendedor, usuário e por fim a nota
                BigDecimal codCenCus = financeiroVO.asBigDecimalOrZero("CODCENCUS");
                if (codCenCus.intValue() == 0) {
                    codCenCus = cabVO.asBigDecimalOrZero("Vendedor.CODCENCUSPAD");
                }

                if (codCenCus.intValue() == 0) {
                    codCenCus = cabVO.asBigDecimalOrZero("Usuario.CODCENCUSPAD");
                }

                if (codCenCus.intValue() == 0) {
                    codCenCus = cabVO.asBigDecimal("CODCENCUS");
                }

                financeiroVO.setProperty("CODCENCUS", codCenCus);
                // Nature and project fall back to the note only when the XML left them null or
                // zero.
                if (financeiroVO.asInt("CODNAT") == 0) {
                    financeiroVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
                }

                if (financeiroVO.asInt("CODPROJ") == 0) {
                    financeiroVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
                }
            }

            dwfEntityFacade.createEntity("Financeiro", (EntityVO)financeiroVO);
            ++financeiroIndex;
        }

    }

    /**
     * Items that already have SEQUENCIA are treated as edits and receive the real NUNOTA. New
     * items receive an empty NUNOTA element instead. A NUNOTA sent by the client is never
     * replaced. Missing PERCDESC and VLRDESC elements default to zero.
     */
    private static void addRequiredFieldsIfNotExists(Element itensElem, BigDecimal nunota) {
        Iterator iterator = itensElem.getChildren("item").iterator();

        while(iterator.hasNext()) {
            Object obj = iterator.next();
            Element itemElem = (Element)obj;
            if (itemElem.getChild("NUNOTA") == null) {
                boolean isEdition = itemElem.getChild("SEQUENCIA") != null;
                if (isEdition) {
                    XMLUtils.addContentElement(itemElem, "NUNOTA", nunota);
                } else {
                    itemElem.addContent(new Element("NUNOTA"));
                }
            }

            if (itemElem.getChild("PERCDESC") == null) {
                XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
            }

            if (itemElem.getChild("VLRDESC") == null) {
                XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
            }
        }

    }

    /**
     * The products are initialised unless the header explicitly sends a false inicializaProdutos
     * element.
     */
    private static boolean isInicializaProdutosModeOn(Element cabecalhoElem) throws Exception {
        Element inicializaProdutosElem = cabecalhoElem.getChild("inicializaProdutos");
        return inicializaProdutosElem == null ? true : XMLUtils.getContentAsBoolean(inicializaProdutosElem);
    }

    private static PrePersistEntityState createPrePersistEntityStateForNewCab(Element cabecalhoElem, DynamicVO pedidoModeloVO) throws Exception {
        return buildPrePersistStateWithPedidoModelo(cabecalhoElem, pedidoModeloVO);
    }

    private static PrePersistEntityState createPrePersistEntityStateForEditCab(Element cabecalhoElem) throws Exception {
        return CACHelper.buildPrePersistState(cabecalhoElem, "CabecalhoNota");
    }

    /**
     * The XML header is applied over the cloned template, so any field it sends wins over the
     * template value. The original XML element is attached as the "source" property of the
     * pre-persist state.
     */
    private static PrePersistEntityState buildPrePersistStateWithPedidoModelo(Element cabElem, DynamicVO pedidoModeloVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // O novo cabeçalho parte de uma cópia do pedido modelo sem os campos de identificação
        DynamicVO newCabVO = pedidoModeloVO.buildClone();
        newCabVO.setPrimaryKey(null);
        newCabVO.setProperty("NUNOTA", null);
        newCabVO.setProperty("NUMNOTA", null);
        newCabVO.setProperty("DHTIPOPER", null);
        newCabVO.setProperty("DHTIPVENDA", null);
        ValueObjectManager.getSingleton().updateValueObject(newCabVO, cabElem, cabDAO);
        PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newCabVO, null, null);
        cabState.addProperty("source", cabElem);
        return cabState;
    }

    /**
     * Returns a page of promotional discounts. The total is counted with the criteria alone. Rows
     * are then kept in memory only when TIPGRUPO is "T" and TIPGRUPOPROD is "P", so a page can
     * hold fewer rows than the page size, and fewer than the total implies.
     */
    public static Page<DescontosDto> getDescontosPromocionais(Integer number, Integer size) throws Exception {
        number = PedidoOfflineUtils.normalizePageNumber(number);
        size = PedidoOfflineUtils.normalizePageSize(size);
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
            pagination.setPage(number);
            pagination.setPageSize(size);
            String criteriaExpression = getCriteriaExpressionDescontos();
            FinderWrapper finderWrapper = new FinderWrapper("Desconto", criteriaExpression);
            finderWrapper.setPagination(pagination);
            finderWrapper.setMaxResults(-1);
            long total = getTotalLinhasEntidade("Desconto", criteriaExpression);
            Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            List<DescontosDto> descontos = new ArrayList();
            Iterator iterator = dynamicVOs.iterator();

            // The inner do-while skips rows whose TIPGRUPO is not "T". The method returns the page
            // once the iterator is exhausted.
            while(true) {
                DynamicVO dynamicVO;
                do {
                    if (!iterator.hasNext()) {
                        return new Page(descontos, size, number, total);
                    }

                    dynamicVO = (DynamicVO)iterator.next();
                } while(!"T".equals(dynamicVO.asString("TIPGRUPO")));

                if ("P".equals(dynamicVO.asString("TIPGRUPOPROD"))) {
                    DescontosDto desconto = getDescontoFromVO(dynamicVO);
                    if (desconto != null) {
                        descontos.add(desconto);
                    }
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
    }
    /**
     * Keeps discounts whose partner and product group codes equal the fixed literal and whose
     * partner code is non-zero. A null USADESCQTD counts as "N". The remaining conditions keep
     * discounts that started on or before today and end on or after today, comparing dates only.
     */
    private static String getCriteriaExpressionDescontos() {
        StringBuffer sb = new StringBuffer();
        sb.append("this.GRUPODESCPARC = '***************' ");
        sb.append("AND this.GRUPODESCPROD = '***************'");
        sb.append("AND this.CODPARC <> 0 ");
        sb.append("AND NULLVALUE(this.USADESCQTD, 'N') = 'N' ");
        sb.append("AND (diffdays([onlydate(this.DTINICIAL)], [onlydate(dbdate())]) <= 0)");
        sb.append("AND (diffdays([onlydate(this.DTFINAL)], [onlydate(dbdate())]) >= 0)");
        return sb.toString();
    }

    /**
     * The start and end dates are sent as text formatted by TimeUtils.formataYYYYMMDD; the numeric
     * fields are copied as they are.
     */
    private static DescontosDto getDescontoFromVO(DynamicVO vo) {
        DescontosDto descontos = new DescontosDto();
        descontos.setNupromocao(vo.asBigDecimal("NUPROMOCAO"));
        descontos.setCodProd(vo.asBigDecimal("CODPROD"));
        descontos.setCodEmp(vo.asBigDecimal("CODEMP"));
        descontos.setDtInicial(TimeUtils.formataYYYYMMDD(vo.asTimestamp("DTINICIAL")));
        descontos.setDtFinal(TimeUtils.formataYYYYMMDD(vo.asTimestamp("DTFINAL")));
        descontos.setPercentual(vo.asBigDecimal("PERCENTUAL"));
        descontos.setVlrDesc(vo.asBigDecimal("VLRDESC"));
        descontos.setPercDescBonif(vo.asBigDecimal("PERCDESCBONIF"));
        descontos.setVlrVenda(vo.asBigDecimal("VLRVENDA"));
        return descontos;
    }
}
