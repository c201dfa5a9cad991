package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.ConsultaProdutosHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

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

		public CampoAdicionalPreco(String description) {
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

		public LocalPromocao(BigDecimal codLocal, String descrLocal) {
			this.codLocal = codLocal;
			this.descrLocal = descrLocal;
		}

		public String getCodLocalAsString() {
			return codLocal != null ? codLocal.toString() : "";
		}

		public String getDescrLocal() {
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

}
