// Stands in for the platform's br.com.meldaria.modelcore.comercial.ContextoRegra: what a rule is called with: the entity's state and the bus.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;

public class ContextoRegra {
	private final PrePersistEntityState state;
	private final BarramentoRegra barramento;

	public ContextoRegra(PrePersistEntityState state, BarramentoRegra barramento) {
		this.state = state;
		this.barramento = barramento;
	}

	public PrePersistEntityState getPrePersistEntityState() {
		return state;
	}

	public BarramentoRegra getBarramento() {
		return barramento;
	}
}
