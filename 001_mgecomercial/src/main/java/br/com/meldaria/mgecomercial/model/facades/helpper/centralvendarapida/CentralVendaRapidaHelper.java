/*
 * Serves the request handlers of a sales screen built on CabecalhoVendaRapida headers and
 * ItemPedidoVR items. It searches products with paginated native SQL and prices each row. It
 * creates, updates and removes headers and items, and recalculates an item when one field changes.
 * It also totals a header, turns a header into CabecalhoNota/ItemNota XML, and reports alternative
 * products, suggested products and stock details. Instance methods read the request through
 * elements captured by the ServiceContext constructor and append their answers to the context
 * body. Every persisting path runs the regrasCVR.xml rule bus before and after each create, update
 * or remove.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras.ValidadoesBasicasItemPedidoVR;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.EstoqueItemNota;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import javax.ejb.FinderException;
import org.jdom.Document;
import org.jdom.Element;

/**
 * State is captured once in the constructor (user, current time, request elements and three
 * rounding parameters), so one instance reflects the single request it was built from; the static
 * members work without an instance.
 */
public class CentralVendaRapidaHelper {
	/**
	 * Obtained in the constructor; every instance-level entity lookup, DAO and JDBC session goes
	 * through this facade.
	 */
	private EntityFacade dwfFacade;
	/**
	 * The "criterio" child of the request's "filtros"; it stays null when there is no context or
	 * no filtros, which is why fillProdutoFields, getParamsPromocao and the stock and alternative
	 * queries test it before reading codes.
	 */
	private Element criterio;
	/**
	 * Optional list of extra TGFPRO columns requested by the client grid; buildFieldsSelectTGFPRO
	 * adds them after the default columns.
	 */
	private Element produtoFields;
	/**
	 * The "pagination" request element read by getPagination; when absent, page and size read as
	 * zero and the size falls back to a layout or default value.
	 */
	private Element paginationElement;
	
	/**
	 * User id of the authenticated user at construction; used for token search, price tables and
	 * the logged user's company.
	 */
	private BigDecimal codUsu;
	private ServiceContext ctx;
	/**
	 * Captured once, so every price and promotion lookup in the same request uses the same instant
	 * when no negotiation date is given.
	 */
	private Timestamp hoje;
	
	/**
	 * Decimal places used for values in an alternative unit; getCasasDecimais returns it whenever
	 * the item uses a unit other than the product's own.
	 */
	private int paramDecVlrVolAlt;
	/**
	 * When true, recalculaValorDesconto rounds the discount per unit before multiplying back by
	 * the quantity.
	 */
	private boolean paramArredondaVlrDesc;
	/**
	 * When true, ajustarCasasDecimaisDesconto rounds VLRDESC to 2 places instead of the item's own
	 * decimal count.
	 */
	private boolean paramArredondaDesconto2CasasDecimais;
	
	/**
	 * Page size used only when neither the request nor the layout supplies a positive size.
	 */
	private static final int DEFAULT_PAGE_SIZE = 100;
	/**
	 * Always selected in product searches; buildFieldsSelectTGFPRO puts these into a LinkedHashSet
	 * first, so they keep their order and a grid field with the same name is not selected twice.
	 */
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
	/**
	 * Columns that buildProdutoElem and consultarProdutosSugeridos emit under a "Produto." prefix;
	 * any other column is written under its own name or a different prefix.
	 */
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
	/**
	 * Column names that buildProdutoElem emits under "Produto.Volume."; the next two lists do the
	 * same for "Produto.Moeda." and "Produto.GrupoProduto.".
	 */
	private static final Collection<String> fieldsVolume = Arrays.asList("DESCRVOL");
	private static final Collection<String> fieldsMoeda = Arrays.asList("NOMEMOEDA");
	private static final Collection<String> fieldsGrupoProduto = Arrays.asList("DESCRGRUPOPROD","VALEST");
	/**
	 * JapeSession property key under which incluirAlterarItem stores default header values built
	 * from the request.
	 */
	public static final String DEFAULT_VALUES_CAB = "br.com.meldaria.default.values.cab.layout.cvr";
	/**
	 * JapeSession property key under which incluirAlterarItem stores the layout configuration for
	 * the current call.
	 */
	public static final String CONFIG_CVR = "br.com.meldaria.config.layout.cvr";
	/**
	 * Session flag read by isAlertaItensSemelhantes; it takes part in deciding whether a new item
	 * is merged into a matching one.
	 */
	public static final String ALERTA_PRODUTO_SEMELHANTE = "br.com.meldaria.alertar.produto.semelhante.cvr";
	/**
	 * Session flag read by isAgrupaItensSemelhantes for the same merge decision.
	 */
	public static final String AGRUPA_PRODUTO_SEMELHANTE = "br.com.meldaria.agrupar.produto.semelhante.cvr";
	
	private static final String TIPMOV_PEDIDO_VENDA = "P";
	private static final String SEM_FRETE = "S";
	
	/**
	 * Joined with ":" and the client's resourceID to form the configuration key used by token
	 * search, e.g. resourceID "abc" gives "BuscaAvancTokenCfgCvr:abc"; getConfigBuscaProdutos
	 * builds the same key from a literal.
	 */
	private static final String PREFIX_CONF_BUSCA_AVANCADA_TOKEN = "BuscaAvancTokenCfgCvr";
	
	// Maps each release table to its quick-sale counterpart and back
	private static final Map<String, String> DE_PARA_TABELAS_LIBERACAO = new HashMap<>();
	/**
	 * Shared static formatter; callers clone it before each format call because DecimalFormat
	 * instances are not thread-safe.
	 */
	private static final DecimalFormat dFormat;
	
	static {
		// Each pair is entered in both directions, so getTabelaRelacionada("TGFITE") gives
		// "TGFIVR" and getTabelaRelacionada("TGFIVR") gives "TGFITE".
		DE_PARA_TABELAS_LIBERACAO.put("TGFCAB", "TGFCVR");
		DE_PARA_TABELAS_LIBERACAO.put("TGFITE", "TGFIVR");
		DE_PARA_TABELAS_LIBERACAO.put("TGFFIN", "TGFFVR");
		DE_PARA_TABELAS_LIBERACAO.put("TGFCVR", "TGFCAB");
		DE_PARA_TABELAS_LIBERACAO.put("TGFIVR", "TGFITE");
		DE_PARA_TABELAS_LIBERACAO.put("TGFFVR", "TGFFIN");
		// Grouping plus exactly two decimals, e.g. 1234.5 becomes "1,234.50" under an English
		// default locale; the separators follow the JVM's default locale.
		dFormat = new DecimalFormat("###,##0.00");
	}
	
	/**
	 * Name and java.sql.Types code of one result column, collected by getColumnsMetadata so that
	 * buildProductElem can choose a reader per column.
	 */
	private static class ColumnMetadata {
		private int type;
		private String name;
	}
	
	/**
	 * Starts as an empty element so that the attribute getters return zero or null for an instance
	 * built without a context; the context constructor replaces it with the request's "params"
	 * child.
	 */
	private Element params = new Element("params");

	/**
	 * Returns zero, not null, when NUCVR is missing, so callers test for zero or emptiness rather
	 * than null.
	 */
	public BigDecimal getNuCVR() {
		return XMLUtils.getAttributeAsBigDecimalOrZero(params,"NUCVR");
	}
	
	/**
	 * Both children come from a single query of active companies, so the user's company is
	 * reported only if it is itself active.
	 */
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

	/**
	 * Reads EmpresaFinanceiro rows with ATIVO 'S'; each row exposes the company record through the
	 * "Empresa." reference path that buildEmpresa and getEmpresaUsuarioLogado read.
	 */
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
	 * Compares the user's CODEMP, taken as zero when null, with each row's Empresa.CODEMP and
	 * returns the first match. It returns null when the user is not found or the company is not
	 * among the active ones.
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
	 * The "empresaUsuario" element is always returned, empty when there is no match, so the client
	 * always finds the tag.
	 */
	private Element getEmpresaUsuarioJson(Collection<DynamicVO> empresasAtivas) throws Exception {
		Element empresaUsuarioElem = new Element("empresaUsuario");
		DynamicVO empresaUsuarioVO = getEmpresaUsuarioLogado(empresasAtivas);
		if(empresaUsuarioVO != null) {
			empresaUsuarioElem.addContent(buildEmpresa(empresaUsuarioVO));
		}
		return empresaUsuarioElem;
	}

	/**
	 * CODEMP is read from the financial row itself, while DESCR comes from the joined
	 * Empresa.NOMEFANTASIA.
	 */
	private Element buildEmpresa(DynamicVO empresaVO) {
		Element empresa = new Element("empresa");
		if(empresaVO != null) {
			XMLUtils.addAttributeElement(empresa,"CODEMP",empresaVO.asBigDecimal("CODEMP"));
			XMLUtils.addAttributeElement(empresa,"DESCR",empresaVO.asString("Empresa.NOMEFANTASIA"));
		}	
		return empresa;
	}

	/**
	 * Builds a helper with no request data: params stays the empty element and criterio,
	 * produtoFields and paginationElement stay null.
	 */
	public CentralVendaRapidaHelper() throws Exception {
		this(null);
	}

	/**
	 * Needs an authenticated thread, because AuthenticationInfo.getCurrent() is read
	 * unconditionally; the request elements are read only when a context is supplied.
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
		
		// The parameters below are read once here, so a parameter changed during the request does
		// not affect this instance.
		hoje = TimeUtils.getNow();
		paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
		paramArredondaVlrDesc = MGECoreParameter.getParameterAsBoolean("com.arredonda.vlr.desc.uni.item");
		paramArredondaDesconto2CasasDecimais = MGECoreParameter.getParameterAsBoolean("com.arredonda.desc.2.casas");
	}

	public ServiceContext getContext() {
		return ctx;
	}

	/**
	 * Opens a Jape session and runs the search inside a fake transaction with its own JDBC
	 * session. It builds SELECT, then the WHERE clause, then the engine-specific pagination,
	 * writes one "produto" element per row plus a "pagination" element to the body, and releases
	 * the SQL and session in finally blocks.
	 */
	public void consultarProdutos() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					NativeSql sqlProduto = null;
					try {
						jdbcWrapper = dwfFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						
						// VALOR is the free search text; NULAYOUT selects an optional layout whose
						// configuration can set the page size.
						String valorBusca = XMLUtils.getContentChildAsString(criterio, "VALOR");
						BigDecimal nuLayout = XMLUtils.getContentChildAsBigDecimal(criterio, "NULAYOUT");
						
						String resourceID = XMLUtils.getContentChildAsString(criterio, "resourceID");
						// The resulting key pairs the token-search prefix with the screen's
						// resource, e.g. "BuscaAvancTokenCfgCvr:" followed by the resourceID
						// value.
						String configConsultaID = PREFIX_CONF_BUSCA_AVANCADA_TOKEN + ":" + resourceID;
						
						LayoutCVRHelper.ConfigCVR configCVR = null;
						// Without NULAYOUT no layout is loaded and getPagination uses only the
						// request size or DEFAULT_PAGE_SIZE.
						if ( nuLayout != null ) {
						   configCVR = LayoutCVRHelper.buildConfigCVRFromLayout(nuLayout);
						}

						Pagination pagination = getPagination(configCVR);
						
						TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
						// Token search needs all three: non-empty search text, a token
						// configuration and tokenization switched on; otherwise buildProdutoWhere
						// falls back to LIKE matching.
						boolean buscaPorToken = StringUtils.getEmptyAsNull(valorBusca) != null &&
								tokenProduto != null && TokenProdutoHelper.isUsaTokenizacao();

						// The field list is built before the SQL because the same text is later
						// passed to the pagination wrapper, which must repeat exactly the selected
						// columns.
						StringBuffer fieldsTGFPRO = buildFieldsSelectTGFPRO();
						
						sqlProduto = new NativeSql(jdbcWrapper);
						
						sqlProduto.appendSql("SELECT ");
						sqlProduto.appendSql(fieldsTGFPRO.toString());

						if ( buscaPorToken ) {
							// Appends the relevance expression to the SELECT list; when it
							// produces a RELEVANCIATOTTOK column, that name is added to the field
							// list so the pagination wrapper keeps the column the ORDER BY relies
							// on.
							TokenProdutoHelper.buildRelevanciaToken(sqlProduto, valorBusca, tokenProduto, codUsu, configConsultaID, true);
							if (sqlProduto.getSqlBuf().toString().contains("RELEVANCIATOTTOK")) {
								fieldsTGFPRO.append(", RELEVANCIATOTTOK");
							}
						}

						sqlProduto.appendSql(" FROM TGFPRO TGFPRO ");
						
						// The WHERE clause must be complete before the next call, because the
						// pagination step wraps or rewrites the whole SQL buffer.
						buildProdutoWhere(tokenProduto, sqlProduto, valorBusca, buscaPorToken, configConsultaID);
						
						buildPaginationWhere(pagination, jdbcWrapper, sqlProduto, fieldsTGFPRO.toString(), "TGFPRO", buscaPorToken, configConsultaID, valorBusca);
						
						ResultSet rs = sqlProduto.executeQuery();
						int rowsNumber = 0;
						Element produtos = new Element("produtos");
						Element produto = null;
						// The loop stops on the first row past the page size; if the paginated
						// query returns that extra row, rowsNumber ends at pageSize + 1 and
						// buildPaginationElem reports hasNext.
						while (rs.next()) {
							rowsNumber++;
							if (rowsNumber > pagination.getPageSize()) {
								break;
							}
							// Row columns are copied first; fillProdutoFields then adds prices,
							// promotion data and stock to the same element.
							produto = buildProductElem(rs);
							
							fillProdutoFields(jdbcWrapper, rs, produto);
							
							produtos.addContent(produto);							
						}
						// Writes to the context body, so this method needs the context
						// constructor.
						ctx.getBodyElement().addContent(produtos);
						ctx.getBodyElement().addContent(buildPaginationElem(pagination, rowsNumber));
					} finally {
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
		// Starts true, so tokenization is kept when the query returns no row.
		boolean usaTokenizacao = true;
		
		NativeSql incAtualTok = null;
		ResultSet rs = null;
		try{
			incAtualTok = new NativeSql(jdbcWrapper);
			incAtualTok.appendSql(" SELECT ");
			incAtualTok.appendSql(" (CASE ");
			incAtualTok.appendSql(" WHEN (SELECT COUNT(*) FROM TGFPRO) > 0 THEN (SELECT COUNT(*) FROM TGFATTKVR) / (SELECT COUNT(*) FROM TGFPRO) * 100 ");
			incAtualTok.appendSql(" ELSE 0 ");
			incAtualTok.appendSql(" END) AS PERCPRODTOKEN ");
			incAtualTok.appendSql(" FROM DUAL ");
			rs = incAtualTok.executeQuery();
			
			if(rs.next()){
				// The percentage of TGFATTKVR rows relative to TGFPRO products decides the result:
				// 30 or less keeps tokenization and anything above it turns tokenization off; an
				// empty TGFPRO gives 0 through the ELSE branch.
				usaTokenizacao =  rs.getInt("PERCPRODTOKEN")<= 30 ? true : false;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(incAtualTok);
		}
		return usaTokenizacao;
	}
	
	/**
	 * Merges the default columns with the grid's "field" children, keeping the defaults first and
	 * dropping duplicate names, then resolves the names against the Produto entity.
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
	 * Only names known to the entity's DAO are emitted. A persisted field becomes "alias.FIELD",
	 * e.g. "TGFPRO.CODPROD". A transient SQL-expression field becomes "(expr) AS FIELD" with the
	 * "#type.sql#" marker removed, and a transient field without an expression is skipped.
	 */
	private StringBuffer buildFieldsSelect(Collection<String> fields, String entityName, String alias) throws Exception {
		StringBuffer campos = new StringBuffer();
		EntityDAO produtoDao = dwfFacade.getDAOInstance(entityName);
		Map<String, EntityPropertyDescriptor> camposProduto = produtoDao.getSQLProvider().getAllFieldsByName();
		
		for( String field : fields ) {
			EntityPropertyDescriptor epd = camposProduto.get(field);
			if ( epd != null ) {
				if( !epd.getField().isTransient() ) {
					// Adds the comma only after the first emitted column, so skipped names never
					// leave a stray separator.
					campos.append(campos.length() > 0 ? ", " : "");
					campos.append(alias).append(".").append(field);
				} else if ( epd.getField().isTransient() && epd.isSqlExpression() ){
					String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "");

					campos.append(campos.length() > 0 ? ", " : "");
					if ( !sqlExpression.isEmpty() ) {						
						campos.append("(").append(sqlExpression).append(")").append(" AS ").append(field);
					} else {
						// An empty expression still yields a column holding an empty string, so
						// the field keeps its place in the result.
						campos.append("(").append(" '' " ).append(")").append(" AS ").append(field);
					}
				}
			}
		}
		
		return campos;
	}
	
	/**
	 * Every search excludes CODPROD 0 and inactive products. Token search delegates the filter to
	 * TokenProdutoHelper. Plain text is stripped of accents and upper-cased, then matched as a
	 * substring of code, description, complement, reference and brand, e.g. "caneta" is matched as
	 * '%CANETA%'.
	 */
	private void buildProdutoWhere(TokenProdutoHelper.TokenProduto tokenProduto, NativeSql natsql, String valorBusca, boolean buscaPorToken, String configConsultaID) throws Exception {
		natsql.appendSql(" WHERE TGFPRO.CODPROD <> 0 AND TGFPRO.ATIVO = 'S' ");
		if ( buscaPorToken ) {
			TokenProdutoHelper.buildWhereToken(natsql, valorBusca, tokenProduto, codUsu, configConsultaID, true);
		} else if( StringUtils.getEmptyAsNull(valorBusca) != null ) {
			// The reassignments change only this local copy; the caller's valorBusca, used later
			// for ordering, keeps the raw text.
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
	
	/**
	 * On SQL Server the ORDER BY expression is handed to the pagination wrapper, which builds it
	 * into its own query. On other engines the ORDER BY is appended first and the buffer is then
	 * wrapped, so it must already hold the full SELECT, FROM and WHERE.
	 */
	private void buildPaginationWhere(Pagination pagination, JdbcWrapper jdbcWrapper, NativeSql sqlProduto, String fields, String alias, boolean buscaPorToken, String configConsultaID, String valorBusca) throws Exception {
		if ( jdbcWrapper.isSQLServer() ) {
			pagination.injectPaginationMSSql(sqlProduto.getSqlBuf(), alias, fields, getOrderBy(buscaPorToken, configConsultaID, valorBusca));
		} else {
			sqlProduto.appendSql(" ORDER BY ");
			sqlProduto.appendSql(getOrderBy(buscaPorToken, configConsultaID, valorBusca));
			pagination.injectPaginationOrcl(sqlProduto.getSqlBuf(), fields, alias);
		}
	}
	
	/**
	 * Token searches order by the relevance expression for the user's configuration and text;
	 * every other search orders by description.
	 */
	private String getOrderBy(boolean buscaPorToken, String configConsultaID, String valorBusca) throws Exception {
		if ( buscaPorToken ) {
			return TokenProdutoHelper.buildOrderByRelevanciaTokenVR(codUsu, configConsultaID, valorBusca);
		}
		return " DESCRPROD ";
	}
	
	/**
	 * Page and size come from the "pagina" and "tamanhoPagina" attributes, missing values reading
	 * as zero. A size of zero or less takes the layout's QtdMaxRegProd when that is positive, else
	 * 100, e.g. no size and a layout limit of 50 gives 50, while no layout gives 100.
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
	
	/**
	 * hasNext relies on the search loop having seen one row beyond the page, and hasPrevious is
	 * true for any offset above zero.
	 */
	private Element buildPaginationElem(Pagination pagination, int rowsNumber) {
		Element pag = new Element("pagination");
		boolean hasNext = rowsNumber > pagination.getPageSize();
		XMLUtils.addAttributeElement(pag, "hasPrevious", pagination.getPageOffset() > 0);
		XMLUtils.addAttributeElement(pag, "hasNext", hasNext);
		XMLUtils.addAttributeElement(pag, "page", pagination.getPageOffset());
		return pag;
	}
	
	/**
	 * Each column becomes a child named after it. Character types are copied as text; INTEGER,
	 * SMALLINT, REAL, DOUBLE, FLOAT, DECIMAL and NUMERIC as BigDecimal; DATE and TIMESTAMP as
	 * dd/mm/yyyy, which drops the time. Any other type, such as BIGINT or CLOB, yields an empty
	 * element.
	 */
	private Element buildProductElem(ResultSet rs) throws Exception {
		Element produto = new Element("produto");
		rs.getMetaData();
		// The metadata list is rebuilt for every row, since it is read here rather than once per
		// query.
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
	
	/**
	 * JDBC columns are numbered from 1, hence the loop bounds.
	 */
	private Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception {
		Collection<ColumnMetadata> columnsMetadata = new ArrayList<>();
		ResultSetMetaData rsMetaData = rs.getMetaData();
		for (int i = 1; i <= rsMetaData.getColumnCount() ; i++) {
			ColumnMetadata cm = new ColumnMetadata();
			cm.name = rsMetaData.getColumnName(i);
			cm.type = rsMetaData.getColumnType(i);
			columnsMetadata.add(cm);
		}
		return columnsMetadata;
	}

	/**
	 * Inputs for getPrecoProduto. The defaults apply whenever a caller leaves a field unset: the
	 * current time, control " ", quantity 1, 2 decimals, TIPMOV "P" and CIF_FOB "S".
	 */
	private static class ParamsPreco {
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private Timestamp data;
		private String controle;
		private BigDecimal codEmp;
		private BigDecimal codParc;
		private BigDecimal codVend;
		private BigDecimal codTipVenda;
		private String tipMov = "P";
		private String cifFob = "S";
		private BigDecimal qtdNeg;
		private String codVol;
		private int decVlr;

		ParamsPreco() {
			this.data = TimeUtils.getNow();
			this.controle = " "; //$NON-NLS-1$
			this.qtdNeg = BigDecimal.ONE;
			this.decVlr = 2;
		}
	}

	/**
	 * Inputs for recalcularPreco, gathered so that calculaValoresItem can pass its locals in one
	 * object.
	 */
	private static class ParamsCalcPreco {
		private DynamicVO cabVO;
		private DynamicVO itemVO;
		private DynamicVO prodVO;
		private DynamicVO volAltVO;
		private boolean apenasPrecoDinamico;
		private boolean volumeAlternativo;
		private String valorAnterior;
		private int decVlr;
	}

	/**
	 * Inputs for calcularDescontoPorQuantidade, carrying the item, its header, payment type,
	 * product and alternative-unit row.
	 */
	private static class ParamsCalcDescQtd {
		private DynamicVO itemVO;
		private DynamicVO cabVO;
		private DynamicVO tpvVO;
		private DynamicVO volAltVO;
		private DynamicVO prodVO;
		private boolean volumeAlternativo;
	}

	/**
	 * For one search row it computes the promotion, the base price in the request's company,
	 * partner, payment type, seller and date, and the promotional price. It then adds the
	 * promotion's location when it applies and the product's stock in the request company.
	 */
	private void fillProdutoFields(JdbcWrapper jdbcWrapper, ResultSet rs, Element produto) throws Exception {
		ComercialUtils.ParametrosPercentualPromocao params = getParamsPromocao(rs);
		ComercialUtils.DescontoPromocao descPromo = ComercialUtils.getPercentualPromocao(params);
		BigDecimal codProd = rs.getBigDecimal("CODPROD");
		BigDecimal codLocal = rs.getBigDecimal("CODLOCALPADRAO");

		BigDecimal codEmp = null;
		BigDecimal codParc = null;
		BigDecimal codTipVenda = null;
		BigDecimal codVend = null;
		Timestamp dtNeg = null;

		// Codes absent from the request become zero; without criterio they stay null and are
		// passed to the price lookup as such.
		if (criterio != null) {
			codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP"));
			codParc = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODPARC"));
			codTipVenda = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODTIPVENDA"));
			codVend = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODVEND"));
			dtNeg = XMLUtils.getContentChildAsTimeStamp(criterio, "DTNEG");
		}

		ParamsPreco paramsPreco = new ParamsPreco();
		paramsPreco.codProd = codProd;
		paramsPreco.codEmp = codEmp;
		paramsPreco.codParc = codParc;
		paramsPreco.codTipVenda = codTipVenda;
		paramsPreco.codVend = codVend;
		paramsPreco.codLocal = codLocal;
		paramsPreco.tipMov = "P";
		paramsPreco.cifFob = "S";
		// The negotiation date from the request wins; otherwise the instance's fixed "hoje" is
		// used.
		paramsPreco.data = dtNeg != null ? dtNeg : hoje;

		BigDecimal precoBase = getPrecoProduto(paramsPreco);
		BigDecimal precoPromo = getPrecoPromoProduto(rs, precoBase, descPromo);
		String isLiquidacao = descPromo.isLiquidacao() ? "S" : "N";

		XMLUtils.addContentElement(produto, "PRECOBASE", precoBase);
		XMLUtils.addContentElement(produto, "PRECOPROMO", precoPromo);
		XMLUtils.addContentElement(produto, "ISLIQUIDACAO", isLiquidacao);

		// The location is reported only when the promotion applies per location, has a location
		// code and that code is found in TGFLOC.
		if (descPromo.isAplicaDescontoPorLocal() && !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
			String localPromo = getLocalPromocao(jdbcWrapper, descPromo.getCodLocal());
			if (localPromo != null) {
				XMLUtils.addContentElement(produto, "CODLOCALPROMOCAO", descPromo.getCodLocal());
				XMLUtils.addContentElement(produto, "DESCRLOCALPROMOCAO", localPromo);
			}
		}

		// Stock is asked for the request company, zero when absent, and an ESTOQUE element is
		// written only when a value comes back.
		BigDecimal estoque = EstoqueItemNota.getInstance().getEstoque("G", codProd, null, BigDecimalUtil.getValueOrZero(codEmp),
				BigDecimalUtil.getValueOrZero(codEmp));

		if (estoque != null) {
			XMLUtils.addContentElement(produto, "ESTOQUE", estoque);
		}
	}


	/**
	 * Runs unless apenasPrecoDinamico is set while dynamic pricing is off. It fetches the price
	 * from the item's product, local, control, unit and quantity plus the header's context, with
	 * TIPMOV "P", CIF_FOB "S" and "hoje" when there is no header, and writes it to VLRUNIT, VLRCUS
	 * and PRECOBASE.
	 */
	private void recalcularPreco(ParamsCalcPreco recalPreco) throws Exception {
		DynamicVO cabVO = recalPreco.cabVO;
		DynamicVO itemVO = recalPreco.itemVO;
		DynamicVO prodVO = recalPreco.prodVO;
		DynamicVO volAltVO = recalPreco.volAltVO;
		boolean apenasPrecoDinamico = recalPreco.apenasPrecoDinamico;
		boolean volumeAlternativo = recalPreco.volumeAlternativo;
		String valorAnterior = recalPreco.valorAnterior;
		int decVlr = recalPreco.decVlr;

		if ((!apenasPrecoDinamico) || (apenasPrecoDinamico && CalculoPrecoDinamico.isCalcularPrecoDinamico())) {
			ParamsPreco params = new ParamsPreco();
			params.codProd = itemVO.asBigDecimal("CODPROD");
			params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			params.controle = itemVO.asString("CONTROLE");
			params.codVol = itemVO.asString("CODVOL");
			params.qtdNeg = itemVO.asBigDecimal("QTDNEG");
			params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			params.codTipVenda = cabVO != null ? cabVO.asBigDecimal("CODTIPVENDA") : null;
			params.codParc = cabVO != null ? cabVO.asBigDecimal("CODPARC") : null;
			params.codEmp = cabVO != null ? cabVO.asBigDecimal("CODEMP") : null;
			params.codVend = cabVO != null ? cabVO.asBigDecimal("CODVEND") : null;
			params.data = cabVO != null && cabVO.asTimestamp("DTNEG") != null ? cabVO.asTimestamp("DTNEG") : hoje;
			params.tipMov = getValueOrDefaultAsString(cabVO, "TIPMOV", "P");
			params.cifFob = cabVO != null ? cabVO.asString("CIF_FOB") : "S";

			BigDecimal preco = getPrecoProduto(params);
			itemVO.setProperty("VLRUNIT", preco);
			itemVO.setProperty("VLRCUS", preco);
			itemVO.setProperty("PRECOBASE", preco);

			// For an alternative unit, VLRCUS and PRECOBASE are first scaled by MULTIPVLR when it
			// differs from 1, e.g. a price of 10 with MULTIPVLR 12 and 2 decimals gives 120.00.
			// VLRUNIT is then converted between the item's unit and the product's standard unit.
			if (volumeAlternativo) {
				if (volAltVO.asDouble("MULTIPVLR") != 1) {
					itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")), decVlr));
					itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRCUS"));
					itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")), decVlr));
				}

				// Inside this branch the ternary always takes the product's standard unit.
				BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"),
						(volumeAlternativo) ? prodVO.asString("CODVOL") : valorAnterior);

				itemVO.setProperty("VLRUNIT", vlrUnit);
			}
		}
	}

	/**
	 * Applies only when the payment type's DESCPROM occurs inside "D-Q", which covers "D" and "Q".
	 * It looks up the promotion with finalidade 1 for the item's quantity, expressed in the
	 * registered unit for alternative units, and changes VLRUNIT, PERCDESC and VLRVENDAPROMO only
	 * when the promotion is a quantity discount.
	 */
	private void calcularDescontoPorQuantidade(ParamsCalcDescQtd recalc) throws Exception {
		DynamicVO itemVO;
		DynamicVO cabVO;
		DynamicVO tpvVO;
		DynamicVO volAltVO;
		DynamicVO prodVO;
		boolean volumeAlternativo;
		itemVO = recalc.itemVO;
		cabVO = recalc.cabVO;
		tpvVO = recalc.tpvVO;
		volAltVO = recalc.volAltVO;
		prodVO = recalc.prodVO;
		volumeAlternativo = recalc.volumeAlternativo;

		if (tpvVO != null && tpvVO.asString("DESCPROM") != null && "D-Q".indexOf(tpvVO.asString("DESCPROM")) > -1) {
			ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
			params.setFinalidade(1);
			params.setCodProd(itemVO.asBigDecimal("CODPROD"));
			params.setCodLocal(itemVO.asBigDecimal("CODLOCALORIG"));
			params.setItemVO(itemVO);
			params.setCodVol(itemVO.asString("CODVOL"));
			params.setControle(itemVO.asString("CONTROLE"));
			// Date, company, partner, seller and price table are sent only with a header; the
			// table is resolved with the "os.tipo.tabela.preco" parameter.
			if (cabVO != null) {
				params.setData(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.asBigDecimal("CODEMP"));
				params.setCodParc(cabVO.asBigDecimal("CODPARC"));
				params.setCodVend(cabVO.asBigDecimal("CODVEND"));
				BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");
				BigDecimal codTab = ComercialUtils.getCodTabelaPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), codUsu,
						tpvVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), tipoTabPrecos.intValue());
				params.setCodTab(codTab);
			}

			if (tpvVO != null) {
				params.setTpvVO(tpvVO);
			}
			if (volumeAlternativo) {
				params.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
			} else {
				params.setQtdNeg(itemVO.asBigDecimalOrZero("QTDNEG"));
			}

			ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
			if (dp.isDescontoPorQuantidade()) {
				// Type 1 carries a percentage. If an earlier promotional price is still on the
				// item, VLRUNIT is restored from VLRCUS, converted for alternative units, and
				// VLRVENDAPROMO is cleared before the percentage is stored, e.g. a value of 5 sets
				// PERCDESC and PERCDESCTGFDES to 5.
				if (dp.getTipo() == 1) {
					if (itemVO.asDouble("NUPROMOCAO") > 0 && itemVO.asDouble("VLRVENDAPROMO") > 0) {
						BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
						if (precoTabela != null) {
							itemVO.setProperty("VLRCUS", precoTabela);
							if (volumeAlternativo) {
								precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
							}
							itemVO.setProperty("VLRUNIT", precoTabela);
							itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
						}
					}

					itemVO.setProperty("PERCDESC", dp.getValor());
					itemVO.setProperty("PERCDESCTGFDES", dp.getValor());
				} else {
					// Other types carry a unit price, so the percentages are zeroed. A price above
					// the rounded PRECOBASE, with no promotion in effect, keeps PRECOBASE. A price
					// above VLRCUS keeps VLRCUS and clears the promotion. Otherwise the
					// promotional price is used, e.g. PRECOBASE 10, VLRCUS 10 and 8 give
					// VLRVENDAPROMO 8.
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
					itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
					boolean temAlgumaFaixaDePromoAplicada = itemVO.asDouble("NUPROMOCAO") > 0 && itemVO.asDouble("VLRVENDAPROMO") > 0;
					if (dp.getValor().compareTo(BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PRECOBASE"), prodVO.asInt("DECVLR"))) > 0 && !temAlgumaFaixaDePromoAplicada) {
						BigDecimal precoVendaPromocao = itemVO.asBigDecimalOrZero("PRECOBASE");
						if (volumeAlternativo) {
							precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
						}
						itemVO.setProperty("VLRUNIT", precoVendaPromocao);
					} else {
						BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
						if (precoTabela != null && dp.getValor().compareTo(precoTabela) > 0) {
							if (volumeAlternativo) {
								precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
							}
							itemVO.setProperty("VLRUNIT", precoTabela);
							itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
						} else {
							// VLRVENDAPROMO keeps the raw promotional price; only VLRUNIT receives
							// the payment-type adjustment and the unit conversion.
							BigDecimal precoVendaPromocao = dp.getValor();
							itemVO.setProperty("VLRVENDAPROMO", precoVendaPromocao);
							precoVendaPromocao = aplicaJuroDescontoTipoNegociacao(itemVO, tpvVO, prodVO, precoVendaPromocao);
							if (volumeAlternativo) {
								precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
							}
							itemVO.setProperty("VLRUNIT", precoVendaPromocao);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the payment type's interest or discount only when the
	 * "mge.aplica.juros.tpv.apos.desconto.promocional" parameter is on, both VOs are present and
	 * the value is not zero. It passes the item's PERCDESC along and rounds the result to the
	 * product's DECVLR; otherwise the value comes back unchanged.
	 */
	private BigDecimal aplicaJuroDescontoTipoNegociacao(DynamicVO itemVO, DynamicVO tpvVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {

		boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional"); //$NON-NLS-1$
		if (aplicarTxJurosAposDescontoPromocional && tpvVO != null && prodVO != null && BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0) {
			ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimalOrZero("CODPROD"));

			pui.setVlrUnit(vlrUnit);
			pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC"));
			ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
			vlrUnit = BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR"));
		}

		return vlrUnit;
	}

	/**
	 * Returns zero for null params, otherwise the table sale price from ComercialUtils.obtemPreco.
	 * When dynamic pricing is on, that price seeds a dynamic calculation for quantity 1 with the
	 * requested quantity as dynamic quantity. The result is rounded to params.decVlr, which is 2
	 * unless a caller changes it, and replaces the table price when not null.
	 */
	private BigDecimal getPrecoProduto(ParamsPreco paramsPreco) throws Exception {
		BigDecimal precoMultBase = BigDecimal.ZERO;
		if (paramsPreco != null) {
			ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(paramsPreco.codEmp, paramsPreco.codParc, paramsPreco.codVend, paramsPreco.codTipVenda, paramsPreco.codProd,
					paramsPreco.codLocal, paramsPreco.data, paramsPreco.controle, paramsPreco.tipMov, null);
			precoMultBase = precoTabela.getValorVenda();
			if (CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
				// The dynamic price runs in its own autonomous transaction; any exception inside
				// is printed and swallowed, so the body then returns null and the table price is
				// kept.
				BigDecimal precoDinamico = (BigDecimal) JapeSession.execWithAutonomousFakeTX(new JapeSession.NewTXBody() {
					@Override
					public Object run() throws Exception {
						BigDecimal preco = null;
						try {
							CalculoPrecoDinamico.CalculoPrecoDinamicoParam paramsDinamico = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
							paramsDinamico.setCodProd(paramsPreco.codProd);
							paramsDinamico.setQtdNeg(BigDecimal.ONE);
							paramsDinamico.setQtdDinamica(paramsPreco.qtdNeg);
							paramsDinamico.setVlrTot(precoTabela.getValorVenda());
							paramsDinamico.setVlrUnit(precoTabela.getValorVenda());
							paramsDinamico.setControle(paramsPreco.controle);
							paramsDinamico.setCodVol(paramsPreco.codVol);
							paramsDinamico.setCodLocalOrig(paramsPreco.codLocal);
							paramsDinamico.setCodParc(paramsPreco.codParc);
							CalculoPrecoDinamico calculoPrecoDinamico = new CalculoPrecoDinamico();
							CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(paramsDinamico);
							preco = BigDecimalUtil.getRounded(result.getPrecoDinamico(), paramsPreco.decVlr);
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
						return preco;
					}
				});
				precoMultBase = precoDinamico != null ? precoDinamico : precoMultBase;
			}
		}
		return precoMultBase;
	}

	/**
	 * Rounds to the row's DECVLR, or 2 when that column is null, e.g. 12.3456 with DECVLR 3 gives
	 * 12.346.
	 */
	private BigDecimal getPrecoPromoProduto(ResultSet rs, BigDecimal precoMultBase, ComercialUtils.DescontoPromocao descPromo)
			throws Exception {
		BigDecimal decVlr = rs.getBigDecimal("DECVLR");
		BigDecimal vlrPromo = getVlrPromocao(precoMultBase, rs.getBigDecimal("CODPROD"), descPromo);
		vlrPromo = BigDecimalUtil.getRounded(vlrPromo, decVlr != null ? decVlr.intValue() : 2);

		return vlrPromo;
	}

	/**
	 * Builds promotion lookup parameters for one row: finalidade 2, local zero, the fixed "hoje"
	 * rather than the request date, and the logged user's seller. Company and partner come from
	 * criterio. A payment type is attached only for a partner above zero, and a failed lookup is
	 * printed and leaves it unset.
	 */
	private ComercialUtils.ParametrosPercentualPromocao getParamsPromocao(ResultSet rs) throws Exception {
		ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
		params.setFinalidade(2);
		params.setPermiteEmpresaDoUsuario(true);
		params.setCodLocal(BigDecimal.ZERO);
		params.setData(hoje);
		params.setCodVend(ComercialUtils.getVendedorUsuLogado(codUsu));
		params.setCodVol(rs.getString("CODVOL"));
		params.setCodProd(rs.getBigDecimal("CODPROD"));

		if (criterio != null) {
			params.setCodEmp(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP")));
			params.setCodParc(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODPARC")));
			if (BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODPARC")).compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO tpvVO = null;
				try {
					tpvVO = ComercialUtils.getTipoNegociacao(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODTIPVENDA")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (tpvVO != null) {
					params.setTpvVO(tpvVO);
				}
			}
		}

		return params;
	}

	/**
	 * Returns zero when the promotion has neither a value nor a sale price, so a PRECOPROMO of 0
	 * means no promotion. Type 0 on a quantity discount is a price. Type 0 on other promotions is
	 * an amount off, e.g. 50 − 5 = 45. Type 2 is a fixed sale price. The remaining types are
	 * percentages, e.g. 50 × (100 − 10) / 100 = 45.
	 */
	private BigDecimal getVlrPromocao(BigDecimal valorPreco, BigDecimal codProd, ComercialUtils.DescontoPromocao descPromo)
			throws Exception {
		BigDecimal vlrPromo = BigDecimal.ZERO;
		if (!BigDecimalUtil.isEmpty(descPromo.getValor()) || !BigDecimalUtil.isEmpty(descPromo.getValorVenda())) {
			if (descPromo.isDescontoPorQuantidade()) {
				if (descPromo.getTipo() == 0) {
					vlrPromo = BigDecimalUtil.getValueOrZero(descPromo.getValor());
				} else {
					// Dividing by 100 always gives a terminating decimal, so BigDecimal.divide
					// needs no MathContext here.
					vlrPromo = valorPreco
							.multiply(
									BigDecimalUtil.CEM_VALUE.subtract(BigDecimalUtil.getValueOrZero(descPromo.getValor()))
											.divide(BigDecimalUtil.CEM_VALUE));
				}
			} else {
				if (descPromo.getTipo() == 0) {
					vlrPromo = valorPreco.subtract(BigDecimalUtil.getValueOrZero(descPromo.getValor()));
				} else if (descPromo.getTipo() == 2) {
					vlrPromo = descPromo.getValorVenda();
				} else {
					vlrPromo = valorPreco.multiply(
								BigDecimalUtil.CEM_VALUE.subtract(BigDecimalUtil.getValueOrZero(descPromo.getValor())))
							.divide(BigDecimalUtil.CEM_VALUE);
				}
			}
		}

		return vlrPromo;
	}

	/**
	 * The description is cached as a JapeSession property keyed by class name and code, e.g. a key
	 * ending in "getLocalPromocao_cache@5". A cached null counts as a miss, so an unknown code is
	 * queried again on each call; it uses the caller's JDBC session.
	 */
	private String getLocalPromocao(JdbcWrapper jdbcWrapper, BigDecimal codLocal) throws Exception {
		final String cacheKey = this.getClass().getName() + "getLocalPromocao_cache@" + codLocal;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null) {
			return (String) JapeSession.getProperty(cacheKey);
		}

		String localPromocao = null;

		NativeSql queLocal = null;

		try {
			queLocal = new NativeSql(jdbcWrapper);
			queLocal.appendSql("SELECT DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = ?");
			queLocal.addParameter(codLocal);

			ResultSet rs = null;

			try {
				rs = queLocal.executeQuery();
				if (rs.next()) {
					localPromocao = rs.getString("DESCRLOCAL");
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queLocal);
		}

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, localPromocao);
		}

		return localPromocao;
	}
	
	/**
	 * Inputs for getSomaItens; the JDBC wrapper must already have an open session.
	 */
	private static class ParamsSomaItens {
		private DynamicVO cabVO;
		private DynamicVO topVO;
		private DynamicVO tpvVO;
		private JdbcWrapper jdbcWrapper;
	}
	
	
	/**
	 * Resolves the price table from the lower-case codEmp, codParc and codTipVenda attributes of
	 * params, with no local, the fixed "hoje" and the "os.tipo.tabela.preco" parameter as table
	 * type.
	 */
	public Element getNuTabPreco() throws Exception {
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(params, "codParc");
		BigDecimal codTipVenda = XMLUtils.getAttributeAsBigDecimal(params, "codTipVenda");
		BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");
		BigDecimal nuTab = ComercialUtils.getCodTabelaPreco(codEmp, codParc, codUsu, codTipVenda, null, hoje, tipoTabPrecos.intValue());
		return buildNuTabPrecoElem(nuTab);
	}
	/**
	 * An empty "nuTab" element signals that no table was found.
	 */
	private Element buildNuTabPrecoElem(BigDecimal nuTabPreco) {
		Element elem = new Element("nuTab");
		if(nuTabPreco != null) {
			elem.setText(nuTabPreco.toString());
		}
		
		return elem;
	}
	
	
	
	
	

	/**
	 * Recomputes a header's tax totals and VLRNOTA from its items in its own JDBC session and
	 * persists the header through its entity. An empty or zero number does nothing.
	 */
	public static void totalizarNota(BigDecimal nuCvr) throws Exception {
		if(BigDecimalUtil.isEmpty(nuCvr) ) {
			return;
		}
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			boolean paramConsideraImpRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
			PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoVendaRapida", new Object[] { nuCvr });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			DynamicVO topVO = getTipoOperVO(cabVO);
			DynamicVO tpvVO = getTipVendaVO(cabVO);
			ParamsSomaItens params = new ParamsSomaItens();
			params.cabVO = cabVO;
			params.topVO = topVO;
			params.tpvVO = tpvVO;
			params.jdbcWrapper = jdbcWrapper;
			SomaItens somaItens = getSomaItens(params);
			
			// The sums are copied only into properties the header has, and before the reads below,
			// because the VLRIPI, VLRSUBST and VLRISS used in the VLRNOTA formula are these
			// freshly summed values.
			setValueVO(cabVO, "BASEICMS", somaItens.somaBaseIcms );
			setValueVO(cabVO, "VLRICMS", somaItens.somaVlrIcms );
			
			setValueVO(cabVO, "BASEIPI", somaItens.somaBaseIpi );
			setValueVO(cabVO, "VLRIPI", somaItens.somaVlrIpi );
			
			setValueVO(cabVO, "BASESUBSTIT", somaItens.somaBaseSubst );
			setValueVO(cabVO, "VLRSUBST", somaItens.somaVlrSubst );
			
			setValueVO(cabVO, "BASEISS", somaItens.somaBaseIss );
			setValueVO(cabVO, "VLRISS", somaItens.somaVlrIss );
			
			setValueVO(cabVO, "VLRDESCTOTITEM", somaItens.somaDesconto );
			
			// Soma dos itens
			BigDecimal vlrTotalLiqItens = somaItens.soma;
			
			// Valores do cabeçalho
			// getValueOrZero devolve BigDecimal.ZERO caso o campo não exista no cabeçalho.
			BigDecimal vlrJuro = getValueOrZero(cabVO, "VLRJURO");
			// Each value reads as zero when the header lacks the property or it is null.
			BigDecimal vlrSeguro = getValueOrZero(cabVO, "VLRSEG");
			BigDecimal vlrDestaque = getValueOrZero(cabVO, "VLRDESTAQUE");
			BigDecimal vlrDescServ = getValueOrZero(cabVO, "VLRDESCSERV");
			BigDecimal vlrDescTot = getValueOrZero(cabVO, "VLRDESCTOT");
			BigDecimal vlrIss = getValueOrZero(cabVO, "VLRISS");
			BigDecimal vlrIpi = getValueOrZero(cabVO, "VLRIPI");
			BigDecimal vlrSt = getValueOrZero(cabVO, "VLRSUBST");
			BigDecimal vlrIrf = getValueOrZero(cabVO, "VLRIRF");
			BigDecimal vlrInss = getValueOrZero(cabVO, "VLRINSS");
			BigDecimal vlrFrete = getValueOrZero(cabVO, "VLRFRETE");
			// Flags seção impostos do cabeçalho
			boolean irfRetido = getValueAsBoolean(cabVO, "IRFRETIDO");
			// Both retention flags read false when the property is missing.
			boolean issRetido = getValueAsBoolean(cabVO, "ISSRETIDO");
			// Flags que controlam a soma no Total dos items
			boolean somaIpi = getValueAsBoolean(topVO, "SOMARIPI");
			// The operation type's flags decide whether ST is added and whether IPI is kept; a
			// missing operation type reads both as false, so ST is not added and IPI is
			// subtracted.
			boolean somaSt = getValueAsBoolean(topVO, "SOMASUBST");
			//O vlrFrete só será levado em conta quando o frete for incluso
			boolean freteIncluso = "S".equals(cabVO.asString("TIPFRETE")); 

			//Calculamos o valor total da nota
            /*
				VLRNOTA = TOTALITENS + SEGURO + DESTAQUE + JURO - DESCSERV - DESCTOT +(FRETE) -(IRF) -(INSS) -(ISS) +(ST) -(IPI)
			*/
			
			BigDecimal vlrNota = vlrTotalLiqItens.add(vlrSeguro).add(vlrDestaque).add(vlrJuro).subtract(vlrDescServ).subtract(vlrDescTot);
			if (freteIncluso) {
				vlrNota = vlrNota.add(vlrFrete);
			}
			// With the parameter on, IRF is always subtracted, while INSS needs IRFRETIDO and ISS
			// needs ISSRETIDO as well.
			if (paramConsideraImpRetidoNota) {
				vlrNota = vlrNota.subtract(vlrIrf);
			}
			if (paramConsideraImpRetidoNota && irfRetido) {
				vlrNota = vlrNota.subtract(vlrInss);
			}
			if (paramConsideraImpRetidoNota && issRetido) {
				vlrNota = vlrNota.subtract(vlrIss);
			}
			if (somaSt) {
				vlrNota = vlrNota.add(vlrSt);
			}
			if (!somaIpi) {
				vlrNota = vlrNota.subtract(vlrIpi);
			}
			// The note value is rounded to 2 places whatever precision the item sums carry.
			vlrNota = BigDecimalUtil.getRounded(vlrNota, 2);
			
			cabVO.setProperty("VLRNOTA", vlrNota);
			// Setting the value object on the entity is what persists the new totals.
			cabEntity.setValueObject((EntityVO) cabVO);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);

		}
		
	}
	/**
	 * Runs queSomaItens.sql for the header's NUCVR and reads one aggregate row. Null columns and a
	 * missing row both leave the zero defaults of SomaItens.
	 */
	private static SomaItens getSomaItens(ParamsSomaItens params) throws Exception {
		SomaItens result = new SomaItens();
		NativeSql queSomaItens = null;
		try {
			DynamicVO cabVO = params.cabVO;

			
			queSomaItens = new NativeSql(params.jdbcWrapper);
			queSomaItens.loadSql(CentralVendaRapidaHelper.class, "queSomaItens.sql");
			queSomaItens.setNamedParameter("NUCVR", cabVO.asBigDecimal("NUCVR"));
			ResultSet rs = queSomaItens.executeQuery();
			
			if (rs.next()) {
				result.soma = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMA"));
				result.somaServico = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMASERVICO"));
				result.somaCustoServ = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMACUSTOSERV"));
				result.somaCustoProd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMACUSTOPROD"));
				result.somaSemIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMASEMIPI"));
				result.somaBaseIcms = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASEICMS"));
				result.somaVlrIcms = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRICMS"));
				result.somaBaseIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASEIPI"));
				result.somaVlrIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRIPI"));
				result.somaBaseSubst = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASESUBSTIT"));
				result.somaVlrSubst = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRSUBST"));
				result.somaBaseIss = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASEISS"));
				result.somaVlrIss = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRISS"));
				result.somaVlrTot = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRTOT"));
				result.somaDesconto = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMADESCONTO"));
			}
			
		} finally {
			NativeSql.releaseResources(queSomaItens);
		}
		return result;
	}
	
	
	
	/**
	 * These four helpers tolerate a null VO and a missing property, returning defaults instead of
	 * failing, so headers from different entities can share the same code.
	 */
	private static void setValueVO(DynamicVO vo, String fieldName, Object value) {
		if (vo != null && vo.containsProperty(fieldName)) {
			vo.setProperty(fieldName, value);
		}
	}
	private static BigDecimal getValueOrZero(DynamicVO vo, String fieldName) {
		return vo != null && vo.containsProperty(fieldName) ? vo.asBigDecimalOrZero(fieldName) : BigDecimal.ZERO;
	}
	private static boolean getValueAsBoolean(DynamicVO vo, String fieldName) {
		return vo != null && vo.containsProperty(fieldName) ? vo.asBoolean(fieldName) : false;
	}
	private static String getValueOrDefaultAsString(DynamicVO vo, String fieldName, String defaultValue) {
		String value = vo != null && vo.containsProperty(fieldName) ? vo.asString(fieldName) : null;
		return value != null ? value : defaultValue;
	}

	/**
	 * Zero NUCVR does nothing. The header entity is cloned before removal, so the rule state holds
	 * both versions, and it is marked as deleting so that the rules run before and after remove()
	 * can tell a delete from an update.
	 */
	public void excluirCabecalho(JdbcWrapper jdbc) throws Exception {
		BigDecimal nuCvr = XMLUtils.getAttributeAsBigDecimalOrZero(this.params, "NUCVR");
		if(BigDecimalUtil.isEmpty(nuCvr)) {
			return;
		}
		
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml",
				AuthenticationInfo.getCurrent());

		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoVendaRapida");
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoVendaRapida",
				new Object[] { nuCvr });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		DynamicVO oldCabVO = cabVO.buildClone();
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), cabVO, oldCabVO, cabEntity);
		cabState.setDeleting(true);
		regras.executeBefore(cabState);
		cabEntity.remove();
		regras.executeAfter(cabState);
		
	}

	/**
	 * Discards by an update rather than a delete: it sets STATUS to "E" through insertUpdateCab
	 * with STATUS as the changed field, so the update rules still run.
	 */
	public void descartarCarrinho() throws Exception {
		BigDecimal nuCvr = XMLUtils.getAttributeAsBigDecimalOrZero(this.params, "NUCVR");
		if(!BigDecimalUtil.isEmpty(nuCvr)) {
			Element newCabElem = new Element("cab");
			XMLUtils.addContentElement(newCabElem, "NUCVR", nuCvr);
			XMLUtils.addContentElement(newCabElem, "STATUS", "E");
			
			insertUpdateCab(newCabElem, "STATUS");
		}
		
	}



	/**
	 * Saves the request's "cab" child, with CAMPOALTERADO as the changed field, and answers with
	 * the header number only.
	 */
	public Element incluirAlterarCabecalho() throws Exception {
		Element cab = XMLUtils.getChild(this.params, "cab");
		String campoAlterado = XMLUtils.getAttributeAsString(this.params, "CAMPOALTERADO");
		
		DynamicVO cabVO = insertUpdateCab(cab, campoAlterado);

		return buildCabVRElement(cabVO);
	}
	/**
	 * A positive NUCVR updates the existing header; a missing, zero or negative one inserts a new
	 * header. The rule bus is rebuilt on every call.
	 */
	private DynamicVO insertUpdateCab(Element cab, String campoAlterado) throws Exception {

		BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(cab, "NUCVR");
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml",
				AuthenticationInfo.getCurrent());
		
		DynamicVO cabVO = null;
		
		if(nuCVR!=null && nuCVR.compareTo(BigDecimal.ZERO)>0 ) {			
			cabVO = updateCab(regras,nuCVR, cab, campoAlterado);
		} else {			
			cabVO = insertCab(regras,cab);
		}
		return cabVO;
	}
	/**
	 * Does nothing when any argument is null; insertItem relies on this when it calls insertCab
	 * with a null element to create a header with default values only.
	 */
	private void fillVoFields(Element elem, DynamicVO vo, EntityDAO dao) throws Exception {
		if (elem != null && vo != null && dao != null) {
			ValueObjectManager.getSingleton().updateValueObject(vo, elem, dao, true, true);
		}
	}
	/**
	 * Starts from the DAO's default VO, overlays the request fields and resolves the operation and
	 * payment type versions before the before-rules run. insertItem then reads NUCVR from the
	 * returned VO.
	 */
	private DynamicVO insertCab(BarramentoRegra regras, Element cabElem) throws Exception {
		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoVendaRapida");
		DynamicVO cabVO = (DynamicVO) cabDAO.getDefaultValueObjectInstance();
		fillVoFields(cabElem, cabVO, cabDAO);
		updateRelacoes(cabVO);
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), cabVO, null, null);
		regras.executeBefore(cabState);		
		dwfFacade.createEntity("CabecalhoVendaRapida", (EntityVO) cabVO);
		regras.executeAfter(cabState);
		return cabVO;
	}


	private void calculaValoresCabecalho(DynamicVO cabVO, String campoAlterado) throws Exception{
		// Ao trocar a TOP ou o tipo de negociação, limpa a data para que updateRelacoes busque a versão atual
		if("CODTIPOPER".equals(campoAlterado)) {
				// Clearing the version date makes getTipoOperVO and getTipVendaVO resolve the
				// current version instead of the old one; other changed fields leave both dates as
				// they are.
				cabVO.setProperty("DHTIPOPER",  null);
		} else if("CODTIPVENDA".equals(campoAlterado)) {
			cabVO.setProperty("DHTIPVENDA",  null);
		}

		
	}
	/**
	 * Copies code, version timestamp (DHALTER) and TIPMOV from the resolved operation type and
	 * code plus timestamp from the payment type, so the header records the exact versions it uses.
	 * A type that resolves to null leaves its fields untouched.
	 */
	private void updateRelacoes(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = getTipoOperVO(cabVO);
		DynamicVO tpvVO = getTipVendaVO(cabVO);
		if(topVO!=null) {
			cabVO.setProperty("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
			cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
			
		}
		
		if(tpvVO!=null) {
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		
	}
	/**
	 * Returns null when the header is null or its CODTIPOPER is empty. Without DHTIPOPER it asks
	 * ComercialUtils for the code; with it, it loads that exact version and falls back to the code
	 * lookup when the version is not found.
	 */
	public static DynamicVO getTipoOperVO(DynamicVO cabVO) throws Exception{
		DynamicVO topVO = null;
		if(cabVO!=null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPOPER"))) {
			
			BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
			Timestamp dhTipOper = cabVO.asTimestamp("DHTIPOPER");
			if(dhTipOper==null) {
				topVO = ComercialUtils.getTipoOperacao(codTipOper);
			} else {				
				try {
					topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { codTipOper,dhTipOper });
				} catch (FinderException e) {
					topVO = ComercialUtils.getTipoOperacao(codTipOper);
				}
			}
		}
		return topVO;
	}
	
	/**
	 * Same resolution as getTipoOperVO, applied to CODTIPVENDA and DHTIPVENDA on the
	 * TipoNegociacao entity.
	 */
	public static DynamicVO getTipVendaVO(DynamicVO cabVO) throws Exception{
		DynamicVO tpvVO = null;
		if(cabVO!=null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPVENDA"))) {
			
			BigDecimal codTipVenda = cabVO.asBigDecimalOrZero("CODTIPVENDA");
			Timestamp dhTipVenda = cabVO.asTimestamp("DHTIPVENDA");
			if(dhTipVenda==null) {
				tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
			} else {				
				try {
					tpvVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { codTipVenda,dhTipVenda });
				} catch (FinderException e) {
					tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
				}
			}
		}
		return tpvVO;
	}
	/**
	 * Returns null for a null header or an empty CODPARC, otherwise delegates to the lookup by
	 * code.
	 */
	public static DynamicVO getParceiroVO(DynamicVO cabVO) throws Exception{
		DynamicVO parcVO = null;		
		if (cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODPARC"))) {
			parcVO = getParceiroVO(cabVO.asBigDecimal("CODPARC"));
		}
		return parcVO;
	}
	/**
	 * An empty code skips the lookup and returns null.
	 */
	public static DynamicVO getParceiroVO(BigDecimal codParc) throws Exception{
		DynamicVO parcVO = null;	
		if (!BigDecimalUtil.isEmpty(codParc)) {
			parcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		}
		return parcVO;
	}
	/**
	 * A partner without a complement record returns null, because the FinderException is caught.
	 */
	public static DynamicVO getCplParceiroVO(DynamicVO parcVO) throws Exception{
		DynamicVO cplParcVO = null;		
		if (parcVO != null && !BigDecimalUtil.isEmpty(parcVO.asBigDecimal("CODPARC"))) {
			try {
				cplParcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { parcVO.asBigDecimal("CODPARC")});
			} catch (FinderException e) {				
			}
		}
		return cplParcVO;
	}
	/**
	 * The old VO is cloned before the request fields are applied so that the rules can compare
	 * both versions. Version dates are cleared and the types re-resolved before the state is
	 * built, so the rules see the final header.
	 */
	private   DynamicVO updateCab(BarramentoRegra regras, BigDecimal nuCVR, Element newCab, String campoAlterado) throws Exception{
		
		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoVendaRapida");
	
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoVendaRapida",
				new Object[] { nuCVR });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		DynamicVO oldCabVO = cabVO.buildClone();
		fillVoFields(newCab, cabVO, cabDAO);
		
		
		calculaValoresCabecalho(cabVO,campoAlterado);
						
		updateRelacoes(cabVO);
		
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), cabVO, oldCabVO, cabEntity);
		regras.executeBefore(cabState);
		cabEntity.setValueObject((EntityVO) cabVO);
		regras.executeAfter(cabState);
		
		
		return cabVO;
	}
	
	/**
	 * Answers with the header number only; a null VO yields an empty "cab" element.
	 */
	private Element buildCabVRElement(DynamicVO cabVO) {
		Element cabEl = new Element("cab");
		if(cabVO!=null) {
						
			BigDecimal value = cabVO.asBigDecimal("NUCVR");
			XMLUtils.addContentElement(cabEl, "NUCVR", value);
		}
		return cabEl;
	}

	/**
	 * A zero header number is an error. The header is copied by property name into a default
	 * CabecalhoNota VO and serialised with its items. The "nota" attributes repeat the client's
	 * confirmation flags, always set compensar to "false", and add operation-type data only when
	 * the header has a TipoOperacao reference.
	 */
	public Element convertVRToNota() throws Exception {
		DynamicVO cabNota;
		BigDecimal nuCVR = this.getNuCVR();
		if (nuCVR.compareTo(BigDecimal.ZERO) == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00786",
					new Exception("Nro único do cabeçalho não encontrado."));
		}

		DynamicVO cabVR = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida",
				new Object[] { nuCVR });

		cabNota = createVObySource(this.dwfFacade, cabVR, "CabecalhoNota");

		Element cabecalho = this.buildElement(cabNota, "cabecalho");
		Element itens = this.convertIVRToIte(nuCVR);
		Element nota = new Element("nota");
		nota.setAttribute("nuCVR", nuCVR.toString());
		nota.setAttribute("confirmacaoCentralNota", XMLUtils.getAttributeAsString(this.params, "confirmacaoCentralNota"));
		nota.setAttribute("atualizaPrecoItemPedCompra",  XMLUtils.getAttributeAsString(this.params, "atualizaPrecoItemPedCompra"));
		
		
		nota.setAttribute("compensar","false");		
				
		if(cabVR.asDymamicVO("TipoOperacao")!=null) {
			nota.setAttribute("tipMov", cabNota.asString("TipoOperacao.TIPMOV"));
			nota.setAttribute("nuncaIncluirConfirmada", cabNota.asString("TipoOperacao.NAOINCCONF"));
			nota.setAttribute("CODMODDOC", cabNota.asBigDecimalOrZero("TipoOperacao.CODMODDOC").toString());
			
		}
		
		if(this.params.getChild("txProperties")!=null) {
			// O elemento já pertence a params; adiciona uma cópia para não violar o pai único do JDOM
			nota.addContent((Element) this.params.getChild("txProperties").clone());
		}
		
		
		nota.addContent(cabecalho);
		nota.addContent(itens);

		return nota;
	}

	/**
	 * Options for calculaValoresItem. manterPrecoInformado defaults to false, so the price is
	 * recalculated; recalculaDescQtd defaults to true, so quantity discounts are applied.
	 */
	public static class ParamsCalcValor {
		private String campoAlterado;
		private DynamicVO cabVO;
		private DynamicVO itemVO;
		private String valorAnterior;
		private boolean manterPrecoInformado;
		private boolean recalculaDescQtd = true;
		
		public void setCampoAlterado(String campoAlterado) {
			this.campoAlterado = campoAlterado;
		}
		
		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}
		
		public void setCabVO(DynamicVO cabVO) {
			this.cabVO = cabVO;
		}
		
		public void setValorAnterior(String valorAnterior) {
			this.valorAnterior = valorAnterior;
		}
		
		public void setManterPrecoInformado(boolean manterPrecoInformado) {
			this.manterPrecoInformado = manterPrecoInformado;
		}

		public void setRecalculaDescQtd(boolean recalculaDescQtd) {
			this.recalculaDescQtd = recalculaDescQtd;
		}
	}
	
	/**
	 * Copies each source property into a fresh default VO of the target entity, only where the
	 * target has a property of the same name. Source-only fields are dropped and target-only
	 * fields keep their defaults.
	 */
	public static DynamicVO createVObySource(EntityFacade dwfFacade, DynamicVO voSource, String entity) throws Exception {
		DynamicVO newVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(entity);
		Iterator iter = voSource.iterator();
		while (iter.hasNext()) {
			VOProperty property = (VOProperty) iter.next();
			if (newVO.containsProperty(property.getName())) {
				newVO.setProperty(property.getName(), voSource.getProperty(property.getName()));
			}
		}
		return newVO;		
	}
		
	/**
	 * Copies same-named properties from source to destination. A comma list such as
	 * "CODPROD,QTDNEG" limits the copy to those names; a null or empty list copies every shared
	 * property.
	 */
	public static void transferDataVO(DynamicVO voSource, DynamicVO voDest, String fieldList) throws Exception {
		Set<String> fields = new HashSet<String>();
		if (fieldList != null) {
			fields = StringUtils.buildTokensAsSet(fieldList, ",", new StringUtils.TokenBuilder() {
				@Override
				public Object buildToken(String token) {
					return StringUtils.getNullAsEmpty(token);
				}
			});
		}
		Iterator iter = voSource.iterator();
		while (iter.hasNext()) {
			VOProperty property = (VOProperty) iter.next();
			if (CollectionUtils.isNotEmpty(fields) && !fields.contains(property.getName()))
				continue;
			if (voDest.containsProperty(property.getName())) {
				voDest.setProperty(property.getName(), voSource.getProperty(property.getName()));
			}
		}		
	}	

	/**
	 * Every property becomes a child element; timestamps are written as dd/mm/yyyy hh:mm:ss and
	 * other values as given.
	 */
	private Element buildElement(DynamicVO vo, String nameElement) {
		Element elem = new Element(nameElement);
		Iterator iter = vo.iterator();
		while (iter.hasNext()) {
			VOProperty property = (VOProperty) iter.next();
			Object propValue = vo.getProperty(property.getName());
			if (propValue instanceof Timestamp) {
				propValue = TimeUtils.formataDDMMYYYYHHMMSS(propValue);
			}
			XMLUtils.addContentElement(elem, property.getName(), propValue);
		}
		return elem;
	}
	
	/**
	 * Items keep SEQIVR order, and each becomes an "item" element holding the ItemNota fields it
	 * shares with ItemPedidoVR.
	 */
	private Element convertIVRToIte(BigDecimal nuCVR) throws Exception {
		Collection<DynamicVO> itensVR = getItensVR(nuCVR);
		Element itensElem = new Element("itens");
		DynamicVO itemNota = null;
		for (DynamicVO itemVR : itensVR) {
			itemNota = createVObySource(dwfFacade, itemVR, "ItemNota");
			if (itemNota != null) {
				itensElem.addContent(buildElement(itemNota, "item"));
			}
		}
		return itensElem;
	}
	
	private Collection<DynamicVO> getItensVR(BigDecimal nuCVR) throws Exception {
		Collection<DynamicVO> itens = new ArrayList<DynamicVO>();
		FinderWrapper finder = new FinderWrapper("ItemPedidoVR", "this.NUCVR = ?", new Object[] { nuCVR });
		finder.setOrderBy("this.SEQIVR");
		itens = dwfFacade.findByDynamicFinderAsVO(finder);
		return itens;
	}
	
 	/**
 	 * Deletes by criteria directly, so the regrasCVR.xml rules that excluirCabecalho runs are not
 	 * invoked; zero NUCVR does nothing.
 	 */
 	public void finalizarVR() throws Exception {
		BigDecimal nuCVR = getNuCVR();
		if (!BigDecimalUtil.isEmpty(nuCVR)) {
			dwfFacade.removeByCriteria(new FinderWrapper("CabecalhoVendaRapida", "this.NUCVR = ?", new Object[] { nuCVR }));
		}						
 	}

	/**
	 * Stores the client's default header values and the layout configuration as session properties
	 * for the rest of the call. Merging is considered only for a new item, one without SEQIVR. It
	 * requires the layout to group items and also depends on the alert settings of the layout and
	 * the session.
	 */
	public Element incluirAlterarItem() throws Exception {
		Element item = XMLUtils.getChild(this.params, "item");
		Element defaulValuesCab = XMLUtils.getChild(this.params, "defaulValuesCab");
		if (defaulValuesCab != null) {
			JapeSession.putProperty("br.com.meldaria.default.values.cab.layout.cvr",
					 LayoutCVRHelper.buildDefaultValues("CabecalhoVendaRapida", defaulValuesCab));			
		}
		
		BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimal(params, "NULAYOUT");
		boolean agrupaItensSemelhantes = false;
		LayoutCVRHelper.ConfigCVR configCVR = (!BigDecimalUtil.isEmpty(nuLayout)) ? 
				LayoutCVRHelper.buildConfigCVRFromLayout(nuLayout) : LayoutCVRHelper.buildConfigCVRDefault();
		JapeSession.putProperty("br.com.meldaria.config.layout.cvr", configCVR);				
		
		BigDecimal seqIVR = XMLUtils.getContentChildAsBigDecimal(item, "SEQIVR");
		if (BigDecimalUtil.isEmpty(seqIVR)) {
			// Example: with the layout grouping and not alerting, the item is merged whatever the
			// session flags say. With the layout also alerting, it is merged only when the
			// session's alert flag is off and its group flag is on.
			agrupaItensSemelhantes = configCVR.isAgrupaItensSemelhantes() && 
					(!CentralVendaRapidaHelper.isAlertaItensSemelhantes() || !configCVR.isAlertaItensSemelhantes()) && 
						(CentralVendaRapidaHelper.isAgrupaItensSemelhantes() || !configCVR.isAlertaItensSemelhantes());			
		}
				
		DynamicVO itemVO = insertUpdateItem(item, agrupaItensSemelhantes);	
		// The answer carries only the keys, so the client must reload the item to see computed
		// values.
		return buildItemVRElement(itemVO, Arrays.asList(new String[] { "NUCVR", "SEQIVR" }));
	}

	/**
	 * Previews a recalculation without saving: the item comes from the DAO defaults or the
	 * database, the request values are overlaid, and the price is always recalculated because
	 * manterPrecoInformado is false. All item fields are returned.
	 */
	public Element calculaValoresItem() throws Exception {
		Element itemElem = XMLUtils.getChild(this.params, "item");
		BigDecimal nuCvr = XMLUtils.getContentChildAsBigDecimal(itemElem, "NUCVR");
		BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQIVR");
		String campoAlterado = XMLUtils.getContentChildAsString(itemElem, "CAMPOALTERADO");
		String valorAnterior = XMLUtils.getContentChildAsString(itemElem, "VLRANTERIORCAMPO");

		DynamicVO itemVO = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (sequencia == null) {
			itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemPedidoVR");
		} else {
			itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemPedidoVR", new Object[] { nuCvr, sequencia });
		}
		popularCamposItem(itemVO, itemElem);
		
		ParamsCalcValor recalCampo = new ParamsCalcValor();		
		recalCampo.campoAlterado = campoAlterado;
		recalCampo.itemVO = itemVO;
		recalCampo.valorAnterior = valorAnterior;
		recalCampo.manterPrecoInformado = false;
		this.calculaValoresItem(recalCampo);
		return buildItemVRElement(itemVO);
	}

	/**
	 * Recomputes item values in place according to the field that changed. Every branch mutates
	 * the same itemVO, and liquid total and liquid unit value are refreshed at the end for every
	 * field, including fields no branch handles.
	 */
	public void calculaValoresItem(ParamsCalcValor recalcCampo) throws Exception {
		String campoAlterado = recalcCampo.campoAlterado;
		DynamicVO itemVO = recalcCampo.itemVO;
		DynamicVO cabVO = recalcCampo.cabVO;
		String valorAnterior = recalcCampo.valorAnterior;
		boolean manterPrecoInformado = recalcCampo.manterPrecoInformado;
		boolean recalculaDescQtd = recalcCampo.recalculaDescQtd;

		// Allows transient properties such as CODVOLPAD and __PERCDESC_MAX_PRECISAO to be set on
		// the item.
		itemVO.setAceptTransientProperties(true);
		if (cabVO == null) {
			// A new item whose NUCVR is empty gets no header, so TIPMOV defaults to "P" and prices
			// use no header context.
			cabVO = getCabecalhoVO(itemVO.asBigDecimal("NUCVR"));
		}
		
	    DynamicVO tpvVO = getTipVendaVO(cabVO);

		DynamicVO prodVO = getProdutoVO(itemVO.asBigDecimal("CODPROD"));
		if (prodVO != null) {
			itemVO.setProperty("CODVOLPAD", prodVO.getProperty("CODVOL"));
		}
		String tipMov = getValueOrDefaultAsString(cabVO, "TIPMOV", "P");
		// An unknown product counts as the same unit. An item is in an alternative unit only when
		// its CODVOL differs from the product's and a matching alternative-unit row exists.
		boolean volumeIgual = prodVO == null || prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),
				itemVO.asString("CONTROLE"), tipMov);
		boolean volumeAlternativo = !volumeIgual && volAltVO != null;
		int decVlr = getCasasDecimais(volumeAlternativo, prodVO);
		MathContext mathCtx = BigDecimalUtil.MATH_CTX;
		// A quantity change recalculates only a dynamic price, unless the caller keeps the typed
		// price. It then applies quantity discounts when requested and recomputes total and
		// discount.
		if ("QTDNEG".equals(campoAlterado)) {
			if (!manterPrecoInformado) {
				ParamsCalcPreco params = new ParamsCalcPreco();
				params.cabVO = cabVO;
				params.itemVO = itemVO;
				params.prodVO = prodVO;
				params.volAltVO = volAltVO;
				params.apenasPrecoDinamico = true;
				params.volumeAlternativo = volumeAlternativo;
				params.valorAnterior = valorAnterior;
				params.decVlr = decVlr;
				recalcularPreco(params);
			}

			if (recalculaDescQtd) {
				ParamsCalcDescQtd recalcDesc = new ParamsCalcDescQtd();
				recalcDesc.itemVO = itemVO;
				recalcDesc.prodVO = prodVO;
				recalcDesc.cabVO = cabVO;
				recalcDesc.tpvVO = tpvVO;
				recalcDesc.volAltVO = volAltVO;
				recalcDesc.volumeAlternativo = volumeAlternativo;				
				calcularDescontoPorQuantidade(recalcDesc);
			}
			calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
		} else if ("VLRUNIT".equals(campoAlterado)) {
			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr));
			BigDecimal vlrUnitBeforeVOAConvert = itemVO.asBigDecimalOrZero("VLRUNIT");
			if (volumeAlternativo) {
				UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
			}
			calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
			if (volumeAlternativo) {
				UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
			}			
			if (volumeAlternativo && "VLRUNIT".equals(campoAlterado)) {
				itemVO.setProperty("VLRUNIT", vlrUnitBeforeVOAConvert);
				calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
			}
		} else if ("VLRTOT".equals(campoAlterado)) {
			itemVO.setProperty("VLRUNIT",
					BigDecimalUtil.getRounded(
							itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), decVlr));
			recalculaValorDesconto(itemVO, prodVO, volumeAlternativo);
		} else if ("PERCDESC".equals(campoAlterado)) {
			recalculaValorDesconto(itemVO, prodVO, volumeAlternativo);
		} else if ("VLRDESC".equals(campoAlterado)) {
			// A zero discount value clears the percentage; otherwise the exact percentage is
			// derived from value and total.
			if (itemVO.asDouble("VLRDESC") == 0D) {
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				// Validando se o desconto digitado não foi precisamente convertido para o
				// campo do percentual da tela
				BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
				// Example: VLRTOT 300 and VLRDESC 100 give 33.333…%. A PERCDESC of 33.33
				// reproduces only 99.99, so the exact percentage is stored in
				// __PERCDESC_MAX_PRECISAO, which recalculaValorDesconto prefers later.
				if (itemVO.asDouble("VLRTOT") > 0D && itemVO.asDouble("VLRDESC") != 0D) {
					percDescPrecisaoMaxima = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx)
							.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				}
				if (percDescPrecisaoMaxima.doubleValue() != 0D) {
					boolean temPerdaDePrecisao = true;
					if (itemVO.asDouble("VLRTOT") > 0D && itemVO.asDouble("PERCDESC") != 0D) {
						BigDecimal vlrDesconto = itemVO.asBigDecimalOrZero("VLRTOT")
								.multiply(itemVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BigDecimalUtil.CEM_VALUE,
										mathCtx);
						temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2)
								.compareTo(itemVO.asBigDecimalOrZero("VLRDESC")) != 0;
					}
					if (temPerdaDePrecisao) {
						itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
					}
				}
				ajustarCasasDecimaisDesconto(itemVO, prodVO, volumeAlternativo);
			}
		} else if ("CODLOCALORIG".equals(campoAlterado)) {
			// Ao alterar o local, recalcula o preço quando o tipo de tabela de preço for 6
			int tipoPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
			// Only the table type 6 re-prices on a local change, and only when the typed price is
			// not kept.
			if (!manterPrecoInformado && tipoPreco == 6) {
				ParamsCalcPreco params = new ParamsCalcPreco();
				params.cabVO = cabVO;
				params.itemVO = itemVO;
				params.prodVO = prodVO;
				params.volAltVO = volAltVO;
				params.apenasPrecoDinamico = false;
				params.volumeAlternativo = volumeAlternativo;
				params.valorAnterior = valorAnterior;
				params.decVlr = decVlr;
				recalcularPreco(params);
				// For an alternative unit with a quantity other than 1, the quantity is
				// re-expressed and then checked to be a whole conversion. Example: if
				// getDecimaisVOA is 4, QUANTIDADE 12 and "M", 5 gives 0.4167 × 12 = 5.0004 ≠ 5, so
				// quantity and total are zeroed; with "D", 5 × 12 / 12 = 5 passes.
				if (itemVO.asDouble("QTDNEG") != 0D && volumeAlternativo && volAltVO.asDouble("QUANTIDADE") != 1D) {
					BigDecimal qtdVolPadrao = null;
					itemVO.setProperty("QTDNEG",
							UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimal("QTDNEG"),
									itemVO.asString("CONTROLE"), prodVO.asString("CODVOL"), prodVO.asString("CODVOL")));
					if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
						qtdVolPadrao = BigDecimalUtil
								.getRounded(itemVO.asDouble("QTDNEG") * volAltVO.asDouble("QUANTIDADE"),
										UnidadeProdutoUtils.getDecimaisVOA())
								.divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx);
					} else {
						qtdVolPadrao = BigDecimalUtil
								.getRounded(itemVO.asDouble("QTDNEG") / volAltVO.asDouble("QUANTIDADE"),
										UnidadeProdutoUtils.getDecimaisVOA())
								.multiply(volAltVO.asBigDecimal("QUANTIDADE"));
					}
					if (BigDecimalUtil.getRoundedDouble(qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil
							.getRoundedDouble(itemVO.asDouble("QTDNEG"), 6)) {
						itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
						itemVO.setProperty("VLRTOT", BigDecimal.ZERO);
					} else {
						itemVO.setProperty("QTDNEG", UnidadeProdutoUtils
								.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO));
					}
				} else if (!volumeAlternativo) {
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
							itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), prodVO.asString("CODVOL"),
							itemVO.asString("CODVOL"));
					itemVO.setProperty("QTDNEG",
							quantidade != null ? BigDecimalUtil.getRounded(quantidade, prodVO.asInt("DECQTD")) : quantidade);
				}

				calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
			}
		} else if ("CODVOL".equals(campoAlterado)) {
			if (!manterPrecoInformado) {
				ParamsCalcPreco params = new ParamsCalcPreco();
				params.cabVO = cabVO;
				params.itemVO = itemVO;
				params.prodVO = prodVO;
				params.volAltVO = volAltVO;
				params.apenasPrecoDinamico = false;
				params.volumeAlternativo = volumeAlternativo;
				params.valorAnterior = valorAnterior;
				params.decVlr = decVlr;
				recalcularPreco(params);
			}

			if (itemVO.asDouble("QTDNEG") != 0D && volumeAlternativo && volAltVO.asDouble("QUANTIDADE") != 1D) {
				BigDecimal qtdVolPadrao = null;
				itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
						itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, prodVO.asString("CODVOL")));
				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					qtdVolPadrao = BigDecimalUtil
							.getRounded(itemVO.asDouble("QTDNEG") * volAltVO.asDouble("QUANTIDADE"),
									UnidadeProdutoUtils.getDecimaisVOA())
							.divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx);
				} else {
					qtdVolPadrao = BigDecimalUtil
							.getRounded(itemVO.asDouble("QTDNEG") / volAltVO.asDouble("QUANTIDADE"),
									UnidadeProdutoUtils.getDecimaisVOA())
							.multiply(volAltVO.asBigDecimal("QUANTIDADE"));
				}
				if (BigDecimalUtil.getRoundedDouble(qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil
						.getRoundedDouble(itemVO.asDouble("QTDNEG"), 6)) {
					itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
					itemVO.setProperty("VLRTOT", BigDecimal.ZERO);
				} else {
					itemVO.setProperty("QTDNEG",
							UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO));
				}
			} else if (!volumeAlternativo) {
				BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
						itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, itemVO.asString("CODVOL"));
				itemVO.setProperty("QTDNEG",
						quantidade != null ? BigDecimalUtil.getRounded(quantidade, prodVO.asInt("DECQTD")) : quantidade);
			}

			calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
		} else if ("_RECALC_PRECO".equals(campoAlterado)) {
			if (!manterPrecoInformado) {
				ParamsCalcPreco params = new ParamsCalcPreco();
				params.cabVO = cabVO;
				params.itemVO = itemVO;
				params.prodVO = prodVO;
				params.volAltVO = volAltVO;
				params.apenasPrecoDinamico = false;
				params.volumeAlternativo = volumeAlternativo;
				params.valorAnterior = valorAnterior;
				params.decVlr = decVlr;
				recalcularPreco(params);
			}
			calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
		} else if ("CONTROLE".equals(campoAlterado) && recalculaDescQtd) {
			ParamsCalcDescQtd recalcDesc = new ParamsCalcDescQtd();
			recalcDesc.itemVO = itemVO;
			recalcDesc.prodVO = prodVO;
			recalcDesc.cabVO = cabVO;
			recalcDesc.tpvVO = tpvVO;
			recalcDesc.volAltVO = volAltVO;
			recalcDesc.volumeAlternativo = volumeAlternativo;				
			calcularDescontoPorQuantidade(recalcDesc);
			calcularValorTotal(true, itemVO, prodVO, false, volumeAlternativo);
		}

		// Atualizando o VlrTotLiq
		itemVO.setProperty("VLRTOTLIQ", itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));

		// Atualizando o VlrUnitLiq
		if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0) {
			// A zero quantity sets the liquid unit value to zero instead of dividing by zero.
			itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
		} else {
			// Example: VLRTOT 100 and VLRDESC 5 give VLRTOTLIQ 95, and with QTDNEG 2 a VLRUNITLIQ
			// of 47.5.
			itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
		}
	}
	
	
	private DynamicVO getCabecalhoVO(BigDecimal nuCvr) throws Exception {
		DynamicVO cabVO = null;
		if(!BigDecimalUtil.isEmpty(nuCvr)) {
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[]{nuCvr});
		}
		return cabVO;
	}

	private DynamicVO getProdutoVO(BigDecimal codProd) throws Exception {
		DynamicVO prodVO = null;
		if(!BigDecimalUtil.isEmpty(codProd)) {
			prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		}
		return prodVO;
	}
	
	/**
	 * The unit value is rounded to the item's decimals before multiplying, and the product to 2
	 * places, e.g. 3 × 3.3333 with 2 decimals gives 3 × 3.33 = 9.99.
	 */
	private void calcularValorTotal(boolean recalculaDesconto,DynamicVO itemVO, DynamicVO prodVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
		int decVlr = getCasasDecimais(volumeAlternativo, prodVO);
		itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		if(recalculaDesconto){
			recalculaValorDesconto(itemVO, prodVO, volumeAlternativo);
		}
	}
	
	private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, BigDecimalUtil.MATH_CTX);
		result = BigDecimalUtil.getRounded(result, 2);
		return result;
	}
	
	/**
	 * VLRDESC is reset to zero unless both PERCDESC and QTDNEG are non-zero. Otherwise it is total
	 * × percentage / 100 rounded to 2 places, using the exact percentage when one was stored, and
	 * PERCDESC is written back rounded to 6 places.
	 */
	private void recalculaValorDesconto(DynamicVO itemVO, DynamicVO prodVO, boolean volumeAlternativo) throws Exception {
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		
		if((itemVO.asDouble("PERCDESC") != 0) && (itemVO.asDouble("QTDNEG") != 0)) {
			BigDecimal vlrTotParaDesc = itemVO.asBigDecimal("VLRTOT");
			BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
			if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
				percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
			}
			
			int casasDecimais = getCasasDecimais(volumeAlternativo, prodVO);
			
			curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
			// Per-unit rounding changes the amount, e.g. 10% of 100 over 3 units is 10.00, becomes
			// 3.33 per unit with 2 decimals and ends as 9.99.
			if(paramArredondaVlrDesc) {
				curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX), casasDecimais).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
			}
			itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(percDesc, 6));
		}
		
		itemVO.setProperty("VLRDESC", curVlrDesc);
	}
	
	/**
	 * Rounds the typed discount value, then derives PERCDESC from it to 2 places, e.g. 7.5 of 150
	 * gives 5.00. A zero total leaves PERCDESC unchanged.
	 */
	private void ajustarCasasDecimaisDesconto(DynamicVO itemVO, DynamicVO prodVO, boolean volumeAlternativo) throws Exception {
		if (paramArredondaDesconto2CasasDecimais) {
			itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
		} else {
			int decVlr = getCasasDecimais(volumeAlternativo, prodVO);
			itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), decVlr));
		}
		
		BigDecimal totalParaDesc = itemVO.asBigDecimalOrZero("VLRTOT");
		if (totalParaDesc.doubleValue() != 0.0) {
			itemVO.setProperty("PERCDESC"
					, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
		}
	}
	
	/**
	 * Alternative units use the parameter's decimals, a known product its DECVLR, and anything
	 * else 2.
	 */
	private int getCasasDecimais(boolean volumeAlternativo ,DynamicVO prodVO) throws Exception {
		if (volumeAlternativo) {
			return paramDecVlrVolAlt;
		} else {
			if (prodVO != null) {
				return prodVO.asInt("DECVLR");
			} 
		}
		return 2;
	}
	
	/**
	 * Copies only request children whose names are both item properties and DAO fields, converting
	 * each by the column's Jape type. Unknown names and other types are ignored.
	 */
	private void popularCamposItem(DynamicVO itemVO, Element itemElem) throws Exception {
		itemVO.setAceptTransientProperties(true);
		EntityDAO dao = dwfFacade.getDAOInstance("ItemPedidoVR");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		for(Element attr : (List<Element>) itemElem.getChildren()) {
			String fieldName = attr.getName();
			if(itemVO.containsProperty(fieldName)) {
				EntityPropertyDescriptor epd = fields.get(fieldName);
				if (epd != null) {
					DBColumnMetadata cmd = epd.getColumnMetadata();
					// 0 = data/hora, 1 = texto, 2 = numero
					switch (cmd.getJapeType()) {
						case 0:
							itemVO.setProperty(fieldName, XMLUtils.getContentAsTimeStamp(attr));
							break;
						case 1:
							itemVO.setProperty(fieldName, XMLUtils.getContentAsString(attr));
							break;
						case 2:
							itemVO.setProperty(fieldName, XMLUtils.getContentAsBigDecimal(attr));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When merging, a matching item of the same header takes the request: its SEQIVR and the
	 * summed QTDNEG are written into the request element, so the update path below is taken, e.g.
	 * 2 already stored plus 3 requested gives 5.
	 */
	private DynamicVO insertUpdateItem(Element item, boolean agrupaItensSemelhantes) throws Exception {
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml", AuthenticationInfo.getCurrent());
		if(agrupaItensSemelhantes) {
			DynamicVO vo = getItemSemelhanteVO(item);
			if(vo != null) {
				// Soma a quantidade ao item semelhante existente e passa a atualizá-lo
				BigDecimal seqIvr = vo.asBigDecimalOrZero("SEQIVR");
				BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(item, "QTDNEG"));
				qtdNeg = qtdNeg.add(vo.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
				
				if(item.getChild("SEQIVR") != null) {
					item.getChild("SEQIVR").setText(String.valueOf(seqIvr));
				} else {
					XMLUtils.addContentElement(item, "SEQIVR", seqIvr);
				}
				if(item.getChild("QTDNEG") != null) {
					item.getChild("QTDNEG").setText(String.valueOf(qtdNeg));
				} else {
					XMLUtils.addContentElement(item, "QTDNEG", qtdNeg);
				}
			}
		}
		BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(item, "NUCVR");
		BigDecimal seqIVR = XMLUtils.getContentChildAsBigDecimal(item, "SEQIVR");
		DynamicVO itemVO = null;
		// Both keys are needed to update; anything else inserts, including an item whose header
		// does not exist yet.
		if(!BigDecimalUtil.isEmpty(nuCVR) && !BigDecimalUtil.isEmpty(seqIVR)) {
			itemVO = updateItem(regras, item);
		}else {
			itemVO = insertItem(regras, item);
		}
		return itemVO;
	}
	
	/**
	 * An item without NUCVR first gets a new header with default values only. Totals are computed
	 * as for a quantity change while keeping the typed price and skipping quantity discounts, and
	 * only then do the rules run and the entity get created.
	 */
	private DynamicVO insertItem(BarramentoRegra regras, Element item) throws Exception {
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemPedidoVR");
		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
		fillVoFields(item, itemVO, itemDAO);
		if(BigDecimalUtil.isEmpty(itemVO.asBigDecimal("NUCVR"))) {
			DynamicVO cabVO = insertCab(regras, null);
			itemVO.setProperty("NUCVR", cabVO.getProperty("NUCVR"));
		}
		ParamsCalcValor recalCampo = new ParamsCalcValor();
		recalCampo.campoAlterado = "QTDNEG";
		recalCampo.itemVO = itemVO;
		recalCampo.manterPrecoInformado = true;
		recalCampo.recalculaDescQtd = false;
		calculaValoresItem(recalCampo);
		PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, itemDAO.getEntityName(), itemVO, null, null);
		regras.executeBefore(itemState);
		dwfFacade.createEntity("ItemPedidoVR", (EntityVO) itemVO);
		regras.executeAfter(itemState);
		return itemVO;
	}
	
	/**
	 * The old VO is cloned before the request values are applied so that the rules can compare
	 * both versions. Totals are recomputed with the typed price kept and no quantity discount,
	 * between building the state and running the before-rules.
	 */
	private DynamicVO updateItem(BarramentoRegra regras, Element newItem) throws Exception {
		BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(newItem, "NUCVR");
		BigDecimal seqIVR = XMLUtils.getContentChildAsBigDecimal(newItem, "SEQIVR");
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemPedidoVR");
		PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemPedidoVR", new Object[]{nuCVR, seqIVR});
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		DynamicVO oldItemVO = itemVO.buildClone();
		fillVoFields(newItem, itemVO, itemDAO);
		PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, itemDAO.getEntityName(), itemVO, oldItemVO, itemEntity);
		ParamsCalcValor recalCampo = new ParamsCalcValor();
		recalCampo.campoAlterado = "QTDNEG";
		recalCampo.itemVO = itemVO;
		recalCampo.manterPrecoInformado = true;
		recalCampo.recalculaDescQtd = false;
		calculaValoresItem(recalCampo);
		regras.executeBefore(itemState);
		itemEntity.setValueObject((EntityVO) itemVO);
		regras.executeAfter(itemState);
		return itemVO;
	}
	
	/**
	 * Each child of "itens" is removed through removeItem with its own keys, all under one rule
	 * bus.
	 */
	public void removeItens() throws Exception {
		Element itens = XMLUtils.getChild(params, "itens");
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml", AuthenticationInfo.getCurrent());
		EntityDAO itemDao = dwfFacade.getDAOInstance("ItemPedidoVR");
		Iterator it = itens.getChildren().iterator();
		while(it.hasNext()) {
			Element item = (Element) it.next();
			BigDecimal nuCvr = XMLUtils.getContentChildAsBigDecimal(item, "NUCVR");
			BigDecimal seqIvr = XMLUtils.getContentChildAsBigDecimal(item, "SEQIVR");
			removeItem(regras, itemDao, nuCvr, seqIvr);
		}
	}
	
	/**
	 * Without SEQIVR the filter matches on NUCVR only, so every item of that header is removed,
	 * each one passing through the rules marked as a delete.
	 */
	private void removeItem(BarramentoRegra regras, EntityDAO itemDao, BigDecimal nuCvr, BigDecimal seqIvr) throws Exception {
		StringBuffer where = new StringBuffer();
		Collection params = new ArrayList();
		where.append(" this.NUCVR = ? ");
		params.add(nuCvr);
		if(!BigDecimalUtil.isEmpty(seqIvr)) {
			where.append(" AND this.SEQIVR = ? ");
			params.add(seqIvr);
		}
		FinderWrapper finder = new FinderWrapper("ItemPedidoVR", where.toString(), params.toArray());
		Collection<PersistentLocalEntity> entities = dwfFacade.findByDynamicFinder(finder);
		for(PersistentLocalEntity itemEntity : entities) {
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO oldItemVO = itemVO.buildClone();
			PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, itemDao.getEntityName(), itemVO, oldItemVO, itemEntity);
			itemState.setDeleting(true);
			regras.executeBefore(itemState);
			itemEntity.remove();
			regras.executeAfter(itemState);
		}
	}
	
	private Element buildItemVRElement(DynamicVO itemVO) throws Exception {
		return buildItemVRElement(itemVO, null);
	}
	
	/**
	 * A non-empty field list limits the output to those properties; otherwise every field known to
	 * the ItemPedidoVR DAO is written. A null item yields an empty "item".
	 */
	private Element buildItemVRElement(DynamicVO itemVO, Collection<String> fields) throws Exception {
		EntityDAO dao;
		Map<String, EntityPropertyDescriptor> epds;
		Element elem = new Element("item");
		if (itemVO != null) {
			if(CollectionUtils.isNotEmpty(fields)) {
				for(String fieldName : fields) {
					XMLUtils.addContentElement(elem, fieldName, (Object) itemVO.getProperty(fieldName));
				}
			} else {
				dao = dwfFacade.getDAOInstance("ItemPedidoVR");
				epds = dao.getSQLProvider().getAllFieldsByName();
				for (String fieldName : epds.keySet()) {
					XMLUtils.addContentElement(elem, fieldName, (Object) itemVO.getProperty(fieldName));
				}
			}
		}
		return elem;
	}
	
	public Collection createSolicLib(Collection<LiberacaoSolicitada> liberacoesOrigem, BigDecimal chave) {
		Collection solicitacoesLiberacao = new ArrayList();
		//Copia as liberações de origem para a chave informada, na tabela relacionada.
		String tabela = "";
		// Each copy takes the new key and the related table, e.g. TGFCAB becomes TGFCVR, and keeps
		// event, sequence, values, releaser, requester, operation type and cost centre; an unknown
		// table gives "".
		for(LiberacaoSolicitada oldLib : liberacoesOrigem) {
			tabela = getTabelaRelacionada(oldLib.getTabela());
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, oldLib.getEvento(), oldLib.getSequencia(), oldLib.getDescricao(), 
					oldLib.getVlrLimiteOriginal(), oldLib.getVlrTotal(), oldLib.getVlrAtual(), oldLib.getLiberador(), oldLib.getSolicitante());
			liberacao.setCodTipOper(oldLib.getCodTipOper());
			liberacao.setCodCenCus(oldLib.getCodCenCus());
			solicitacoesLiberacao.add(liberacao);
		}
		return solicitacoesLiberacao;
	}
	
	public static Collection getLiberacoesPendentes(BigDecimal chave) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection solicitacoesLiberacao = new ArrayList();
		Collection solicitacoesVoVR;
		//Coleta as liberações da chave nas tabelas TGFCVR, TGFIVR e TGFFVR.
		FinderWrapper where = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCVR', 'TGFIVR', 'TGFFVR')  ", new Object[]{chave});
		// Every row for the key in the three tables is returned, each turned into a
		// LiberacaoSolicitada with its release timestamp.
		solicitacoesVoVR = dwfEntityFacade.findByDynamicFinderAsVO(where);
		
		if(CollectionUtils.isNotEmpty(solicitacoesVoVR)) {
			Iterator it = solicitacoesVoVR.iterator();
			LiberacaoSolicitada newLib = null;
			while(it.hasNext()) {
				DynamicVO vo = (DynamicVO) it.next();
				LiberacaoLimiteVO voTipado = (LiberacaoLimiteVO) ValueObjectManager.getSingleton().wrapInterface(vo, LiberacaoLimiteVO.class);
				
				newLib = LiberacaoSolicitada.createFromVo(voTipado);
				
				newLib.setDhLiberacao(voTipado.getDHLIB());
				solicitacoesLiberacao.add(newLib);
			}
		}
		
		return solicitacoesLiberacao;
	}
    
	/**
	 * Only released rows (DHLIB set) are carried to the new key, with the table translated, e.g.
	 * TGFIVR to TGFITE. An existing TSILIB row with the same key, table, event and sequence is
	 * overwritten; otherwise a copy without primary key is created.
	 */
	private static void transporLiberacoesVR(EntityFacade dwfEntityFacade, Collection solicitacoesVoVR, BigDecimal newChave) throws Exception {
		Iterator it = solicitacoesVoVR.iterator();
		
		DynamicVO oldVO = null;
		DynamicVO newVO = null;
		String tabela = "";
		ValueObjectManager manager = ValueObjectManager.getSingleton();
		while (it.hasNext()) {
			oldVO = (DynamicVO) it.next();
			if (oldVO.asTimestamp("DHLIB") != null) {
				
				tabela = getTabelaRelacionada(oldVO.asString("TABELA"));
				
				PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.buscaTSILIB(newChave, tabela, oldVO.asInt("EVENTO"), oldVO.asBigDecimal("SEQUENCIA"));
				if (liberacaoEntity != null) {
					newVO = ((DynamicVO) liberacaoEntity.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
					//Atualiza o registro de TSILIB que já existe para a nova chave.
					manager.copyValueObject(oldVO, newVO);
					newVO.setProperty("NUCHAVE", newChave);
					newVO.setProperty("TABELA", tabela);
					liberacaoEntity.setValueObject((EntityVO)newVO);
				} else {
					newVO = cloneVO(manager, oldVO, "LiberacaoLimite");
					newVO.setProperty("NUCHAVE", newChave);
					newVO.setProperty("TABELA", tabela);
					dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) newVO);
				}
			}
		}
	}
	
	/**
	 * Does nothing without criterio. A "tipo.direcao.produto.alternativo" of 0 means
	 * unidirectional. The substitute setting adds validity columns and stock, and one "produto"
	 * element per row is appended to the body.
	 */
	public void consultarProdutosAlt(JdbcWrapper jdbcWrapper) throws Exception{
		if (criterio != null) {
			boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
			boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
			
			Element produto = null;
	        Element produtos = new Element("produtos");
			
			PreparedStatement pstm = null;
	    	ResultSet rs = null;
	        try {
				pstm = buildQueryProdutosAlternativos(jdbcWrapper, unidirecional, permiteCadProdSubst);
				rs = pstm.executeQuery();
				ResultSetMetaData rsM = rs.getMetaData();
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				while(rs.next()) {
					produto = buildProdutoElem(jdbcWrapper, rs, rsM, dtFormat, unidirecional, permiteCadProdSubst);
		        	fillProdutoOthersFields(rs, produto);
		        	produtos.addContent(produto);
		        }
		        ctx.getBodyElement().addContent(produtos);
	        } finally {
	        	JdbcUtils.closeResultSet(rs);
	        	JdbcUtils.closeStatement(pstm);
	        }
		}
	}
	
	/**
	 * Builds a UNION query around the searched code taken from criterio VALOR. The PAI branch
	 * finds products registered as alternatives of the code. The bidirectional case adds a FILHO
	 * branch for products the code is an alternative of, and without substitutes a third branch
	 * that reaches siblings through a shared parent.
	 */
	private PreparedStatement buildQueryProdutosAlternativos(JdbcWrapper jdbcWrapper, boolean unidirecional, boolean permiteCadProdSubst) throws Exception {
		int qtdParams = 1;
		BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(this.criterio, "VALOR");
		StringBuilder regraCentral = new StringBuilder();
		Collection regraParams = new ArrayList();
		this.getRegraCentral(regraCentral, regraParams, "PRO");
		StringBuilder queryPrincipal = buildSelectProdutoAlt("PAI");
		
		// PRIORIDADE and QUANTIDADE exist only in the unidirectional query, which has no UNION, so
		// the branches keep equal column counts.
		if (unidirecional) {
			queryPrincipal.append(", PAI.PRIORIDADE");
			queryPrincipal.append(", PAI.QUANTIDADE");
		}
		
		if (permiteCadProdSubst) {
			queryPrincipal.append(" , PAI.DTVIGENCIA");
			queryPrincipal.append(" , PAI.CODPRODALT");
			queryPrincipal.append(" , PAI.CODPROD AS CODPRODPAI");
		}
		
		StringBuilder camposAdicionaisProdutosAlt = resolveCamposAdicionaisProdutoAlternativo(this.dwfFacade, "PAI");
		if (StringUtils.isNotEmpty(camposAdicionaisProdutosAlt.toString())) {
			queryPrincipal.append(camposAdicionaisProdutosAlt.toString());
		}
		
		queryPrincipal.append(buildFromProdutoAlt(" TGFPAL PAI "));
		boolean wherePaiFilho = false;
		queryPrincipal.append(buildWhereProdutoAlt(wherePaiFilho, "PAI.CODPROD", "PAI.CODPRODALT"));
		queryPrincipal.append(regraCentral.toString());
		
		if (!unidirecional) {
			StringBuilder queryFilho = buildSelectProdutoAlt("FILHO");
			 
			if (permiteCadProdSubst) {
				queryFilho.append(" , FILHO.DTVIGENCIA");
				queryFilho.append(" , FILHO.CODPRODALT");
				queryFilho.append(" , FILHO.CODPROD AS CODPRODPAI");
			}
			
			camposAdicionaisProdutosAlt = resolveCamposAdicionaisProdutoAlternativo(this.dwfFacade, "FILHO");
			if (StringUtils.isNotEmpty(camposAdicionaisProdutosAlt.toString())) {
				queryFilho.append(camposAdicionaisProdutosAlt.toString());
			}
			 
			queryFilho.append(buildFromProdutoAlt(" TGFPAL FILHO "));
			queryFilho.append(buildWhereProdutoAlt(wherePaiFilho, "FILHO.CODPRODALT", "FILHO.CODPROD"));
			queryFilho.append(regraCentral.toString());
			queryPrincipal.append(" UNION ");
			queryPrincipal.append(queryFilho.toString());
			
			if (!permiteCadProdSubst) {
				StringBuilder queryAmbos = buildSelectProdutoAlt("PAI");
				
				if (permiteCadProdSubst) {
					queryAmbos.append(" , PAI.DTVIGENCIA");
					queryAmbos.append(" , PAI.CODPRODALT");
					queryAmbos.append(" , PAI.CODPROD AS CODPRODPAI");
				}
				
				camposAdicionaisProdutosAlt = resolveCamposAdicionaisProdutoAlternativo(this.dwfFacade, "PAI");
				if (StringUtils.isNotEmpty(camposAdicionaisProdutosAlt.toString())) {
					queryAmbos.append(camposAdicionaisProdutosAlt.toString());
				}
				
				queryAmbos.append(buildFromProdutoAlt(" TGFPAL FILHO, TGFPAL PAI "));
				wherePaiFilho = true;
				queryAmbos.append(buildWhereProdutoAlt(wherePaiFilho, "", ""));
				queryAmbos.append(regraCentral.toString());
				queryPrincipal.append(" UNION ");
				queryPrincipal.append(queryAmbos.toString());
				qtdParams = 4;
			} else {
				queryPrincipal.append(regraCentral.toString());
				qtdParams = 2;
			}
		}
		
		queryPrincipal.append(buildOrderByProdutoAlt(unidirecional, permiteCadProdSubst));
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queryPrincipal.toString());
		
		int paramIndex = 1;
		// Example with one rule parameter r. Unidirectional binds code, r. Bidirectional with
		// substitutes binds code, r, code, r, r. Bidirectional without substitutes binds code, r,
		// code, r, code, code, r.
		for(int i = 1; i <= qtdParams; ++i) {
			pstm.setBigDecimal(paramIndex++, codProd);
			
			// The central-rule parameters follow each branch's product markers, at their own
			// positions; the join branch has both its product markers before its rule clause.
			if (i != 3) {
				paramIndex = bindRegraParams(pstm, paramIndex, regraParams);
			}
		}
		if (qtdParams == 2) {
			paramIndex = bindRegraParams(pstm, paramIndex, regraParams);
		}
		
		return pstm;
	}
	
	/**
	 * Returns the next free marker index so that the caller can continue binding.
	 */
	private static int bindRegraParams(PreparedStatement pstm, int paramIndex, Collection regraParams) throws Exception {
		for (Object param : regraParams) {
			pstm.setObject(paramIndex++, param);
		}
		return paramIndex;
	}
	
	/**
	 * Writes one element per column. PRIORIDADE and QUANTIDADE are kept only in unidirectional
	 * mode, and AD_ columns are formatted. With substitutes, SUBSTITUTO becomes a TIPPRODALT
	 * label; known product, group, unit and currency columns take their prefixes.
	 */
	private Element buildProdutoElem(JdbcWrapper jdbcWrapper, ResultSet rs, ResultSetMetaData rsM, SimpleDateFormat dtFormat, boolean unidirecional, boolean permiteCadProdSubst) throws Exception {
		BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(this.criterio, "VALOR");
		BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(this.criterio, "CODEMP");
		Element produto = new Element("produto");
		
		for(int i = 1; i <= rsM.getColumnCount(); ++i) {
			String fieldName = rsM.getColumnName(i);
			boolean incluir = true;
			if ("PRIORIDADE".equals(fieldName) || "QUANTIDADE".equals(fieldName)) {
				incluir = unidirecional;
			}

			if (incluir) {
				Object value;
				if (fieldName.indexOf("AD_") == 0) {
					value = rs.getObject(fieldName);
					XMLUtils.addFormatedContentElement(produto, fieldName, value, false);
				} else if ("SUBSTITUTO".equals(fieldName) && permiteCadProdSubst) {
					// The label depends on which side of the pair the searched code is.
					// "Substituto" when it is the parent, with the validity date; "Substituído"
					// when it is the alternative; "Alternativo" when SUBSTITUTO is not "S".
					if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODPAI") == codProd.intValue()) {
						Timestamp dtVigencia = rs.getTimestamp("DTVIGENCIA");
						XMLUtils.addContentElement(produto, "Produto.TIPPRODALT", "Substituto");
						if (dtVigencia != null) {
							XMLUtils.addContentElement(produto, "Produto.DTVIGENCIA", dtFormat.format(dtVigencia));
						}
					}

					if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODALT") == codProd.intValue()) {
						XMLUtils.addContentElement(produto, "Produto.TIPPRODALT", "Substitu\u00eddo");
					}

					if (!"S".equals(rs.getString("SUBSTITUTO"))) {
						XMLUtils.addContentElement(produto, "Produto.TIPPRODALT", "Alternativo");
					}
				} else if (fieldsProduto.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto." + fieldName, value);
					// Stock is added only with substitutes enabled, over any control and local in
					// the request company, formatted with a clone of the shared formatter.
					if ("CODPROD".equals(fieldName) && permiteCadProdSubst){
						Map<String, Object> config = new HashMap<String, Object>();
						config.put("CODEMP", codEmp);
						config.put("CODPROD", rs.getBigDecimal("CODPROD"));
						config.put("CONTROLE", "");
						config.put("CODLOCAL", BigDecimal.ZERO);
						config.put("VALIDAESTLOCAL", false);
						config.put("VALIDAESTCONTROLE", false);
						BigDecimal estoque = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
						XMLUtils.addContentElement(produto, "Produto.ESTOQUE", ((DecimalFormat) dFormat.clone()).format(estoque));
					}
				} else if (fieldsGrupoProduto.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto.GrupoProduto." + fieldName, value);
				} else if (fieldsVolume.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto.Volume." + fieldName, value);
				} else if (fieldsMoeda.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto.Moeda." + fieldName, value);
				} else {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, fieldName, value);
				}
			}
		}

		return produto;
	}

	/**
	 * Prices the row with only product and request company set, leaving the other price inputs at
	 * their ParamsPreco defaults. It writes CODPROD, prices and the liquidation flag, and adds the
	 * promotion location when one applies.
	 */
	private void fillProdutoOthersFields(ResultSet rs, Element produto) throws Exception {
		ComercialUtils.ParametrosPercentualPromocao params = this.getParamsPromocao(rs);
		ComercialUtils.DescontoPromocao descPromo = ComercialUtils.getPercentualPromocao(params);
		BigDecimal codEmp = null;

		if (this.criterio != null) {
			codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(this.criterio, "CODEMP"));
		}

		ParamsPreco paramsPreco = new ParamsPreco();
		paramsPreco.codProd = rs.getBigDecimal("CODPROD");
		paramsPreco.codEmp = codEmp;
		BigDecimal precoBase = this.getPrecoProduto(paramsPreco);
		BigDecimal precoPromo = this.getPrecoPromoProduto(rs, precoBase, descPromo);
		String isLiquidacao = descPromo.isLiquidacao() ? "S" : "N";

		XMLUtils.addContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(produto, "PRECOBASE", precoBase);
		XMLUtils.addContentElement(produto, "PRECOPROMO", precoPromo);
		XMLUtils.addContentElement(produto, "ISLIQUIDACAO", isLiquidacao);
		if (descPromo.isAplicaDescontoPorLocal() && !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
			String localPromo = this.getLocalPromocao(descPromo.getCodLocal());
			if (localPromo != null) {
				XMLUtils.addContentElement(produto, "CODLOCALPROMOCAO", descPromo.getCodLocal());
				XMLUtils.addContentElement(produto, "DESCRLOCALPROMOCAO", localPromo);
			}
		}

	}

	// The description is cached in the current Jape session, when there is one
	private String getLocalPromocao(BigDecimal codLocal) throws Exception {
		// Opens and closes its own JDBC session on a miss, so it works without a caller-provided
		// wrapper; a cached null counts as a miss.
		String cacheKey = this.getClass().getName() + "getLocalPromocao_cache@" + codLocal;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null) {
			return (String)JapeSession.getProperty(cacheKey);
		} else {
			String localPromocao = null;
			JdbcWrapper jdbc = null;
			NativeSql queLocal = null;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				queLocal = new NativeSql(jdbc);
				queLocal.appendSql("SELECT DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = ?");
				queLocal.addParameter(codLocal);
				ResultSet rs = null;

				try {
					rs = queLocal.executeQuery();
					if (rs.next()) {
						localPromocao = rs.getString("DESCRLOCAL");
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queLocal);
				JdbcWrapper.closeSession(jdbc);
			}

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, localPromocao);
			}

			return localPromocao;
		}
	}

	/**
	 * Appends up to two access filters, by product and by product group, each as " AND ( ... )",
	 * with their parameters in the same order. A null user id leaves both outputs untouched.
	 */
	private void getRegraCentral(StringBuilder regraCentral, Collection regraParams, String alias) throws Exception {
		BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Produto", alias, "CODPROD");
			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				regraCentral.append(" AND ");
				regraCentral.append("( ").append(filtro.getWhere()).append(" )");
				regraParams.addAll(filtro.getParametros());
			}

			filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Grupo de Produto", alias, "CODGRUPOPROD");
			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				regraCentral.append(" AND ");
				regraCentral.append("( ").append(filtro.getWhere()).append(" )");
				regraParams.addAll(filtro.getParametros());
			}

		}
	}

	/**
	 * Every branch starts with the same column list so that the UNION lines up; anything a branch
	 * appends must be appended identically to the other branches.
	 */
	private StringBuilder buildSelectProdutoAlt(String alias) {
		StringBuilder select = new StringBuilder();
		select.append(" SELECT ");
		select.append(" " + alias + ".SUBSTITUTO ");
		select.append(" , PRO.CODPROD ");
		select.append(" , PRO.DESCRPROD ");
		select.append(" , PRO.USOPROD ");
		select.append(" , PRO.ATIVO ");
		select.append(" , PRO.CODGRUPOPROD ");
		select.append(" , PRO.CODVOL ");
		select.append(" , PRO.REFERENCIA ");
		select.append(" , PRO.LOCALIZACAO ");
		select.append(" , PRO.PESOBRUTO ");
		select.append(" , PRO.PESOLIQ ");
		select.append(" , PRO.DESCMAX ");
		select.append(" , PRO.CODMOEDA ");
		select.append(" , PRO.DECVLR ");
		select.append(" , PRO.DECQTD ");
		select.append(" , PRO.USALOCAL ");
		select.append(" , PRO.CODLOCALPADRAO ");
		select.append(" , PRO.TIPCONTEST ");
		select.append(" , GRU.DESCRGRUPOPROD ");
		select.append(" , VOL.DESCRVOL ");
		select.append(" , MOE.NOMEMOEDA ");
		return select;
	}
	 
	/**
	 * The given TGFPAL aliases are joined to PRO by the WHERE clause; unit and currency are
	 * optional joins while the group join is required.
	 */
	private StringBuilder buildFromProdutoAlt(String secondaryTables) {
		StringBuilder from = new StringBuilder();
		from.append(" FROM ");
		from.append(secondaryTables);
		from.append(" , TGFPRO PRO ");
		from.append(" LEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL) ");
		from.append(" LEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA) ");
		from.append(" INNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD) ");
		return from;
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
	
	/**
	 * Adds only fields flagged "adicional" "S". Expression fields become "(expr) AS NAME" with
	 * TGFPAL replaced by the branch alias, and empty expressions are skipped; other fields become
	 * "alias.NAME". Each piece starts with ", ".
	 */
	private StringBuilder resolveCamposAdicionaisProdutoAlternativo(EntityFacade dwfFacade, String alias) throws Exception {
		StringBuilder sql = new StringBuilder();
		EntityDAO dao = dwfFacade.getDAOInstance("ProdutoAlternativo");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		Iterator<Map.Entry<String, EntityPropertyDescriptor>> fieldIterator = fields.entrySet().iterator();
		
		while (fieldIterator.hasNext()) {
			Map.Entry<String, EntityPropertyDescriptor> entry = fieldIterator.next();
			String fieldName = entry.getKey();
			EntityPropertyDescriptor epd = entry.getValue();
			Map fieldInfo = (Map) epd.getField().getUserObject();
			if ("S".equals(fieldInfo.get("adicional"))) {
				String sqlExpression;
				if (epd.isSqlExpression()) {
					if (StringUtils.getEmptyAsNull(epd.getField().getExpression()) != null) {
						sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFPAL", alias);
						sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
					}
				} else {
					sql.append(", ").append(alias).append(".").append(fieldName);
				}
			}
		}

		return sql;
	}
 
	private StringBuilder buildWhereProdutoAlt(boolean wherePaiFilho, String campoBuscaPrimario, String campoBuscaSecund) {
		StringBuilder where = new StringBuilder();
		where.append(" WHERE ");
		// The sibling shape holds two markers, the searched code and the excluded code, while the
		// other shape holds one.
		if (wherePaiFilho) {
			where.append(" FILHO.CODPRODALT = ? AND ");
			where.append(" PRO.CODPROD <> ? AND ");
			where.append(" FILHO.CODPROD = PAI.CODPROD AND ");
			where.append(" PAI.CODPRODALT = PRO.CODPROD ");
		} else {
			where.append(" " + campoBuscaPrimario + " = ? AND ");
			where.append(" " + campoBuscaSecund + " = PRO.CODPROD ");
		}
		return where;
	}
	
	/**
	 * Does nothing without criterio. It loads the product, optionally sends its units, runs the
	 * grouped stock query and one WMS availability query per row, and writes totals as attributes
	 * on "estoques".
	 */
	public void consultarDetalhesEstoque(JdbcWrapper jdbcWrapper) throws Exception {
		if (criterio != null) {
			Element produto = new Element("produto");
			DetalhesEstoqueParam detEstParam = new DetalhesEstoqueParam(criterio);
			
			detEstParam.setJdbcWrapper(jdbcWrapper);
			detEstParam.setCodUsuLogado(AuthenticationInfo.getCurrent().getUserID());
			
			@SuppressWarnings("unchecked")
			DynamicVO prodVO = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{detEstParam.getCodProd()}));
			
			detEstParam.setProdVO(prodVO);
			
			
			if (detEstParam.isMandarVolumes()) {
				ConsultaDetalhesPrecoHelper.mandarVolumes(detEstParam.getCodProd(), produto, jdbcWrapper);
			}
			
			Element estoques = new Element("estoques");
			
			estoques.setAttribute("MOSTESTEMP", String.valueOf(detEstParam.isMostrarEstPorEmp()));
			estoques.setAttribute("MOSTESTPARC", String.valueOf(detEstParam.isMostrarEstPorParc()));
			estoques.setAttribute("CONSGRUSOMA", String.valueOf(detEstParam.isConsGrupoSoma()));
			estoques.setAttribute("MOSTLOCAL", String.valueOf(detEstParam.isMostrarLocal()));
			estoques.setAttribute("MOSTCONTROLE", String.valueOf(detEstParam.isMostrarControle()));
			estoques.setAttribute("USADECCADPROD", String.valueOf(detEstParam.isUsaDecCadProd()));
			estoques.setAttribute("LEVARQTDCARRINHO", String.valueOf(detEstParam.isLevarQtdCarrinho()));
			// Grid dimensions are loaded only when controls are shown, a company above zero is
			// given and that company controls the product's stock by grid ("G").
			if (detEstParam.isMostrarControle() && BigDecimalUtil.getValueOrZero(detEstParam.getCodEmp()).compareTo(BigDecimal.ZERO) > 0 && "G".equals(ComercialUtils.getTipoControleEstoque(detEstParam.getCodEmp(), detEstParam.getCodProd()))) {
				detEstParam.buildDimensoesGrade(detEstParam);				
				if (CollectionUtils.isNotEmpty(detEstParam.getDimensoesGrade())) {
					estoques.setAttribute("DIMENSOESGRADE", String.valueOf(detEstParam.getDimensoesGrade().toString()));
		        }
			}
			
			TotalizadoresEstoque totalizadores = new TotalizadoresEstoque();
			PreparedStatement pstm = null;
			NativeSql queWmsEstDisponivel = null;
			Element estoque = null;
			
			try {
				pstm = buildStatementEstoques(detEstParam);
				queWmsEstDisponivel = buildQueryWMSEstDisponivel(detEstParam);				
				ResultSet rs = pstm.executeQuery();
				
				while(rs.next()) {
					// Preenche os parametros fixos da query WMS
					queWmsEstDisponivel.setNamedParameter("CODPROD", detEstParam.getCodProd());
					// The fixed defaults are reset on every row because buildEstoqueElem overrides
					// only the parameters that match the active options, and a value from the
					// previous row must not carry over.
					queWmsEstDisponivel.setNamedParameter("CONTROLE", " ");
					queWmsEstDisponivel.setNamedParameter("CODEMP", BigDecimal.ZERO);
					queWmsEstDisponivel.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
					
					estoque = buildEstoqueElem(rs, queWmsEstDisponivel, detEstParam, totalizadores);
					
					if (estoque != null) {
						estoques.addContent(estoque);						
					}
				}
				
			} finally {
				//encerra o PreparedStatement e libera os recursos
				JdbcUtils.closeStatement(pstm);
				
				NativeSql.releaseResources(queWmsEstDisponivel);
			}
			// With the parameter on, totals keep full precision; otherwise they are rounded to the
			// product's DECQTD.
			if(MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")){
				estoques.setAttribute("QTDTOTALEST", totalizadores.getQtdTotalEst().toString());
				estoques.setAttribute("QTDTOTALRES", totalizadores.getQtdTotalRes().toString());
			
			}else{
				estoques.setAttribute("QTDTOTALEST", BigDecimalUtil.getRounded(totalizadores.getQtdTotalEst(), prodVO.asInt("DECQTD")).toString());
				estoques.setAttribute("QTDTOTALRES", BigDecimalUtil.getRounded(totalizadores.getQtdTotalRes(), prodVO.asInt("DECQTD")).toString());
			}
			estoques.setAttribute("QTDTOTALREC", totalizadores.getQtdTotalEstDocaWms().toString());
			// Available total is stock minus reserved, dock stock and WMS-blocked quantities, e.g.
			// 100 − 10 − 5 − 2 = 83.
			estoques.setAttribute("QTDTOTALESTMENOSRES", totalizadores.getQtdTotalEst().subtract(totalizadores.getQtdTotalRes()).subtract(totalizadores.getQtdTotalEstDocaWms()).subtract(totalizadores.getQtdTotalWmsBloqueado()).toString());
			estoques.setAttribute("QTDTOTALWMSBLOQUEADO", totalizadores.getQtdTotalWmsBloqueado().toString());
			
			produto.addContent(estoques);
			
			this.ctx.getBodyElement().addContent(produto);
		}
	}
	
	/**
	 * Builds an outer SELECT that sums stock, reserved and WMS-blocked quantities over a subselect
	 * of TGFEST rows, grouped by the descriptive columns chosen by the display options. The same
	 * column builder produces the outer list, the subselect list and the GROUP BY.
	 */
	private static PreparedStatement buildStatementEstoques(DetalhesEstoqueParam detEstParam) throws Exception {
		DynamicVO empFiltrarVO = null;
		DynamicVO cabVO = null;
		// Restricting to the header's company needs both the option and a NUCVR; the company then
		// comes from the header's CODEMP.
		if (detEstParam.isApenasEmpresaDaNota() && !BigDecimalUtil.isEmpty(detEstParam.getNuCVR())) {
			cabVO = (DynamicVO) detEstParam.getDwfFacade().findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", detEstParam.getNuCVR());
			if (cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODEMP"))) {
				empFiltrarVO = (DynamicVO) detEstParam.getDwfFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.getProperty("CODEMP")});
			}
		}
		
		StringBuffer sqlEstoques = new StringBuffer();
		
		sqlEstoques.append(" SELECT ");
		sqlEstoques.append("\tSUM(X.ESTOQUE) AS ESTOQUE,");
		sqlEstoques.append("\tSUM(X.RESERVADO) AS RESERVADO,");
		sqlEstoques.append("\tSUM(X.WMSBLOQUEADO) AS WMSBLOQUEADO,");
		
		//Adiciona os campos (padrão e adicional) do subselect
		detEstParam.setCamposAdicionaisEstoque(DataDictionaryUtils.getFieldsMetadata("Estoque", null, true));
		// The outer list refers to subselect columns through "X."; the inner list below is built
		// with no alias and the subselect flag set.
		detEstParam.setAlias("X.");
		adicionarCamposEstoque(sqlEstoques, detEstParam);
		
		sqlEstoques.append(" FROM ( ");
		detEstParam.setAlias(null);
		detEstParam.setSubSelect(true);

		sqlEstoques.append(" SELECT");
		
		//Adiciona os campos (padrao e adicionais) do complemento do subselect
		adicionarCamposEstoque(sqlEstoques, detEstParam);

		sqlEstoques.append(" FROM");
		sqlEstoques.append(" \tTGFEST TGFEST");
		
		if (detEstParam.isConsGrupoSoma()) {			
			sqlEstoques.append(" INNER JOIN TGFEMP EMP ON (EMP.CODEMP = TGFEST.CODEMP)");
		} else if (detEstParam.isMostrarEstPorEmp()) {
			sqlEstoques.append(" INNER JOIN TSIEMP EMP ON (EMP.CODEMP = TGFEST.CODEMP)");
		}
		
		if (detEstParam.isMostrarLocal()) {
			sqlEstoques.append(" INNER JOIN TGFLOC LOC ON (LOC.CODLOCAL = TGFEST.CODLOCAL)");
		}

		if (detEstParam.isMostrarEstPorParc()) {
			sqlEstoques.append(" INNER JOIN TGFPAR PAR ON (PAR.CODPARC = TGFEST.CODPARC)");
		}
		
		if (detEstParam.getCodVol() != null) {			
			sqlEstoques.append(" INNER JOIN TGFVOA VOA ON(TGFEST.CODPROD  = VOA.CODPROD AND (VOA.CONTROLE = ' ' OR TGFEST.CONTROLE = VOA.CONTROLE))");
		}
		
		sqlEstoques.append(" WHERE");
		sqlEstoques.append(" \tTGFEST.ATIVO = 'S' AND");
		sqlEstoques.append(" \tTGFEST.CODPROD = ?");
		
		if (empFiltrarVO != null) {
			if (detEstParam.isConsGrupoSoma() && empFiltrarVO.asInt("EMPSOMA") > 0) {
				sqlEstoques.append(" AND (TGFEST.CODEMP = {XEMP} OR EXISTS(SELECT 1 FROM TGFEMP EMP2 WHERE EMP2.CODEMP = TGFEST.CODEMP AND EMP2.EMPSOMA = {XEMP}))");
				// Substitutes the company's EMPSOMA number for the {XEMP} markers already in the
				// buffer, matching that company and every company whose EMPSOMA equals it.
				StringUtils.replaceString("{XEMP}", String.valueOf(empFiltrarVO.asInt("EMPSOMA")), sqlEstoques);
			} else {
				sqlEstoques.append(" AND TGFEST.CODEMP = ").append(empFiltrarVO.asInt("CODEMP"));
			}
		}
		
		
		if (detEstParam.getCodVol() != null) {
			sqlEstoques.append(" \tAND VOA.CODVOL = ?");
		}
		
		// Access filters restrict companies and locals; the local filter uses the LOC alias only
		// when TGFLOC is joined.
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(detEstParam.getCodUsuLogado(), "Empresa", "TGFEST", "CODEMP");
		
		if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
			sqlEstoques.append(" AND ").append(filtro.getWhere());
		}
		
		CentralCertificacaoUtils.FiltroCentral filtroLocal = CentralCertificacaoUtils.buildRegraCentral(detEstParam.getCodUsuLogado(), "Local", detEstParam.isMostrarLocal()?"LOC":"TGFEST", "CODLOCAL");
		if (filtroLocal != null && StringUtils.getEmptyAsNull(filtroLocal.getWhere()) != null) {
			sqlEstoques.append(" AND ").append(filtroLocal.getWhere());
		}
		
		sqlEstoques.append(" ) X ");
		
		sqlEstoques.append(" GROUP BY ");

		detEstParam.setAlias("X.");
		detEstParam.setSubSelect(false);

		adicionarCamposEstoque(sqlEstoques, detEstParam);
		
		sqlEstoques.append(" ORDER BY ");
		sqlEstoques.append(" \tESTOQUE,");
		sqlEstoques.append("\tRESERVADO");
		
		// Parameter order must follow the placeholders in the SQL text: CODPROD first, then CODVOL
		// only when a volume was given, then the access filter parameters, then the local
		// filter's parameters.
		PreparedStatement pstm = detEstParam.getJdbcWrapper().getPreparedStatementForSearch(sqlEstoques.toString());
		int paramIndex = 1;
		pstm.setBigDecimal(paramIndex++, detEstParam.getCodProd());		
		
		if (detEstParam.getCodVol() != null) {
			pstm.setString(paramIndex++, detEstParam.getCodVol());
		}
		
		if (filtro != null && filtro.getParametros() != null) {
			for (Object object : filtro.getParametros()) {
				pstm.setObject(paramIndex++, object);
			}
		}
		
		if (filtroLocal != null && StringUtils.getEmptyAsNull(filtroLocal.getWhere()) != null && filtroLocal.getParametros() != null) {
			for (Object object : filtroLocal.getParametros()) {
				pstm.setObject(paramIndex++, object);
			}
		}
		
		return pstm;
	}
	
	/***
	 * Adiciona ao select os campos de estoque (padrao e adicionais), conforme as opcoes de exibicao
	 * e se a montagem e do subselect ou da consulta externa (com alias).
	 * @throws Exception 
	 */
	private static void adicionarCamposEstoque(StringBuffer sqlEstoques, DetalhesEstoqueParam param) throws Exception {
		// Builds the column list for three uses: the outer SELECT, the subselect and the GROUP BY.
		// The subselect reads raw TGFEST columns and computes the TIPO and PODER labels; the other
		// two reuse those names through the alias.
		StringBuffer sqlCampos = new StringBuffer();

		if (param.isSubSelect()) {
			sqlCampos.append("\tTGFEST.ESTOQUE,");
			sqlCampos.append("\tTGFEST.RESERVADO,");
			sqlCampos.append("\tnullValue(TGFEST.WMSBLOQUEADO,0) AS WMSBLOQUEADO,");
			
			sqlCampos.append("\tTGFEST.CODBARRA,");
			sqlCampos.append("\tTGFEST.DTVAL,");
			sqlCampos.append("\tTGFEST.DTFABRICACAO,");
			sqlCampos.append("\tCASE WHEN TGFEST.TIPO = 'P' THEN 'Pr\u00f3prio' ELSE 'Terceiros' END AS TIPO,");
			sqlCampos.append("\tCASE WHEN TGFEST.CODPARC <> 0 AND TGFEST.TIPO = 'P' THEN 'Terceiros' ELSE 'Pr\u00f3prio' END AS PODER");
		} else {
			sqlCampos.append("\tTGFEST.CODBARRA,");
			sqlCampos.append("\tTGFEST.DTVAL,");
			sqlCampos.append("\tTGFEST.DTFABRICACAO,");
			sqlCampos.append("\tTGFEST.TIPO,");
			sqlCampos.append("\tTGFEST.PODER");
		}

		if (param.isConsGrupoSoma()) {
			sqlCampos.append(" ,EMP.EMPSOMA");
		} else if (param.isMostrarEstPorEmp()) {
			sqlCampos.append(" ,EMP.CODEMP");
			sqlCampos.append(" ,EMP.NOMEFANTASIA");
		}
		
		if (param.isMostrarLocal()) {
			sqlCampos.append(" ,LOC.CODLOCAL");
			sqlCampos.append(" ,LOC.DESCRLOCAL");
		}

		if (param.isMostrarControle()) {
			sqlCampos.append(" ,TGFEST.CONTROLE");
		}

		if (param.isMostrarEstPorParc()) {
			sqlCampos.append(" ,PAR.CODPARC");
			sqlCampos.append(" ,PAR.NOMEPARC");
		}

		if (param.getCodVol() != null) {
			sqlCampos.append(" ,VOA.DIVIDEMULTIPLICA");
			sqlCampos.append(" ,VOA.QUANTIDADE");

			// The subselect renames the unit columns to CODVOLALT and CODVOLPADRAO so that the
			// outer query and buildEstoqueElem can read them by those names.
			if (param.isSubSelect()) {
				sqlCampos.append(" ,VOA.CODVOL AS CODVOLALT");
				sqlCampos.append(" ,(SELECT CODVOL FROM TGFPRO WHERE CODPROD = VOA.CODPROD) AS CODVOLPADRAO");
			} else {
				sqlCampos.append(" ,VOA.CODVOLALT");
				sqlCampos.append(" ,VOA.CODVOLPADRAO");
			}
		}
		
		sqlCampos.append(" ,TGFEST.STATUSLOTE");
		
		StringBuffer sqlCamposAdicionais = new StringBuffer();
		
		// Adiciona os campos adicionais
		for (FieldMetadata campo : param.getCamposAdicionaisEstoque()) {
			// Fields of user type "B" are skipped here and in buildEstoqueElem, so the column
			// lists and the reader stay in step.
			if (!"B".equals(campo.getUserType())) {
				if(campo.isCalculado()) {
					resolveCampoCalculadoEstoque(param.getDwfFacade(), sqlCamposAdicionais, campo.getName(), param.getAlias(), param.isSubSelect());	
				} else {
					sqlCamposAdicionais.append(" ,TGFEST." + campo.getName());
				}
			}
		}
		
		// With an alias outside the subselect, table prefixes become the alias, e.g.
		// "TGFEST.CODBARRA" becomes "X.CODBARRA" and "EMP.EMPSOMA" becomes "X.EMPSOMA".
		if (param.getAlias() != null && param.isSubSelect() == false) {
			String alias = param.getAlias();
			StringUtils.replaceString("EMP.", alias, sqlCampos, true);
			StringUtils.replaceString("LOC.", alias, sqlCampos, true);
			StringUtils.replaceString("TGFEST.", alias, sqlCampos, true);
			StringUtils.replaceString("PAR.", alias, sqlCampos, true);
			StringUtils.replaceString("VOA.", alias, sqlCampos, true);
			StringUtils.replaceString("TGFEST.", alias, sqlCamposAdicionais, true);
		}
		
		sqlEstoques.append(sqlCampos.toString());
		sqlEstoques.append(sqlCamposAdicionais.toString());
	}
	
	/**
	 * Inside the subselect a calculated field becomes its SQL expression, or NULL when it has
	 * none, aliased to its name. Outside it becomes "alias + name", reading the value the
	 * subselect already produced.
	 */
	private static void resolveCampoCalculadoEstoque(EntityFacade dwfFacade, StringBuffer sqlEstoques, String nomeCampo, String alias, boolean ehSubSelect) throws Exception {
		EntityDAO estoqueDao = dwfFacade.getDAOInstance("Estoque");
		Map<String, EntityPropertyDescriptor> transientFields = estoqueDao.getSQLProvider().getTransientFieldsByName();
		if(transientFields != null && !transientFields.isEmpty()) {
			EntityPropertyDescriptor entityDescriptor = transientFields.get(nomeCampo);
			if(entityDescriptor != null) {
				if (entityDescriptor.isSqlExpression()) {
					String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
					if(!sqlExpression.isEmpty()) {
						if(ehSubSelect)
							sqlEstoques.append(", ").append("(").append(sqlExpression).append(")").append(" AS ").append(nomeCampo);
						else
							sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);
					} else {
						if(ehSubSelect)
							sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
						else
							sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);				
					}
				} else {
					if(ehSubSelect)
						sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
					else
						sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);				
				}
			}
			
		}
	}
	
	/**
	 * Sums available WMS stock (stock minus pending exits) for the product in companies using WMS,
	 * excluding blocked addresses, addresses listed in TGWDCA with TIPDOCA 'S' and one special
	 * control. Statements are reused because the query runs once per stock row.
	 */
	private static NativeSql buildQueryWMSEstDisponivel(DetalhesEstoqueParam detEstParam) {
		NativeSql queWmsEstDisponivel = new NativeSql(detEstParam.getJdbcWrapper());
		queWmsEstDisponivel.setReuseStatements(true);
		queWmsEstDisponivel.appendSql("SELECT SUM(nullValue(ESTW.ESTOQUEVOLPAD - ESTW.SAIDPENDVOLPAD,0)) AS WMSESTDISPONIVEL");

		queWmsEstDisponivel.appendSql(" FROM TGWEST ESTW");
		
		queWmsEstDisponivel.appendSql(" INNER JOIN TGWEND WEND ON (WEND.CODEND = ESTW.CODEND)");
		queWmsEstDisponivel.appendSql(" INNER JOIN TGFEMP EMP ON (EMP.CODEMP = WEND.CODEMP)");
		
		queWmsEstDisponivel.appendSql(" WHERE ESTW.CODPROD = :CODPROD");
		queWmsEstDisponivel.appendSql(" AND EMP.UTILIZAWMS =  'S' ");
		queWmsEstDisponivel.appendSql(" AND WEND.BLOQUEADO = 'N'");
		queWmsEstDisponivel.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.TIPDOCA = 'S' AND DCA.CODEND = WEND.CODEND)");
		queWmsEstDisponivel.appendSql(" AND ESTW.CONTROLE <> '#EXPLOTESEP' ");
		
		// Each optional filter adds its named parameter only with its display option, matching the
		// parameters that buildEstoqueElem sets per row.
		if (detEstParam.isMostrarControle()) {
			queWmsEstDisponivel.appendSql(" AND ESTW.CONTROLE = :CONTROLE");
		}
		
		if (detEstParam.isMostrarLocal()) {
			queWmsEstDisponivel.appendSql(" AND nullValue(EMP.WMSLOCALAJEST, (SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'WMSLOCALAJEST')) =  :CODLOCAL");
		}

		if (detEstParam.isConsGrupoSoma() || detEstParam.isMostrarEstPorEmp()) {
			queWmsEstDisponivel.appendSql(" AND EMP.CODEMP =  :CODEMP");
		}
		
		queWmsEstDisponivel.appendSql(" GROUP BY CODPROD");
		
		return queWmsEstDisponivel;
	}

	/**
	 * Builds one stock row and adds its quantities to the totals. It returns null, with nothing
	 * added, when the available or total quantity filter rejects the row.
	 */
	private static Element buildEstoqueElem(ResultSet rs, NativeSql queWmsEstDisponivel, DetalhesEstoqueParam detEstParam, TotalizadoresEstoque totalizadores) throws Exception {
		Element estoque = new Element("estoque");

		BigDecimal qtdEstoque = rs.getBigDecimal("ESTOQUE");
		if (qtdEstoque == null) {
			qtdEstoque = BigDecimal.ZERO;
		}
		BigDecimal qtdReservado = rs.getBigDecimal("RESERVADO");
		if (qtdReservado == null) {
			qtdReservado = BigDecimal.ZERO;
		}
		BigDecimal qtdWmsBloqueado = rs.getBigDecimal("WMSBLOQUEADO");
		if (qtdWmsBloqueado == null) {
			qtdWmsBloqueado = BigDecimal.ZERO;
		}
		if (detEstParam.getCodVol() != null) {
			String divideMult = rs.getString("DIVIDEMULTIPLICA");
			BigDecimal quantidade = rs.getBigDecimal("QUANTIDADE");
			if (quantidade == null) {
				quantidade = BigDecimal.ONE;
			}

			StringBuffer campoVolume = new StringBuffer();
			// "D" multiplies by the unit's quantity and "M" divides rounding up to 2 places.
			// Example with 12: a stock of 5 becomes 60, or a stock of 25 becomes 25 / 12 = 2.09.
			// The VOLUME label reads "<unit> contendo 12 <unit>".
			if ("D".equals(divideMult)) {
				qtdEstoque = qtdEstoque.multiply(quantidade);
				qtdReservado = BigDecimalUtil.getRounded(qtdReservado.multiply(quantidade), UnidadeProdutoUtils.getDecimaisVOA());
				qtdWmsBloqueado = qtdWmsBloqueado.multiply(quantidade);
				campoVolume.append(rs.getString("CODVOLPADRAO")).append(" contendo ").append(quantidade);
				campoVolume.append(" ").append(rs.getString("CODVOLALT"));
			} else if ("M".equals(divideMult)) {
				qtdEstoque = qtdEstoque.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
				qtdReservado = qtdReservado.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
				qtdWmsBloqueado = qtdWmsBloqueado.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
				campoVolume.append(rs.getString("CODVOLALT")).append(" contendo ").append(quantidade);
				campoVolume.append(" ").append(rs.getString("CODVOLPADRAO"));
			}

			XMLUtils.addContentElement(estoque, "VOLUME", campoVolume.toString());
		}

		// The availability filter uses stock minus reserved and blocked quantities, before dock
		// stock is known.
		if (detEstParam.isEstDispoMaiorZero() && (qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado)).doubleValue() <= 0) {
			return null;
		}

		if (detEstParam.isEstMaiorZero() && qtdEstoque.doubleValue() <= 0) {
			return null;
		}

		XMLUtils.addContentElement(estoque, "TIPO", rs);

		XMLUtils.addContentElement(estoque, "PODER", rs);

		XMLUtils.addContentElement(estoque, "CODBARRA", rs);

		XMLUtils.addContentElement(estoque, "STATUSLOTE", rs);

		Timestamp dtFab = rs.getTimestamp("DTFABRICACAO");
		if (dtFab != null) {
			Element dtFabElem = new Element("DTFABRICACAO");
			dtFabElem.setText(TimeUtils.formataDDMMYYYY(dtFab));
			estoque.addContent(dtFabElem);
		}

		BigDecimal qtdDiasVenc = BigDecimal.ZERO;
		Timestamp dtVal = rs.getTimestamp("DTVAL");
		if (dtVal != null) {
			Element dtValElem = new Element("DTVAL");
			dtValElem.setText(TimeUtils.formataDDMMYYYY(dtVal));
			estoque.addContent(dtValElem);

			qtdDiasVenc = new BigDecimal(TimeUtils.getDifference(dtVal, TimeUtils.getNow(), false));
		}

		XMLUtils.addContentElement(estoque, "QTDDIASVENC", qtdDiasVenc);

		// The row's EMPSOMA or CODEMP also becomes the WMS query's company, matching the option
		// used when that query was built.
		if (detEstParam.isConsGrupoSoma()) {
			XMLUtils.addContentElement(estoque, "EMPSOMA", rs);
			queWmsEstDisponivel.setNamedParameter("CODEMP", rs.getBigDecimal("EMPSOMA"));
		} else if (detEstParam.isMostrarEstPorEmp()) {
			XMLUtils.addContentElement(estoque, "CODEMP", rs);
			XMLUtils.addContentElement(estoque, "NOMEFANTASIA", rs);

			queWmsEstDisponivel.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
		}
		if (detEstParam.isMostrarEstPorParc()) {
			XMLUtils.addContentElement(estoque, "CODPARC", rs);
			XMLUtils.addContentElement(estoque, "NOMEPARC", rs);
		}
		if (detEstParam.isMostrarLocal()) {
			XMLUtils.addContentElement(estoque, "CODLOCAL", rs);
			XMLUtils.addContentElement(estoque, "DESCRLOCAL", rs);

			queWmsEstDisponivel.setNamedParameter("CODLOCAL", rs.getBigDecimal("CODLOCAL"));
		}
		if (detEstParam.isMostrarControle()) {
			// Recupera o controle sem os espaços
			XMLUtils.addContentElement(estoque, "CONTROLE", ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));
			queWmsEstDisponivel.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));

			// A control such as "COR:AZ/TAM:M" is split by "/" and each ":" value is matched, in
			// dimension order, against the variations' ABVVAR. The matching NOMVAR is written
			// under the dimension's NOMEATB; controls without a "/" are skipped.
			if (CollectionUtils.isNotEmpty(detEstParam.getDimensoesGrade())) {
				String controle = rs.getString("CONTROLE");
				if (StringUtils.getEmptyAsNull(controle) != null) {
					String[] dimensoes = controle.trim().split("/");
					if (dimensoes.length > 1) {
						int i = 0;

						for (DynamicVO dimensaoGradeVO : detEstParam.getDimensoesGrade()) {
							Collection<DynamicVO> variacaoGrade = dimensaoGradeVO.asCollection("VariacaoDimensaoGrade");
							String variacao = "";
							if (i < dimensoes.length && dimensoes[i].split(":").length > 1) {
								variacao = dimensoes[i].split(":")[1];
							}

							for (DynamicVO variacaoDimensaoGradeVO : variacaoGrade) {
								if (variacao.equals(variacaoDimensaoGradeVO.asString("ABVVAR"))) {
									XMLUtils.addContentElement(estoque, dimensaoGradeVO.asString("NOMEATB"), variacaoDimensaoGradeVO.asString("NOMVAR"));
									break;
								}
							}
							i++;
						}

					}
				}
			}
		}

		// Additional fields are written by user type. A type found inside "T-I-F" is numeric, "D"
		// a date, "H" a date and time, anything else text; a null value is written as empty.
		for (FieldMetadata campo : detEstParam.getCamposAdicionaisEstoque()) {
			if ("B".equals(campo.getUserType())) {
				continue;
			}
			String value = null;
			String fieldName = campo.getName();
			String type = campo.getUserType();

			if (rs.getObject(fieldName) != null) {
				if ("T-I-F".indexOf(type) > -1) {
					value = StringUtils.getNullAsEmpty(rs.getBigDecimal(fieldName));
				} else if ("D".equals(type)) {
					value = TimeUtils.formataDDMMYYYY(rs.getTimestamp(fieldName));
				} else if ("H".equals(type)) {
					value = TimeUtils.formataDDMMYYYYHHMMSS(rs.getTimestamp(fieldName));
				} else {
					value = rs.getString(fieldName);
				}
			}
			XMLUtils.addContentElement(estoque, fieldName, StringUtils.getNullAsEmpty(value));
		}

		// Totals accumulate the unrounded, unit-converted quantities; rounding applies only to the
		// values shown per row.
		totalizadores.addQtdTotalEst(qtdEstoque);
		totalizadores.addQtdTotalRes(qtdReservado);
		totalizadores.addQtdTotalWmsBloqueado(qtdWmsBloqueado);

		if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
			XMLUtils.addContentElement(estoque, "ESTOQUE", qtdEstoque);
			XMLUtils.addContentElement(estoque, "RESERVADO", qtdReservado);
		} else {
			XMLUtils.addContentElement(estoque, "ESTOQUE", BigDecimalUtil.getRounded(qtdEstoque, detEstParam.getProdVO().asInt("DECQTD")));
			XMLUtils.addContentElement(estoque, "RESERVADO", BigDecimalUtil.getRounded(qtdReservado, detEstParam.getProdVO().asInt("DECQTD")));
		}

		XMLUtils.addContentElement(estoque, "WMSBLOQUEADO", qtdWmsBloqueado);

		BigDecimal qtdEstDocaWms = BigDecimal.ZERO;
		// Dock stock is looked up only with the parameter on, for the row's company, control and
		// local as available; otherwise it counts as zero.
		if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
			BigDecimal codEmp = null;
			if (detEstParam.isConsGrupoSoma()) {
				codEmp = rs.getBigDecimal("EMPSOMA");
			} else if (detEstParam.isMostrarEstPorEmp()) {
				codEmp = rs.getBigDecimal("CODEMP");
			}

			qtdEstDocaWms = WmsHelper.getEstoqueDocasEntradaPorProduto(detEstParam.getCodProd(), detEstParam.isMostrarControle() ? rs.getString("CONTROLE") : " ",
					detEstParam.isMostrarLocal() ? rs.getBigDecimal("CODLOCAL") : BigDecimal.ZERO, codEmp);

			totalizadores.addQtdTotalEstDocaWms(qtdEstDocaWms);
			XMLUtils.addContentElement(estoque, "ESTDOCAWMS", qtdEstDocaWms);
		}
		if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
			XMLUtils.addContentElement(estoque, "DISPONIVEL",
					qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).subtract(qtdEstDocaWms).toString());
		} else {
			XMLUtils.addContentElement(estoque, "DISPONIVEL", BigDecimalUtil
					.getRounded(qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).subtract(qtdEstDocaWms), detEstParam.getProdVO().asInt("DECQTD")).toString());
		}

		// The WMS availability is queried with the parameters set for this row and converted to
		// the requested unit when one was given; no result row leaves zero.
		if (detEstParam.isTemWMS()) {
			ResultSet rsWmsEstDisponivel = null;
			BigDecimal wmsEstDisponivel = BigDecimal.ZERO;
			try {
				rsWmsEstDisponivel = queWmsEstDisponivel.executeQuery();
				if (rsWmsEstDisponivel.next()) {
					wmsEstDisponivel = rsWmsEstDisponivel.getBigDecimal("WMSESTDISPONIVEL");
					if (detEstParam.getCodVol() != null) {
						ProdutoVO produtoVO = (ProdutoVO) detEstParam.getDwfFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { detEstParam.getCodProd() }, ProdutoVO.class);
						wmsEstDisponivel = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, wmsEstDisponivel, produtoVO.getCODVOL(), detEstParam.getCodVol());
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsWmsEstDisponivel);
			}
			XMLUtils.addContentElement(estoque, "WMSESTDISPONIVEL", wmsEstDisponivel);
		}

		return estoque;
	}

	/**
	 * For the code in criterio VALOR it lists suggested products, adding prices and promotion data
	 * through fillProdutoOthersFields, prefixed product columns with stock, and formatted
	 * remaining columns.
	 */
	public void consultarProdutosSugeridos(JdbcWrapper jdbcWrapper) throws Exception {

		NativeSql queProdSugerido = null;
		ResultSet rs = null;

		try {
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(criterio, "VALOR");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP");
			queProdSugerido = getQueryProdutoSugerido(jdbcWrapper, codProd);
			Element produtos = new Element("produtos");
			rs = queProdSugerido.executeQuery();
			ResultSetMetaData rsM = rs.getMetaData();

			while (rs.next()) {
				Element produto = new Element("produto");
				fillProdutoOthersFields(rs, produto);
				for (int i = 1; i <= rsM.getColumnCount(); i++) {
					String fieldName = rsM.getColumnName(i);

					if (fieldsProduto.contains(fieldName)) {
						Object value = rs.getObject(fieldName);
						XMLUtils.addContentElement(produto, "Produto." + fieldName, value);

						if ("CODPROD".equals(fieldName)) {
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

					} else {
						Object value = rs.getObject(fieldName);
						XMLUtils.addFormatedContentElement(produto, fieldName, value, false);
					}
				}
				produtos.addContent(produto);
			}
			ctx.getBodyElement().addContent(produtos);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queProdSugerido);
		}
	}

	/**
	 * Suggestions match when TIPORIG is 'P' and CODORIG is the searched product, or 'G' and
	 * CODORIG is its group. The LEFT JOIN keeps a suggestion whose product is missing, with null
	 * product columns. The local list adds AGRUPMIN to the product columns.
	 */
	private NativeSql getQueryProdutoSugerido(JdbcWrapper jdbcWrapper, BigDecimal codProd) throws Exception {
		NativeSql queProdSugerido = new NativeSql(jdbcWrapper);
		Collection<String> fieldsProduto = Arrays.asList("CODPROD", "DESCRPROD", "ATIVO", "USOPROD", "CODGRUPOPROD", "CODVOL", "REFERENCIA", "LOCALIZACAO", "PESOBRUTO", "PESOLIQ",
				"DESCMAX", "CODMOEDA", "DECVLR", "DECQTD", "USALOCAL", "CODLOCALPADRAO", "TIPCONTEST", "AGRUPMIN");

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("    TGFVCS.CODORIG, TGFVCS.CODPRODSUG, TGFVCS.MULTQTD, TGFVCS.QTDSUGERIDA, TGFVCS.TIPORIG, ");
		appendFields(sql, fieldsProduto, "TGFPRO", null);
		resolveCamposAdicionaisProdutoSugerido(dwfFacade, sql, "TGFVCS");
		sql.append(" FROM TGFVCS TGFVCS");
		sql.append("    LEFT JOIN TGFPRO TGFPRO ON(TGFVCS.CODPRODSUG = TGFPRO.CODPROD)");
		sql.append(" WHERE ((EXISTS ");
		sql.append("          (SELECT 1 FROM TGFPRO PROD WHERE PROD.CODPROD = ? ");
		sql.append("\t\t\tAND ((TGFVCS.TIPORIG = 'P' AND PROD.CODPROD = TGFVCS.CODORIG) OR  (TGFVCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = TGFVCS.CODORIG)))))");
		queProdSugerido.appendSql(sql.toString());
		queProdSugerido.addParameter(codProd);

		return queProdSugerido;
	}

	/**
	 * Joins columns with ", ", optionally qualified and aliased, e.g. fields A and B with alias
	 * "T" and prefix "P" give "T.A AS PA, T.B AS PB".
	 */
	private void appendFields(StringBuffer sql, Collection<String> fields, String alias, String preFixoApelido) throws Exception {
		Iterator<String> it = fields.iterator();
		while (it.hasNext()) {
			String field = it.next();
			if (StringUtils.getEmptyAsNull(alias) != null) {
				sql.append(alias).append(".");
			}
			sql.append(field);
			if (StringUtils.getEmptyAsNull(preFixoApelido) != null) {
				sql.append(" AS ").append(preFixoApelido).append(field);
			}
			if (it.hasNext()) {
				sql.append(", ");
			}
		}
	}

	/**
	 * Adds "adicional" fields of VendaCasada. Expression fields become "(expr) AS NAME" with
	 * TGFVCS replaced by the alias; other fields become "alias.NAME".
	 */
	private void resolveCamposAdicionaisProdutoSugerido(EntityFacade dwfFacade, StringBuffer sql, String alias) throws Exception {
		EntityDAO dao = dwfFacade.getDAOInstance("VendaCasada");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		Iterator<Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();

		while (it.hasNext()) {
			Entry<String, EntityPropertyDescriptor> entry = it.next();
			String fieldName = entry.getKey();
			EntityPropertyDescriptor epd = entry.getValue();
			Map fieldInfo = (Map) epd.getField().getUserObject();

			if (!"S".equals(fieldInfo.get("adicional"))) {
				continue;
			}
			if (epd.isSqlExpression()) {
				String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFVCS", alias);
				sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
			} else {
				sql.append(", ").append(alias).append(".").append(fieldName);
			}
		}
	}

	/**
	 * Copies all values into a fresh default VO of the entity, then clears primary key and
	 * references so that the copy can be created as a new record.
	 */
	public static DynamicVO cloneVO(ValueObjectManager manager, DynamicVO source, String entity) throws Exception {
		DynamicVO destVO;

		destVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entity);
		manager.copyValueObject(source, destVO);

		// Limpa a chave primária e as referências da cópia
		destVO.setPrimaryKey(null);
		destVO.clearReferences();

		return destVO;

	}

	/**
	 * Translates in either direction; a table outside the six known names gives "".
	 */
	public static String getTabelaRelacionada(String tabelaOrigem) {
		if (DE_PARA_TABELAS_LIBERACAO.containsKey(tabelaOrigem)) {
			return DE_PARA_TABELAS_LIBERACAO.get(tabelaOrigem);
		}
		return "";
	}

	public static void setupTxProperties(ServiceContext ctx) throws Exception {
		// Takes the first "txProperties" found under "params" at any depth; every lookup below
		// uses the same path.
		Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");

		if (txPropertiesElem == null) {
			txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
		}

		if (txPropertiesElem == null) {

			txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
		}

		setupTxProperties(txPropertiesElem);
	}

	/**
	 * Stores each "prop" child's name and value as a session property; a missing element does
	 * nothing.
	 */
	public static void setupTxProperties(Element txPropertiesElem) throws Exception {
		if (txPropertiesElem != null) {
			List prop = txPropertiesElem.getChildren("prop");

			if (prop != null) {

				Iterator ite = prop.iterator();

				while (ite.hasNext()) {
					Element propElem = (Element) ite.next();

					JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"), XMLUtils.getRequiredAttributeAsString(propElem, "value"));
				}
			}
		}
	}

	/**
	 * False when no service context is current on this thread.
	 */
	public static boolean isClientEventRegistered(String clientEvent) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			return ctx.clientEventIsRegistered(clientEvent);
		} else {
			return false;
		}
	}

	/**
	 * False when there is no Jape session or the property is unset.
	 */
	public static boolean isAgrupaItensSemelhantes() throws Exception {
		if (JapeSession.hasCurrentSession())
			return JapeSession.getPropertyAsBoolean("br.com.meldaria.agrupar.produto.semelhante.cvr", false);
		else
			return false;
	}

	/**
	 * False when there is no Jape session or the property is unset.
	 */
	public static boolean isAlertaItensSemelhantes() throws Exception {
		if (JapeSession.hasCurrentSession())
			return JapeSession.getPropertyAsBoolean("br.com.meldaria.alertar.produto.semelhante.cvr", false);
		else
			return false;
	}

	/**
	 * Builds an unsaved item from the request and returns the first matching item of the same
	 * header, or null.
	 */
	public DynamicVO getItemSemelhanteVO(Element item) throws Exception {
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemPedidoVR");

		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
		fillVoFields(item, itemVO, itemDAO);

		Collection<DynamicVO> vos = getItensSemelhantes(itemVO);
		return !vos.isEmpty() ? vos.iterator().next() : null;
	}

	public static boolean isItensSemelhantes(DynamicVO itemVO) throws Exception {
		Collection<DynamicVO> vos = getItensSemelhantes(itemVO);
		return !vos.isEmpty();

	}
	
	/**
	 * Matches items of the same header with another sequence, the same product, origin local,
	 * control and unit. A blank control is compared as " " on both sides, and a new item with
	 * SEQIVR zero excludes no stored item.
	 */
	public static Collection<DynamicVO> getItensSemelhantes(DynamicVO itemVO)
	throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuCvr = itemVO.asBigDecimalOrZero("NUCVR");
		BigDecimal seqIvr = itemVO.asBigDecimalOrZero("SEQIVR");
		BigDecimal codProd = itemVO.asBigDecimalOrZero("CODPROD");
		BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
		String controle = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE"));
		String codVol = StringUtils.getNullAsEmpty(itemVO.asString("CODVOL"));
		if (controle == null)
			controle = " ";
		StringBuffer where = new StringBuffer();
		where.append("NUCVR = ? AND ").
			append("SEQIVR <> ? AND ").
			append("CODPROD = ? AND ").
			append("CODLOCALORIG = ? AND ").
			append("nullValue(CONTROLE, ' ') = ? AND ").
			append("CODVOL = ?");
		Collection params = new ArrayList();
		params.add(nuCvr);
		params.add(seqIvr);
		params.add(codProd);
		params.add(codLocal);
		params.add(controle);
		params.add(codVol);
		Collection<DynamicVO> vos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemPedidoVR", where.toString(), params.toArray()));
		return vos;
	}
	
	/**
	 * params.nuNota is used as the CabecalhoVendaRapida key; without it, header and operation type
	 * stay null and the flags use their defaults.
	 */
	public static ComercialUtils.PrecoUnitarioInfo inicializaProduto(CentralItemNota.ParamsInicializacaoProduto params) throws Exception {
		ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.codProd });
		
		DynamicVO cabVO = null;
		DynamicVO topVO = null;
		if (!BigDecimalUtil.isEmpty(params.nuNota)) {
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[] { params.nuNota });
			topVO = getTipoOperVO(cabVO);
		}
		
		inicializaCamposSomenteLeitura(prodVO, cabVO, topVO, pui);
		return pui;
	}

	/**
	 * Sets read-only flags for item fields. The product's TIPLANCNOTA opens fields: "Q", "A" or
	 * "V" the quantity, "U" or "A" the unit value, "T" or "V" the total, e.g. "A" leaves only the
	 * total read-only. A blank value locks all three.
	 */
	private static void inicializaCamposSomenteLeitura(DynamicVO prodVO, DynamicVO cabVO, DynamicVO topVO, ComercialUtils.PrecoUnitarioInfo pui)
	throws Exception
	{
		if (prodVO == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00787", new Exception("O produto deve ser informado."));
		setAceptTransientProperties(prodVO);
		setAceptTransientProperties(cabVO);
		setAceptTransientProperties(topVO);
		boolean paramPodeAlterarVlrLiq = MGECoreParameter.getParameterAsBoolean("com.edita.vlrliq.itens");
		boolean paramAceitaDescontoEmProduto = MGECoreParameter.getParameterAsBoolean("com.aceita.desconto.produto");
		boolean paramUtilizaLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
		boolean paramUtilizaControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
		boolean ehVenda = true;
		String tipMov = cabVO != null ? StringUtils.getEmptyAsNull(cabVO.asString("TIPMOV")) : "P";
		if (tipMov == null)
			tipMov = "P";
		String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
		if (tipLancNotaProd == null)
			tipLancNotaProd = " ";
		pui.setQtdEntregueReadOnly(true);
		pui.setQtdNegReadOnly("Q-A-V".indexOf(tipLancNotaProd) < 0);
		pui.setVlrUnitReadOnly("U-A".indexOf(tipLancNotaProd) < 0);
		pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);
		pui.setVlrTotReadOnly("T-V".indexOf(tipLancNotaProd) < 0);
		pui.setPercDescDigitadoReadOnly(true);
		pui.setVlrDescDigitadoReadOnly(true);
		pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);
		pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);
		pui.setCodLocalOrigReadOnly((!paramUtilizaLocal || !prodVO.asBoolean("USALOCAL")));
		pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());
		String topCALCICMS = topVO != null ? topVO.asString("CALCICMS") : "";
		// Tax code is editable only for CALCICMS "D" or "B"; with ehVenda fixed to true, CST IPI
		// and CodEnqIpi follow the same rule.
		if ("D".equals(topCALCICMS) || "B".equals(topCALCICMS)) {
			pui.setCodTribReadOnly(false);
		} else {
			pui.setCodTribReadOnly(true);
		}
		boolean isEditaCstIpi = !ehVenda || (!"B".equals(topCALCICMS) && !"D".equals(topCALCICMS));
		pui.setCstIpiReadOnly(isEditaCstIpi);
		pui.setCodEnqIpiReadOnly(isEditaCstIpi);
		boolean ipiReadOnly = ipiReadOnly(prodVO, topVO);
		pui.setBaseIPIReadOnly(ipiReadOnly);
		pui.setVlrIPIReadOnly(ipiReadOnly);
		
		// ICMS fields are locked for CALCICMS "A", "C" or "G", or when the product-company info
		// for the header's company is "N".
		boolean icmsReadOnly = ("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) || (cabVO != null && "N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), prodVO.asBigDecimalOrZero("CODPROD")))));
		boolean controleReadOnly = true;
		if (paramUtilizaControle) {
			controleReadOnly = false;
			if (cabVO != null && "N".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"))))
				controleReadOnly = true;
		}
		pui.setControleReadOnly(controleReadOnly);
		pui.setControleDestReadOnly(controleReadOnly);
		pui.setBaseIcmsReadOnly(icmsReadOnly);
		pui.setVlrIcmsReadOnly(icmsReadOnly);
		pui.setBaseSubSTITReadOnly(icmsReadOnly);
		pui.setVlrSubSTReadOnly(icmsReadOnly);
		pui.setBaseSTUfDestReadOnly(icmsReadOnly);
		pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);
		pui.setBaseSTANTReadOnly(icmsReadOnly);
		pui.setAliqICMSReadOnly(icmsReadOnly);		

		// A user with a contact code locks control, discount, prices and locals regardless of the
		// earlier flags, so this block must stay after them.
		boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;
		if (b2bMode) {
			pui.setControleReadOnly(true);
			pui.setControleDestReadOnly(true);
			pui.setPercDescReadOnly(true);
			pui.setVlrUnitReadOnly(true);
			pui.setVlrTotReadOnly(true);
			pui.setVlrLiqReadOnly(true);
			pui.setCodLocalOrigReadOnly(true);
			pui.setCodLocalDestReadOnly(true);
		}
		
		pui.setQtdPendenteReadOnly(true);
		// Conferred quantity and invoicing flags are editable only for TIPMOV P, O, V, C, J or Q;
		// a missing header counts as "P".
		if (tipMov != null && "P-O-V-C-J-Q".indexOf(tipMov) > -1) {
			pui.setQtdConferidaReadOnly(false);
			pui.setFaturarReadOnly(false);
		} else {
			pui.setQtdConferidaReadOnly(true);
			pui.setFaturarReadOnly(true);
		}
		
		if (!NumeroSerieGlobalHelper.usaSerieGlobal() || !NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) || (tipMov != null && !ComercialUtils.ehVenda(tipMov))) {
			pui.setNrSerieReservaReadOnly(true);
		}
	}
	
	/**
	 * Locked for CALCICMS "A", "C" or "G"; the product argument does not affect the result.
	 */
	private static boolean ipiReadOnly(DynamicVO produtoVO, DynamicVO topVO) throws Exception {
		String topCALCICMS = topVO != null ? topVO.asString("CALCICMS") : null;
		return ("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS));
	}
	
	/**
	 * Marca os <code>DynamicVO</code> com a propriedade <code>aceptTransientProperties</code> <code>true</code>.
	 * Isso evita erros ao tentar setar propriedades transientes ao vo (usar <code>setProperty(..)</code>)
	 */
	private static void setAceptTransientProperties(DynamicVO vo) throws Exception {
		if (vo != null)
			vo.setAceptTransientProperties(true);
	}
	
	/**
	 * Creates a TGFCAB record from a header. Missing dates default to now for DTNEG and to DTNEG
	 * for DTMOV and DTENTSAI; CODVEND and NUMNOTA default to zero and TIPMOV is always "P".
	 */
	public static DynamicVO gerarCabNotaVO(EntityFacade dwfFacade, JdbcWrapper jdbc, DynamicVO cabVRVO)
	throws Exception
	{
		Timestamp dtNeg = cabVRVO.getProperty("DTNEG") != null ? cabVRVO.asTimestamp("DTNEG") : TimeUtils.getNow();
		Timestamp dtMov = cabVRVO.getProperty("DTMOV") != null ? cabVRVO.asTimestamp("DTMOV") : dtNeg;
		Timestamp dtEntSai = cabVRVO.getProperty("DTENTSAI") != null ? cabVRVO.asTimestamp("DTENTSAI") : dtNeg;
		ParamsGeraVO params = new ParamsGeraVO(dwfFacade, jdbc);
		params.setFieldValue("CODPARC", cabVRVO.getProperty("CODPARC"));
		params.setFieldValue("CODEMP", cabVRVO.getProperty("CODEMP"));
		params.setFieldValue("CODVEND", cabVRVO.asBigDecimalOrZero("CODVEND"));
		params.setFieldValue("CODTIPOPER", cabVRVO.getProperty("CODTIPOPER"));
		params.setFieldValue("DHTIPOPER", cabVRVO.getProperty("DHTIPOPER"));
		params.setFieldValue("CODTIPVENDA", cabVRVO.getProperty("CODTIPVENDA"));
		params.setFieldValue("DHTIPVENDA", cabVRVO.getProperty("DHTIPVENDA"));
		params.setFieldValue("NUMNOTA", cabVRVO.asBigDecimalOrZero("NUMNOTA"));
		params.setFieldValue("TIPMOV", "P");
		params.setFieldValue("VLRNOTA", cabVRVO.getProperty("VLRNOTA"));
		params.setFieldValue("DTNEG", dtNeg);
		params.setFieldValue("DTMOV", dtMov);
		params.setFieldValue("DTENTSAI", dtEntSai);
		return gerarCabVO(params);
	}
	
	/**
	 * Generates NUNOTA on a default CabecalhoNota VO first, because the native insert needs the
	 * key. It then inserts with insertTGFCAB.sql and reloads the entity so that the caller gets
	 * database defaults; params.jdbc must have an open session.
	 */
	private static DynamicVO gerarCabVO(ParamsGeraVO params)
	throws Exception
	{
		EntityFacade dwfFacade = params.dwfFacade;
		DynamicVO cabecalhoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
		cabDAO.runKeyGenerationTask((EntityVO)cabecalhoVO, params.jdbc);
		NativeSql insertTGFCAB = null;
		try {
			insertTGFCAB = new NativeSql(params.jdbc);
			insertTGFCAB.loadSql(CentralVendaRapidaHelper.class, "insertTGFCAB.sql");
			insertTGFCAB.setNamedParameter("NUNOTA", cabecalhoVO.asBigDecimal("NUNOTA"));
			insertTGFCAB.setNamedParameter("CODPARC", params.getFieldValue("CODPARC"));
			insertTGFCAB.setNamedParameter("CODEMP", params.getFieldValue("CODEMP"));
			insertTGFCAB.setNamedParameter("CODEMPNEGOC", params.getFieldValue("CODEMP"));
			insertTGFCAB.setNamedParameter("CODVEND", params.getFieldValue("CODVEND"));
			insertTGFCAB.setNamedParameter("CODTIPOPER", params.getFieldValue("CODTIPOPER"));
			insertTGFCAB.setNamedParameter("DHTIPOPER", params.getFieldValue("DHTIPOPER"));
			insertTGFCAB.setNamedParameter("CODTIPVENDA", params.getFieldValue("CODTIPVENDA"));
			insertTGFCAB.setNamedParameter("DHTIPVENDA", params.getFieldValue("DHTIPVENDA"));
			insertTGFCAB.setNamedParameter("NUMNOTA", params.getFieldValue("NUMNOTA"));
			insertTGFCAB.setNamedParameter("TIPMOV", params.getFieldValue("TIPMOV"));
			insertTGFCAB.setNamedParameter("VLRNOTA", params.getFieldValue("VLRNOTA"));
			insertTGFCAB.setNamedParameter("DTNEG", params.getFieldValue("DTNEG"));
			insertTGFCAB.setNamedParameter("DTMOV", params.getFieldValue("DTMOV"));
			insertTGFCAB.setNamedParameter("DTENTSAI", params.getFieldValue("DTENTSAI"));
			insertTGFCAB.setNamedParameter("DTALTER", TimeUtils.getNow());
			insertTGFCAB.executeUpdate();
			cabecalhoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { cabecalhoVO.asBigDecimal("NUNOTA") });
		} finally {
			NativeSql.releaseResources(insertTGFCAB);
		}
		return cabecalhoVO;
	}
	
	/**
	 * True only when all eight listed fields have non-null values.
	 */
	private static boolean isGeraCab(ParamsGeraVO params)
	throws Exception
	{
		Collection<String> campos = Arrays.asList(new String[] { "CODPARC", "CODEMP", "CODTIPOPER", "CODTIPVENDA", "VLRNOTA", "DHTIPOPER", "DHTIPVENDA", "TIPMOV" });
		for (String name : campos) {
			if (params.getFieldValue(name) == null)
				return false;
		}
		return true;
	}
	
	/**
	 * Sets to zero each listed property that exists and is null, e.g. "VLRFRETE,VLRSEG"; empty
	 * tokens are ignored.
	 */
	public static void setPropertyZeroIfNull(DynamicVO vo, String fieldNameList) throws Exception {
		if (vo == null || fieldNameList == null)
			return;
		Collection<String> fields = StringUtils.buildTokens(fieldNameList, ",", new StringUtils.TokenBuilder() {
			public Object buildToken(String s) {
				return StringUtils.getEmptyAsNull(s);
			}
		});
		if (CollectionUtils.isNotEmpty(fields)) {
			for (String fieldName : fields) {
				if (fieldName != null && vo.containsProperty(fieldName) && vo.getProperty(fieldName) == null)
					vo.setProperty(fieldName, BigDecimal.ZERO);
			}
		}
	}
	
	/**
	 * Confirms the note named by the request's "nota" NUNOTA under the CAC rules and writes
	 * numNota and statusNota to the body. Releases the rules request are re-keyed to this header's
	 * NUCVR and returned.
	 */
	public static Collection confirmarPedidoVR(Element notaElem, CentralVendaRapidaHelper centralHelper)
	throws MGEModelException
	{
		ServiceContext ctx = centralHelper.getContext();
		Collection solicitacoesLiberacao = new ArrayList();
		try {
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");
			CACHelper cacHelper = new CACHelper();
			CACHelper.setupTxProperties(notaElem.getChild("txProperties"));
			JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota"));
			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
			cacHelper.setPedidoWeb(ehPedidoWeb);
			BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
			PrePersistEntityState cabState = ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras);
			DynamicVO newCabVO = cabState.getNewVO();
			BigDecimal numNota = newCabVO.asBigDecimal("NUMNOTA");
			String statusNota = newCabVO.asString("STATUSNOTA");
			XMLUtils.addContentElement(ctx.getBodyElement(), "numNota", numNota);
			XMLUtils.addContentElement(ctx.getBodyElement(), "statusNota", statusNota);
			if (CollectionUtils.isNotEmpty(bRegras.getLiberacoesSolicitadas()))
			{
				solicitacoesLiberacao.addAll(centralHelper.createSolicLib(bRegras.getLiberacoesSolicitadas(), centralHelper.getNuCVR()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A canceled service is reported to the client as "N" with a message and returns the
			// releases gathered so far; any other exception is rethrown as MGEModelException.
			if (e instanceof ServiceCanceledException) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "N");
				XMLUtils.addContentElement(ctx.getBodyElement(), "msg", "O pedido n\u00e3o p\u00f4de ser confirmado pois h\u00e1 valida\u00e7\u00f5es que requerem a sua aten\u00e7\u00e3o.");
			} else {
				MGEModelException.throwMe(e);
			}
		} 
		return solicitacoesLiberacao;
	}
	
	/**
	 * Moves released approvals of the three VR tables from the old key to the new one, translating
	 * each table name.
	 */
	public static void validarSolicitacoesVR(BigDecimal oldChave, BigDecimal newChave)
	throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper where = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCVR', 'TGFIVR', 'TGFFVR') ", new Object[] { oldChave });
		Collection solicitacoesVoVR = dwfEntityFacade.findByDynamicFinderAsVO(where);
		if (CollectionUtils.isNotEmpty(solicitacoesVoVR)) {
			transporLiberacoesVR(dwfEntityFacade, solicitacoesVoVR, newChave);
		}
	}
	
	/**
	 * Uses the same key format as consultarProdutos, from the criterio's resourceID attribute;
	 * without a saved config it returns a built-in default with token search enabled.
	 */
	public static Element getConfigBuscaProdutos(Element criterio) throws Exception {
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		String resourceID = "BuscaAvancTokenCfgCvr:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
		Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
		if (config == null) {
			Document doc = XMLUtils.buildDocumentFromString("<buscaAvancada resourceID=\"br.com.meldaria.com.cons.consultaProdutos\" usaBuscaToken=\"true\"><tipoBuscaToken>0</tipoBuscaToken><buscaCodProdToken>false</buscaCodProdToken></buscaAvancada>");
			config = doc.detachRootElement();
		}
		return config;
	}
	
	/**
	 * The config's resourceID attribute must be present, since it is read as required to form the
	 * key.
	 */
	public static void salvarConfigBuscaProdutos(Element config) throws Exception {
		String resourceID = "BuscaAvancTokenCfgCvr:" + XMLUtils.getRequiredAttributeAsString(config, "resourceID");
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		ConfigUtils.salvarConfig(codUsuLogado, resourceID, config);
	}
	
	/**
	 * Named field values for gerarCabVO, carried with the facade and the JDBC wrapper that the
	 * insert uses.
	 */
	public static class ParamsGeraVO {
		private EntityFacade dwfFacade;
		private JdbcWrapper jdbc;
		private Map<String, Object> fieldsValue = new HashMap<>();
		
		public ParamsGeraVO(EntityFacade dwfFacade, JdbcWrapper jdbc) {
			this.dwfFacade = dwfFacade;
			this.jdbc = jdbc;
		}
		
		public void setFieldValue(String name, Object value) {
			this.fieldsValue.put(name, value);
		}
		
		public Object getFieldValue(String name) {
			return this.fieldsValue.get(name);
		}
	}

	/**
	 * Every sum starts at zero, so a missing aggregate row leaves zero totals.
	 */
	private static class SomaItens {
		private BigDecimal soma = BigDecimal.ZERO;
		private BigDecimal somaServico = BigDecimal.ZERO;
		private BigDecimal somaCustoServ = BigDecimal.ZERO;
		private BigDecimal somaCustoProd = BigDecimal.ZERO;
		private BigDecimal somaSemIpi = BigDecimal.ZERO;
		private BigDecimal somaBaseIcms = BigDecimal.ZERO;
		private BigDecimal somaVlrIcms = BigDecimal.ZERO;
		private BigDecimal somaBaseIpi = BigDecimal.ZERO;
		private BigDecimal somaVlrIpi = BigDecimal.ZERO;
		private BigDecimal somaBaseSubst = BigDecimal.ZERO;
		private BigDecimal somaVlrSubst = BigDecimal.ZERO;
		private BigDecimal somaBaseIss = BigDecimal.ZERO;
		private BigDecimal somaVlrIss = BigDecimal.ZERO;
		private BigDecimal somaVlrTot = BigDecimal.ZERO;
		private BigDecimal somaDesconto = BigDecimal.ZERO;

	}
}
