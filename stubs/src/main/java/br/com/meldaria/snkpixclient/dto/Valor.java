// Stands in for the platform's br.com.meldaria.snkpixclient.dto.Valor: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class Valor {
	public Object getOriginal() throws Exception {
		return null;
	}

	public Object getJuros() throws Exception {
		return null;
	}

	public Object getMulta() throws Exception {
		return null;
	}

	public Object getDesconto() throws Exception {
		return null;
	}

	public Object getPorcentagemJuros() throws Exception {
		return null;
	}

	public Object getPorcentagemDesconto() throws Exception {
		return null;
	}
}
