// Stands in for the platform's br.com.meldaria.snkpixclient.dto.Transacao: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class Transacao {
	public br.com.meldaria.snkpixclient.dto.QRCodePIX getQrCodePIX() throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.Cobranca getCobranca() throws Exception {
		return null;
	}

	public Object getComprovante() throws Exception {
		return null;
	}
}
