/*
 * Builds the XML "produto" answer that lists the prices of one product for a quick-sale price
 * query. consultaDetalhesPreco reads the "criterio" element of the request and, when a quick-sale
 * header number is given, loads that header to take partner, company, operation type and
 * negotiation date. For each configured price entry it then chooses a table code, resolves the
 * table number valid on the effective date, and fetches the table price. It may apply dynamic
 * pricing, the currency rate, the promotion and the tax calculation before writing child elements.
 * Private helpers run native queries for product, alternative unit, table code and location data.
 * getCodTab and getLocalPromocao cache their results as JapeSession properties, and a map local to
 * the call caches currency rates. Volumes, stock locations and the currency name are appended at
 * the end when the request or the product calls for them.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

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
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Holds only static methods, so all working state lives in locals, in the JapeSession properties
 * used as caches and in the JdbcWrapper the caller passes in.
 */
public class ConsultaDetalhesPrecoHelper {

	/**
	 * Needs a "criterio" child with a CODPROD attribute, plus RESOURCEID whenever a promotion is
	 * found. Returns "produto" with a "precos" child, optionally "volumes" and "locais", and a
	 * nomeDaMoeda attribute. It throws when a price entry has no table number valid on the
	 * effective date.
	 */
	public static Element consultaDetalhesPreco(ServiceContext ctx, JdbcWrapper jdbcWrapper) throws Exception {
		Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
		// The optional precoInformado element carries a description and a value. When the
		// description equals a price entry's descricao, the value replaces that entry's table
		// price once taxes are being shown.
		final Element precoInformadoElem = criterio.getChild("precoInformado");

		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		String descrPrecoInformado = null;
		BigDecimal precoInformado = null;
		if (precoInformadoElem != null) {
			descrPrecoInformado = XMLUtils.getAttributeAsString(precoInformadoElem, "descricao");
			precoInformado = XMLUtils.getAttributeAsBigDecimal(precoInformadoElem, "valor");
		}

		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
		BigDecimal nuTabCtx = XMLUtils.getAttributeAsBigDecimal(criterio, "NUTAB");

		BigDecimal nuCvr = XMLUtils.getAttributeAsBigDecimal(criterio, "NUCVR");

		BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "CODLOCAL");

		// CODPARC and CODEMP fall back to zero when absent, while NUTAB, NUCVR, CODLOCAL and
		// QTDNEG stay null.
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "CODPARC");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "CODEMP");

		BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "QTDNEG");

		String controle = XMLUtils.getAttributeAsString(criterio, "CONTROLE");
		String codVol = XMLUtils.getAttributeAsString(criterio, "CODVOL");
		// The promotion lookup uses CODVOLUND and falls back to CODVOL when CODVOLUND is empty.
		// The alternative-unit factors below come from CODVOL.
		String codVolUnd = StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(criterio, "CODVOLUND")) ? XMLUtils.getAttributeAsString(criterio, "CODVOLUND") : codVol;

		boolean mandarVolumes = XMLUtils.getAttributeAsBoolean(criterio, "MANDARVOLUMES");
		boolean mandarLocais = XMLUtils.getAttributeAsBoolean(criterio, "MANDARLOCAIS");

		boolean usaControlePreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
		// Movement type "P" is used when no header is given, or when the header has no TIPMOV.
		String tipMov = "P";
		BigDecimal codTipOper = null;
		BigDecimal codProj = null;
		DynamicVO notaVO = null;
		DynamicVO topVO = null;
		DynamicVO tpvVO = null;
		// With a header number, partner, company, operation type and movement type come from the
		// header and override the values in the request. The header row is expected to exist.
		if (!BigDecimalUtil.isEmpty(nuCvr)) {
			notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", nuCvr);
			topVO = notaVO.asDymamicVO("TipoOperacao");
			tpvVO = notaVO.asDymamicVO("TipoNegociacao");
			tipMov = notaVO.asString("TIPMOV") != null ? notaVO.asString("TIPMOV") : "P";
			codParc = notaVO.asBigDecimal("CODPARC");
			codEmp = notaVO.asBigDecimal("CODEMP");
			codTipOper = notaVO.asBigDecimal("CODTIPOPER");
		}
		// The effective date is the header's negotiation date, or the current time otherwise. It
		// drives the table-number resolution, the table-zero price, the promotion search and the
		// location query.
		Timestamp dataVigor = notaVO != null && notaVO.asTimestamp("DTNEG") != null ? notaVO.asTimestamp("DTNEG") : TimeUtils.getNow();
		// Both flags need the global setting and a header whose CODTIPOPER is set, so a request
		// without NUCVR never gets a dynamic price or tax values.
		boolean calcularPrecoDinamico = CalculoPrecoDinamico.isCalcularPrecoDinamico() && isCalcularPrecoDinamicoImpostos(notaVO);
		boolean mostrarImpostosNaConsultaDeProdutos = CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos() && isCalcularPrecoDinamicoImpostos(notaVO);
		// The tax flags below all depend on taxes being shown. SOMARIPI and SOMASUBST on the
		// operation decide which tax amounts are added into VALORCOMIMPOSTOS.
		boolean calcularDescontoSemImpostos = mostrarImpostosNaConsultaDeProdutos && CalculoPrecoDinamico.isCalcularDescontoSemImpostos();
		boolean somarIpi = mostrarImpostosNaConsultaDeProdutos && topVO != null && topVO.asBoolean("SOMARIPI");
		boolean somarSt = mostrarImpostosNaConsultaDeProdutos && topVO != null && topVO.asBoolean("SOMASUBST");
		// CODPROD must match a product row, because prodVO is dereferenced right after.
		DynamicVO prodVO = getProdutoVO(jdbcWrapper, codProd);
		BigDecimal codMoeda = prodVO.asBigDecimalOrZero("CODMOEDA");

		// With price-by-control enabled and a location given, a missing control becomes a single
		// space, and that space is passed to every later lookup that takes the control.
		if (codLocal != null && usaControlePreco && controle == null) {
			controle = " ";
		}

		String divMultVolumeAlt = null;
		BigDecimal qtdVolumeAlt = null;
		BigDecimal multVolumeAlt = null;
		// The alternative-unit factors load only when CODVOL is given. When no row matches they
		// stay null, and the unit conversion then only applies the entry multiplier.
		if (codVol != null) {
			DynamicVO volumeAlternativoVO = getVolumeAlternativoVO(jdbcWrapper, codProd, codVol, controle);
			if (volumeAlternativoVO != null) {
				divMultVolumeAlt = volumeAlternativoVO.asString("DIVIDEMULTIPLICA");
				qtdVolumeAlt = volumeAlternativoVO.asBigDecimal("QUANTIDADE");
				multVolumeAlt = volumeAlternativoVO.asBigDecimal("MULTIPVLR");
			}
		}

		Element precosElem = new Element("precos");
		// Each map entry produces one "preco" element, in the map's iteration order.
		Map<BigDecimal, Preco> precos = getConfigPrecos();
		if (precos != null) {
			// agora is passed as the date to the promotion value helpers.
			Timestamp agora = new Timestamp(TimeUtils.getToday());
			Map<String, BigDecimal> tabelasPrecoDaTopPorTipo = null;
			boolean ehServico = false;

			// When the operation type defines its own price tables, they are read per type key.
			// Services (USOPROD "S") use key "S" and other products use "P", with "A" as the
			// fallback in the loop. codProj is always null here.
			if (codTipOper != null && PrecificadorTopHelper.topTemTabelaDePreco(codTipOper)) {
				tabelasPrecoDaTopPorTipo = PrecificadorTopHelper.getTabelasPrecoPorTipo(codTipOper, codEmp, codProj);
				ehServico = "S".equals(prodVO.asString("USOPROD"));
			}
			// Shared across iterations, so the currency rate is queried at most once per currency
			// code in a call.
			HashMap<String, BigDecimal> cache = new HashMap<String, BigDecimal>();
			CalculoPrecoDinamico calcPrecoDinamico = null;

			for (Map.Entry<BigDecimal, Preco> entry : precos.entrySet()) {
				Preco preco = entry.getValue();
				Element precoElem = new Element("preco");

				XMLUtils.addContentElement(precoElem, "DESCRICAO", preco.descricao);

				BigDecimal nuTab = null;
				BigDecimal codTab = null;
				BigDecimal codTabPrecificacaoPorTop = null;

				if (tabelasPrecoDaTopPorTipo != null) {
					codTabPrecificacaoPorTop = tabelasPrecoDaTopPorTipo.get(ehServico ? "S" : "P");
					if (codTabPrecificacaoPorTop == null) {
						codTabPrecificacaoPorTop = tabelasPrecoDaTopPorTipo.get("A");
					}
				}

				// Table choice order: the operation's table, unless the entry names a specific
				// table number; then the entry's explicit table code; then the code of its
				// specific table number; then zero when the request has no NUTAB; then the code of
				// the request NUTAB. Example: the default entry, no operation tables and NUTAB 15
				// give the CODTAB of TGFTAB row 15.
				if (preco.tabEspecifica == null && codTabPrecificacaoPorTop != null) {
					codTab = codTabPrecificacaoPorTop;
				} else if (preco.codTabPreco != null) {
					codTab = preco.codTabPreco;
				} else if (preco.tabEspecifica != null) {
					codTab = getCodTab(preco.tabEspecifica);
				} else if (BigDecimalUtil.isEmpty(nuTabCtx)) {
					// Sem tabela informada: usa a tabela zero
					codTab = BigDecimal.ZERO;
				} else {
					codTab = getCodTab(nuTabCtx);
				}

				// A null result means no table is valid on the effective date, which leads to the
				// exception in the else branch.
				nuTab = ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab);

				BigDecimal precoTab = null;
				String nomeTab = null;
				BigDecimal valorIpi = BigDecimal.ZERO;
				BigDecimal valorIcmsSt = BigDecimal.ZERO;
				if (nuTab != null) {
					// Table code zero has its own price lookup, whose sale value is used. Any
					// other code is priced through the resolved table number and today's date.
					if (codTab.intValue() == 0) {
						precoTab = ComercialUtils.obtemPrecoTabelaZero(codProd, codLocal, dataVigor, controle).getValorVenda();
					} else {
						precoTab = ComercialUtils.obtemPreco3(nuTab, codProd, codLocal, new Timestamp(TimeUtils.getToday()), controle);
					}

					// The dynamic price is computed for one unit, with the requested quantity
					// (zero when absent) as the dynamic quantity. It is then rounded to the
					// product's DECVLR decimals, or 2 when DECVLR is null.
					if (calcularPrecoDinamico) {
						// Created lazily and reused by every entry and by the tax step below.
						if (calcPrecoDinamico == null) {
							calcPrecoDinamico = new CalculoPrecoDinamico();
						}

						CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
						param.setCodProd(codProd);
						param.setControle(controle);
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
						int decVlr = prodVO != null && prodVO.asBigDecimal("DECVLR") != null ? prodVO.asInt("DECVLR") : 2;
						precoTab = BigDecimalUtil.getRounded(precoTab, decVlr);
					}

					// The currency rate is applied after dynamic pricing and before promotion and
					// taxes, so every value written below is already converted.
					precoTab = aplicarCotacaoMoeda(codMoeda, precoTab, notaVO, cache);
					DynamicVO tabPrecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
					nomeTab = tabPrecoVO.asString("NomeTabelasPreco.NOMETAB");

					// The promotion search runs with the effective date, the chosen table, the
					// unit volume code and the negotiation type. Partner, company and seller come
					// from the header only when a header exists.
					ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
					params.setData(dataVigor);
					params.setCodProd(codProd);
					params.setCodTab(codTab);
					params.setCodLocal(codLocal);
					params.setCodVol(codVolUnd);
					params.setConsultaProdutos(true);
					params.setFinalidade(1);
					params.setControle(controle);
					params.setPermiteEmpresaDoUsuario(false);
					params.setTpvVO(tpvVO);
					params.setQtdNeg(qtdNeg);

					if (notaVO != null) {
						params.setCodParc(notaVO.asBigDecimalOrZero("CODPARC"));
					}
					if (notaVO != null) {
						params.setCodEmp(notaVO.asBigDecimalOrZero("CODEMP"));
					}
					if (notaVO != null) {
						params.setCodVend(notaVO.asBigDecimalOrZero("CODVEND"));
					}

					ComercialUtils.DescontoPromocao descPromo = ComercialUtils.getPercentualPromocao(params);

					// The tax step converts the (possibly informed) price to the requested unit
					// and derives the promotional discount amount. It then asks the calculator for
					// IPI and ICMS-ST on one unit with that discount.
					if (mostrarImpostosNaConsultaDeProdutos) {
						if (calcPrecoDinamico == null) {
							calcPrecoDinamico = new CalculoPrecoDinamico();
						}
						// The replaced precoTab also feeds PRECOBASE, VALOR and PRECOPROMO below,
						// not only the tax calculation.
						if (precoInformadoElem != null && descrPrecoInformado != null && descrPrecoInformado.equals(preco.descricao)) {
							precoTab = BigDecimalUtil.getValueOrZero(precoInformado);
						}

						BigDecimal vlrTotUnit = convertePrecoTabEmUnidadeAlternativa(preco, divMultVolumeAlt, qtdVolumeAlt, multVolumeAlt, precoTab, descPromo);
						BigDecimal vlrDescPromocional = getVlrDescPromocional(vlrTotUnit, codProd, agora, descPromo);
						CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
						param.setCodProd(codProd);
						param.setQtdNeg(BigDecimal.ONE);
						param.setVlrTot(vlrTotUnit);
						param.setVlrUnit(vlrTotUnit);
						param.setVlrDesc(vlrDescPromocional);
						param.setCodParc(codParc);
						param.setCodEmp(codEmp);
						param.setCodTab(codTab);
						param.setCodLocalOrig(codLocal);

						// Set on the session before calcularImpostos so that the tax calculation
						// rounds as in a product query. The property is left set afterwards.
						JapeSession.putProperty("habilita.arredondamento.imposto.consulta.prod", true);
						CalculoPrecoDinamico.CalculoPrecoDinamicoResult calcPrecoResult = calcPrecoDinamico.calcularImpostos(param);

						valorIpi = BigDecimalUtil.getValueOrZero(calcPrecoResult.getVlrIpi());
						valorIcmsSt = BigDecimalUtil.getValueOrZero(calcPrecoResult.getVlrIcmsSt());
					}

					// NUNICOPROM is zero when no promotion applies.
					XMLUtils.addContentElement(precoElem, "NUNICOPROM", BigDecimalUtil.getValueOrZero(descPromo.getNuPromocao()));
					XMLUtils.addContentElement(precoElem, "NUTAB", nuTab);
					XMLUtils.addContentElement(precoElem, "CODTAB", codTab);
					XMLUtils.addContentElement(precoElem, "NOMETAB", nomeTab);

					// When the price lookup yields null, only the table identification elements
					// are written for this entry.
					if (precoTab != null) {
						BigDecimal precoMultBase = convertePrecoTabEmUnidadeAlternativa(preco, divMultVolumeAlt, qtdVolumeAlt, multVolumeAlt, precoTab, descPromo);
						XMLUtils.addContentElement(precoElem, "PRECOBASE", precoMultBase);

						BigDecimal valorPreco = precoMultBase;
						XMLUtils.addContentElement(precoElem, "VALOR", valorPreco);

						BigDecimal precoMultBaseComImp = precoMultBase;
						// Promotion base example: base 100, IPI 5 and ST 3 give 108 as the base,
						// or stay at 100 when the discount must be computed without taxes.
						if (!calcularDescontoSemImpostos) {
							precoMultBaseComImp = precoMultBaseComImp.add(valorIpi).add(valorIcmsSt);
						}

						// The promotion colour comes from the logged user's configuration for the
						// RESOURCEID screen, which is required only on this path.
						if (BigDecimalUtil.getValueOrZero(descPromo.getNuPromocao()).compareTo(BigDecimal.ZERO) > 0) {
							Element consultaProdutosEl = ConfigUtils.getConfigAsXML(codUsuLogado, XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID"));
							String corPromocao = null;
							if (consultaProdutosEl != null) {
								corPromocao = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORPROMOCAO"));
							}

							XMLUtils.addContentElement(precoElem, "CORPROMO", corPromocao);
						}

						// vlrPromo is zero when the promotion has neither a value nor a sale
						// value. Example: a 10 percent promotion on a 108 base gives 97.2.
						BigDecimal vlrPromo = BigDecimalUtil.valueOf(getVlrPromocao(precoMultBaseComImp, codProd, agora, descPromo));

						// A promotion of type 2 is a fixed sale value per base unit, so it is
						// converted to the requested unit here. With per-volume discounts enabled
						// and an alternative unit for CODVOLUND, the quantity factor becomes 1,
						// and that change persists for the remaining entries of the loop.
						if (descPromo.getTipo() == 2) {
							if (MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume")) {
								DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVolUnd, controle);
								if (volumeAlternativoVO != null) {
									qtdVolumeAlt = BigDecimal.ONE;
								}
							}
							vlrPromo = convertePrecoTabEmUnidadeAlternativa(preco, divMultVolumeAlt, qtdVolumeAlt, multVolumeAlt, vlrPromo, descPromo);
						}

						XMLUtils.addContentElement(precoElem, "PRECOPROMO", vlrPromo);

						// The promotion location is reported only for sales movements, or when no
						// header exists.
						if ((notaVO == null || ComercialUtils.ehVenda(tipMov)) && descPromo.isAplicaDescontoPorLocal() && !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
							LocalPromocao locPromo = getLocalPromocao(jdbcWrapper, descPromo.getCodLocal());
							if (locPromo != null) {
								XMLUtils.addContentElement(precoElem, "CODLOCALPROMOCAO", locPromo.getCodLocalAsString());
								XMLUtils.addContentElement(precoElem, "DESCRLOCALPROMOCAO", locPromo.getDescrLocal());
							}
						}

						if (mostrarImpostosNaConsultaDeProdutos) {
							BigDecimal valorComImpostos = BigDecimal.ZERO;

							// The total with taxes starts from the promotional value when it is
							// nonzero, otherwise from the base value. Example: promotion 0, value
							// 100, IPI 5 with SOMARIPI and ST 3 without SOMASUBST give 105.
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
				} else {
					// The error is registered and thrown, which aborts the whole response instead
					// of skipping the entry.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00863", new IllegalStateException("Não foi possivel localizar a tabela de preços."));
				}
				precosElem.addContent(precoElem);
			}
		}
		Element produto = new Element("produto");
		produto.addContent(precosElem);

		if (mandarVolumes) {
			mandarVolumes(codProd, produto, jdbcWrapper);
		}
		if (mandarLocais) {
			mandarLocais(prodVO, codEmp, produto, jdbcWrapper, dataVigor);
		}
		// Only products with a positive currency code get the currency name, and an empty string
		// is written when the name is missing.
		if (codMoeda.intValue() > 0) {
			String nomeMoeda = StringUtils.getNullAsEmpty(NativeSql.getString("NOMEMOEDA", "TSIMOE", "CODMOEDA=?", new Object[] { codMoeda }));
			produto.setAttribute("nomeDaMoeda", nomeMoeda);
		}
		return produto;
	}

	/**
	 * True only when a header is given and it has an operation type.
	 */
	private static boolean isCalcularPrecoDinamicoImpostos(DynamicVO cabVRVO) throws Exception {
		boolean calcular = cabVRVO != null;
		calcular = calcular && cabVRVO.getProperty("CODTIPOPER") != null;

		return calcular;
	}

	/**
	 * Reads a single product row with the listed columns and returns null when none matches. The
	 * query resources are released in the finally block even on failure.
	 */
	private static DynamicVO getProdutoVO(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
		NativeSql queTGFPRO = null;
		DynamicVO prodVO = null;
		try {
			String fields = "CODPROD,USOPROD,DECVLR,CODMOEDA,TIPCONTEST,TITCONTEST";
			queTGFPRO = new NativeSql(jdbc);
			queTGFPRO.appendSql("SELECT ");
			queTGFPRO.appendSql(fields);
			queTGFPRO.appendSql(" FROM TGFPRO");
			queTGFPRO.appendSql(" WHERE CODPROD = :CODPROD");
			queTGFPRO.setNamedParameter("CODPROD", codProd);
			Collection<DynamicVO> vos = queTGFPRO.asVOCollection("Produto", fields);
			if (CollectionUtils.isNotEmpty(vos)) {
				prodVO = vos.iterator().next();
			}
		} finally {
			NativeSql.releaseResources(queTGFPRO);
		}
		return prodVO;
	}

	/**
	 * Reads the alternative unit of the product for a volume code. With price-by-control on and a
	 * non-empty control, rows for that control or the blank control both match, ordered so the
	 * specific control sorts first (0 before 1). The first row is returned, or null when none
	 * matches.
	 */
	private static DynamicVO getVolumeAlternativoVO(JdbcWrapper jdbc, BigDecimal codProd, String codVol, String controle) throws Exception {
		NativeSql queTGFVOA = null;
		DynamicVO volumeAlternativoVO = null;
		try {
			String fields = "DIVIDEMULTIPLICA,QUANTIDADE,MULTIPVLR";
			queTGFVOA = new NativeSql(jdbc);
			queTGFVOA.appendSql(" SELECT ");
			queTGFVOA.appendSql(fields);
			queTGFVOA.appendSql(" FROM ");
			queTGFVOA.appendSql(" \tTGFVOA");
			queTGFVOA.appendSql(" WHERE");
			queTGFVOA.appendSql(" \tCODPROD = :CODPROD AND");
			queTGFVOA.appendSql(" \tCODVOL = :CODVOL");
			if (MGECoreParameter.getParameterAsBoolean("com.preco.por.controle") && StringUtils.getEmptyAsNull(controle) != null) {
				queTGFVOA.appendSql(" \tAND (CONTROLE = ' ' OR CONTROLE = :CONTROLE) ");
				queTGFVOA.appendSql(" ORDER BY CASE WHEN CONTROLE = ' ' THEN 1 ELSE 0 END ");
				queTGFVOA.setNamedParameter("CONTROLE", controle);
			}

			queTGFVOA.setNamedParameter("CODPROD", codProd);
			queTGFVOA.setNamedParameter("CODVOL", codVol);
			Collection<DynamicVO> vos = queTGFVOA.asVOCollection("VolumeAlternativo", fields);
			if (CollectionUtils.isNotEmpty(vos)) {
				volumeAlternativoVO = vos.iterator().next();
			}
		} finally {
			NativeSql.releaseResources(queTGFVOA);
		}
		return volumeAlternativoVO;
	}

	/**
	 * Builds one default entry with id 1, multiplier 1 and no specific or explicit table. In the
	 * main loop its table therefore comes from the operation, the request NUTAB or table zero.
	 */
	private static Map<BigDecimal, Preco> getConfigPrecos() {
		Map<BigDecimal, Preco> precos = new HashMap<BigDecimal, Preco>();

		// Preco padrao
		Preco preco = new Preco();
		preco.id = BigDecimal.ONE;
		preco.descricao = "Preço";
		preco.multiplicador = BigDecimal.ONE;
		preco.mostrarPromo = true;
		precos.put(preco.id, preco);

		return precos;
	}

	/**
	 * Caches the code per table number in the JapeSession when a session exists. A null code is
	 * stored but fails the non-null check, so it is queried again on each call.
	 */
	private static BigDecimal getCodTab(BigDecimal nuTab) throws Exception {
		String cacheKey = ConsultaDetalhesPrecoHelper.class.getName() + "getCodTab_cache@" + nuTab;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null) {
			return (BigDecimal) JapeSession.getProperty(cacheKey);
		}
		BigDecimal codTab = NativeSql.getBigDecimal("CODTAB", "TGFTAB", "NUTAB = ?", new Object[] { nuTab });
		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, codTab);
		}

		return codTab;
	}

	/**
	 * Multiplies the price by the currency rate when the code is positive and the price is
	 * non-null. The rate is taken at the header's negotiation date, or at today without time, and
	 * cached per currency in the map. A zero rate leaves the price unchanged. Example: price 10
	 * and rate 5.2 give 52.
	 */
	private static BigDecimal aplicarCotacaoMoeda(BigDecimal codMoeda, BigDecimal preco, DynamicVO notaVO,
			Map<String, BigDecimal> cache) throws Exception {
		if (codMoeda != null && codMoeda.intValue() > 0 && preco != null) {
			Timestamp data = notaVO == null ? TimeUtils.clearTime(TimeUtils.getNow()) : notaVO.asTimestamp("DTNEG");
			BigDecimal cotacaoMoeda = null;
			if (cache.containsKey("cotacaoMoeda_" + codMoeda)) {
				cotacaoMoeda = cache.get("cotacaoMoeda_" + codMoeda);
			} else {
				cotacaoMoeda = ComercialUtils.getCotacaoMoeda(codMoeda, data);
				cache.put("cotacaoMoeda_" + codMoeda, cotacaoMoeda);
			}

			if (cotacaoMoeda.doubleValue() != 0) {
				preco = preco.multiply(cotacaoMoeda);
			}
		}

		return preco;
	}

	/**
	 * Multiplies the price by the entry multiplier (1 when null). When a divide/multiply mode
	 * exists, it divides ("D") or multiplies ("M") by the unit quantity (1 when null) and rounds
	 * to the unit decimals. It then applies MULTIPVLR unless per-volume discounts are on and the
	 * promotion has a volume code and a nonzero value or sale value. Example: 12.00, "D", quantity
	 * 6 and MULTIPVLR 1.1 give 2.20.
	 */
	private static BigDecimal convertePrecoTabEmUnidadeAlternativa(Preco preco, String divMultVolumeAlt,
			BigDecimal qtdVolumeAlt, BigDecimal multVolumeAlt, BigDecimal precoTab, ComercialUtils.DescontoPromocao descPromo) throws Exception {
		if (precoTab != null) {
			BigDecimal precoMultBase = precoTab.multiply(preco.multiplicador != null ? preco.multiplicador : BigDecimal.ONE);
			boolean habilitaDescPromoPorVol = MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume");

			if (divMultVolumeAlt != null) {
				if ("D".equals(divMultVolumeAlt)) {
					precoMultBase = BigDecimalUtil.getRounded(
							precoMultBase.divide(qtdVolumeAlt != null ? qtdVolumeAlt : BigDecimal.ONE, BigDecimalUtil.MATH_CTX),
							UnidadeProdutoUtils.getDecimaisVOA()
							);
				} else if ("M".equals(divMultVolumeAlt)) {
					precoMultBase = BigDecimalUtil.getRounded(
							precoMultBase.multiply(qtdVolumeAlt != null ? qtdVolumeAlt : BigDecimal.ONE),
							UnidadeProdutoUtils.getDecimaisVOA()
							);
				}
				if (multVolumeAlt != null && multVolumeAlt.compareTo(BigDecimal.ZERO) != 0) {
					if (!habilitaDescPromoPorVol || ("0".equals(descPromo.getCodVol()) || !StringUtils.isNotEmpty(descPromo.getCodVol())) || (!(descPromo.getValor() != null && descPromo.getValor().doubleValue() != 0) && !(descPromo.getValorVenda() != null && descPromo.getValorVenda().doubleValue() != 0))) {
						precoMultBase = precoMultBase.multiply(multVolumeAlt);
					} else {
						precoMultBase = precoMultBase.multiply(BigDecimal.ONE);
					}
				}
			}

			return precoMultBase;
		}

		return precoTab;
	}

	/**
	 * Returns the discount amount as price minus promotional price, or zero when there is no
	 * promotional price. Example: price 100 and promotional price 90 give 10.
	 */
	private static BigDecimal getVlrDescPromocional(BigDecimal valorPreco, BigDecimal codProd, Timestamp hoje,
			ComercialUtils.DescontoPromocao descPromo) throws Exception {
		BigDecimal vlrPromo = BigDecimalUtil.valueOf(getVlrPromocao(valorPreco, codProd, hoje, descPromo));
		if (vlrPromo.compareTo(BigDecimal.ZERO) != 0) {
			return valorPreco.subtract(vlrPromo);
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Returns the promotional unit price as a double, or 0 when neither the value nor the sale
	 * value is nonzero. For quantity discounts, type 0 returns the value itself and other types
	 * apply a percentage. Otherwise type 0 subtracts the value, type 2 returns the sale value and
	 * other types apply a percentage. Example: 200 with 15 percent gives 170.
	 */
	private static double getVlrPromocao(BigDecimal valorPreco, BigDecimal codProd, Timestamp hoje, ComercialUtils.DescontoPromocao descPromo) throws Exception {
		double vlrPromo = 0;
		if (descPromo.getValor() != null && descPromo.getValor().doubleValue() != 0 || descPromo.getValorVenda() != null && descPromo.getValorVenda().doubleValue() != 0) {
			if (descPromo.isDescontoPorQuantidade()) {
				if (descPromo.getTipo() == 0) { // Valor
					vlrPromo = BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue();
				} else { // Percentual
					vlrPromo = valorPreco.doubleValue() * (100.0 - BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue()) / 100.0;
				}
			} else {
				if (descPromo.getTipo() == 0) { // Valor
					vlrPromo = valorPreco.doubleValue() - BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue();
				} else if (descPromo.getTipo() == 2) { // valor venda
					vlrPromo = descPromo.getValorVenda().doubleValue();
				} else { // Percentual
					vlrPromo = valorPreco.doubleValue() * (100.0 - BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue()) / 100.0;
				}
			}
		}

		return vlrPromo;
	}

	/**
	 * Caches one LocalPromocao per location code in the JapeSession. Its getters turn null fields
	 * into empty strings for the XML.
	 */
	private static LocalPromocao getLocalPromocao(JdbcWrapper jdbc, BigDecimal codLocal) throws Exception {
		String cacheKey = ConsultaDetalhesPrecoHelper.class.getName() + "getLocalPromocao_cache@" + codLocal;

		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null) {
			return (LocalPromocao) JapeSession.getProperty(cacheKey);
		}

		String descrLocal = NativeSql.getString("DESCRLOCAL", "TGFLOC", "CODLOCAL = ?", new Object[] { codLocal });
		LocalPromocao localPromocao = new LocalPromocao(codLocal, descrLocal);

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, localPromocao);
		}

		return localPromocao;
	}

	/**
	 * Adds a "locais" element with one "local" per row of queLocais.sql. The control title depends
	 * on the stock control type, which comes from the company setting when codEmp is not null and
	 * from the product otherwise.
	 */
	private static void mandarLocais(DynamicVO produtoVO, BigDecimal codEmp, Element produto, JdbcWrapper jdbc, Timestamp dtNeg) throws Exception, SQLException {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");

		final String titContest = produtoVO.asString("TITCONTEST");
		String tipContest = codEmp != null ? ComercialUtils.getTipoControleEstoque(codEmp, codProd) : produtoVO.asString("TIPCONTEST");

		boolean utilizaControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
		boolean usaControlePreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
		boolean usaLocalPreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");

		// An empty control type becomes "N", which matches no branch below, so no tituloControle
		// attribute is set.
		if (StringUtils.getEmptyAsNull(tipContest) == null) {
			tipContest = "N";
		}

		Element locais = new Element("locais");
		if ("I".equals(tipContest)) {
			locais.setAttribute("tituloControle", StringUtils.getEmptyAsNull(titContest) == null ? "Controle" : titContest);
		} else if ("L".equals(tipContest)) {
			locais.setAttribute("tituloControle", "Lote");
		} else if ("P".equals(tipContest)) {
			locais.setAttribute("tituloControle", "Parceiro");
		} else if ("S".equals(tipContest)) {
			locais.setAttribute("tituloControle", StringUtils.getEmptyAsNull(titContest) == null ? "Controle" : titContest);
		} else if ("V".equals(tipContest)) {
			locais.setAttribute("tituloControle", "Data");
		} else if ("G".equals(tipContest)) {
			locais.setAttribute("tituloControle", "Grade");
		}

		NativeSql quePrecoLocCont = null;
		ResultSet rsQuePrecoLocCont = null;
		try {
			StringBuffer strCaseOrdem = getCaseOrdem(produtoVO);

			quePrecoLocCont = new NativeSql(jdbc);
			quePrecoLocCont.loadSql(ConsultaDetalhesPrecoHelper.class, "queLocais.sql");
			quePrecoLocCont.setNamedParameter("CODPROD", codProd);
			quePrecoLocCont.setNamedParameter("DT", dtNeg);
			quePrecoLocCont.setNamedParameter("PARAM_PRECO_CONTROLE", usaControlePreco ? "S" : "N");
			quePrecoLocCont.setNamedParameter("PARAM_PRECO_LOCAL", usaLocalPreco ? "S" : "N");
			quePrecoLocCont.setNamedParameter("PARAM_USA_CONTROLE", utilizaControle ? "S" : "N");
			// The ${ORDEM} placeholder is replaced in the SQL buffer with the ordering expression
			// from getCaseOrdem before the query runs.
			StringUtils.replaceString("${ORDEM}", strCaseOrdem.toString(), quePrecoLocCont.getSqlBuf(), true);
			rsQuePrecoLocCont = quePrecoLocCont.executeQuery();
			while (rsQuePrecoLocCont.next()) {
				String controle = rsQuePrecoLocCont.getString("CONTROLE");
				// For partner-controlled stock the control holds a partner code, so the partner
				// name is appended. If the lookup or the number parse fails, the raw control value
				// is kept.
				if ("P".equals(tipContest) && StringUtils.getEmptyAsNull(controle) != null) {
					try {
						DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new BigDecimal(controle));
						controle = controle + " - " + parcVO.asString("NOMEPARC");
					} catch (Exception ignore) {}
				}

				Element local = new Element("local");
				BigDecimal codLocal = rsQuePrecoLocCont.getBigDecimal("CODLOCAL");
				XMLUtils.addContentElement(local, "CODLOCAL", codLocal);

				// The table number is resolved per location row, independently of the price
				// entries above.
				BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, null, codLocal, null, 6);
				String descrLocal = StringUtils.getNullAsEmpty(rsQuePrecoLocCont.getString("DESCRLOCAL"));
				String usaDescCtrl = StringUtils.getNullAsEmpty(rsQuePrecoLocCont.getString("USADESCCTRL"));

				descrLocal = descrLocal.trim();

				XMLUtils.addContentElement(local, "NUTAB", nuTab);
				XMLUtils.addContentElement(local, "DESCRLOC", descrLocal);
				XMLUtils.addContentElement(local, "CONTROLE", controle);
				XMLUtils.addContentElement(local, "USADESCCTRL", usaDescCtrl);

				locais.addContent(local);
			}
		} finally {
			JdbcUtils.closeResultSet(rsQuePrecoLocCont);
			NativeSql.releaseResources(quePrecoLocCont);
		}

		produto.addContent(locais);
	}

	/**
	 * Builds the ordering expression for the locations query. It defaults to E.CONTROLE and
	 * becomes a CASE ranking the product's listed controls by position, with 0 for unlisted ones.
	 * Example: "A\r\nB" gives CASE WHEN CONTROLE = 'A' THEN 1 WHEN CONTROLE = 'B' THEN 2 ELSE 0
	 * END.
	 */
	private static StringBuffer getCaseOrdem(DynamicVO produtoVO) {
		StringBuffer strCaseOrdem = new StringBuffer("E.CONTROLE");
		int i = 1;
		String lisContEst = produtoVO.asString("LISCONTEST");

		Collection<String> listaControles = null;
		if (lisContEst != null) {
			// Windows line breaks are normalized first so that splitting on "\n" leaves no
			// trailing "\r" in a control value.
			lisContEst = lisContEst.replaceAll("\r\n", "\n");

			listaControles = Arrays.asList(lisContEst.split("\n"));
		}

		if (listaControles != null && !listaControles.isEmpty()) {
			strCaseOrdem = new StringBuffer("");
			strCaseOrdem.append("CASE ");
			for (String controle : listaControles) {
				// Aspas simples duplicadas para manter o literal SQL valido
				strCaseOrdem.append("WHEN CONTROLE = '" + controle.replace("'", "''") + "' THEN " + (i++) + " \n");
			}

			strCaseOrdem.append(" ELSE 0 END ");
		}
		return strCaseOrdem;
	}

	/**
	 * Adds a "volumes" element from queVolumes.sql, keeping the first row for each CODVOL and
	 * prefixing the description of the standard volume with "*".
	 */
	public static void mandarVolumes(BigDecimal codProd, Element produto, JdbcWrapper jdbcWrapper) throws Exception, SQLException {
		ArrayList<String> volumesEncontrados = new ArrayList<String>();

		Element volumes = new Element("volumes");
		NativeSql queVolumes = null;
		ResultSet rs = null;
		try {
			queVolumes = new NativeSql(jdbcWrapper);
			queVolumes.loadSql(ConsultaDetalhesPrecoHelper.class, "queVolumes.sql");
			queVolumes.setNamedParameter("CODPROD", codProd);
			rs = queVolumes.executeQuery();
			while (rs.next()) {
				String codVol = rs.getString("CODVOL");
				boolean isPadrao = "S".equals(rs.getString("PADRAO"));
				if (!volumesEncontrados.contains(codVol)) {
					Element volume = new Element("volume");
					XMLUtils.addContentElement(volume, "PADRAO", isPadrao);
					XMLUtils.addContentElement(volume, "CODVOL", codVol);
					XMLUtils.addContentElement(volume, "DESCRVOL", (isPadrao ? "*" : "") + rs.getString("DESCRVOL"));
					XMLUtils.addContentElement(volume, "TOOLTIP", rs);
					volumes.addContent(volume);

					volumesEncontrados.add(codVol);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queVolumes);
		}

		produto.addContent(volumes);
	}

	/**
	 * One price entry: id is its map key, tabEspecifica is a table number translated to a code,
	 * codTabPreco is a table code used directly, and multiplicador scales the table price.
	 */
	private static class Preco {
		BigDecimal id;
		BigDecimal multiplicador;
		BigDecimal tabEspecifica;
		String descricao;
		BigDecimal codTabPreco;
		boolean mostrarPromo;
	}

	/**
	 * Holds the location code and description written as CODLOCALPROMOCAO and DESCRLOCALPROMOCAO.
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
}
