package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jdom.Element;

public class CentralVendaRapidaHelper {
	private EntityFacade dwfFacade;
	private Element criterio;
	private Element produtoFields;
	private Element paginationElement;
	
	private BigDecimal codUsu;
	private ServiceContext ctx;
	private Timestamp hoje;
	
	private int paramDecVlrVolAlt;
	private boolean paramArredondaVlrDesc;
	private boolean paramArredondaDesconto2CasasDecimais;
	
	private static final int DEFAULT_PAGE_SIZE = 100;
	private static final List<String> CAMPOS_PRODUTO_DEFAULT = Arrays.asList(
		"CODPROD"
		,"DESCRPROD"
		,"USOPROD"
		,"CODVOL"
		,"DECQTD"
		,"DECVLR"
		,"USALOCAL"
		,"CODLOCAL"
		,"CODLOCALPADRAO"
		,"TIPCONTEST"
		,"CODGRUPOPROD"
	);	
	private static final Collection<String> fieldsProduto = Arrays.asList(
		"CODPROD"
		,"DESCRPROD"
		,"REFERENCIA"
		,"MARCA"
		,"CODVOL"
		,"ATIVO"
		,"CODGRUPOPROD"
		,"DESCMAX"
		,"DECQTD"
		,"DECVLR"
		,"PESOLIQ"
		,"PESOBRUTO"
		,"PROMOCAO"
		,"CODMOEDA"
		,"LOCALIZACAO"
		,"USOPROD"
		,"USALOCAL"
		,"CODLOCALPADRAO"
		,"TIPCONTEST"
	);
	private static final Collection<String> fieldsVolume = Arrays.asList("DESCRVOL");
	private static final Collection<String> fieldsMoeda = Arrays.asList("NOMEMOEDA");
	private static final Collection<String> fieldsGrupoProduto = Arrays.asList("DESCRGRUPOPROD","VALEST");
	public static final String DEFAULT_VALUES_CAB = "br.com.meldaria.default.values.cab.layout.cvr";
	public static final String CONFIG_CVR = "br.com.meldaria.config.layout.cvr";
	public static final String ALERTA_PRODUTO_SEMELHANTE = "br.com.meldaria.alertar.produto.semelhante.cvr";
	public static final String AGRUPA_PRODUTO_SEMELHANTE = "br.com.meldaria.agrupar.produto.semelhante.cvr";
	
	private static final String TIPMOV_PEDIDO_VENDA = "P";
	private static final String SEM_FRETE = "S";
	
	private static final String PREFIX_CONF_BUSCA_AVANCADA_TOKEN = "BuscaAvancTokenCfgCvr";
	
	// Maps each release table to its quick-sale counterpart and back
	private static final Map<String, String> DE_PARA_TABELAS_LIBERACAO = new HashMap<>();
	private static final DecimalFormat dFormat;
	
	static {
		DE_PARA_TABELAS_LIBERACAO.put("TGFCAB", "TGFCVR");
		DE_PARA_TABELAS_LIBERACAO.put("TGFITE", "TGFIVR");
		DE_PARA_TABELAS_LIBERACAO.put("TGFFIN", "TGFFVR");
		DE_PARA_TABELAS_LIBERACAO.put("TGFCVR", "TGFCAB");
		DE_PARA_TABELAS_LIBERACAO.put("TGFIVR", "TGFITE");
		DE_PARA_TABELAS_LIBERACAO.put("TGFFVR", "TGFFIN");
		dFormat = new DecimalFormat("###,##0.00");
	}
	
	private static class ColumnMetadata {
		private int type;
		private String name;
	}
	
	private Element params = new Element("params");

	public BigDecimal getNuCVR() {
		return XMLUtils.getAttributeAsBigDecimalOrZero(params,"NUCVR");
	}
	
	public Element getDataProviderToComboEmpresas() throws Exception {
		Element dataProvider = new Element("dpEmpresas");
		Collection<DynamicVO> empresasAtivas = getEmpresasAtivas();
		
		dataProvider.addContent(getEmpresasJson(empresasAtivas));
		dataProvider.addContent(getEmpresaUsuarioJson(empresasAtivas));
		return dataProvider;
	}
	
	private Element getEmpresasJson(Collection<DynamicVO> empresasVO) {
		Element empresas = new Element("listaEmpresas");
		for(DynamicVO empresaVO : empresasVO){
			empresas.addContent(buildEmpresa(empresaVO));
		}
		return empresas;
	}

	private Collection<DynamicVO> getEmpresasAtivas() throws Exception {
        StringBuilder where = new StringBuilder();
        where.append(" ATIVO = 'S' ");
		FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro", where.toString());
		return dwfFacade.findByDynamicFinderAsVO(finder);
	}

	private DynamicVO getUsuarioVOLogado() throws Exception {
		return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
	}

	/**
	 * Returns null when there is no logged-in user record or the user's company is not among the
	 * active ones; a null user CODEMP compares as zero.
	 */
	private DynamicVO getEmpresaUsuarioLogado(Collection<DynamicVO> empresasAtivas) throws Exception {
		DynamicVO empresaUsuarioVO = null;
		DynamicVO usuarioLogadoVO = getUsuarioVOLogado();
		for(DynamicVO empresaVO : empresasAtivas){
			if(usuarioLogadoVO != null && BigDecimalUtil.getValue(usuarioLogadoVO.asBigDecimal("CODEMP"), BigDecimal.ZERO).compareTo(empresaVO.asBigDecimal("Empresa.CODEMP")) == 0){
				empresaUsuarioVO = empresaVO;
				break;
			}
		}
		return empresaUsuarioVO;
	}

	/**
	 * The empresaUsuario element is always present, but stays empty when the user's company is not
	 * found.
	 */
	private Element getEmpresaUsuarioJson(Collection<DynamicVO> empresasAtivas) throws Exception {
		Element empresaUsuarioElem = new Element("empresaUsuario");
		DynamicVO empresaUsuarioVO = getEmpresaUsuarioLogado(empresasAtivas);
		if(empresaUsuarioVO != null) {
			empresaUsuarioElem.addContent(buildEmpresa(empresaUsuarioVO));
		}
		return empresaUsuarioElem;
	}

	private Element buildEmpresa(DynamicVO empresaVO) {
		Element empresa = new Element("empresa");
		if(empresaVO != null) {
			XMLUtils.addAttributeElement(empresa,"CODEMP",empresaVO.asBigDecimal("CODEMP"));
			XMLUtils.addAttributeElement(empresa,"DESCR",empresaVO.asString("Empresa.NOMEFANTASIA"));
		}	
		return empresa;
	}

	public CentralVendaRapidaHelper() throws Exception {
		this(null);
	}

	/**
	 * Without a context, params stays an empty element, and the filters stay null, so getNuCVR
	 * returns zero and the product query gets no criteria.
	 */
	public CentralVendaRapidaHelper(ServiceContext ctx) throws Exception {
		this.ctx = ctx;
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		codUsu = AuthenticationInfo.getCurrent().getUserID();
		if (ctx != null) {
			params = XMLUtils.getChild(ctx.getRequestBody(), "params");
			Element filtros = XMLUtils.getChild(ctx.getRequestBody(), "filtros");
			if (filtros != null) {
				criterio = XMLUtils.getChild(filtros, "criterio");
				produtoFields = XMLUtils.getChild(filtros, "produtoFields");
				paginationElement = XMLUtils.getChild(filtros, "pagination");
			}		
		}
		
		// The date and rounding parameters are read once here, so each instance uses the values
		// current at construction.
		hoje = TimeUtils.getNow();
		paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
		paramArredondaVlrDesc = MGECoreParameter.getParameterAsBoolean("com.arredonda.vlr.desc.uni.item");
		paramArredondaDesconto2CasasDecimais = MGECoreParameter.getParameterAsBoolean("com.arredonda.desc.2.casas");
	}

	public ServiceContext getContext() {
		return ctx;
	}

	/**
	 * Requires a ServiceContext: the results are written to its body element, and criterio comes
	 * from the request filters.
	 */
	public void consultarProdutos() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Reads run inside a fake transaction on a session opened here and always closed in
			// finally, even if the query fails.
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					NativeSql sqlProduto = null;
					try {
						jdbcWrapper = dwfFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						
						String valorBusca = XMLUtils.getContentChildAsString(criterio, "VALOR");
						BigDecimal nuLayout = XMLUtils.getContentChildAsBigDecimal(criterio, "NULAYOUT");
						
						String resourceID = XMLUtils.getContentChildAsString(criterio, "resourceID");
						// The token helpers receive this id as the per-screen configuration key,
						// so it must stay stable for a given resourceID.
						String configConsultaID = PREFIX_CONF_BUSCA_AVANCADA_TOKEN + ":" + resourceID;
						
						LayoutCVRHelper.ConfigCVR configCVR = null;
						if ( nuLayout != null ) {
						   configCVR = LayoutCVRHelper.buildConfigCVRFromLayout(nuLayout);
						}

						Pagination pagination = getPagination(configCVR);
						
						TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
						// Token search applies only with non-empty search text, an existing token
						// configuration and tokenization enabled; otherwise the LIKE search is
						// used.
						boolean buscaPorToken = StringUtils.getEmptyAsNull(valorBusca) != null &&
								tokenProduto != null && TokenProdutoHelper.isUsaTokenizacao();

						StringBuffer fieldsTGFPRO = buildFieldsSelectTGFPRO();
						
						sqlProduto = new NativeSql(jdbcWrapper);
						
						sqlProduto.appendSql("SELECT ");
						sqlProduto.appendSql(fieldsTGFPRO.toString());

						if ( buscaPorToken ) {
							TokenProdutoHelper.buildRelevanciaToken(sqlProduto, valorBusca, tokenProduto, codUsu, configConsultaID, true);
							// The relevance column is added to the field list only when the token
							// builder actually emitted it, because the pagination wrapper
							// re-selects exactly these fields and would otherwise drop the
							// ordering column or reference one that does not exist.
							if (sqlProduto.getSqlBuf().toString().contains("RELEVANCIATOTTOK")) {
								fieldsTGFPRO.append(", RELEVANCIATOTTOK");
							}
						}

						sqlProduto.appendSql(" FROM TGFPRO TGFPRO ");
						
						buildProdutoWhere(tokenProduto, sqlProduto, valorBusca, buscaPorToken, configConsultaID);
						
						// Must run after the WHERE clause is complete, since pagination rewrites
						// or wraps the whole SQL buffer built so far.
						buildPaginationWhere(pagination, jdbcWrapper, sqlProduto, fieldsTGFPRO.toString(), "TGFPRO", buscaPorToken, configConsultaID, valorBusca);
						
						ResultSet rs = sqlProduto.executeQuery();
						int rowsNumber = 0;
						Element produtos = new Element("produtos");
						Element produto = null;
						while (rs.next()) {
							rowsNumber++;
							// The query is built to return up to one row beyond the page size;
							// that extra row is read only to detect a next page and is never
							// emitted, so rowsNumber can end at pageSize + 1.
							if (rowsNumber > pagination.getPageSize()) {
								break;
							}
							produto = buildProductElem(rs);
							
							fillProdutoFields(jdbcWrapper, rs, produto);
							
							produtos.addContent(produto);							
						}
						ctx.getBodyElement().addContent(produtos);
						ctx.getBodyElement().addContent(buildPaginationElem(pagination, rowsNumber));
					} finally {
						// Statement resources are released before the JDBC session is closed.
						NativeSql.releaseResources(sqlProduto);
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/*
	 * 
	 * Metodo para verificar se usa tokenizacao
	 * Se for separado a quantidade de itens senoa menos com 30 porcento 
	 * Utilizaremos a tokenizacao
	 * Caso seja superior sera utilizado Like
	 * 
	 */
	
	public boolean isUsaTokenizacao(JdbcWrapper jdbcWrapper) throws Exception {
		// Defaults to tokenization when the query yields no row.
		boolean usaTokenizacao = true;
		
		NativeSql incAtualTok = null;
		ResultSet rs = null;
		try{
			incAtualTok = new NativeSql(jdbcWrapper);
			incAtualTok.appendSql(" SELECT ");
			incAtualTok.appendSql(" (CASE ");
			// Integer counts may divide before multiplying by 100, so depending on the database
			// any ratio below one can yield 0; the outer CASE avoids division by zero on an empty
			// product table.
			incAtualTok.appendSql(" WHEN (SELECT COUNT(*) FROM TGFPRO) > 0 THEN (SELECT COUNT(*) FROM TGFATTKVR) / (SELECT COUNT(*) FROM TGFPRO) * 100 ");
			incAtualTok.appendSql(" ELSE 0 ");
			incAtualTok.appendSql(" END) AS PERCPRODTOKEN ");
			incAtualTok.appendSql(" FROM DUAL ");
			rs = incAtualTok.executeQuery();
			
			if(rs.next()){
				// At or below 30 percent tokenization is used; with no row returned the default of
				// true is kept.
				usaTokenizacao =  rs.getInt("PERCPRODTOKEN")<= 30 ? true : false;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(incAtualTok);
		}
		return usaTokenizacao;
	}
	
	/**
	 * Default product columns come first and in fixed order; grid fields are appended after them,
	 * and the LinkedHashSet drops duplicates while keeping that order.
	 */
	private StringBuffer buildFieldsSelectTGFPRO() throws Exception {
		Set<String> fieldsTGFPRO = new LinkedHashSet<>();
		fieldsTGFPRO.addAll(CAMPOS_PRODUTO_DEFAULT);
		if (produtoFields != null) {
			Collection<String> fieldsFromGrid = XMLUtils.getChildrenContentAsStringCollection(produtoFields, "field");
			fieldsTGFPRO.addAll(fieldsFromGrid);
		}
		return buildFieldsSelect(fieldsTGFPRO, "Produto", "TGFPRO");
	}
	
	/**
	 * Names unknown to the entity are silently skipped. Persistent fields are selected as
	 * alias.field; transient fields backed by an SQL expression become "(expr) AS field", with an
	 * empty literal when the expression is blank. Other transient fields are left out.
	 */
	private StringBuffer buildFieldsSelect(Collection<String> fields, String entityName, String alias) throws Exception {
		StringBuffer campos = new StringBuffer();
		EntityDAO produtoDao = dwfFacade.getDAOInstance(entityName);
		Map<String, EntityPropertyDescriptor> camposProduto = produtoDao.getSQLProvider().getAllFieldsByName();
		
		for( String field : fields ) {
			EntityPropertyDescriptor epd = camposProduto.get(field);
			if ( epd != null ) {
				if( !epd.getField().isTransient() ) {
					campos.append(campos.length() > 0 ? ", " : "");
					campos.append(alias).append(".").append(field);
				} else if ( epd.getField().isTransient() && epd.isSqlExpression() ){
					// The #type.sql# marker is removed so the expression can be embedded as a
					// plain subselect.
					String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "");

					campos.append(campos.length() > 0 ? ", " : "");
					if ( !sqlExpression.isEmpty() ) {						
						campos.append("(").append(sqlExpression).append(")").append(" AS ").append(field);
					} else {
						campos.append("(").append(" '' " ).append(")").append(" AS ").append(field);
					}
				}
			}
		}
		
		return campos;
	}
	
	private void buildProdutoWhere(TokenProdutoHelper.TokenProduto tokenProduto, NativeSql natsql, String valorBusca, boolean buscaPorToken, String configConsultaID) throws Exception {
		// CODPROD 0 is always excluded, and only active products are listed, whichever search mode
		// applies.
		natsql.appendSql(" WHERE TGFPRO.CODPROD <> 0 AND TGFPRO.ATIVO = 'S' ");
		if ( buscaPorToken ) {
			TokenProdutoHelper.buildWhereToken(natsql, valorBusca, tokenProduto, codUsu, configConsultaID, true);
		} else if( StringUtils.getEmptyAsNull(valorBusca) != null ) {
			// Accents are stripped and the text upper-cased to match the ignorecase() comparisons
			// on the product columns.
			valorBusca = StringUtils.replaceAccentuatedChars(valorBusca);
			valorBusca = valorBusca.toUpperCase();
			// Escape quotes so the search text stays inside the SQL literal
			valorBusca = valorBusca.replace("'", "''");
			StringBuffer where = new StringBuffer();
			where.append(" AND (");
			where.append("\tignorecase(TGFPRO.CODPROD) LIKE '%").append(valorBusca).append("%' ");
			where.append("\tOR ignorecase(TGFPRO.DESCRPROD) LIKE '%").append(valorBusca).append("%' ");
			where.append("\tOR ignorecase(TGFPRO.COMPLDESC) LIKE '%").append(valorBusca).append("%' ");
			where.append("\tOR ignorecase(TGFPRO.REFERENCIA) LIKE '%").append(valorBusca).append("%' ");
			where.append("\tOR ignorecase(TGFPRO.MARCA) LIKE '%").append(valorBusca).append("%' ");
			where.append(" ) ");
			natsql.appendSql(where.toString());
		}		
	}
	
	private void buildPaginationWhere(Pagination pagination, JdbcWrapper jdbcWrapper, NativeSql sqlProduto, String fields, String alias, boolean buscaPorToken, String configConsultaID, String valorBusca) throws Exception {
		// SQL Server pagination needs the ORDER BY handed to the wrapper, while the other path
		// appends ORDER BY itself before wrapping; appending it here for SQL Server would put it
		// in the wrong place.
		if ( jdbcWrapper.isSQLServer() ) {
			pagination.injectPaginationMSSql(sqlProduto.getSqlBuf(), alias, fields, getOrderBy(buscaPorToken, configConsultaID, valorBusca));
		} else {
			sqlProduto.appendSql(" ORDER BY ");
			sqlProduto.appendSql(getOrderBy(buscaPorToken, configConsultaID, valorBusca));
			pagination.injectPaginationOrcl(sqlProduto.getSqlBuf(), fields, alias);
		}
	}
	
	private String getOrderBy(boolean buscaPorToken, String configConsultaID, String valorBusca) throws Exception {
		if ( buscaPorToken ) {
			return TokenProdutoHelper.buildOrderByRelevanciaTokenVR(codUsu, configConsultaID, valorBusca);
		}
		return " DESCRPROD ";
	}
	
	/**
	 * A missing pagination element gives page 0. A page size of zero or less falls back to the
	 * layout's maximum product count when positive, else to 100.
	 */
	private Pagination getPagination(LayoutCVRHelper.ConfigCVR configCVR) {
		int pagina = XMLUtils.getAttributeAsBigDecimalOrZero(paginationElement, "pagina").intValue();
		int tamanho = XMLUtils.getAttributeAsBigDecimalOrZero(paginationElement, "tamanhoPagina").intValue();

		if (tamanho <= 0) {
			if ( configCVR != null && configCVR.getQtdMaxRegProd() > 0 ) {
				tamanho = configCVR.getQtdMaxRegProd();
			} else {
				tamanho = DEFAULT_PAGE_SIZE;
			}
		}
		return new Pagination(pagina, tamanho);
	}
	
	private Element buildPaginationElem(Pagination pagination, int rowsNumber) {
		Element pag = new Element("pagination");
		// hasNext relies on the query returning one row past the page; rowsNumber equal to the
		// page size means this is the last page.
		boolean hasNext = rowsNumber > pagination.getPageSize();
		XMLUtils.addAttributeElement(pag, "hasPrevious", pagination.getPageOffset() > 0);
		XMLUtils.addAttributeElement(pag, "hasNext", hasNext);
		// page reports the offset held by Pagination, not a one-based page number.
		XMLUtils.addAttributeElement(pag, "page", pagination.getPageOffset());
		return pag;
	}
	
	/**
	 * Emits one child per result column, named after the column. Dates are formatted as
	 * day/month/year, numeric types as BigDecimal, and unmapped types such as LOB columns as empty
	 * text, so the client always gets every column.
	 */
	private Element buildProductElem(ResultSet rs) throws Exception {
		Element produto = new Element("produto");
		rs.getMetaData();
		Collection<ColumnMetadata> columns = getColumnsMetadata(rs);
		for(ColumnMetadata column : columns) {
			switch(column.type) {
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.CHAR:
					XMLUtils.addContentElement(produto,column.name,rs.getString(column.name));
					break;
				case Types.INTEGER:
					XMLUtils.addContentElement(produto,column.name,rs.getBigDecimal(column.name));
					break;
				case Types.VARCHAR:
					XMLUtils.addContentElement(produto,column.name,rs.getString(column.name));
					break;
				case Types.REAL:
				case Types.DOUBLE:
				case Types.FLOAT:
					XMLUtils.addContentElement(produto,column.name,rs.getBigDecimal(column.name));
					break;
				case Types.DECIMAL:
					XMLUtils.addContentElement(produto,column.name,rs.getBigDecimal(column.name));
					break;
				case Types.NUMERIC:
					XMLUtils.addContentElement(produto,column.name,rs.getBigDecimal(column.name));
					break;
				case Types.SMALLINT:
					XMLUtils.addContentElement(produto,column.name,rs.getBigDecimal(column.name));
					break;
				case Types.TIMESTAMP:
					Timestamp dtValue = rs.getTimestamp(column.name);
					XMLUtils.addContentElement(produto,column.name,TimeUtils.formataDDMMYYYY(dtValue));
					break;
				case Types.DATE:
					dtValue = rs.getTimestamp(column.name);
					XMLUtils.addContentElement(produto,column.name,TimeUtils.formataDDMMYYYY(dtValue));
					break;
				default :
					XMLUtils.addContentElement(produto,column.name,"");
			}
		}
		return produto;
	}
	
	private Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception {
		Collection<ColumnMetadata> columnsMetadata = new ArrayList<>();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		// JDBC column indexes are one-based.
		for (int i = 1; i <= rsMetaData.getColumnCount() ; i++) {
			ColumnMetadata cm = new ColumnMetadata();
			cm.name = rsMetaData.getColumnName(i);
			cm.type = rsMetaData.getColumnType(i);
			columnsMetadata.add(cm);
		}
		return columnsMetadata;
	}

}
