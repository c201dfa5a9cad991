// Stands in for the platform's br.com.meldaria.modelcore.comercial.eventos.EventoAtraso: the event of a partner's overdue debts (plain stand-in: no delay is found).
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EventoAtraso {
	public EventoAtraso(BigDecimal codEvento) {
	}

	/** The partner's delay figures (DEBITO, ...): none. */
	public Map getAtrasoParceiro(DynamicVO parceiroVO) throws Exception {
		return new HashMap();
	}
}
