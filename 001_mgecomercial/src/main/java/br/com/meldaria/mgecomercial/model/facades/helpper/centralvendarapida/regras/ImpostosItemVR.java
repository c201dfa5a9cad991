/*
 * Keeps quick-sale tax values and order totals in step with item and header changes. Before an
 * item is saved, its taxes are computed on its own new value object. Before a header change to
 * operation type, company, partner, payment type or seller is saved, every item of the order is
 * loaded, recomputed against the new header and written back. After the save,
 * CentralVendaRapidaHelper.totalizarNota re-totals the order by NUCVR, so the taxes are in place
 * before the totals are summed.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.ImpostosCVRHelper;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ImpostosItemVR extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemPedidoVR".equals(entityName)) {
			ImpostosCVRHelper.calcularImpostosItem(ctx.getPrePersistEntityState().getNewVO());
		}

	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO vo = ctx.getPrePersistEntityState().getNewVO();
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();

		if ("ItemPedidoVR".equals(entityName)) {
			ImpostosCVRHelper.calcularImpostosItem(vo);
		}else if ("CabecalhoVendaRapida".equals(entityName) && mf.isModifingAny("CODTIPOPER,CODEMP,CODPARC,CODTIPVENDA"
				+ ",CODVEND")) {
			// The header is not yet saved here, so cabVO holds the new values and the items are
			// taxed against those rather than against the stored header.
			calcularImpostos(vo);
		}
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemPedidoVR".equals(entityName)) {
			totalizarNota(ctx);
		}

	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();

		if ("ItemPedidoVR".equals(entityName)) {
			totalizarNota(ctx);
		} else if ("CabecalhoVendaRapida".equals(entityName) && mf.isModifingAny("CODTIPOPER,CODEMP,CODPARC,CODTIPVENDA"
				+ ",CODVEND")) {
			// Re-totals after the header save so that the item taxes recomputed in beforeUpdate
			// are the ones summed.
			totalizarNota(ctx);
		}
	}

	@Override
	public void afterDelete(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		if ("ItemPedidoVR".equals(entityName)) {
			totalizarNota(ctx);
		}
	}

	private void totalizarNota(ContextoRegra ctx) throws Exception {

		DynamicVO vo = ctx.getPrePersistEntityState().getNewVO();
		
		CentralVendaRapidaHelper.totalizarNota(vo.asBigDecimal("NUCVR"));

	}

	/**
	 * Loads every item with this NUCVR; an order with no items changes nothing.
	 */
	private void calcularImpostos(DynamicVO cabVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> itens = dwfFacade
				.findByDynamicFinder(new FinderWrapper("ItemPedidoVR", "this.NUCVR = ?",
						new Object[] { cabVO.asBigDecimal("NUCVR") }));

		for (PersistentLocalEntity entity : itens) {
			DynamicVO itemVO = (DynamicVO) entity.getValueObject();

			// The two-argument form taxes the item from the passed header VO, and setValueObject
			// below writes the recomputed item back to its entity.
			ImpostosCVRHelper.calcularImpostosItem(cabVO, itemVO);

			entity.setValueObject((EntityVO) itemVO);
		}
	}

}
