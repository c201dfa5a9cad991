// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper: the core's kit (composition) engine for a note's item (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SuporteKitHelper {
	public SuporteKitHelper(DynamicVO itemVO) {
	}

	/** The kit's parent item, read by its key. */
	public static DynamicVO posicionaProdutoPai(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
	}

	/** The formula's information (MSGVALIDACAO, QTDFORMULA, MPINSERIDA): none here. */
	public Map<String, Object> getInfoFormulaComposicao() throws Exception {
		return new HashMap<String, Object>();
	}

	public boolean getHabilitaKitRevenda() throws Exception {
		return false;
	}

	public void ratearKit() throws Exception {
	}

	public void somarPrecoMp(boolean p0) throws Exception {
	}
}
