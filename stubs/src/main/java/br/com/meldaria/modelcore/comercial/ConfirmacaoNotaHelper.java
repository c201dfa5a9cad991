// Stands in for the platform's br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper: the note confirmation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.math.BigDecimal;

public class ConfirmacaoNotaHelper {
	public static br.com.meldaria.jape.vo.PrePersistEntityState buildPrePersistState(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	/** The core would confirm the note through the rules: nothing is confirmed here. */
	public static br.com.meldaria.jape.vo.PrePersistEntityState confirmarNota(java.math.BigDecimal nuNota, br.com.meldaria.modelcore.comercial.BarramentoRegra barramento, boolean silencioso) throws Exception {
		return confirmarNota(nuNota, barramento);
	}

	/** The core would confirm the note: here the note's header is returned as it is stored. */
	public static br.com.meldaria.jape.vo.PrePersistEntityState confirmarNota(java.math.BigDecimal nuNota, br.com.meldaria.modelcore.comercial.BarramentoRegra barramento) throws Exception {
		br.com.meldaria.jape.vo.DynamicVO cabVO = (br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		return br.com.meldaria.jape.vo.PrePersistEntityState.build(br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade(), "CabecalhoNota", cabVO, cabVO.buildClone(), null);
	}
}
