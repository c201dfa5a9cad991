package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.ExecParamsCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Attribute;
import org.jdom.Element;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import com.meldaria.util.UIDGenerator;
import java.util.Date;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.PageLoaderUtil;
import com.meldaria.util.Pair;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import br.com.meldaria.modelcore.comercial.centrais.ConsultaProdutosHelper;
import com.meldaria.util.JdbcUtils;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.MGEUtils;
import com.meldaria.util.CollectionUtils;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.DecimalFormat;
import javax.ejb.EJBException;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.metadata.EntityField;
import com.meldaria.util.ReflectUtils;
import java.util.List;
import org.jdom.Document;
import org.jdom.CDATA;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.jape.PersistenceException;
import java.sql.ResultSetMetaData;
import javax.ejb.FinderException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.GradeProdutoHelper;
import br.com.meldaria.modelcore.comercial.regras.ExtensoesGarantia;
import java.util.Set;
import br.com.meldaria.mgecomercial.model.facades.helpper.carrinho.CarrinhoHelper;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import java.io.ByteArrayInputStream;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.custompanel.CustomPanel;
import br.com.meldaria.modelcore.custompanel.CustomPanelMetadados;
import br.com.meldaria.modelcore.custompanel.CustomPanelResult;
import java.util.Map.Entry;
import java.io.InputStream;
import java.util.HashSet;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import org.jdom.Text;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.modelcore.dwfdata.DynamicReference;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import com.google.gson.JsonObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConsultaProdutosSPBean implements SessionBean {
    private static final String PREFIX_CONF_CONSULTA_PRODUTOS = "ConsProdCfg";

    private static final String PREFIX_CONF_PAINEL_RESULTADO = "PanResultCfg";

    private static final String PREFIX_CONF_BUSCA_AVANCADA = "BuscaAvancCfg";

    private static final String PREFIX_CONF_BUSCA_AVANCADA_TOKEN = "BuscaAvancTokenCfg";

    /**
     * 64 digits with HALF_UP, for example 2/3 keeps 64 digits and ends in 7.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private static final String PREFIX_CONF_ORDENACAO = "OrdenacaoCfg";

    private static final String PREFIX_CONF_ESTADO_CONSULTA = "EstadoConsProdCfg";

    private static final String PREFIX_CAMPO_ADICIONAL = "AD_";

    private static final BigDecimal NU_ESTRUTURA_CLASSIFICADORES = BigDecimalUtil.valueOf(4L);

    private static final Collection<String> CAMPOS_CARACTERISTICA_PROD_DEFAULT =
            Arrays.asList("COMPLDESC",
                    "GRUPODESCPROD",
                    "MARCA",
                    "UNIDADE",
                    "PESOBRUTO",
                    "PESOLIQ",
                    "AGRUPMIN",
                    "DESCMAX",
                    "REFFORN"
            );

    private static final Collection<String> OUTRAS_INFORMACOES_DEFAULT =
            Arrays.asList("COTACOES",
                    "EXTENSOES_GARANTIA",
                    "SERIE",
                    "CONSIGNACOES",
                    "DETALHES_ESTOQUE",
                    "VENDA_CASADA",
                    "CARACTERISTICAS",
                    "DETALHES_PRECO",
                    "ENTRADAS_PENDENTES",
                    "RESERVAS",
                    "PROD_ALTERNATIVOS",
                    "APLICACAO_PRODUTO",
                    "PRODUCAO_PROGRAMADA"
            );

    private static final Collection<String> OUTRAS_INFORMACOES_DEFAULT_STDHIDE =
            Arrays.asList(
                    "APLICACAO_PRODUTO"
            );

    private static final String COR_PADRAO_PROMOCAO = "16776960";

    private static final String COR_PADRAO_LIQUIDACAO = "16711680";

    private static final int QTDE_NENHUMA = 0;

    private static final int QTDE_ULTIMA_NEGOCIACAO = 1;

    private static final int QTDE_SOMATORIO = 2;

    private static final int QTDE_MEDIA = 3;

    private static final int QTDE_MAIOR = 4;

    private static final int QTDE_MENOR = 5;

    private static final String FILTRO_ULTIMA_NEGOCIACAO = "U";

    private static final String FILTRO_HISTORICO_CONSUMO = "H";

    private static final int PROXIMA_COMPRA_TODOS = 0;

    private static final int PROXIMA_COMPRA_VENCIDA = 1;

    private static final int PROXIMA_COMPRA_A_VENCER = 2;

    private static final String DTPREVENT_NOTA = "0";

    private static final String DTPREVENT_ITEM = "1";

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every bean instance, so
     * each use formats through its own copy.
     */
    private static SimpleDateFormat DDMMYY_HHMMSS = new SimpleDateFormat("ddMMyyHHmmss");

    private static Pattern patternOnlyNumbers = Pattern.compile("[0-9]+");

    private SessionContext sessionContext;

    /**
     * Static field, so its value is shared by all instances of the bean.
     */
    private static int precoDaVenda = 0;

    /**
     * Appends the Central rules for products and product groups to regraCentral, each as " AND (
     * ... )", and adds their bind parameters to regraParams. Alias qualifies CODPROD and
     * CODGRUPOPROD in the generated clauses. Callers must join regraCentral to a WHERE clause that
     * already has a condition, since each piece starts with AND.
     */
    private void getRegraCentral(StringBuffer regraCentral, Collection regraParams, String alias) throws Exception {
        // With no logged user in the session, nothing is appended and both buffers are left as
        // they were.
        BigDecimal codUsuarioLogado = (java.math.BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        if (codUsuarioLogado != null) {
            String campoLinha = "CODPROD";
            String campoGrupoLinha = "CODGRUPOPROD";

            // Inclui regra da Central para os produtos
            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Produto", alias, campoLinha);

            // Empty and null where-clauses are treated alike, so a blank rule adds neither an AND
            // clause nor parameters.
            if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                regraCentral.append(" AND ").append("( ").append(filtro.getWhere()).append(" )");
                // Parameters are appended in the same order as their clause, so the placeholders
                // in regraCentral stay aligned with regraParams.
                regraParams.addAll(filtro.getParametros());
            }

            // Inclui regra da Central para grupo de produtos
            filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Grupo de Produto", alias, campoGrupoLinha);

            if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                regraCentral.append(" AND ").append("( ").append(filtro.getWhere()).append(" )");
                regraParams.addAll(filtro.getParametros());
            }
        }
    }

	private static class MontaValoresProdutoParam {
        private ResultSet rs;

        private Map<String, Object> configConsulta;

        private Element produto;

        private BigDecimal parceiroUsuarioLogado;

        private BigDecimal nuNota;

        private BigDecimal qtdNeg;

        private BigDecimal codParc;

        private BigDecimal codEmp;

        private BigDecimal ultValorHistConsumo;

        private Boolean isPromocao;

        private Boolean isLiquidacao;

        private Boolean checkImagem = false;

        private Map<String, InfoEstoque> colunasDoEstoque;
	}

	public void consultaProdutos(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		final Trace.Span consultaProdutosEvt = Trace.start("Consulta de Produtos", null, null);
		consultaProdutosEvt.markAsParent();

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			final FinalWrapper<JdbcWrapper> jdbcFinal = new FinalWrapper<JdbcWrapper>();
			jdbcFinal.setWrapperReference(jdbcWrapper);

			final Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");

			Element dadosContextualizados = XMLUtils.getChild(filtros, "dadosContextualizados");
			final BigDecimal codParc = dadosContextualizados != null ? XMLUtils.getContentChildAsBigDecimal(dadosContextualizados, "CODPARC") : BigDecimal.ZERO;

			final BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(filtros, "nuNota");

			Runnable executor = new Runnable() {
				@Override
				public void run() {
					JapeSession.SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
						JdbcWrapper jdbcWrapper = jdbcFinal.getWrapperReference();
						final Timestamp dtHoraExec = TimeUtils.getNow();
						final BigDecimal tipoTabPrecos = (BigDecimal)ParameterUtils.getParameter("os.tipo.tabela.preco");
						BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
						Map<String,Object> configuracao = new HashMap<String, Object>();
						configuracao.put("codUsuLogado", codUsuLogado);
						configuracao.put("paramTipTabPreco", tipoTabPrecos);

						BigDecimal codProdMp = XMLUtils.getContentChildAsBigDecimal(filtros, "codProdMP");
						Element criterio = XMLUtils.getRequiredChild(filtros, "criterio");
						Element personalizedFilter = null;

						if(codProdMp == null) {
							personalizedFilter = filtros.getChild("filtroPersonalizado");
						}

						final boolean isPromo = Boolean.parseBoolean(filtros.getChildText("isPromocao"));
						final boolean isLiq = Boolean.parseBoolean(filtros.getChildText("isLiquidacao"));

						BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(criterio, "CODPROD");

						final String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");

						String valorBusca = null;
						if(codProdMp == null) {
							valorBusca = XMLUtils.getContentChildAsString(criterio, "VALOR");
						}

						BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(criterio, "NUTAB");
						if (nuTab == null){
							nuTab = XMLUtils.getAttributeAsBigDecimal(criterio, "NUTAB");
						}

						BigDecimal codEstClassifi = null;
						if(codProdMp == null) {
							codEstClassifi = XMLUtils.getContentChildAsBigDecimal(criterio, "CODESTCLASSIFI");
						}

						boolean restringirAcessoVendedorRegiao = MGECoreParameter.getParameterAsBoolean("mgecom.restringir.acesso.vendedores.por.regiao");
						boolean tipoTabPrecoRegiaoVendedor = tipoTabPrecos != null && tipoTabPrecos.intValue() == 1;
						BigDecimal codVend = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "CODVEND"));
						if(restringirAcessoVendedorRegiao && tipoTabPrecoRegiaoVendedor) {
							BigDecimal codReg = BigDecimalUtil.getValueOrZero(ComercialUtils.getCodRegVendedorUsuLogado(jdbcWrapper, codUsuLogado));
							if(codReg.compareTo(BigDecimal.ZERO) != 0 && BigDecimalUtil.getValueOrZero(codVend).compareTo(BigDecimal.ZERO) == 0) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00171", new Exception("Quando o parâmetro RESTACESSVENDRG está ligado é necessário contextualizar um vendedor para realizar a pesquisa."));
							}
						}

						configuracao.put("CODPARC", XMLUtils.getContentChildAsBigDecimal(criterio, "CODPARC"));
						configuracao.put("CODEMP", XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP"));
						configuracao.put("CODVEND", codVend);
						configuracao.put("nuTab", nuTab);

						Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, "PanResultCfg:" + resourceID);
						if (configElem == null) {
							configElem = getConfigPainelResultadoDefault();
						}

						BigDecimal percDesc = XMLUtils.getAttributeAsBigDecimal(criterio, "PERCDESC");
						configuracao.put("linhas", getConfigLinhas(configElem));
						configuracao.put("precos", getConfigPrecos(configElem));
						configuracao.put("estoques", getConfigEstoques(configElem));
						configuracao.put("dtFormatAsDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
						configuracao.put("daoProduto", dwfFacade.getDAOInstance("Produto"));
						configuracao.put("jdbc", jdbcWrapper);
						configuracao.put("percDesc", percDesc);
						Element consultaProdutosEl = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsProdCfg:" + resourceID);
						String corPromocao = null;
						String corLiquidacao = null;
						if(consultaProdutosEl != null) {
							corPromocao = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORPROMOCAO"));
							corLiquidacao = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORLIQUIDACAO"));
						}

						if (corPromocao == null) {
							corPromocao = "16776960";
						}

						if (corLiquidacao == null) {
							corLiquidacao = "16711680";
						}
						configuracao.put("corPromocao", corPromocao);
						configuracao.put("corLiquidacao", corLiquidacao);

						TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
						boolean buscaPorToken = StringUtils.getEmptyAsNull(valorBusca) != null
								&& 	tokenProduto != null
								&& 	tokenProduto.isAtivo()
								&& 	TokenProdutoHelper.isUsaTokenizacao();

						Trace.Span montagemConsultaProdEvt = Trace.start("Montagem da Query da Consulta de Produtos", null, null);
						final NativeSql natsql = new NativeSql(jdbcWrapper);
						natsql.appendSql(" SELECT");
						natsql.appendSql(" \t  TGFPRO.CODPROD,");
						natsql.appendSql(" \t  TGFPRO.DESCRPROD,");
						natsql.appendSql(" \t  TGFPRO.USOPROD,");
						natsql.appendSql(" \t  TGFPRO.CODVOL,");
						natsql.appendSql(" \t  TGFPRO.DECQTD,");
						natsql.appendSql(" \t  TGFPRO.DECVLR,");
						natsql.appendSql(" \t  TGFPRO.CORFONTCONSPRECO,");
						natsql.appendSql(" \t  TGFPRO.CORFUNDOCONSPRECO,");
						natsql.appendSql(" \t  TGFPRO.TIPLANCNOTA,");
						natsql.appendSql(" \t  TGFPRO.AGRUPMIN,");
						natsql.appendSql(" \t  TGFPRO.CODMOEDA AS CODMOEDAX,");
						natsql.appendSql(" \t  TGFPRO.ORDEMMEDIDA,");
						natsql.appendSql(" \t  TGFPRO.TIPCONTEST, ");
						natsql.appendSql(" \t  CASE WHEN TGFPRO.IMAGEM IS NULL THEN 'N' ELSE 'S' END AS TEMIMAGEM ");

						natsql.appendSql(resolverCamposCadastro(configuracao, "TGFPRO"));

						if (buscaPorToken) {
							String resourceIDConfigToken = "BuscaAvancTokenCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
							TokenProdutoHelper.buildRelevanciaToken(natsql, valorBusca, tokenProduto, codUsuLogado, resourceIDConfigToken);
						}

						natsql.appendSql(" FROM ");
						natsql.appendSql("\t  TGFPRO ");

						StringBuffer criteriaExpression = new StringBuffer();
						Collection<Object> parameters = null;
						EntityDAO.CompiledCriteria compiledCriteria = null;

						if (personalizedFilter != null) {
							String filterExpression = XMLUtils.getContentChildAsString(personalizedFilter, "expression");
							if (filterExpression != null) {
								if (criteriaExpression.length() > 0) {
									criteriaExpression.append(" AND ");
								}
								criteriaExpression.append(filterExpression);
								parameters = ParameterUtils.processParameters(personalizedFilter.getChild("parameters"));
							}
						}

						Collection<String> refsAlias = new ArrayList<String>();

						if (criteriaExpression.length() > 0) {
							compiledCriteria = dwfFacade.getDAOInstance("Produto").buildCompiledCriteria(criteriaExpression.toString(), null,
								parameters != null ? parameters.toArray() : null, true);
						}

						if (compiledCriteria != null) {
							String compFrom = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
							if (compFrom != null) {
								natsql.appendSql(compFrom);
							}
						}

						natsql.appendSql("/* ${tabelas} */");

						natsql.appendSql(" WHERE TGFPRO.CODPROD <> 0 ");

						if (MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos")) {
								natsql.appendSql(" AND (TGFPRO.ATIVO = 'S' " + "OR TGFPRO.CODPRODSUBST > 0) ");
						} else {
								natsql.appendSql(" AND TGFPRO.ATIVO = 'S' ");
						}


						String compWhere = null;
						if (compiledCriteria != null) {
							compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
							if (compWhere != null) {
								natsql.appendSql(" AND (").appendSql(compWhere).appendSql(")");
								natsql.addParameter(compiledCriteria.getParams());
							}
						}

						NativeSql buscaPkSql = new NativeSql(jdbcWrapper);
						//Prepara SQL para busca do produto em caso de buscar pela CHAVE do produto (CODPROD)
						buscaPkSql.appendSql(natsql.getSqlBuf().toString());
						if(compiledCriteria != null && compWhere != null) {
							buscaPkSql.addParameter(compiledCriteria.getParams());
						}
						buscaPkSql.appendSql(" AND TGFPRO.CODPROD = ?");
						StringUtils.replaceString("/* ${tabelas} */","",buscaPkSql.getSqlBuf(),true);

						if (nuNota != null) {
							String queryExtraParam = StringUtils.getEmptyAsNull((String) ParameterUtils.getParameter("com.criterio.adicional.catalogo.produto.central"));
							if (queryExtraParam != null) {
								queryExtraParam = queryExtraParam.trim();
								if (!queryExtraParam.toUpperCase().startsWith("AND")) {
									natsql.appendSql(" AND ");
								}
								natsql.appendSql(queryExtraParam).appendSql(" ");
								natsql.setNamedParameter("NUNOTA", nuNota);
							}
						}

						if(codProdMp != null) {
							natsql.appendSql(" AND CODPROD IN (SELECT CODMATPRIMA FROM TGFICP WHERE CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = ' ' AND VARIACAO = 30000) ");
							natsql.addParameter(codProdMp);
						}


						if (isPromo || isLiq) {
							MontaValoresProdutoParam param = new MontaValoresProdutoParam();
							param.configConsulta = configuracao;
							param.parceiroUsuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getCodParc();
							param.nuNota = nuNota;
							param.codParc = XMLUtils.getContentChildAsBigDecimal(criterio, "CODPARC");
							param.codEmp = XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP");

							criarCacheConfiguracoes(param);

							filtrarProdutosPromocaoeLiquidacao(natsql, param, codProd, isLiq, isPromo);
						}

						if (codProd != null) {
							natsql.appendSql(" AND TGFPRO.CODPROD = ?");
							natsql.addParameter(codProd);
						} else if (!buscaPorToken) {
							Element configBuscaAvancada = loadConfigBuscaAvancada("BuscaAvancCfg:" + resourceID, codUsuLogado);
							StringBuffer sqlBuscaAvancada = new StringBuffer();
							if (StringUtils.getEmptyAsNull(valorBusca) != null) {
								if (configBuscaAvancada != null) {
									if (!XMLUtils.getAttributeAsBoolean(configBuscaAvancada, "BUSCA_PALAVRA_INTEIRA")) {
										valorBusca = valorBusca.replaceAll("\\s+", "%");
									}
									Iterator<String> refsAliasIterator = refsAlias.iterator();

									for (Element fieldElem : (List<Element>) configBuscaAvancada.getChildren()) {
										if ("S".equals(XMLUtils.getRequiredAttributeAsString(fieldElem, "PESQUISAR"))) {
											String tableName = XMLUtils.getRequiredAttributeAsString(fieldElem, "TABELA");
											String fieldName = fieldElem.getName();
											String fieldExpression = null;
											String expressionWrapper = null;
											boolean strictSearch = false;
											if ("TGFGRU".equals(tableName)) {
												while (refsAliasIterator.hasNext()) {
													String refName = refsAliasIterator.next();
													if (refName.contains("GrupoProduto")) {
														fieldExpression = refName + "." + fieldName;
													}
												}
												if (fieldExpression == null) {
													StringUtils.replaceString("/* ${tabelas} */", ", TGFGRU" + "/* ${tabelas} */", natsql.getSqlBuf(), false);

													natsql.appendSql(" AND TGFGRU.CODGRUPOPROD = TGFPRO.CODGRUPOPROD ");
												}
											} else if ("TGFBAR".equals(tableName)) {
												expressionWrapper = " EXISTS(SELECT 1 FROM TGFBAR WHERE TGFBAR.CODPROD = TGFPRO.CODPROD AND ${FIELD_EXPRESSION}) ";
												strictSearch = patternOnlyNumbers.matcher(valorBusca).matches();
											} else if ("TGFPAP".equals(tableName)) {
												expressionWrapper = " EXISTS(SELECT 1 FROM TGFPAP WHERE TGFPAP.CODPROD = TGFPRO.CODPROD AND ${FIELD_EXPRESSION}) ";
												strictSearch = patternOnlyNumbers.matcher(valorBusca).matches();
											}

											if (fieldExpression == null) {
												fieldExpression = tableName + "." + fieldName;
											}
											String fieldType = XMLUtils.getRequiredAttributeAsString(fieldElem, "TIPO");
											if ("I-F".indexOf(fieldType) > -1) {
												try {
													if (patternOnlyNumbers.matcher(valorBusca).matches()) {
														BigDecimal numValue = BigDecimalUtil.valueOf(valorBusca);

														if (sqlBuscaAvancada.length() > 0) {
															sqlBuscaAvancada.append(" OR ");
														}

														appendExpression(sqlBuscaAvancada, expressionWrapper, fieldExpression + " = ? ");
														natsql.addParameter(numValue);
													}
												} catch (NumberFormatException ignored) { /**/}
												continue;
											}

											if ("T".equals(fieldType) && jdbcWrapper.getDialect() != 0) {
												fieldExpression = " CAST(" + fieldExpression + " AS VARCHAR(4000)) ";
											}

											if (sqlBuscaAvancada.length() > 0) {
												sqlBuscaAvancada.append(" OR ");
											}

											if (Boolean.getBoolean("skw.consulta.produtos.sql_ci_ai")) {
												appendExpression(sqlBuscaAvancada, expressionWrapper, fieldExpression + " LIKE ? ");
											} else {
												if (MGECoreParameter.getParameterAsBoolean("usa.macro.normalizetext.consulta.produtos")) {
													appendExpression(sqlBuscaAvancada, expressionWrapper, " normalizeText(" + fieldExpression + ") LIKE normalizeText(?) ");
												} else {
													appendExpression(sqlBuscaAvancada, expressionWrapper, " ignorecase(" + fieldExpression + ") LIKE ignorecase(?) ");
												}
											}

											if (strictSearch && MGECoreParameter.getParameterAsBoolean("mgecom.busca.restrita.codbarras.consulta.produtos")) {
												natsql.addParameter(valorBusca.toUpperCase());
											} else {
												Attribute usarBuscaContendoAtt = configBuscaAvancada.getAttribute("USAR_BUSCA_CONTENDO");

												if (usarBuscaContendoAtt.getBooleanValue()) {
													natsql.addParameter("%" + valorBusca.toUpperCase() + "%");
												} else {
													natsql.addParameter(valorBusca.toUpperCase() + "%");
												}
											}
										}
									}
								}

								natsql.appendSql(" AND (");
								if (sqlBuscaAvancada.length() > 0) {
									natsql.appendSql(sqlBuscaAvancada.toString());
								} else {
									if (Boolean.getBoolean("skw.consulta.produtos.sql_ci_ai")) {
										natsql.appendSql(" TGFPRO.DESCRPROD LIKE ? ");
									} else {
										natsql.appendSql(" ignorecase(TGFPRO.DESCRPROD) LIKE ignorecase(?) ");
									}

									if (configBuscaAvancada != null) {
										Attribute usarBuscaContendoAtt = configBuscaAvancada.getAttribute("USAR_BUSCA_CONTENDO");

										if (usarBuscaContendoAtt.getBooleanValue()) {
											natsql.addParameter("%" + valorBusca.toUpperCase() + "%");
										} else {
											natsql.addParameter(valorBusca.toUpperCase() + "%");
										}
									}
								}
								natsql.appendSql(") ");
							}


							StringUtils.replaceString("/* ${tabelas} */","",natsql.getSqlBuf(), true);
							if (codEstClassifi != null) {
								Collection<BigDecimal> classificadores = new ArrayList<BigDecimal>();
								ClassificadoresHelpper ch = new ClassificadoresHelpper(jdbcWrapper);
								ch.preencheCodigos(codEstClassifi, classificadores);
								if (classificadores.size() > 0) {
									natsql.appendSql(" AND ");
									natsql.appendSql(" EXISTS(");
									natsql.appendSql("\tSELECT 1");
									natsql.appendSql("\tFROM TGFCLP CLP");
									natsql.appendSql("\tWHERE");
									natsql.appendSql("\t\tCLP.CODPROD = TGFPRO.CODPROD AND");
									natsql.appendSql(SQLUtils.buildINClauseByValues("CLP.CODCLASSIF", classificadores));
									natsql.appendSql(" )");
								}
							}
						}

						if (buscaPorToken) {
							String resourceIDConfigToken = "BuscaAvancTokenCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
							TokenProdutoHelper.buildWhereToken(natsql, valorBusca, tokenProduto, codUsuLogado, resourceIDConfigToken);
						}

						StringBuffer regraCentral = new StringBuffer();
						Collection regraParams = new ArrayList();
						getRegraCentral(regraCentral, regraParams, "TGFPRO");
						natsql.appendSql(regraCentral.toString());
						natsql.addParameter(regraParams);
						buscaPkSql.appendSql(regraCentral.toString());
						buscaPkSql.addParameter(regraParams);

						Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, "OrdenacaoCfg:" + resourceID);
						if (buscaPorToken) {
							String resourceIDConfigToken = "BuscaAvancTokenCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
							TokenProdutoHelper.buildOrderByRelevanciaToken(natsql, codUsuLogado, resourceIDConfigToken, valorBusca);

						} else if(ordenacao != null) {
							StringBuffer orderBy = new StringBuffer();
							Element ordem = ordenacao.getChild("ordem");
							if (ordem != null) {
								String nomeCampo = XMLUtils.getRequiredAttributeAsString(ordem, "VALOR");
								nomeCampo = nomeCampo.replaceAll("\\bPRO.\\b(\\s+)", "TGFPRO.");
								orderBy.append(orderBy.length() > 0 ? ", " : " ORDER BY ");
								orderBy.append(nomeCampo);

								Element tipo = ordenacao.getChild("tipo");
								String tipoOrdem = null;
								if (tipo != null) {
									tipoOrdem = XMLUtils.getRequiredAttributeAsString(tipo, "VALOR");
									orderBy.append(" ");
									orderBy.append(tipoOrdem);
								}
								if("TGFPRO.DESCRPROD".equals(nomeCampo)) {
									orderBy.append(", TGFPRO.ORDEMMEDIDA ");
									if(StringUtils.getEmptyAsNull(tipoOrdem) != null) {
										orderBy.append(tipoOrdem);
									}
								}
							}
							natsql.appendSql(orderBy.toString());
						}

						montagemConsultaProdEvt.end();

						final Element produtos = new Element("produtos");
						BigDecimal parceiroUsuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getCodParc();
						Element buscaAvancada = loadConfigBuscaAvancada("BuscaAvancCfg:" + resourceID, codUsuLogado);

						boolean usaCriterioCodprod = buscaAvancada != null ? "S".equals(XMLUtils.getRequiredAttributeAsString(
								buscaAvancada.getChild("CODPROD"), "PESQUISAR")) : false;

						boolean buscaPelaChave = buscaAvancada != null ? XMLUtils.getAttributeAsBoolean(buscaAvancada, "BUSCA_PELA_CHAVE") : false;

						final FinalWrapper<Boolean> retornouBuscaPelaPK = new FinalWrapper<Boolean>();
						retornouBuscaPelaPK.setWrapperReference(Boolean.FALSE);

						BigDecimal qtdNeg = null;
						BigDecimal codParc = null;
						BigDecimal codEmp = null;
						if (CalculoPrecoDinamico.isCalcularPrecoDinamico() || CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos()) {
							CalculoPrecoDinamico calcPrecoDinamico = new CalculoPrecoDinamico();
							configuracao.put("br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico",calcPrecoDinamico);

							if (CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
								qtdNeg = XMLUtils.getContentChildAsBigDecimal(criterio, "QTDNEG");
								codParc = XMLUtils.getContentChildAsBigDecimal(criterio, "CODPARC");
								codEmp = XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP");
							}
						}

						String nomeProcedure = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.proc.registrar.consulta.produtos"));
						final String idConsulta = nomeProcedure != null && valorBusca != null ? buildIdConsulta(nuNota) : null;
						final FinalWrapper<Integer> countReg = new FinalWrapper<Integer>();
						countReg.setWrapperReference(0);

						if (!buscaPorToken && usaCriterioCodprod && buscaPelaChave && StringUtils.getEmptyAsNull(valorBusca) != null
								&& patternOnlyNumbers.matcher(valorBusca).matches()) {
							try {
								buscaPkSql.addParameter(BigDecimalUtil.valueOf(valorBusca));
								final BigDecimal parceiroUsuarioLogadoFinal = parceiroUsuarioLogado;
								final MontaValoresProdutoParam param = new MontaValoresProdutoParam();
								param.configConsulta = configuracao;
								param.parceiroUsuarioLogado = parceiroUsuarioLogadoFinal;
								param.nuNota = nuNota;
								param.qtdNeg = qtdNeg;
								param.codParc = codParc;
								param.codEmp = codEmp;
								hnd.execWithFakeTX(new JapeSession.TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										ResultSet rs = buscaPkSql.executeQuery();
										if (rs.next()) {
											countReg.setWrapperReference(countReg.getWrapperReference() + 1);
											Element produto = buildProductElem(rs);
											param.rs = rs;
											param.produto = produto;
											montaValoresProduto(param);
											produtos.addContent(produto);
											retornouBuscaPelaPK.setWrapperReference(Boolean.TRUE);
										}
									}
								});
							} catch (NumberFormatException ignored) {}
						}

						if (Boolean.FALSE.equals(retornouBuscaPelaPK.getWrapperReference())) {
							StringUtils.replaceString("/* ${tabelas} */","",natsql.getSqlBuf(),true);

							final BigDecimal parceiroUsuarioLogadoFinal = parceiroUsuarioLogado;
							final MontaValoresProdutoParam param = new MontaValoresProdutoParam();
							param.configConsulta = configuracao;
							param.parceiroUsuarioLogado = parceiroUsuarioLogadoFinal;
							param.nuNota = nuNota;
							param.qtdNeg = qtdNeg;
							param.codParc = codParc;
							param.codEmp = codEmp;
							param.colunasDoEstoque = new HashMap<String, InfoEstoque>();
							param.checkImagem = true;

							hnd.execWithFakeTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {


									Trace.Span executaConsultaProdEvt = Trace.start("Execução da Consulta de Produtos", null, null);
									ResultSet rs = natsql.executeQuery();
									executaConsultaProdEvt.end();


									int qtdMaxReg = Math.max(0, MGECoreParameter.getParameterAsInt("br.com.meldaria.com.maxregconsprod"));
									Trace.Span montaValoresProdutoEvt = Trace.start("Montagem dos Valores dos Produtos", null, null);
									if (qtdMaxReg > 0) {
										int count = 0;

										// O registro que ultrapassa o limite ainda é incluído antes de sair do laço
										boolean breakNow = false;
										do {
											if (!rs.next()) {
												break;
											}

											countReg.setWrapperReference(countReg.getWrapperReference() + 1);
											if (count < qtdMaxReg) {
												count++;
											} else {
												breakNow = true;
											}

											Element produto = buildProductElem(rs);

											if(idConsulta != null){
												XMLUtils.addContentElement(produto, "IDCONSULTA", idConsulta);
											}

											param.produto = produto;
											param.rs = rs;

											montaValoresProduto(param);
											produtos.addContent(produto);
										} while (!breakNow);
									} else {
										while (rs.next()) {
											countReg.setWrapperReference(countReg.getWrapperReference() + 1);
											Element produto = buildProductElem(rs);

											if(idConsulta != null){
												XMLUtils.addContentElement(produto, "IDCONSULTA", idConsulta);
											}

											param.produto = produto;
											param.rs = rs;

											montaValoresProduto(param);
											produtos.addContent(produto);
										}
									}
									montaValoresProdutoEvt.end();

									if(param.colunasDoEstoque != null){
										preencherEstoque(param);
									}
								}
							});
						}

						if(idConsulta != null){
							RegistrosConsultaProduto registroConsultaProd = new RegistrosConsultaProduto();
							registroConsultaProd.setIdConsulta(idConsulta);
							registroConsultaProd.setCodUsuLogado(codUsuLogado);
							registroConsultaProd.setValorBusca(valorBusca);
							registroConsultaProd.setDtHoraExec(dtHoraExec);
							registroConsultaProd.setNuNota(nuNota);
							registroConsultaProd.setQtdRegistros(countReg.getWrapperReference());

							gravarInformacoesConsultaProdutos(registroConsultaProd, nomeProcedure);
						}

						XMLUtils.addContentElement(produtos, "maxregconsprod", Integer.valueOf(MGECoreParameter.getParameterAsInt("br.com.meldaria.com.maxregconsprod")));
						ctx.getBodyElement().addContent(produtos);
					} catch(Exception e){
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00717", new IllegalStateException(e));
					} finally {
						JapeSession.close(hnd);
					}
				}
			};

			if(MGECoreParameter.getParameterAsBoolean("mgecom.busca.contextualizacao.nota.produto") && (!BigDecimalUtil.isEmpty(nuNota)  || !BigDecimalUtil.isEmpty(codParc))){
				if(BigDecimalUtil.isEmpty(nuNota)) {
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "CODPARC", codParc);
					caller.execute(jdbcWrapper, executor);
				} else {
					DynamicVO notaVO = getCabecalhoNotaVO(dwfFacade, nuNota);
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));

					caller.addDBInputParameter("I", "NUNOTA", nuNota);
					caller.addDBInputParameter("I", "CODPARC", notaVO.asBigDecimalOrZero("CODPARC"));
					caller.addDBInputParameter("I", "CODTIPOPER",notaVO.asBigDecimalOrZero("CODTIPOPER"));
					caller.addDBInputParameter("I", "CODTIPVENDA",notaVO.asBigDecimalOrZero("CODTIPVENDA"));
					caller.addDBInputParameter("I", "CODVEND",notaVO.asBigDecimalOrZero("CODVEND"));
					caller.execute(jdbcWrapper, executor);
				}
			} else {
				executor.run();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
			consultaProdutosEvt.end();
		}

	}

    private void filtrarProdutosPromocaoeLiquidacao(NativeSql natsql, MontaValoresProdutoParam param, BigDecimal codProd,
            boolean liquidacao,
            boolean promocao) throws Exception {

        // The promotion/liquidation condition is joined with AND, so the caller must already have
        // opened a WHERE clause on natsql.
        natsql.appendSql(" AND ").appendSql(
                StringUtils.loadStringFromResource(ComercialUtils.class, "queTGFDESPROMOLIQ.sql"));


        Map<String, Object> configConsulta = param.configConsulta;
        // The "__cache" map must already be in the configuration. A missing map fails here with a
        // NullPointerException before any SQL is built.
        Map cache = (Map)configConsulta.get("__cache");
        String finalidade = "C";
        Timestamp hoje = TimeUtils.getNow();
        DynamicVO notaVO = (DynamicVO)cache.get("_notaVO");
        DynamicVO tgfTpvVO = (DynamicVO)cache.get("_tgfTpv");
        DynamicVO topVO = (DynamicVO)cache.get("_topVO");
        BigDecimal codEmpUsu = null;
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        ComercialUtils.ParametrosPercentualPromocao paramsPromo = getParamsPromocao(configConsulta, notaVO, null, "", tgfTpvVO,
                param.nuNota, hoje, null);
        // The user's company takes part only when someone is authenticated and the promotion
        // parameters allow it. Otherwise zero is bound in both user-company slots.
        if ((AuthenticationInfo.getCurrentOrNull() != null) && paramsPromo.permiteEmpresaDoUsuario) {
            codEmpUsu =
                    BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUsuVO().getCODEMP());
        } else {
            codEmpUsu = BigDecimal.ZERO;
        }

        DynamicVO parcVO = null;

        // The partner and seller are loaded only for nonzero codes. If either is absent, its
        // discount group is bound as an empty string, so the placeholder still receives a value.
        if (BigDecimalUtil.getValueOrZero(paramsPromo.getCodParc()).intValue() != 0) {
            parcVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                    new Object[]{paramsPromo.getCodParc()});
        }

        DynamicVO vendedorVO = null;

        if (BigDecimalUtil.getValueOrZero(paramsPromo.getCodVend()).intValue() != 0) {
            vendedorVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", paramsPromo.getCodVend());
        }

        // These positional parameters must stay in the exact order of the placeholders in
        // queTGFDESPROMOLIQ.sql. The date and the user's company are bound twice because the query
        // compares each of them twice, so adding, removing or swapping a line shifts every later
        // binding.
        natsql.addParameter(paramsPromo.getData());
        natsql.addParameter(paramsPromo.getData());
        natsql.addParameter(finalidade);
        natsql.addParameter(paramsPromo.getCodEmp());
        natsql.addParameter(codEmpUsu);
        natsql.addParameter(codEmpUsu);
        natsql.addParameter(paramsPromo.getCodEmp());

        natsql.addParameter(finalidade);

        natsql.addParameter(BigDecimal.ZERO);
        natsql.addParameter(paramsPromo.getCodVend());
        natsql.addParameter(paramsPromo.getCodParc());

        natsql.addParameter(parcVO == null ? "" :
                StringUtils.getNullAsEmpty(parcVO.
                        asString("ComplementoParc.GRUPODESCPARC")));
        natsql.addParameter(vendedorVO == null ? "" :
                StringUtils.getNullAsEmpty(vendedorVO.
                        asString("GRUPODESCVEND")));

        natsql.addParameter(BigDecimal.ZERO);

        // The $ISLIQUIDACAO block is uncommented, and one extra parameter is bound, only when
        // exactly one of the two flags is set. With both flags or neither, the block stays
        // commented and no parameter is added, so both kinds are returned.
        if ((liquidacao) && (!promocao)) {
            natsql.removeSQLComment("$ISLIQUIDACAO");
            natsql.addParameter("S");
        } else if ((!liquidacao) && (promocao)) {
            natsql.removeSQLComment("$ISLIQUIDACAO");
            natsql.addParameter("N");
        }

        // The currency-operation block is uncommented only when the cached operation type is
        // flagged "S". A null topVO leaves it commented.
        if ((topVO != null) &&
                ("S".equals(topVO.asString("OPERCOMMOEDA")))) {
            natsql.removeSQLComment("$OPERACAO_MOEDA$");
        }
    }

    private void gravarInformacoesConsultaProdutos(final RegistrosConsultaProduto registroConsultaProd,
            final String nomeProcedure) throws Exception {

        // The caller and its execution id are created on the request thread. Only the parameter
        // binding and execution run later inside the asynchronous task.
        final ProcedureCaller caller = new ProcedureCaller(nomeProcedure);
        caller.setExecutionID(registroConsultaProd.getIdConsulta());

        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Registrando termos pesquisados na consulta de produtos", true, true);

        // This body runs in the background through AsyncAction. The exception thrown below is
        // registered as COM_E00172 but does not reach the search request that queued the task.
        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                JdbcWrapper jdbc = null;
                try {

                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();

                    // Batches of 100 rows are written per round trip when the procedure is fed in
                    // batch.
                    caller.setBatchUpdateSize(100);

                    caller.addDBInputParameter("I", "CODUSU", registroConsultaProd.getCodUsuLogado());
                    caller.addDBInputParameter("S", "INFOCONSULTA", registroConsultaProd.getValorBusca());
                    caller.addDBInputParameter("D", "DHCONSULTA", registroConsultaProd.getDtHoraExec());
                    caller.addDBInputParameter("I", "NUNOTA",
                            BigDecimalUtil.getValueOrZero(registroConsultaProd.getNuNota()));
                    caller.addDBInputParameter("I", "QTDREGISTROS", registroConsultaProd.getQtdRegistros());

                    caller.addInputParameter(registroConsultaProd.getIdConsulta());
                    caller.execute(jdbc.getConnection());

                } catch (Exception ex) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Falha na procedure: ").append(nomeProcedure);
                    if (ex.getMessage() != null) {
                        msg.append(" Erro: ").append(ex.getMessage());
                    }
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00172",
                            new IllegalStateException(msg.toString()));
                } finally {
                    // The session opened inside the task is closed here on both success and
                    // failure.
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        });

        AsyncAction.addTask(task);

    }

    /**
     * The id is the note number followed by ":" when the number is nonzero, then a generated id,
     * then a 12-character ddMMyyHHmmss timestamp. For example, note 123 gives "123:" + id +
     * "050324143015". The result is cut to its first 50 characters, so a long note number or id
     * drops the tail of the timestamp.
     */
    private String buildIdConsulta(BigDecimal nuNota) {
        StringBuffer sb = new StringBuffer();

        // A null note number is treated as zero, so no prefix is added.
        if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) != 0) {
            sb.append(nuNota).append(":");
        }
        sb.append(UIDGenerator.getNextID());
        sb.append(((SimpleDateFormat) DDMMYY_HHMMSS.clone()).format(TimeUtils.getNow()));

        if (sb.length() > 50) {
            return sb.toString().substring(0, 50);
        } else {
            return sb.toString();
        }
    }

    private class RegistrosConsultaProduto {
        private String idConsulta;

        private BigDecimal codUsuLogado;

        private String valorBusca;

        private Timestamp dtHoraExec;

        private BigDecimal nuNota;

        private Integer qtdRegistros = 0;

        public String getIdConsulta() {
            return idConsulta;
        }

        public void setIdConsulta(String idConsulta) {
            this.idConsulta = idConsulta;
        }

        public BigDecimal getCodUsuLogado() {
            return codUsuLogado;
        }

        public void setCodUsuLogado(BigDecimal codUsuLogado) {
            this.codUsuLogado = codUsuLogado;
        }

        public String getValorBusca() {
            return valorBusca;
        }

        public void setValorBusca(String valorBusca) {
            this.valorBusca = valorBusca;
        }

        public Timestamp getDtHoraExec() {
            return dtHoraExec;
        }

        public void setDtHoraExec(Timestamp dtHoraExec) {
            this.dtHoraExec = dtHoraExec;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public Integer getQtdRegistros() {
            return qtdRegistros;
        }

        public void setQtdRegistros(Integer qtdRegistros) {
            this.qtdRegistros = qtdRegistros;
        }
    }

    /**
     * With a wrapper, every ${FIELD_EXPRESSION} in it is replaced by the criteria. Without one,
     * the criteria is appended as it is.
     */
    private void appendExpression(StringBuffer sqlBuscaAvancada, String expressionWrapper, String criteria) {
        if (expressionWrapper == null) {
            sqlBuscaAvancada.append(criteria);
        } else {
            sqlBuscaAvancada.append(expressionWrapper.replace("${FIELD_EXPRESSION}", criteria));
        }
    }

    /**
     * Lists the planned production of a product dated from now onward. Positive quantities are
     * included only when they are not tied to a note, or when they are tied to a note item that
     * does not update stock.
     */
    public void buscarProgramacaoProgramada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element configParam = ctx.getRequestBody().getChild("param");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(configParam, "codProd");

            NativeSql querySQL = new NativeSql(jdbc);

            querySQL.appendSql(" SELECT ");
            querySQL.appendSql(" \tPPL.NUNOTA, ");
            querySQL.appendSql(" \tPPL.DTMOV, ");
            querySQL.appendSql(" \tPPL.NUPLAN, ");
            querySQL.appendSql(" \tPPL.CODLOCAL, ");
            querySQL.appendSql(" \tLOC.DESCRLOCAL, ");
            querySQL.appendSql(" \tPPL.CONTROLE,");
            querySQL.appendSql(" \tPPL.VARIACAO,");
            querySQL.appendSql(" \tPPL.QTD ");
            querySQL.appendSql(" FROM ");
            querySQL.appendSql(" \tTGFPPL PPL, ");
            querySQL.appendSql(" \tTGFFCP FCP,");
            querySQL.appendSql(" \tTGFLOC LOC ");
            querySQL.appendSql(" WHERE PPL.CODPROD = :CODPROD ");
            querySQL.appendSql("  \tAND FCP.CODPROD = PPL.CODPROD");
            querySQL.appendSql("  \tAND FCP.VARIACAO = PPL.VARIACAO");
            querySQL.appendSql("  \tAND FCP.CODLOCAL = PPL.CODLOCAL");
            querySQL.appendSql("  \tAND FCP.CONTROLE = PPL.CONTROLE");
            querySQL.appendSql("  \tAND LOC.CODLOCAL = PPL.CODLOCAL");
            querySQL.appendSql("  \tAND PPL.QTD > 0");
            querySQL.appendSql("  \tAND ( PPL.NUNOTA IS NULL OR PPL.NUNOTA = 0 OR ");
            querySQL.appendSql("  \t\tEXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = PPL.NUNOTA ");
            querySQL.appendSql("  \t\t \t\t AND ITE.CODPROD = PPL.CODPROD ");
            querySQL.appendSql("  \t\t \t\t AND ITE.CODLOCALORIG = PPL.CODLOCAL ");
            querySQL.appendSql("  \t\t \t\t AND ITE.CONTROLE = PPL.CONTROLE ");
            querySQL.appendSql("  \t\t \t\t AND ITE.ATUALESTOQUE = 0 )) ");
            // Both branches of this OR require DTMOV >= :DTINI, so the cycle columns do not change
            // which rows are returned.
            querySQL.appendSql("  \tAND ( ((FCP.UNIDCICLO IS NULL OR FCP.CICLOPRODUCAO IS NULL) AND PPL.DTMOV >= :DTINI) OR ");
            querySQL.appendSql("  \t\t (PPL.DTMOV >= :DTINI))");
            // Rows are sorted by the first two selected columns, which are the note number and
            // then the movement date.
            querySQL.appendSql(" ORDER BY 1, 2 ");

            querySQL.setNamedParameter("CODPROD", codProd);
            // DTINI is the current instant, not the start of today, so earlier entries from the
            // same day are excluded.
            querySQL.setNamedParameter("DTINI", new Timestamp((new Date()).getTime()));

            ResultSet rset = querySQL.executeQuery();

            Element itens = new Element("itens");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                Element item = new Element("item");
                XMLUtils.setAttibuteValue(item, "DTMOV", sdf.format(rset.getTimestamp("DTMOV")));
                XMLUtils.setAttibuteValue(item, "QTD", rset.getBigDecimal("QTD"));
                XMLUtils.setAttibuteValue(item, "NUPLAN", rset.getBigDecimal("NUPLAN"));
                XMLUtils.setAttibuteValue(item, "CODLOCAL", rset.getBigDecimal("CODLOCAL"));
                XMLUtils.setAttibuteValue(item, "DESCRLOCAL", rset.getString("DESCRLOCAL"));
                XMLUtils.setAttibuteValue(item, "CONTROLE", rset.getString("CONTROLE"));
                XMLUtils.setAttibuteValue(item, "VARIACAO", rset.getBigDecimal("VARIACAO"));
                itens.addContent(item);
            }
            ctx.getBodyElement().addContent(itens);
        } catch (Exception e) {
            // Failures roll back the session context before the exception is rethrown.
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Same listing as the method above, but the SQL is loaded from queProducoesProgramadas.sql
     * next to this class. The product's TITCONTEST is added to the result.
     */
    public void carregarProducaoProgramada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element configParam = ctx.getRequestBody().getChild("param");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(configParam, "codProd");

            NativeSql querySQL = new NativeSql(jdbc);
            querySQL.loadSql(this.getClass(), "queProducoesProgramadas.sql");
            querySQL.setNamedParameter("CODPROD", codProd);
            querySQL.setNamedParameter("DTINI", new Timestamp((new Date()).getTime()));

            ResultSet rset = querySQL.executeQuery();

            Element itens = new Element("itens");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                Element item = new Element("item");
                XMLUtils.setAttibuteValue(item, "DTMOV", sdf.format(rset.getTimestamp("DTMOV")));
                XMLUtils.setAttibuteValue(item, "QTD", rset.getBigDecimal("QTD"));
                XMLUtils.setAttibuteValue(item, "NUPLAN", rset.getBigDecimal("NUPLAN"));
                XMLUtils.setAttibuteValue(item, "CODLOCAL", rset.getBigDecimal("CODLOCAL"));
                XMLUtils.setAttibuteValue(item, "DESCRLOCAL", rset.getString("DESCRLOCAL"));
                XMLUtils.setAttibuteValue(item, "CONTROLE", rset.getString("CONTROLE"));
                XMLUtils.setAttibuteValue(item, "VARIACAO", rset.getBigDecimal("VARIACAO"));
                itens.addContent(item);
            }

            NativeSql queryPro = new NativeSql(jdbc);
            queryPro.appendSql("   SELECT PROD.TITCONTEST FROM TGFPRO PROD WHERE PROD.CODPROD=:CODPROD ");
            queryPro.setNamedParameter("CODPROD", codProd);
            ResultSet rsetPro = queryPro.executeQuery();
            // TITCONTEST is set only when the product exists. A null value is sent as an empty
            // string.
            if (rsetPro.next() && rsetPro.getRow() > 0) {
                itens.setAttribute("TITCONTEST", StringUtils.getNullAsEmpty(rsetPro.getString("TITCONTEST")));
            }

            ctx.getBodyElement().addContent(itens);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the Jape session here, which is the reverse of the
            // order used above.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the last cost of a product as the text of the body. The value is "0" unless the note
     * is an entry ("E") and its operation type allows cost lookup.
     */
    public void consultarCustoProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        BigDecimal custo = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();

            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nunota = XMLUtils.getContentChildAsBigDecimal(parametros, "nunota");
            String tipMov = (String)NativeSql.getColumnValue("TIPMOV", "TGFCAB",
                    "NUNOTA = ?", new Object[]{nunota}, jdbcWrapper);
            if ("E".equals(tipMov)) {
                // somente para as notas de entrada
                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(parametros, "codProd");
                BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(
                        XMLUtils.getContentChildAsBigDecimal(parametros, "codLocal"));
                BigDecimal codEmp = (BigDecimal)NativeSql.getColumnValue("CODEMP", "TGFCAB",
                        "NUNOTA = ?", new Object[]{nunota}, jdbcWrapper);
                BigDecimal codEmpNegoc = (BigDecimal)NativeSql.getColumnValue("CODEMPNEGOC", "TGFCAB",
                        "NUNOTA = ?", new Object[]{nunota}, jdbcWrapper);
                // Company, location and control are normalized through ComercialUtils before the
                // cost lookup, so the cost is read from the company and location chosen for
                // costing.
                BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(codEmp, codEmpNegoc, tipMov);
                String controleCusto = ComercialUtils.getControleParaCusto(
                        XMLUtils.getContentChildAsString(parametros, "controle"));
                // The operation type is matched by both code and change timestamp, so the version
                // used is the one recorded on the note header.
                String topUSARPRECOCUSTO = (String)NativeSql.getColumnValue(
                        "USARPRECOCUSTO",
                        "TGFTOP T, TGFCAB C ",
                        "T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND NUNOTA = ?",
                        new Object[]{nunota},
                        jdbcWrapper);
                // USARPRECOCUSTO is accepted when it appears in "R-E-G-M-V-L-Z-S", that is, when
                // it is one of the letters R, E, G, M, V, L, Z or S. A null value disables the
                // lookup.
                boolean buscarCusto = ((topUSARPRECOCUSTO != null) &&
                        ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1));
                if (buscarCusto) {
                    custo =
                            ComercialUtils.getUltimoCusto(codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(
                                    topUSARPRECOCUSTO));
                }
            }
            ctx.getBodyElement().addContent(custo.toString());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

	private class ParametrosHistoricoConsumo {
        int qtdeDiasRetroacao;

        String filtroHistCons;

        String filtroUltNeg;

        Map<String, Object> configuracao;

        BigDecimal nuNota;

        BigDecimal codParcHistConsumo;

        int qtdeAserUsada;

        Element produtos;

        String tipoExec;

        String strOrderBy;

        BigDecimal parcUsuLogado;

		/**
		 * Both values are appended as raw SQL text and bound through named parameters.
		 */
		Pair filtroPadraoHistoricoConsumo;

 // par de string onde first eh o from e second o where
		java.sql.Timestamp dtNegPeriodo;

		java.sql.Timestamp dtIni;

		java.sql.Timestamp dtFim;

        boolean historicoConsumo;

        boolean usaTriagem;

        int proximaCompra;

        PageLoaderUtil.Pagination pagination;
	}

	public void consultaUltimoPrecoProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(parametros, "codParc");
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(parametros, "codProd");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			if (codParc != null && codProd != null && codEmp != null) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfFacade.getJdbcWrapper();
				NativeSql nativeSql = new NativeSql(jdbcWrapper);
				nativeSql.appendSql("SELECT VLRUNIT                                                       ");
				nativeSql.appendSql("FROM TGFITE ITE                                                      ");
				nativeSql.appendSql("     INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA                ");
				nativeSql.appendSql("WHERE CODPROD = :CODPROD                                             ");
				nativeSql.appendSql("  AND CAB.CODPARC = :CODPARC                                         ");
				nativeSql.appendSql("  AND CAB.CODEMP  = :CODEMP                                          ");
				nativeSql.appendSql("  AND CAB.STATUSNOTA = 'L'                                           ");
				nativeSql.appendSql("  AND CAB.TIPMOV = 'V'                                               ");
				nativeSql.appendSql("  AND CAB.DTNEG = (SELECT MAX(C.DTNEG)                               ");
				nativeSql.appendSql("               FROM TGFITE I                                         ");
				nativeSql.appendSql("                    INNER JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA       ");
				nativeSql.appendSql("               WHERE I.CODPROD = ITE.CODPROD                         ");
				nativeSql.appendSql("                 AND C.CODPARC = CAB.CODPARC                         ");
				nativeSql.appendSql("                 AND C.CODEMP  = CAB.CODEMP                          ");
				nativeSql.appendSql("                 AND C.TIPMOV = CAB.TIPMOV                           ");
				nativeSql.appendSql("                 AND C.STATUSNOTA = CAB.STATUSNOTA)                  ");
				nativeSql.appendSql("  AND CAB.NUNOTA = (SELECT MAX(C.NUNOTA)                             ");
				nativeSql.appendSql("                    FROM TGFITE I                                    ");
				nativeSql.appendSql("                         INNER JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA  ");
				nativeSql.appendSql("                    WHERE I.CODPROD = ITE.CODPROD                    ");
				nativeSql.appendSql("                      AND C.CODPARC = CAB.CODPARC                    ");
				nativeSql.appendSql("                      AND C.CODEMP  = CAB.CODEMP                     ");
				nativeSql.appendSql("                      AND C.TIPMOV = CAB.TIPMOV                      ");
				nativeSql.appendSql("                      AND C.STATUSNOTA = CAB.STATUSNOTA              ");
				nativeSql.appendSql("                      AND C.DTNEG = CAB.DTNEG)                       ");
				nativeSql.setNamedParameter("CODPROD", codProd);
				nativeSql.setNamedParameter("CODPARC", codParc);
				nativeSql.setNamedParameter("CODEMP", codEmp);

				ResultSet resultSet = nativeSql.executeQuery();
				if (resultSet.next()) {
					ctx.getBodyElement().addContent(resultSet.getBigDecimal("VLRUNIT").toString());
				}
				resultSet.close();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void consultaProdutosHistoricoParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbcWrapper.openSession();
						ConsultaProdutosSPBean.this.consultaProdutosHistoricoParceiroInterno(ctx, jdbcWrapper);
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private void consultaProdutosHistoricoParceiroInterno(ServiceContext ctx, JdbcWrapper jdbcWrapper) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Map<String, Object> configuracao = new HashMap<String, Object>();
		BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");

		configuracao.put("codUsuLogado", codUsuLogado);
		configuracao.put("paramTipTabPreco", tipoTabPrecos);

		Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");

		BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(filtros, "nuNota");

		Element criterio = XMLUtils.getRequiredChild(filtros, "criterio");
		Element paginationElement = XMLUtils.getChild(filtros, "pageLoader");

		PageLoaderUtil.Pagination pagination = null;
		if (paginationElement != null) {
			int page = XMLUtils.getAttributeAsBigDecimalOrZero(paginationElement, "page").intValue();
			pagination = PageLoaderUtil.builPagination(page);
		}

		String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
		BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(criterio, "NUTAB");
		configuracao.put("nuTab", nuTab);

		Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, "PanResultCfg:" + resourceID);
		if (configElem == null)
			configElem = getConfigPainelResultadoDefault();

		configuracao.put("linhas", getConfigLinhas(configElem));
		configuracao.put("precos", getConfigPrecos(configElem));
		configuracao.put("estoques", getConfigEstoques(configElem));

		configuracao.put("dtFormatAsDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));

		configuracao.put("daoProduto", dwfFacade.getDAOInstance("Produto"));

		configuracao.put("jdbc", jdbcWrapper);

		String corPromocao = null;
		String corLiquidacao = null;
		Element consultaProdutosEl = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsProdCfg:" + resourceID);
		if (consultaProdutosEl != null) {
			corPromocao = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORPROMOCAO"));
			corLiquidacao = StringUtils
					.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORLIQUIDACAO"));
		}
		if (corPromocao == null)
			corPromocao = "16776960"; // Amarelo
		if (corLiquidacao == null)
			corLiquidacao = "16711680";

		configuracao.put("corPromocao", corPromocao);

		BigDecimal codParcHistConsumo = XMLUtils.getContentChildAsBigDecimal(criterio, "codParcHistConsumo");
		if (codParcHistConsumo == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00173",
					new Exception("Erro interno: Parceiro de Histórico de consumo não informado!"));

		String tipoExec = XMLUtils.getContentChildAsString(criterio, "tipoExec");

		if (tipoExec == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00174",
					new Exception("Erro interno: Filtro para apresentar carrinho não informado!"));

		//
		// Objeto contendo os dados necessários para a montaProdutosUltimaNegociacao
		// ou montaProdutosHistoricoConsumo executados em sequencia
		//
		ParametrosHistoricoConsumo paramHistCons = new ParametrosHistoricoConsumo();
		paramHistCons.configuracao = configuracao;
		paramHistCons.codParcHistConsumo = codParcHistConsumo;
		paramHistCons.nuNota = nuNota;
		paramHistCons.tipoExec = tipoExec;
		paramHistCons.pagination = pagination;
		paramHistCons.usaTriagem = MGECoreParameter.getParameterAsBoolean("mgecom.permite.triagem.historico.consumo")
				&& "H".equals(tipoExec);
		Element configCarrinhoEl = consultaProdutosEl != null ? consultaProdutosEl.getChild("configCarrinho") : null;
		if (consultaProdutosEl != null && configCarrinhoEl != null) {
			paramHistCons.filtroHistCons = StringUtils
					.getEmptyAsNull(XMLUtils.getAttributeAsString(configCarrinhoEl, "FILTROHISTCONS"));
			paramHistCons.filtroUltNeg = StringUtils
					.getEmptyAsNull(XMLUtils.getAttributeAsString(configCarrinhoEl, "FILTROULTIMANEG"));

			paramHistCons.qtdeDiasRetroacao = BigDecimalUtil
					.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configCarrinhoEl, "QTDEDIASRETROACAO"))
					.intValue();
			paramHistCons.qtdeAserUsada = BigDecimalUtil
					.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configCarrinhoEl, "QTDEASERUSADA")).intValue();
			precoDaVenda = BigDecimalUtil
					.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configCarrinhoEl, "PRECODAVENDA")).intValue();

			if (paramHistCons.filtroUltNeg != null && paramHistCons.filtroUltNeg.indexOf("?") > -1)
				throw SKError.registry(TSLevel.ERROR, "COM_E00175", new IllegalArgumentException(
						"Verifique o filtro do carrinho pois o mesmo não pode conter variáveis!"));

			if (paramHistCons.filtroHistCons != null && paramHistCons.filtroHistCons.indexOf("?") > -1)
				throw SKError.registry(TSLevel.ERROR, "COM_E00175", new IllegalArgumentException(
						"Verifique o filtro do carrinho pois o mesmo não pode conter variáveis!"));

		}

		paramHistCons.proximaCompra = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "proximaCompra")).intValue();

		paramHistCons.dtIni = XMLUtils.getContentChildAsTimeStamp(criterio, "dtIni");
		paramHistCons.dtFim = XMLUtils.getContentChildAsTimeStamp(criterio, "dtFim");
		if ((paramHistCons.dtIni == null) && (paramHistCons.dtFim == null))
			paramHistCons.dtNegPeriodo = aplicaDiasRetroacao(paramHistCons.qtdeDiasRetroacao);

		paramHistCons.filtroPadraoHistoricoConsumo = addFiltroPadraoHistoricoConsumo(paramHistCons);
		Element produtos = new Element("produtos");

		paramHistCons.produtos = produtos;
		// Montando a query para consulta de produtos, com base no histórico de consumo
		if ("H".equals(paramHistCons.tipoExec)) {
			paramHistCons.historicoConsumo = true;
			montaProdutosHistoricoConsumo(jdbcWrapper, paramHistCons);
		} else {
			// Adiciona a ordenacao do cliente no conjunto de produtos;
			Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, "OrdenacaoCfg:" + resourceID);
			if (ordenacao != null) {
				StringBuffer orderBy = new StringBuffer();
				Element ordem = ordenacao.getChild("ordem");
				if (ordem != null) {
					String nomeCampo = XMLUtils.getRequiredAttributeAsString(ordem, "VALOR");
					nomeCampo = nomeCampo.replaceAll("\\bPRO.\\b(\\s+)", "TGFPRO.");
					orderBy.append(orderBy.length() > 0 ? ", " : " ORDER BY ");
					orderBy.append(nomeCampo);
					Element tipo = ordenacao.getChild("tipo");
					if (tipo != null) {
						String tipoOrdem = XMLUtils.getRequiredAttributeAsString(tipo, "VALOR");
						orderBy.append(" ");
						orderBy.append(tipoOrdem);
					}
				}
				paramHistCons.strOrderBy = orderBy.toString();
			}
			montaProdutosUltimaNegociacao(jdbcWrapper, paramHistCons);
		}
		ctx.getBodyElement().addContent(produtos);
		if (pagination != null)
			ctx.getBodyElement().addContent(pagination.getPaginationElem());
	}

	@SuppressWarnings("unchecked")
	private String addFiltroCriterio(String filtro, NativeSql natsql, String instancia, Map aliases) throws Exception {
		String criterioUltNeg = null;
		EntityDAO cabNotaDao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
		CriteriaCompiler criteriaCompiler = new CriteriaCompiler(cabNotaDao, filtro);
		criteriaCompiler.putManualAlias(aliases);
		criteriaCompiler.compile();
		FinderWrapper japeFinder = criteriaCompiler.buildFinder(null, null);
		Map addTables = japeFinder.getAdditionalTables();
		if (addTables != null) {
			Iterator ite = addTables.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				natsql.appendSql("," + entry.getValue() + " " + entry.getKey());
			}
		}
		criterioUltNeg = StringUtils.getEmptyAsNull(japeFinder.getWhere());
		return "null".equals(criterioUltNeg) ? null : criterioUltNeg;
	}

	private Timestamp aplicaDiasRetroacao(int qtdeDiasRetroacao) {
		Timestamp dtNegPeriodo = null;
		GregorianCalendar dtDiasRetroacao = new GregorianCalendar();
		if (qtdeDiasRetroacao > 0) {
			Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(TimeUtils.getToday()));
			dtDiasRetroacao.setTimeInMillis(dtHoje.getTime());
			dtDiasRetroacao.add(5, qtdeDiasRetroacao * (-1));
			dtNegPeriodo = new Timestamp(TimeUtils.clearTime(dtDiasRetroacao.getTimeInMillis()));
		}
		return dtNegPeriodo;
	}

	private Element buildProductElem(ResultSet rs) throws Exception, SQLException {
		Element produto = new Element("produto");
		XMLUtils.addContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(produto, "DESCRPROD", XMLUtils.getStringOrEmpty(rs.getString("DESCRPROD")));
		XMLUtils.addContentElement(produto, "CODVOL", XMLUtils.getStringOrEmpty(rs.getString("CODVOL")));
		XMLUtils.addContentElement(produto, "DECQTD",
				BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECQTD")));
		XMLUtils.addContentElement(produto, "DECVLR",
				BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECVLR")));
		XMLUtils.addContentElement(produto, "ORDEMMEDIDA",
				BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ORDEMMEDIDA")));

		if (rs.getString("TIPLANCNOTA") != null)
			XMLUtils.addContentElement(produto, "TIPLANCNOTA",
					XMLUtils.getStringOrEmpty(rs.getString("TIPLANCNOTA")));
		if (rs.getBigDecimal("AGRUPMIN") != null)
			XMLUtils.addContentElement(produto, "AGRUPMIN", rs.getBigDecimal("AGRUPMIN"));
		if (rs.getString("TIPCONTEST") != null)
			XMLUtils.addContentElement(produto, "TIPCONTEST",
					XMLUtils.getStringOrEmpty(rs.getString("TIPCONTEST")));
		return produto;
	}

    private class InfoUltNota {
        BigDecimal ultNuNota;

        Timestamp ultDtNeg;

        BigDecimal ultValor;

        BigDecimal qtdNeg;
    }

    private Element buildProductHistElem(ResultSet rs, ParametrosHistoricoConsumo paramHistCon, NativeSql queQtdeMediaProduto,
										 NativeSql queMediaDiasCompra, InfoUltNota infoUltNota) throws Exception, SQLException
	{
        Element produto = buildProductElem(rs);
        // O campo AGRUPMIN controla se a quantidade vai ser arredondada.
        double agrupMin = rs.getDouble("AGRUPMIN");
        double qtdProduto = rs.getDouble("QTDPRODUTO");
        
        // With triage and qtdeAserUsada equal to 1, the quantity from the last note replaces the
        // query's QTDPRODUTO. A null qtdNeg becomes zero.
        if(paramHistCon.usaTriagem && paramHistCon.qtdeAserUsada == 1) {
			qtdProduto = BigDecimalUtil.getValueOrZero(infoUltNota.qtdNeg).doubleValue();		
        }
        
        if(agrupMin > 0) {
			// AGRUPMIN rounds the quantity to a multiple of the grouping. With quantity 7 and
			// AGRUPMIN 5, round(1.4)=1 gives 5, the remainder 2 is not zero, so the quantity
			// becomes (1+1)*5 = 10.
			double qtdAgrupaMin = Math.round(qtdProduto / agrupMin) * agrupMin;
			// The difference is rounded to 3 decimals so that floating-point noise from the
			// division does not count as a remainder.
			double resultAgrupa = BigDecimalUtil.getRoundedDouble(qtdProduto - qtdAgrupaMin, 3);
			
			if (resultAgrupa != 0) {
				qtdProduto = (Math.round(qtdProduto / agrupMin) + 1) * agrupMin;
			}        	
        }
        
		BigDecimal qtdProd = BigDecimalUtil.getValueOrZero(new BigDecimal(qtdProduto));

		// In consumption-history mode the suggested quantity starts at zero, and the computed
		// value is only shown as the last purchase quantity.
		if(paramHistCon.historicoConsumo)
		{
			XMLUtils.addContentElement(produto, "QTDPRODUTO", BigDecimal.ZERO);
			XMLUtils.addContentElement(produto, "QTDULTCOMPRA", qtdProd);
		}
		else
		{
			XMLUtils.addContentElement(produto, "QTDPRODUTO", qtdProd);
		}

		// A null CONTROLE becomes a single space. This value is also bound to :CONTROLE in the
		// follow-up queries, so it has to match how the items store an empty control.
		String controle = rs.getString("CONTROLE") == null ? " " : rs.getString("CONTROLE");
		XMLUtils.addContentElement(produto, "CONTROLE", XMLUtils.getStringOrEmpty(controle));
		
		if(paramHistCon.usaTriagem)
		{
			if(infoUltNota.ultValor != null)
			{
				BigDecimal decVlr = rs.getBigDecimal("DECVLR");
				BigDecimal ultValor = infoUltNota.ultValor;
				if(decVlr != null)
				{
					ultValor = BigDecimalUtil.getRounded(infoUltNota.ultValor, decVlr.intValue());
				}

				XMLUtils.addContentElement(produto, "PRECOUSADO", 
										   XMLUtils.getStringOrEmpty(ultValor.toString()));
			}

			XMLUtils.addContentElement(produto, "DTNEG", 
									   XMLUtils.getStringOrEmpty(infoUltNota.ultDtNeg != null ? 
																 ConsultaProdutosHelper.DDMMYYYY.format(infoUltNota.ultDtNeg) : 
																 null));
			XMLUtils.addContentElement(produto, "COMPLDESC", XMLUtils.getStringOrEmpty(rs.getString("COMPLDESC")));
			XMLUtils.addContentElement(produto, "MARCA", XMLUtils.getStringOrEmpty(rs.getString("MARCA")));
			XMLUtils.addContentElement(produto, "QTDNOTAS", XMLUtils.getStringOrEmpty(rs.getString("QTDNOTAS")));

			queMediaDiasCompra.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
			queMediaDiasCompra.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
			queMediaDiasCompra.setNamedParameter("CONTROLE", controle);

			// Only the date parameters that the shared WHERE fragment declares are bound. A single
			// retroaction date takes precedence over an explicit range. The same rule is repeated
			// for the quantity query below.
			if (paramHistCon.dtNegPeriodo != null) {
				queMediaDiasCompra.setNamedParameter("DTNEG", paramHistCon.dtNegPeriodo);
			} else if (paramHistCon.dtIni != null && paramHistCon.dtFim != null) {
				queMediaDiasCompra.setNamedParameter("DTINI", paramHistCon.dtIni);
				queMediaDiasCompra.setNamedParameter("DTFIM", paramHistCon.dtFim);
			}

			ResultSet rsMediaEmDiasDaCompraDoProd = null;
			Timestamp dtProxCompra = null;

			try
			{
				rsMediaEmDiasDaCompraDoProd = queMediaDiasCompra.executeQuery();
				// The next purchase can only be projected when the average query returns a row and
				// a last negotiation date is known. Otherwise both fields are emitted empty.
				if (rsMediaEmDiasDaCompraDoProd.next() && infoUltNota.ultDtNeg != null)
				{
					// The average interval is rounded to whole days. For example, a last purchase
					// on the 10th with an average of 14.6 days gives 15 days, so the next purchase
					// is the 25th.
					int mediaEmDiasParaCompraDoProd = BigDecimalUtil.getRounded(rsMediaEmDiasDaCompraDoProd.getBigDecimal("MEDIA"), 0).intValue();

					GregorianCalendar dtUltCompraDoProd = new GregorianCalendar();
					dtUltCompraDoProd.setTimeInMillis(infoUltNota.ultDtNeg.getTime());
					dtUltCompraDoProd.add(GregorianCalendar.DATE, mediaEmDiasParaCompraDoProd);
					dtProxCompra = new Timestamp(dtUltCompraDoProd.getTimeInMillis());

					XMLUtils.addContentElement(produto, "INTMEDIO", mediaEmDiasParaCompraDoProd);
					XMLUtils.addContentElement(produto, "PROXCOMPRA", ConsultaProdutosHelper.DDMMYYYY.format(dtProxCompra));
				}
				else
				{
					XMLUtils.addContentElement(produto, "INTMEDIO", XMLUtils.getStringOrEmpty(""));
					XMLUtils.addContentElement(produto, "PROXCOMPRA", XMLUtils.getStringOrEmpty(""));
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rsMediaEmDiasDaCompraDoProd);
			}

			// proximaCompra filters products. With 1, only products whose projected date is today
			// or earlier are kept; with 2, only those with a later date are kept. With either
			// filter, a product with no projection is dropped.
			if (paramHistCon.proximaCompra > 0)
			{

				Timestamp hoje = TimeUtils.getNow();

				if (dtProxCompra == null)
				{
					// Returning null tells the caller to discard this product instead of adding it
					// to the result.
					return null;
				}
				else
				{
					if (paramHistCon.proximaCompra == 1 && dtProxCompra.compareTo(hoje) > 0) return null;
					if (paramHistCon.proximaCompra == 2 && dtProxCompra.compareTo(hoje) <= 0) return null;
				}
			}

			queQtdeMediaProduto.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
			queQtdeMediaProduto.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
			queQtdeMediaProduto.setNamedParameter("CONTROLE", controle);

			if (paramHistCon.dtNegPeriodo != null) {
				queQtdeMediaProduto.setNamedParameter("DTNEG", paramHistCon.dtNegPeriodo);
			} else if (paramHistCon.dtIni != null && paramHistCon.dtFim != null) {
				queQtdeMediaProduto.setNamedParameter("DTINI", paramHistCon.dtIni);
				queQtdeMediaProduto.setNamedParameter("DTFIM", paramHistCon.dtFim);
			}

			ResultSet rsQtdeMediaPorProduto = null;
			try
			{
				rsQtdeMediaPorProduto = queQtdeMediaProduto.executeQuery();
				if (rsQtdeMediaPorProduto.next())
				{
					// The average quantity is rounded to a whole number before it is written.
					double media = BigDecimalUtil.getRounded(rsQtdeMediaPorProduto.getBigDecimal("QTDEMEDIA"), 0).doubleValue();
					XMLUtils.addContentElement(produto, "QTDEMEDIA", media);
				}
				else
				{
					XMLUtils.addContentElement(produto, "QTDEMEDIA", XMLUtils.getStringOrEmpty(""));
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rsQtdeMediaPorProduto);
			}

		}
		else
		{
			// Without triage the price shown is the current table price rather than the last
			// negotiated one.
			XMLUtils.addContentElement(produto, "PRECOUSADO",
					XMLUtils.getStringOrEmpty(getPrecoAtual(rs, paramHistCon.configuracao, paramHistCon.parcUsuLogado, paramHistCon.nuNota)));
		}
		return produto;
    }

    private NativeSql getSqlQtdeMediaPorProduto(JdbcWrapper jdbc, String fromHistConsumo, String whereHistConsumo)
			throws Exception {
    	// The prepared query is cached in the Jape session under a key built from the FROM and
    	// WHERE fragments. Different filters therefore get separate entries, and the cache is used
    	// only while a session exists.
    	String chave = this.getClass().getName() + "@cache_getSqlQtdeMediaPorProduto" + StringUtils.getNullAsEmpty(fromHistConsumo) + StringUtils.getNullAsEmpty(whereHistConsumo);
		
    	NativeSql query = null;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(chave) != null) 
		{
			query = (NativeSql) JapeSession.getProperty(chave);
			// A cached query keeps the parameters of the previous product, so they are cleared
			// before it is reused.
			query.cleanParameters();
			
			return query;
		}
		
		query = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		query.appendSql(" SELECT TGFITE.CODPROD, AVG(TGFITE.QTDNEG) AS QTDEMEDIA ");
		query.appendSql(" FROM TGFCAB TGFCAB ");
		query.appendSql(" INNER JOIN TGFITE TGFITE ON TGFITE.NUNOTA = TGFCAB.NUNOTA ");
		query.appendSql(fromHistConsumo);
		query.appendSql(" WHERE TGFCAB.CODPARC = :CODPARC ");
		query.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
		query.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
		query.appendSql(whereHistConsumo);
		query.appendSql(" GROUP BY TGFITE.CODPROD ");
		
		if(JapeSession.hasCurrentSession()) 
		{
			JapeSession.putProperty(chave, query);
		}

		return query;
	}

    private NativeSql getSqlMediaEmDiasParaCompraDoProd(JdbcWrapper jdbc, String fromHistConsumo, String whereHistConsumo) throws Exception {
    	// This key uses the hash codes of the fragments, so two different fragments with equal
    	// hashes would share one cached query.
    	String chave = this.getClass().getName() + "@cache_getSqlMediaEmDiasParaCompraDoProd" + StringUtils.getNullAsEmpty(fromHistConsumo).hashCode() + StringUtils.getNullAsEmpty(whereHistConsumo).hashCode();		
		
		NativeSql query = null;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(chave) != null) 
		{
			query = (NativeSql) JapeSession.getProperty(chave);
			query.cleanParameters();
			
			return query;
		}
		
		query = new NativeSql(jdbc);
        query.setReuseStatements(true);
        query.appendSql(" SELECT CODPROD, AVG(DIFF) AS MEDIA ");
        query.appendSql(" FROM ( ");
        query.appendSql(" SELECT TGFITE.CODPROD, TGFCAB.DTNEG, ");
        // DIFF is the number of days between consecutive negotiation dates of the product. The
        // first date has no predecessor and counts as 0, which lowers the average.
        query.appendSql(" nullValue(diffdays([DTNEG],[LAG(DTNEG) OVER (PARTITION BY CODPROD ORDER BY DTNEG)]), 0) AS DIFF ");
        query.appendSql("      FROM TGFCAB TGFCAB ");
        query.appendSql("           INNER JOIN TGFITE TGFITE ON TGFITE.NUNOTA = TGFCAB.NUNOTA ");
        query.appendSql(fromHistConsumo);
        query.appendSql("      WHERE TGFCAB.CODPARC = :CODPARC ");
        query.appendSql("        AND TGFITE.CODPROD = :CODPROD ");
        query.appendSql("        AND TGFITE.CONTROLE = :CONTROLE ");
        query.appendSql(whereHistConsumo);
        // Grouping by date means several notes on the same day count as one purchase.
        query.appendSql("      GROUP BY TGFITE.CODPROD, TGFCAB.DTNEG ");
        query.appendSql("     ) MEDIA ");
        query.appendSql(" GROUP BY CODPROD ");
        
        if (JapeSession.hasCurrentSession()) 
        {
			JapeSession.putProperty(chave, query);
		}
        
        return query;
    }

    private NativeSql getSqlUtimaNota(JdbcWrapper jdbc, boolean ultNegPorProd, String filtroUltNeg) throws Exception {
    	String chave = this.getClass().getName() + "@cache_getSqlUtimaNota" + ultNegPorProd + StringUtils.getNullAsEmpty(filtroUltNeg).hashCode();
		
		NativeSql query = null;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(chave) != null) 
		{
			query = (NativeSql) JapeSession.getProperty(chave);
			query.cleanParameters();
			
			return query;
		}

		Map<String, String> aliases = new HashMap<>();
		aliases.put("CabecalhoNota", "TGFCAB");

		query = new NativeSql(jdbc);
		query.setReuseStatements(true);
		query.appendSql(" SELECT TGFCAB.NUNOTA,TGFCAB.DTNEG ");

		// When the last negotiation is looked up per product, the item's unit value and quantity
		// are also selected, and the item table is joined.
		if(ultNegPorProd)
		{
			query.appendSql(", TGFITE.VLRUNIT");
			query.appendSql(", TGFITE.QTDNEG");
		}

		query.appendSql(" FROM TGFCAB ");
		if(ultNegPorProd)
		{
			query.appendSql(" TGFCAB,TGFITE TGFITE ");
			aliases.put("ItemNota", "TGFITE");
		}

		String criterioCabecalhoNota = addFiltroCriterio(filtroUltNeg, query, "CabecalhoNota", aliases);
		query.appendSql(" WHERE TGFCAB.CODPARC = :CODPARC ");

		// The criterion may come back as the literal text "null", which is treated the same as no
		// criterion.
		if (criterioCabecalhoNota != null && !"null".equals(criterioCabecalhoNota)) {
			query.appendSql(" AND ( " + criterioCabecalhoNota + " ) ");
		}

		if(ultNegPorProd)
		{
			query.appendSql("  AND TGFCAB.NUNOTA = TGFITE.NUNOTA ");
			query.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
			query.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
		}

		// Only confirmed notes that have at least one item are considered.
		query.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE ITE2 WHERE TGFCAB.NUNOTA = ITE2.NUNOTA) ");
		query.appendSql(" AND TGFCAB.STATUSNOTA = 'L' ");
		// Newest first, and the note number breaks ties between notes from the same day, so the
		// first row is the latest note.
		query.appendSql(" ORDER BY TGFCAB.DTNEG DESC, TGFCAB.NUNOTA DESC ");

		if(JapeSession.hasCurrentSession()) 
		{
			JapeSession.putProperty(chave, query);
		}

		return query;
	}

    private Pair addFiltroPadraoHistoricoConsumo(ParametrosHistoricoConsumo paramHistCons) throws Exception
    {
    	Pair filtroPadraoHistoricoConsumo = null;
    	
    	NativeSql sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("CabecalhoNota", "TGFCAB");
		aliases.put("ItemNota", "TGFITE");

		// addFiltroCriterio writes the extra FROM tables into the buffer. That text is captured as
		// the FROM fragment before the buffer is cleared to build the WHERE fragment.
		String criterioItemNota = addFiltroCriterio(paramHistCons.filtroHistCons, sql, "ItemNota", aliases);
		String from = sql.getSqlBuf().toString();
		
		sql.getSqlBuf().setLength(0);
		// The WHERE fragment starts with AND because it is appended after the fixed conditions of
		// the queries that use it.
		sql.appendSql("      AND TGFCAB.STATUSNOTA = 'L' ");
  	
		if(criterioItemNota != null)
		{
			sql.appendSql(" AND ( " + criterioItemNota + " ) ");
		}
		
		if(MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca"))
		{
			sql.appendSql(" AND (TGFITE.USOPROD <> 'D' AND TGFITE.ATUALESTOQUE <> 0) ");
		}

		// An explicit date range takes precedence. Otherwise a positive number of retroaction days
		// adds a :DTNEG lower bound; with zero days there is no date restriction.
		if(paramHistCons.dtIni != null && paramHistCons.dtFim != null)
		{
			sql.appendSql(" AND TGFCAB.DTNEG >= :DTINI ");
			sql.appendSql(" AND TGFCAB.DTNEG <= :DTFIM ");
		}
		else if (paramHistCons.qtdeDiasRetroacao > 0)
		{
			sql.appendSql(" AND TGFCAB.DTNEG >= :DTNEG ");
		}
				
		String where = sql.getSqlBuf().toString();	
    
    	// The first element of the pair is the FROM fragment and the second is the WHERE fragment.
    	filtroPadraoHistoricoConsumo = new Pair(from, where);
		NativeSql.releaseResources(sql);
		
		return filtroPadraoHistoricoConsumo;
	}

	private String getPrecoAtual(ResultSet rs, Map<String, Object> configuracao, BigDecimal parceiroUsuarioLogado, BigDecimal nuNota) throws Exception
	{
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		BigDecimal codTab = null;
		BigDecimal precoTab = null;
		String valor = null;
		BigDecimal codProd = rs.getBigDecimal("CODPROD");
		
		// Table-type code 4 means price per partner. That price is used only when the logged-in
		// user has a partner.
		int tipoTabela = ((BigDecimal) configuracao.get("paramTipTabPreco")).intValue();
		boolean usaPrecoPorParceiro = tipoTabela == 4;
		BigDecimal nuTabCtx = (BigDecimal) configuracao.get("nuTab");
		
		boolean buscaPrecoB2B = usaPrecoPorParceiro && parceiroUsuarioLogado != null;

		if (buscaPrecoB2B)
		{
			codTab = ComercialUtils.getCodTabelaPreco(null, parceiroUsuarioLogado,
					null, null, null, hoje, tipoTabela);
		} 
		else if (!BigDecimalUtil.isEmpty(nuTabCtx))
		{
			codTab = getCodTab(nuTabCtx);
		}
		else
		{
			// With neither a partner nor a table in the context, code 0 selects the zero-table
			// price.
			codTab = BigDecimal.ZERO;
		}
		
		if (codTab.intValue() == 0)
		{
 		    precoTab = ComercialUtils.obtemPrecoTabelaZero(codProd, null,
				    hoje, null).getValorVenda();
		}
		else
		{
			precoTab = calculaPreco(codTab, codProd);
		}
		
		// When no price is found, null is returned, and the caller writes an empty PRECOUSADO.
		if (precoTab == null) 
		{
			return valor;
		}
			
		// DECVLR is the product's number of price decimals. When it is null, the price keeps its
		// own scale.
		BigDecimal decVlr = rs.getBigDecimal("DECVLR");
		
		if (decVlr != null) 
		{
			precoTab = BigDecimalUtil.getRounded(precoTab, decVlr.intValue());
		}
		
		valor = precoTab.toString();
		
		return valor;
	}

	public void contextualizarTabelaPreco(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			// Connection reuse lets the JDBC session below and the ComercialUtils lookups share
			// one connection for the whole request.
			hnd.setReuseJDBCConnection(true);
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			int tipTabPreco = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "tipTabPreco").intValue();
			BigDecimal nuTab = null;
			BigDecimal codParc = null;
			BigDecimal codTipNeg = null;
			BigDecimal codVend = null;
			switch (tipTabPreco) {
				// 10 - Vigencia.
				case 10:
					// Validity-based lookup resolves the table for today's date from the table
					// code alone, ignoring partner, seller and the others.
					nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()),
							XMLUtils.getAttributeAsBigDecimal(criterio, "codTab"));
					break;
				// 1 - Vendedor.
				case 1:
					codVend = XMLUtils.getAttributeAsBigDecimal(criterio, "codVend");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, codVend, null, null, null, tipTabPreco);
					break;
				// 2 - Parceiro/Região.
				case 2:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					if (codParc != null) {
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, null, null, null, null, tipTabPreco);
					} else {
						BigDecimal codReg = XMLUtils.getAttributeAsBigDecimal(criterio, "codReg");
						if (codReg == null) {
							BigDecimal codBairro = XMLUtils.getAttributeAsBigDecimal(criterio, "codBairro");
							BigDecimal codCidade = XMLUtils.getAttributeAsBigDecimal(criterio, "codCidade");
							NativeSql sql = null;
							StringBuffer buf = null;
							// The city takes precedence over the neighbourhood; with neither one,
							// codReg stays null and the region lookup runs with a null code.
							if (codCidade != null) {
								sql = new NativeSql(jdbcWrapper);
								buf = new StringBuffer();
								buf.append(" SELECT C.CODREG ");
								buf.append(" FROM TSICID C ");
								buf.append(" WHERE C.CODCID = ? ");
								sql.addParameter(codCidade);
							} else if (codBairro != null) {
								sql = new NativeSql(jdbcWrapper);
								buf = new StringBuffer();
								buf.append(" SELECT B.CODREG ");
								buf.append(" FROM TSIBAI B ");
								buf.append(" WHERE B.CODBAI = ? ");
								sql.addParameter(codBairro);
							}
							if (sql != null) {
								ResultSet rs = sql.executeQuery(buf.toString());
								if (rs.next()) {
									codReg = rs.getBigDecimal(1);
								}
							}
						}
						// Region pricing uses 1000 as the lookup type instead of tipTabPreco (2),
						// so a region code is resolved the same way whether it came in directly or
						// from the city or neighbourhood.
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codReg, null, null, null, null,
								1000);
					}
					break;
				// 3 - Perfil Parceiro/Parceiro.
				case 3:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					if (codParc != null) {
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, null, null, null, null, tipTabPreco);
					} else {
						BigDecimal codPerfil = XMLUtils.getAttributeAsBigDecimal(criterio, "codPerfil");
						// The partner profile fallback uses lookup type 1001, while an explicit
						// partner keeps type 3.
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codPerfil, null, null, null, null, 1001);
					}
					break;
				// 4 - Parceiro.
				case 4:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, null, null, null, null, tipTabPreco);
					break;
				// 5 - Tipo de negociação.
				case 5:
					codTipNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "codTipNeg");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, codTipNeg, null, null, tipTabPreco);
					break;
				// 6 - Local de estoque.
				case 6:
					BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, null, codLocal, null, tipTabPreco);
					break;
				// 7 - Vendedor/Tipo de negociação.
				case 7:
					codTipNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "codTipNeg");
					codVend = XMLUtils.getAttributeAsBigDecimal(criterio, "codVend");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, codVend, codTipNeg, null, null, tipTabPreco);
					break;
				case 8:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					codVend = XMLUtils.getAttributeAsBigDecimal(criterio, "codVend");
					codTipNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "codTipNeg");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, codVend, codTipNeg, null, null, tipTabPreco);
					break;
				// 9 - Parceiro/Empresa
				case 9:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp");
					nuTab = ComercialUtils.getNumeroUnicoTabela(codEmp, codParc, null, null, null, null, tipTabPreco);
					break;
				default:
					// Any unknown type ends the request with an error instead of returning an
					// empty context.
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00664", new IllegalArgumentException("O tipo de tabela \"" + tipTabPreco + "\" não existe!"));
			}
			// When no table fits the criteria, nothing is added to the response body, so callers
			// must accept a missing tabContext.
			if (nuTab != null) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ");
				sql.append(" \t TAB.NUTAB, ");
				sql.append(" \t NTA.CODTAB, ");
				sql.append(" \t NTA.NOMETAB ");
				sql.append(" FROM TGFTAB TAB ");
				sql.append(" \t INNER JOIN TGFNTA NTA ON(NTA.CODTAB = TAB.CODTAB)");
				sql.append(" WHERE ");
				sql.append(" \t TAB.NUTAB = ?");
				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, nuTab);
				ResultSet rs = pstm.executeQuery();
				if (rs.next()) {
					Element tabContext = new Element("tabContext");
					XMLUtils.addContentElement(tabContext, "NUTAB", rs.getObject(1));
					XMLUtils.addContentElement(tabContext, "CODTAB", rs.getObject(2));
					XMLUtils.addContentElement(tabContext, "NOMETAB", rs.getObject(3));
					ctx.getBodyElement().addContent(tabContext);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The Jape session and the JDBC session are closed separately on every path, including
			// errors, because both were opened above.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Metodo que pega os campos do produto, incluindo os campos de apresentacao
	 * das entidades referenciadas
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getCamposProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true); // seta reutilizacao de conexão
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = ctx.getRequestBody().getChild("criterio");
			boolean separarRefPorPonto = false;
			if (criterio != null) {
				separarRefPorPonto = XMLUtils.getAttributeAsBoolean(criterio, "separarRefPorPonto");
			}
			Map<String,FieldMetadata> camposProduto = DataDictionaryUtils.getFieldsMetadataByName("Produto");
			EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
			Map references = produtoDAO.getEntity().getEntityReferences();
			Iterator ite = references.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				EntityReference ref = (EntityReference) entry.getValue();
				// References with composite keys are skipped, since the generated name holds only
				// one member.
				if (ref.getMembers().size() == 1) {
					String refName = ref.getName();
					String targetEntity = ref.getTargetEntity();
					Collection<FieldMetadata> fieldsMetadata = DataDictionaryUtils.getFieldsMetadata(targetEntity);
					
					for (FieldMetadata fieldMetadata : fieldsMetadata) {
						if (fieldMetadata.isPresentation()) {
							EntityDAO targetEntityDAO = dwfEntityFacade.getDAOInstance(targetEntity);
							String fieldName = null;
							if (separarRefPorPonto) {
								// The separator only changes the generated key: with reference
								// "Parceiro" and field "NOMEPARC" the key is "Parceiro.NOMEPARC"
								// or "Parceiro_NOMEPARC".
								fieldName = String.format("%s.%s", refName, fieldMetadata.getName());
							} else {
								fieldName = String.format("%s_%s", refName, fieldMetadata.getName());
							}
							String targetDescription = targetEntityDAO.getEntity().getDescription();
							// Quando a referencia nao tem o nome da entidade, usa a descricao da instancia
							if (!(targetEntityDAO.getEntity().getName().equals(refName))) {
								Collection<DynamicVO> instancia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] { refName }));
								if (!instancia.isEmpty()) {
									targetDescription = instancia.iterator().next().asString("DESCRINSTANCIA");
								}
							}
							String fieldDescription = String.format("%s [%s]", fieldMetadata.getDescription(), targetDescription);
							// This changes the description on the metadata object returned by the
							// data dictionary, so the bracketed entity name is applied directly to
							// that instance.
							fieldMetadata.setDescription(fieldDescription);
							// Own product fields win over reference fields with the same generated
							// name, so a reference presentation field never replaces a real
							// column.
							if (!camposProduto.containsKey(fieldName)) {
								camposProduto.put(fieldName, fieldMetadata);
							}
							// Only the first presentation field of each target entity is exposed,
							// one extra column per single-member reference.
							break;
						}
					}
				}
			}

			Element camposProdutoElem = new Element("campos");
			Iterator ite1 = camposProduto.entrySet().iterator();
			while (ite1.hasNext()) {
				Map.Entry entry = (Map.Entry) ite1.next();
				String fieldName = (String) entry.getKey();
				FieldMetadata entityField = (FieldMetadata) entry.getValue();
				Element campoProdutoElem = new Element("campo");
				campoProdutoElem.setAttribute("NOMECAMPO", fieldName);
				campoProdutoElem.setAttribute("DESCRICAO", entityField.getDescription());
				int sqlType = entityField.getSqlType();
				if (sqlType == Types.DECIMAL || sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.REAL) {
					campoProdutoElem.setAttribute("TYPE", "F");
				} else if (sqlType == Types.SMALLINT || sqlType == Types.INTEGER) {
					campoProdutoElem.setAttribute("TYPE", "I");
				} else if (sqlType == Types.DATE || sqlType == Types.TIMESTAMP) {
					campoProdutoElem.setAttribute("TYPE", "D");
				} else {
					campoProdutoElem.setAttribute("TYPE", "S");
				}
				camposProdutoElem.addContent(campoProdutoElem);
			}
			ctx.getBodyElement().addContent(camposProdutoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Metodo utilizado para pegar as caracteristicas de um produto
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getCaracteristicasProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true); // seta reutilizacao de conexão
			EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// The prefix scopes the per-user saved layout, so each RESOURCEID has its own
			// configuration.
			String resourceID = "ConsProdCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID");
			Element caracteristicasProdElem = new Element("caracteristicasProd");
			Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
			Collection<String> camposProdBuscar = new ArrayList<String>();

			Element camposPersonal = new Element("camposPersonal");
			Map<String, FieldMetadata> metaDataCampos = null;

			// Busca por campos personalizados
			if (configuracao != null) {
				Element caracteristicasProd = configuracao.getChild("caracteristicasProd");
				if (caracteristicasProd != null) {
					String mostrarImgProd = XMLUtils.getAttributeAsString(caracteristicasProd, "mostrarImgProd");
					if (mostrarImgProd != null) {
						caracteristicasProdElem.setAttribute("mostrarImgProd", mostrarImgProd);
					}
					// When a configuration has caracteristicasProd, it is expected to also have a
					// campos child.
					Collection<Element> camposElem = caracteristicasProd.getChild("campos").getChildren();
					metaDataCampos = DataDictionaryUtils.getFieldsMetadataByName("Produto");

					Element camposPersonalElem = new Element("campos");
					for (Element campoElem : camposElem) {
						String nomeCampo = XMLUtils.getAttributeAsString(campoElem, "NOMECAMPO");
						String descrCampo = XMLUtils.getAttributeAsString(campoElem, "DESCRICAO");
						// Duplicate field names in the saved configuration are emitted and fetched
						// only once, in the order first seen.
						if (!camposProdBuscar.contains(nomeCampo)) {
							camposProdBuscar.add(nomeCampo);
							Element campoPersonal = new Element("campo");
							campoPersonal.setAttribute("NOMECAMPO", nomeCampo);

							// Verifica a descrição do campo
							FieldMetadata metaDataCampo = metaDataCampos.get(nomeCampo);
							// Description priority: data dictionary first, then the description
							// saved in the configuration, then the field name itself.
							if (metaDataCampo != null) {
								campoPersonal.setAttribute("DESCRICAO", metaDataCampo.getDescription());
								// recuperar as opções do campo
								Collection<FieldOption> opcoes = metaDataCampo.getOptions();
								if (CollectionUtils.isNotEmpty(opcoes)) {
									StringBuffer opcaoAtrr = new StringBuffer();
									Iterator<FieldOption> it = opcoes.iterator();
									while (it.hasNext()) {
										FieldOption fieldOption = it.next();
										// Options are flattened as "value=description" pairs
										// joined by commas, for example "S=Sim,N=Não", with no
										// trailing comma.
										opcaoAtrr.append(fieldOption.getValue());
										opcaoAtrr.append("=");
										opcaoAtrr.append(fieldOption.getDescription());
										if (it.hasNext()) {
											opcaoAtrr.append(",");
										}
									}
									campoPersonal.setAttribute("OPCAO", opcaoAtrr.toString());
								}
							} else if (descrCampo != null) {
								campoPersonal.setAttribute("DESCRICAO", descrCampo);
							} else {
								campoPersonal.setAttribute("DESCRICAO", nomeCampo);
							}
							camposPersonalElem.addContent(campoPersonal);
						}
					}
					camposPersonal.addContent(camposPersonalElem);
				}
			}

			/*
			 * Se a lista de campos a serem buscados estiver vazia, então adiciona
			 * um conjunto padrão de campos e add o xml dos campos no retorno
			 */
			if (camposProdBuscar.isEmpty()) {
				// The default collection is a fixed-size list from Arrays.asList; adding to
				// camposProdBuscar after this point would throw.
				camposProdBuscar = CAMPOS_CARACTERISTICA_PROD_DEFAULT;
				camposPersonal.addContent(getCamposCaracteristicasDefult());
			}

			// add os campos personalizados
			caracteristicasProdElem.addContent(camposPersonal);

			// Agora monta os dados do produto solicitado para consulta
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
			Element produto = new Element("produto");
			// The attribute is required, so codProd is never null here in practice; an unknown
			// code gives a null prodVO, and the property probe then marks every field as not
			// found.
			if (codProd != null) {
				DynamicVO prodVO = (DynamicVO) dwfEntityFace.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				EntityDAO prodDAO = dwfEntityFace.getDAOInstance("Produto");
				Map<String, EntityPropertyDescriptor> epds = prodDAO.getSQLProvider().getAllFieldsByName();

				// Both formatters are created per request; SimpleDateFormat is not thread-safe, so
				// it must not be shared across calls.
				DecimalFormat dFormat = new DecimalFormat("###,##0.00");
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				for (String nomeCampo : camposProdBuscar) {
					Object valor = null;
					boolean campoNaoEncontrado = false;
					// Probing the property once separates "no such field" from "field exists but
					// is null"; only the first gets the not-found text, a null value is still
					// emitted as-is.
					try {
						prodVO.getProperty(nomeCampo);
					} catch (Exception ignore) {
						campoNaoEncontrado = true;
					}
					if (campoNaoEncontrado) {
						valor = "[Campo não encontrado]";
					} else {
						valor = prodVO.getProperty(nomeCampo);
						if (valor != null) {
							Class<?> type = valor.getClass();
							if (Number.class.isAssignableFrom(type)) {
								EntityPropertyDescriptor epd = epds.get(nomeCampo);
								// Every numeric value is normalized to BigDecimal here, so the
								// formatting and masks below always see the same type; a null
								// never gets this far.
								valor = prodVO.asBigDecimalOrZero(nomeCampo);
								if ("CODGRUPOPROD".equals(nomeCampo)) {
									// The group code is expanded to "code - description"; this
									// assumes the group row exists, because a missing group leaves
									// grupoVO null here.
									DynamicVO grupoVO = (DynamicVO) dwfEntityFace.findEntityByPrimaryKeyAsVO("GrupoProduto", valor);
									valor = valor + " - " + grupoVO.asString("DESCRGRUPOPROD");
								} else if ("PESOBRUTO".equals(nomeCampo) || "PESOLIQ".equals(nomeCampo)) {
									// pesos ficam com o valor sem formatacao
								} else if ("CODNAT".equals(nomeCampo)) {
									valor = MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.natureza"), valor.toString());
								} else if ("CODCENCUS".equals(nomeCampo)) {
									valor = MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.centroresultado"), valor.toString());
								} else if ((epd == null) || epd.getField().getSqlType() == Types.FLOAT) {
									valor = dFormat.format(valor);
								}
							} else if (Date.class.isAssignableFrom(type)) {
								Timestamp t = prodVO.asTimestamp(nomeCampo);
								if (t != null) {
									valor = dtFormat.format(t);
								}
							} else if (String.class.isAssignableFrom(type)) {
								valor = prodVO.asString(nomeCampo);
							} else if (Clob.class.isAssignableFrom(type)) {
								char[] result = prodVO.asClob(nomeCampo);
								valor = result == null ? null : new String(result);
							} else if (char[].class.isAssignableFrom(type)) {
								valor = prodVO.asString(nomeCampo);
							}
						}
					}
					XMLUtils.addContentElement(produto, nomeCampo, valor);
				}

				/*
				 * Distribuição por segmento de grade
				 */
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" \tGRA.CODTIPPARC,");
				sql.append(" \tTPP.DESCRTIPPARC");
				sql.append(" FROM");
				sql.append(" \tTGFGRA GRA");
				sql.append("\tINNER JOIN TGFTPP TPP ON(GRA.CODTIPPARC = TPP.CODTIPPARC)");
				sql.append(" WHERE");
				sql.append(" \tGRA.CODPROD = ?");
				// Profiles are ordered by description so the grade distribution always comes back
				// in the same, readable order.
				sql.append(" ORDER BY TPP.DESCRTIPPARC");
				PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, codProd);
				ResultSet rs = pstm.executeQuery();
				Element perfis = new Element("perfis");
				while (rs.next()) {
					Element perfil = new Element("perfil");
					// These overloads read the column named by the element name from the current
					// result row.
					XMLUtils.addContentElement(perfil, "CODTIPPARC", rs);
					XMLUtils.addContentElement(perfil, "DESCRTIPPARC", rs);
					perfis.addContent(perfil);
				}
				produto.addContent(perfis);
			}
			caracteristicasProdElem.addContent(produto);

			ctx.getBodyElement().addContent(caracteristicasProdElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void getConfigBasicaConsultaProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element configReq = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = XMLUtils.getRequiredAttributeAsString(configReq, "resourceID");
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, "OrdenacaoCfg:" + resourceID);		
			Element configuracao = new Element("configuracao");
			
			XMLUtils.setAttibuteValue(configuracao, "usaLocal", ((Boolean)MGECoreParameter.getParameter("com.utiliza.local")?"S":"N"));
			XMLUtils.setAttibuteValue(configuracao, "usaControle", ((Boolean)MGECoreParameter.getParameter("com.utiliza.controle")?"S":"N"));
			XMLUtils.setAttibuteValue(configuracao, "usaPrecoLocal", ((Boolean)MGECoreParameter.getParameter("com.preco.por.local")?"S":"N"));
			XMLUtils.setAttibuteValue(configuracao, "usaPrecoControle", ((Boolean)MGECoreParameter.getParameter("com.preco.por.controle")?"S":"N"));

			// Series fields are hidden when the user's CONTACESSO string contains "4" anywhere,
			// not only as a whole token.
			XMLUtils.setAttibuteValue(configuracao, "inibeSerie", buscaContAcesso().contains("4")?"S":"N");
			
			Element configConsProd = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, false);
			// Attributes and children of the product config are cloned into configuracao. An
			// attribute with the same name as one set above replaces it, so these values win over
			// the usaLocal and similar flags.
			Collection<Attribute> configConsProdAttribs = configConsProd.getAttributes();
			for (Attribute attrib : configConsProdAttribs) {
				configuracao.setAttribute((Attribute)attrib.clone());
			}
			configuracao.addContent(configConsProd.cloneContent());
			
			
			// Panel-result attributes are copied after the product config, so on a name clash they
			// override it.
			Element configConsPanRes = processarConfigPainelResultado(codUsuLogado, resourceID);
			Collection<Attribute> configConsPanResAttribs = configConsPanRes.getAttributes();
			for (Attribute attrib : configConsPanResAttribs) {
				configuracao.setAttribute((Attribute)attrib.clone());
			}
			configuracao.addContent(configConsPanRes.cloneContent());
			
			// The ordering element is attached directly rather than cloned; it must not already
			// have a parent.
			if (ordenacao != null)
				configuracao.addContent(ordenacao);
			// The price-context panel is added only when the table-type parameter is set.
			BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");
			if (tipoTabPrecos != null) {
				configuracao.addContent(getConfigPanContextoPreco(tipoTabPrecos, codUsuLogado));
			}

			TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
			// The marker is emitted only for an active token configuration; otherwise the element
			// is absent rather than false.
			if (tokenProduto != null && tokenProduto.isAtivo()) {
				Element usaConfiguracaoAvancada = new Element("usaConfiguracaoAvancadaToken");
				usaConfiguracaoAvancada.setText("true");
				configuracao.addContent(usaConfiguracaoAvancada);
			}

			ctx.getBodyElement().addContent(configuracao);
		} catch (Exception e) {
			// Any failure is rethrown through SPBeanUtils together with the session context so the
			// bean's transaction is rolled back. The finally block always closes the Jape session,
			// even on error.
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private String buscaContAcesso() throws Exception {
		DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
		
		// A null CONTACESSO becomes an empty string, so the contains check above sees no "4" and
		// does not hide series fields.
		return StringUtils.getNullAsEmpty(usuVO.asString("CONTACESSO"));
	}

	public void getConfigBuscaAvancada(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean usaBuscaPorToken = XMLUtils.getAttributeAsBoolean(criterio, "usaBuscaToken");
			
			if(usaBuscaPorToken) {
				// Token and non-token advanced-search configs are stored under different prefixes,
				// so each keeps its own saved state for the same resourceID.
				String resourceID = "BuscaAvancTokenCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);				
				
				// With no saved token config, a fixed default is returned carrying tipoBuscaToken
				// 0 and buscaCodProdToken false.
				if(config == null) {
					Document doc = XMLUtils.buildDocumentFromString("<buscaAvancada resourceID=\"br.com.meldaria.com.cons.consultaProdutos\" usaBuscaToken=\"true\"><tipoBuscaToken>0</tipoBuscaToken><buscaCodProdToken>false</buscaCodProdToken></buscaAvancada>");
					config = doc.detachRootElement();
				}
				
				ctx.getBodyElement().addContent(config);
			} else {
				String resourceID = "BuscaAvancCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
				ctx.getBodyElement().addContent(loadConfigBuscaAvancada(resourceID, codUsuLogado));
			}
		} catch (Exception e) {
			// Unlike the other service methods, errors here go through MGEModelException.throwMe
			// without the session context, so no explicit rollback is requested.
			MGEModelException.throwMe(e);
		} finally {			
			JapeSession.close(hnd);
		}
	}

	private Element loadConfigBuscaAvancada(String resourceId , BigDecimal codUsuLogado) throws Exception {
		Map<String, Element> savedFieldByName = null;
		Element buscaAvancada = ConfigUtils.getConfigAsXML(codUsuLogado, resourceId);
				
		// The global parameter is the default; a USAR_BUSCA_CONTENDO attribute on the user's saved
		// config overrides it. If neither gives a value, toString below fails on null.
		Boolean usarBuscaContendo = MGECoreParameter.getParameterAsBoolean("consulta.produto.busca.contendo");
		
		if (buscaAvancada != null) {
			// Saved children are keyed by element name, which buildCampoBuscaAvancada matches
			// against field names; with duplicate names the map decides which one is kept.
			savedFieldByName = ReflectUtils.buildMapFromCollection(buscaAvancada.getChildren(), new ReflectUtils.KeyBuilder() {
				@Override
				public Object build(Object item) {
					return ((Element)item).getName();
				}
			});
			
			Attribute att = buscaAvancada.getAttribute("USAR_BUSCA_CONTENDO");
			
			if(att != null) {
				usarBuscaContendo = att.getBooleanValue();
			}

		}			
		Element buscaElement = new Element("buscaAvancada");
		
		Attribute usaBuscaContendoAtt = new Attribute("USAR_BUSCA_CONTENDO",usarBuscaContendo.toString());
		
		buscaElement.setAttribute(usaBuscaContendoAtt);
		
		boolean buscaPelaChave = (buscaAvancada != null)?XMLUtils.getAttributeAsBoolean(buscaAvancada, "BUSCA_PELA_CHAVE"):false;
		XMLUtils.addAttributeElement(buscaElement, "BUSCA_PELA_CHAVE", buscaPelaChave);
		
		boolean buscaPalavraInteira =  (buscaAvancada != null)?XMLUtils.getAttributeAsBoolean(buscaAvancada, "BUSCA_PALAVRA_INTEIRA"):false;
		XMLUtils.addAttributeElement(buscaElement, "BUSCA_PALAVRA_INTEIRA", buscaPalavraInteira);
				
		EntityDAO produtoDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
		EntityDAO grupoDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("GrupoProduto");
		EntityDAO codigoBarrasDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("CodigoBarras");
		EntityDAO relacionamentoParceiroProdutoDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("RelacionamentoParceiroProduto");
		
		Map<String, EntityPropertyDescriptor> produtoFieldsByName = produtoDao.getSQLProvider().getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> grupoFieldsByName = grupoDao.getSQLProvider().getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> codigoBarrasByCodBarras = codigoBarrasDao.getSQLProvider().getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> produtoEquivalenteByCodProParc = relacionamentoParceiroProdutoDao.getSQLProvider().getAllFieldsByName();
		
		// The fixed fields are emitted in this order before the additional Produto fields, so the
		// client receives them first. Group, barcode and equivalent-product fields take explicit
		// labels instead of the field description.
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("CODPROD"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("DESCRPROD"), "TGFPRO", savedFieldByName));    	
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("CARACTERISTICAS"), "TGFPRO", savedFieldByName));    	
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("COMPLDESC"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("REFERENCIA"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(grupoFieldsByName.get("DESCRGRUPOPROD"), "TGFGRU", "Grupo", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("LOCALIZACAO"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("REFFORN"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("MARCA"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(codigoBarrasByCodBarras.get("CODBARRA"), "TGFBAR", "C\u00f3digo de Barras", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoEquivalenteByCodProParc.get("CODPROPARC"), "TGFPAP", "Prod. Equivalente", savedFieldByName));
		
		Iterator ite = produtoFieldsByName.entrySet().iterator();
		
		while(ite.hasNext()) {
			Map.Entry<String, EntityPropertyDescriptor> entry = (Map.Entry<String, EntityPropertyDescriptor>)ite.next();
			
			EntityPropertyDescriptor epd = entry.getValue();
			
			EntityField field = epd.getField();
						
			// Only persistent fields whose user type is I, F or S and whose properties mark them
			// "adicional" = "S" are offered beyond the fixed list. The check is a substring test
			// against "I-F-S", so a user type of "-" or a multi-letter value such as "I-F" would
			// also pass.
			if (!field.isTransient() && "I-F-S".indexOf(field.getUserType()) > -1) {
				// The user object is cast to a Map without a null check; every field reaching this
				// line must carry one.
				Map fieldProperties = (Map) field.getUserObject();
				if ("S".equals(fieldProperties.get("adicional"))) {
					buscaElement.addContent(buildCampoBuscaAvancada(epd, "TGFPRO", savedFieldByName));
				}				
			}
			
		}
					
		return buscaElement;
	}

	private Element buildCampoBuscaAvancada(EntityPropertyDescriptor epd, String tableName, Map<String, Element> savedFieldByName) throws MGEModelException {
		return buildCampoBuscaAvancada(epd, tableName, epd.getField().getDescription(), savedFieldByName);
	}

	private Element buildCampoBuscaAvancada(EntityPropertyDescriptor epd, String tableName, String description, Map<String, Element> savedFieldByName) throws MGEModelException {
		EntityField field = epd.getField();
		String id = field.getName();    	
		Element campoElem = new Element(id);
		campoElem.setAttribute("LABEL", description);
		String pesquisar = "N";
		// A field the user never saved, or any field when no config exists, defaults to PESQUISAR
		// = "N".
		if (savedFieldByName != null && savedFieldByName.containsKey(id)) {
			pesquisar = XMLUtils.getAttributeAsString(savedFieldByName.get(id), "PESQUISAR");
		}
		campoElem.setAttribute("PESQUISAR", pesquisar);

		String type = field.getUserType();
		if ("S".equals(type)) {
			DBColumnMetadata cmd = epd.getColumnMetadata();
			// String columns wider than 255 are reported as type "T" so the client can treat them
			// as long text; a missing column metadata keeps "S".
			if (cmd != null && cmd.getColumnSize() > 255) {
				type = "T";
			} 	              	
		}

		campoElem.setAttribute("TIPO", type);

		campoElem.setAttribute("TABELA", tableName);
		
		return campoElem;
	}

	public void getConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
	    try {hnd = JapeSession.open();
	      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
	      String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
	      boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");
	      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

	      Element configuracao = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, restaurarConfig);
	      XMLUtils.setAttibuteValue(configuracao, "inibeSerie", buscaContAcesso().contains("4")?"S":"N");
	      
	      // A contact code on the authentication marks a B2B session, and the client is told
	      // through the b2bMode attribute.
	      if (((AuthenticationInfo)ctx.getAutentication()).getCodContato() != null) {
	        configuracao.setAttribute("b2bMode", "true");
	      }

	      BigDecimal tipoTabPrecos = (BigDecimal)ParameterUtils.getParameter("os.tipo.tabela.preco");
	      if (tipoTabPrecos != null) {
	        configuracao.addContent(getConfigPanContextoPreco(tipoTabPrecos, codUsuLogado));
	      }

	      TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
	      if ((tokenProduto != null) && (tokenProduto.isAtivo())) {
	        Element usaConfiguracaoAvancada = new Element("usaConfiguracaoAvancadaToken");
	        usaConfiguracaoAvancada.setText("true");
	        configuracao.addContent(usaConfiguracaoAvancada);
	      }

	      ctx.getBodyElement().addContent(configuracao);
	    } catch (Exception e) {
	      SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
	    } finally {
	      JapeSession.close(hnd);
	    }
	}

	public void getConfigPainelResultado(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
	    try {hnd = JapeSession.open();
	      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
	      String resourceID = "PanResultCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
	      boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");
	      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

	      Element configPainelResultado = null;

	      // A user id of exactly zero takes its own path: restoring blanks the saved config with
	      // an empty string and returns nothing, so the default panel is sent; other users pass
	      // restaurarConfig to the three-argument lookup instead.
	      if (codUsuLogado != null && codUsuLogado.signum() == 0) {
	        if (restaurarConfig) {
	          ConfigUtils.salvarConfig(codUsuLogado, resourceID, "");
	        } else {
	          configPainelResultado = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
	        }
	      } else {
	        configPainelResultado = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID, restaurarConfig);
	      }

	      if (configPainelResultado != null) {
	        List precos = configPainelResultado.getChildren("precos");
	        Iterator ite = precos.iterator();
	        while (ite.hasNext()) {
	          Element precosEl = (Element)ite.next();
	          List preco = precosEl.getChildren("preco");
	          Iterator ite2 = preco.iterator();
	          while (ite2.hasNext()) {
	            Element precoEl = (Element)ite2.next();

	            BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(precoEl, "TABESPECIFICA");
	            // Saved price entries that lack CODTABPRECO get one added, so every preco element
	            // leaves here with that child. When TABESPECIFICA is absent or names no
	            // TabelaPreco row, the added element is empty rather than missing.
	            if (precoEl.getChild("CODTABPRECO") == null)
	            {
	              DynamicVO tabPrecoVO = null;
	              if (nuTab != null) {
	                tabPrecoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
	              }

	              Element codTabElem = new Element("CODTABPRECO");
	              if (tabPrecoVO != null) {
	                // A TabelaPreco row with a null CODTAB yields "0" here, not an empty element.
	                String codTab = BigDecimalUtil.getValueOrZero(tabPrecoVO.asBigDecimal("CODTAB")).toString();
	                codTabElem.addContent(codTab);
	              }
	              precoEl.addContent(codTabElem);
	            }
	          }
	        }

	        // The saved config is returned with CODTABPRECO entries filled in; when nothing is
	        // saved or it was just cleared, the default panel is sent instead.
	        ctx.getBodyElement().addContent(configPainelResultado);
	      } else {
	        ctx.getBodyElement().addContent(getConfigPainelResultadoDefault());
	      }
	    } catch (Exception e) {
	      SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
	    } finally {
	      JapeSession.close(hnd);
	    }
	}

	public void getConfigPainelResultadoProcessada(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
	    try {hnd = JapeSession.open();
	      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
	      String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
	      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

	      ctx.getBodyElement().addContent(processarConfigPainelResultado(codUsuLogado, resourceID));
	    } catch (Exception e) {
	      SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
	    } finally {
	      JapeSession.close(hnd);
	    }
	}

    /**
     * Lists open, released consignment items of one product, one "consignacao" element per item,
     * ordered by company.
     */
    public void getConsignacoesProduto(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;		
		JdbcWrapper jdbcWrapper = null;
		
		try {
			
			hnd = JapeSession.open();			
			// The Jape session and the JDBC wrapper share one connection; both are released in
			// finally, the session first.
			hnd.setReuseJDBCConnection(true);
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
			String tipoConsignacao = XMLUtils.getAttributeAsString(criterio, "TIPOCONSIG");
			boolean ehPedidoW = XMLUtils.getAttributeAsBoolean(criterio, "ehPedidoW");
			
			String strTops = null;
			
			// Only "C" selects the purchase consignment types; any other value, including a
			// missing TIPOCONSIG, falls back to the sales consignment types.
			if("C".equals(tipoConsignacao)) {
				strTops = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("tops.consignacao.compra"));				
			} else {
				strTops = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("tops.consignacao.venda"));
			}
			
			// With no operation types configured, the query is skipped and no "consignacoes"
			// element is added to the response at all, which differs from returning an empty list.
			if (strTops != null) {
				String[] tops = strTops.split(",");
				// split always yields at least one element for a non-null string, so this test
				// never fails once strTops is non-null.
				if (tops.length > 0) {
					StringBuffer sql = new StringBuffer();
					
					sql.append(" SELECT");					
					sql.append("   ITE.CODEMP,");					
					sql.append("   EMP.NOMEFANTASIA,");					
					sql.append("   ITE.CODLOCALORIG,");
					sql.append("   LOC.DESCRLOCAL,");					
					sql.append("   ITE.CONTROLE,");					
					// Quantity still pending on the item, e.g. 10 negotiated and 4 delivered gives
					// QTD 6.
					sql.append("   ITE.QTDNEG - ITE.QTDENTREGUE AS QTD,");					
					sql.append("   CAB.DTNEG,");					
					sql.append("   CAB.DTFATUR,");					
					sql.append("   CAB.DTENTSAI,");				
					sql.append("   CAB.DTVAL,");					
					sql.append("   CAB.NUNOTA,");					
					sql.append("   CAB.NUMNOTA,");					
					sql.append("   CAB.CODPARC,");					
					sql.append("   PAR.NOMEPARC,");					
					sql.append("   PAR.TELEFONE,");					
					sql.append("   PAR.RAMAL,");					
					sql.append("   PAR.FAX,");					
					sql.append("   PAR.EMAIL,");					
					sql.append("   CID.NOMECID,");					
					sql.append("   UFS.UF");					
					sql.append(" FROM TGFITE ITE,");										
					sql.append("   TGFCAB CAB,");
					sql.append("   TGFPAR PAR,");
					sql.append("   TSICID CID,");
					sql.append("   TSIEMP EMP,");
					sql.append("   TSIUFS UFS,");
					sql.append("   TGFLOC LOC");
					sql.append(" WHERE");
					sql.append("   ITE.CODPROD = ? AND");
					sql.append("   ITE.NUNOTA = CAB.NUNOTA AND");
					sql.append("   ITE.PENDENTE = 'S' AND");
					sql.append("   ITE.CODEMP = EMP.CODEMP AND");
					sql.append("   ITE.CODLOCALORIG = LOC.CODLOCAL AND");
					sql.append("   CAB.STATUSNOTA = 'L' AND");										
					// The configured operation types are spliced into the SQL text as written, not
					// bound, so the parameter must hold a comma-separated list of numeric codes
					// that is valid inside IN (...).
					sql.append("   CAB.CODTIPOPER IN (").append(strTops).append(") AND");				
					sql.append("   CAB.PENDENTE = 'S' AND");
					sql.append("   CAB.CODPARC = PAR.CODPARC AND");
					sql.append("   PAR.CODCID = CID.CODCID AND");
					sql.append("   CID.UF = UFS.CODUF");
						
					// Restricts the result to documents whose movement type is order when the
					// caller asks for orders only.
					if(ehPedidoW) {
						sql.append(" AND CAB.TIPMOV = 'P' ");
					}
					
					sql.append(" ORDER BY");
					sql.append("   ITE.CODEMP");					
						
					PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());				
					pstm.setBigDecimal(1, codProd); 
					
					ResultSet rs = pstm.executeQuery();
					
					Element consignacoes = new Element("consignacoes");
					Element consignacao = null;
					
					// Dates are sent as day precision text; a null date omits the element instead
					// of sending an empty one.
					SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
					Timestamp dtNeg, dtFatur, dtEntSai, dtVal;
					
					while (rs.next()) {						
						consignacao = new Element("consignacao");

						XMLUtils.addContentElement(consignacao, "CODEMP", rs);
						XMLUtils.addContentElement(consignacao, "NOMEFANTASIA", rs);
						XMLUtils.addContentElement(consignacao, "CODLOCALORIG", rs);
						XMLUtils.addContentElement(consignacao, "DESCRLOCAL", rs);
						XMLUtils.addContentElement(consignacao, "CONTROLE", rs);
						XMLUtils.addContentElement(consignacao, "QTD", rs);
						
						dtNeg = rs.getTimestamp("DTNEG");						
						if (dtNeg != null) {							
							XMLUtils.addContentElement(consignacao, "DTNEG", dtFormat.format(dtNeg));
						}						
						
						dtFatur = rs.getTimestamp("DTFATUR");
						if (dtFatur != null) {							
							XMLUtils.addContentElement(consignacao, "DTFATUR", dtFormat.format(dtFatur));
						}
						
						dtEntSai = rs.getTimestamp("DTENTSAI");
						if (dtEntSai != null) {							
							XMLUtils.addContentElement(consignacao, "DTENTSAI", dtFormat.format(dtEntSai));
						}
						
						dtVal = rs.getTimestamp("DTVAL");
						if (dtVal != null) {							
							XMLUtils.addContentElement(consignacao, "DTVAL", dtFormat.format(dtVal));
						}
						
						XMLUtils.addContentElement(consignacao, "NUNOTA", rs);
						XMLUtils.addContentElement(consignacao, "NUMNOTA", rs);
						XMLUtils.addContentElement(consignacao, "CODPARC", rs);
						XMLUtils.addContentElement(consignacao, "NOMEPARC", rs);
						XMLUtils.addContentElement(consignacao, "TELEFONE", rs);
						XMLUtils.addContentElement(consignacao, "RAMAL", rs);
						XMLUtils.addContentElement(consignacao, "FAX", rs);
						XMLUtils.addContentElement(consignacao, "EMAIL", rs);
						XMLUtils.addContentElement(consignacao, "NOMECID", rs);
						XMLUtils.addContentElement(consignacao, "UF", rs);
						
						consignacoes.addContent(consignacao);
					}
					
					ctx.getBodyElement().addContent(consignacoes);
				}				
			}			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

    /**
     * Lists the quotations that include one product, ordered by start time, limited to the
     * companies the logged user may see.
     */
    public void getCotacoesProduto(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;		
		JdbcWrapper jdbcWrapper = null;
		// The user is read before the try, so a missing authentication fails outside the exception
		// wrapping below.
		BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
		
		try {
			
			hnd = JapeSession.open();			
			hnd.setReuseJDBCConnection(true);
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");			
							
			StringBuffer sql = new StringBuffer();
			
			sql.append(" SELECT DISTINCT");					
			sql.append("	COT.NUMCOTACAO,");					
			sql.append("	COT.DHINIC,");					
			sql.append("	COT.DHFINAL,");					
			sql.append("	URQ.NOMEUSU AS REQUISITANTE,");					
			sql.append("	URS.NOMEUSU AS RESPONSAVEL,");					
			sql.append("	COT.CODEMP,");
			sql.append("	EMP.NOMEFANTASIA,");
			sql.append("	COT.CODNAT,");
			sql.append("	NAT.DESCRNAT,");
			sql.append("	COT.CODCENCUS,");
			sql.append("	CUS.DESCRCENCUS,");
			sql.append("	COT.CODPROJ,");
			sql.append("	PRJ.ABREVIATURA,");
			sql.append("	LOC.CODLOCAL,");
			sql.append("	LOC.DESCRLOCAL,");
			sql.append("	ITC.CONTROLE,");
			sql.append("	ITC.QTDCOTADA,");
			sql.append("	ITC.CODVOL,");
			sql.append("	COT.SITUACAO,");
			// The observation is converted to text so the column can take part in SELECT DISTINCT.
			sql.append("	convertToVarchar(COT.OBSERVACAO) AS OBSERVACAO,");
			sql.append("	ITC.OBS");
			sql.append(" FROM");
			sql.append("	TGFITC ITC,");
			sql.append("	TGFCOT COT,");
			sql.append("	TSIEMP EMP,");
			sql.append("	TSIUSU URQ,");
			sql.append("	TSIUSU URS,");
			sql.append("	TGFNAT NAT,");
			sql.append("	TSICUS CUS,");
			sql.append("	TCSPRJ PRJ,");
			sql.append("	TGFLOC LOC");
			sql.append(" WHERE");
			sql.append("	ITC.CODPROD = ? AND");
			// Quotation rows are kept only when they are header rows or have partner code zero, so
			// each quotation item is listed once and not once per supplier quote.
			sql.append("	(ITC.CABECALHO = 'S' OR ITC.CODPARC = 0) AND");
			sql.append("	ITC.CODLOCAL = LOC.CODLOCAL AND");
			sql.append("	ITC.NUMCOTACAO = COT.NUMCOTACAO AND");
			sql.append("	COT.CODEMP = EMP.CODEMP AND");
			sql.append("	COT.CODUSUREQ = URQ.CODUSU AND");
			sql.append("	COT.CODUSURESP = URS.CODUSU AND");
			sql.append("	COT.CODNAT = NAT.CODNAT AND");
			sql.append("	COT.CODCENCUS = CUS.CODCENCUS AND");
			sql.append("	COT.CODPROJ = PRJ.CODPROJ");													
			
			// The access rule filters on COT.CODEMP; when no rule applies, or it is blank, all
			// companies are returned.
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "COT", "CODEMP");
			if(filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				sql.append(" AND ").append(filtro.getWhere());
			}
			
			sql.append(" ORDER BY");			
			sql.append("	COT.DHINIC");		
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());				
			
			pstm.setBigDecimal(1, codProd);
			
			ResultSet rs = pstm.executeQuery();			
			Element cotacoes = new Element("cotacoes");
			Element cotacao = null;
			
			// Quotation times keep hours and minutes, unlike the day-only dates of consignments.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Timestamp dhInic, dhFinal;
			
			while (rs.next()) {	
				cotacao = new Element("cotacao");
				
				XMLUtils.addContentElement(cotacao, "NUMCOTACAO", rs);
				
				dhInic = rs.getTimestamp("DHINIC");						
				if (dhInic != null) {							
					XMLUtils.addContentElement(cotacao, "DHINIC", dtFormat.format(dhInic));
				}
				
				dhFinal = rs.getTimestamp("DHFINAL");
				if (dhFinal != null) {							
					XMLUtils.addContentElement(cotacao, "DHFINAL", dtFormat.format(dhFinal));
				}
				
				XMLUtils.addContentElement(cotacao, "REQUISITANTE", rs);
				XMLUtils.addContentElement(cotacao, "RESPONSAVEL", rs);
				XMLUtils.addContentElement(cotacao, "CODEMP", rs);
				XMLUtils.addContentElement(cotacao, "NOMEFANTASIA", rs);
				XMLUtils.addContentElement(cotacao, "CODNAT", rs);
				XMLUtils.addContentElement(cotacao, "DESCRNAT", rs);
				XMLUtils.addContentElement(cotacao, "DESCRCENCUS", rs);
				XMLUtils.addContentElement(cotacao, "CODCENCUS", rs);
				XMLUtils.addContentElement(cotacao, "CODPROJ", rs);
				XMLUtils.addContentElement(cotacao, "ABREVIATURA", rs);
				XMLUtils.addContentElement(cotacao, "CODLOCAL", rs);
				XMLUtils.addContentElement(cotacao, "DESCRLOCAL", rs);
				XMLUtils.addContentElement(cotacao, "CONTROLE", rs);
				XMLUtils.addContentElement(cotacao, "QTDCOTADA", rs);
				XMLUtils.addContentElement(cotacao, "CODVOL", rs);
				XMLUtils.addContentElement(cotacao, "SITUACAO", rs);
				XMLUtils.addContentElement(cotacao, "OBSERVACAO", rs);
				XMLUtils.addContentElement(cotacao, "OBS", rs);
				
				cotacoes.addContent(cotacao);
			}
			
			ctx.getBodyElement().addContent(cotacoes);	
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

    /**
     * Describes the user-defined stock fields to the client: name, type, label and, when present,
     * the allowed options.
     */
    public void getCamposAdicionaisEstoques(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element camposAdicionais = new Element("camposAdicionais");
			Element campo = null;			
			Element label = null;
			Element options = null;
			Element opcao = null;
			
			List<FieldMetadata> metadata = DataDictionaryUtils.getFieldsMetadata("Estoque", null, true);
			
			for (FieldMetadata fieldMetadata : metadata) {
				// Fields of user type "B" are never offered.
				if (!"B".equals(fieldMetadata.getUserType())) {
					campo = new Element("campo");
					
					campo.setAttribute("nome", fieldMetadata.getName());
					campo.setAttribute("tipo", fieldMetadata.getUserType());
					
					label = new Element("label");
					label.addContent(fieldMetadata.getDescription());
					
					campo.addContent(label);
					
					if (fieldMetadata.getOptions() != null && !fieldMetadata.getOptions().isEmpty()) {
						options = new Element("opcoes");
						
						for (FieldOption fOption : fieldMetadata.getOptions()) {							
							opcao = new Element("opcao");
							
							opcao.setAttribute("valor", fOption.getValue());															
							// Option descriptions go in CDATA so characters like "<" or "&" reach
							// the client unchanged.
							opcao.addContent(new CDATA(fOption.getDescription()));
							
							options.addContent(opcao);
						}
						campo.addContent(options);
					}					
					camposAdicionais.addContent(campo);
				}				
			}
			// With this parameter on, a fixed computed field for stock still being received in the
			// WMS is appended after the dictionary fields.
			if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
				campo = new Element("campo");
				
				campo.setAttribute("nome", "ESTDOCAWMS");
				campo.setAttribute("tipo", "F");
				
				label = new Element("label");
				label.addContent("Em recebimento no WMS");
				
				campo.addContent(label);
				
				camposAdicionais.addContent(campo);
			}
			ctx.getBodyElement().addContent(camposAdicionais);			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Builds the stock detail response through the shared helper, passing the open wrapper and the
     * configuration prefix it reads.
     */
    public void getDetalhesEstoques(ServiceContext ctx) throws MGEModelException{
    	
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;		
		
		try{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			ConsultaProdutosHelper.DetalhesEstoqueParam detalhesEstoqueParam = new ConsultaProdutosHelper.DetalhesEstoqueParam();
			
			detalhesEstoqueParam.setCtx(ctx);
			detalhesEstoqueParam.setDwfFacade(dwfFacade);
			detalhesEstoqueParam.setJdbcWrapper(jdbcWrapper);
			detalhesEstoqueParam.setPrefixConfConsultaProdutos("ConsProdCfg");
				
			ConsultaProdutosHelper.getDetalhesEstoques(detalhesEstoqueParam);
			
		}catch (Exception e) {
			MGEModelException.throwMe(e);			
		}finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
    }

    // SQL expression for the stock held in the WMS dock, zero when there is none
    private String getSqlEstoqueDocaWMS(String aliasTGFEST){
    	StringBuffer sqlEstDocaWMS = new StringBuffer();
    	sqlEstDocaWMS.append("	nullValue(");
    	// The ${user.name} placeholder is left in the SQL text for later substitution; the
    	// function is called with the product, control, company and location of the given stock
    	// alias.
    	sqlEstDocaWMS.append("  ${user.name}F_WMS_GETESTOQUEDOCA(").append(aliasTGFEST).append(".CODPROD,").append(aliasTGFEST).append(".CONTROLE,").append(aliasTGFEST).append(".CODEMP, ").append(aliasTGFEST).append(".CODLOCAL)");
    	sqlEstDocaWMS.append("  ,0) ");
    	
    	return sqlEstDocaWMS.toString();
    }

    /**
     * Returns the net price of a serial number: the table price less the percentage discount of
     * its damage record, if any.
     */
    public void getValorLiquidoSerie(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		
    		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
    		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProd");
    		BigDecimal nuTab = XMLUtils.getAttributeAsBigDecimal(params, "nuTab");
    		String serie = XMLUtils.getAttributeAsString(params, "serie");
    		
    		BigDecimal valorLiquido = null;
    		BigDecimal codTab = getCodTab(nuTab);
    		
    		Timestamp hoje = new Timestamp(TimeUtils.getToday());
    		
    		// A missing or zero table code uses the zero-table sales price for today; otherwise
    		// the price comes from the given table.
    		if(BigDecimalUtil.getValueOrZero(codTab).intValue() == 0) {
    			valorLiquido = ComercialUtils.obtemPrecoTabelaZero(codProd, null, hoje, null).getValorVenda();
    		} else {
    			valorLiquido = ComercialUtils.obtemPreco3(nuTab, codProd, null, null, null);
    		}
    		
    		// The damage record is looked up only for a nonzero price, since a discount on zero
    		// changes nothing.
    		if(BigDecimalUtil.getValueOrZero(valorLiquido).doubleValue() != 0) {
    			Collection<DynamicVO> registroAvaria = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{serie}));
    			if(!registroAvaria.isEmpty()) {
    				// When several damage records share the serial number, only the first returned
    				// is used.
    				DynamicVO registroVO = registroAvaria.iterator().next();
    				// Subtracts the discount percentage and rounds to 2 places, e.g. 200.00 with
    				// PERCDESC 15 gives 200 - 30 = 170.00.
    				valorLiquido = BigDecimalUtil.getRounded(valorLiquido.subtract(valorLiquido.multiply(registroVO.asBigDecimalOrZero("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
    			}
    		}
    		
    		// A null price is answered as 0.
    		ctx.getBodyElement().setAttribute("vlrLiquido", BigDecimalUtil.getValueOrZero(valorLiquido).toString());
    		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Sends the product's volumes inside a "dados" element, filled by the helper over the open
     * wrapper.
     */
    public void getVolumesDetalhesPreco(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

			Element volumeElement = new Element("dados");
			ConsultaProdutosHelper.mandarVolumes(codProd, volumeElement, jdbcWrapper);
			
			ctx.getBodyElement().addContent(volumeElement);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

    public void getDetalhesPrecos(final ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;		
		try{
			
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// The price details are built inside a fake transaction bound to this session, which
			// is closed afterwards in finally.
			hnd.execWithFakeTX(new JapeSession.TXBlock() {				
				@Override
				public void doWithTx() throws Exception {
					ConsultaProdutosSPBean.this.getDetalhesPrecosInterno(ctx, dwfEntityFacade);
				}
			});
			
		}catch(Exception e){
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * One configured price column: its table source, description and display options.
	 */
	private class Preco {
        BigDecimal id;

        BigDecimal multiplicador;

        BigDecimal tabEspecifica;

        String descrTabEspecifica;

        String descricao;

        BigDecimal codTabPreco;

 // Tabela de preço associada ao tipo de
								// negociacao.
		boolean mostrarPromo;
	}

	/**
	 * Describes one column returned by the additional price query. The name and type are filled
	 * from the result metadata.
	 */
	private static class CampoAdicionalPreco {
		private String description;

		private String fieldName;

		private String fieldType;

 // S, I, F, D (String, Integer, Float, Date)

		public CampoAdicionalPreco(String description)
		{
			this.description = description;
		}
	}

	/**
	 * A promotion stock location. The getters return empty strings instead of nulls for XML
	 * output.
	 */
	private static class LocalPromocao {
		private BigDecimal codLocal;

		private String descrLocal;

		public LocalPromocao(BigDecimal codLocal, String descrLocal)
		{
			this.codLocal = codLocal;
			this.descrLocal = descrLocal;
		}

		public String getCodLocalAsString() {
			// Null values become empty strings, so they can be added directly as XML content.
			return codLocal != null ? codLocal.toString() : "";
		}

		public String getDescrLocal()
		{
			return descrLocal != null ? descrLocal : "";
		}
	}

	/**
	 * Builds the price details of one product for the product query. It returns one "preco"
	 * element per configured price, with table, base value, promotion, optional taxes and
	 * additional fields, and writes the result into the response body.
	 */
	private void getDetalhesPrecosInterno(ServiceContext ctx, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			Element precoInformadoElem = criterio.getChild("precoInformado");
			String descrPrecoInformado = null;
			BigDecimal precoInformado = null;
			if (precoInformadoElem != null) {
				descrPrecoInformado = XMLUtils.getAttributeAsString(precoInformadoElem, "descricao");
				precoInformado = XMLUtils.getAttributeAsBigDecimal(precoInformadoElem, "valor");
			}

			String resourceID = "PanResultCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
			BigDecimal nuTabCtx = XMLUtils.getAttributeAsBigDecimal(criterio, "NUTAB");
			BigDecimal nunota = XMLUtils.getAttributeAsBigDecimal(criterio, "NUNOTA");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "CODLOCAL");
			// Zero is the default when the attribute is missing. Both values are replaced by the
			// invoice when NUNOTA is given.
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "CODPARC");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "CODEMP");
			BigDecimal codTipOper = null;
			BigDecimal codProj = null;
			BigDecimal percDesc = XMLUtils.getAttributeAsBigDecimal(criterio, "PERCDESC");
			BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "QTDNEG");
			BigDecimal codMoeda = BigDecimalUtil.getValueOrZero((BigDecimal) NativeSql.getColumnValue("CODMOEDA", "TGFPRO", "CODPROD=?", new Object[] { codProd }, EntityFacadeFactory.getDWFFacade().getJdbcWrapper()));
			String controle = XMLUtils.getAttributeAsString(criterio, "CONTROLE");
			String codVol = XMLUtils.getAttributeAsString(criterio, "CODVOL");
			String codVolUnd = StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(criterio, "CODVOLUND")) ? XMLUtils.getAttributeAsString(criterio, "CODVOLUND") : codVol;

			Map<String, Object> configConsulta = new HashMap<String, Object>();
			// The raw values are stored, nulls included, so that a field missing from the request
			// can fall back to the value on the invoice below. The zero-defaulted copies above
			// would hide that absence.
			configConsulta.put("CODPARC", XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC"));
			configConsulta.put("CODEMP", XMLUtils.getAttributeAsBigDecimal(criterio, "CODEMP"));
			configConsulta.put("CODVEND", XMLUtils.getAttributeAsBigDecimal(criterio, "CODVEND"));

			DynamicVO notaVO = null;
			DynamicVO topVO = null;
			DynamicVO tpvVO = null;
			if (!BigDecimalUtil.isEmpty(nunota)) {
				notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
				topVO = notaVO.asDymamicVO("TipoOperacao");
				tpvVO = notaVO.asDymamicVO("TipoNegociacao");
				codParc = notaVO.asBigDecimal("CODPARC");
				codEmp = notaVO.asBigDecimal("CODEMP");
				codTipOper = notaVO.asBigDecimal("CODTIPOPER");
				codProj = notaVO.asBigDecimal("CODPROJ");
			}

			// Dynamic pricing applies with no invoice or with a sales invoice. Taxes are shown
			// only for an actual sales invoice.
			boolean calcularPrecoDinamico = CalculoPrecoDinamico.isCalcularPrecoDinamico() && (notaVO == null || ComercialUtils.ehVenda(notaVO.asString("TIPMOV")));
			boolean mostrarImpostosNaConsultaDeProdutos = CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos() && (notaVO != null) && ComercialUtils.ehVenda(notaVO.asString("TIPMOV"));
			boolean calcularDescontoSemImpostos = mostrarImpostosNaConsultaDeProdutos && CalculoPrecoDinamico.isCalcularDescontoSemImpostos();
			boolean somarIpi = mostrarImpostosNaConsultaDeProdutos && topVO != null && topVO.asBoolean("SOMARIPI");
			boolean somarSt = mostrarImpostosNaConsultaDeProdutos && topVO != null && topVO.asBoolean("SOMASUBST");
			DynamicVO prodVO = null;
			if (calcularPrecoDinamico) {
				prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			}
			boolean mandarVolumes = XMLUtils.getAttributeAsBoolean(criterio, "MANDARVOLUMES");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			boolean usaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
			// With a stock location and price-by-control enabled, a missing control becomes a
			// single space, the same value the volume query treats as "no specific control".
			if (codLocal != null && usaControlePreco && controle == null)
				controle = " ";

			// Without a saved user configuration for this resource, the default result panel
			// configuration supplies the price list.
			Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
			if (configuracao == null)
				configuracao = getConfigPainelResultadoDefault();

			Map<BigDecimal, Preco> precos = getConfigPrecos(configuracao);

			Element produto = new Element("produto");

			String divMultVolumeAlt = null;
			BigDecimal qtdVolumeAlt = null;
			BigDecimal multVolumeAlt = null;

			if (codVol != null) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ");
				sql.append(" 	DIVIDEMULTIPLICA,");
				sql.append(" 	QUANTIDADE,");
				sql.append(" 	MULTIPVLR");
				sql.append(" FROM ");
				sql.append(" 	TGFVOA");
				sql.append(" WHERE");
				sql.append(" 	CODPROD = ? AND");
				sql.append(" 	CODVOL = ?");

				// The control filter and ORDER BY are added together: rows for the given control
				// sort before the generic ' ' row, and only the first row is read below. The same
				// condition guards binding parameter 3, so the two checks must stay identical or
				// the parameter count will not match the SQL.
				if (usaControlePreco && StringUtils.getEmptyAsNull(controle) != null) {
					sql.append(" 	AND (CONTROLE = ' ' OR CONTROLE = ?) ");
					sql.append(" ORDER BY CASE WHEN CONTROLE = ' ' THEN 1 ELSE 0 END ");
				}

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, codProd);
				pstm.setString(2, codVol);

				if (usaControlePreco && StringUtils.getEmptyAsNull(controle) != null) {
					pstm.setString(3, controle);
				}

				ResultSet rs = pstm.executeQuery();

				// When no alternative-unit row exists, all three volume values stay null and
				// prices are returned in the base unit.
				if (rs.next()) {
					divMultVolumeAlt = rs.getString(1);
					qtdVolumeAlt = rs.getBigDecimal(2);
					multVolumeAlt = rs.getBigDecimal(3);
				}
			}

			Element precosElem = new Element("precos");
			if (precos != null) {
				Timestamp agora = new Timestamp(TimeUtils.getToday());
				Map<String, BigDecimal> tabelasPrecoDaTopPorTipo = null;
				boolean ehServico = false;
				if (codTipOper != null) {
					if (PrecificadorTopHelper.topTemTabelaDePreco(codTipOper)) {
						tabelasPrecoDaTopPorTipo = PrecificadorTopHelper.getTabelasPrecoPorTipo(codTipOper, codEmp, codProj);
						NativeSql sql = new NativeSql(jdbcWrapper);
						sql.appendSql("SELECT USOPROD FROM TGFPRO WHERE CODPROD = ?");
						sql.addParameter(codProd);
						ResultSet rs = sql.executeQuery();
						// The result of next() is not checked, so this relies on codProd existing
						// in TGFPRO. Services read "S" in USOPROD and take the service table of
						// the operation type.
						rs.next();
						ehServico = "S".equals(rs.getString(1));
					}
				}

				String sqlAdicionaisPreco = getSqlDetalhesAdicionaisPrecoProduto(criterio, codUsuLogado);
				NativeSql queAdicionaisPreco = null;
				Collection<CampoAdicionalPreco> camposAdicionaisPreco = new ArrayList<CampoAdicionalPreco>();
				boolean primeiraLinha = true;

				if (StringUtils.getEmptyAsNull(sqlAdicionaisPreco) != null) {
					queAdicionaisPreco = new NativeSql(jdbcWrapper);
					queAdicionaisPreco.appendSql(sqlAdicionaisPreco);
					// The statement is reused for each price row, with only the named parameters
					// rebound on every pass.
					queAdicionaisPreco.setReuseStatements(true);
				}

				// The cache is shared by every price of this request, so each quotation is looked
				// up once per request, not once per table.
				HashMap<String, BigDecimal> cache = new HashMap<>();
				CalculoPrecoDinamico calcPrecoDinamico = null;
				for (Map.Entry<BigDecimal, Preco> entry : precos.entrySet()) {
					Preco preco = entry.getValue();

					Element precoElem = new Element("preco");
					XMLUtils.addContentElement(precoElem, "DESCRICAO", preco.descricao);

					BigDecimal nuTab = null;
					Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
					BigDecimal codTab = null;
					BigDecimal codTabPrecificacaoPorTop = null;

					if (tabelasPrecoDaTopPorTipo != null) {
						// The operation type may define tables per kind: "S" for services, "P" for
						// products, with "A" as the fallback used by both.
						codTabPrecificacaoPorTop = tabelasPrecoDaTopPorTipo.get(ehServico ? "S" : "P");
						if (codTabPrecificacaoPorTop == null) {
							codTabPrecificacaoPorTop = tabelasPrecoDaTopPorTipo.get("A");
						}
					}

					// Precedence for the table: the operation type table applies only when the
					// price has no specific table; then the configured table code; then the
					// specific table; then the table from the request; otherwise table zero.
					if (preco.tabEspecifica == null && codTabPrecificacaoPorTop != null) {
						codTab = codTabPrecificacaoPorTop;
					} else if (preco.codTabPreco != null) {
						codTab = preco.codTabPreco;
					} else if (preco.tabEspecifica != null) {
						codTab = getCodTab(preco.tabEspecifica);
					} else {
						if (BigDecimalUtil.isEmpty(nuTabCtx)) {
							// With no table in the request, table code zero is used, and it is
							// priced by a separate lookup below.
							codTab = BigDecimal.ZERO;
						} else {
							codTab = getCodTab(nuTabCtx);
						}
					}

					nuTab = ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab);
					BigDecimal precoTab = null;
					String nomeTab = null;
					BigDecimal valorIpi = BigDecimal.ZERO;
					BigDecimal valorIcmsSt = BigDecimal.ZERO;

					if (nuTab != null) {
						// codTab is never null here, because every branch above assigns it.
						if (codTab.intValue() == 0) {
							precoTab = ComercialUtils.obtemPrecoTabelaZero(codProd, codLocal, dataVigor, controle).getValorVenda();
						} else {
							precoTab = ComercialUtils.obtemPreco3(nuTab, codProd, codLocal, new Timestamp(TimeUtils.getToday()), controle);
						}

						if (calcularPrecoDinamico) {
							if (calcPrecoDinamico == null) {
								calcPrecoDinamico = new CalculoPrecoDinamico();
							}

							CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
							param.setCabVO(notaVO);
							param.setCodProd(codProd);
							param.setControle(controle);
							// The dynamic price is computed for one unit, while the requested
							// quantity (zero if absent) is passed as the dynamic quantity that
							// selects the price band.
							param.setQtdNeg(BigDecimal.ONE);
							param.setQtdDinamica(BigDecimalUtil.getValueOrZero(qtdNeg));
							param.setVlrTot(precoTab);
							param.setVlrUnit(precoTab);
							param.setCodParc(codParc);
							param.setCodEmp(codEmp);
							param.setCodTab(codTab);
							param.setCodLocalOrig(codLocal);
							CalculoPrecoDinamico.CalculoPrecoDinamicoResult calcPrecoResult = calcPrecoDinamico.calcularPreco(param);

							precoTab = BigDecimalUtil.getValueOrZero(calcPrecoResult.getPrecoDinamico());

							// Two decimals are used when the product has no DECVLR. For example,
							// 10.456 becomes 10.46.
							int decVlr = (prodVO != null && prodVO.asBigDecimal("DECVLR") != null) ? prodVO.asInt("DECVLR") : 2;
							precoTab = BigDecimalUtil.getRounded(precoTab, decVlr);
						}

						// The currency conversion runs after dynamic pricing and rounding, so the
						// rounding applies to the value before conversion.
						precoTab = aplicarCotacaoMoeda(codMoeda, precoTab, notaVO, cache);

						DynamicVO tabPrecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
						nomeTab = tabPrecoVO.asString("NomeTabelasPreco.NOMETAB");

						ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
						params.setData(notaVO != null ? notaVO.asTimestamp("DTNEG") : dataVigor);
						params.setCodProd(codProd);
						params.setCodTab(codTab);
						params.setCodLocal(codLocal);
						params.setCodVol(codVolUnd);
						params.setConsultaProdutos(true);
						params.setNuNota(nunota);
						params.setFinalidade(2);
						params.setPermiteEmpresaDoUsuario(notaVO == null);
						params.setTpvVO(tpvVO);
						params.setQtdNeg(qtdNeg);

						// A value from the request takes precedence over the invoice. With
						// neither, zero is used.
						if (configConsulta.get("CODPARC") == null && notaVO != null) {
							params.setCodParc(notaVO.asBigDecimalOrZero("CODPARC"));
						} else {
							params.setCodParc(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODPARC")));
						}

						if (configConsulta.get("CODEMP") == null && notaVO != null) {
							params.setCodEmp(notaVO.asBigDecimalOrZero("CODEMP"));
						} else {
							params.setCodEmp(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODEMP")));
							// Without an invoice, the user's company is allowed only when no
							// company was given, that is, when CODEMP is zero.
							params.setPermiteEmpresaDoUsuario(notaVO == null && params.getCodEmp().intValue() == 0);
						}

						if (configConsulta.get("CODVEND") == null && notaVO != null) {
							params.setCodVend(notaVO.asBigDecimalOrZero("CODVEND"));
						} else {
							params.setCodVend(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODVEND")));
						}

						// The control goes into the session before the promotion lookup, for use
						// during that call.
						JapeSession.putProperty("mgecom.consultaprodutos.detalhespreco.controle", controle);
						ComercialUtils.DescontoPromocao descPromo = ComercialUtils.getPercentualPromocao(params);

						if (mostrarImpostosNaConsultaDeProdutos) {

							if (calcPrecoDinamico == null) {
								calcPrecoDinamico = new CalculoPrecoDinamico();
							}

							// An informed price replaces the table price only for the price whose
							// description matches. This happens only when taxes are shown, and the
							// new value also feeds PRECOBASE and VALOR below.
							if (precoInformadoElem != null && descrPrecoInformado != null && descrPrecoInformado.equals(preco.descricao)) {
								precoTab = BigDecimalUtil.getValueOrZero(precoInformado);
							}

							// Taxes are computed on the unit price after conversion to the
							// alternative unit and after the promotional discount.
							BigDecimal vlrTotUnit = convertePrecoTabEmUnidadeAlternativa(preco, divMultVolumeAlt, qtdVolumeAlt, multVolumeAlt, precoTab, descPromo);
							BigDecimal vlrDescPromocional = getVlrDescPromocional(vlrTotUnit, codProd, agora, descPromo);

							CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();

							param.setCabVO(notaVO);
							param.setCodProd(codProd);
							param.setQtdNeg(BigDecimal.ONE);
							param.setVlrTot(vlrTotUnit);
							param.setVlrUnit(vlrTotUnit);
							param.setVlrDesc(vlrDescPromocional);

							JapeSession.putProperty("habilita.arredondamento.imposto.consulta.prod", true);
							CalculoPrecoDinamico.CalculoPrecoDinamicoResult calcPrecoResult = calcPrecoDinamico.calcularImpostos(param);
							valorIpi = BigDecimalUtil.getValueOrZero(calcPrecoResult.getVlrIpi());
							valorIcmsSt = BigDecimalUtil.getValueOrZero(calcPrecoResult.getVlrIcmsSt());
						}

						XMLUtils.addContentElement(precoElem, "NUNICOPROM", BigDecimalUtil.getValueOrZero(descPromo.getNuPromocao()));

						XMLUtils.addContentElement(precoElem, "NUTAB", nuTab);
						XMLUtils.addContentElement(precoElem, "CODTAB", codTab);
						XMLUtils.addContentElement(precoElem, "NOMETAB", nomeTab);

						if (precoTab != null) {
							BigDecimal precoMultBase = convertePrecoTabEmUnidadeAlternativa(preco, divMultVolumeAlt, qtdVolumeAlt, multVolumeAlt, precoTab, descPromo);

							XMLUtils.addContentElement(precoElem, "PRECOBASE", precoMultBase);

							BigDecimal valorPreco = aplicarDescontoExtra(percDesc, precoMultBase);
							XMLUtils.addContentElement(precoElem, "VALOR", valorPreco);

							BigDecimal precoMultBaseComImp = precoMultBase;

							// When the discount is calculated without taxes, the promotion is
							// applied to the bare price. Otherwise IPI and ICMS-ST are added
							// first.
							if (!calcularDescontoSemImpostos) {
								precoMultBaseComImp = precoMultBaseComImp.add(valorIpi).add(valorIcmsSt);
							}

							if (BigDecimalUtil.getValueOrZero(descPromo.getNuPromocao()).compareTo(BigDecimal.ZERO) > 0) {
								Element consultaProdutosEl = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsProdCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID"));
								String corPromocao = null;
								if (consultaProdutosEl != null) {
									corPromocao = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORPROMOCAO"));
								}
								XMLUtils.addContentElement(precoElem, "CORPROMO", corPromocao);
							}

							BigDecimal vlrPromo = BigDecimalUtil.valueOf(getVlrPromocao(precoMultBaseComImp, codProd, agora, descPromo));

							// Type 2 promotions are converted to the alternative unit. When
							// discount-by-volume applies and the volume exists, qtdVolumeAlt
							// becomes one. That assignment is not reset, so it also holds for the
							// prices that follow in this loop.
							if (descPromo.getTipo() == 2) {

								if (MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume")) {
									DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVolUnd, controle);

									if (volumeAlternativoVO != null) {
										qtdVolumeAlt = BigDecimal.ONE;
									}
								}

								vlrPromo = convertePrecoTabEmUnidadeAlternativa(preco, divMultVolumeAlt, qtdVolumeAlt, multVolumeAlt, vlrPromo, descPromo);
							}

							// The extra percentage discount is applied after any unit conversion,
							// the same way as for VALOR.
							vlrPromo = aplicarDescontoExtra(percDesc, vlrPromo);

							XMLUtils.addContentElement(precoElem, "PROMOCAO", vlrPromo);
							// The promotion location is shown only for sales or queries without an
							// invoice, and only when the promotion applies per location.
							if ((notaVO == null || ComercialUtils.ehVenda(notaVO.asString("TIPMOV"))) && descPromo.isAplicaDescontoPorLocal() && !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
								LocalPromocao locPromo = getLocalPromocao(descPromo.getCodLocal());
								if (locPromo != null) {
									XMLUtils.addContentElement(precoElem, "CODLOCALPROMOCAO", locPromo.getCodLocalAsString());
									XMLUtils.addContentElement(precoElem, "DESCRLOCALPROMOCAO", locPromo.getDescrLocal());
								}
							}

							if (queAdicionaisPreco != null) {
								BigDecimal codVend = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
								queAdicionaisPreco.setNamedParameter("CODPROD", codProd);
								queAdicionaisPreco.setNamedParameter("CODLOCAL", codLocal);
								queAdicionaisPreco.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
								queAdicionaisPreco.setNamedParameter("CODVOL", codVol);
								queAdicionaisPreco.setNamedParameter("NUNOTA", nunota);
								queAdicionaisPreco.setNamedParameter("PRECO_BASE", valorPreco);
								queAdicionaisPreco.setNamedParameter("CODPARC", codParc);
								queAdicionaisPreco.setNamedParameter("NUTAB", nuTab);
								queAdicionaisPreco.setNamedParameter("CODVEND", codVend);

								ResultSet rset = null;
								try {
									rset = queAdicionaisPreco.executeQuery();

									if (rset.next()) {
										// the metadata of the additional fields is sent only once, with the first price
										if (primeiraLinha) {
											// The metadata also fills camposAdicionaisPreco, which
											// the loop below reads for every later price.
											Element metadadosCamposAdicionaisPreco = processaMetadadosCamposAdicionaisPreco(rset, camposAdicionaisPreco);
											produto.addContent(metadadosCamposAdicionaisPreco);
										}

										for (CampoAdicionalPreco campoAdicionalPreco : camposAdicionaisPreco) {
											XMLUtils.addContentElement(precoElem, campoAdicionalPreco.fieldName, getValorCampoAdicionalPreco(campoAdicionalPreco, rset));
										}
									}
								} catch (Exception e) {
									// The wrapped error keeps the original stack trace, so the
									// failure points to the query rather than to this line.
									Exception erro = (Exception) SKError.registry(TSLevel.ERROR, "COM_E00177", new Exception("Erro ao executar a consulta SQL dos detalhes adicionais de preço" + (e.getMessage() == null ? "." : ":\n" + e.getMessage())));
									erro.setStackTrace(e.getStackTrace());
									throw erro;
								} finally {
									// The result set is closed on every path, because the
									// statement itself is reused for the next price.
									JdbcUtils.closeResultSet(rset);
								}
							}

							if (mostrarImpostosNaConsultaDeProdutos) {
								BigDecimal valorComImpostos = BigDecimal.ZERO;

								// A nonzero promotion price wins. Otherwise the price after the
								// extra discount is used, and taxes are added only as the
								// operation type flags require.
								if (BigDecimalUtil.getValueOrZero(vlrPromo).doubleValue() != 0) {
									valorComImpostos = vlrPromo;
								} else {
									valorComImpostos = BigDecimalUtil.getValueOrZero(valorPreco);
								}

								if (somarIpi) {
									valorComImpostos = valorComImpostos.add(valorIpi);
								}

								if (somarSt) {
									valorComImpostos = valorComImpostos.add(valorIcmsSt);
								}
								XMLUtils.addContentElement(precoElem, "VALORIPI", valorIpi);
								XMLUtils.addContentElement(precoElem, "VALORICMSST", valorIcmsSt);
								XMLUtils.addContentElement(precoElem, "VALORCOMIMPOSTOS", valorComImpostos);
							}
						}

						precosElem.addContent(precoElem);

						// The flag clears after the first price even if that price's query
						// returned no row.
						primeiraLinha = false;
					} else
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00176", new IllegalStateException("Não foi possivel localizar a tabela de preços."));
				}
			}
			produto.addContent(precosElem);
			if (mandarVolumes) {
				ConsultaProdutosHelper.mandarVolumes(codProd, produto, jdbcWrapper);
			}

			// The currency name is sent only for a positive currency code. Zero means the product
			// has no currency.
			if (codMoeda.intValue() > 0) {
				String nomeMoeda = StringUtils.getNullAsEmpty(NativeSql.getColumnValue("NOMEMOEDA", "TSIMOE", "CODMOEDA=?", new Object[] { codMoeda }, EntityFacadeFactory.getDWFFacade().getJdbcWrapper()));
				produto.setAttribute("nomeDaMoeda", nomeMoeda);

			}

			ctx.getBodyElement().addContent(produto);
		}

		finally {
			// The session opened at the start is closed even when an exception is thrown.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	private LocalPromocao getLocalPromocao(BigDecimal codLocal) throws Exception
	{
		// The key includes the class name and the location code, so each location gets its own
		// cached entry. The entry lives only as long as the current JapeSession.
		String cacheKey = getClass().getName() + "getLocalPromocao_cache@" + codLocal;

		// A cached null counts as a miss, so an unknown location is queried again on each call
		// instead of being served from the cache.
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null)
		{
			return (LocalPromocao) JapeSession.getProperty(cacheKey);
		}
		LocalPromocao localPromocao = null;
		JdbcWrapper jdbc = null;
		NativeSql queLocal = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queLocal = new NativeSql(jdbc);
			queLocal.appendSql("SELECT DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = ?");
			queLocal.addParameter(codLocal);
			ResultSet rs = null;
			try
			{
				rs = queLocal.executeQuery();
				if (rs.next())
					localPromocao = new LocalPromocao(codLocal, rs.getString("DESCRLOCAL"));
			}
			finally
			{
				JdbcUtils.closeResultSet(rs);
			}
		}
		finally
		{
			NativeSql.releaseResources(queLocal);
			JdbcWrapper.closeSession(jdbc);
		}
		// Without an open session nothing is cached and every call hits TGFLOC. The result may be
		// null when no row matches.
		if (JapeSession.hasCurrentSession())
		{
			JapeSession.putProperty(cacheKey, localPromocao);
		}

		return localPromocao;
	}

	private BigDecimal aplicarCotacaoMoeda(BigDecimal codMoeda, BigDecimal preco, DynamicVO notaVO,
			Map<String, BigDecimal> cache) throws Exception
	{
		// A null, zero or negative currency code leaves the price unchanged.
		if (codMoeda != null && codMoeda.intValue() > 0 && preco != null)
		{
			// Without a note the rate is taken for today with the time cleared. Otherwise it uses
			// the note's negotiation date.
			Timestamp data = notaVO == null ? TimeUtils.clearTime(TimeUtils.getNow()) : notaVO
					.asTimestamp("DTNEG");
			BigDecimal cotacaoMoeda = null;
			// The caller's map holds one exchange rate per currency code for the whole request. A
			// rate of zero is cached as well and then leaves the price as it is.
			if (cache.containsKey("cotacaoMoeda_" + codMoeda))
			{
				cotacaoMoeda = cache.get("cotacaoMoeda_" + codMoeda);
			}
			else
			{
				cotacaoMoeda = ComercialUtils.getCotacaoMoeda(codMoeda, data);
				cache.put("cotacaoMoeda_" + codMoeda, cotacaoMoeda);
			}
			// A zero rate is treated as having no exchange rate, not as a price of zero.
			if (cotacaoMoeda.doubleValue() != 0)
			{
				preco = preco.multiply(cotacaoMoeda);
			}
		}
		return preco;
	}

	private Object getValorCampoAdicionalPreco(CampoAdicionalPreco campoAdicionalPreco, ResultSet rset)
			throws Exception
	{
		Object valor = null;
		if ("F".equals(campoAdicionalPreco.fieldType))
		{
			valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(campoAdicionalPreco.description));
		}
		else if ("D".equals(campoAdicionalPreco.fieldType))
		{
			valor = rset.getTimestamp(campoAdicionalPreco.description);
		}
		else if ("S".equals(campoAdicionalPreco.fieldType))
		{
			valor = rset.getString(campoAdicionalPreco.description);
		}
		else if ("I".equals(campoAdicionalPreco.fieldType))
		{
			valor = rset.getBigDecimal(campoAdicionalPreco.description);
		}
		return valor;
	}

	private Element processaMetadadosCamposAdicionaisPreco(ResultSet rset,
			Collection<CampoAdicionalPreco> camposAdicionaisPreco) throws SQLException, ClassNotFoundException, Exception
	{
		ResultSetMetaData rsetMetadata = rset.getMetaData();

		// Result set columns are numbered from 1. Each column becomes ADD_PRECO_<i>, so field
		// names follow the column order of the SQL.
		for (int i = 1; i <= rsetMetadata.getColumnCount(); i++)
		{
			String fieldName = rsetMetadata.getColumnName(i);
			Class<?> fieldClass = Class.forName(rsetMetadata.getColumnClassName(i));

			CampoAdicionalPreco campoAdicionalPreco = new CampoAdicionalPreco(fieldName);

			campoAdicionalPreco.fieldName = "ADD_PRECO_" + i;
			// Whole numbers need scale 0. A BigDecimal column with scale 2 falls through to "F"
			// because it is still a Number.
			if ((BigDecimal.class.isAssignableFrom(fieldClass) || Integer.class.isAssignableFrom(fieldClass))
					&& rsetMetadata.getScale(i) == 0)
			{
				campoAdicionalPreco.fieldType = "I";
			}
			else if (Number.class.isAssignableFrom(fieldClass))
			{
				campoAdicionalPreco.fieldType = "F";
			}
			else if (Date.class.isAssignableFrom(fieldClass))
			{
				campoAdicionalPreco.fieldType = "D";
			}
			else if (String.class == fieldClass)
			{
				campoAdicionalPreco.fieldType = "S";
			}
			else
			{
				// Any column type other than number, date or string aborts the whole metadata step
				// with COM_E00178.
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"COM_E00178",
								new Exception("O tipo do campo \"" + fieldName
										+ "\" declarado na consulta SQL dos detalhes adicionais de preço não é suportado pelo sistema."));
			}
			camposAdicionaisPreco.add(campoAdicionalPreco);
		}

		// A query with no columns yields null rather than an empty element.
		if (!camposAdicionaisPreco.isEmpty())
		{
			Element camposAdicionais = new Element("metadadosCamposAdicionaisPreco");
			for (CampoAdicionalPreco campoAdicionalPreco : camposAdicionaisPreco)
			{
				Element campoAdicional = new Element("campoAdicional");
				XMLUtils.addAttributeElement(campoAdicional, "description", campoAdicionalPreco.description);
				XMLUtils.addAttributeElement(campoAdicional, "fieldName", campoAdicionalPreco.fieldName);
				XMLUtils.addAttributeElement(campoAdicional, "fieldType", campoAdicionalPreco.fieldType);
				camposAdicionais.addContent(campoAdicional);
			}
			return camposAdicionais;
		}
		return null;
	}

	private BigDecimal aplicarDescontoExtra(BigDecimal percDesc, BigDecimal valorPreco)
	{
		if (percDesc != null)
		{
			// percDesc is a percentage, for example 15 gives a multiplier of 0.85, so 200 becomes
			// 170. Plain divide by 100 is exact for any finite decimal input.
			BigDecimal multDesc = BigDecimal.ONE.subtract(percDesc.divide(BigDecimalUtil.CEM_VALUE));
			valorPreco = valorPreco.multiply(multDesc);
		}

		return valorPreco;
	}

	private double getVlrPromocao(BigDecimal valorPreco, BigDecimal codProd, Timestamp hoje,
			ComercialUtils.DescontoPromocao descPromo) throws Exception
	{

		double vlrPromo = 0;
		// se o desconto tiver preenchido calcula o desconto do preço
		if (((descPromo.getValor() != null) && (descPromo.getValor().doubleValue() != 0))
				|| ((descPromo.getValorVenda() != null) && (descPromo.getValorVenda().doubleValue() != 0)))
		{
			if (descPromo.isDescontoPorQuantidade())
			{
				// For quantity discounts the value type returns the discount value itself, not
				// price minus value.
				if (descPromo.getTipo() == 0)
				{ // Valor
					vlrPromo = BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue();
				}
				else
				{ // Percentual
					// Percentage type: for price 50 and value 10, the promotional price is 50 * 90
					// / 100 = 45.
					vlrPromo = (valorPreco.doubleValue() * (100 - BigDecimalUtil.getValueOrZero(
							descPromo.getValor()).doubleValue())) / 100;
				}
			}
			else
			{
				if (descPromo.getTipo() == 0)
				{ // Valor
					// Value type subtracts a fixed amount from the price: 50 - 8 gives 42.
					vlrPromo = valorPreco.doubleValue()
							- BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue();
				}
				else if (descPromo.getTipo() == 2)
				{ // Valor de Venda
					vlrPromo = descPromo.getValorVenda().doubleValue();
				}
				else
				{ // Percentual
					vlrPromo = (valorPreco.doubleValue() * (100 - BigDecimalUtil.getValueOrZero(
							descPromo.getValor()).doubleValue())) / 100;
				}
			}
		}
		return vlrPromo;
	}

	private BigDecimal getVlrDescPromocional(BigDecimal valorPreco, BigDecimal codProd, Timestamp hoje,
			ComercialUtils.DescontoPromocao descPromo) throws Exception
	{

		BigDecimal vlrPromo = BigDecimalUtil.valueOf(getVlrPromocao(valorPreco, codProd, hoje, descPromo));
		// A promotional price of exactly zero is read as no promotion and returns 0, not the full
		// price.
		if (vlrPromo.compareTo(BigDecimal.ZERO) != 0)
		{
			// O resultado é sempre em VALOR (não em Percentual):
			// o valor promocional é subtraído do valor inicial do produto.
			return valorPreco.subtract(vlrPromo);
		}
		return BigDecimal.ZERO;
	}

	private BigDecimal convertePrecoTabEmUnidadeAlternativa(Preco preco, String divMultVolumeAlt,
			BigDecimal qtdVolumeAlt, BigDecimal multVolumeAlt, BigDecimal precoTab, ComercialUtils.DescontoPromocao descPromo)
			throws Exception
	{

		// Converte o preço da tabela para a unidade alternativa
		if (precoTab != null)
		{
			// A missing multiplier counts as 1.
			BigDecimal precoMultBase = precoTab.multiply(preco.multiplicador != null ? preco.multiplicador
					: BigDecimal.ONE);
			boolean habilitaDescPromoPorVol = MGECoreParameter
					.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume");
			if (divMultVolumeAlt != null)
			{
				// Divisora - preço dividido pela quantidade do volume alternativo
				if ("D".equals(divMultVolumeAlt))
				{
					// Divisor unit: the price is split across the alternate volume quantity and
					// rounded to the alternate-unit decimals. A missing quantity counts as 1.
					precoMultBase = BigDecimalUtil
							.getRounded(
									precoMultBase.divide(qtdVolumeAlt != null ? qtdVolumeAlt : BigDecimal.ONE,
											BigDecimalUtil.MATH_CTX), UnidadeProdutoUtils.getDecimaisVOA());
				}
				// Multiplicadora - preço multiplicado pela quantidade do volume alternativo
				else if ("M".equals(divMultVolumeAlt))
				{
					precoMultBase = BigDecimalUtil.getRounded(
							precoMultBase.multiply(qtdVolumeAlt != null ? qtdVolumeAlt : BigDecimal.ONE),
							UnidadeProdutoUtils.getDecimaisVOA());
				}
				// multiplica pela quantidade do produto na unidade alternativa
				if ((multVolumeAlt != null) && (multVolumeAlt.compareTo(BigDecimal.ZERO) != 0))
				{
					// With the volume promotion parameter on and a promotion volume set that has a
					// value, the unit multiplier is skipped, leaving the price in the promotion's
					// own unit.
					if (habilitaDescPromoPorVol && !"0".equals(descPromo.getCodVol())
							&& StringUtils.isNotEmpty(descPromo.getCodVol())
							&& ((descPromo.getValor() != null && descPromo.getValor().doubleValue() != 0) || (descPromo
									.getValorVenda() != null && descPromo.getValorVenda().doubleValue() != 0)))
					{
						precoMultBase = precoMultBase.multiply(BigDecimal.ONE);
					}
					else
					{
						precoMultBase = precoMultBase.multiply(multVolumeAlt);
					}
				}
			}
			return precoMultBase;
		}
		return precoTab;
	}

	public void getDescontoPorQuantidade(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			// Reusing the connection keeps the Desconto and DescontoPorQuantidade lookups on one
			// JDBC connection for this session.
			hnd.setReuseJDBCConnection(true);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal nuPromocao = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUPROMOCAO");
			BigDecimal precoTab = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "PRECOTAB");

			boolean mostrarImpostosNaConsutaProdutos = CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos();
			BigDecimal precoTabComImp = null;
			if (mostrarImpostosNaConsutaProdutos)
			{
				precoTabComImp = XMLUtils.getAttributeAsBigDecimal(criterio, "VALORCOMIMPOSTOS");
			}

			Collection<DynamicVO> descontos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"Desconto", "this.NUPROMOCAO = ?", new Object[] { nuPromocao }));

			// The promotion must exist. A missing one raises COM_E00179, which becomes an
			// MGEModelException below.
			if (descontos.isEmpty())
			{
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00179",
						new PersistenceException("Não foi encontrado a promoção " + nuPromocao));
			}

			DynamicVO descontosVO = descontos.iterator().next();

			Element descontoInfo = new Element("desconto");
			XMLUtils.addAttributeElement(descontoInfo, "USADESCQTD", descontosVO.asString("USADESCQTD"));

			if (!"N".equals(descontosVO.asString("USADESCQTD")))
			{
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("DescontoPorQuantidade",
								"this.NUPROMOCAO = ?", new Object[] { nuPromocao }));

				for (DynamicVO descPorQuantidadeVO : descontosPorQuantidade)
				{
					Element descPorQuantidade = new Element("descPorQuantidade");
					BigDecimal percDesc = descPorQuantidadeVO.asBigDecimal("PERCDESC");

					String tipDesc = descPorQuantidadeVO.asString("TIPDESC");

					BigDecimal vlrDesc = null;
					// For "V" rows PERCDESC holds the discount amount itself. The percentage is
					// worked back from it: 30 over a table price of 120 gives 25.00, so a zero
					// table price makes this division fail.
					if ("V".equals(tipDesc))
					{
						vlrDesc = percDesc;
						percDesc = BigDecimalUtil.getRounded(
								((vlrDesc.doubleValue() / precoTab.doubleValue()) * 100), 2);
					}
					else
					{
						// Percentage rows: 10% of 120 gives a discount of 12.00 and a price of
						// 108.00, all rounded to 2 places.
						vlrDesc = BigDecimalUtil.getRounded(precoTab.doubleValue() * (percDesc.doubleValue() / 100), 2);
					}

					BigDecimal preco;
					if ("V".equals(tipDesc))
					{
						preco = BigDecimalUtil.getRounded(precoTab.doubleValue() - vlrDesc.doubleValue(), 2);
					}
					else
					{
						preco = BigDecimalUtil.getRounded(precoTab.doubleValue() - vlrDesc.doubleValue(), 2);
					}

					if (mostrarImpostosNaConsutaProdutos && precoTabComImp != null)
					{
						BigDecimal vlrDescImp;
						if ("V".equals(tipDesc))
						{
							vlrDescImp = vlrDesc;
						}
						else
						{
							// The same percentage is reapplied to the price with taxes. "V" rows
							// instead subtract the stored value unchanged.
							vlrDescImp = BigDecimalUtil.getRounded(precoTabComImp.doubleValue()
									* (percDesc.doubleValue() / 100), 2);
						}
						BigDecimal precoImp = BigDecimalUtil.getRounded(precoTabComImp.doubleValue()
								- vlrDescImp.doubleValue(), 2);
						XMLUtils.addContentElement(descPorQuantidade, "PRECOCOMIMPOSTOS", precoImp);
					}

					XMLUtils.addContentElement(descPorQuantidade, "QTDE", descPorQuantidadeVO.asBigDecimal("QTDE"));
					XMLUtils.addContentElement(descPorQuantidade, "PERCDESC", percDesc);
					XMLUtils.addContentElement(descPorQuantidade, "VLRDESC", vlrDesc);
					XMLUtils.addContentElement(descPorQuantidade, "PRECO", preco);

					descontoInfo.addContent(descPorQuantidade);
				}
			}
			ctx.getBodyElement().addContent(descontoInfo);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void getLocaisPreco(ServiceContext ctx) throws MGEModelException
	{
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp");
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

			NativeSql quePrecoLocCont = new NativeSql(jdbc);
			StringBuffer strCaseOrdem = getCaseOrdem(produtoVO);

			quePrecoLocCont.appendSql(" SELECT DISTINCT E.CODLOCAL, L.DESCRLOCAL, E.CONTROLE, "
					+ strCaseOrdem.toString() + " AS ORDEM");
			quePrecoLocCont.appendSql(" FROM TGFEXC E, TGFLOC L");
			quePrecoLocCont.appendSql(" WHERE E.CODPROD = :CODPROD");
			quePrecoLocCont.appendSql(" AND E.CODLOCAL = L.CODLOCAL");
			quePrecoLocCont.appendSql(" ORDER BY " + strCaseOrdem.toString());
			quePrecoLocCont.setNamedParameter("CODPROD", codProd);

			ResultSet rsQuePrecoLocCont = quePrecoLocCont.executeQuery();

			Element locais = new Element("locais");
			String titContest = produtoVO.asString("TITCONTEST");

			String tipContest = codEmp != null ? ComercialUtils.getTipoControleEstoque(codEmp, codProd) : produtoVO
					.asString("TIPCONTEST");

			// A blank control type is treated as "N", which sets no control title.
			if (StringUtils.getEmptyAsNull(tipContest) == null)
			{
				tipContest = "N";
			}

			if ("I".equals(tipContest))
			{
				locais.setAttribute("tituloControle",
						StringUtils.getEmptyAsNull(titContest) == null ? "Controle" : titContest);
			}
			else if ("L".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Lote");
			}
			else if ("P".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Parceiro");
			}
			else if ("S".equals(tipContest))
			{
				locais.setAttribute("tituloControle",
						StringUtils.getEmptyAsNull(titContest) == null ? "Controle" : titContest);
			}
			else if ("V".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Data");
			}
			else if ("G".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Grade");
			}

			while (rsQuePrecoLocCont.next())
			{
				String controle = rsQuePrecoLocCont.getString(3);

				// For partner control the control holds a partner code. A non-numeric or unknown
				// code is ignored and the raw control is kept.
				if ("P".equals(tipContest) && StringUtils.getEmptyAsNull(controle) != null)
				{
					try
					{
						DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								new BigDecimal(controle));
						controle += " - " + parcVO.asString("NOMEPARC");
					}
					catch (Exception ignore)
					{
					}
				}

				Element local = new Element("local");

				BigDecimal codLocal = rsQuePrecoLocCont.getBigDecimal(1);

				XMLUtils.addContentElement(local, "CODLOCAL", codLocal);

				// The table number is looked up per location only, using mode 6.
				BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, null, codLocal, null, 6);
				String descrLocal = StringUtils.getNullAsEmpty(rsQuePrecoLocCont.getString(2));
				descrLocal = descrLocal.trim();
				XMLUtils.addContentElement(local, "NUTAB", nuTab);
				XMLUtils.addContentElement(local, "DESCRLOC", descrLocal);
				XMLUtils.addContentElement(local, "CONTROLE", controle);

				locais.addContent(local);
			}

			ctx.getBodyElement().addContent(locais);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			// The JDBC session is closed before the Jape session that was opened after it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private StringBuffer getCaseOrdem(DynamicVO produtoVO)
	{
		// With no LISCONTEST the ordering expression falls back to the raw control column. The
		// same text is used both as the ORDEM select column and as the ORDER BY expression.
		StringBuffer strCaseOrdem = new StringBuffer("E.CONTROLE");
		int i = 1;
		String lisContEst = produtoVO.asString("LISCONTEST");
		Collection<String> listaControles = null;
		if (lisContEst != null)
		{
			// Windows line breaks are normalised first, so a list saved with CRLF splits on "\n"
			// without leaving a trailing carriage return on each control.
			lisContEst = lisContEst.replaceAll("\r\n", "\n");
			listaControles = Arrays.asList(lisContEst.split("\n"));
		}
		if (listaControles != null && !listaControles.isEmpty())
		{
			strCaseOrdem = new StringBuffer("");
			strCaseOrdem.append("CASE ");
			for (String controle : listaControles)
			{
				// aspas simples duplicadas para manter o literal SQL válido
				strCaseOrdem.append("WHEN CONTROLE = '" + controle.replace("'", "''") + "' THEN " + (i++) + " \n");
			}
			strCaseOrdem.append(" ELSE 0 END ");
		}
		return strCaseOrdem;
	}

    public Timestamp getDtAlteracaoProduto(BigDecimal codProd) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            try {
                DynamicVO produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                return (Timestamp)produtoVO.getProperty("DTALTER");
            }
            catch (FinderException finderException) {
            }
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    public void getEntradasPendentes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            Element filtroPersonalizado = criterio.getChild("filtroPersonalizado");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
            boolean exibeVariacaoCusto = MGECoreParameter.getParameterAsBoolean("mge.com.exibe.variacao.custo.consulta.precos");
            String dataPrevEntPend = ((BigDecimal)MGECoreParameter.getParameter("mge.data.previsao.mostrar.entradas.pendentes")).toString();
            HashMap<String, String> entityNamesToAliases = new HashMap<String, String>();
            entityNamesToAliases.put("CabecalhoNota", "CAB");
            entityNamesToAliases.put("Parceiro", "PAR");
            entityNamesToAliases.put("Empresa", "EMP");
            entityNamesToAliases.put("LocalFinanceiro", "LOC");
            entityNamesToAliases.put("TipoOperacao", "TP");
            StringBuffer filterExpression = new StringBuffer();
            Collection<Object> parameters = null;
            if (filtroPersonalizado != null) {
                String expression = XMLUtils.getContentChildAsString(filtroPersonalizado, "expression");
                if (expression != null) {
                    filterExpression.append(expression);
                    parameters = ParameterUtils.processParameters(filtroPersonalizado.getChild("parameters"));
                }
            }
            String compiledFrom = null;
            String compiledWhere = null;
            Collection compiledParams = null;
            if (filterExpression.length() > 0) {
                EntityDAO.CompiledCriteria compiledCriteria = dwfFacade.getDAOInstance("ItemNota").buildCompiledCriteria(filterExpression.toString(), entityNamesToAliases, parameters != null ? parameters.toArray() : null, false);
                compiledWhere = compiledCriteria.getWhere();
                compiledFrom = compiledCriteria.getFrom();
                compiledParams = compiledCriteria.getParams();
            }
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("   TGFITE.CODEMP,");
            sql.append("   EMP.NOMEFANTASIA,");
            sql.append("   TGFITE.CODLOCALORIG,");
            sql.append("   LOC.DESCRLOCAL,");
            sql.append("   TGFITE.CONTROLE,");
            sql.append("   TGFITE.QTDNEG - TGFITE.QTDENTREGUE AS QTD,");
            sql.append("   TGFITE.VLRUNIT,");
            sql.append("   CAB.DTNEG,");
            sql.append("   CAB.DTFATUR,");
            sql.append("   CAB.DTENTSAI,");
            sql.append("   CAB.DTVAL,");
            if (dataPrevEntPend.equals("0")) {
                sql.append("   CAB.DTPREVENT,");
            } else {
                sql.append("   TGFITE.DTINICIO,");
            }
            sql.append("   CAB.NUNOTA,");
            sql.append("   CAB.NUMNOTA,");
            sql.append("   CAB.CODPARC,");
            sql.append("   CAB.TIPMOV,");
            sql.append("   PAR.NOMEPARC,");
            sql.append("   PAR.TELEFONE,");
            sql.append("   PAR.RAMAL,");
            sql.append("   PAR.FAX,");
            sql.append("   PAR.EMAIL,");
            sql.append("   TP.CODTIPOPER,");
            sql.append("   TP.DESCROPER,");
            sql.append("   CAB.NUMPEDIDO2");
            sql.append(" FROM");
            sql.append("   TGFITE TGFITE,");
            sql.append("   TGFCAB CAB,");
            sql.append("   TGFPAR PAR,");
            sql.append("   TSIEMP EMP,");
            sql.append("   TGFLOC LOC,");
            sql.append("   TGFTOP TP");
            if (compiledFrom != null) {
                sql.append(compiledFrom);
            }
            sql.append(" WHERE");
            sql.append("   TGFITE.CODPROD = ? AND ");
            sql.append("   TGFITE.NUNOTA = CAB.NUNOTA AND ");
            sql.append("   TGFITE.PENDENTE = 'S' AND ");
            sql.append("   TGFITE.QTDNEG > TGFITE.QTDENTREGUE AND ");
            sql.append("   TGFITE.CODEMP = EMP.CODEMP AND");
            sql.append("   TGFITE.CODLOCALORIG = LOC.CODLOCAL AND");
            sql.append("   ((CAB.STATUSNOTA = 'L' AND ");
            sql.append("   CAB.TIPMOV = 'O') OR ");
            sql.append("   (CAB.STATUSNOTA <> 'L' AND ");
            sql.append("    CAB.TIPMOV = 'C' AND ");
            sql.append("    TP.ADIARATUALEST = 'S')) AND");
            sql.append("   CAB.PENDENTE = 'S' AND ");
            sql.append("   CAB.CODPARC = PAR.CODPARC AND ");
            sql.append("   CAB.CODTIPOPER = TP.CODTIPOPER AND ");
            sql.append("   CAB.DHTIPOPER = TP.DHALTER ");
            if (compiledWhere != null) {
                sql.append(" AND (").append(compiledWhere).append(") ");
            }
            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "CAB", "CODEMP");
            if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                sql.append(" AND ").append(filtro.getWhere());
            }
            sql.append(" ORDER BY ");
            sql.append("   TGFITE.CODEMP, ");
            sql.append("   TGFITE.CODLOCALORIG, ");
            sql.append("   TGFITE.CONTROLE, ");
            sql.append("   CAB.DTNEG");
            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            pstm.setBigDecimal(1, codProd);
            if (compiledParams != null) {
                int paramIndex = 2;
                for (Object object : compiledParams) {
                    pstm.setObject(paramIndex++, object);
                }
            }
            ResultSet rs = pstm.executeQuery();
            NativeSql sqlUltimaCompra = new NativeSql(jdbcWrapper);
            sqlUltimaCompra.loadSql(this.getClass(), "queUltimaCompra.sql");
            sqlUltimaCompra.setReuseStatements(true);
            Element entradasPendentes = new Element("entradasPendentes");
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                Element entradaPendente = new Element("entradaPendente");
                XMLUtils.addContentElement(entradaPendente, "CODEMP", rs);
                XMLUtils.addContentElement(entradaPendente, "NOMEFANTASIA", rs);
                XMLUtils.addContentElement(entradaPendente, "CODLOCALORIG", rs);
                XMLUtils.addContentElement(entradaPendente, "DESCRLOCAL", rs);
                XMLUtils.addContentElement(entradaPendente, "CONTROLE", rs);
                XMLUtils.addContentElement(entradaPendente, "QTD", rs);
                Timestamp dtNeg = rs.getTimestamp("DTNEG");
                if (dtNeg != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTNEG", dtFormat.format(dtNeg));
                }
                Timestamp dtFatur = rs.getTimestamp("DTFATUR");
                if (dtFatur != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTFATUR", dtFormat.format(dtFatur));
                }
                Timestamp dtEntSai = rs.getTimestamp("DTENTSAI");
                if (dtEntSai != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTENTSAI", dtFormat.format(dtEntSai));
                }
                Timestamp dtPrevEnt = null;
                dtPrevEnt = dataPrevEntPend.equals("0") ? rs.getTimestamp("DTPREVENT") : rs.getTimestamp("DTINICIO");
                if (dtPrevEnt != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTPREVENT", dtFormat.format(dtPrevEnt));
                }
                Timestamp dtVal = rs.getTimestamp("DTVAL");
                if (dtVal != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTVAL", dtFormat.format(dtVal));
                }
                XMLUtils.addContentElement(entradaPendente, "NUNOTA", rs);
                XMLUtils.addContentElement(entradaPendente, "NUMNOTA", rs);
                XMLUtils.addContentElement(entradaPendente, "CODPARC", rs);
                XMLUtils.addContentElement(entradaPendente, "NOMEPARC", rs);
                XMLUtils.addContentElement(entradaPendente, "TELEFONE", rs);
                XMLUtils.addContentElement(entradaPendente, "RAMAL", rs);
                XMLUtils.addContentElement(entradaPendente, "FAX", rs);
                XMLUtils.addContentElement(entradaPendente, "EMAIL", rs);
                XMLUtils.addContentElement(entradaPendente, "NUMPEDIDO2", rs);
                if (exibeVariacaoCusto) {
                    sqlUltimaCompra.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
                    sqlUltimaCompra.setNamedParameter("DTNEG", rs.getTimestamp("DTNEG"));
                    sqlUltimaCompra.setNamedParameter("CODLOCALORIG", rs.getBigDecimal("CODLOCALORIG"));
                    sqlUltimaCompra.setNamedParameter("CONTROLE", rs.getString("CONTROLE"));
                    sqlUltimaCompra.setNamedParameter("CODPROD", codProd);
                    ResultSet rsUltimaCompra = sqlUltimaCompra.executeQuery();
                    if (!rsUltimaCompra.next() || rs.getDouble("VLRUNIT") <= 0.0 || rsUltimaCompra.getDouble("VLRCOMPRA") <= 0.0) {
                        XMLUtils.addContentElement(entradaPendente, "VARIACAO", "0");
                    } else {
                        XMLUtils.addContentElement(entradaPendente, "VARIACAO", BigDecimalUtil.toCurrency(BigDecimal.ONE.subtract(rsUltimaCompra.getBigDecimal("VLRCOMPRA").divide(rs.getBigDecimal("VLRUNIT"), BigDecimalUtil.MATH_CTX)).multiply(BigDecimalUtil.CEM_VALUE)));
                    }
                    rsUltimaCompra.close();
                }
                entradasPendentes.addContent(entradaPendente);
            }
            ctx.getBodyElement().addContent(entradasPendentes);
            ctx.getBodyElement().setAttribute("exibeVariacao", String.valueOf(exibeVariacaoCusto));
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void getSerieInfo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codProd");
            BigDecimal codEmpIni = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmpIni"));
            BigDecimal codEmpFin = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmpFin");
            String where = XMLUtils.getAttributeAsString(paramsElem, "where");
            Timestamp dataIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataIni");
            Timestamp dataNegIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataNegIni");
            Timestamp dataNegFin = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataNegFin");
            Timestamp dataEntSaiIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataEntSaiIni");
            Timestamp dataEntSaiFin = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataEntSaiFin");
            if (codEmpFin == null) {
                // Without an upper bound, the highest company code is used
                FinderWrapper finder = new FinderWrapper("Empresa", "this.CODEMP = (SELECT MAX(CODEMP) FROM TSIEMP)");
                Collection<DynamicVO> empresa = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                for (DynamicVO empresaVO : empresa) {
                    codEmpFin = empresaVO.asBigDecimal("CODEMP");
                }
            }
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT ITE.CODEMP AS CODEMP, ");
            sql.appendSql("   SER.SERIE AS SERIE, ");
            sql.appendSql("   SER.AVARIADO, ");
            sql.appendSql("   SUM(SER.ATUALESTOQUE) AS ATUALESTOQUE ");
            sql.appendSql(" FROM TGFSER SER, TGFITE ITE ");
            sql.appendSql(" WHERE ITE.NUNOTA = SER.NUNOTA ");
            sql.appendSql("   AND ITE.SEQUENCIA = SER.SEQUENCIA ");
            sql.appendSql("   AND SER.CODPROD = :CODPROD ");
            sql.appendSql("   AND ITE.CODPROD = :CODPROD ");
            sql.appendSql("   AND ITE.CODEMP >= :CODEMPINI ");
            sql.appendSql("   AND ITE.CODEMP <= :CODEMPFIN ");
            sql.appendSql(" GROUP BY ITE.CODEMP, SER.SERIE, SER.AVARIADO");
            sql.appendSql(" HAVING SUM(SER.ATUALESTOQUE) >= 1 ");
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CODEMPINI", codEmpIni);
            sql.setNamedParameter("CODEMPFIN", codEmpFin);
            ResultSet rset = sql.executeQuery();
            Element series = new Element("series");
            NativeSql sqlReserva = new NativeSql(jdbcWrapper);
            sqlReserva.setReuseStatements(true);
            sqlReserva.appendSql("SELECT NUNOTA");
            sqlReserva.appendSql(" FROM TGFITE ");
            sqlReserva.appendSql(" WHERE NRSERIERESERVA = :SERIE");
            while (rset.next()) {
                String nroSerie = StringUtils.getNullAsEmpty(rset.getString("SERIE"));
                String nroNunotaReserva = "";
                Element serie = new Element("serie");
                serie.setAttribute("Empresa", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODEMP")));
                serie.setAttribute("Serie", nroSerie);
                serie.setAttribute("Estoque", StringUtils.getNullAsEmpty(Integer.valueOf(rset.getBigDecimal("ATUALESTOQUE").intValue())));
                serie.setAttribute("avariado", "S".equals(rset.getString("AVARIADO")) ? "Sim" : "N\u00e3o");
                if (StringUtils.getEmptyAsNull(nroSerie) != null) {
                    sqlReserva.setNamedParameter("SERIE", nroSerie);
                    ResultSet rsReserva = sqlReserva.executeQuery();
                    if (rsReserva.next()) {
                        nroNunotaReserva = rsReserva.getString(1);
                    }
                    rsReserva.close();
                }
                serie.setAttribute("nunotaReserva", nroNunotaReserva);
                series.addContent(serie);
            }
            NativeSql.releaseResources(sqlReserva);
            sqlReserva = new NativeSql(jdbcWrapper);
            sqlReserva.loadSql(this.getClass(), "queSerieConsultaProduto.sql");
            StringUtils.replaceString("${FILTRO}", where, sqlReserva.getSqlBuf(), true);
            sqlReserva.setNamedParameter("CODPROD", codProd);
            sqlReserva.setNamedParameter("DATINI", dataIni == null ? new Timestamp(TimeUtils.getZeroDate()) : dataIni);
            sqlReserva.setNamedParameter("EMPINI", codEmpIni);
            sqlReserva.setNamedParameter("EMPFIM", codEmpFin);
            if (dataNegIni != null) {
                sqlReserva.setNamedParameter("DATANEGINI", dataNegIni);
            }
            if (dataNegFin != null) {
                sqlReserva.setNamedParameter("DATANEGFIN", dataNegFin);
            }
            if (dataEntSaiIni != null) {
                sqlReserva.setNamedParameter("DATAENTSAIINI", dataEntSaiIni);
            }
            if (dataEntSaiFin != null) {
                sqlReserva.setNamedParameter("DATAENTSAIFIN", dataEntSaiFin);
            }
            rset = sqlReserva.executeQuery();
            while (rset.next()) {
                Element serie = new Element("serie2");
                serie.setAttribute("Serie", StringUtils.getNullAsEmpty(rset.getString("SERIE")));
                serie.setAttribute("AtualEst", StringUtils.getNullAsEmpty(rset.getString("ATUALESTOQUE")));
                serie.setAttribute("DtNeg", StringUtils.getNullAsEmpty(TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTNEG"))));
                serie.setAttribute("DtEntSai", StringUtils.getNullAsEmpty(TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTENTSAI"))));
                serie.setAttribute("NumNota", StringUtils.getNullAsEmpty(rset.getBigDecimal("NUMNOTA")));
                serie.setAttribute("CodTipOper", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODTIPOPER")));
                serie.setAttribute("DescrTipOper", StringUtils.getNullAsEmpty(rset.getString("DESCROPER")));
                serie.setAttribute("CodTipVenda", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODTIPVENDA")));
                serie.setAttribute("DescrTipVenda", StringUtils.getNullAsEmpty(rset.getString("DESCRTIPVENDA")));
                serie.setAttribute("CodParc", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODPARC")));
                serie.setAttribute("NomeParc", StringUtils.getNullAsEmpty(rset.getString("NOMEPARC")));
                serie.setAttribute("CodLocalOrig", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODLOCALORIG")));
                series.addContent(serie);
            }
            ctx.getBodyElement().addContent(series);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public byte[] getImagemProduto(BigDecimal codProd) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            try {
                DynamicVO produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                return (byte[])produtoVO.getProperty("IMAGEM");
            }
            catch (FinderException finderException) {
            }
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
        return null;
    }

	public void getOrdenacaoProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// The prefix keeps ordering configurations separate from other configurations stored
			// for the same resourceID.
			String resourceID = "OrdenacaoCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
			// pega usuário logado
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
			// Without a saved ordering for the user, the response body is left empty.
			if (ordenacao != null) {
				ctx.getBodyElement().addContent(ordenacao);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getParams(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Collection<Element> paramsListElem = params.getChildren();
			Element paramsResp = new Element("params");
			// Each requested key is echoed back even when the parameter has no value; an empty
			// param element then means the value is null.
			for (Element paramElem : paramsListElem) {
				Element paramResp = new Element("param");
				String chave = XMLUtils.getRequiredAttributeAsString(paramElem, "chave");

				paramResp.setAttribute("chave", chave);
				Object valor = ParameterUtils.getParameter(chave);
				if (valor != null) {
					paramResp.addContent(String.valueOf(valor));
				}

				paramsResp.addContent(paramResp);
			}
			ctx.getBodyElement().addContent(paramsResp);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			// Connection reuse is enabled so the native query, the entity DAO and the work done in
			// the fake transaction share one JDBC connection.
			hnd.setReuseJDBCConnection(true);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.setReuseStatements(true);
			Map<String, Object> configuracao = new HashMap<String, Object>();
			// pegando usuario logado
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			configuracao.put("codUsuLogado", codUsuLogado);

			// pegando tipo de tabela preco parametrizado
			configuracao.put("paramTipTabPreco", (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco"));
			configuracao.put("jdbc", jdbcWrapper);
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = "PanResultCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			// qtdNeg, NUTAB and NUNOTA are optional in the request and may be null.
			BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "qtdNeg");
			BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(criterio, "NUTAB");
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(criterio, "NUNOTA");
			configuracao.put("nuTab", nuTab);
			Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);

			// A user without a saved layout for this resourceID gets the default result panel
			// configuration.
			if (configElem == null) {
				// pegando o configXML padrão caso não exista customizado
				configElem = getConfigPainelResultadoDefault();
			}

			configuracao.put("linhas", getConfigLinhas(configElem));
			configuracao.put("precos", getConfigPrecos(configElem));
			configuracao.put("estoques", getConfigEstoques(configElem));
			configuracao.put("dtFormatAsDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
			configuracao.put("daoProduto", dwfFacade.getDAOInstance("Produto"));

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	TGFPRO.CODPROD,");
			sql.append(" 	TGFPRO.USOPROD,");
			sql.append(" 	TGFPRO.DESCRPROD,");
			sql.append(" 	TGFPRO.DECQTD,");
			sql.append(" 	TGFPRO.DECVLR,");
			sql.append(" 	TGFPRO.CORFONTCONSPRECO,");
			sql.append(" 	TGFPRO.CORFUNDOCONSPRECO,");
			sql.append(" 	TGFPRO.CODVOL,");
			sql.append(" 	TGFPRO.AGRUPMIN,");
			sql.append(" 	TGFPRO.CODMOEDA AS CODMOEDAX, ");
			sql.append(" 	TGFPRO.TIPCONTEST ");
			// Extra TGFPRO columns come from the panel configuration, so the fixed list above must
			// end without a trailing comma for the appended fields to join correctly.
			sql.append(resolverCamposCadastro(configuracao, "TGFPRO"));
			sql.append(" FROM");
			sql.append(" 	TGFPRO ");

			sql.append(" WHERE");
			sql.append(" 	TGFPRO.CODPROD = ?");
			nativeSql.addParameter(codProd);
			ResultSet rs = nativeSql.executeQuery(sql.toString());

			BigDecimal parceiroUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getCodParc();

			// The dynamic price calculator is only created, and stored under its class name in the
			// configuration map, when dynamic pricing or tax display is enabled; consumers must
			// handle its absence.
			if (CalculoPrecoDinamico.isCalcularPrecoDinamico()
					|| CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos()) {
				CalculoPrecoDinamico calcPrecoDinamico = new CalculoPrecoDinamico();
				configuracao.put("br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico", calcPrecoDinamico);
			}

			// Only the first row is read; CODPROD is matched by equality, so at most one product
			// is expected, and if none matches no produto element is added to the response.
			if (rs.next()) {
				Element produto = new Element("produto");
				XMLUtils.addContentElement(produto, "CODPROD", codProd);
				XMLUtils.addContentElement(produto, "DESCRPROD", XMLUtils.getStringOrEmpty(rs.getString("DESCRPROD")));
				XMLUtils.addContentElement(produto, "DECQTD", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECQTD")));
				XMLUtils.addContentElement(produto, "DECVLR", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECVLR")));
				XMLUtils.addContentElement(produto, "CODVOL", XMLUtils.getStringOrEmpty(rs.getString("CODVOL")));
				// AGRUPMIN is omitted from the XML when null, unlike the other fields, which fall
				// back to empty or zero.
				if (rs.getBigDecimal("AGRUPMIN") != null) {
					XMLUtils.addContentElement(produto, "AGRUPMIN", rs.getBigDecimal("AGRUPMIN"));
				}
				XMLUtils.addContentElement(produto, "TIPCONTEST",
						XMLUtils.getStringOrEmpty(rs.getString("TIPCONTEST")));

				final ConsultaProdutosSPBean.MontaValoresProdutoParam param = new ConsultaProdutosSPBean.MontaValoresProdutoParam();
				param.rs = rs;
				param.produto = produto;
				param.configConsulta = configuracao;
				param.parceiroUsuarioLogado = parceiroUsuarioLogado;
				param.nuNota = nuNota;
				param.qtdNeg = qtdNeg;

				// The values are filled inside a simulated transaction block, so
				// montaValoresProduto runs with the session's transactional context while reusing
				// the same JDBC connection and open ResultSet.
				hnd.execWithFakeTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						montaValoresProduto(param);
					}
				});

				ctx.getBodyElement().addContent(produto);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The session is closed before the JDBC session; both run even when the query or the
			// value building fails.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void getProdutosAlternativos(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// The anonymous Runnable cannot capture jdbcWrapper because that local is assigned
			// more than once, so the wrapper is passed through this holder instead.
			final FinalWrapper jdbcFinal = new FinalWrapper();
			jdbcFinal.setWrapperReference(jdbcWrapper);
			
			final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(criterio, "nuNota");
			Element dadosContextualizados = XMLUtils.getChild(criterio, "dadosContextualizados");
			// Without a dadosContextualizados element the partner is zero, which counts as "not
			// informed" in the contextualization test below.
			BigDecimal codParc = (dadosContextualizados != null) ? XMLUtils.getContentChildAsBigDecimal(dadosContextualizados, "CODPARC") : BigDecimal.ZERO;	
			
			Runnable executor = new Runnable() {
				
				public void run() {
					try {
						JdbcWrapper jdbcWrapper = (JdbcWrapper) jdbcFinal.getWrapperReference();
						int qtdParams = 1;
						// A parameter value of 0 means one-way links: only rows where the
						// requested product is the TGFPAL parent are listed. Any other value also
						// lists the reverse links through UNION parts.
						boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0; 
						boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
						
						BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
						BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "CODEMP");
						// This Boolean is unboxed in the conditions below, so while substitute
						// registration is enabled the request must carry PRODSUBSTCENTRAL.
						Boolean consultaEstoqueProdSubstCentral = XMLUtils.getAttributeAsBoolean(criterio, "PRODSUBSTCENTRAL");
						PreparedStatement pstm = null;
						StringBuffer regraCentral = new StringBuffer();
						Collection regraParams = new ArrayList();
						// Fills the extra product filter for alias PRO and its values. The same
						// text is appended to every SELECT of the UNION.
						ConsultaProdutosSPBean.this.getRegraCentral(regraCentral, regraParams, "PRO");
						
						Collection<String> fieldsProduto = Arrays.asList("CODPROD", "DESCRPROD", "REFERENCIA", "CODPROD", "MARCA", "CODVOL", "ATIVO", "CODGRUPOPROD", "DESCMAX", "DECQTD", "DECVLR", "PESOLIQ", "PESOBRUTO", "PROMOCAO", "CODMOEDA", "LOCALIZACAO");
						Collection<String> fieldsVolume = Arrays.asList("DESCRVOL");
						Collection<String> fieldsMoeda = Arrays.asList("NOMEMOEDA");
						Collection<String> fieldsGrupoProduto = Arrays.asList("DESCRGRUPOPROD", "VALEST");
						StringBuffer sql = new StringBuffer();
						sql.append(" SELECT ");
						appendFields(sql, fieldsProduto, "PRO", null);
						sql.append(", ");
						appendFields(sql, fieldsVolume, "VOL", null);
						sql.append(", ");
						appendFields(sql, fieldsMoeda, "MOE", null);
						sql.append(", ");
						appendFields(sql, fieldsGrupoProduto, "GRU", null);
						// PRIORIDADE and QUANTIDADE are added only in one-way mode, where no UNION
						// part follows, so the UNION parts keep equal column lists.
						if(unidirecional) {
							sql.append(", \tPAI.PRIORIDADE");
							sql.append(", \tPAI.QUANTIDADE");
						}
						if (permiteCadProdSubst) {
							sql.append(", \tPAI.SUBSTITUTO");
							sql.append(", \tPAI.DTVIGENCIA");
							sql.append(", \tPAI.CODPRODALT");
							sql.append(", \tPAI.CODPROD AS CODPRODPAI");
						}
						ConsultaProdutosSPBean.this.resolveCamposAdicionaisProdutoAlternativo(dwfFacade, sql, "PAI");
						sql.append(" FROM");
						sql.append("\tTGFPAL PAI,");
						sql.append("\tTGFPRO PRO");
						sql.append("\tLEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA)");
						sql.append("\tLEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL)");
						sql.append("\tINNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD)");
						sql.append(" WHERE");
						sql.append(" \tPAI.CODPROD = ? AND");
						sql.append("\tPAI.CODPRODALT = PRO.CODPROD");
						// With central stock lookup, only links flagged as substitutes are
						// returned.
						if (permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
							sql.append(" AND PAI.SUBSTITUTO = 'S'");
						}						
						sql.append(regraCentral.toString());
						
						// Two-way mode adds the products that point to the requested one
						// (FILHO.CODPRODALT = ?).
						if(!unidirecional) {
							sql.append(" UNION ");
							sql.append(" SELECT ");
							appendFields(sql, fieldsProduto, "PRO", null);
							sql.append(", ");
							appendFields(sql, fieldsVolume, "VOL", null);
							sql.append(", ");
							appendFields(sql, fieldsMoeda, "MOE", null);
							sql.append(", ");
							appendFields(sql, fieldsGrupoProduto, "GRU", null);
							if (permiteCadProdSubst) {
								sql.append(" \t,FILHO.SUBSTITUTO");
								sql.append(" \t,FILHO.DTVIGENCIA");
								sql.append(" \t,FILHO.CODPRODALT");
								sql.append(" \t,FILHO.CODPROD AS CODPRODPAI");
							}
							ConsultaProdutosSPBean.this.resolveCamposAdicionaisProdutoAlternativo(dwfFacade, sql, "FILHO");
							sql.append(" FROM");
							sql.append(" \tTGFPAL FILHO,");
							sql.append("\tTGFPRO PRO");
							sql.append("\tLEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA)");
							sql.append("\tLEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL)");
							sql.append("\tINNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD)");
							sql.append(" WHERE");
							sql.append(" \tFILHO.CODPRODALT = ? AND");
							sql.append("\tFILHO.CODPROD = PRO.CODPROD");
							if (permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
								sql.append(" AND FILHO.SUBSTITUTO = 'S'");
							}
							sql.append(regraCentral.toString());

							// Without substitute registration, a third part also lists the
							// siblings: products that share a parent with the requested one,
							// excluding the requested product itself.
							if (!permiteCadProdSubst) {								
								sql.append(" UNION ");
								sql.append(" SELECT ");
								appendFields(sql, fieldsProduto, "PRO", null);
								sql.append(", ");
								appendFields(sql, fieldsVolume, "VOL", null);
								sql.append(", ");
								appendFields(sql, fieldsMoeda, "MOE", null);
								sql.append(", ");
								appendFields(sql, fieldsGrupoProduto, "GRU", null);
								if (permiteCadProdSubst) {
									sql.append(" \t,PAI.SUBSTITUTO");
									sql.append(" \t,PAI.DTVIGENCIA");
									sql.append(" \t,PAI.CODPRODALT");
									sql.append(" \t,PAI.CODPROD AS CODPRODPAI");
								}								
								ConsultaProdutosSPBean.this.resolveCamposAdicionaisProdutoAlternativo(dwfFacade, sql, "PAI");
								sql.append(" FROM");
								sql.append(" \tTGFPAL FILHO,");
								sql.append("\tTGFPAL PAI,");
								sql.append("\tTGFPRO PRO");
								sql.append("\tLEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA)");
								sql.append("\tLEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL)");
								sql.append("\tINNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD)");
								sql.append(" WHERE");
								sql.append(" \tFILHO.CODPRODALT = ? AND");
								sql.append(" \tPRO.CODPROD <> ? AND");
								sql.append("\tFILHO.CODPROD = PAI.CODPROD AND");
								sql.append("\tPAI.CODPRODALT = PRO.CODPROD");
								if (permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
									sql.append("\tAND PAI.SUBSTITUTO = 'S'");
								}
								sql.append(regraCentral.toString());
								// One placeholder per '?' in the text: 1 in the first part, 1 in
								// the second, and 2 in the third, for 4.
								qtdParams = 4;
							} else {
								sql.append(regraCentral.toString());
								qtdParams = 2;
							}
						}
						
						// ORDER BY goes after the whole UNION and refers to output columns.
						// DTVIGENCIA exists only when substitute fields are selected, and
						// PRIORIDADE only in one-way mode.
						if(!unidirecional) {
							if (permiteCadProdSubst) {
								sql.append(" ORDER BY DTVIGENCIA");
							} else {
								sql.append(" ORDER BY DESCRPROD");
							}
						}else {
							sql.append(" ORDER BY PRIORIDADE");
						}
						pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
						// Placeholders are bound by position, 1 to qtdParams, all with the
						// requested product code.
						for (int i = 1; i <= qtdParams; i++) {
							pstm.setBigDecimal(i, codProd);
							for (Object param : regraParams) {
								pstm.setBigDecimal(i, (BigDecimal) param);
							}
						}
						ResultSet rs = pstm.executeQuery();
						Element produtos = new Element("produtos");
						SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
						DecimalFormat dFormat = new DecimalFormat("###,##0.00");
						ResultSetMetaData rsM = rs.getMetaData();
						while (rs.next()) {
							Element produto = new Element("produto");
							for (int i = 1; i <= rsM.getColumnCount(); i++) {
								String fieldName = rsM.getColumnName(i);
								boolean incluir = true;
								// These columns are written to the XML only in one-way mode.
								if("PRIORIDADE".equals(fieldName) || "QUANTIDADE".equals(fieldName)) {
									incluir = unidirecional;
								}
								if (incluir) {
									// Columns whose names start with AD_ come from
									// resolveCamposAdicionaisProdutoAlternativo and are written
									// under their own names, without the Produto_ prefix.
									if (fieldName.indexOf("AD_") == 0) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addFormatedContentElement(produto, fieldName, value, false);
									} else if ("SUBSTITUTO".equals(fieldName) && permiteCadProdSubst) {
										if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODPAI") == codProd.intValue()) {
											Timestamp dtVigencia = rs.getTimestamp("DTVIGENCIA");
											XMLUtils.addContentElement(produto, "Produto_TIPPRODALT", "Substituto");
											if (dtVigencia != null) {
												XMLUtils.addContentElement(produto, "Produto_DTVIGENCIA", dtFormat.format(dtVigencia));
											}
										}
										if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODALT") == codProd.intValue()) {
											XMLUtils.addContentElement(produto, "Produto_TIPPRODALT", "Substituído");
										}
										if (!"S".equals(rs.getString("SUBSTITUTO"))) {
											XMLUtils.addContentElement(produto, "Produto_TIPPRODALT", "Alternativo");
										}
									} else if (fieldsProduto.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_" + fieldName, value);
										// Stock is read only when substitute registration and
										// central stock lookup are both on. It is computed per row
										// for the company from the request, with location zero and
										// no control.
										if ("CODPROD".equals(fieldName) && permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
											Map<String, Object> config = new HashMap<String, Object>();
											config.put("CODEMP", codEmp);
											config.put("CODPROD", rs.getBigDecimal("CODPROD"));
											config.put("CONTROLE", "");
											config.put("CODLOCAL", BigDecimal.ZERO);
											config.put("VALEST", rs.getString("VALEST"));
											config.put("VALIDAESTLOCAL", Boolean.valueOf(false));
											config.put("VALIDAESTCONTROLE", Boolean.valueOf(false));
											BigDecimal estoque = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
											XMLUtils.addContentElement(produto, "Produto_ESTOQUE", dFormat.format(estoque));
										}
									} else if (fieldsGrupoProduto.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_GrupoProduto_" + fieldName, value);
									} else if (fieldsVolume.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_Volume_" + fieldName, value);
									} else if (fieldsMoeda.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_Moeda_" + fieldName, value);
									}
								}
							}
							produtos.addContent(produto);
						}
						ctx.getBodyElement().addContent(produtos);
					} catch (Exception e) {
						// run() cannot throw checked exceptions, so failures are registered under
						// COM_E00717 and rethrown unchecked. The outer catch then turns them into
						// MGEModelException.
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00717", new IllegalStateException(e));
					} 
				}
			};
	

			// Contextualization applies only when the parameter is on and a note or a partner is
			// informed. Otherwise the query runs directly, without execution parameters.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.busca.contextualizacao.nota.produto") && (!BigDecimalUtil.isEmpty(nuNota) || !BigDecimalUtil.isEmpty(codParc))) {
				if (BigDecimalUtil.isEmpty(nuNota)) {
					// Só informou o parceiro e nota não informada (não tem dados contextualizados)
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "CODPARC", codParc);
					caller.execute(jdbcWrapper, executor);
				} else {
					// Nota informada
					DynamicVO notaVO = getCabecalhoNotaVO(dwfFacade, nuNota);	
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));	
					caller.addDBInputParameter("I", "NUNOTA", nuNota);
					caller.addDBInputParameter("I", "CODPARC", notaVO.asBigDecimalOrZero("CODPARC"));
					caller.addDBInputParameter("I", "CODTIPOPER", notaVO.asBigDecimalOrZero("CODTIPOPER"));
					caller.addDBInputParameter("I", "CODTIPVENDA", notaVO.asBigDecimalOrZero("CODTIPVENDA"));
					caller.addDBInputParameter("I", "CODVEND", notaVO.asBigDecimalOrZero("CODVEND"));
					caller.execute(jdbcWrapper, executor);
				}				
			} else {
				// Contextualização desativada ou sem nota e parceiro informados
				executor.run();
			}				
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both are closed on every path, including when opening failed and the handles are
			// still null.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void getProdutosSugeridos(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;		
		
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();			

			final FinalWrapper jdbcFinal = new FinalWrapper();
			jdbcFinal.setWrapperReference(jdbcWrapper);
						
			final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// CODPROD is optional here. Its value, possibly null, is bound directly into the
			// EXISTS filter.
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROD");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(criterio, "nuNota");
			Element dadosContextualizados = XMLUtils.getChild(criterio, "dadosContextualizados");
			BigDecimal codParc = (dadosContextualizados != null) ? XMLUtils.getContentChildAsBigDecimal(dadosContextualizados, "CODPARC") : BigDecimal.ZERO;

			// Runs through the same contextualization path as getProdutosAlternativos, with the
			// wrapper reached through jdbcFinal.
			Runnable executor = new Runnable() {
				public void run() {
					NativeSql queProdSugerido = null;
					try {					
						JdbcWrapper jdbcWrapper = (JdbcWrapper) jdbcFinal.getWrapperReference();
						queProdSugerido = new NativeSql(jdbcWrapper);
						Collection<String> fieldsProduto = Arrays.asList("DESCRPROD", "DECVLR");
						
						StringBuffer sql = new StringBuffer();
						sql.append("SELECT ");
						sql.append("    TGFVCS.CODORIG, TGFVCS.CODPRODSUG, TGFVCS.MULTQTD, TGFVCS.QTDSUGERIDA, TGFVCS.TIPORIG, ");
						appendFields(sql, fieldsProduto, "TGFPRO", null);
						resolveCamposAdicionaisProdutoSugerido(dwfFacade, sql, "TGFVCS");
						sql.append(" FROM TGFVCS TGFVCS");
						// LEFT JOIN keeps suggestions whose suggested product has no TGFPRO row.
						// Their DESCRPROD and DECVLR come back null.
						sql.append("    LEFT JOIN TGFPRO TGFPRO ON(TGFVCS.CODPRODSUG = TGFPRO.CODPROD)");
						sql.append(" WHERE ((EXISTS ");
						sql.append("          (SELECT 1 FROM TGFPRO PROD WHERE PROD.CODPROD = ? ");
						// TIPORIG 'P' links a suggestion to one product code. 'G' links it to the
						// product's group, so every product of that group gets the suggestion.
						sql.append("\t\t\tAND ((TGFVCS.TIPORIG = 'P' AND PROD.CODPROD = TGFVCS.CODORIG) OR  (TGFVCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = TGFVCS.CODORIG)))))");

						queProdSugerido.appendSql(sql.toString());
						queProdSugerido.addParameter(codProd);
						
						Element produtos = new Element("produtos");
						ResultSet rs = queProdSugerido.executeQuery();
						ResultSetMetaData rsM = rs.getMetaData();
						while (rs.next()) {
							Element produto = new Element("produto");							
							for (int i = 1; i <= rsM.getColumnCount(); i++) {
								String fieldName = rsM.getColumnName(i);
								
								// Only DESCRPROD and DECVLR get the Produto_ prefix. All other
								// columns keep their raw names.
								if (fieldsProduto.contains(fieldName)) {
									Object value = rs.getObject(fieldName);
									XMLUtils.addContentElement(produto, "Produto_" + fieldName, value);
								} else {								
									// Inclui campos da tabela TGFVCS e campos adicionais
									Object value = rs.getObject(fieldName);
									XMLUtils.addFormatedContentElement(produto, fieldName, value, false);	
								}
							}
							produtos.addContent(produto);
						}
						ctx.getBodyElement().addContent(produtos);
						
					}catch (Exception e) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00717", new IllegalStateException(e));
					}
				}
			};

			if (MGECoreParameter.getParameterAsBoolean("mgecom.busca.contextualizacao.nota.produto") && (!BigDecimalUtil.isEmpty(nuNota) || !BigDecimalUtil.isEmpty(codParc))) {
				// A null note and a zero note are both treated as "no note", so only the partner
				// is passed on.
				if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) == 0 ) {
					// Nota = 0
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "CODPARC", codParc);
					caller.execute(jdbcWrapper, executor);
				} else {
					DynamicVO notaVO = getCabecalhoNotaVO(dwfFacade, nuNota);
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "NUNOTA", nuNota);
					caller.addDBInputParameter("I", "CODPARC", notaVO.asBigDecimalOrZero("CODPARC"));
					caller.addDBInputParameter("I", "CODTIPOPER", notaVO.asBigDecimalOrZero("CODTIPOPER"));
					caller.addDBInputParameter("I", "CODTIPVENDA", notaVO.asBigDecimalOrZero("CODTIPVENDA"));
					caller.addDBInputParameter("I", "CODVEND", notaVO.asBigDecimalOrZero("CODVEND"));
					caller.execute(jdbcWrapper, executor);
				}
				
			} else {
				executor.run();
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

    private String getExecutionID(JdbcWrapper jdbcWrapper) throws Exception {
        return buildIdConsulta(null);
    }

    /**
     * Returns the stock per location, control and company of each alternative product of CODPROD.
     */
    public void getEstoqueProdutosAlternativos(ServiceContext ctx)
            throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        PreparedStatement pstm;
        try {

            hnd = JapeSession.open();
            // JDBC connection reuse is enabled before the wrapper is taken, so the queries share
            // the session's connection.
            hnd.setReuseJDBCConnection(true);

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

            pstm = null;
            int qtdParams = 1;

            StringBuffer regraCentral = new StringBuffer();
            Collection regraParams = new ArrayList();
            getRegraCentral(regraCentral, regraParams, "PRO");

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append(" A.CODPRODALT");
            sql.append(" ,P.REFERENCIA");
            sql.append(" ,P.DESCRPROD");
            sql.append(" ,E1.CODLOCAL");
            sql.append(" ,E1.CONTROLE");
            sql.append(" ,E1.ESTOQUE");
            sql.append(" ,E1.CODEMP");
            sql.append(" FROM");
            sql.append(" TGFPAL A,");
            sql.append(" TGFPRO P,");
            sql.append(" TGFEST E1");
            sql.append(" WHERE A.CODPRODALT = P.CODPROD");
            sql.append(" AND A.CODPRODALT = E1.CODPROD");
            sql.append(" AND A.CODPROD = ?");
            // Only active stock rows are returned.
            sql.append(" AND E1.ATIVO = 'S'");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            for (int i = 1; i <= qtdParams; i++) {
                pstm.setBigDecimal(i, codProd);

                Iterator it = regraParams.iterator();
                while (it.hasNext()) {
                    pstm.setBigDecimal(i, (BigDecimal) it.next());
                }
            }

            ResultSet rs = pstm.executeQuery();

            Element produtos = new Element("produtos");

            Element produto = null;
            while (rs.next()) {
                produto = new Element("produto");
                XMLUtils.addContentElement(produto, "CODPRODALT", rs);
                XMLUtils.addContentElement(produto, "REFERENCIA", rs);
                XMLUtils.addContentElement(produto, "DESCRPROD", rs);
                XMLUtils.addContentElement(produto, "CODLOCAL", rs);
                XMLUtils.addContentElement(produto, "CONTROLE", rs);
                XMLUtils.addContentElement(produto, "ESTOQUE", rs);
                XMLUtils.addContentElement(produto, "CODEMP", rs);
                produtos.addContent(produto);
            }
            ctx.getBodyElement().addContent(produtos);
        } catch (Exception e) {
            // Every failure, including a missing required child or attribute in the request,
            // reaches the caller as MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            // The session and the wrapper are closed whether the query succeeded or not.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Lists the raw materials of a product with their mix quantity, as "componente" elements
     * inside "componentes".
     */
    public void getComponenteProdutosAlternativos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        PreparedStatement pstm;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element prodComponente = XMLUtils.getRequiredChild(ctx.getRequestBody(), "componente");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(prodComponente, "CODPROD");

            pstm = null;
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            // DISTINCT removes repeated raw-material rows with the same description, quantity and
            // reference.
            sql.append(" \tDISTINCT COMP.CODMATPRIMA,");
            sql.append(" \tPRO.DESCRPROD,");
            sql.append(" \tCOMP.QTDMISTURA,");
            sql.append(" \tPRO.REFERENCIA");
            sql.append(" FROM");
            sql.append(" \tTGFPRO PRO,");
            sql.append("\tTGFICP COMP");
            sql.append(" WHERE");
            sql.append(" \tCOMP.CODPROD = ? AND");
            sql.append(" \tPRO.CODPROD = COMP.CODMATPRIMA");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            pstm.setBigDecimal(1, codProd);

            ResultSet rs = pstm.executeQuery();

            Element componentes = new Element("componentes");

            Element componente = null;
            while (rs.next()) {
                componente = new Element("componente");
                XMLUtils.addContentElement(componente, "CODMATPRIMA", rs);
                XMLUtils.addContentElement(componente, "DESCRPROD", rs);
                XMLUtils.addContentElement(componente, "QTDMISTURA", rs);
                XMLUtils.addContentElement(componente, "REFERENCIA", rs);
                componentes.addContent(componente);
            }

            ctx.getBodyElement().addContent(componentes);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void getRegiaoDaCidade(ServiceContext ctx) throws MGEModelException {
        PreparedStatement pstm;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element cidade = XMLUtils.getRequiredChild(ctx.getRequestBody(), "cidade");
            BigDecimal codCidade = XMLUtils.getRequiredAttributeAsBigDecimal(cidade, "CODCID");

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("\tCID.CODREG,");
            sql.append("\tREG.NOMEREG");
            sql.append(" FROM");
            sql.append("\tTSICID CID");
            sql.append("\tINNER JOIN TSIREG REG ON (REG.CODREG = CID.CODREG)");
            sql.append(" WHERE");
            sql.append("\tCID.CODCID = ?");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

            pstm.setBigDecimal(1, codCidade);

            ResultSet rs = pstm.executeQuery();

            // Only the first row is used. When the city is not found or has no region, no "regiao"
            // element is added.
            if (rs.next()) {
                Element regiao = new Element("regiao");
                // The region code column is sent as CODREGIAO, not under its column name CODREG.
                XMLUtils.addContentElement(regiao, "CODREGIAO", rs.getBigDecimal(1));
                XMLUtils.addContentElement(regiao, "NOMEREG", rs.getString(2));
                ctx.getBodyElement().addContent(regiao);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    /**
     * Lists open reservations of one product, restricted to the companies the user may see, sorted
     * by company, origin location, control and negotiation date.
     */
    public void getReservasProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        PreparedStatement pstm;
        // The user id is read before the try block, so a failure here is not wrapped in
        // MGEModelException.
        BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("\tITE.CODEMP,");
            sql.append("\tEMP.NOMEFANTASIA,");
            sql.append("\tITE.CONTROLE,");
            // QTD is the quantity still outstanding on the item. For example, 10 negotiated and 4
            // delivered gives 6.
            sql.append("\tITE.QTDNEG - ITE.QTDENTREGUE AS QTD,");
            sql.append("\tCAB.DTNEG,");
            sql.append("\tCAB.NUMNOTA,");
            sql.append("\tCAB.CODPARC,");
            sql.append("\tCAB.DTPREVENT,");
            sql.append("\tPAR.NOMEPARC,");
            sql.append("\tPAR.ATIVO,");
            sql.append("\tCAB.CODVEND,");
            sql.append("\tVEN.APELIDO,");
            sql.append("\tCAB.TIPMOV,");
            sql.append("\tCAB.NUNOTA,");
            sql.append("    CAB.NUMPEDIDO2,");
            sql.append("    (SELECT TGFTOP.DESCROPER");
            sql.append("       FROM TGFTOP TGFTOP");
            sql.append("      WHERE TGFTOP.DHALTER = CAB.DHTIPOPER ");
            sql.append("          AND TGFTOP.CODTIPOPER = CAB.CODTIPOPER) AS DESCROPER,");
            sql.append("     (SELECT TPD.CODTPD");
            sql.append("       FROM TGFTPD TPD");
            sql.append("\t  WHERE TPD.CODTPD = CAB.CODTPD) AS TIPOPEDIDO,");
            sql.append("     (SELECT TPD.DESCRICAO");
            sql.append("       FROM TGFTPD TPD");
            sql.append("\t  WHERE TPD.CODTPD = CAB.CODTPD) AS DESCTIPOPEDIDO");
            sql.append(" FROM");
            sql.append("\tTGFITE ITE,");
            sql.append("\tTGFCAB CAB,");
            sql.append("\tTGFPAR PAR,");
            sql.append("\tTGFVEN VEN,");
            sql.append("\tTSIEMP EMP");
            sql.append(" WHERE");
            sql.append("\tITE.CODPROD = ? AND");
            sql.append("\tITE.CODEMP = EMP.CODEMP AND");
            sql.append("\tITE.NUNOTA = CAB.NUNOTA AND");
            // Only pending items flagged as reservations are listed.
            sql.append("\tITE.PENDENTE = 'S' AND ");
            sql.append("\tITE.RESERVA = 'S' AND");
            sql.append("\tCAB.CODPARC = PAR.CODPARC AND");
            sql.append("\tCAB.CODVEND = VEN.CODVEND");

            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado,
                    "Empresa", "ITE", "CODEMP");

            // The access filter for the logged-in user's companies is appended only when it is
            // non-empty. It must stay before ORDER BY, or the statement becomes invalid.
            if ((filtro != null) && (StringUtils.getEmptyAsNull(filtro.getWhere()) != null)) {
                sql.append(" AND ").append(filtro.getWhere());
            }

            sql.append(" ORDER BY");
            sql.append("\tITE.CODEMP,");
            sql.append("\tITE.CODLOCALORIG,");
            sql.append("\tITE.CONTROLE,");
            sql.append("\tCAB.DTNEG");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

            pstm.setBigDecimal(1, codProd);

            ResultSet rs = pstm.executeQuery();

            Element reservas = new Element("reservas");

            Element reserva = null;
            // Dates are sent as dd/MM/yyyy. A new formatter is created per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                reserva = new Element("reserva");
                XMLUtils.addContentElement(reserva, "CODEMP", rs);
                XMLUtils.addContentElement(reserva, "NOMEFANTASIA", rs);
                XMLUtils.addContentElement(reserva, "CONTROLE", rs);
                XMLUtils.addContentElement(reserva, "QTD", rs);
                Timestamp dtNeg = rs.getTimestamp("DTNEG");
                // A null date leaves its element out instead of sending an empty value.
                if (dtNeg != null) {
                    XMLUtils.addContentElement(reserva, "DTNEG", dtFormat.format(dtNeg));
                }
                Timestamp dtPrevEnt = rs.getTimestamp("DTPREVENT");
                if (dtPrevEnt != null) {
                    XMLUtils.addContentElement(reserva, "DTPREVENT", dtFormat.format(dtPrevEnt));
                }
                XMLUtils.addContentElement(reserva, "NUMNOTA", rs);
                XMLUtils.addContentElement(reserva, "CODPARC", rs);
                XMLUtils.addContentElement(reserva, "NOMEPARC", rs);
                XMLUtils.addContentElement(reserva, "CODVEND", rs);
                XMLUtils.addContentElement(reserva, "APELIDO", rs);
                XMLUtils.addContentElement(reserva, "TIPMOV", rs);
                XMLUtils.addContentElement(reserva, "NUNOTA", rs);
                XMLUtils.addContentElement(reserva, "DESCROPER", rs);
                XMLUtils.addContentElement(reserva, "NUMPEDIDO2", rs);
                XMLUtils.addContentElement(reserva, "TIPOPEDIDO", rs);
                XMLUtils.addContentElement(reserva, "DESCTIPOPEDIDO", rs);
                reservas.addContent(reserva);
            }

            ctx.getBodyElement().addContent(reservas);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void ordenarProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

            // The ordering element is cloned so that the stored copy has no parent. A JDOM element
            // can belong to only one parent, and the original is still attached to the request
            // document.
            Element ordenacao = (Element) XMLUtils.getRequiredChild(config, "ordenacao").clone();

            // Settings are keyed per user under "OrdenacaoCfg:" plus the client's resourceID. For
            // example, resourceID "consulta" is saved as "OrdenacaoCfg:consulta". Readers must use
            // the same prefix.
            String resourceID = new StringBuilder().append("OrdenacaoCfg:").append(XMLUtils.getRequiredAttributeAsString(config, "resourceID")).toString();

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, resourceID, ordenacao);
        } catch (Exception e) {
            // This is the only operation here that writes. It reports failure through the session
            // context so the transaction is rolled back instead of only being wrapped.
            SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the display metadata for the product result panel: view mode, image and column sizes,
     * one "linha" element per configured line, and optionally cart metadata.
     */
    public Element processarConfigPainelResultado(BigDecimal codUsuLogado, String resourceID) throws Exception {
        Element config = new Element("configuracao");

        Element metadata = new Element("produtoMetadata");

        // The result panel configuration is stored per user under "PanResultCfg:" plus the
        // resourceID. When the user has none saved, the default configuration is used.
        Element configPainelResultado = ConfigUtils.getConfigAsXML(codUsuLogado, "PanResultCfg:" + resourceID);
        if (configPainelResultado == null) {
            configPainelResultado = getConfigPainelResultadoDefault();
        }

        // getStringOrEmpty makes the attribute an empty string when the configuration lacks it, so
        // the client always receives the attribute.
        config.setAttribute("MODOVISUALIZACAO", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configPainelResultado, "MODOVISUALIZACAO")));

        Element configLinhas = configPainelResultado.getChild("configLinhas");
        // Image size and column count are only sent when the configuration has a configLinhas
        // child. Otherwise the attributes are absent.
        if (configLinhas != null) {
            config.setAttribute("IMGWIDTH", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configLinhas, "IMGWIDTH")));
            config.setAttribute("IMGHEIGHT", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configLinhas, "IMGHEIGHT")));
            config.setAttribute("QTDCOLUNAS", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configLinhas, "QTDCOLUNAS")));
        }

        Collection<Collection<Element>> linhas = getConfigLinhas(configPainelResultado);
        Map<BigDecimal, Preco> precos = getConfigPrecos(configPainelResultado);
        if ((linhas != null) && (linhas.size() > 0)) {
            for (Collection<Element> linha : linhas) {
                Element linhaElem = new Element("linha");
                // localPromoElem is shared by every column of the current line. Once it is
                // non-null, the promotion-location columns are not added again. So they appear at
                // most once per line, right before the first price column that shows a promotion.
                Element localPromoElem =  null;
                for (Element coluna : linha) {
                    String tipoColuna = XMLUtils.getContentChildAsString(coluna, "TIPO");
                    String idColuna = null;
                    Element colunaPromoElem =  null;
                    Element colunaImpostoElem =  null;
                    if ("Cadastro".equals(tipoColuna)) {
                        // Registration columns are identified by field name, and all other types
                        // by their ID. For example, "Cadastro" with NOMECAMPO "DESCRPROD" gives
                        // "Cadastro_DESCRPROD", and "Preço" with ID 3 gives "Preço_3". The id is
                        // also used as the element name.
                        idColuna = new StringBuilder().append(tipoColuna).append("_").append(XMLUtils.getContentChildAsString(coluna, "NOMECAMPO")).toString();
                    } else {
                        idColuna = new StringBuilder().append(tipoColuna).append("_").append(XMLUtils.getContentChildAsString(coluna, "ID")).toString();
                        if ("Preço".equals(tipoColuna)) {
                            // Prices are matched by the column's numeric ID. A price column with
                            // no entry in the price configuration gets neither a promotion column
                            // nor a tax column.
                            Preco preco = precos.get(XMLUtils.getContentChildAsBigDecimal(coluna, "ID"));
                            if (preco != null) {
                                if (preco.mostrarPromo) {
                                    // The id is built like the base column's id with "_PROMO_"
                                    // inserted. For example, price ID 3 gives "Preço_PROMO_3" next
                                    // to "Preço_3". The client pairs them by this pattern.
                                    String idColunaPromo = new StringBuilder().append(tipoColuna).append("_PROMO_").append(XMLUtils.getContentChildAsString(coluna, "ID")).toString();
                                    colunaPromoElem = new Element(idColunaPromo);
                                    XMLUtils.addContentElement(colunaPromoElem, "ID", idColunaPromo);
                                    XMLUtils.addContentElement(colunaPromoElem, "TIPO", tipoColuna);
                                    XMLUtils.addContentElement(colunaPromoElem, "TYPE", "F");
                                    XMLUtils.addContentElement(colunaPromoElem, "DESCRICAO", new StringBuilder().append("Promoção ").append(XMLUtils.getContentChildAsString(coluna, "DESCRICAO")).toString());

                                    Element fontePromoElem = XMLUtils.getChild(coluna, "PROMOCAO");
                                    if (fontePromoElem != null) {
                                        addDetalhesFonte(fontePromoElem, colunaPromoElem);
                                    }

                                    // The two location columns are added to the line before the
                                    // price column that triggered them, because that column is
                                    // only added further down. Moving this block changes the
                                    // column order the client receives.
                                    if ((localPromoElem == null)&&(MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.local"))) {
                                        localPromoElem = new Element("CODLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "ID", "CODLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "TIPO", "Preço");
                                        XMLUtils.addContentElement(localPromoElem, "TYPE", "I");
                                        XMLUtils.addContentElement(localPromoElem, "DESCRICAO", "Local promoção");
                                        linhaElem.addContent(localPromoElem);

                                        // The variable is reused for the second element. This
                                        // keeps it non-null, which is what marks the line as
                                        // already having its location columns.
                                        localPromoElem = new Element("DESCRLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "ID", "DESCRLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "TIPO", "Preço");
                                        XMLUtils.addContentElement(localPromoElem, "TYPE", "S");
                                        XMLUtils.addContentElement(localPromoElem, "DESCRICAO", "Desc. local promoção");
                                        linhaElem.addContent(localPromoElem);
                                    }
                                }

                                if (CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos()) {
                                    // The tax column follows the same naming, so price ID 3 gives
                                    // "Preço_IMPOSTO_3". It is added whenever tax display is
                                    // enabled, independently of the promotion flag.
                                    String idColunaImp = new StringBuilder().append(tipoColuna).append("_IMPOSTO_").append(XMLUtils.getContentChildAsString(coluna, "ID")).toString();
                                    colunaImpostoElem = new Element(idColunaImp);
                                    XMLUtils.addContentElement(colunaImpostoElem, "ID", idColunaImp);
                                    XMLUtils.addContentElement(colunaImpostoElem, "TIPO", tipoColuna);
                                    XMLUtils.addContentElement(colunaImpostoElem, "TYPE", "F");
                                    XMLUtils.addContentElement(colunaImpostoElem, "DESCRICAO", XMLUtils.getContentChildAsString(coluna, "DESCRICAO"));
                                }

                            }

                        }

                    }

                    Element colunaElem = new Element(idColuna);
                    String descricao = XMLUtils.getContentChildAsString(coluna, "DESCRICAO");
                    XMLUtils.addContentElement(colunaElem, "ID", idColuna);
                    XMLUtils.addContentElement(colunaElem, "TIPO", XMLUtils.getStringOrEmpty(tipoColuna));
                    XMLUtils.addContentElement(colunaElem, "DESCRICAO", XMLUtils.getStringOrEmpty(descricao));
                    addDetalhesFonte(coluna, colunaElem);
                    linhaElem.addContent(colunaElem);

                    // The order within a line is always: base column, then its promotion column,
                    // then its tax column.
                    if (colunaPromoElem != null) {
                        linhaElem.addContent(colunaPromoElem);
                    }
                    if (colunaImpostoElem != null) {
                        linhaElem.addContent(colunaImpostoElem);
                    }
                }

                metadata.addContent(linhaElem);
            }
        } else {
            // An empty or missing set of lines still produces one default line, so the metadata is
            // never empty.
            metadata.addContent(buildLinhaPainelResultadoDefault());
        }
        config.addContent(metadata);

        // Cart metadata is only sent when the additional cart fields parameter is on. Its two
        // field lists come from separate parameters.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.campos.adicionais.carrinho")) {
            Element carrinhoMetadata = new Element("carrinhoMetadata");
            carrinhoMetadata.addContent(gerarMetaDadosCarrinhoElementosAdicionais("carrinho", "Carrinho",
                    MGECoreParameter.getParameterAsString("mgecom.campos.farol.carrinho")));

            carrinhoMetadata.addContent(gerarMetaDadosCarrinhoElementosAdicionais("totalizador", "TotalizadorAdicional",
                    MGECoreParameter.getParameterAsString("mgecom.campos.farol.tot.carrinho")));

            config.addContent(carrinhoMetadata);
        }

        return config;
    }

    public Element gerarMetaDadosCarrinhoElementosAdicionais(String elementName, String entityName, String camposTipoFarolString)
            throws Exception {

        Set<String> camposTipoFarol = StringUtils.buildTokensAsSet(StringUtils.getNullAsEmpty(camposTipoFarolString), "\n",
                new StringUtils.TokenBuilder() {
                    @Override
                    public Object buildToken(String token) {
                        return token;
                    }
                });
        List<EntityPropertyDescriptor> campos = new ArrayList<>();
        campos.addAll(EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName).getSQLProvider().getAllFieldsByName().values());

        Element camposElement = new Element(elementName);

        Map fieldInfo;
        for(EntityPropertyDescriptor epd : campos) {
            EntityField field = epd.getField();
            fieldInfo = (Map) epd.getField().getUserObject();
            if ("S".equals(fieldInfo.get("adicional"))) {
                Element campo = new Element(field.getName());
                XMLUtils.addContentElement(campo, "ID", field.getName());
                XMLUtils.addContentElement(campo, "DESCRICAO", XMLUtils.getStringOrEmpty(field.getDescription()));
                XMLUtils.addContentElement(campo, "TYPE", field.getUserType());

                FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, field.getName());
                Collection<FieldOption> opts = fm.getOptions();

                if (CollectionUtils.isNotEmpty(opts)) {
                    Element options = new Element("OPTIONS");
                    Element opt = null;
                    for(FieldOption fo : opts) {
                        opt = new Element(fo.getDescription());
                        opt.addContent(fo.getValue());
                        options.addContent(opt);
                    }
                    campo.addContent(options);
                }
                Element farolElement = new Element("FAROL");

                String farol = "N";
                if(camposTipoFarol.contains(field.getName())) {
                    farol = "S";
                }

                farolElement.addContent(farol);
                campo.addContent(farolElement);
                camposElement.addContent(campo);
            }
        }

        return camposElement;
    }

    public void salvarConfigBuscaAvancada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Element buscaAvancada = null;
        String resourceID = null;
        try {
            hnd = JapeSession.open();
            buscaAvancada = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "buscaAvancada").clone();
            resourceID = null;
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            boolean usaBuscaPorToken = XMLUtils.getAttributeAsBoolean(buscaAvancada, "usaBuscaToken");
            if(usaBuscaPorToken) {
                resourceID = "BuscaAvancTokenCfg:" + XMLUtils.getRequiredAttributeAsString(buscaAvancada, "resourceID");
            } else {
                resourceID = "BuscaAvancCfg:" + XMLUtils.getRequiredAttributeAsString(buscaAvancada, "resourceID");
            }

            ConfigUtils.salvarConfig(codUsuLogado, resourceID, buscaAvancada);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = "ConsProdCfg:"
                    + XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "source"));
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            ConfigUtils.salvarConfig(codUsuLogado, resourceID, sourceConfig);
            getConfigConsultaProdutos(ctx);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigPainelResultado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "source"));
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            ConfigUtils.salvarConfig(codUsuLogado, "PanResultCfg:" + resourceID, sourceConfig);
            ctx.getBodyElement().addContent(processarConfigPainelResultado(codUsuLogado, resourceID));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarEstadoComponente(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element componenteToSave = XMLUtils.getRequiredChild(ctx.getRequestBody(), "componente");
            String resourceID = XMLUtils.getRequiredAttributeAsString(componenteToSave, "resourceID");
            String identificador = XMLUtils.getRequiredAttributeAsString(componenteToSave, "id");
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            Element estadoConsulta = ConfigUtils.getConfigAsXML(codUsuLogado, "EstadoConsProdCfg:" + resourceID);
            if (estadoConsulta == null) {
                estadoConsulta = new Element("estadoConsulta");
            }
            Element componente = estadoConsulta.getChild(identificador);
            if (componente == null) {
                componente = new Element(identificador);
                estadoConsulta.addContent(componente);
            }

            Collection<Element> estadosCompToSave = componenteToSave.getChildren();
            componente.removeContent();
            for (Element estadoCompToSave : estadosCompToSave) {
                componente.removeChildren(estadoCompToSave.getName());
                componente.addContent((Element) estadoCompToSave.clone());
            }
            ConfigUtils.salvarConfig(codUsuLogado, "EstadoConsProdCfg:" + resourceID, estadoConsulta);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void getExtensoesGarantiaPorProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProd");
            BigDecimal preco = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrPreco");
            NativeSql nativeSQL = new NativeSql(jdbcWrapper);
            nativeSQL.loadSql(ExtensoesGarantia.class, "queGarantia.sql");
            nativeSQL.setNamedParameter("CODPROD", codProd);
            nativeSQL.setNamedParameter("VALOR", preco);
            ResultSet rs = nativeSQL.executeQuery();

            Element extensoesGarantiaElem = new Element("extensoesGarantia");
            while (rs.next()) {
                Element extensaoGarantiaElem = new Element("extensaoGarantia");
                XMLUtils.setAttibuteValue(extensaoGarantiaElem, "CODPLANO", rs.getBigDecimal("CODPLANO"));
                XMLUtils.setAttibuteValue(extensaoGarantiaElem, "NOMEPLANO", rs.getString("NOMEPLANO"));
                XMLUtils.setAttibuteValue(extensaoGarantiaElem, "PRECO", rs.getBigDecimal("PRECO"));
                extensoesGarantiaElem.addContent(extensaoGarantiaElem);
            }

            ctx.getBodyElement().addContent(extensoesGarantiaElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void incluirAlterarCarrinho(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Element produtos = XMLUtils.getChild(parametros, "produtos");
            boolean isNuNotaFake = XMLUtils.getAttributeAsBoolean(parametros, "isNuNotaFake");
            if(produtos != null) {
                produtos = (Element) produtos.detach();
            } else {
                produtos = new Element("produtos");
                produtos.addContent(XMLUtils.getRequiredChild(parametros, "produto").detach());
            }

            Boolean inclusaoModeloGradeProduto = XMLUtils.getAttributeAsBoolean(parametros, "inclusaoModeloGradeProduto");
            Boolean inserindo = XMLUtils.getAttributeAsBoolean(parametros, "inserindo");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "nuNota");
            BigDecimal percDesc = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "percDesc");
            Double valorPromocional = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "valorPromocional").doubleValue();



            if (nuNota.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Iterator it = produtos.getChildren().iterator();
            while( it.hasNext() ) {
                Element produto = (Element)it.next();
                if(inclusaoModeloGradeProduto) {
                    inserindo = true;
                    BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(produto, "CODPROD");
                    String controle = XMLUtils.getContentChildAsString(produto, "CONTROLE");

                    boolean removerProduto = "S".equals(XMLUtils.getContentChildAsString(produto, "REMOVERPRODUTOCAR"));
                    if(removerProduto) {
                        it.remove();
                    }

                    dwfFacade.removeByCriteria(new FinderWrapper("Carrinho", "this.CODPROD = ? AND this.CONTROLE = ?",
                            new Object[] { codProd, controle }));
                }

                incluirAlterarCarrinho(produto, nuNota, inserindo, isNuNotaFake, percDesc, valorPromocional);
            }

            ctx.getBodyElement().addContent(produtos);
            Element totalizadores = new Element("totalizadores").addContent(this.getTotalizadoresAdicionaisAtualizados(nuNota).cloneContent());
            ctx.getBodyElement().addContent(totalizadores);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void incluirAlterarCarrinho(Element produto, BigDecimal nuNota, boolean inserindo,
            BigDecimal percDesc, Double valorPromocional) throws Exception{
        incluirAlterarCarrinho(produto, nuNota, inserindo, false, percDesc, valorPromocional);
    }

    public void incluirAlterarCarrinho(Element produto, BigDecimal nuNota, boolean inserindo, boolean isNuNotaFake,
        BigDecimal percDesc, Double valorPromocional) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("Carrinho");
        DynamicVO carrinhoVO = null;
        PersistentLocalEntity persistentCarrinho = null;
        if (inserindo) {
            carrinhoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Carrinho");
            carrinhoVO.setProperty("NUNOTA", nuNota);
        } else {
            persistentCarrinho = dwfEntityFacade.findEntityByPrimaryKey("Carrinho",new Object[]{nuNota,XMLUtils.getContentChildAsBigDecimal(produto, "SEQCAC")});
            carrinhoVO = (DynamicVO)persistentCarrinho.getValueObject();
        }

        for (Object field : produto.getChildren()) {
            Element fieldElem = (Element)field;
            String fieldName = fieldElem.getName();
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get(fieldName);
            if (epd != null) {
                EntityField entityField = epd.getField();
                if (entityField != null && carrinhoVO.containsProperty(fieldName)) {
                    carrinhoVO.setProperty(fieldName, ValueObjectManager.getSingleton().getColumnFromElement(fieldElem, entityField));
                }
            }
        }

        DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{carrinhoVO.asBigDecimalOrZero("CODPROD")});
        DynamicVO cabVO = null;
        DynamicVO topVO = null;

            if (MGECoreParameter.getParameterAsBoolean("com.consulta.produto.simular.desconto") && percDesc.compareTo(new BigDecimal(0.0)) > 0) {
                if (produto.getChild("PRECOUSADO") != null) {
                    carrinhoVO.setProperty("PRECOUSADO", new BigDecimal(produto.getChild("PRECOUSADO").getText()));
                }
                if (produto.getChild("DESCTOTAL") == null) {
                    XMLUtils.addContentElement(produto, "DESCTOTAL", Integer.valueOf(0));
                }

                if (MGECoreParameter.getParameterAsBoolean("com.aplicar.simulacao.desconto.carrinho.itens.nota")) {
                    carrinhoVO.setProperty("DESCTOTAL", BigDecimalUtil.getRounded(new BigDecimal(produto.getChild("DESCTOTAL").getText()), 2));
                } else if (produto.getChild("Perc_PROMO") != null  && valorPromocional > 0.0 && !produto.getChild("Perc_PROMO").getText().isEmpty()) {
                    BigDecimal descPromo = new BigDecimal(produto.getChild("Perc_PROMO").getText());

                    if (descPromo.compareTo(new BigDecimal(0.0)) != 0) {
                        BigDecimal vlrDescPromo = BigDecimalUtil.getRounded(((carrinhoVO.asBigDecimalOrZero("PRECOUSADO")).multiply((descPromo.divide(new BigDecimal(100))))).multiply(carrinhoVO.asBigDecimalOrZero("QTDPRODUTO")), 2);
                        carrinhoVO.setProperty("DESCTOTAL", vlrDescPromo);
                        produto.getChild("DESCTOTAL").setText(carrinhoVO.asBigDecimalOrZero("DESCTOTAL").toString());
                    }
                } else {
                    carrinhoVO.setProperty("DESCTOTAL", BigDecimal.ZERO);
                    produto.getChild("DESCTOTAL").setText(BigDecimal.ZERO.toString());
                }

                if (produto.getChild("PRECOTOTAL") != null) {
                    carrinhoVO.setProperty("PRECOTOTAL", new BigDecimal(produto.getChild("PRECOTOTAL").getText()));
                }
            }


        if (!isNuNotaFake) {
            cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            topVO = cabVO.asDymamicVO("TipoOperacao");
            ContaCorrenteFlexHelper helperFlex = new ContaCorrenteFlexHelper();
            helperFlex.setCabecalhoNota(cabVO);
            helperFlex.setCodProduto(carrinhoVO.asBigDecimal("CODPROD"));
            helperFlex.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob") && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
            helperFlex.setModoCarrinhoCompra(true);
            this.calcularFlex(nuNota, dwfEntityFacade, carrinhoVO, prodVO, cabVO, topVO, helperFlex);
        }

        DynamicVO totalizadorVO = null;

        try {
            totalizadorVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TotalizadorAdicional", nuNota);
        } catch (FinderException e) {
            if (totalizadorVO == null) {
                totalizadorVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("TotalizadorAdicional");
                totalizadorVO.setProperty("NUNOTA", nuNota);
                dwfEntityFacade.createEntity("TotalizadorAdicional", (EntityVO) totalizadorVO);
            }
        }

        carrinhoVO.setProperty("OUTRASCOLUNAS", XMLUtils.getXMLString(produto, "ISO-8859-1").toCharArray());
        Map<String, EntityPropertyDescriptor> camposCarrinho = dao.getSQLProvider().getAllFieldsByName();
        if (inserindo) {
            dwfEntityFacade.createEntity("Carrinho", (EntityVO) carrinhoVO);

            for (Map.Entry<String, EntityPropertyDescriptor> campo : camposCarrinho.entrySet()) {
                if (produto.getChild(campo.getKey()) == null) {
                    Element element = new Element(campo.getKey());
                    element.addContent(carrinhoVO.getProperty(campo.getKey()) != null ? carrinhoVO.getProperty(campo.getKey()).toString() : "");
                    produto.addContent(element);
                }
            }
        } else {
            persistentCarrinho.setValueObject((EntityVO) carrinhoVO);
            Element campoAdicionalElement = null;
            EntityField entityField = null;

            for (Map.Entry<String, EntityPropertyDescriptor> entry : camposCarrinho.entrySet()) {
                campoAdicionalElement = produto.getChild(entry.getKey());
                if (campoAdicionalElement == null) {
                    campoAdicionalElement = new Element(entry.getKey());
                    produto.addContent(campoAdicionalElement);
                }

                entityField = entry.getValue().getField();
                Object value = carrinhoVO.getProperty(entry.getKey());
                if (value != null) {
                    if (!"I".equals(entityField.getUserType()) && !"F".equals(entityField.getUserType())) {
                        if (!"D".equals(entityField.getUserType()) && !"H".equals(entityField.getUserType())) {
                            campoAdicionalElement.setText(value.toString());
                        } else {
                            campoAdicionalElement.setText(TimeUtils.formataDDMMYYYYHHMMSS(value));
                        }
                    } else {
                        campoAdicionalElement.setText(value.toString());
                    }
                }
            }
        }

        if (cabVO != null) {
            String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), carrinhoVO.asBigDecimal("CODPROD"));
            if ("G".equals(tipoControleEstoque)) {
                DynamicVO iteVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                iteVO.setProperty("CONTROLE", carrinhoVO.getProperty("CONTROLE"));
                iteVO.setProperty("QTDNEG", carrinhoVO.getProperty("QTDPRODUTO"));
                iteVO.setProperty("CODPROD", carrinhoVO.getProperty("CODPROD"));
                GradeProdutoHelper.validarGradePadrao(iteVO, cabVO);
            }
        }
    }

    private void calcularFlex(BigDecimal nuNota, EntityFacade dwfEntityFacade, DynamicVO carrinhoVO, DynamicVO prodVO, DynamicVO cabVO, DynamicVO topVO, ContaCorrenteFlexHelper helperFlex) throws Exception {
        calcularFlex(nuNota, dwfEntityFacade, carrinhoVO, prodVO, cabVO, topVO,helperFlex,false);
    }

    /**
     * Recalculates the flex price of one cart line against note nuNota and writes PRECOUSADO,
     * PRECOBASE, VLRACRESCDESC, PRECOBASEQTD and PRECOTOTAL back into carrinhoVO.
     */
    private void calcularFlex(BigDecimal nuNota, EntityFacade dwfEntityFacade, DynamicVO carrinhoVO,
                              DynamicVO prodVO, DynamicVO cabVO, DynamicVO topVO, ContaCorrenteFlexHelper helperFlex,
                              boolean reiniciaVlrUnit) throws Exception {

        if (helperFlex.temFlex(topVO, prodVO)) {
            //Instancia inicial para nova consulta
            CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
            params.qtdNeg = carrinhoVO.asBigDecimalOrZero("QTDPRODUTO");
            params.nuNota = carrinhoVO.asBigDecimalOrZero("NUNOTA");
            params.codProd = carrinhoVO.asBigDecimalOrZero("CODPROD");
            params.codVol = carrinhoVO.asString("CODVOL");
            params.codLocal = carrinhoVO.asBigDecimalOrZero("CODLOCAL");
            params.controle = carrinhoVO.asString("CONTROLE");
            params.codVend = cabVO.asBigDecimalOrZero("CODVEND");

            EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
            CentralItemNota cin = new CentralItemNota();

            // The note must be initialized before inicializaProduto, which prices the product in
            // that note's context.
            cin.inicializaNota(nuNota);

            ComercialUtils.PrecoUnitarioInfo pui = cin.inicializaProduto(params);
            helperFlex.setPrecoUnitarioInfo(pui);
            // The base flex price depends on the price info just set, so these two calls keep this
            // order.
            helperFlex.calculaPrecoBaseFlex();

            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("NUNOTA", carrinhoVO.getProperty("NUNOTA"));
            itemVO.setProperty("CODPROD", carrinhoVO.getProperty("CODPROD"));
            itemVO.setProperty("CODVOL", carrinhoVO.getProperty("CODVOL"));
            itemVO.setProperty("CODLOCALORIG", carrinhoVO.getProperty("CODLOCAL"));
            itemVO.setProperty("QTDNEG", carrinhoVO.getProperty("QTDPRODUTO"));
            itemVO.setProperty("CONTROLE", carrinhoVO.getProperty("CONTROLE"));
            itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
            itemVO.setProperty("VLRCUS", pui.getVlrCus());
            itemVO.setProperty("VLRUNIT", carrinhoVO.getProperty("PRECOUSADO"));
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX), 2));

            itemVO.setProperty("VLRACRESCDESC", carrinhoVO.getProperty("VLRACRESCDESC"));

            // Fills the remaining ItemNota fields from their relations without attaching the VO,
            // so nothing is persisted by this call.
            itemDAO.populateDeattachedValueObject(itemVO, null, true);

            // When reiniciaVlrUnit is true, a failed flex validation does not abort: the item
            // falls back to the product's computed unit price with zero markup or discount. When
            // false the original error propagates.
            try {
                helperFlex.calculaVlrAcresDesconto(itemVO, carrinhoVO.asDouble("VLRACRESCDESC"));
            } catch (Exception e) {
                if (!reiniciaVlrUnit) {
                    throw e;
                }

                itemVO.setProperty("VLRCUS", pui.getVlrCus());
                itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
                itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX), 2));
                itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
            }

            // Copying back into carrinhoVO is what makes the recalculated values visible to the
            // PRECOTOTAL step below and to the XML built by the caller; carrinhoVO is only changed
            // in memory here.
            carrinhoVO.setProperty("PRECOUSADO", itemVO.getProperty("VLRUNIT"));
            carrinhoVO.setProperty("PRECOBASE", itemVO.getProperty("PRECOBASE"));
            carrinhoVO.setProperty("VLRACRESCDESC", itemVO.getProperty("VLRACRESCDESC"));
            carrinhoVO.setProperty("PRECOBASEQTD", itemVO.getProperty("PRECOBASEQTD"));
        }

        // Total is price times quantity rounded to 2 places, e.g. 3.333 x 3 = 9.999 becomes 10.00.
        // This runs even when the product has no flex, using the stored PRECOUSADO.
        BigDecimal valorTotal = BigDecimalUtil.getRounded(carrinhoVO.asBigDecimalOrZero("PRECOUSADO")
                .multiply(carrinhoVO.asBigDecimalOrZero("QTDPRODUTO"), BigDecimalUtil.MATH_CTX), 2);

        // DESCTOTAL is subtracted only when the parameter is on, the discount is positive and
        // precoDaVenda is not 1; precoDaVenda is a static shared by every instance and is only
        // read in the shown code.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos")
                && carrinhoVO.asBigDecimalOrZero("DESCTOTAL").compareTo(BigDecimal.ZERO)> 0
                && precoDaVenda != 1){
            carrinhoVO.setProperty("PRECOTOTAL", valorTotal.subtract(carrinhoVO.asBigDecimalOrZero("DESCTOTAL")));
        }else {
            carrinhoVO.setProperty("PRECOTOTAL", valorTotal);
        }
    }

    /**
     * Runs the flex markup deletion check for each cart line matched by finder; any line with flex
     * and a positive VLRACRESCDESC may throw, which stops the removal in the caller.
     */
    private void validarExclusaoAcres(EntityFacade dwfFacade, BigDecimal nuNota, FinderWrapper finder) throws Exception {
        DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[]{nuNota});
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        ContaCorrenteFlexHelper helperFlex = new ContaCorrenteFlexHelper();
        helperFlex.setCabecalhoNota(cabVO);
        helperFlex.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob") && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
        helperFlex.setModoCarrinhoCompra(true);

        EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
        Collection<DynamicVO> itensCarrinho = dwfFacade.findByDynamicFinderAsVO(finder);

        for (DynamicVO carrinhoVO : itensCarrinho) {
            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",new Object[]{carrinhoVO.asBigDecimalOrZero("CODPROD")});
            if (helperFlex.temFlex(topVO, prodVO)) {
                DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
                itemVO.setProperty("NUNOTA", carrinhoVO.getProperty("NUNOTA"));
                itemVO.setProperty("CODPROD", carrinhoVO.getProperty("CODPROD"));
                itemVO.setProperty("CODVOL", carrinhoVO.getProperty("CODVOL"));
                itemVO.setProperty("CODLOCALORIG", carrinhoVO.getProperty("CODLOCAL"));
                itemVO.setProperty("QTDNEG", carrinhoVO.getProperty("QTDPRODUTO"));
                itemVO.setProperty("CONTROLE", carrinhoVO.getProperty("CONTROLE"));
                itemVO.setProperty("PRECOBASE", carrinhoVO.getProperty("PRECOBASE"));
                itemVO.setProperty("VLRCUS", carrinhoVO.getProperty("VLRCUS"));
                itemVO.setProperty("VLRUNIT", carrinhoVO.getProperty("PRECOUSADO"));
                // The stored cart values are used as is, with no price recalculation, so the check
                // sees what the cart currently holds.
                itemVO.setProperty("VLRTOT", carrinhoVO.getProperty("PRECOTOTAL"));
                itemVO.setProperty("VLRACRESCDESC", carrinhoVO.getProperty("VLRACRESCDESC"));

                itemDAO.populateDeattachedValueObject(itemVO, null, true);
                // The helper is shared across lines, so the product code is set per line before
                // validating.
                helperFlex.setCodProduto(carrinhoVO.asBigDecimal("CODPROD"));
                if (itemVO.asDouble("VLRACRESCDESC") > 0) {
                    helperFlex.validaExclusaoAcres(itemVO);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    public void getCarrinhoIniciado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "nuNota");
            boolean isNuNotaFake = XMLUtils.getAttributeAsBoolean(parametros, "isNuNotaFake");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityDAO dao = dwfEntityFacade.getDAOInstance("Carrinho");

            Collection<DynamicVO> produtosCarrinho = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("Carrinho", " this.NUNOTA = ?", new Object[]{nuNota}));

            Map<String, EntityPropertyDescriptor> campos = dao.getSQLProvider().getAllFieldsByName();
            Element produtos = new Element("produtosCarrinho");


            DynamicVO cabVO = null;
            DynamicVO topVO = null;

            // A fake note number has no header row, so the lookup is skipped to avoid a finder
            // failure.
            if (!isNuNotaFake) {
                cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        new Object[]{nuNota});
                topVO = cabVO.asDymamicVO("TipoOperacao");
            }

            for (DynamicVO carrinhoVO : produtosCarrinho) {
                ContaCorrenteFlexHelper helperFlex = null;

                if (!isNuNotaFake) {
                    helperFlex = new ContaCorrenteFlexHelper();
                    helperFlex.setCabecalhoNota(cabVO);
                    helperFlex.setCodProduto(carrinhoVO.asBigDecimal("CODPROD"));
                    helperFlex.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob") && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
                    helperFlex.setModoCarrinhoCompra(true);
                }

                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        new Object[]{carrinhoVO.asBigDecimalOrZero("CODPROD")});
                if (!isNuNotaFake) {
                    calcularFlex(nuNota, dwfEntityFacade, carrinhoVO, prodVO, cabVO, topVO, helperFlex, true);
                }

                Element produtoElement = new Element("produto");
                Element campoElemento = null;
                EntityField entityField = null;

                // Only non-null fields become elements; dates and times are formatted as day,
                // month, year and time, all other types use toString.
                for (Map.Entry<String, EntityPropertyDescriptor> entry : campos.entrySet()) {
                    campoElemento = new Element(entry.getKey());
                    entityField = entry.getValue().getField();
                    Object value = carrinhoVO.getProperty(entry.getKey());

                    if (value != null) {
                        if ("F".equals(entityField.getUserType()) || "I".equals(entityField.getUserType())) {
                            campoElemento.addContent(value.toString());
                        } else if ("D".equals(entityField.getUserType()) || "H".equals(entityField.getUserType())) {
                            campoElemento.addContent(TimeUtils.formataDDMMYYYYHHMMSS(value));
                        } else {
                            campoElemento.addContent(value.toString());
                        }
                        produtoElement.addContent(campoElemento);
                    }
                }

                // OUTRASCOLUNAS holds an XML document stored as characters, read and encoded as
                // ISO-8859-1.
                String sourceOutrasColunas = "";
                char[] sourceOutrasColunasInChar = (char[]) carrinhoVO.getProperty("OUTRASCOLUNAS");
                if (sourceOutrasColunasInChar != null) {
                    sourceOutrasColunas = StringUtils.getEmptyAsNull(new String(sourceOutrasColunasInChar));

                    SAXBuilder sax = new SAXBuilder();
                    // external entities are not resolved while parsing the stored columns
                    sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    InputSource input = new InputSource(
                            new ByteArrayInputStream(sourceOutrasColunas.getBytes("ISO-8859-1")));
                    input.setEncoding("ISO-8859-1");
                    // The root element is cloned so it can be detached from the parsed document;
                    // only its direct children are read, and a child whose name already is a
                    // Carrinho property is skipped, so stored extra columns never override the
                    // real fields written above.
                    Element produtoAll = (Element) sax.build(input).getRootElement().clone();

                    if (produtoAll != null) {
                        List<Element> allColumns = produtoAll.getChildren();

                        Iterator it = allColumns.iterator();
                        while (it.hasNext()) {
                            Element column = (Element) it.next();
                            if (!carrinhoVO.containsProperty(column.getName())) {
                                Element newColumn = new Element(column.getName());
                                try {
                                    // A column with no content makes getContent(0) throw; the
                                    // exception is swallowed so the column is still sent, empty.
                                    newColumn.addContent(column.getContent(0).getValue());
                                } catch (Exception e) {
                                    // tudo ok
                                }
                                produtoElement.addContent(newColumn);
                            }
                        }
                    }
                }

                produtos.addContent(produtoElement);
            }

            ctx.getBodyElement().addContent(produtos);
            ctx.getBodyElement().addContent(getTotalizadoresAdicionaisAtualizados(nuNota));
            // Cart totals are computed from the produto elements built above, so they include any
            // flex recalculation done in this call.
            ctx.getBodyElement().addContent(CarrinhoHelper.calcularTotaisCarrinho(produtos.getChildren("produto")).detach());

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the totalizadoresAdicionais element for a note; the session cache is cleared first so
     * totals changed earlier in the same session are reread. A missing row gives an empty element
     * instead of an error.
     */
    public Element getTotalizadoresAdicionaisAtualizados(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        dwfEntityFacade.clearSessionCache("TotalizadorAdicional");

        DynamicVO totalizadorVO = null;
        try {
            totalizadorVO = (DynamicVO) dwfEntityFacade
                    .findEntityByPrimaryKeyAsVO("TotalizadorAdicional", nuNota);
        } catch (FinderException e) {
        }

        Element totalizadores = new Element("totalizadoresAdicionais");
        if (totalizadorVO != null) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance("TotalizadorAdicional");

            EntityField entityField = null;
            Map<String, EntityPropertyDescriptor> camposAdicionais = dao.getSQLProvider().getAllFieldsAdditional();
            for (Map.Entry<String, EntityPropertyDescriptor> entry : camposAdicionais.entrySet()) {
                Element totalizador = new Element(entry.getKey());
                Object value = totalizadorVO.getProperty(entry.getKey());
                entityField = entry.getValue().getField();
                if (value != null) {
                    if ("I".equals(entityField.getUserType()) || "F".equals(entityField.getUserType())) {
                        totalizador.addContent(value.toString());
                    } else if ("D".equals(entityField.getUserType()) || "H".equals(entityField.getUserType())) {
                        totalizador.addContent(TimeUtils.formataDDMMYYYYHHMMSS(value));
                    } else {
                        totalizador.addContent(value.toString());
                    }
                }

                // Every additional field gets an element, empty when its value is null, unlike the
                // cart fields.
                totalizadores.addContent(totalizador);
            }
        }
        return totalizadores;
    }

    /**
     * Removes the cart lines whose SEQCAC values are listed, comma separated, in produtos, or
     * every line of the note when produtos is absent. A zero nuNota returns with an empty body.
     */
    public void removerItemCarrinho(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String produtos = XMLUtils.getAttributeAsString(params, "produtos");
            boolean isNuNotaFake = XMLUtils.getAttributeAsBoolean(params, "isNuNotaFake");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNota");

            if (nuNota.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            if (produtos != null) {
                Collection<BigDecimal> sequencias = StringUtils.buildTokens(produtos, ",",
                        new StringUtils.TokenBuilder() {

                            public Object buildToken(String token) {
                                // A blank token becomes null and the BigDecimal constructor then
                                // throws, so an empty entry such as "1,,2" fails the whole
                                // request.
                                return new BigDecimal(StringUtils.getEmptyAsNull(token));
                            }

                        });

                FinderWrapper finder = new FinderWrapper("Carrinho",
                        "this.NUNOTA = ? AND $IN{this.SEQCAC}IN$ inCollection[1]", new Object[]{nuNota, sequencias});
                finder.setOrderBy("VLRACRESCDESC");

                if (!isNuNotaFake) {
                    // The validation is run before any removal, so one rejected line keeps all
                    // lines in place.
                    validarExclusaoAcres(dwfFacade, nuNota, finder);
                    // A new finder is built for the removal rather than reusing the one already
                    // executed by the validation.
                    finder = new FinderWrapper("Carrinho",
                        "this.NUNOTA = ? AND $IN{this.SEQCAC}IN$ inCollection[1]", new Object[]{nuNota, sequencias});
                    finder.setOrderBy("VLRACRESCDESC");
                }
                dwfFacade.removeByCriteria(finder);
            } else {
                // Without validation, removing the whole cart also skips the markup deletion
                // check.
                dwfFacade.removeByCriteria(new FinderWrapper("Carrinho", " this.NUNOTA = ? ", nuNota));
            }

            Element totalizadores = new Element("totalizadores").addContent(getTotalizadoresAdicionaisAtualizados(nuNota).cloneContent());
            ctx.getBodyElement().addContent(totalizadores);

        } catch (Exception e) {
            // The session context is passed so the transaction is rolled back along with the
            // error.
            SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

	private static class PainelPersonalizadoInfo {
		private String titulo;

		private String codModulo;

		private String nomeClasse;

		private String expressao;

		public PainelPersonalizadoInfo(String titulo, String expressao, String codModulo, String nomeClasse) {
			this.titulo = titulo;
			this.expressao = expressao;
			this.codModulo = codModulo;
			this.nomeClasse = nomeClasse;
		}

		public String getTitulo() {
			return titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getExpressao() {
			return expressao;
		}

		public void setExpressao(String expressao) {
			this.expressao = expressao;
		}

		public String getCodModulo() {
			return codModulo;
		}

		public void setCodModulo(String codModulo) {
			this.codModulo = codModulo;
		}

		public String getNomeClasse() {
			return nomeClasse;
		}

		public void setNomeClasse(String nomeClasse) {
			this.nomeClasse = nomeClasse;
		}
	}

	public void getMetadadosPainelPersonalizado(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
			String idPainel = XMLUtils.getRequiredAttributeAsString(paramElement,"idPainel");
			String resourceID = XMLUtils.getRequiredAttributeAsString(paramElement,"resourceID");
			boolean isHtml = XMLUtils.getAttributeAsBoolean(paramElement, "isHTML");
			
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx
					.getAutentication()).getUserID();

			PainelPersonalizadoInfo infoPainel = getInfoPainelPersonalizado(idPainel,resourceID,codUsuLogado);
			
			String tipoComp = "";
			if (isHtml) {
				tipoComp = getTipoComp(idPainel,resourceID,codUsuLogado);
			}
			

			if (infoPainel == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00807", new Exception(String.format("Não foi possível obter as configurações do Painel Personalizado [%s]", idPainel)));
			}

			ResultSet rset = null;
			ResultSetMetaData rsetMetada = null;				

			Element colunasElement = new Element("colunas");

			if ((StringUtils.isNotEmpty(infoPainel.getCodModulo())) && (StringUtils.isNotEmpty(infoPainel.getNomeClasse()))) {
				// Caso o Painel Personalizado utilize uma Classe Custom (Java)
				Class<?> clazz = null;				
				// Any loading error is swallowed so that it surfaces below as the "class not
				// found" error COM_E00810.
				try {
					clazz = getContextoCustomPanel(infoPainel.getCodModulo(), infoPainel.getNomeClasse());
				} catch (Exception e) {
					// falha ao carregar a classe é tratada abaixo como classe não encontrada
				}

				if (clazz == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00810", new MGEModelException(String.format("Classe Java definida na Configuração do Painel Personalizado '%s' não encontrada.", infoPainel.getTitulo())));
				}

	        	Map<String, Object> parameters = new HashMap<String, Object>();

    			// Parameter value 0 marks alternative products as one-directional; the flag and
    			// the substitutes flag are passed as "S" only when set and are absent otherwise.
    			boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
    			boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
    			if (unidirecional) {
    				parameters.put("TIPDIRPROALT", "S");
				}
    			if (permiteCadProdSubst) {
    				parameters.put("PERCADPRODSUBST", "S");
				}

				try {
					CustomPanel customPanel = (CustomPanel) clazz.newInstance();					
					Collection<CustomPanelMetadados> metadados = customPanel.getMetadados(parameters).getMetadados();
					
					for (Iterator<CustomPanelMetadados> itMetadados = metadados.iterator(); itMetadados.hasNext();) {
						CustomPanelMetadados metadadosCampo = itMetadados.next(); 
						
						Element colElement = new Element("col");
						XMLUtils.setAttibuteValue(colElement,"indice", metadadosCampo.getIndice());
						XMLUtils.setAttibuteValue(colElement,"nome", metadadosCampo.getNomeColuna());							
						XMLUtils.setAttibuteValue(colElement,"descricao", metadadosCampo.getDescricao());
						XMLUtils.setAttibuteValue(colElement,"tipo", metadadosCampo.getTipoColuna().getTipo());
						colunasElement.addContent(colElement);
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00809",
							new MGEModelException(String.format("Erro ao carregar a configuração do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));					
				}
			} else {
				// Painel baseado em expressão SQL (ou dashboard, quando tipoComp = "B")

				if ("B".equals(tipoComp)) {				
					// A dashboard panel answers with only the NUDSB attribute taken from the
					// expression text and returns before any columns element is added or the query
					// is run.
					XMLUtils.setAttibuteValue(ctx.getBodyElement(),"NUDSB",infoPainel.getExpressao().replaceAll("NUDSB=", ""));
					return;
				}

				// The query runs only to read its column metadata, so every named parameter is
				// bound to zero; an expression using another parameter name would fail here.
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(infoPainel.getExpressao());
				sql.setNamedParameter("CODPROD", BigDecimal.ZERO);
				sql.setNamedParameter("NUTAB", BigDecimal.ZERO);
				sql.setNamedParameter("CODPARC", BigDecimal.ZERO);
				sql.setNamedParameter("CODEMP", BigDecimal.ZERO);				

				try {
					rset = sql.executeQuery();

					rsetMetada = rset.getMetaData();	

					for (int i = 1; i <= rsetMetada.getColumnCount(); i++) {	
						String tipo = null;

						Class<?> classType = Class.forName(rsetMetada.getColumnClassName(i));
						int type = rsetMetada.getColumnType(i);
						if (Number.class.isAssignableFrom(classType)) {
							// Only NUMERIC, INTEGER or SMALLINT columns with scale 0 become "I"; a
							// NUMERIC(10,2) column, or any other numeric type, becomes "F".
							if (((type == Types.NUMERIC) || (type == Types.INTEGER) || (type == Types.SMALLINT)) 
									&& (rsetMetada.getScale(i) == 0)) {
								tipo = "I";
							} else {
								tipo = "F";
							}
						} else if (Date.class.isAssignableFrom(classType)) {
							// Date-typed columns map to "D" only for SQL DATE; TIMESTAMP and other
							// date classes map to "T", and everything that is neither number nor
							// date maps to "S".
							if (type == java.sql.Types.DATE) {
								tipo = "D";
							} else {
								tipo = "T";
							}
						} else {
							tipo = "S";
						}

						Element colElement = new Element("col");
						XMLUtils.setAttibuteValue(colElement,"indice", i);
						XMLUtils.setAttibuteValue(colElement,"nome", buildNomeCampo(rsetMetada.getColumnName(i)));							
						XMLUtils.setAttibuteValue(colElement,"descricao", rsetMetada.getColumnLabel(i));
						XMLUtils.setAttibuteValue(colElement,"tipo", tipo);
						colunasElement.addContent(colElement);

					}

				} catch (Exception e) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00808",
							new MGEModelException(String.format("Erro ao executar expressão do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));
				} 
			}

			// The columns element is added only after all metadata was built; any error before
			// this leaves the response body without it.
			ctx.getBodyElement().addContent(colunasElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both the Jape session and the JDBC session are closed on every path, including the
			// early dashboard return.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public Class getContextoCustomPanel(String codModulo, String nomeClasse) throws Exception
	{
		Class clazz = null;
		
		try {
			clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(), BigDecimalUtil.valueOf(codModulo), nomeClasse);
		} catch (Exception e) {
			
			throw e;
		}
		return clazz;
	}

	public void getDadosPainelPersonalizado(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");

			String idPainel = XMLUtils.getRequiredAttributeAsString(paramElement,"idPainel");
			String resourceID = XMLUtils.getRequiredAttributeAsString(paramElement,"resourceID");

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODPROD");
			BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(paramElement, "NUTAB");
			BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODPARC");				
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODEMP");			
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(paramElement, "NUNOTA");				
			BigDecimal codLocal = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODLOCAL");				
			
			PainelPersonalizadoInfo infoPainel = getInfoPainelPersonalizado(idPainel,resourceID,codUsuLogado);

			if (infoPainel == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00811", new Exception(String.format("Não foi possível obter as configurações do Painel Personalizado [%s]", idPainel)));
			}

			ResultSet rset = null;

			Element dadosElement = new Element("dados");

			if ((StringUtils.isNotEmpty(infoPainel.getCodModulo())) && (StringUtils.isNotEmpty(infoPainel.getNomeClasse()))) {

				Timestamp dtNeg = new Timestamp(TimeUtils.getToday());			
				BigDecimal codTipVenda = BigDecimal.ZERO;
				BigDecimal codTipOper = BigDecimal.ZERO;
				String controle = " ";				

				// Sale date, sale type and operation type default to today, zero and zero, and are
				// replaced from the note only when NUNOTA is positive, the note exists and the
				// field is not null.
				if ((nuNota != null) && nuNota.compareTo(BigDecimal.ZERO) > 0) {
					DynamicVO nota;
					try {
						nota = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
						if (nota.containsProperty("DTNEG") && (nota.getProperty("DTNEG") != null)) {
							dtNeg = nota.asTimestamp("DTNEG");
						} 

						if (nota.containsProperty("CODTIPVENDA") && (nota.getProperty("CODTIPVENDA") != null)) {
							codTipVenda = nota.asBigDecimal("CODTIPVENDA");
						} 

						if (nota.containsProperty("CODTIPOPER") && (nota.getProperty("CODTIPOPER") != null)) {
							codTipOper = nota.asBigDecimal("CODTIPOPER");
						} 							
					} catch (FinderException e) {
						// nota não encontrada: mantém os valores padrão
					}					
				}

				try {
					// Caso o Painel Personalizado utilize uma Classe Custom (Java)
					Class<?> clazz = getContextoCustomPanel(infoPainel.getCodModulo(), infoPainel.getNomeClasse());
					if (clazz == null) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00813", new MGEModelException("Classe não encontrada."));
					}

					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("CODPROD", codProd);
					// Optional request values are sent to the custom panel as zero when absent,
					// while CODPROD is passed as received and may be null.
					parameters.put("NUNOTA", BigDecimalUtil.getValueOrZero(nuNota));
					parameters.put("NUTAB", BigDecimalUtil.getValueOrZero(nuTab));
					parameters.put("CODPARC", BigDecimalUtil.getValueOrZero(codParc));
					parameters.put("CODEMP", BigDecimalUtil.getValueOrZero(codEmp));
					parameters.put("CODLOCAL", BigDecimalUtil.getValueOrZero(codLocal));
					// A single-space control value is turned into null by getEmptyAsNull before it
					// reaches the custom panel.
					parameters.put("CONTROLE", StringUtils.getEmptyAsNull(controle));
					parameters.put("DTNEG", dtNeg);					
					parameters.put("CODTIPVENDA", codTipVenda);									
					parameters.put("CODTIPOPER", codTipOper);									

					boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
					boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
					if (unidirecional) {
						parameters.put("TIPDIRPROALT", "S");
					}
					if (permiteCadProdSubst) {
						parameters.put("PERCADPRODSUBST", "S");
					}

					CustomPanel customPanel = (CustomPanel) clazz.newInstance();

					try {
						CustomPanelResult customResult = customPanel.buildResult(parameters);
						if (customResult != null) {
							//Crio uma var para guardar o código do produto alternativo, tendo um número inválido como valor padrão.
							BigDecimal codProdAlt = BigDecimal.ZERO;
							Element linhaElement = null;
							String nomeColuna = null;
							Object valorColuna = null;
							String ultimoCodVolPadrao = "";
							String ultimoCodVolAlternativo = "";
							boolean volumePadraoDiferente = false, volumeAlternativoDiferente = false;
							boolean possuiUnidadesAlternativas = false;
							for (Map<String, Object> linha : customResult.getResult()) {
								linhaElement = new Element("linha");
								for(Entry<String, Object> coluna : linha.entrySet()){
									// The first CODVOL seen becomes the reference; any later row
									// with a different CODVOL marks the standard unit as mixed and
									// suppresses the volume structure below.
									if(coluna.getKey().equals("CODVOL")){
										if(ultimoCodVolPadrao.equals("")){
											ultimoCodVolPadrao = (String)coluna.getValue();
										}
										else if(!coluna.getValue().equals(ultimoCodVolPadrao))
											volumePadraoDiferente = true;
									}		
									if(coluna.getKey().equals("CODPROD")){										
										//Localizo o código do produto para fazer depois a consulta pelas unidades alternativas. 
										codProdAlt = (BigDecimal)coluna.getValue();

										//Faço a consulta na TGFVOA para verificar se o 
										//produto possui unidades alternativas. Se sim, retorno
										//o código do volume nessas unidades.
										List<String> codigoVolumeProdAlternativo = this.getCodigoVolumeProdutoAlternativo(codProdAlt, jdbcWrapper);
										// The first alternative unit found across all rows becomes
										// the reference; a different one sets the mixed flag and
										// stops scanning this product's units.
										for (String volumeAlternativo : codigoVolumeProdAlternativo) {
											//Se for a primeira vez que o código está sendo recuperado.
											if(ultimoCodVolAlternativo.equals("")){
												ultimoCodVolAlternativo =  volumeAlternativo;
												continue;
											}
											//Se o codigo volume não for o mesmo do último.
											else if(!volumeAlternativo.equals(ultimoCodVolAlternativo)){
												//Parando o loop
												volumePadraoDiferente=true;
												break;												
											}
										}		
									}

									// The column is written under the name built from its key with
									// its raw value, whether or not it was CODVOL or CODPROD.
									nomeColuna = buildNomeCampo(coluna.getKey());
									valorColuna = coluna.getValue();

									XMLUtils.addContentElement(linhaElement, nomeColuna, valorColuna);

								}
								dadosElement.addContent(linhaElement);
							}
							//Só busco a estrutura de volumes caso não exista mais de um código de volume padrão ou alternativo
							//e CODPROD > 0.
							if(!volumePadraoDiferente && !volumeAlternativoDiferente 
									&& codProdAlt.compareTo(BigDecimal.ZERO) > 0){
								ConsultaProdutosHelper.mandarVolumes(codProdAlt,dadosElement,jdbcWrapper);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00812",
								new MGEModelException(String.format("Erro ao executar expressão do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));
					}					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				// Painel baseado em expressão SQL
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(infoPainel.getExpressao());			

				// CODPROD is always bound; NUTAB, CODPARC and CODEMP are bound only when sent, so
				// an expression that references an unsent one relies on the SQL layer's handling
				// of an unbound name.
				sql.setNamedParameter("CODPROD", codProd);
				if (nuTab != null) {
					sql.setNamedParameter("NUTAB", nuTab);
				}

				if (codParc != null) {
					sql.setNamedParameter("CODPARC", codParc);				
				}

				if (codEmp != null) {
					sql.setNamedParameter("CODEMP", codEmp);				
				}

				try {
					rset = sql.executeQuery();
				} catch (Exception e) {

					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00812",
							new MGEModelException(String.format("Erro ao executar expressão do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));
				}

				// Each result row becomes a "linha" element with one child per column, named
				// through buildNomeCampo and holding the value read by column name.
				if (rset != null) {
					ResultSetMetaData rsetMetada = rset.getMetaData();
					while (rset.next()) {
						Element linhaElement = new Element("linha");
						for (int i = 1; i <= rsetMetada.getColumnCount(); i++) {
							String nomeColuna = rsetMetada.getColumnName(i);
							XMLUtils.addContentElement(linhaElement, buildNomeCampo(nomeColuna), (Object) JdbcUtils
									.getTypedFieldFromResultSet(nomeColuna,rset));
						}
						dadosElement.addContent(linhaElement);
					}
				}	
			}			
			ctx.getBodyElement().addContent(dadosElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Returns the distinct unit codes of active alternative units for the product, joined to the
	 * unit table; an empty list means the product has none.
	 */
	public List<String> getCodigoVolumeProdutoAlternativo(BigDecimal codProd, JdbcWrapper jdbcWrapper) throws Exception{
		
		List<String> volumesAlternativos = new ArrayList<String>();
		
		StringBuffer sqlVolumes = new StringBuffer();
		
		sqlVolumes.append(" SELECT");
		sqlVolumes.append(" \tDISTINCT VOA.CODVOL ");
		sqlVolumes.append(" FROM");
		sqlVolumes.append(" \tTGFVOA VOA");
		sqlVolumes.append(" \tINNER JOIN TGFVOL VOL ON(VOL.CODVOL = VOA.CODVOL)");
		sqlVolumes.append(" WHERE");
		sqlVolumes.append(" \tVOA.CODPROD = ? AND");
		sqlVolumes.append(" \tVOA.ATIVO = 'S'");
		
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sqlVolumes.toString()); 	
		pstm.setBigDecimal(1, codProd); 				
		
		ResultSet rs = pstm.executeQuery();
		
		// Caso não tenha nenhum resultado, o produto não possui unidades alternativas ativas.
		while (rs.next()) {
			volumesAlternativos.add(rs.getString("CODVOL"));
		}
		return volumesAlternativos;
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.sessionContext = ctx;
	}

	/**
	 * Builds a row with a single "Cadastro_DESCRPROD" column describing the product description as
	 * a registration field.
	 */
	private Element buildLinhaPainelResultadoDefault() throws Exception {
		
		Element linhaElem = new Element("linha");	
		
		Element colunaDescElem = new Element("Cadastro_DESCRPROD");
		XMLUtils.addContentElement(colunaDescElem, "DESCRICAO", "Descri\u00e7\u00e3o");
		XMLUtils.addContentElement(colunaDescElem, "TIPO", "CADASTRO");
		
		linhaElem.addContent(colunaDescElem);
		
		return linhaElem;
	}

    private class Estoque {
        BigDecimal id;

        Collection<BigDecimal> empresas = new ArrayList<BigDecimal>();

        Collection<BigDecimal> locais = new ArrayList<BigDecimal>();

        EntityDAO.CompiledCriteria compiledFilter;

        String descricao;

        boolean subtrairReservas;

        boolean apenasEstEmpNota;

        NativeSql sql;

        List paramsSql;

        ResultSet rsEstoques;

        public Estoque() {
        }

        public void addEmpresa(BigDecimal codEmp) {
            this.empresas.add(codEmp);
        }

        public void addLocal(BigDecimal codLocal) {
            this.locais.add(codLocal);
        }
    }

    enum Tipo {

        LINK("L"), PAINEL("P"), OCULTO("N");

        private String value;

        Tipo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Builds the product query configuration for the user and resource, creating and saving
     * defaults on first use; restaurarConfig is passed through to ConfigUtils.
     */
    private Element getConfigConsultaProdutoAsXML(BigDecimal codUsuLogado, String resourceID, boolean restaurarConfig) throws Exception {
        Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsProdCfg:" + resourceID, restaurarConfig);
        Map<String, FieldMetadata> metaDataCampos = DataDictionaryUtils.getFieldsMetadataByName("Produto");
        if (configuracao == null) {
            configuracao = new Element("configuracao");
            Element caracteristicasProd = new Element("caracteristicasProd");
            caracteristicasProd.addContent(getCamposCaracteristicasDefult());
            configuracao.addContent(caracteristicasProd);
            configuracao.addContent(getOutrasInformacoesProdutoDefult());
            // A freshly built default is persisted right away, so the next load takes the else
            // branch and only refreshes descriptions.
            ConfigUtils.salvarConfig(codUsuLogado, "ConsProdCfg:" + resourceID, configuracao);
        } else {
            // Assumes a stored configuration always has caracteristicasProd/campos; a saved config
            // missing either element makes this chain throw NullPointerException before any field
            // is relabelled.
            List<Element> camposElem = configuracao.getChild("caracteristicasProd").getChild("campos").getChildren();
            for (Element campoElem : camposElem) {
                // Descriptions are refreshed on every load, so a label changed in the data
                // dictionary for Produto overrides the one stored with the user's configuration.
                FieldMetadata fieldMetaDataCampo = metaDataCampos.get(XMLUtils.getAttributeAsString(campoElem, "NOMECAMPO"));
                String descrCampo = XMLUtils.getAttributeAsString(campoElem, "DESCRICAO");
                if (fieldMetaDataCampo != null) {
                    //substitui descricao
                    XMLUtils.addAttributeElement(campoElem, "DESCRICAO", fieldMetaDataCampo.getDescription());
                } else if (descrCampo != null) {
                    //mantem descricao
                    XMLUtils.addAttributeElement(campoElem, "DESCRICAO", descrCampo);
                } else {
                    // Last fallback when the field is unknown to the dictionary and has no stored
                    // description: the field name itself becomes the label, so DESCRICAO is always
                    // set afterwards.
                    XMLUtils.addAttributeElement(campoElem, "DESCRICAO", XMLUtils.getAttributeAsString(campoElem, "NOMECAMPO"));
                }
            }
            Element outrasInfo = configuracao.getChild("outrasInfo");
            // When outrasInfo is absent the list is a detached new ArrayList, so hidden defaults
            // appended below are not written into the configuration element; only an existing
            // outrasInfo receives them.
            List<Element> outrasConfig = outrasInfo == null ? new ArrayList<Element>() : outrasInfo.getChildren("info");
            Set<String> ids = new HashSet<String>();
            String attId = null;
            for (Element itemElem : outrasConfig) {
                attId = itemElem.getAttributeValue("ID");
                ids.add(attId);
            }
            // Panels in OUTRAS_INFORMACOES_DEFAULT_STDHIDE are added as hidden ("N") only when the
            // user's config has no entry with that ID, so an existing user choice for the panel is
            // kept.
            for (String panelID : OUTRAS_INFORMACOES_DEFAULT_STDHIDE) {
                if (!ids.contains(panelID)) {
                    // Adding to the list returned by getChildren attaches the new element to
                    // outrasInfo as live JDOM content; the change is in memory only and is not
                    // saved here.
                    outrasConfig.add(buildOutrasInfElem(panelID, Tipo.OCULTO));
                }

            }
        }
        // The saved screen state is a separate configuration key and is appended after defaults
        // are resolved; it is not saved back as part of ConsProdCfg.
        Element estadoConsProd = ConfigUtils.getConfigAsXML(codUsuLogado, "EstadoConsProdCfg:" + resourceID);
        if (estadoConsProd != null) {
            configuracao.addContent(estadoConsProd);
        }
        return configuracao;
    }

    private Element getOutrasInformacoesProdutoDefult() throws Exception {
        Element outrasInfo = new Element("outrasInfo");
        // Every default panel starts visible as a link ("L"), unlike the panels forced hidden when
        // loading an existing configuration.
        for (String panelID : OUTRAS_INFORMACOES_DEFAULT) {
            outrasInfo.addContent(buildOutrasInfElem(panelID, Tipo.LINK));
        }
        return outrasInfo;
    }

    private Element buildOutrasInfElem(String panelID, Tipo tipo) {
        Element info = new Element("info");
        info.setAttribute("ID", panelID);
        info.setAttribute("TIPO", tipo.getValue());
        return info;
    }

    /**
     * Each default characteristic gets its dictionary description, or its own name when the
     * Produto dictionary does not know the field.
     */
    private Element getCamposCaracteristicasDefult() throws Exception {
        Map<String, FieldMetadata> metaDataCampos = DataDictionaryUtils.getFieldsMetadataByName("Produto");
        Element campos = new Element("campos");
        for (String nomeCampo : CAMPOS_CARACTERISTICA_PROD_DEFAULT) {
            Element campo = new Element("campo");
            campo.setAttribute("NOMECAMPO", nomeCampo);
            FieldMetadata metaDataCampo = metaDataCampos.get(nomeCampo);
            if (metaDataCampo != null) {
                campo.setAttribute("DESCRICAO", metaDataCampo.getDescription());
            } else {
                campo.setAttribute("DESCRICAO", nomeCampo);
            }
            campos.addContent(campo);
        }
        return campos;

    }

    /**
     * Stock definitions keyed by ID; a later entry with the same ID replaces an earlier one, and a
     * null configuration yields an empty map.
     */
    private Map<BigDecimal, Estoque> getConfigEstoques(Element configuracao) throws Exception {
        Element estoquesElem = null;
        if (configuracao != null) {
            estoquesElem = configuracao.getChild("estoques");
        }
        Map<BigDecimal, Estoque> estoques = new HashMap<>();
        if (estoquesElem != null) {
            List<Element> listEstoques = estoquesElem.getChildren();
            for (Element estoqueElem : listEstoques) {
                Estoque estoque = new Estoque();
                estoque.id = XMLUtils.getContentChildAsBigDecimal(estoqueElem, "ID");
                estoque.descricao = XMLUtils.getContentChildAsString(estoqueElem, "DESCRICAO");
                estoque.subtrairReservas = "S".equals(XMLUtils.getContentChildAsString(estoqueElem, "SUBRESERVAS"));
                estoque.apenasEstEmpNota = "S".equals(XMLUtils.getContentChildAsString(estoqueElem, "ESTEMPNOTA"));
                String filterExpression = XMLUtils.getContentChildAsString(estoqueElem, "FILTRO");
                if (filterExpression != null) {
                    // Filters are compiled once without bind values, so any "?" placeholder is
                    // rejected instead of being left unbound.
                    if (filterExpression.indexOf("?") > -1) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00180", new IllegalStateException("Não é possível usar variáveis nos filtros."));
                    }
                    // Stored filters encode line breaks as the literal ${nl}; they are restored
                    // before compiling so multi-line expressions keep their form.
                    filterExpression = filterExpression.replaceAll("\\$\\{nl\\}", "\n");
                    estoque.compiledFilter = EntityFacadeFactory.getDWFFacade().getDAOInstance("Estoque").buildCompiledCriteria(filterExpression);
                }
                Element locaisElem = estoqueElem.getChild("locais");
                if (locaisElem != null) {
                    List<Element> listLocais = locaisElem.getChildren();
                    for (Element localElem : listLocais) {
                        // CODLOCAL and CODEMP are required, so a local or empresa element lacking
                        // them fails the whole load rather than being skipped.
                        estoque.addLocal(XMLUtils.getRequiredContentChildAsBigDecimal(localElem, "CODLOCAL"));
                    }
                }
                Element empresasElem = estoqueElem.getChild("empresas");
                if (empresasElem != null) {
                    List<Element> listEmpresas = empresasElem.getChildren();
                    for (Element empresaElem : listEmpresas) {
                        estoque.addEmpresa(XMLUtils.getRequiredContentChildAsBigDecimal(empresaElem, "CODEMP"));
                    }
                }
                estoques.put(estoque.id, estoque);
            }
        }

        return estoques;
    }

    /**
     * Returns only rows marked EXIBIR="S", each as its visible columns in configured order; a
     * visible row without columns still yields an empty entry.
     */
    private Collection<Collection<Element>> getConfigLinhas(Element configElem) throws Exception {
        Element linhasElem = null;
        if (configElem != null) {
            linhasElem = configElem.getChild("linhas");
        }
        Collection<Collection<Element>> linhas = new ArrayList<>();
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
        Map camposTabelaProdutos = dao.getSQLProvider().getAllFieldsByName();
        if (linhasElem != null) {
            List<Element> listLinhas = linhasElem.getChildren();
            for (Element linhaElem : listLinhas) {
                boolean exibir = "S".equals(XMLUtils.getContentChildAsString(linhaElem, "EXIBIR"));
                if (exibir) {
                    Collection<Element> colunas = new ArrayList<>();
                    Element colunasElem = linhaElem.getChild("colunas");
                    if (colunasElem != null) {
                        List<Element> listColunas = colunasElem.getChildren();
                        for (Element colunaElem : listColunas) {
                            String exibirColuna = XMLUtils.getAttributeAsString(colunaElem, "EXIBIR");
                            if ("Cadastro".equals(XMLUtils.getContentChildAsString(colunaElem, "TIPO"))) {
                                String fieldName = XMLUtils.getContentChildAsString(colunaElem, "NOMECAMPO");
                                // "Cadastro" columns whose field is neither a Produto column nor a
                                // foreign-entity field are dropped silently, so configs survive
                                // removed fields.
                                if (!camposTabelaProdutos.containsKey(fieldName) && !isCampoEntidadeEstrangeira(fieldName)) {
                                    continue;
                                }
                            }
                            // A column without the EXIBIR attribute counts as visible; only an
                            // explicit value other than "S" hides it.
                            if (exibirColuna == null || "S".equals(exibirColuna)) {
                                colunas.add(colunaElem);
                            }
                        }
                    }
                    linhas.add(colunas);
                }
            }
        }
        return linhas;
    }

    private Element getConfigPainelResultadoDefault() throws Exception {
        SAXBuilder saxBuilder = new SAXBuilder();
        InputStream inputStream = this.getClass().getResourceAsStream("/br/com/meldaria/mgecomercial/model/facades/defaultPainelResultadoConsultaProdutos.xml");
        if (inputStream == null) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00181", new MGEModelException("Erro interno: Painel de Resultado padrão não foi localizado."));
        }
        Document doc = saxBuilder.build(inputStream);
        Element configElem = doc.getRootElement();
        // The root is detached from its Document so the caller can add it under another parent;
        // JDOM refuses content that still has a parent.
        configElem.detach();
        return configElem;
    }

    private Element getConfigPanContextoPreco(BigDecimal tipoTabPrecos, BigDecimal codUsuLogado) throws Exception {
        Element configPanContexto = new Element("contextoPreco");
        XMLUtils.addContentElement(configPanContexto, "TIPOTAB", tipoTabPrecos);
        // Price table types 1, 7 and 8 depend on the logged user's seller, so only these add
        // CODVEND and APELIDO to the context.
        boolean ehRegiaoVendedor = tipoTabPrecos.intValue() == 1;
        boolean ehTipoNegVendedor = tipoTabPrecos.intValue() == 7;
        boolean ehParceiroTipoNegVendedor = tipoTabPrecos.intValue() == 8;
        if (ehRegiaoVendedor || ehTipoNegVendedor || ehParceiroTipoNegVendedor) {
            BigDecimal codVendUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
            // A user without a linked seller gets only TIPOTAB, with no seller data.
            if (codVendUsuLogado != null) {
                DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", codVendUsuLogado);
                XMLUtils.addContentElement(configPanContexto, "CODVEND", codVendUsuLogado);
                XMLUtils.addContentElement(configPanContexto, "APELIDO", (Object) vendedorVO.getProperty("APELIDO"));
            }


        }
        return configPanContexto;
    }

    /**
     * Price columns keyed by ID; entries sharing an ID overwrite each other and MOSTRARPROMO
     * counts as true only for "S".
     */
    private Map<BigDecimal, Preco> getConfigPrecos(Element configuracao) {
        Element precosElem = null;
        if (configuracao != null) {
            precosElem = configuracao.getChild("precos");
        }
        Map<BigDecimal, Preco> precos = new HashMap<>();
        if (precosElem != null) {
            List<Element> listPrecos = precosElem.getChildren();
            for (Element precoElem : listPrecos) {
                Preco preco = new Preco();
                preco.id = XMLUtils.getContentChildAsBigDecimal(precoElem, "ID");
                preco.descricao = XMLUtils.getContentChildAsString(precoElem, "DESCRICAO");
                preco.descrTabEspecifica = XMLUtils.getContentChildAsString(precoElem, "DESCRTABESPECIFICA");
                preco.tabEspecifica = XMLUtils.getContentChildAsBigDecimal(precoElem, "TABESPECIFICA");
                preco.multiplicador = XMLUtils.getContentChildAsBigDecimal(precoElem, "MULTIPLICADOR");
                preco.codTabPreco = XMLUtils.getContentChildAsBigDecimal(precoElem, "CODTABPRECO");
                String mostraPromo = XMLUtils.getContentChildAsString(precoElem, "MOSTRARPROMO");
                preco.mostrarPromo = "S".equals(mostraPromo);
                precos.put(preco.id, preco);
            }
        }
        return precos;
    }

    private String getSqlDetalhesAdicionaisPrecoProduto(Element criterio, BigDecimal codUsuLogado) throws Exception {
        // RESOURCEID is required and prefixed the same way as the main configuration key, so both
        // read the same stored configuration.
        String resourceID = "ConsProdCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID");
        //Carrega SQL para detalhamento adicional do preco do produto, desde que haja configuracao para isto
        String sqlDetalhesAdicionaisProduto = null;
        Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
        if (configuracao != null) {
            Element detalhesAdicionaisPreco = configuracao.getChild("detalhesAdicionaisPreco");
            if (detalhesAdicionaisPreco != null) {
                sqlDetalhesAdicionaisProduto = XMLUtils.getAttributeAsString(detalhesAdicionaisPreco, "SQLADICIONAISPRECO");
            }
        }
        // Null when there is no configuration, no detalhesAdicionaisPreco element, or no
        // SQLADICIONAISPRECO attribute.
        return sqlDetalhesAdicionaisProduto;
    }

	private static class InfoEstoque {
		private Estoque estoque;

		private Map<BigDecimal, ColunaEstoque> produtos = new HashMap<BigDecimal, ConsultaProdutosSPBean.ColunaEstoque>();
	}

	private static class ColunaEstoque {
		private BigDecimal casasDecimais;

		private Element el;
	}

	private void montaValoresProduto(MontaValoresProdutoParam param) throws Exception {
		ResultSet rs = param.rs;
		Map<String, Object> configConsulta = param.configConsulta;
		Element produto = param.produto;
		BigDecimal parceiroUsuarioLogado = param.parceiroUsuarioLogado;
		BigDecimal nuNota = param.nuNota;

		Map<BigDecimal, Estoque> estoques = (Map<BigDecimal, Estoque>) configConsulta.get("estoques");
		Map<BigDecimal, Preco> precos = (Map<BigDecimal, Preco>) configConsulta.get("precos");
		BigDecimal codProd = rs.getBigDecimal("CODPROD");
		String codVol = rs.getString("CODVOL");
		BigDecimal codMoeda = rs.getBigDecimal("CODMOEDAX");
		boolean ehServico = "S".equals(rs.getString("USOPROD"));
		Collection<Collection<Element>> linhas = (Collection<Collection<Element>>) configConsulta.get("linhas");
		EntityDAO daoProduto = (EntityDAO) configConsulta.get("daoProduto");
		SimpleDateFormat dtFormat = (SimpleDateFormat) configConsulta.get("dtFormatAsDateTime");
		Map<String, EntityPropertyDescriptor> fieldDescrByName = daoProduto.getSQLProvider().getAllFieldsByName();
		int tipoTabela = ((BigDecimal) configConsulta.get("paramTipTabPreco")).intValue();
		boolean usaPrecoPorParceiro = tipoTabela == 4;
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		Map<String, BigDecimal> tabelasPrecoDaTopPorTipo = null;

		// The cache has to be built before the note, TOP and sale-type values are read from
		// "__cache" below.
		criarCacheConfiguracoes(param);

		Map cache = (Map) configConsulta.get("__cache");

		BigDecimal percDesc = (BigDecimal) configConsulta.get("percDesc");

		if (param.checkImagem) {
			Element temImagemElem = new Element("TEMIMAGEM");
			temImagemElem.addContent(rs.getString("TEMIMAGEM"));
			produto.addContent(temImagemElem);
		}

		// Sem linhas configuradas, basta desenhar a descricao do produto
		if (linhas != null && linhas.size() > 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			boolean corPromoInserida = false;
			boolean corProdInserida = false;

			DynamicVO notaVO = (DynamicVO) cache.get("_notaVO");
			DynamicVO tgfTpvVO = (DynamicVO) cache.get("_tgfTpv");
			DynamicVO topVO = (DynamicVO) cache.get("_topVO");

			tabelasPrecoDaTopPorTipo = (Map<String, BigDecimal>) cache.get("_tabelasPrecoPorTop");

			// Dynamic pricing needs either no note or a sales note. Showing taxes also needs a
			// sales note, and the IPI/ST sums further depend on the TOP flags.
			boolean calcularPrecoDinamico = CalculoPrecoDinamico.isCalcularPrecoDinamico()
					&& (notaVO == null || ComercialUtils.ehVenda(notaVO.asString("TIPMOV")));
			boolean mostrarImpostosNaConsultaDeProdutos = CalculoPrecoDinamico
					.isMostrarImpostosNaConsultaProdutos() && notaVO != null
					&& ComercialUtils.ehVenda(notaVO.asString("TIPMOV"));

			boolean calcularDescontoSemImpostos = mostrarImpostosNaConsultaDeProdutos
					&& CalculoPrecoDinamico.isCalcularDescontoSemImpostos();

			boolean somarIpi = mostrarImpostosNaConsultaDeProdutos && topVO != null
					&& topVO.asBoolean("SOMARIPI");
			boolean somarSt = mostrarImpostosNaConsultaDeProdutos && topVO != null
					&& topVO.asBoolean("SOMASUBST");

			for (Collection<Element> linha : linhas) {
				Element localPromocaoElem = null;
				Element isPromocaoElem = null;
				Element isLiquidacaoElem = null;
				Element descrLocalPromocaoElem = null;

				for (Element coluna : linha) {
					String tipoColuna = XMLUtils.getContentChildAsString(coluna, "TIPO");
					String idColuna = null;
					String valor = null;
					BigDecimal valorPreco = BigDecimal.ZERO;
					BigDecimal vlrPromo = BigDecimal.ZERO;
					BigDecimal valorIpi = BigDecimal.ZERO;
					BigDecimal valorIcmsSt = BigDecimal.ZERO;
					BigDecimal nuTab = null;
					BigDecimal precoTab = null;

					if ("Cadastro".equals(tipoColuna)) {
						EntityPropertyDescriptor fieldDescr = null;
						String nomeCampo = XMLUtils.getContentChildAsString(coluna, "NOMECAMPO");
						String alias = getAliasCampo(nomeCampo);
						String foreignEntityName = null;

						// A foreign field name takes the form "<prefix>_<field>". The prefix
						// identifies the parent entity, and the part after the first underscore is
						// looked up in that entity's fields.
						if (isCampoEntidadeEstrangeira(nomeCampo)) {
							String[] nomeCampoSplited = nomeCampo.split("_");

							idColuna = tipoColuna + "_" + nomeCampo;

							String entityName = DataDictionaryUtils.getNomeEntidadePai(nomeCampoSplited[0]);

							if (entityName != null) {
								foreignEntityName = entityName;
							}

							EntityDAO daoEntidadeEstrangeira = dwfEntityFacade.getDAOInstance(entityName);
							Map<String, EntityPropertyDescriptor> foreignFieldDescrByName = daoEntidadeEstrangeira
									.getSQLProvider().getAllFieldsByName();

							fieldDescr = foreignFieldDescrByName.get(nomeCampoSplited[1]);
						} else {
							idColuna = tipoColuna + "_" + nomeCampo;
							fieldDescr = fieldDescrByName.get(nomeCampo); // busca o campo na entidade do produto.
						}

						// Field types 0, 1 and 2 are read as timestamp, string and number
						// respectively. Any other type aborts the whole product with an error.
						int japeType = fieldDescr.getColumnMetadata().getJapeType();

						if (japeType == 0) {
							Timestamp valorRs = rs.getTimestamp(alias);
							if (valorRs != null) {
								valor = dtFormat.format(valorRs);
							}
						} else if (japeType == 2) {
							BigDecimal valorRs = rs.getBigDecimal(alias);
							if (valorRs != null) {
								valor = valorRs.toString();
							}
						} else if (japeType == 1) {
							String valorRs = rs.getString(alias);
							if (fieldDescr != null && fieldDescr.getField() != null) {
								Map addInfo = (Map) fieldDescr.getField().getUserObject();
								if (addInfo != null) {
									// Usa a descricao da opcao do campo, se houver
									FieldMetadata fm = DataDictionaryUtils.getFieldMetadata((foreignEntityName == null)
											? "Produto" : foreignEntityName, nomeCampo);
									if (fm != null) {
										FieldOption fieldOpt = fm.getOption(valorRs);
										if (fieldOpt != null
												&& StringUtils.getEmptyAsNull(fieldOpt.getDescription()) != null) {
											valorRs = fieldOpt.getDescription();
										}
									}
								}
							}
							if (valorRs != null) {
								valor = valorRs;
							}
						} else {
							throw (UnsupportedOperationException) SKError.registry(TSLevel.ERROR, "COM_E00182",
									new UnsupportedOperationException("O tipo \"" + japeType + "\" da coluna \""
											+ fieldDescr.getField().getDescription() + "\" n\u00e3o \u00e9 suportado."));
						}

					} else if ("Estoque".equals(tipoColuna)) {
						BigDecimal id = XMLUtils.getContentChildAsBigDecimal(coluna, "ID");
						idColuna = tipoColuna + "_" + id;
						Estoque estoque = estoques.get(id);
						// Services and unknown stock ids leave the value null, so the column is
						// written empty.
						if (!ehServico && estoque != null) {
							// When colunasDoEstoque is given, stock is not read here. Only the
							// column is registered, and its element is kept per product so the
							// quantities can be filled later in one pass.
							if (param.colunasDoEstoque != null) {
								InfoEstoque infoEstoque = param.colunasDoEstoque.get(idColuna);
								if (infoEstoque == null) {
									infoEstoque = new InfoEstoque();
									infoEstoque.estoque = estoque;
									param.colunasDoEstoque.put(idColuna, infoEstoque);
								}
							} else {
								BigDecimal decQtd = rs.getBigDecimal("DECQTD");

								// The stock query is prepared lazily, the first time a product
								// needs that stock column. After that it is reused for the
								// following products.
								if (estoque.sql == null) {
									inicializaConsultaEstoque(estoque, notaVO, null,
											(JdbcWrapper) configConsulta.get("jdbc"));
								}
								BigDecimal qtdEstoque = getQtdEstoque(codProd, estoque);
								if (qtdEstoque != null) {
									qtdEstoque = addCasaDecimal(qtdEstoque, decQtd);

									valor = qtdEstoque.toString();
								}
							}
						}
					} else if ("Pre\u00e7o".equals(tipoColuna)) {
						BigDecimal id = XMLUtils.getContentChildAsBigDecimal(coluna, "ID");
						idColuna = tipoColuna + "_" + id;
						Preco preco = precos.get(id);
						BigDecimal codTabPrecificacaoPorTop = null;

						if (tabelasPrecoDaTopPorTipo != null) {
							// The lookup key is "S" for services and "P" for products. If that key
							// has no entry, it falls back to "A", which is used for every type.
							codTabPrecificacaoPorTop = tabelasPrecoDaTopPorTipo.get(ehServico ? "S" : "P");
							if (codTabPrecificacaoPorTop == null) {
								codTabPrecificacaoPorTop = tabelasPrecoDaTopPorTipo.get("A");
							}
						}

						/**
						 * Se existe uma tabela de preço configurada na Top para o tipo de produto (Produto /
						 * Servico) e o preco nao tem tabela especifica, usa essa tabela. Se não encontrar uma
						 * tabela para o tipo de produto atual, usa a tabela configurada para "Sempre".
						 * 
						 * Caso contrario, a tabela e obtida pelas demais regras abaixo.
						 */
						if (preco != null) {
							BigDecimal codTab = null;
							precoTab = null;

							// The TOP table applies only when the column has no specific table. It
							// is never cached, so the cache key below holds only tables resolved
							// by the other rules.
							if (preco.tabEspecifica == null && codTabPrecificacaoPorTop != null) {
								codTab = codTabPrecificacaoPorTop;
							} else {
								// The resolved table is cached per price column id, so later
								// products reuse it. Because of this, the first product's context
								// decides the table for the whole query.
								String cacheKey = "preco_" + id;
								codTab = (BigDecimal) cache.get(cacheKey);

								// Se ainda não tem na lista de cache...
								if (codTab == null) {
									BigDecimal nuTabCtx = (BigDecimal) configConsulta.get("nuTab");
									boolean buscaPrecoB2B = usaPrecoPorParceiro && parceiroUsuarioLogado != null;

									// Se a busca é por preço de parceiro...
									if (buscaPrecoB2B) {
										// obtem o Nro da tabela de preco do Parceiro do usuario logado...
										codTab = ComercialUtils.getCodTabelaPreco(null, parceiroUsuarioLogado, null,
												null, null, hoje, tipoTabela);
									} else {
										if (preco.codTabPreco != null) {
											codTab = preco.codTabPreco;
										} else if (preco.tabEspecifica != null) {
											codTab = getCodTab(preco.tabEspecifica);
										} else if (!BigDecimalUtil.isEmpty(nuTabCtx)) {
											codTab = getCodTab(nuTabCtx);
										} else {
											// Zero is stored instead of null so the cache lookup
											// does not miss again for every product. Zero later
											// selects the zero-table price.
											codTab = BigDecimal.ZERO;
										}
									}
									cache.put(cacheKey, codTab);
								}
							}

							BigDecimal codEmp = BigDecimal.ZERO;
							if (notaVO != null) {
								codEmp = notaVO.asBigDecimal("CODEMP");
							}

							// A table code of zero means no table was resolved. In that case the
							// price comes from obtemPrecoTabelaZero instead of calculaPrecoTabela.
							ComercialUtils.PrecoTabela precoTabela = codTab.intValue() == 0
									? ComercialUtils.obtemPrecoTabelaZero(codProd, null, hoje, null, topVO, codEmp)
									: calculaPrecoTabela(codTab, codProd);
							// When tipoTabela is 9 and the price column has no table tied to the
							// negotiation type, the table price is replaced by the partner/company
							// formula. This happens only on non-purchase notes. If the formula
							// returns null, the table price is kept.
							if (tipoTabela == 9 && preco.codTabPreco == null && notaVO != null
									&& !ComercialUtils.ehCompra(notaVO.asString("TIPMOV"))) {
								ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(codProd);
								ComercialUtils.PrecoTabela precoTabelaObtemPreco = ComercialUtils.obtemPreco(param.codEmp,
										param.codParc, notaVO.asBigDecimal("CODVEND"),
										tgfTpvVO.asBigDecimal("CODTIPVENDA"), codProd, pui.getCodLocalOrig(),
										notaVO.asTimestamp("DTNEG"), pui.getControle(), notaVO.asString("TIPMOV"),
										notaVO.asString("CIF_FOB"));
								pui.setVlrUnit(precoTabelaObtemPreco.getValorVenda());
								BigDecimal decVlrBigDecimal = rs.getBigDecimal("DECVLR");

								int decVlr = decVlrBigDecimal == null ? 0 : decVlrBigDecimal.intValue();
								BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(
										notaVO, null, pui);

								if (precoParceiroEmpresa != null) {
									precoTabela
											.setValorVenda(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
									precoTabela.setNuTab(precoTabelaObtemPreco.getNuTab());
								}
							}

							precoTab = precoTabela.getValorVenda();
							nuTab = precoTabela.getNuTab();

							// The dynamic price receives a quantity of 1, so the value returned is
							// a unit price. The negotiated quantity goes in separately as the
							// dynamic quantity.
							if (calcularPrecoDinamico) {
								CalculoPrecoDinamico calcPrecoDinamico = (CalculoPrecoDinamico) configConsulta
										.get(CalculoPrecoDinamico.class.getName());
								if (calcPrecoDinamico != null && CalculoPrecoDinamico.isCalcularPrecoDinamico()
										&& (notaVO == null || ComercialUtils.ehVenda(notaVO.asString("TIPMOV")))) {

									CalculoPrecoDinamico.CalculoPrecoDinamicoParam calcPrecoParam = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
									calcPrecoParam.setCabVO(notaVO);
									calcPrecoParam.setCodProd(codProd);
									calcPrecoParam.setQtdNeg(BigDecimal.ONE);
									calcPrecoParam.setQtdDinamica(BigDecimalUtil.getValueOrZero(param.qtdNeg));
									calcPrecoParam.setVlrTot(precoTab);
									calcPrecoParam.setVlrUnit(precoTab);
									calcPrecoParam.setCodParc(param.codParc);
									calcPrecoParam.setCodEmp(param.codEmp);
									calcPrecoParam.setCodTab(codTab);
									calcPrecoParam.setCodLocalOrig(codProd);

									CalculoPrecoDinamico.CalculoPrecoDinamicoResult calPrecoResult = calcPrecoDinamico
											.calcularPreco(calcPrecoParam);

									precoTab = calPrecoResult.getPrecoDinamico();

								}
							}

							if (precoTab != null) {

								ComercialUtils.DescontoPromocao descPromo = null;

								if (preco.mostrarPromo || mostrarImpostosNaConsultaDeProdutos) {
									ComercialUtils.ParametrosPercentualPromocao params = getParamsPromocao(configConsulta, notaVO,
											codProd, codVol, tgfTpvVO, nuNota, hoje, codTab);
									descPromo = ComercialUtils.getPercentualPromocao(params);
								}

								if (mostrarImpostosNaConsultaDeProdutos) {

									CalculoPrecoDinamico calcPrecoDinamico = (CalculoPrecoDinamico) configConsulta
											.get(CalculoPrecoDinamico.class.getName());

									if (calcPrecoDinamico != null) {
										CalculoPrecoDinamico.CalculoPrecoDinamicoParam calculoPrecoDinamicoParam = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();

										BigDecimal vlrDescPromocional = getVlrDescPromocional(precoTab, codProd, hoje,
												descPromo);

										calculoPrecoDinamicoParam.setCabVO(notaVO);
										calculoPrecoDinamicoParam.setCodProd(codProd);
										calculoPrecoDinamicoParam.setQtdNeg(BigDecimal.ONE);
										calculoPrecoDinamicoParam.setVlrTot(precoTab);
										calculoPrecoDinamicoParam.setVlrUnit(precoTab);
										calculoPrecoDinamicoParam.setVlrDesc(vlrDescPromocional);
										// This session property is set before calcularImpostos, so
										// the tax calculation for the product query runs with
										// rounding enabled.
										JapeSession.putProperty("habilita.arredondamento.imposto.consulta.prod",
												true);

										CalculoPrecoDinamico.CalculoPrecoDinamicoResult calPrecoResult = calcPrecoDinamico
												.calcularImpostos(calculoPrecoDinamicoParam);
										valorIpi = BigDecimalUtil.getValueOrZero(calPrecoResult.getVlrIpi());
										valorIcmsSt = BigDecimalUtil.getValueOrZero(calPrecoResult.getVlrIcmsSt());
									}
								}

								BigDecimal decVlr = rs.getBigDecimal("DECVLR");
								// The multiplier scales the base price and both taxes alike, so a
								// missing multiplier counts as 1. For example, a price of 10 with
								// IPI 1 and multiplier 12 becomes 120 with IPI 12.
								BigDecimal precoMultBase = precoTab.multiply(
										preco.multiplicador != null ? preco.multiplicador : BigDecimal.ONE);
								valorIpi = valorIpi.multiply(
										preco.multiplicador != null ? preco.multiplicador : BigDecimal.ONE);
								valorIcmsSt = valorIcmsSt.multiply(
										preco.multiplicador != null ? preco.multiplicador : BigDecimal.ONE);

								XMLUtils.addContentElement(produto, "PRECOBASE", precoMultBase);

								valorPreco = aplicarDescontoExtra(percDesc, precoMultBase);

								if (preco.mostrarPromo) {
									BigDecimal precoMultBaseComImp = precoMultBase;

									// When the discount is computed without taxes, the promotion
									// applies to the bare price. Otherwise IPI and ICMS-ST are
									// added first, so the promotional value includes them.
									if (!calcularDescontoSemImpostos) {
										precoMultBaseComImp = precoMultBaseComImp.add(valorIpi).add(valorIcmsSt);
									}

									vlrPromo = new BigDecimal(getVlrPromocao(precoMultBaseComImp, codProd, hoje,
											descPromo));

									// The extra percentage discount is applied on top of the
									// promotion. The result is rounded to DECVLR places, or to 2
									// if the product has none.
									vlrPromo = aplicarDescontoExtra(percDesc, vlrPromo);
									vlrPromo = BigDecimalUtil.getRounded(vlrPromo,
											decVlr != null ? decVlr.intValue() : 2);

									String idColunaPromo = "Pre\u00e7o_PROMO_" + id;
									XMLUtils.addContentElement(produto, idColunaPromo, vlrPromo);

									String idColunaPercPromo = "Perc_PROMO";
									XMLUtils.addContentElement(produto, idColunaPercPromo, descPromo.getValor());

									// The promotion colour is written once per product, even if
									// several price columns qualify. Liquidation takes precedence
									// over the ordinary promotion colour.
									if ((vlrPromo.doubleValue() != 0 || descPromo.isDescontoPorQuantidade())
											&& corPromoInserida == false) {
										Element colunaCorElem = new Element("CORPROMO");
										if (descPromo != null && descPromo.isLiquidacao()) {
											colunaCorElem
													.addContent(XMLUtils.getStringOrEmpty(configConsulta.get("corLiquidacao")));
										} else {
											colunaCorElem.addContent(
													XMLUtils.getStringOrEmpty(configConsulta.get("corPromocao")));
										}
										produto.addContent(colunaCorElem);
										corPromoInserida = true;
									}

									if (descPromo != null && descPromo.isDescontoPorQuantidade()) {

										String temDescQtd = "TEMDESCQTD";

										XMLUtils.addContentElement(produto, temDescQtd, "S");
									}

									// The promotion location is taken from the first price column
									// that has one. The element is then reused for the attributes
									// of the later price columns in the same line.
									if ((notaVO == null || ComercialUtils.ehVenda(notaVO.asString("TIPMOV")))
											&& localPromocaoElem == null
											&& descPromo.isAplicaDescontoPorLocal()
											&& !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
										LocalPromocao locPromo = getLocalPromocao(descPromo.getCodLocal());
										if (locPromo != null) {
											localPromocaoElem = new Element("CODLOCALPROMOCAO");
											localPromocaoElem.addContent(locPromo.getCodLocalAsString());
											produto.addContent(localPromocaoElem);
											descrLocalPromocaoElem = new Element("DESCRLOCALPROMOCAO");
											descrLocalPromocaoElem.addContent(locPromo.getDescrLocal());
											produto.addContent(descrLocalPromocaoElem);
										}
									}

								}

								// Indica que o registro tem promocao, ou nao.
								produto.setAttribute("ISPROMOCAO", String
										.valueOf(vlrPromo.doubleValue() != 0 || (descPromo != null
												&& descPromo.isDescontoPorQuantidade())));
								produto.setAttribute("ISLIQUIDACAO",
										String.valueOf(descPromo != null && descPromo.isLiquidacao()));

								// Conversao de moeda.
								valorPreco = aplicarCotacaoMoeda(codMoeda, valorPreco, notaVO, cache);

								// Arredonda o preco de venda conforme configuracao do casas decimais no tgfpro
								if (decVlr != null) {
									valorPreco = BigDecimalUtil.getRounded(valorPreco, decVlr.intValue());
								}

								valor = valorPreco.toString();

								/**
								 * Verifica se já foi definido o percentual de variação em relação à última compra
								 * (PERCVARULTCOMPRA); se o divisor for zero ou null, não calcula.
								 */
								if (produto.getChild("PERCVARULTCOMPRA") == null
										&& BigDecimalUtil.getValueOrZero(param.ultValorHistConsumo).doubleValue() > 0) {
									// The percentage variation is preco / ultValorHistConsumo *
									// 100 - 100, rounded to 2 places. For example, 110 against a
									// last value of 100 gives 10.00, and 90 against 100 gives
									// -10.00. It is only computed when the divisor is above zero,
									// and only once per product, because of the getChild check.
									BigDecimal percVarUltCompra = valorPreco
											.divide(param.ultValorHistConsumo, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);

									percVarUltCompra = percVarUltCompra.subtract(BigDecimalUtil.CEM_VALUE,
											BigDecimalUtil.MATH_CTX);
									percVarUltCompra = BigDecimalUtil.getRounded(percVarUltCompra, 2);
									Element colunaVarUltCompra = new Element("PERCVARULTCOMPRA");
									colunaVarUltCompra.addContent(percVarUltCompra.toString());
									produto.addContent(colunaVarUltCompra);
								}
							}
						}
					}

					BigDecimal corFont = rs.getBigDecimal("CORFONTCONSPRECO");
					BigDecimal corFundo = rs.getBigDecimal("CORFUNDOCONSPRECO");

					// The product colours come from the row, not the column. They are written only
					// once per product, even though this check runs for every column.
					if ((corFont != null || corFundo != null) && corProdInserida == false) {
						Element colunaCorFontElem = new Element("CORFONTCONSPRECO");
						Element colunaCorFundoElem = new Element("CORFUNDOCONSPRECO");

						if (MGECoreParameter.getParameterAsBoolean("core.cor.produto.compativel.mge")) {
							if (corFont != null) {
								// A cor está ao contrário, pegar BGR
								String corFontBGR = Integer.toHexString(corFont.intValue());
								corFontBGR = StringUtils.padl(corFontBGR, 6, '0');
								// The hex digits are reversed one character at a time, not in byte
								// pairs. For example, 255 becomes "ff", is padded to "0000ff" and
								// reversed to "ff0000", giving 16711680. A value such as "12ab34"
								// would become "43ba21".
								corFont = new BigDecimal(Integer.parseInt(new StringBuilder(corFontBGR).reverse().toString(), 16));
							}
							if (corFundo != null) {
								// A cor está ao contrário, pegar BGR
								String corFundoBGR = Integer.toHexString(corFundo.intValue());
								corFundoBGR = StringUtils.padl(corFundoBGR, 6, '0');
								// This is the same per-character reversal used for the font
								// colour, applied to the background colour.
								corFundo = new BigDecimal(Integer.parseInt(new StringBuilder(corFundoBGR).reverse().toString(), 16));
							}
						}
						colunaCorFontElem.addContent(XMLUtils.getStringOrEmpty(corFont));
						colunaCorFundoElem.addContent(XMLUtils.getStringOrEmpty(corFundo));

						produto.addContent(colunaCorFontElem);
						produto.addContent(colunaCorFundoElem);

						corProdInserida = true;
					}

					// Every column that produced an id gets an element, even when its value is
					// null. In that case the element is empty.
					if (idColuna != null) {
						Element colunaElem = new Element(idColuna);
						colunaElem.addContent(XMLUtils.getStringOrEmpty(valor));

						if ("Pre\u00e7o".equals(tipoColuna)) {
							if (localPromocaoElem != null
									&& StringUtils.getEmptyAsNull(localPromocaoElem.getText()) != null) {
								colunaElem.setAttribute("CODLOCALPROMOCAO", localPromocaoElem.getText());
								colunaElem.setAttribute("DESCRLOCALPROMOCAO", descrLocalPromocaoElem.getText());
							}

							if (nuTab != null) {
								colunaElem.setAttribute("NUTAB", nuTab.toString());
							}

							if (precoTab != null) {
								colunaElem.setAttribute("PRECOBASE_" + idColuna, precoTab.toString());
							}

							if (mostrarImpostosNaConsultaDeProdutos) {
								String idColunaImp = tipoColuna + "_IMPOSTO_"
										+ XMLUtils.getContentChildAsBigDecimal(coluna, "ID");
								Element colunaImpElem = new Element(idColunaImp);
								BigDecimal valorComImpostos = BigDecimal.ZERO;
								// The tax-inclusive value starts from the promotional price when
								// there is one, and otherwise from the regular price. IPI and
								// ICMS-ST are added only if the TOP says to sum them.
								if (BigDecimalUtil.getValueOrZero(vlrPromo).doubleValue() != 0) {
									valorComImpostos = vlrPromo;
								} else {
									valorComImpostos = BigDecimalUtil.getValueOrZero(valorPreco);
								}

								if (somarIpi) {
									valorComImpostos = valorComImpostos.add(valorIpi);
								}

								if (somarSt) {
									valorComImpostos = valorComImpostos.add(valorIcmsSt);
								}

								colunaElem.setAttribute("VALORIPI", String.valueOf(valorIpi));
								colunaElem.setAttribute("VALORICMSST", String.valueOf(valorIcmsSt));

								colunaElem.setAttribute("VALORCOMIMPOSTOS", String.valueOf(valorComImpostos));

								colunaImpElem.addContent(String.valueOf(valorComImpostos));
								produto.addContent(colunaImpElem);
							}
						} else if (param.colunasDoEstoque != null && "Estoque".equals(tipoColuna)) {
							InfoEstoque infoEstoque = param.colunasDoEstoque.get(idColuna);
							if (infoEstoque != null) {
								ColunaEstoque colunaEstoque = new ColunaEstoque();
								colunaEstoque.el = colunaElem;
								colunaEstoque.casasDecimais = rs.getBigDecimal("DECQTD");
								infoEstoque.produtos.put(codProd, colunaEstoque);
							}
						}

						produto.addContent(colunaElem);
					}
				}

			}
		} else {

			Element colunaElem = new Element("Cadastro_DESCRPROD");

			colunaElem.addContent(codProd + " - " + XMLUtils.getStringOrEmpty(rs.getObject("DESCRPROD")));

			produto.addContent(colunaElem);
		}

		// Grid metadata is added whether or not lines were configured.
		addMetadataGradeProduto(produto, codProd, nuNota);
	}

	private void addMetadataGradeProduto(Element produto, BigDecimal codProd, BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		String tipContest = XMLUtils.getContentChildAsString(produto, "TIPCONTEST");
		// A null or zero note number skips the header lookup, leaving the product's own TIPCONTEST
		// in force.
		if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) != 0) {
			CabecalhoNotaVO cabecalhoNotaVO = getCabecalhoNotaVO(dwfFacade, nuNota);
			if(cabecalhoNotaVO != null) {
				// Stores the note's movement type and company in the session for code that reads
				// these properties later.
				JapeSession.putProperty("mgecom.central.notas.tipmov", cabecalhoNotaVO.asString("TIPMOV"));
				JapeSession.putProperty("mgecom.central.notas.codEmp", cabecalhoNotaVO.asBigDecimal("CODEMP"));

				// The per-company stock control type from TGFPEM overrides the product's only when
				// the note has a company and the additional per-company control is enabled; a
				// missing TGFPEM row keeps the product's type.
				if (BigDecimalUtil.getValueOrZero(cabecalhoNotaVO.asBigDecimal("CODEMP")).compareTo(BigDecimal.ZERO) != 0
						&& ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
					String tipoControleEstoque = getTipoControleEstoquePorEmpresa(dwfFacade, cabecalhoNotaVO.asBigDecimal("CODEMP"), codProd);
					
					if (tipoControleEstoque != null) {
						tipContest = tipoControleEstoque;
					}

				} 
			}
		}
			
			// The grade metadata is added only for the "G" stock control type.
			if("G".equals(tipContest)) {
				ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(codProd);
	            if(grade != null) {
	            	produto.addContent(grade.asXML());
	            	
	            }
			} 
	}

	/**
	 * The header is cached in the Jape session per note number, so repeated calls for the same
	 * note within a session query TGFCAB once. A note that does not exist is cached as null, which
	 * is not told apart from a missing entry and is queried again.
	 */
	private CabecalhoNotaVO getCabecalhoNotaVO(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {
		String cacheKey = this.getClass().getName()+":getCabecalhoNotaVO@"+nuNota;
		CabecalhoNotaVO cabecalhoNotaVO = null;
		
		if (JapeSession.hasCurrentSession()) {
			cabecalhoNotaVO = (CabecalhoNotaVO) JapeSession.getProperty(cacheKey);
		}
		
		if(cabecalhoNotaVO == null) {
			NativeSql ns = new NativeSql(dwfFacade.getJdbcWrapper());
			ns.setReuseStatements(true);
			
			ResultSet rs = null;
			try {
				rs = ns.executeQuery(" SELECT TIPMOV, CODEMP, CODPARC, CODTIPOPER, CODTIPVENDA, CODVEND FROM TGFCAB WHERE NUNOTA = ? ", Arrays.asList(nuNota));
				if(rs.next()) {
					cabecalhoNotaVO = (CabecalhoNotaVO) ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota"))
							.wrapInterface(CabecalhoNotaVO.class);
					
					cabecalhoNotaVO.setTIPMOV(rs.getString("TIPMOV"));
					cabecalhoNotaVO.setCODEMP(rs.getBigDecimal("CODEMP"));
					cabecalhoNotaVO.setCODPARC(rs.getBigDecimal("CODPARC"));
					cabecalhoNotaVO.setCODTIPOPER(rs.getBigDecimal("CODTIPOPER"));
					cabecalhoNotaVO.setCODTIPVENDA(rs.getBigDecimal("CODTIPVENDA"));
					cabecalhoNotaVO.setCODVEND(rs.getBigDecimal("CODVEND"));
				}
			} finally {
				NativeSql.releaseResources(ns);
				JdbcUtils.closeResultSet(rs);
			}
			
			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, cabecalhoNotaVO);
			}
		}
		
		return cabecalhoNotaVO;
	}

	private String getTipoControleEstoquePorEmpresa(EntityFacade dwfFacade, BigDecimal codEmp, BigDecimal codProd) throws Exception {
		String tipoControleEstoque = null;
		
		NativeSql ns = new NativeSql(dwfFacade.getJdbcWrapper());
		ns.setReuseStatements(true);
		
		ResultSet rs = null;
		try {
			rs = ns.executeQuery(" SELECT TIPCONTEST FROM TGFPEM WHERE CODEMP = ? AND CODPROD = ?", Arrays.asList(codEmp, codProd));
			if (rs.next()) {
				tipoControleEstoque = rs.getString("TIPCONTEST");
			}
		} finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
		
		return tipoControleEstoque;
	}

	/**
	 * Builds per-query values once and keeps them in configConsulta under "__cache", so later
	 * products of the same query reuse the note, its operation type, the price tables and the sale
	 * type.
	 */
	private void criarCacheConfiguracoes(MontaValoresProdutoParam param) throws Exception {
		Map<String, Object> configConsulta = param.configConsulta;
		Map cache = (Map) configConsulta.get("__cache");
		
		if (cache == null) {
			cache = new HashMap();
			configConsulta.put("__cache", cache);
		}
		
		DynamicVO notaVO = (DynamicVO) cache.get("_notaVO");
		if (notaVO == null && param.nuNota != null) {
			notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", param.nuNota);
			
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			
			cache.put("_notaVO", notaVO);
			cache.put("_topVO", topVO);
			
			// The price table entry is stored only when the operation type has price tables, so a
			// later check finds no key and queries again.
			if (!cache.containsKey("_tabelasPrecoPorTop")) {
				if (PrecificadorTopHelper.topTemTabelaDePreco(notaVO.asBigDecimal("CODTIPOPER"))) {
					cache.put("_tabelasPrecoPorTop", PrecificadorTopHelper.getTabelasPrecoPorTipo(notaVO.asBigDecimal("CODTIPOPER"), 
							notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("CODPROJ")));
				}
			}
		}
		
		
		// Without a note or a CODTIPVENDA in the configuration, null is cached as the sale type so
		// the lookup is not repeated.
		if (!cache.containsKey("_tgfTpv")) {
			//Recuperando tipo de venda da cabecalho
			DynamicVO tgfTpvVO = null;
			// The note's sale type takes precedence over the one in the configuration.
			if (notaVO != null || configConsulta.get("CODTIPVENDA") != null) {
				Collection<DynamicVO> tgfTpv = EntityFacadeFactory
						.getDWFFacade()
						.findByDynamicFinderAsVO(
								new FinderWrapper("TipoNegociacao",
										"this.CODTIPVENDA = ?", new Object[] { notaVO != null ? notaVO.asBigDecimal("CODTIPVENDA") : configConsulta.get("CODTIPVENDA")}
										));

				// A sale type code with no matching record aborts the query instead of pricing
				// without a sale type.
				if (tgfTpv.isEmpty()) {
					throw (PersistenceException) SKError
							.registry(
									TSLevel.ERROR,
									"COM_E00183",
									new PersistenceException(
											"Tipo de negociação não existente"));
				}

				tgfTpvVO = (DynamicVO) tgfTpv.iterator().next();
			}
			
			cache.put("_tgfTpv", tgfTpvVO);
		}
	}

	private ComercialUtils.ParametrosPercentualPromocao getParamsPromocao(Map<String, Object> configConsulta, DynamicVO notaVO, BigDecimal codProd, String codVol,
			DynamicVO tgfTpvVO,	BigDecimal nuNota, Timestamp hoje, BigDecimal codTab) {
		
		ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
		
		
		//Considera finalidade = 2
		params.setFinalidade(2);
		
		//Recuperando data de negociacao da nota ou a data atual
		params.setData(notaVO != null ? notaVO.asTimestamp("DTNEG") : hoje);
		
		params.setCodProd(codProd);
		params.setCodVol(codVol);
		
		//Armazem
		params.setCodLocal(BigDecimal.ZERO);
		params.setTpvVO(tgfTpvVO);
		params.setNuNota(nuNota);
		
		// The user's company is allowed only when there is no note; the CODEMP branch below
		// narrows this further to a company of zero.
		params.setPermiteEmpresaDoUsuario(notaVO == null);
		
		// For partner, company and seller, an explicit configuration value wins; the note's value
		// is used only when the configuration has none, and the result is never null.
		if(configConsulta.get("CODPARC") == null && notaVO != null) {
			params.setCodParc(notaVO.asBigDecimalOrZero("CODPARC"));
			
		} else {
			params.setCodParc(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODPARC")));
		}
		
		if(configConsulta.get("CODEMP") == null && notaVO != null) {
			params.setCodEmp(notaVO.asBigDecimalOrZero("CODEMP"));
			
		} else {
			params.setCodEmp(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODEMP")));
			params.setPermiteEmpresaDoUsuario(notaVO == null && params.getCodEmp().intValue() == 0);
			
		}
		
		if(configConsulta.get("CODVEND") == null && notaVO != null) {
			params.setCodVend(notaVO.asBigDecimalOrZero("CODVEND"));
			
		} else {
			params.setCodVend(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODVEND")));
		}
		
		//Tabela de Preco
		params.setCodTab(codTab);
		return params;
	}

	private void inicializaConsultaEstoque(Estoque est,
			DynamicVO cabVO, Collection<BigDecimal> codProds, JdbcWrapper jdbc) throws Exception {
		boolean subtrairReservas = est.subtrairReservas;
		EntityDAO.CompiledCriteria compiledFilterEstoque = est.compiledFilter;
		Collection<BigDecimal> empresas = est.empresas;
		Collection<BigDecimal> locais = est.locais;
		
		// A non-null product set selects one grouped query for all products; null prepares a
		// single-product query run later by getQtdEstoque.
		boolean agruparConsulta = codProds != null;
		
		String from = null;
		String where = null;
		Collection<Object> paramsFiltro = null;
		if (compiledFilterEstoque != null) {
			from = compiledFilterEstoque.getFrom();
			where = compiledFilterEstoque.getWhere();
			paramsFiltro = compiledFilterEstoque.getParams();
		}
		
		StringBuffer sqlEstoque = new StringBuffer();
		List<Object> params = new ArrayList<Object>();

		sqlEstoque.append(" SELECT  ");
		
		if (agruparConsulta) {
			sqlEstoque.append("CODPROD, ");
		}
		
		// Stock excludes quantities blocked by WMS; reserves and dock stock are subtracted only
		// when configured.
		sqlEstoque.append("SUM(TGFEST.ESTOQUE - NULLVALUE(TGFEST.WMSBLOQUEADO, 0) ");
		if(subtrairReservas) {
			sqlEstoque.append(" - TGFEST.RESERVADO ");
		}
		if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
			sqlEstoque.append("\t- ").append(getSqlEstoqueDocaWMS("TGFEST"));
		}
		sqlEstoque.append(") FROM");
		sqlEstoque.append(" \tTGFEST TGFEST");

		if (from != null) {
			sqlEstoque.append(from);
		}

		sqlEstoque.append(" WHERE");
		sqlEstoque.append(" \tTGFEST.ATIVO = 'S' AND ");
		
		// In grouped mode product codes are written as literals, not bound, so params holds only
		// the company, location and filter values in that order.
		if (agruparConsulta) {
			sqlEstoque.append(createCodProdInClause(codProds)).append(" ");
		} else {
			sqlEstoque.append(" \tTGFEST.CODPROD = ?");
			// Placeholder for CODPROD: getQtdEstoque overwrites index 0 with the product code
			// before each run, so this must stay the first parameter added.
			params.add(null);
		}

		// The note's company is appended as a literal and takes precedence over the company list;
		// in that case no company parameter is added.
		if (est.apenasEstEmpNota && cabVO != null) {
			sqlEstoque.append(" AND TGFEST.CODEMP = ").append(cabVO.asLong("CODEMP"));
		} else if (empresas != null && empresas.size() > 0) {
			sqlEstoque.append(" AND TGFEST.CODEMP IN(");
			int indice = 0;
			for (BigDecimal codEmp : empresas) {
				if(indice == 0) {
					sqlEstoque.append("?");
					
				} else {
					sqlEstoque.append(",?");
				}
				params.add(codEmp);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		
		if(locais != null && locais.size() > 0) {
			sqlEstoque.append(" AND TGFEST.CODLOCAL IN(");
			int indice = 0;
			for (BigDecimal codLocal : locais) {
				if(indice == 0) {
					sqlEstoque.append("?");
					
				} else {
					sqlEstoque.append(",?");
				}
				params.add(codLocal);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		
		if (where != null) {
			sqlEstoque.append(" AND (").append(where).append(")");
		}
		
		// Filter parameters go last because the filter's WHERE text is appended after the company
		// and location placeholders.
		if (paramsFiltro != null) {
			params.addAll(paramsFiltro);
		}
		
		/*
		 * Regra Centralização de Unidade de Negócio
		 */
		
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildRegraCentral(codUsuLogado, "Empresa",
						"TGFEST", "CODEMP");
		if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
			sqlEstoque.append(" AND ").append(filtro.getWhere());
		}
		
		CentralCertificacaoUtils.FiltroCentral filtroLocal = CentralCertificacaoUtils
				.buildRegraCentral(codUsuLogado, "Local", "TGFEST", "CODLOCAL");
		if (filtroLocal != null) {
			if (StringUtils.getEmptyAsNull(filtroLocal.getWhere()) != null) {
				sqlEstoque.append(" AND ").append(filtroLocal.getWhere());
			}
		}
		
		if (agruparConsulta) {
			sqlEstoque.append(" GROUP BY TGFEST.CODPROD ");
		}

		est.sql = new NativeSql(jdbc);
		est.sql.appendSql(sqlEstoque.toString());
		est.sql.setReuseStatements(true);
		
		est.paramsSql = params;
		// Only the grouped query runs here; the per-product query is left prepared for
		// getQtdEstoque to execute once per product.
		if (agruparConsulta) {
			est.sql.cleanParameters();
			est.sql.addParameter(params);
			est.rsEstoques = est.sql.executeQuery();
		}
	}

	private void preencherEstoque(MontaValoresProdutoParam param) throws Exception {
		Map map = (Map) param.configConsulta.get("__cache");
		
		for (String idColuna : param.colunasDoEstoque.keySet()) {
			InfoEstoque infoEstoque = param.colunasDoEstoque.get(idColuna);
			
			ResultSet rsEstoques = null;
			try {
				inicializaConsultaEstoque(infoEstoque.estoque, (DynamicVO) map.get("_notaVO"), infoEstoque.produtos.keySet(), (JdbcWrapper) param.configConsulta.get("jdbc"));
				rsEstoques = infoEstoque.estoque.rsEstoques;
				
				while(rsEstoques.next()) {
					// Column 1 is CODPROD and column 2 the summed stock, matching the grouped
					// SELECT order; rows for products not in this column's map are ignored.
					ColunaEstoque colunaEstoque = infoEstoque.produtos.get(rsEstoques.getBigDecimal(1));
					
					if (colunaEstoque != null) {
						BigDecimal qtdEstoque = addCasaDecimal(rsEstoques.getBigDecimal(2), colunaEstoque.casasDecimais);
						colunaEstoque.el.setContent(new Text(XMLUtils.getStringOrEmpty(qtdEstoque)));
					}
				}
				
			} catch (Exception e) {
				throw e;
				
			} finally {
				if (rsEstoques != null) {
					rsEstoques.close();
				}
			}
		}
		
		// Cleared so the next batch of products starts with no pending stock columns.
		param.colunasDoEstoque.clear();
	}

	/**
	 * Reuses the prepared single-product query; est.paramsSql is changed in place, so this must
	 * run after inicializaConsultaEstoque without grouping. Returns null when no active stock row
	 * matches.
	 */
	private BigDecimal getQtdEstoque(BigDecimal codProd, Estoque est) throws Exception {
		List lstParams = est.paramsSql;
		lstParams.set(0, codProd);
		
		est.sql.cleanParameters();
		est.sql.addParameter(lstParams);
		ResultSet rs = est.sql.executeQuery();
		
		BigDecimal qtdEst = null;
		if (rs.next()) {
			qtdEst = rs.getBigDecimal(1);
		}
		
		rs.close();
		
		return qtdEst;
	}

	/**
	 * Rounds to the product's decimal places, defaulting to 2 when none is given; a null value
	 * stays null. Example: 12.3456 with 3 places gives 12.346.
	 */
	private BigDecimal addCasaDecimal(BigDecimal valor, BigDecimal casaDecimal) {
		int precision = 2;
		
		if (casaDecimal != null) {
			precision = casaDecimal.intValue();
		}
		
		if (valor != null) {
			valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valor), precision);
		}
		
		return valor;
	}

	/**
	 * Splits the codes into IN lists of at most 100 joined by OR, wrapped in one outer
	 * parenthesis. Example: 250 codes give "( CODPROD IN (100 codes) OR CODPROD IN (100 codes) OR
	 * CODPROD IN (50 codes))". An empty collection yields ")" alone, so callers must pass at least
	 * one code.
	 */
	private String createCodProdInClause(Collection<BigDecimal> codProds) {
		int maxQtdValues = 100;
		
		StringBuilder sb = new StringBuilder();
		int qtd = 0;
		
		Iterator<BigDecimal> it = codProds.iterator();
		while (it.hasNext()) {
			
			if (qtd == 0) {
				if (sb.length() > 0) {
					sb.append(" OR ");
				} else {
					sb.append("(");
				}
				sb.append(" CODPROD IN (");
			}
			
			
			BigDecimal codprod = it.next();
			qtd++;
			sb.append(codprod);
			
			if (it.hasNext()) {
				// When a list reaches 100 values it is closed and the counter reset, so the next
				// value opens a new IN list after " OR ".
				if (qtd == maxQtdValues) {
					sb.append(")");
					qtd = 0;
				} else {
					sb.append(", ");
				}
				
			} else {
				sb.append(")");
			}
		}
		
		// Closes the outer parenthesis opened before the first IN list.
		sb.append(")");
		return sb.toString();
	}

	private String resolverCamposCadastro(Map<String, Object> config, String alias) throws Exception {
		return resolverCamposCadastro(config, alias, null);
	}

	/**
	 * Realiza a montagem da query retornando o nome dos campos de cada tabela.
	 * 
	 * @param config
	 *            : Hash contendo a estrutura da consulta.
	 */
	private String resolverCamposCadastro(final Map<String, Object> config, final String alias, final Collection<String> ignoredFields)
		throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final StringBuffer campos = new StringBuffer();
		@SuppressWarnings("unchecked")
		final Collection<Collection<Element>> linhas = (Collection<Collection<Element>>) config.get("linhas");
		if ((linhas == null) || linhas.isEmpty()) {
			// Caso não tenha sido especificado a consulta dos campos, devolve o
			// campo descrição do produto
			return ", " + alias + ".DESCRPROD";
		}

		final EntityDAO produtoDao = dwfEntityFacade.getDAOInstance("Produto");
		final Map<String, EntityReference> ligacoes = produtoDao.getEntity().getEntityReferences();
		final Map<String, EntityPropertyDescriptor> camposCalculados = produtoDao.getSQLProvider().getTransientFieldsByName();

		for (final Collection<Element> linha : linhas) {
			for (final Element coluna : linha) {
				final String tipo = XMLUtils.getContentChildAsString(coluna, "TIPO");
				if ("Cadastro".equals(tipo)) {
					final String nomeCampo = XMLUtils.getContentChildAsString(coluna, "NOMECAMPO");
					// A name such as "Parceiro_NOMEPARC" splits into the reference "Parceiro" and
					// the target column "NOMEPARC". Only parts[0] and parts[1] are used, so
					// anything after a second underscore is dropped.
					final String[] parts = nomeCampo.split("_");
					if (parts.length > 1) {
						// Tratar os campos lookup.
						if (ligacoes.containsKey(parts[0])) {
							final EntityReference ref = ligacoes.get(parts[0]);
							final StringBuffer relationCriteria = new StringBuffer();
							final String tableName = ((DynamicReference) ref).getTableName();
							final String targetField = parts[1];
							for (final ReferenceLink refLink : ref.getMembers()) {
								if (relationCriteria.length() > 0) {
									relationCriteria.append(" AND ");
								}
								relationCriteria.append(alias).append(".").append(refLink.getLocalField());
								relationCriteria.append(" = ").append(tableName).append(".").append(refLink.getTargetField());
								// The reference's extra criteria are added inside the loop, once
								// per link member, with "this." rewritten to the target table so
								// the filter applies to the subselect's table.
								if ((ref.isForceOneToOneCardinality()) && StringUtils.isNotEmpty(ref.getCriteria())) {
									relationCriteria.append(" AND (");
									relationCriteria.append(ref.getCriteria().replace("this.", tableName + "."));
									relationCriteria.append(") ");
								}
							}
							// The lookup becomes a scalar subselect aliased by the truncated field
							// name. It must return at most one row or the database query fails.
							campos.append(String.format(", (SELECT %s FROM %s WHERE %s) AS %s", targetField, tableName, relationCriteria.toString(),
								getAliasCampo(nomeCampo)));
							continue; // evitar cair na verificação abaixo
						}
					}

					// Tratar Campos Simples.
					if ((ignoredFields != null) && ignoredFields.contains(nomeCampo)) {
						continue;
					}
					final EntityPropertyDescriptor entityDescriptor = camposCalculados.get(nomeCampo);
					if (entityDescriptor != null) {
						if (entityDescriptor.isSqlExpression()) {
							// The "#type.sql#" marker is removed before the expression is embedded
							// in the SELECT list.
							final String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
							if (!sqlExpression.isEmpty()) {
								campos.append(", ").append("(").append(sqlExpression).append(") AS ").append(nomeCampo);
							} else {
								// An empty SQL expression still yields a column, as an empty
								// string, so the result set keeps the expected column name.
								campos.append(", ").append("(").append(" '' ").append(") AS ").append(nomeCampo);
							}
						} else {
							// Calculated fields that are not SQL expressions cannot be projected
							// in SQL, so they abort the whole query build with COM_E00184.
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00184", new Exception("O campo '" + nomeCampo + "' não pode ser exibido." + " Só é permitada "
								+ "a exibição de campos calculados do tipo SQL."));
						}
					} else {
						// Plain Produto columns are qualified by the given alias.
						campos.append(", ").append(alias).append(".").append(nomeCampo);
					}
				}
			}
		}

		// Each fragment begins with ", ", so the result is meant to follow an existing select-list
		// item.
		return campos.toString();
	}

	private void resolveCampoCalculadoEstoque(final EntityFacade dwfFacade, final StringBuffer sqlEstoques, final String nomeCampo, final String alias,
		final boolean ehSubSelect) throws Exception {
		final EntityDAO estoqueDao = dwfFacade.getDAOInstance("Estoque");
		final Map<String, EntityPropertyDescriptor> transientFields = estoqueDao.getSQLProvider().getTransientFieldsByName();
		// If Estoque has no transient fields, nothing is appended and the select list is left
		// unchanged.
		if ((transientFields == null) || transientFields.isEmpty()) {
			return;
		}
		final EntityPropertyDescriptor entityDescriptor = transientFields.get(nomeCampo);
		if (entityDescriptor != null) {
			if (entityDescriptor.isSqlExpression()) {
				final String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
				if (!sqlExpression.isEmpty()) {
					// In a subselect the expression itself is projected. Otherwise only the
					// alias-prefixed name is emitted, on the assumption that an inner query
					// already produced the column. The alias must carry its own trailing dot,
					// because none is added here.
					if (ehSubSelect) {
						sqlEstoques.append(", ").append("(").append(sqlExpression).append(")").append(" AS ").append(nomeCampo);
					} else {
						sqlEstoques.append(", ").append((alias != null ? alias : "")).append(nomeCampo);
					}
				} else if (ehSubSelect) {
					// In a subselect, an empty or non-SQL expression is projected as NULL so the
					// column still exists.
					sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
				} else {
					sqlEstoques.append(", ").append((alias != null ? alias : "")).append(nomeCampo);
				}
			} else if (ehSubSelect) {
				sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
			} else {
				sqlEstoques.append(", ").append((alias != null ? alias : "")).append(nomeCampo);
			}
		}
	}

	private void resolveCamposAdicionaisProdutoAlternativo(final EntityFacade dwfFacade, final StringBuffer sql, final String alias) throws Exception {
		final EntityDAO dao = dwfFacade.getDAOInstance("ProdutoAlternativo");
		final Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		final Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, EntityPropertyDescriptor> entry = it.next();
			final String fieldName = entry.getKey();
			final EntityPropertyDescriptor epd = entry.getValue();
			@SuppressWarnings("unchecked")
			final Map<String, String> fieldInfo = (Map<String, String>) epd.getField().getUserObject();
			// Only fields flagged "adicional" = "S" in their user object are added. A field whose
			// user object is null would throw here.
			if ("S".equals(fieldInfo.get("adicional"))) {
				if (epd.isSqlExpression()) {
					// The entity's table name TGFPAL inside the expression is replaced by the
					// query alias, so the expression binds to the outer row.
					final String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFPAL", alias);
					sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
				} else {
					sql.append(", ").append(alias).append(".").append(fieldName);
				}
			}
		}
	}

	private void resolveCamposAdicionaisProdutoSugerido(final EntityFacade dwfFacade, final StringBuffer sql, final String alias) throws Exception {
		final EntityDAO dao = dwfFacade.getDAOInstance("VendaCasada");
		final Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		final Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, EntityPropertyDescriptor> entry = it.next();
			final String fieldName = entry.getKey();
			final EntityPropertyDescriptor epd = entry.getValue();
			@SuppressWarnings("unchecked")
			final Map<String, String> fieldInfo = (Map<String, String>) epd.getField().getUserObject();
			if ("S".equals(fieldInfo.get("adicional"))) {
				if (epd.isSqlExpression()) {
					// This does the same for VendaCasada, replacing TGFVCS with the alias.
					final String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFVCS", alias);
					sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
				} else {
					sql.append(", ").append(alias).append(".").append(fieldName);
				}
			}
		}
	}

	/**
	 * Adiciona os campos separados por vírgula, com alias e prefixo de apelido
	 * opcionais.
	 */
	private void appendFields(final StringBuffer sql, final Collection<String> fields, final String alias, final String preFixoApelido) throws Exception {
		final Iterator<String> it = fields.iterator();
		while (it.hasNext()) {
			final String field = it.next();
			// An empty alias counts as no alias. Separators go only between items, so an empty
			// collection appends nothing.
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
	 * Trunca o nome do campo em 30 caracteres para uso como apelido.
	 */
	private String getAliasCampo(final String nomeCampo) {
		// Aliases are capped at 30 characters; a 35-character name keeps its first 30. Names that
		// collide after truncation would give duplicate aliases.
		if (StringUtils.isNotEmpty(nomeCampo) && (nomeCampo.length() > 30)) {
			return nomeCampo.substring(0, 30);
		} else {
			return nomeCampo;
		}
	}

	private BigDecimal getCodTab(final BigDecimal nuTab) throws Exception {
		if (nuTab == null) {
			return null;
		}
		final DynamicVO tabPrecoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
		// A nuTab with no TabelaPreco row leaves the VO null, so this line would throw.
		return tabPrecoVO.asBigDecimal("CODTAB");
	}

	private ComercialUtils.PrecoTabela calculaPrecoTabela(final BigDecimal codTab, final BigDecimal codProd) throws Exception {
		final ComercialUtils.PrecoTabela precoTabela = new ComercialUtils.PrecoTabela();
		// The price is taken from the table version in force today.
		final Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
		precoTabela.setNuTab(ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab));
		precoTabela.setValorVenda(ComercialUtils.obtemPreco2(precoTabela.getNuTab(), codProd, null));
		return precoTabela;
	}

	private BigDecimal calculaPreco(final BigDecimal codTab, final BigDecimal codProd) throws Exception {
		final Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
		final BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab);
		final BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, codProd, null);
		return precoTab;
	}

	/**
	 * Verifica se um determinado campo é proveniente de alguma entidade
	 * estrangeira.
	 */
	private boolean isCampoEntidadeEstrangeira(final String nomeCampo) throws Exception {
		// Uma mera validação para ajudar a não fazer consultas desnecessárias.
		if (nomeCampo.matches("\\w+\\_\\w+")) {
			// Alguns cache.
			final String cacheResultadoKey = "consulta_produtos.ehcampo_estrangeiro:" + nomeCampo;
			// The cached flag is stored per field name in the Jape session, so the TDDINS lookup
			// runs once per field per session; a false answer is cached too.
			Boolean result = (Boolean) JapeSession.getProperty(cacheResultadoKey);
			if (result == null) {
				final String cacheConsultaKey = "consulta_produtos.existe_entidade";
				NativeSql s = (NativeSql) JapeSession.getProperty(cacheConsultaKey);
				// The prepared query is rebuilt when it is absent or its connection was released,
				// because a statement cached in an earlier session cannot run on a closed
				// connection.
				if ((s == null) || (s.getConn().getConnection() == null)) {
					final JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

					s = new NativeSql(jdbc);
					s.setReuseStatements(true);
					s.appendSql("SELECT 1 FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA");

					// Garantir o cache do statement do preparedstatement da
					// dwf.
					JapeSession.putProperty(cacheConsultaKey, s);

					// Registrar um evento de que a sessão deve ser fechada.
					JapeSession.getCurrentSession().addCloseListener(new Runnable() {
						@Override
						public void run() {
							JdbcWrapper.closeSession(jdbc);
						}
					});
				}
				// Detecta como campo "CODTIPVENDA_DESCRTIPVENDA", pega o
				// "CODTIPVENDA" e procura na TDDINS.
				final String nomeEntidade = nomeCampo.substring(0, nomeCampo.indexOf("_"));
				s.setNamedParameter("NOMEINSTANCIA", nomeEntidade);

				final ResultSet rset = s.executeQuery();
				// Any row means the instance exists; the column value itself is not read.
				result = rset.next();

				JapeSession.putProperty(cacheResultadoKey, result);
				rset.close();
			}
			return result;
		} else {
			return false;
		}
	}

	private static class ClassificadoresHelpper {
		NativeSql sql1;

		NativeSql sql2;

		public ClassificadoresHelpper(final JdbcWrapper jdbc) throws Exception {
			sql1 = new NativeSql(jdbc);
			sql1.setReuseStatements(true);
			sql1.appendSql(" SELECT");
			sql1.appendSql("\tCHAVEREGISTRO");
			sql1.appendSql(" FROM");
			sql1.appendSql("\tTGFNES");
			sql1.appendSql(" WHERE");
			sql1.appendSql("\tNUEST = ? AND");
			sql1.appendSql("\tNUNO = ?");

			sql2 = new NativeSql(jdbc);
			sql2.setReuseStatements(true);
			sql2.appendSql(" SELECT");
			sql2.appendSql("\tNUNO");
			sql2.appendSql(" FROM");
			sql2.appendSql("\tTGFNES");
			sql2.appendSql(" WHERE");
			sql2.appendSql("\tNUEST = ? AND");
			sql2.appendSql("\tNUNOPAI = ?");
		}

		public void preencheCodigos(final BigDecimal codEstClassifi, final Collection<BigDecimal> classificadores) throws Exception {
			// NUEST is always fixed to structure 4. The first query adds this node's
			// CHAVEREGISTRO, if any, and the second lists its children.
			sql1.cleanParameters();
			sql1.addParameter(NU_ESTRUTURA_CLASSIFICADORES);
			sql1.addParameter(codEstClassifi);

			ResultSet rs = sql1.executeQuery();
			if (rs.next()) {
				classificadores.add(rs.getBigDecimal(1));
			}
			rs.close();

			sql2.cleanParameters();
			sql2.addParameter(NU_ESTRUTURA_CLASSIFICADORES);
			sql2.addParameter(codEstClassifi);
			rs = sql2.executeQuery();
			// Coleta os códigos antes da recursão, que reutiliza as mesmas
			// consultas.
			Collection c = new ArrayList();
			while (rs.next()) {
				c.add(rs.getBigDecimal(1));
			}
			rs.close();

			// The recursion is depth-first, so each node's key is added before its descendants. A
			// cycle in NUNOPAI would never end.
			Iterator ite = c.iterator();
			while (ite.hasNext()) {
				preencheCodigos((BigDecimal) ite.next(), classificadores);
			}
		}
	}

	private class ProdutosCarrinho {
		BigDecimal nunota;

		BigDecimal codProd;

		String controle;

		BigDecimal qtd;
	}

	private void setWhere(final EntityDAO.CompiledCriteria compiledCriteria, final NativeSql natsql) throws Exception {
		if (compiledCriteria != null) {
			final String compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
			if (compWhere != null) {
				// The compiled WHERE is wrapped in parentheses and ANDed, so the SQL built so far
				// must already contain a WHERE clause. Its parameters are added in the same order
				// as its placeholders.
				natsql.appendSql(" AND (").appendSql(compWhere).appendSql(") ");
				natsql.addParameter(compiledCriteria.getParams());
			}
		}
	}

	/**
	 * Retorno com as imagens dos produtos se houver. Obs: O CODPROD deve ser
	 * informado como atributo do elemento criterio.
	 */
	@SuppressWarnings("unchecked")
	public void getImagensProduto(final ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Reusing the connection lets the DWF facade and the JDBC session share it until the
			// handle is closed in finally.
			hnd.setReuseJDBCConnection(true);

			final EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();

			final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			final BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

			final Element paths = new Element("paths");
			// The required-attribute read above either yields a value or fails, so this check is
			// defensive.
			if (codProd != null) {
				final Collection<DynamicVO> imgAlternativaVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
					new FinderWrapper("ImagemAlternativaProduto", "this.CODPROD = ? ", new Object[] { codProd }));
				for (final DynamicVO imagemVO : imgAlternativaVO) {
					final Element path = new Element("path");
					path.addContent(imagemVO.asString("NOMEARQ"));
					paths.addContent(path);
				}
			}
			// A "paths" element is always returned, and it is empty when the product has no
			// alternative images.
			ctx.getBodyElement().addContent(paths);
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static class CamposEstoqueParam {
		EntityFacade dwfFacade;

		List<FieldMetadata> camposAdicionaisEstoque;

		boolean consGrupoSoma;

		boolean mostrarEstPorEmp;

		boolean mostrarLocal;

		boolean mostrarControle;

		boolean mostrarEstPorParc;

		boolean ehSubSelect;

		String codVol;

		String alias;
	}

	private InfoUltNota getUtimaNota(final NativeSql query, final BigDecimal codParc) throws Exception {
		return getUtimaNota(query, codParc, null, null);
	}

	/**
	 * Retorna os dados da última nota do parceiro.
	 */
	private InfoUltNota getUtimaNota(final NativeSql query, final BigDecimal codParc, final BigDecimal codProd, final String controle)
		throws Exception {
		final InfoUltNota infoUltNota = new InfoUltNota();
		// Product and lot are bound only when a product is given. The query text must then declare
		// CODPROD and CONTROLE, and VLRUNIT and QTDNEG are read only in that case.
		final boolean ultNegPorProd = !BigDecimalUtil.isEmpty(codProd);

		query.setNamedParameter("CODPARC", codParc);
		if (ultNegPorProd) {
			query.setNamedParameter("CODPROD", codProd);
			query.setNamedParameter("CONTROLE", controle);
		}

		ResultSet rsUltimaNota = null;
		try {
			rsUltimaNota = query.executeQuery();
			if (rsUltimaNota.next()) {
				infoUltNota.ultDtNeg = rsUltimaNota.getTimestamp("DTNEG");
				infoUltNota.ultNuNota = rsUltimaNota.getBigDecimal("NUNOTA");
				if (ultNegPorProd) {
					infoUltNota.ultValor = rsUltimaNota.getBigDecimal("VLRUNIT");
					infoUltNota.qtdNeg = rsUltimaNota.getBigDecimal("QTDNEG");
				}
			} else {
				// A partner with no matching note is an error rather than an empty result.
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00185", new Exception("Parceiro não tem histórico de consumo!"));
			}
		} finally {
			// The result set is closed even when the error above is thrown.
			JdbcUtils.closeResultSet(rsUltimaNota);
		}
		return infoUltNota;
	}

	/**
	 * Builds the product elements from the partner's last negotiated note: finds that note, lists
	 * its items, and adds one element per item to the products element.
	 */
	private void montaProdutosUltimaNegociacao(JdbcWrapper jdbcWrapper, ParametrosHistoricoConsumo paramHistCon)
			throws Exception {
		BigDecimal parcUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getCodParc();
		NativeSql queUltNota = null;
		NativeSql queMediaDiasCompra = null;
		NativeSql queQtdeMediaProduto = null;
		NativeSql queHistorico = null;
		try {
			queHistorico = new NativeSql(jdbcWrapper);
			queHistorico.appendSql(
					" SELECT TGFPRO.CODPROD,TGFPRO.DESCRPROD,TGFPRO.CODVOL,TGFPRO.DECQTD,TGFPRO.DECVLR,TGFPRO.USOPROD,TGFPRO.CODMOEDA AS CODMOEDAX,TGFITE.QTDNEG AS QTDPRODUTO, "
							+ "TGFPRO.AGRUPMIN,TGFITE.controle,TGFPRO.TIPLANCNOTA,TGFPRO.MARCA, TGFPRO.COMPLDESC, TGFPRO.CORFONTCONSPRECO, TGFPRO.CORFUNDOCONSPRECO,"
							+ "TGFCAB.DTNEG,TGFCAB.CODPARC,TGFPRO.ORDEMMEDIDA,TGFPRO.TIPCONTEST ");
			queHistorico.appendSql(resolverCamposCadastro(paramHistCon.configuracao, "TGFPRO"));
			queHistorico.appendSql(" FROM TGFCAB, TGFITE, TGFPRO ");

			queHistorico.appendSql(
					" WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD AND TGFCAB.NUNOTA = :NUNOTA ");
			// Inactive products are kept only when they point to a substitute product.
			queHistorico.appendSql(" AND (TGFPRO.ATIVO = 'S' OR TGFPRO.CODPRODSUBST > 0) ");

			// With this parameter on, items whose USOPROD is 'D' or that do not update stock are
			// left out.
			if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
				queHistorico.appendSql(" AND (TGFITE.USOPROD <> 'D' AND TGFITE.ATUALESTOQUE <> 0) ");
			}
			// The last note is fetched first because its NUNOTA is bound into the item query
			// below.
			queUltNota = getSqlUtimaNota(jdbcWrapper, false, paramHistCon.filtroUltNeg);
			InfoUltNota infoUltNota = getUtimaNota(queUltNota, paramHistCon.codParcHistConsumo);

			queHistorico.setNamedParameter("NUNOTA", infoUltNota.ultNuNota);
			String fromHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getFirst().toString();
			String whereHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getSecond().toString();
			queMediaDiasCompra = getSqlMediaEmDiasParaCompraDoProd(jdbcWrapper, fromHistConsumo, whereHistConsumo);
			queQtdeMediaProduto = getSqlQtdeMediaPorProduto(jdbcWrapper, fromHistConsumo, whereHistConsumo);

			ResultSet rs = queHistorico.executeQuery();
			MontaValoresProdutoParam param = new MontaValoresProdutoParam();
			while (rs.next()) {
				// Gerado elemento produto ~ CHILD do ELEMENT [PRODUTOS]
				Element produto = buildProductHistElem(rs, paramHistCon, queQtdeMediaProduto, queMediaDiasCompra,
						infoUltNota);
				// Rows for which no element is built are skipped and never added.
				if (produto == null) {
					continue;
				}
				param.rs = rs;
				param.configConsulta = paramHistCon.configuracao;
				param.produto = produto;
				param.parceiroUsuarioLogado = parcUsuLogado;
				param.nuNota = paramHistCon.nuNota;
				montaValoresProduto(param);
				paramHistCon.produtos.addContent(produto);
			}
		} finally {
			NativeSql.releaseResources(queUltNota);
			NativeSql.releaseResources(queQtdeMediaProduto);
			NativeSql.releaseResources(queMediaDiasCompra);
			NativeSql.releaseResources(queHistorico);
		}
	}

	/**
	 * Appends to the given buffer the subquery grouping the partner's note items by product and
	 * CONTROLE, with the quantity set by qtdeAserUsada and the number of distinct notes.
	 */
	private void getConsultaItemNota(JdbcWrapper jdbc, ParametrosHistoricoConsumo paramHistCons, StringBuffer query)
			throws Exception {
		query.append(" SELECT ");
		query.append("     TGFITE.CODPROD, ");
		query.append("     TGFITE.CONTROLE, ");
		query.append("     TGFCAB.CODPARC, ");
		// Cases 0 and 1 fetch no quantity and only count distinct notes; cases 2 to 5 aggregate
		// QTDNEG as sum, rounded average, maximum or minimum. Any other value leaves the select
		// list ending in a comma and the SQL invalid.
		switch (paramHistCons.qtdeAserUsada) {
		case 0:
			query.append(" 0 AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 1:
			query.append(" 0 AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 2: // SOMA
			query.append(" SUM(TGFITE.QTDNEG) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 3: // MEDIA
			query.append(" ROUND(AVG(TGFITE.QTDNEG), 0) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 4: // MAIOR
			query.append(" MAX(TGFITE.QTDNEG) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 5: // MENOR
			query.append(" MIN(TGFITE.QTDNEG) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		}
		query.append(" FROM ");
		query.append("      TGFITE ");
		query.append("      INNER JOIN TGFCAB ON TGFCAB.NUNOTA = TGFITE.NUNOTA ");
		// The filter pair's first value is added as extra FROM text and its second as extra WHERE
		// text, so the second has to begin with its own AND.
		query.append(paramHistCons.filtroPadraoHistoricoConsumo.getFirst().toString());
		query.append(" WHERE ");
		query.append("      TGFCAB.CODPARC = :CODPARC ");
		query.append(paramHistCons.filtroPadraoHistoricoConsumo.getSecond().toString());
		// Grouping by CODPARC as well lets the outer query read X.CODPARC from each group.
		query.append(" GROUP BY ");
		query.append("     TGFITE.CODPROD, ");
		query.append("     TGFITE.CONTROLE, ");
		query.append("     TGFCAB.CODPARC ");
	}

	/**
	 * Builds the consumption-history product list for the partner, with optional paging, and fails
	 * when the partner has no history at all.
	 */
	@SuppressWarnings("rawtypes")
	private void montaProdutosHistoricoConsumo(JdbcWrapper jdbcWrapper, ParametrosHistoricoConsumo paramHistCon)
			throws Exception {
		// Product columns read from TGFPRO for the outer history query.
		Collection<String> camposProduto = new ArrayList<String>();
		camposProduto.add("CODPROD");
		camposProduto.add("DESCRPROD");
		camposProduto.add("CODVOL");
		camposProduto.add("DECQTD");
		camposProduto.add("DECVLR");
		camposProduto.add("USOPROD");
		camposProduto.add("AGRUPMIN");
		camposProduto.add("TIPLANCNOTA");
		camposProduto.add("CORFONTCONSPRECO");
		camposProduto.add("MARCA");
		camposProduto.add("COMPLDESC");
		camposProduto.add("CORFUNDOCONSPRECO");
		camposProduto.add("DESCMAX");
		camposProduto.add("ORDEMMEDIDA");
		camposProduto.add("TIPCONTEST");

		StringBuffer query = new StringBuffer();

		query.append(" SELECT ");
		query.append("     X.CONTROLE,");
		query.append("     X.QTDPRODUTO,");
		query.append("     X.CODPARC,");
		query.append("     X.QTDNOTAS,");

		// Each listed field is written with a trailing comma; the CODMOEDAX column after the loop
		// closes the list. The same list goes to resolverCamposCadastro, likely so cadastre fields
		// are not selected twice.
		for (String campo : camposProduto) {
			query.append("     TGFPRO.").append(campo).append(",");
		}
		query.append(" \t   TGFPRO.CODMOEDA AS CODMOEDAX");
		query.append(resolverCamposCadastro(paramHistCon.configuracao, "TGFPRO", camposProduto));
		query.append(" FROM ");
		query.append("     ( ");
		getConsultaItemNota(jdbcWrapper, paramHistCon, query);
		query.append("     ) X ");
		query.append("     INNER JOIN TGFPRO ON TGFPRO.CODPROD = X.CODPROD");

		query.append(" WHERE ");
		query.append("     (TGFPRO.ATIVO = 'S' OR TGFPRO.CODPRODSUBST > 0) ");

		PageLoaderUtil.Pagination pagination = paramHistCon.pagination;
		if (pagination != null) {
			// Dialect 0 takes the Oracle branch, which needs an explicit ORDER BY before the
			// pagination is injected so that pages come back in a stable order; the other branch
			// passes alias X and CODPROD so the injector builds its own ordering.
			if (jdbcWrapper.getDialect() == 0) {
				query.append(" ORDER BY CODPROD ");
				pagination.injectPaginationOrcl(query);
			} else {
				pagination.injectPaginationMSSql(query, "X", "CODPROD");
			}
		}

		BigDecimal parcUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getCodParc();
		paramHistCon.parcUsuLogado = parcUsuLogado;

		HashSet<String> produtosAdicionados = new HashSet<String>();

		NativeSql queUltNota = null;
		NativeSql queMediaDiasCompra = null;
		NativeSql queQtdeMediaProduto = null;
		NativeSql queHistorico = null;
		try {

			queHistorico = new NativeSql(jdbcWrapper);
			queHistorico.appendSql(query.toString());

			queHistorico.setNamedParameter("CODPARC", paramHistCon.codParcHistConsumo);

			// A single period date takes priority; DTINI and DTFIM are bound only when both are
			// set. The matching placeholders must exist in the filter pair's where text.
			if (paramHistCon.dtNegPeriodo != null) {
				queHistorico.setNamedParameter("DTNEG", paramHistCon.dtNegPeriodo);
			} else if ((paramHistCon.dtIni != null) && (paramHistCon.dtFim != null)) {
				queHistorico.setNamedParameter("DTINI", paramHistCon.dtIni);
				queHistorico.setNamedParameter("DTFIM", paramHistCon.dtFim);
			}

			String fromHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getFirst().toString();
			String whereHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getSecond().toString();
			int count = 0;
			MontaValoresProdutoParam param = new MontaValoresProdutoParam();
			ResultSet rs = queHistorico.executeQuery();
			while (rs.next()) {
				// Every fetched row is counted, including duplicates and rows that later produce
				// no element, because the next-page test compares raw rows against the page size.
				count++;
				// A product can return in more than one row when the same CODPROD and CONTROLE
				// meet different TGFCAB.CODPARC groups; the key joins both values, e.g.
				// "105:LOTE1", and only its first row is turned into an element.
				String key = rs.getBigDecimal("CODPROD") + ":" + rs.getString("CONTROLE");

				if (produtosAdicionados.contains(key)) {
					continue;
				}
				produtosAdicionados.add(key);

				// The parameter object is reused across rows, so the last value is cleared here to
				// keep a product without triage from inheriting the previous product's value.
				param.ultValorHistConsumo = null;
				InfoUltNota infoUltNota = null;
				// BUSCAR ULTIMO VALOR DE NOTA DA TRIAGEM
				if (paramHistCon.usaTriagem) {
					// This lookup runs once per distinct product and filters by its own CODPROD
					// and trimmed CONTROLE, so each product gets its own last triage value.
					queUltNota = getSqlUtimaNota(jdbcWrapper, true, paramHistCon.filtroUltNeg);
					infoUltNota = getUtimaNota(queUltNota, paramHistCon.codParcHistConsumo, rs.getBigDecimal("CODPROD"),
							ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));
					param.ultValorHistConsumo = infoUltNota.ultValor;
				}

				// These statements are rebuilt on every row, and only the last ones built are
				// released in the finally block.
				queMediaDiasCompra = getSqlMediaEmDiasParaCompraDoProd(jdbcWrapper, fromHistConsumo, whereHistConsumo);
				queQtdeMediaProduto = getSqlQtdeMediaPorProduto(jdbcWrapper, fromHistConsumo, whereHistConsumo);

				Element produto = buildProductHistElem(rs, paramHistCon, queQtdeMediaProduto, queMediaDiasCompra,
						infoUltNota);
				if (produto == null) {
					continue;
				}
				param.rs = rs;
				param.configConsulta = paramHistCon.configuracao;
				param.produto = produto;
				param.parceiroUsuarioLogado = paramHistCon.parcUsuLogado;
				param.nuNota = paramHistCon.nuNota;
				montaValoresProduto(param);

				paramHistCon.produtos.addContent(produto);
			}
			if (pagination != null) {
				// A full page (count equal to or above the page size) is taken to mean more rows
				// may exist; a shorter page ends paging.
				pagination.setNextPage(count >= pagination.getPageSize());
			}
		} finally {
			// Release runs even when a query or element build throws, so the statements do not
			// stay open on the shared connection.
			NativeSql.releaseResources(queUltNota);
			NativeSql.releaseResources(queMediaDiasCompra);
			NativeSql.releaseResources(queQtdeMediaProduto);
			NativeSql.releaseResources(queHistorico);
		}

		// The error is raised only when nothing was added and this is not a later page of a paged
		// request, so an empty last page during paging does not fail the call.
		if (produtosAdicionados.isEmpty() && ((pagination == null) || !pagination.isPaging())) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "COM_E00186",
					new Exception("Parceiro não tem histórico de consumo!")));
		}
	}

	/**
	 * Copies each font attribute present in the source element into the column element as a child;
	 * missing ones are left out.
	 */
	private void addDetalhesFonte(Element fonteElem, Element colunaElem) throws Exception {
		String type = XMLUtils.getContentChildAsString(fonteElem, "TYPE");
		String fontWeight = XMLUtils.getAttributeAsString(fonteElem, "FONTWEIGHT");
		String fontFamily = XMLUtils.getAttributeAsString(fonteElem, "FONTFAMILY");
		String fontSize = XMLUtils.getAttributeAsString(fonteElem, "FONTSIZE");
		String color = XMLUtils.getAttributeAsString(fonteElem, "COR");
		String textDecoration = XMLUtils.getAttributeAsString(fonteElem, "TEXTDECORATION");
		String fontStyle = XMLUtils.getAttributeAsString(fonteElem, "FONTSTYLE");
		String somenteValor = XMLUtils.getAttributeAsString(fonteElem, "SOMENTEVALOR");

		if (fontWeight != null) {
			XMLUtils.addContentElement(colunaElem, "FONTWEIGHT", fontWeight);
		}
		if (fontFamily != null) {
			XMLUtils.addContentElement(colunaElem, "FONTFAMILY", fontFamily);
		}
		if (fontSize != null) {
			XMLUtils.addContentElement(colunaElem, "FONTSIZE", fontSize);
		}
		if (color != null) {
			XMLUtils.addContentElement(colunaElem, "COR", color);
		}
		if (textDecoration != null) {
			XMLUtils.addContentElement(colunaElem, "TEXTDECORATION", textDecoration);
		}
		if (fontStyle != null) {
			XMLUtils.addContentElement(colunaElem, "FONTSTYLE", fontStyle);
		}
		if (type != null) {
			XMLUtils.addContentElement(colunaElem, "TYPE", type);
		}
		if (somenteValor != null) {
			XMLUtils.addContentElement(colunaElem, "SOMENTEVALOR", somenteValor);
		}
	}

	/**
	 * Returns the custom panel whose ID matches, with CODMODULO and NOMECLASSE defaulting to an
	 * empty string; returns null when no info element matches.
	 */
	private PainelPersonalizadoInfo getInfoPainelPersonalizado(String idPainel, String resourceID,
			BigDecimal codUsuLogado) throws Exception {

		PainelPersonalizadoInfo info = null;
		Element config = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, false);

		Element outrasInfoElement = config.getChild("outrasInfo");

		@SuppressWarnings("unchecked")
		Collection<Element> infoChildren = outrasInfoElement.getChildren("info");

		for (Element infoElement : infoChildren) {
			if (idPainel.equals(XMLUtils.getAttributeAsString(infoElement, "ID"))) {
				info = new PainelPersonalizadoInfo(XMLUtils.getAttributeAsString(infoElement, "TEXTO"),
						XMLUtils.getContentAsString(infoElement),
						XMLUtils.getAttributeAsString(infoElement, "CODMODULO") != null
								? XMLUtils.getAttributeAsString(infoElement, "CODMODULO")
								: "",
						XMLUtils.getAttributeAsString(infoElement, "NOMECLASSE") != null
								? XMLUtils.getAttributeAsString(infoElement, "NOMECLASSE")
								: "");
				break;
			}
		}
		return info;
	}

	/**
	 * Returns the TIPOCOMP of the matching panel, an empty string when it is missing, or null when
	 * no panel matches.
	 */
	private String getTipoComp(String idPainel, String resourceID, BigDecimal codUsuLogado) throws Exception {

		String info = null;
		Element config = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, false);

		Element outrasInfoElement = config.getChild("outrasInfo");

		@SuppressWarnings("unchecked")
		Collection<Element> infoChildren = outrasInfoElement.getChildren("info");

		for (Element infoElement : infoChildren) {
			if (idPainel.equals(XMLUtils.getAttributeAsString(infoElement, "ID"))) {
				info = XMLUtils.getAttributeAsString(infoElement, "TIPOCOMP") != null
						? XMLUtils.getAttributeAsString(infoElement, "TIPOCOMP")
						: "";
				break;
			}
		}
		return info;
	}

	/**
	 * Turns a field label into a column-style name: spaces become underscores, accents are
	 * replaced, punctuation is removed and the result is upper-cased.
	 */
	private String buildNomeCampo(String nomeCampo) {
		return StringUtils
				.removePontuacao(
						StringUtils.replaceAccentuatedChars(StringUtils.replaceString(nomeCampo, " ", "_")))
				.toUpperCase();
	}

	public void getRetornaGradeProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROD");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "NUNOTA");

			// The movement type is stored in the session only for a nonzero note; a missing NUNOTA
			// reads as zero and skips the lookup.
			if (nuNota.compareTo(BigDecimal.ZERO) != 0) {
				JapeSession.putProperty("mgecom.central.notas.tipmov",
						NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", new Object[] { nuNota }));
			}

			ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(codProd);
			ctx.getBodyElement().addContent(grade.asXML());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			// The session is closed on every path, including after the exception is rethrown.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo usado para carregar o layout salvo do painel de consulta de produto.
	 * Usa a configuracao do usuario logado e, se nao existir, a configuracao padrao (usuario 0).
	 * 
	 * @throws MGEModelException
	 */
	public void getLayoutPaineis(ServiceContext ctx) throws MGEModelException {
		// The handle stays null if open() throws, so the finally block closes whatever was opened
		// and nothing more.
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();
			Element configXML = requestBody.getChild("config");
			String chave = XMLUtils.getAttributeAsString(configXML, "chave");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"ConfiguracaoRecurso", new Object[] { chave, "T", userID });
				// CONFIG is read as a char array and parsed as XML; the root is detached so it can
				// be attached to the response body, since a JDOM element cannot have two parents.
				Document doc = XMLUtils
						.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
				Element root = doc.detachRootElement();
				ctx.getBodyElement().addContent(root);
			} catch (Exception e) {
				// Only a missing record (PersistenceException or FinderException) triggers the
				// fallback to the default layout of user 0; any other failure of the first lookup
				// is swallowed here and the body is left empty.
				if ((e instanceof PersistenceException) || (e instanceof FinderException)) {
					// The key is (chave, "T", userID); only the user part changes for the fallback
					// lookup.
					userID = BigDecimal.ZERO;
					try {
						DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
								"ConfiguracaoRecurso", new Object[] { chave, "T", userID });
						Document doc = XMLUtils
								.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
						Element root = doc.detachRootElement();
						ctx.getBodyElement().addContent(root);
					} catch (PersistenceException ignored) {
					} catch (FinderException ignored) {
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void gerarNuNotaFake(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject json = new JsonObject();

			// The fake number is the logged user's id negated, e.g. user 42 gives -42, so it
			// cannot collide with a positive real note number and each user gets a distinct one.
			BigDecimal nuNotaFake = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// User 0 would give -0, so 99999 is used instead, giving -99999; only intValue() is
			// compared, so a fractional id below 1 also falls here.
			if ((nuNotaFake.intValue() == 0)) {
				nuNotaFake = new BigDecimal(99999);
			}
			json.addProperty("nuNotaFake", nuNotaFake.negate());

			ctx.setJsonResponse(json);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00725", new MGEModelException(e));
		}
	}

	public void addVariosProdutosNoCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The empty JSON response is set before the helper runs so the helper has an object to
			// fill; if the helper throws, the error is registered and rethrown as
			// MGEModelException.
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			// The helper gets this bean so it can call back into it while the session opened above
			// is still active.
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addVariosProdutosNoCarrinho(ctx);

		} catch (Throwable e) {
			// Each entry point registers its failures under its own error code, so the code
			// identifies which cart operation failed.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00726", new MGEModelException(e));
		} finally {
			// The session is closed even on failure, so the helper's work never outlives this
			// call.
			JapeSession.close(hnd);
		}
	}

	public void onEditEndCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.onEditEnd(ctx);

		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00727", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutosNoCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutosNoCarrinho(ctx);

		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00728", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void validateBeforeAddProdutosNoCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.validateBeforeAddProdutosNoCarrinho(ctx);

		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00729", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutoHandlerEstoque(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerEstoque(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00730", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutoHandlerProdAlt(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerProdAlt(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00731", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void addProdutoHandlerVendaCasada(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerVendaCasada(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00732", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutoHandlerPreco(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerPreco(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00733", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}
}
