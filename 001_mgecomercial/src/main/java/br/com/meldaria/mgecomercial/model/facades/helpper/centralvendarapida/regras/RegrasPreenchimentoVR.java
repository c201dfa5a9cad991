/*
 * Fills in defaults on quick-sale headers and items before they are saved, on insert and on
 * update. For a header it zero-fills tax fields, copies session layout defaults into empty fields,
 * defaults TIPMOV to P, and stamps the change timestamps of the operation and payment types. On
 * insert only, it also takes seller, ISS retention, company, carrier and suggested payment type
 * from the partner and its complement. For an item it reads the product and the stored header to
 * set usage, zero defaults, the origin location, the trimmed stock control and the product's entry
 * type.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RegrasPreenchimentoVR extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {

		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("ItemPedidoVR".equals(entityName)) {
			inicializarItemVO(ctx, true);
		} else if ("CabecalhoVendaRapida".equals(entityName)) {
			inicializarCabecalhoVO(ctx, true);
		}

	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {

		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("ItemPedidoVR".equals(entityName)) {
			inicializarItemVO(ctx, false);
		} else if ("CabecalhoVendaRapida".equals(entityName)) {
			inicializarCabecalhoVO(ctx, false);
		}
	}

	private void inicializarCabecalhoVO(ContextoRegra ctx, boolean isInsert) throws Exception {

		EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		CentralVendaRapidaHelper.setPropertyZeroIfNull(cabVO, "BASEICMS,VLRICMS,BASEIPI,"
				+ "VLRIPI,BASEISS,VLRISS,BASESUBSTIT,"
				+ "VLRSUBST,NUMNOTA");

		@SuppressWarnings("unchecked")
		Map<String, Object> defaulValuesLayout = (Map<String, Object>) JapeSession.getProperty("br.com.meldaria.default.values.cab.layout.cvr");

		if (defaulValuesLayout != null) {

			Iterator<Entry<String, Object>> it = defaulValuesLayout.entrySet().iterator();

			while (it.hasNext()) {

				Entry<String, Object> entry = it.next();
				String fieldName = entry.getKey();
				Object value = entry.getValue();

				// A layout default fills only a field the VO has and that is still null. Values
				// already present win, keys the header lacks are ignored, and the defaults below
				// fill only what the layout left empty.
				if (cabVO.containsProperty(fieldName) && cabVO.getProperty(fieldName) == null) {
					cabVO.setProperty(fieldName, value);
				}
			}
		}

		DynamicVO parcVO = CentralVendaRapidaHelper.getParceiroVO(cabVO);

		if (cabVO.getProperty("TIPMOV") == null) {
			cabVO.setProperty("TIPMOV", "P");
		}

		// The timestamp is set only when missing, so one already on the header stays; if no
		// operation type is found, it stays null.
		if (cabVO.getProperty("CODTIPOPER") != null && cabVO.getProperty("DHTIPOPER") == null) {
			DynamicVO topVO = CentralVendaRapidaHelper.getTipoOperVO(cabVO);

			if (topVO != null) {
				cabVO.setProperty("DHTIPOPER", topVO.getProperty("DHALTER"));
			}
		}

		if (cabVO.getProperty("CODTIPVENDA") != null && cabVO.getProperty("DHTIPVENDA") == null) {
			DynamicVO tpvVO = CentralVendaRapidaHelper.getTipVendaVO(cabVO);

			if (tpvVO != null) {
				cabVO.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
			}
		}

		// Partner defaults apply on insert only, so an update never replaces header fields from
		// the partner.
		if (isInsert && parcVO != null) {
			// The partner's seller is copied unless that seller's TIPVEND is C.
			if (cabVO.getProperty("CODVEND") == null && !"C".equals(parcVO.asDymamicVO("Vendedor").asString("TIPVEND"))) {
				cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
			}

			if (cabVO.getProperty("ISSRETIDO") == null) {
				cabVO.setProperty("ISSRETIDO", parcVO.getProperty("RETEMISS"));
			}

			if (cabVO.getProperty("CODEMP") == null && parcVO.asBigDecimal("CODEMPPREF") != null) {
				cabVO.setProperty("CODEMP", parcVO.getProperty("CODEMPPREF"));
			}

			DynamicVO cplParcVO = CentralVendaRapidaHelper.getCplParceiroVO(parcVO);

			if (cplParcVO != null) {

				BigDecimal codParcTransp = cplParcVO.asBigDecimal("CODPARCTRANSP");

				if (cabVO.getProperty("CODPARCTRANSP") == null && !BigDecimalUtil.isEmpty(codParcTransp)) {
					cabVO.setProperty("CODPARCTRANSP", codParcTransp);
				}

				BigDecimal codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");

				// The payment type and its DHTIPVENDA are set together from the looked-up record.
				// This runs after the timestamp step above, so the pair is filled directly here.
				if (cabVO.getProperty("CODTIPVENDA") == null && !BigDecimalUtil.isEmpty(codTipVenda)) {

					DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);

					if (tpvVO != null) {
						cabVO.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
						cabVO.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
					}
				}
			}
		}
	}

	private void inicializarItemVO(ContextoRegra ctx, boolean isInsert) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
		// The header is read from storage by the item's NUCVR, so it must already exist when the
		// item is saved.
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[] { itemVO.asBigDecimal("NUCVR") });

		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
		BigDecimal codEmp = cabVO.asBigDecimalOrZero("CODEMP");
		// As for headers, a null TIPMOV is treated as P; a header without CODEMP passes 0 as the
		// company.
		String tipMov = cabVO.asString("TIPMOV") != null ? cabVO.asString("TIPMOV") : "P";
		String usoProd = itemVO.asString("USOPROD");

		// Usage is derived only when it is absent and a product is set, from the product, company
		// and movement type.
		if (usoProd == null && !BigDecimalUtil.isEmpty(codProd)) {
			itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(codProd, codEmp, tipMov));
		}

		CentralVendaRapidaHelper.setPropertyZeroIfNull(itemVO, "VLRICMS,VLRIPI,BASESUBSTIT,VLRSUBST,VLRDESC,PERCDESC");

		// When the product does not use locations, an empty CODLOCALORIG defaults to zero.
		if (!prodVO.asBoolean("USALOCAL")) {
			CentralVendaRapidaHelper.setPropertyZeroIfNull(itemVO, "CODLOCALORIG");
		}

		itemVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
		// TIPLANCNOTA is overwritten from the product on every insert and update; RecalculoPrecoVR
		// reads Q here to pick the items priced by quantity.
		itemVO.setProperty("TIPLANCNOTA", prodVO.asString("TIPLANCNOTA"));

	}

}
