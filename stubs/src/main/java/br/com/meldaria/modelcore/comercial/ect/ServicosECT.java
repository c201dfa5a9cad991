// Stands in for the platform's br.com.meldaria.modelcore.comercial.ect.ServicosECT: the postal service (ECT) tracking client (plain stand-in).
package br.com.meldaria.modelcore.comercial.ect;

public class ServicosECT {

	public static class RastreamentoParam {
	}

	public static class RastreamentoResponse {
	}

	public br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoResponse getRastreamento(br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoParam p0) throws Exception {
		return null;
	}
}
