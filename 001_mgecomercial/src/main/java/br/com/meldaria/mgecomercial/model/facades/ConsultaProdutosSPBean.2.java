package br.com.meldaria.mgecomercial.model.facades;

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
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import javax.ejb.SessionBean;

import org.jdom.Attribute;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	private static Pattern patternOnlyNumbers = Pattern.compile("[0-9]+");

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

									for (Element fieldElem : configBuscaAvancada.getChildren()) {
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

}
