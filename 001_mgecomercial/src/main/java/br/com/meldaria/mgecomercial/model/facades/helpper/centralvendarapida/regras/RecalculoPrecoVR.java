/*
 * Reprices the items of a quick-sale order before a header update is saved, when the change
 * touches a field the configured price table depends on. The parameter os.tipo.tabela.preco picks
 * the pricing basis through the isPrecoPor checks: 9 for company, 5 or 7 for payment type, 1 or 7
 * for seller, and 2, 3, 4, 8 or 9 for partner. A price table on the old or the new operation type
 * triggers repricing when the operation type changes. When dynamic pricing is on, every update
 * handled here reprices.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;

public class RecalculoPrecoVR extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
		ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();
		
		int tipoPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
		int recalculaPreco = MGECoreParameter.getParameterAsInt("com.recalcula.preco.altera.tipneg");
		
		// The branches form one else-if chain, so the first match decides and at most one
		// repricing runs per update; dynamic pricing comes first and overrides the field checks.
		if(CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
			recalcularPreco(dwfFacade, cabVO);
		}else if (modifingFields.isModifing("CODEMP") && isPrecoPorEmpresa(tipoPreco)) {
		    recalcularPreco(dwfFacade, cabVO);
		} else if(modifingFields.isModifing("CODTIPVENDA")) {
			// Parameter value 1 forces a full reprice on a payment type change, as does a seller,
			// partner or operation type changed with it that the table depends on; otherwise 0
			// reprices only items priced by quantity; any other value leaves prices alone.
			if(isPrecoPorTipoNegociacao(tipoPreco) || recalculaPreco == 1
					|| (modifingFields.isModifing("CODVEND") && isPrecoPorVendedor(tipoPreco))
					|| (modifingFields.isModifing("CODPARC") && isPrecoPorParceiro(tipoPreco))
					|| (modifingFields.isModifing("CODTIPOPER") && isPrecoPorTop(cabVO, oldCabVO))) {
				recalcularPreco(dwfFacade, cabVO);
			}else if(recalculaPreco == 0) {
				recalcularPreco(dwfFacade, cabVO, true);
			}
		} else if(modifingFields.isModifing("CODVEND") && isPrecoPorVendedor(tipoPreco)) {
			recalcularPreco(dwfFacade, cabVO);
		} else if (modifingFields.isModifing("CODPARC") && isPrecoPorParceiro(tipoPreco)) {
		    recalcularPreco(dwfFacade, cabVO);
		} else if (modifingFields.isModifing("CODTIPOPER") && isPrecoPorTop(cabVO, oldCabVO)) {
			recalcularPreco(dwfFacade, cabVO);
		}
	}

	/**
	 * A full reprice covers every item of the order, whatever its TIPLANCNOTA.
	 */
	private void recalcularPreco(EntityFacade dwfFacade, DynamicVO cabVO) throws Exception{
		recalcularPreco(dwfFacade, cabVO, false);
	}

	private void recalcularPreco(EntityFacade dwfFacade, DynamicVO cabVO, boolean recalcItemQtd)
			throws Exception {
		Collection<PersistentLocalEntity> itens = dwfFacade.findByDynamicFinder(new FinderWrapper("ItemPedidoVR", "this.NUCVR = ?", new Object[] { cabVO.asBigDecimal("NUCVR") }));
		CentralVendaRapidaHelper helper = new CentralVendaRapidaHelper();
		for (PersistentLocalEntity itemEntity : itens) {
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			boolean isQtd = false;
			// With recalcItemQtd true, items typed Q, null and Q reprice the first and third; with
			// false, all three are repriced.
			if (recalcItemQtd && "Q".equals(itemVO.asString("TIPLANCNOTA"))) {
				isQtd = true;
			}

			boolean recalcularPreco = (!recalcItemQtd) || (recalcItemQtd && isQtd);
			if (recalcularPreco) {
				CentralVendaRapidaHelper.ParamsCalcValor params = new CentralVendaRapidaHelper.ParamsCalcValor();
				// The item is recalculated with _RECALC_PRECO as the changed field and the new
				// header VO, so prices follow the header values being saved.
				params.setCampoAlterado("_RECALC_PRECO");
				params.setCabVO(cabVO);
				params.setItemVO(itemVO);

				helper.calculaValoresItem(params);

				// Writes the recalculated VO back to the stored item; items skipped above keep
				// their stored values.
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}
	}

	private boolean isPrecoPorEmpresa(int tipoPreco) throws Exception {
		return tipoPreco == 9;
	}

	private boolean isPrecoPorTipoNegociacao(int tipoPreco) throws Exception {
		return tipoPreco == 5
				|| tipoPreco == 7;
	}

	private boolean isPrecoPorVendedor(int tipoPreco) throws Exception {
		return tipoPreco == 1
				|| tipoPreco == 7;
	}

	private boolean isPrecoPorParceiro(int tipoPreco) throws Exception {
		// Type 9 also counts as company pricing, so under 9 a partner change reprices as well as a
		// company change.
		return tipoPreco == 4
				|| tipoPreco == 9
				|| tipoPreco == 8
				|| tipoPreco == 2
				|| tipoPreco == 3;
	}

	private boolean isPrecoPorTop(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		boolean recalcPrecoTOP = false;
		// When oldCabVO is null, only the new operation type counts. A table on either the old or
		// the new type returns true, so moving away from a table-priced type also reprices.
		boolean usavaPPT = oldCabVO != null && PrecificadorTopHelper.topTemTabelaDePreco(oldCabVO.asBigDecimal("CODTIPOPER"));
		recalcPrecoTOP = usavaPPT || PrecificadorTopHelper.topTemTabelaDePreco(cabVO.asBigDecimal("CODTIPOPER"));
		return recalcPrecoTOP;
	}

}
