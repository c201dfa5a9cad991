// Stands in for the platform's br.com.meldaria.snkpixclient.PIXService: the PIX payment service client (plain stand-in).
package br.com.meldaria.snkpixclient;

public class PIXService {
	public br.com.meldaria.snkpixclient.dto.Transacao registrarCobrancaCnpj(Object p0, Object p1, java.math.BigDecimal p2, String p3) throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.Transacao registrarCobrancaCpf(Object p0, Object p1, java.math.BigDecimal p2, String p3) throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.Transacao consultaStatusTransacao(String p0) throws Exception {
		return null;
	}

	public PIXService(String url, br.com.meldaria.snkpixclient.enums.Banco banco, String chave, String clientId, String clientSecret, String apiKey) {
	}
}
