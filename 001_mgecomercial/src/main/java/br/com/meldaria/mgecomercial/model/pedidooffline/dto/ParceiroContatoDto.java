/*
 * The constructor is the only way in: it sets a partner contact's three fields, which no method
 * here reads or changes.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;

/** A contact of a partner. */
public class ParceiroContatoDto {
	private BigDecimal codContato;
	private String nomeContato;
	private String telefone;

	public ParceiroContatoDto(BigDecimal codContato, String nomeContato, String telefone) {
		this.codContato = codContato;
		this.nomeContato = nomeContato;
		this.telefone = telefone;
	}
}
