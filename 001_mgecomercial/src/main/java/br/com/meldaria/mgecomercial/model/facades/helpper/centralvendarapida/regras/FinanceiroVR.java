/*
 * Rebuilds the financial records of a quick-sale order after its items are inserted, updated or
 * deleted, or after its header changes a field that affects billing. Each hook checks the entity
 * name of the saved state and, on a match, passes the order number NUCVR from the new value object
 * to FinanceiroCVRHelper.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.FinanceiroCVRHelper;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

public class FinanceiroVR extends RegraAdapter {

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {

		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("ItemPedidoVR".equals(entityName)) {
			refazerFinanceiro(ctx);
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {

		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();
		String fields = null;

		if ("ItemPedidoVR".equals(entityName)) {
			// Only these item amounts trigger a rebuild; an update that touches other item columns
			// leaves the financial records as they are.
			fields = "VLRTOT,VLRDESC,VLRIPI";
		} else if ("CabecalhoVendaRapida".equals(entityName)) {
			fields = "CODPARC,CODTIPOPER,CODTIPVENDA,CODEMP,VLRNOTA,CODVEND";
		}

		if (modifingFields.isModifingAny(fields)) {
			refazerFinanceiro(ctx);
		}
	}

	@Override
	public void afterDelete(ContextoRegra ctx) throws Exception {

		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("ItemPedidoVR".equals(entityName)) {
			refazerFinanceiro(ctx);
		}
	}

	private void refazerFinanceiro(ContextoRegra ctx) throws Exception {

		DynamicVO vo = ctx.getPrePersistEntityState().getNewVO();
		
		// The whole order's financial records are rebuilt from its number, not only the part tied
		// to the changed row.
		FinanceiroCVRHelper.refazerFinanceiro(vo.asBigDecimal("NUCVR"));
	}

}
