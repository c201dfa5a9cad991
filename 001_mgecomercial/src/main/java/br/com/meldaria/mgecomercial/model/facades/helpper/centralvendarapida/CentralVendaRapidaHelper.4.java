package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.jdom.Element;

public class CentralVendaRapidaHelper {
	
	private EntityFacade dwfFacade;
	private Element params = new Element("params");
	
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
	
	private static class ParamsCalcDescQtd {
		private DynamicVO itemVO;
		private DynamicVO cabVO;
		private DynamicVO tpvVO;
		private DynamicVO volAltVO;
		private DynamicVO prodVO;
		private boolean volumeAlternativo;
	}
	
	/**
	 * Builds a default instance of the target entity and copies every property whose name also
	 * exists there. Properties the target lacks are dropped.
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
	 * Copies properties that both value objects share. A null or empty list copies all of them;
	 * otherwise only the comma separated names are copied.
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

	private Element buildElement(DynamicVO vo, String nameElement) {
		Element elem = new Element(nameElement);
		Iterator iter = vo.iterator();
		while (iter.hasNext()) {
			VOProperty property = (VOProperty) iter.next();
			Object propValue = vo.getProperty(property.getName());
			// Timestamps are written as day/month/year with time, other values as they are.
			if (propValue instanceof Timestamp) {
				propValue = TimeUtils.formataDDMMYYYYHHMMSS(propValue);
			}
			XMLUtils.addContentElement(elem, property.getName(), propValue);
		}
		return elem;
	}
	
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
		// Items are ordered by SEQIVR, so the XML keeps the sequence of entry.
		finder.setOrderBy("this.SEQIVR");
		itens = dwfFacade.findByDynamicFinderAsVO(finder);
		return itens;
	}
	
 	/**
 	 * Deleting by NUCVR is skipped when the number is empty, so a request without a sale removes
 	 * nothing.
 	 */
 	public void finalizarVR() throws Exception {
		BigDecimal nuCVR = getNuCVR();
		if (!BigDecimalUtil.isEmpty(nuCVR)) {
			dwfFacade.removeByCriteria(new FinderWrapper("CabecalhoVendaRapida", "this.NUCVR = ?", new Object[] { nuCVR }));
		}						
 	}

	/**
	 * A new item, one without SEQIVR, may be merged with a similar existing item only when the
	 * layout allows grouping. If the layout asks for an alert, the session flags must also let
	 * grouping through without the alert. Existing items are never grouped.
	 */
	public Element incluirAlterarItem() throws Exception {
		Element item = XMLUtils.getChild(this.params, "item");
		Element defaulValuesCab = XMLUtils.getChild(this.params, "defaulValuesCab");
		if (defaulValuesCab != null) {
			// The default values and the layout configuration are put into the session before the
			// item is saved, so code running during the save can read them.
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
			agrupaItensSemelhantes = configCVR.isAgrupaItensSemelhantes() && 
					(!CentralVendaRapidaHelper.isAlertaItensSemelhantes() || !configCVR.isAlertaItensSemelhantes()) && 
						(CentralVendaRapidaHelper.isAgrupaItensSemelhantes() || !configCVR.isAlertaItensSemelhantes());			
		}
				
		DynamicVO itemVO = insertUpdateItem(item, agrupaItensSemelhantes);	
		return buildItemVRElement(itemVO, Arrays.asList(new String[] { "NUCVR", "SEQIVR" }));
	}

	/**
	 * Entry point fed by the params XML. An item without SEQIVR is built from the entity's
	 * defaults, otherwise it is loaded by its key NUCVR and SEQIVR, and then the screen's values
	 * are applied on top. The header is loaded from the item.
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
	 * Recalculates the item's values after one field changed, choosing the branch by the field
	 * name in campoAlterado. Whatever branch runs, or none, VLRTOTLIQ and VLRUNITLIQ are refreshed
	 * at the end, so callers always get the net values kept in step.
	 */
	public void calculaValoresItem(ParamsCalcValor recalcCampo) throws Exception {
		String campoAlterado = recalcCampo.campoAlterado;
		DynamicVO itemVO = recalcCampo.itemVO;
		DynamicVO cabVO = recalcCampo.cabVO;
		String valorAnterior = recalcCampo.valorAnterior;
		boolean manterPrecoInformado = recalcCampo.manterPrecoInformado;
		boolean recalculaDescQtd = recalcCampo.recalculaDescQtd;

		// Transient properties must be accepted, because derived fields such as CODVOLPAD and
		// __PERCDESC_MAX_PRECISAO are not persisted columns.
		itemVO.setAceptTransientProperties(true);
		// When the caller passes no header, it is loaded from the item's NUCVR.
		if (cabVO == null) {
			cabVO = getCabecalhoVO(itemVO.asBigDecimal("NUCVR"));
		}
		
	    DynamicVO tpvVO = getTipVendaVO(cabVO);

		DynamicVO prodVO = getProdutoVO(itemVO.asBigDecimal("CODPROD"));
		if (prodVO != null) {
			itemVO.setProperty("CODVOLPAD", prodVO.getProperty("CODVOL"));
		}
		String tipMov = getValueOrDefaultAsString(cabVO, "TIPMOV", "P");
		boolean volumeIgual = prodVO == null || prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),
				itemVO.asString("CONTROLE"), tipMov);
		// The alternative unit applies only when the item's unit differs from the product's
		// standard unit and a conversion row exists. With no product found, the units are treated
		// as equal and no conversion is done.
		boolean volumeAlternativo = !volumeIgual && volAltVO != null;
		// Decimal places for unit prices depend on whether the item is priced in an alternative
		// unit of the product, so every later rounding of VLRUNIT uses this value.
		int decVlr = getCasasDecimais(volumeAlternativo, prodVO);
		MathContext mathCtx = BigDecimalUtil.MATH_CTX;
		if ("QTDNEG".equals(campoAlterado)) {
			if (!manterPrecoInformado) {
				ParamsCalcPreco params = new ParamsCalcPreco();
				params.cabVO = cabVO;
				params.itemVO = itemVO;
				params.prodVO = prodVO;
				params.volAltVO = volAltVO;
				// A quantity change recalculates only the dynamic price, while unit, location and
				// explicit recalculation requests use the full price lookup.
				params.apenasPrecoDinamico = true;
				params.volumeAlternativo = volumeAlternativo;
				params.valorAnterior = valorAnterior;
				params.decVlr = decVlr;
				recalcularPreco(params);
			}

			// The quantity discount runs after the price recalculation so that it applies to the
			// updated unit price.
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
			// Keeps the price as typed in the alternative unit. The conversion to the standard
			// unit and back can lose digits, so it is written back afterwards and the total is
			// recalculated from the typed value.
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
			// Derives the unit price from the total, for example VLRTOT 100 and QTDNEG 3 give
			// 33.333... rounded to decVlr places. QTDNEG must be present and nonzero, or the
			// division fails.
			itemVO.setProperty("VLRUNIT",
					BigDecimalUtil.getRounded(
							itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), decVlr));
			recalculaValorDesconto(itemVO, prodVO, volumeAlternativo);
		} else if ("PERCDESC".equals(campoAlterado)) {
			recalculaValorDesconto(itemVO, prodVO, volumeAlternativo);
		} else if ("VLRDESC".equals(campoAlterado)) {
			// A zero discount value also clears the percentage, so the two fields never disagree.
			if (itemVO.asDouble("VLRDESC") == 0D) {
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				// Validando se o desconto digitado não foi precisamente convertido para o
				// campo do percentual da tela
				BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
				// Percentage at full precision, for example VLRDESC 10 over VLRTOT 300 gives
				// 3.3333...%. It is computed only for a positive total.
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
						// Checks whether the displayed PERCDESC reproduces the typed discount at
						// two decimals. For example 3.33% of 300 gives 9.99, which differs from
						// 10, so the full precision value is kept in a transient property.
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
				// With an alternative unit whose factor is not 1, the quantity is converted to the
				// standard unit and checked for a round trip through the factor at the VOA decimal
				// places. If the values differ after rounding to 6 places, the quantity cannot be
				// expressed exactly, so QTDNEG and VLRTOT are zeroed.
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

			// Same round trip check as for a location change, but the quantity is converted from
			// the unit that was selected before, given in valorAnterior.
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
			itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
		} else {
			itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
		}
	}
}
