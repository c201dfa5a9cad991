// Stands in for the platform's br.com.meldaria.snkpixclient.dto.PagamentoPix: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class PagamentoPix {
	public Object getEndToEndId() throws Exception {
		return null;
	}

	public Object getTxId() throws Exception {
		return null;
	}

	public Object getValor() throws Exception {
		return null;
	}

	public Object getHorario() throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.Pagador getPagador() throws Exception {
		return null;
	}
}
