// Stands in for the platform's br.com.meldaria.snkpixclient.dto.Cobranca: a PIX payment client's data (plain stand-in).
package br.com.meldaria.snkpixclient.dto;

public class Cobranca {
	public Object getChave() throws Exception {
		return null;
	}

	public Object getTxid() throws Exception {
		return null;
	}

	public Object getRevisao() throws Exception {
		return null;
	}

	public Object getLocation() throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.enums.StatusCobranca getStatus() throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.Valor getValor() throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.Calendario getCalendario() throws Exception {
		return null;
	}

	public Object getSolicitacaoPagador() throws Exception {
		return null;
	}

	public br.com.meldaria.snkpixclient.dto.PagamentoPix getPagamento() throws Exception {
		return null;
	}
}
