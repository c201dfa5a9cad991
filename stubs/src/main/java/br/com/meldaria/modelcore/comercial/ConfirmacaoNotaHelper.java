// Stands in for the platform's br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper: the note confirmation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ConfirmacaoNotaHelper {
	public static br.com.meldaria.jape.vo.PrePersistEntityState buildPrePersistState(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	/** The core would confirm the note through the rules: nothing is confirmed here. */
	public static void confirmarNota(java.math.BigDecimal nuNota, br.com.meldaria.modelcore.comercial.BarramentoRegra barramento, boolean silencioso) throws Exception {
	}

	public static void confirmarNota(java.math.BigDecimal nuNota, br.com.meldaria.modelcore.comercial.BarramentoRegra barramento) throws Exception {
	}
}
