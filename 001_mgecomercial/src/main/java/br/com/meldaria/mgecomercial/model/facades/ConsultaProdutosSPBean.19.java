package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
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
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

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
			empresas.add(codEmp);
		}

		public void addLocal(BigDecimal codLocal) {
			locais.add(codLocal);
		}
	}

	private class Preco {
		BigDecimal id;
		BigDecimal multiplicador;
		BigDecimal tabEspecifica;
		String descrTabEspecifica;
		String descricao;
		BigDecimal codTabPreco; // Tabela de preço associada ao tipo de
								// negociacao.
		boolean mostrarPromo;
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

	private static class InfoEstoque {
		private Estoque estoque;
		private Map<BigDecimal, ColunaEstoque> produtos = new HashMap<BigDecimal, ConsultaProdutosSPBean.ColunaEstoque>();
	}

	private static class ColunaEstoque {
		private BigDecimal casasDecimais;
		private Element el;
	}

	private static class LocalPromocao {
		private BigDecimal codLocal;
		private String descrLocal;

		public LocalPromocao(BigDecimal codLocal, String descrLocal) {
			this.codLocal = codLocal;
			this.descrLocal = descrLocal;
		}

		public String getCodLocalAsString() {
			// Null values become empty strings, so they can be added directly as XML content.
			return codLocal != null ? codLocal.toString() : "";
		}

		public String getDescrLocal() {
			return descrLocal != null ? descrLocal : "";
		}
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

}
