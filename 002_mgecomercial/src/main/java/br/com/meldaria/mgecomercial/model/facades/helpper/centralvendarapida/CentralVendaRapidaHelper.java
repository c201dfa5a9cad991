/*
 * Serves the quick-sales screen: it lists active companies for a combo, marking the logged-in
 * user's company, and runs a paged product search whose result is written into the service
 * response body. consultarProdutos first reads the request filters into fields, then decides
 * whether token search applies. It then composes SELECT, WHERE, a page-restricting IN clause and
 * ORDER BY from separate builders that all read that shared state. Requested product columns are
 * checked against entity metadata held in a ConfigConsultaProdCentralVR, whose list of consulted
 * fields later decides how each row becomes XML.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class CentralVendaRapidaHelper {
	/**
	 * Used both as the page size handed to Pagination and as the row count above which the
	 * response reports a next page.
	 */
	private static final int DEFAULT_PAGE_SIZE = 24;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbcWrapper;
	private Element filtros;
	private Element criterio;
	private Element produtoFields;
	private Element paginationElement;
	private BigDecimal codUsu;
	private ConfigConsultaProdCentralVR configConsulta;
	private TokenProdutoHelper.TokenProduto tokenProduto;
	private ServiceContext ctx;
	/**
	 * Columns written per product when no requested field was resolved; they match the default
	 * SELECT list in buildProdutoSelect.
	 */
	private String[] camposDefault = { "CODPROD", "DESCRPROD", "USOPROD", "CODVOL", "DECQTD", "DECVLR" };
	/**
	 * Set in consultarProdutos before any SQL builder runs; buildProdutoSelect, buildProdutoWhere
	 * and getOrderBy all branch on it, so they must not be called earlier.
	 */
	private boolean buscaPorToken;

	public CentralVendaRapidaHelper(ServiceContext ctx) throws Exception {
		this.ctx = ctx;
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.jdbcWrapper = dwfFacade.getJdbcWrapper();
		this.codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		this.configConsulta = new ConfigConsultaProdCentralVR(dwfFacade);
	}

	/**
	 * Builds a dpEmpresas element holding every active company under listaEmpresas and, under
	 * empresaUsuario, the one matching the logged-in user's company, left empty when nothing
	 * matches. The active list is fetched once and reused for both parts.
	 */
	public Element getDataProviderToComboEmpresas() throws MGEModelException {
		Element dataProvider = new Element("dpEmpresas");
		Collection<DynamicVO> empresasAtivas = getEmpresasAtivas();

		dataProvider.addContent(getEmpresasJson(empresasAtivas));
		dataProvider.addContent(getEmpresaUsuarioJson(empresasAtivas));
		return dataProvider;
	}

	private Element getEmpresasJson(Collection<DynamicVO> empresasVO) {
		Element empresas = new Element("listaEmpresas");

		for (DynamicVO empresaVO : empresasVO) {
			empresas.addContent(buildEmpresa(empresaVO));
		}
		return empresas;
	}

	private Collection<DynamicVO> getEmpresasAtivas() throws MGEModelException {
		StringBuilder where = new StringBuilder();
		where.append(" ATIVO = 'S' ");
		return searchEmpresasByWrapper(where.toString());
	}

	private Collection<DynamicVO> searchEmpresasByWrapper(String where) throws MGEModelException {
		Collection<DynamicVO> empresas = new ArrayList<DynamicVO>();
		JapeSession.SessionHandle hnd = null;
		try {
			// The Jape session is opened per lookup and closed in finally, so it is released even
			// when the finder fails; failures are passed to MGEModelException.throwMe.
			hnd = JapeSession.open();
			FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro", where);
			empresas = dwfFacade.findByDynamicFinderAsVO(finder);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return empresas;
	}

	private DynamicVO getUsuarioVOLogado() throws MGEModelException {
		DynamicVO usuario = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			usuario = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return usuario;
	}

	private DynamicVO getEmpresaUsuarioLogado(Collection<DynamicVO> empresasAtivas) throws MGEModelException {
		DynamicVO empresaUsuarioVO = null;

		DynamicVO usuarioLogadoVO = getUsuarioVOLogado();

		for (DynamicVO empresaVO : empresasAtivas) {
			// The user's CODEMP is read as zero when null and compared by value with each
			// company's Empresa.CODEMP; the first match wins, and a user that is not found leaves
			// the result null.
			if (usuarioLogadoVO != null && BigDecimalUtil
					.getValue(usuarioLogadoVO.asBigDecimal("CODEMP"), BigDecimal.ZERO).compareTo(empresaVO.asBigDecimal("Empresa.CODEMP")) == 0) {
				empresaUsuarioVO = empresaVO;
				break;
			}
		}

		return empresaUsuarioVO;
	}

	private Element getEmpresaUsuarioJson(Collection<DynamicVO> empresasAtivas) throws MGEModelException {
		Element empresaUsuarioElem = new Element("empresaUsuario");

		DynamicVO empresaUsuarioVO = getEmpresaUsuarioLogado(empresasAtivas);

		if (empresaUsuarioVO != null) {
			empresaUsuarioElem.addContent(buildEmpresa(empresaUsuarioVO));
		}

		return empresaUsuarioElem;
	}

	private Element buildEmpresa(DynamicVO empresaVO) {
		Element empresa = new Element("empresa");
		if (empresaVO != null) {
			XMLUtils.addAttributeElement(empresa, "CODEMP", empresaVO.asBigDecimal("CODEMP"));
			XMLUtils.addAttributeElement(empresa, "DESCR", empresaVO.asString("Empresa.NOMEFANTASIA"));
		}

		return empresa;
	}

	/**
	 * Reads the request filters, then builds and runs the product query and appends a produtos
	 * element and a pagination element to the response body. Both the Jape session and the JDBC
	 * session are closed in finally whatever happens.
	 */
	public void consultarProdutos() throws Exception {
		openRequestBody();

		JapeSession.SessionHandle hnd = null;
		String valorBusca = null;
		if (criterio != null) {
			valorBusca = XMLUtils.getContentChildAsString(criterio, "VALOR");
		}

		try {
			hnd = JapeSession.open();

			tokenProduto = TokenProdutoHelper.getConfigTokenVR();

			// Token search needs a non-blank search value, an active token configuration and a
			// true result from isUsaTokenizacao; otherwise products are filtered only by the base
			// WHERE and sorted by CODPROD.
			buscaPorToken = StringUtils.getEmptyAsNull(valorBusca) != null && tokenProduto != null && tokenProduto.isAtivo()
					&& isUsaTokenizacao();

			final StringBuffer natProd = new StringBuffer();
			natProd.append(buildProdutoSelect(valorBusca));
			natProd.append(buildProdutoWhere(valorBusca));
			// Must come after SELECT and WHERE are in the buffer and before ORDER BY:
			// buildPaginationWhere runs the partial query to fetch the page's product codes and
			// returns an AND ... IN condition restricting the final query to them.
			natProd.append(buildPaginationWhere(natProd));
			natProd.append(" ORDER BY " + getOrderBy());

			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					Element produtos = new Element("produtos");
					NativeSql sqlProduto = new NativeSql(jdbcWrapper);
					sqlProduto.appendSql(natProd.toString());
					try {
						ResultSet rs = sqlProduto.executeQuery();
						int rowsNumber = 0;
						while (rs.next()) {
							// The row count feeds the hasNext flag of the pagination element.
							rowsNumber++;
							produtos.addContent(buildProductElem(rs));
						}
						ctx.getBodyElement().addContent(produtos);
						ctx.getBodyElement().addContent(buildPaginationElem(rowsNumber));

					} catch (Exception e) {
						MGEModelException.throwMe(e);
					} finally {
						NativeSql.releaseResources(sqlProduto);
					}
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void openRequestBody() throws Exception {
		// When there is no filtros child, criterio, produtoFields and paginationElement are left
		// as they were, which is null on a first call.
		filtros = XMLUtils.getChild(ctx.getRequestBody(), "filtros");

		if (filtros != null) {
			criterio = XMLUtils.getChild(filtros, "criterio");
			produtoFields = XMLUtils.getChild(filtros, "produtoFields");
			paginationElement = XMLUtils.getChild(filtros, "pagination");
		}
	}

	private String buildProdutoSelect(String valorBusca) throws Exception {
		String produtoSql = "";
		NativeSql natsql = new NativeSql(jdbcWrapper);

		try {
			String produtoFieldsSql = "";
			// Requested grid fields replace the default column list only when at least one of them
			// resolves to a known column or SQL expression.
			if (produtoFields != null) {
				Collection<String> fieldsFromGrid = XMLUtils.getChildrenContentAsStringCollection(produtoFields, "field");
				produtoFieldsSql = resolverCamposProduto(fieldsFromGrid, "TGFPRO");
			}

			if (StringUtils.isEmpty(produtoFieldsSql)) {
				natsql.appendSql(" SELECT");
				natsql.appendSql(" \t  TGFPRO.CODPROD,");
				natsql.appendSql(" \t  TGFPRO.DESCRPROD,");
				natsql.appendSql(" \t  TGFPRO.USOPROD,");
				natsql.appendSql(" \t  TGFPRO.CODVOL,");
				natsql.appendSql(" \t  TGFPRO.DECQTD,");
				natsql.appendSql(" \t  TGFPRO.DECVLR");
			} else {
				natsql.appendSql(" SELECT").appendSql(produtoFieldsSql);
			}

			if (buscaPorToken) {
				String resourceIDConfigToken = "";
				boolean buscaPorCodProd = true;

				// With token search on, TokenProdutoHelper appends extra select content before
				// FROM, and getOrderBy then sorts by RELEVANCIATOTTOK.
				TokenProdutoHelper.buildRelevanciaToken(natsql, valorBusca, tokenProduto, codUsu, resourceIDConfigToken,
						buscaPorCodProd);

			}

			natsql.appendSql(" FROM ");
			natsql.appendSql("\t  TGFPRO ");

			produtoSql = natsql.getSqlBuf().toString();

		} finally {
			NativeSql.releaseResources(natsql);
		}

		return produtoSql;
	}

	/**
	 * Returns true when the PERCPRODTOKEN value computed from the TGFATTKVR and TGFPRO row counts
	 * is at most 30, so 20 gives true and 45 gives false; an empty product table yields 0 and
	 * therefore true, as does a query returning no row.
	 */
	public boolean isUsaTokenizacao() throws Exception {
		boolean usaTokenizacao = true;
		NativeSql incAtualTok = null;

		try {
			incAtualTok = new NativeSql(jdbcWrapper);
			incAtualTok.appendSql(" SELECT ");
			incAtualTok.appendSql(
					" (CASE WHEN (SELECT COUNT(*) FROM TGFPRO) > 0 THEN (SELECT COUNT(*) FROM TGFATTKVR) / (SELECT COUNT(*) FROM TGFPRO) * 100 ELSE 0 END) AS PERCPRODTOKEN ");
			incAtualTok.appendSql(" FROM DUAL ");

			ResultSet rs = incAtualTok.executeQuery();

			if (rs.next()) {
				usaTokenizacao = rs.getInt("PERCPRODTOKEN") <= 30;
			}
		} finally {
			NativeSql.releaseResources(incAtualTok);
		}

		return usaTokenizacao;
	}

	/**
	 * Turns requested field names into a SELECT column list and records each accepted name in
	 * configConsulta. Calculated fields win over plain ones and are kept only when backed by an
	 * SQL expression; unknown names are dropped. For DESCRPROD plus an unknown name the buffer
	 * holds ", TGFPRO.DESCRPROD", and replaceFirst strips the leading comma.
	 */
	private String resolverCamposProduto(Collection<String> fields, String alias) throws Exception {
		StringBuffer campos = new StringBuffer();

		Map<String, EntityPropertyDescriptor> camposCalculados = configConsulta.getCamposCalculados();
		Map<String, EntityPropertyDescriptor> camposProduto = configConsulta.getCamposProduto();
		for (String field : fields) {

			EntityPropertyDescriptor descriptorCampoCalculado = camposCalculados.get(field);
			EntityPropertyDescriptor descriptorCampoProduto = camposProduto.get(field);

			if (descriptorCampoCalculado != null) {
				if (descriptorCampoCalculado.isSqlExpression()) {
					String sqlExpression = StringUtils.replaceString(descriptorCampoCalculado.getField().getExpression(),
							"#type.sql#", "");
					// An expression that is empty after removing the #type.sql# marker still gets
					// a column, selected as an empty string literal, so the name can still be read
					// from the result set.
					if (!sqlExpression.isEmpty()) {
						campos.append(", ").append("(").append(sqlExpression).append(") AS ").append(field);
					} else {
						campos.append(", ").append("(").append(" '' ").append(") AS ").append(field);
					}
					configConsulta.addCampoConsultado(field);
				}
			} else if (descriptorCampoProduto != null) {
				campos.append(", ").append(alias).append(".").append(field);
				configConsulta.addCampoConsultado(field);
			}
		}

		return campos.toString().replaceFirst(",", "");
	}

	private String buildProdutoWhere(String valorBusca) throws Exception {
		String produtoWhere = "";
		NativeSql natsql = new NativeSql(jdbcWrapper);

		try {
			// Products with code zero and inactive products are excluded with or without token
			// filters.
			natsql.appendSql(" WHERE TGFPRO.CODPROD <> 0 AND TGFPRO.ATIVO = 'S' ");

			if (buscaPorToken) {
				String resourceIDConfigToken = "";
				boolean buscaPorCodProd = true;
				TokenProdutoHelper.buildWhereToken(natsql, valorBusca, tokenProduto, codUsu, resourceIDConfigToken,
						buscaPorCodProd);
			}

			produtoWhere = natsql.getSqlBuf().toString();

		} finally {
			NativeSql.releaseResources(natsql);
		}

		return produtoWhere;

	}

	private String buildPaginationWhere(StringBuffer sqlProduto) throws Exception {
		StringBuffer where = new StringBuffer();
		Pagination pagination = getPagination();

		StringBuffer sqlToPagination = null;

		// dialect 0: Oracle
		if (jdbcWrapper.getDialect() == 0) {
			// The Oracle variant gets only the key column; the other dialect also gets a
			// derived-table alias and the same ORDER BY as the final query.
			sqlToPagination = pagination.injectPaginationOrcl(sqlProduto, "CODPROD");
		} else {
			sqlToPagination = pagination.injectPaginationMSSql(sqlProduto, "X", "CODPROD", getOrderBy());
		}

		Collection<BigDecimal> docs = getCodigosPage(sqlToPagination);
		where.append(" AND ").append(SQLUtils.buildINClauseByValues("TGFPRO.CODPROD", docs));

		return where.toString();
	}

	private String getOrderBy() throws Exception {
		if (buscaPorToken) {
			// Token results are sorted by relevance, all others by highest product code first.
			return " RELEVANCIATOTTOK DESC ";
		} else {
			return " CODPROD DESC ";
		}
	}

	private Collection<BigDecimal> getCodigosPage(StringBuffer where) throws Exception {
		NativeSql queItens = null;
		Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
		// keeps the IN clause valid when the page is empty
		docs.add(BigDecimal.valueOf(9999999).negate());

		try {
			queItens = new NativeSql(jdbcWrapper);
			queItens.appendSql(where.toString());

			ResultSet rs = queItens.executeQuery();
			while (rs.next()) {
				// Reads CODPROD by name, so the paginated query must expose a column with that
				// label.
				docs.add(rs.getBigDecimal("CODPROD"));
			}
		} finally {
			NativeSql.releaseResources(queItens);
		}

		return docs;
	}

	private Pagination getPagination() {
		// The page number comes from the pagina attribute of the request's pagination element and
		// is read again on every call rather than stored.
		int pagina = XMLUtils.getAttributeAsBigDecimalOrZero(paginationElement, "pagina").intValue();
		return new Pagination(pagina, DEFAULT_PAGE_SIZE);
	}

	private Element buildProductElem(ResultSet rs) throws Exception, SQLException {
		Element produto = new Element("produto");
		// Uses the fields recorded by resolverCamposProduto in the order they were selected and
		// falls back to camposDefault when none were recorded; nothing here clears that list, so
		// it keeps growing across calls on the same helper.
		if (configConsulta.getCamposConsultados().size() > 0) {
			for (String field : configConsulta.getCamposConsultados()) {
				XMLUtils.addContentElement(produto, field, rs.getObject(field));
			}
		} else {
			for (String field : camposDefault) {
				XMLUtils.addContentElement(produto, field, rs.getObject(field));
			}
		}
		return produto;
	}

	private Element buildPaginationElem(int rowsNumber) {
		Element pag = new Element("pagination");

		// With 24 as the page size, 25 returned rows give hasNext true, and 24 or fewer give
		// false.
		boolean hasNext = rowsNumber > DEFAULT_PAGE_SIZE;
		Pagination pagination = getPagination();

		XMLUtils.addAttributeElement(pag, "hasNext", hasNext);
		XMLUtils.addAttributeElement(pag, "page", pagination.getPageOffset());

		return pag;
	}

}
