/*
 * Validates a quick-sale order item before it is inserted or updated, and rejects it by throwing
 * the first failed check. Both hooks pass through validacoes, which loads the item's product, its
 * quick-sale header and that header's operation type (TOP), and reads the skip-zero-quantity TOP
 * list from a parameter. It then runs the checks in a fixed order, so only the first failure is
 * reported. The similar-product check runs only on insert.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.LayoutCVRHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashSet;

public class ValidadoesBasicasItemPedidoVR extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Passing false means this is a new item, which turns on the similar-product check.
		validacoes(false, ctx);

	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(true, ctx);
		
	}
	
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The layout config is read from a session property and may be null, which disables the
		// minimum-grouping and similar-product checks.
		final LayoutCVRHelper.ConfigCVR configCVR = (LayoutCVRHelper.ConfigCVR) JapeSession.getProperty("br.com.meldaria.config.layout.cvr");
		
		final DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		final DynamicVO prodVO = findEntityByPrimaryKeyAsVO(dwfFacade, "Produto",
				new Object[] { itemVO.asBigDecimal("CODPROD") });
		final DynamicVO cabVO = findEntityByPrimaryKeyAsVO(dwfFacade, "CabecalhoVendaRapida",
				new Object[] { itemVO.asBigDecimal("NUCVR") });

		// The TOP stays null when the header was not found, so later checks act as if no operation
		// type was set.
		DynamicVO topVO = null;
		
		if (cabVO != null) {
			topVO = findEntityByPrimaryKeyAsVO(dwfFacade, "TipoOperacao",
					new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
		}
		
		final HashSet<BigDecimal> topsQtdZero = getTopsQtdZero();
		
		// Checks run in this order, and each one throws on failure, so the product code is always
		// checked before anything that reads the product.
		validarCodProd(itemVO);
		validarQtdNeg(itemVO, topVO, topsQtdZero);
		validarControle(cabVO, itemVO, prodVO);
		valiarLocal(itemVO, prodVO);
		validarAgrupamentoMinimo(configCVR, itemVO, prodVO);
		validarVendedorItem(itemVO, prodVO, topVO);
		if(!editando)
			validarProdutoSemelhante(configCVR, itemVO);
	}
	
	/**
	 * Returns null instead of failing when params is null or empty, when any key part is null, or
	 * when the lookup throws, so callers must treat a missing entity as null.
	 */
	private DynamicVO findEntityByPrimaryKeyAsVO(EntityFacade dwfFacade, String entityName, Object[] params) throws Exception  {
		DynamicVO vo = null;
		if (params != null && params.length > 0) {
			boolean isNotNull = true;
			for (Object param : params) 
				if (param == null) {
					isNotNull = false;
					break;
				}
			
			if (isNotNull) {
				try {
					vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(entityName, params);
				} catch (Exception ignored) {
					//Ignorar instancias nulas
				}
			}
		}
		return vo;
	}
	
	private void validarAgrupamentoMinimo(LayoutCVRHelper.ConfigCVR configCVR, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// The check is skipped entirely unless a product was found and the layout config enables
		// minimum grouping.
		boolean validarAgrupamentoMinimo = prodVO != null && 
											configCVR != null && 
											configCVR.isVerificaAgrupamentoMinimo();

		if (validarAgrupamentoMinimo) {
			double agrupMin = prodVO.asDouble("AGRUPMIN");
			// ComercialUtils decides whether QTDNEG fits the product's AGRUPMIN, and the message
			// shows that minimum.
			if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, itemVO.asDouble("QTDNEG"))) {
				StringBuffer msg = new StringBuffer("Produto ").append(prodVO.asBigDecimal("CODPROD")).append(" - ")
						.append(prodVO.asString("DESCRPROD"));
				msg.append(" deve ser negociado em múltiplos de ").append(agrupMin)
						.append(".");
				// The exception returned by SKError.registry, tagged with an error code, is cast
				// back and thrown.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00833", new IllegalArgumentException(msg.toString()));
			}
		}
	}
	
	private void validarProdutoSemelhante(LayoutCVRHelper.ConfigCVR configCVR, DynamicVO itemVO) throws Exception {
		final ServiceContext ctx = ServiceContext.getCurrent();
		boolean alertaClientEvent = CentralVendaRapidaHelper.isClientEventRegistered("br.com.meldaria.cvr.alterta.prod.semelhante");
		boolean alertaProdSemelhante = CentralVendaRapidaHelper.isAlertaItensSemelhantes();
		
		// The alert fires only when there is a current service context, a layout config, a
		// registered client event and the global similar-items flag.
		if (ctx != null && configCVR != null && alertaClientEvent && alertaProdSemelhante) {
			if (configCVR.isAlertaItensSemelhantes() && CentralVendaRapidaHelper.isItensSemelhantes(itemVO)) {
				// The client event is queued before the cancel exception is thrown, so the client
				// can react to the cancelled save.
				ctx.addClientEvent("br.com.meldaria.cvr.alterta.prod.semelhante", null);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00834", new ServiceCanceledException());
			}
		}
	}
	
	private void validarControle(DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// A stock-control value is required only when the item's CONTROLE is empty and the
		// product's stock-control type for the header's company is "S".
		if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
			String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(
				cabVO.asBigDecimalOrZero("CODEMP"),
				itemVO.asBigDecimal("CODPROD")
			);
			
			if ("S".equals(tipoControleEstoque)) {
				// The message uses the product's own label for its control field, or 'Controle'
				// when that label is empty.
				String titContEst = StringUtils.isEmpty(prodVO.asString("TITCONTEST"))?"'Controle'":prodVO.asString("TITCONTEST");
				
				StringBuffer msg = new StringBuffer();
				msg.append("O campo '").append(titContEst).append("' do produto ");
				msg.append(this.buildMsgProduto(prodVO));
				msg.append(" deve ser informado.");

				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00835", new IllegalArgumentException(msg.toString()));	
			}
		}
	}
	
	private void validarCodProd(DynamicVO itemVO) throws Exception {
		// A missing CODPROD reads as zero, so both null and 0 are rejected.
		if (itemVO.asBigDecimalOrZero("CODPROD").compareTo(BigDecimal.ZERO) == 0)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00836", new IllegalArgumentException("O campo 'Produto' deve ser informado."));
	}
	
	private void validarQtdNeg(DynamicVO itemVO, DynamicVO topVO, HashSet<BigDecimal> topsQtdZero) throws Exception {
		// Quantities of zero or less fail unless the header's TOP code is in the configured
		// zero-quantity list. With QTDNEG 0 and no TOP found, the check throws.
		boolean isQtdNegZero = itemVO.asDouble("QTDNEG") <= 0.0d;
		if (isQtdNegZero) {
			if (topVO == null || 
					(topVO != null && 
					!topsQtdZero.contains(topVO.asBigDecimal("CODTIPOPER")) &&
					!topsQtdZero.contains(topVO.asBigDecimal("CODTIPOPER").intValue()))
			) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00837", new IllegalArgumentException("O campo 'Quantidade' deve ser maior que zero."));
			}
				
		}
	}
	
	private void valiarLocal(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// A source location is required only when none is set, the location parameter is on, the
		// product uses locations and the item's USOPROD is not "D".
		if (BigDecimalUtil.isEmpty(itemVO.asBigDecimal("CODLOCALORIG"))) {
			boolean fUtilizaLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
			if (fUtilizaLocal && prodVO.asBoolean("USALOCAL") && !"D".equals(itemVO.asString("USOPROD"))) {
				StringBuffer msg = new StringBuffer();
				msg.append("Local deve ser informado para o produto ");
				msg.append(this.buildMsgProduto(prodVO));
				
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00838", new IllegalArgumentException(msg.toString()));
			}
		}
	}
	
	private void validarVendedorItem(DynamicVO itemVO, DynamicVO prodVO, DynamicVO topVO) throws Exception {
		// A seller is required only when the item has none and the TOP's VENDITE flag is "S".
		if (BigDecimalUtil.isEmpty(itemVO.asBigDecimal("CODVEND")) && topVO != null &&
				"S".equals(topVO.asString("VENDITE"))) {
			StringBuffer msg = new StringBuffer();
			msg.append("O vendedor deve ser informado para o item de Produto ");
			msg.append(this.buildMsgProduto(prodVO));
			
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00839", new IllegalArgumentException(msg.toString()));
		}
	}
	
	private HashSet<BigDecimal> getTopsQtdZero() throws Exception {
		HashSet<BigDecimal> topsQtdZero = new HashSet<BigDecimal>();
		// Newlines and semicolons are treated as commas. For example, "10;20\n30" gives {10, 20,
		// 30}.
		String topQtdZero = MGECoreParameter.getParameterAsString("top.qtd.zero");
		
		// If the parameter is null or an entry fails to parse, the exception is swallowed. The
		// entries added before the failure are kept and the rest are lost.
		try {
			for (String top: topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(","))
				topsQtdZero.add(BigDecimalUtil.valueOf(top));
		} catch (Exception e ) {}
		
		return topsQtdZero;
	}
	
	private String buildMsgProduto(DynamicVO prodVO) throws Exception {
		BigDecimal codProd = prodVO.asBigDecimal("CODPROD");
		String descrProd = prodVO.asString("DESCRPROD");
		// When COMPLDESC is set, the text becomes "'10 - Caneta  - Azul'" with two spaces, because
		// the format already has a space before the complement. Without it, the text is "'10 -
		// Caneta '".
		String complemento = StringUtils.isNotEmpty(prodVO.asString("COMPLDESC"))? 
		    " - " + prodVO.asString("COMPLDESC") : "";
		
		StringBuffer msg =  new StringBuffer();
		msg.append(String.format("'%s - %s %s'", codProd, descrProd, complemento));
		
		return msg.toString();
	}

}
