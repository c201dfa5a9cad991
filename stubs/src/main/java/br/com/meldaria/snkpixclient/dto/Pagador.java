// Stands in for the platform's br.com.meldaria.snkpixclient.dto.Pagador: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class Pagador {
	public Object getNome() throws Exception {
		return null;
	}

	public Object getCpf() throws Exception {
		return null;
	}

	public Object getCnpj() throws Exception {
		return null;
	}
}
