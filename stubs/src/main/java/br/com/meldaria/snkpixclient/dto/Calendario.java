// Stands in for the platform's br.com.meldaria.snkpixclient.dto.Calendario: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class Calendario {
	public Object getCriacao() throws Exception {
		return null;
	}

	public Object getExpiracao() throws Exception {
		return null;
	}
}
