// Stands in for the platform's br.com.meldaria.snkpixclient.dto.QRCodePIX: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class QRCodePIX {
	public Object getPix_link() throws Exception {
		return null;
	}

	public Object getEmv() throws Exception {
		return null;
	}

	public Object getImagem_base64() throws Exception {
		return null;
	}
}
