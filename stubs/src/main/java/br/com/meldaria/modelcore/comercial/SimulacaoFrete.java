// Stands in for the platform's br.com.meldaria.modelcore.comercial.SimulacaoFrete: the freight simulation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class SimulacaoFrete {
	public java.util.Collection calcularMenoresPrecos(java.math.BigDecimal p0) throws Exception {
		return new java.util.ArrayList();
	}

	public static class ValorFrete {
	}

	public static class EventoCalculado {
	}
}
