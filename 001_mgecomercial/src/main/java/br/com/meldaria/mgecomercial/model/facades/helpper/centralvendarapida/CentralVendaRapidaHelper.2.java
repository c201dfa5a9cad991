package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueItemNota;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import org.jdom.Element;

public class CentralVendaRapidaHelper {

	private Element criterio;
	private Element params = new Element("params");
	private BigDecimal codUsu;
	private Timestamp hoje;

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

		/**
		 * Defaults price a single unit with a blank control and two value decimals.
		 */
		ParamsPreco() {
			this.data = TimeUtils.getNow();
			this.controle = " "; //$NON-NLS-1$
			this.qtdNeg = BigDecimal.ONE;
			this.decVlr = 2;
		}
	}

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

	private static class ParamsCalcDescQtd {
		private DynamicVO itemVO;
		private DynamicVO cabVO;
		private DynamicVO tpvVO;
		private DynamicVO volAltVO;
		private DynamicVO prodVO;
		private boolean volumeAlternativo;
	}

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
		// Date from the criterion when present, otherwise hoje.
		paramsPreco.data = dtNeg != null ? dtNeg : hoje;

		BigDecimal precoBase = getPrecoProduto(paramsPreco);
		BigDecimal precoPromo = getPrecoPromoProduto(rs, precoBase, descPromo);
		String isLiquidacao = descPromo.isLiquidacao() ? "S" : "N";

		XMLUtils.addContentElement(produto, "PRECOBASE", precoBase);
		XMLUtils.addContentElement(produto, "PRECOPROMO", precoPromo);
		XMLUtils.addContentElement(produto, "ISLIQUIDACAO", isLiquidacao);

		// The local promotion elements are added only when the location description was found.
		if (descPromo.isAplicaDescontoPorLocal() && !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
			String localPromo = getLocalPromocao(jdbcWrapper, descPromo.getCodLocal());
			if (localPromo != null) {
				XMLUtils.addContentElement(produto, "CODLOCALPROMOCAO", descPromo.getCodLocal());
				XMLUtils.addContentElement(produto, "DESCRLOCALPROMOCAO", localPromo);
			}
		}

		// Stock is queried with the chosen company as both company arguments, zero when no
		// criterion is set.
		BigDecimal estoque = EstoqueItemNota.getInstance().getEstoque("G", codProd, null, BigDecimalUtil.getValueOrZero(codEmp),
				BigDecimalUtil.getValueOrZero(codEmp));

		if (estoque != null) {
			XMLUtils.addContentElement(produto, "ESTOQUE", estoque);
		}
	}


	private void recalcularPreco(ParamsCalcPreco recalPreco) throws Exception {
		DynamicVO cabVO = recalPreco.cabVO;
		DynamicVO itemVO = recalPreco.itemVO;
		DynamicVO prodVO = recalPreco.prodVO;
		DynamicVO volAltVO = recalPreco.volAltVO;
		boolean apenasPrecoDinamico = recalPreco.apenasPrecoDinamico;
		boolean volumeAlternativo = recalPreco.volumeAlternativo;
		String valorAnterior = recalPreco.valorAnterior;
		int decVlr = recalPreco.decVlr;

		// Runs unless only the dynamic price was asked for and dynamic pricing is off.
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
			// Negotiation date falls back to hoje when there is no header or its DTNEG is null.
			params.data = cabVO != null && cabVO.asTimestamp("DTNEG") != null ? cabVO.asTimestamp("DTNEG") : hoje;
			params.tipMov = getValueOrDefaultAsString(cabVO, "TIPMOV", "P");
			params.cifFob = cabVO != null ? cabVO.asString("CIF_FOB") : "S";

			BigDecimal preco = getPrecoProduto(params);
			itemVO.setProperty("VLRUNIT", preco);
			itemVO.setProperty("VLRCUS", preco);
			itemVO.setProperty("PRECOBASE", preco);

			if (volumeAlternativo) {
				// A multiplier of 1 would leave the prices unchanged, so scaling is skipped;
				// otherwise VLRCUS and PRECOBASE are scaled and rounded to decVlr, and VLRUNIT
				// follows VLRCUS before the unit conversion.
				if (volAltVO.asDouble("MULTIPVLR") != 1) {
					itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")), decVlr));
					itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRCUS"));
					itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")), decVlr));
				}

				BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"),
						(volumeAlternativo) ? prodVO.asString("CODVOL") : valorAnterior);

				itemVO.setProperty("VLRUNIT", vlrUnit);
			}
		}
	}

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

		// Only payment types whose DESCPROM is a substring of "D-Q" take part in quantity
		// discounts; a null DESCPROM skips the whole method.
		if (tpvVO != null && tpvVO.asString("DESCPROM") != null && "D-Q".indexOf(tpvVO.asString("DESCPROM")) > -1) {
			ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
			params.setFinalidade(1);
			params.setCodProd(itemVO.asBigDecimal("CODPROD"));
			params.setCodLocal(itemVO.asBigDecimal("CODLOCALORIG"));
			params.setItemVO(itemVO);
			params.setCodVol(itemVO.asString("CODVOL"));
			params.setControle(itemVO.asString("CONTROLE"));
			if (cabVO != null) {
				params.setData(cabVO.asTimestamp("DTNEG"));
				params.setCodEmp(cabVO.asBigDecimal("CODEMP"));
				params.setCodParc(cabVO.asBigDecimal("CODPARC"));
				params.setCodVend(cabVO.asBigDecimal("CODVEND"));
				// Assumes the parameter is set; a null value would fail at intValue.
				BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");
				BigDecimal codTab = ComercialUtils.getCodTabelaPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), codUsu,
						tpvVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), tipoTabPrecos.intValue());
				params.setCodTab(codTab);
			}

			if (tpvVO != null) {
				params.setTpvVO(tpvVO);
			}
			if (volumeAlternativo) {
				// With an alternative volume the quantity is converted back to the registered unit
				// before the promotion is looked up.
				params.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
			} else {
				params.setQtdNeg(itemVO.asBigDecimalOrZero("QTDNEG"));
			}

			ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
			if (dp.isDescontoPorQuantidade()) {
				// Type 1 is a percentage: an earlier promotional sale price is undone back to
				// VLRCUS before PERCDESC is set.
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
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
					itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
					boolean temAlgumaFaixaDePromoAplicada = itemVO.asDouble("NUPROMOCAO") > 0 && itemVO.asDouble("VLRVENDAPROMO") > 0;
					// For a fixed-value tier, a tier value above the base price with no tier
					// already applied keeps the base price.
					if (dp.getValor().compareTo(BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PRECOBASE"), prodVO.asInt("DECVLR"))) > 0 && !temAlgumaFaixaDePromoAplicada) {
						BigDecimal precoVendaPromocao = itemVO.asBigDecimalOrZero("PRECOBASE");
						if (volumeAlternativo) {
							precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
						}
						itemVO.setProperty("VLRUNIT", precoVendaPromocao);
					} else {
						BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
						// A tier value above the table price resets to the table price and clears
						// VLRVENDAPROMO; otherwise the tier value becomes the promotional price,
						// with payment-type interest applied.
						if (precoTabela != null && dp.getValor().compareTo(precoTabela) > 0) {
							if (volumeAlternativo) {
								precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
							}
							itemVO.setProperty("VLRUNIT", precoTabela);
							itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
						} else {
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

	private BigDecimal aplicaJuroDescontoTipoNegociacao(DynamicVO itemVO, DynamicVO tpvVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {

		boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional"); //$NON-NLS-1$
		// Applies only when the parameter is on, both VOs exist and the unit value is non-zero;
		// otherwise vlrUnit is returned as given.
		if (aplicarTxJurosAposDescontoPromocional && tpvVO != null && prodVO != null && BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0) {
			ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimalOrZero("CODPROD"));

			pui.setVlrUnit(vlrUnit);
			pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC"));
			ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
			vlrUnit = BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR"));
		}

		return vlrUnit;
	}

	private BigDecimal getPrecoProduto(ParamsPreco paramsPreco) throws Exception {
		BigDecimal precoMultBase = BigDecimal.ZERO;
		if (paramsPreco != null) {
			ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(paramsPreco.codEmp, paramsPreco.codParc, paramsPreco.codVend, paramsPreco.codTipVenda, paramsPreco.codProd,
					paramsPreco.codLocal, paramsPreco.data, paramsPreco.controle, paramsPreco.tipMov, null);
			precoMultBase = precoTabela.getValorVenda();
			if (CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
				// The dynamic price runs in its own autonomous transaction; any exception inside
				// is printed and swallowed, so the body then returns null and that null replaces
				// the table price.
				BigDecimal precoDinamico = (BigDecimal) JapeSession.execWithAutonomousFakeTX(new JapeSession.NewTXBody() {
					@Override
					public Object run() throws Exception {
						BigDecimal preco = null;
						try {
							CalculoPrecoDinamico.CalculoPrecoDinamicoParam paramsDinamico = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
							paramsDinamico.setCodProd(paramsPreco.codProd);
							// The dynamic calculation is priced per single unit (QTDNEG 1) while
							// the negotiated quantity goes in as the dynamic quantity, so VLRTOT
							// and VLRUNIT both carry the one-unit table price.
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
				precoMultBase = precoDinamico;
			}
		}
		return precoMultBase;
	}

	private BigDecimal getPrecoPromoProduto(ResultSet rs, BigDecimal precoMultBase, ComercialUtils.DescontoPromocao descPromo)
			throws Exception {
		BigDecimal decVlr = rs.getBigDecimal("DECVLR");
		BigDecimal vlrPromo = getVlrPromocao(precoMultBase, rs.getBigDecimal("CODPROD"), descPromo);
		// Rounds to the product's DECVLR, falling back to two decimals when the column is null.
		vlrPromo = BigDecimalUtil.getRounded(vlrPromo, decVlr != null ? decVlr.intValue() : 2);

		return vlrPromo;
	}

	private ComercialUtils.ParametrosPercentualPromocao getParamsPromocao(ResultSet rs) throws Exception {
		ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
		// Finalidade 2 is used for the product listing here, while the quantity discount uses 1.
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
			// The payment type is attached only when a partner is chosen; a lookup failure is
			// printed and the parameters go on without it.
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

	private BigDecimal getVlrPromocao(BigDecimal valorPreco, BigDecimal codProd, ComercialUtils.DescontoPromocao descPromo)
			throws Exception {
		BigDecimal vlrPromo = BigDecimal.ZERO;
		// With neither a value nor a sale value the promotion price stays zero, so PRECOPROMO
		// reads 0 when no promotion applies.
		if (!BigDecimalUtil.isEmpty(descPromo.getValor()) || !BigDecimalUtil.isEmpty(descPromo.getValorVenda())) {
			if (descPromo.isDescontoPorQuantidade()) {
				if (descPromo.getTipo() == 0) {
					vlrPromo = BigDecimalUtil.getValueOrZero(descPromo.getValor());
				} else {
					// Percentage discount by quantity: price times (100 - percent) / 100, e.g.
					// 50.00 with 10 gives 50.00 * 0.9 = 45.000. The divide has no scale or
					// rounding, so a percent whose quotient does not terminate, such as 100 - 33 =
					// 67 then 67 / 100, still works, but other divisors would throw.
					vlrPromo = valorPreco
							.multiply(
									BigDecimalUtil.CEM_VALUE.subtract(BigDecimalUtil.getValueOrZero(descPromo.getValor()))
											.divide(BigDecimalUtil.CEM_VALUE));
				}
			} else {
				if (descPromo.getTipo() == 0) {
					// Type 0 outside quantity discounts is a fixed amount off the price, e.g. 50 -
					// 5 = 45; type 2 replaces the price with the promotion's sale value.
					vlrPromo = valorPreco.subtract(BigDecimalUtil.getValueOrZero(descPromo.getValor()));
				} else if (descPromo.getTipo() == 2) {
					vlrPromo = descPromo.getValorVenda();
				} else {
					// Here the product is taken before dividing, e.g. 80 * (100 - 25) / 100 = 60;
					// any quotient by 100 terminates, so this divide never throws.
					vlrPromo = valorPreco.multiply(
								BigDecimalUtil.CEM_VALUE.subtract(BigDecimalUtil.getValueOrZero(descPromo.getValor())))
							.divide(BigDecimalUtil.CEM_VALUE);
				}
			}
		}

		return vlrPromo;
	}

	private String getLocalPromocao(JdbcWrapper jdbcWrapper, BigDecimal codLocal) throws Exception {
		// The cache key joins the class name with the location code, so each location description
		// is cached once per Jape session; a null description is stored too but is never read
		// back, so a missing location queries again each time.
		final String cacheKey = this.getClass().getName() + "getLocalPromocao_cache@" + codLocal;
		// Without a current session nothing is cached and every call runs the query.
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

}
