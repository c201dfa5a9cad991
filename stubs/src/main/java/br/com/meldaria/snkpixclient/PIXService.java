// Stands in for the platform's br.com.meldaria.snkpixclient.PIXService: the PIX payment service client (plain stand-in).
package br.com.meldaria.snkpixclient;

public class PIXService {
	public Object registrarCobrancaCnpj(Object p0, Object p1, java.math.BigDecimal p2, String p3) throws Exception {
		return null;
	}

	public Object registrarCobrancaCpf(Object p0, Object p1, java.math.BigDecimal p2, String p3) throws Exception {
		return null;
	}

	public Object consultaStatusTransacao(String p0) throws Exception {
		return null;
	}
}
