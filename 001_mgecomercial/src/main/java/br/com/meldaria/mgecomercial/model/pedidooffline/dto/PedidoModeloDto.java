package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;

/** An order that serves as the model of new offline orders. */
public class PedidoModeloDto {
	/**
	 * Write-only here: Gson reads the fields directly, so no getters are needed.
	 */
	private BigDecimal nuNota;
	private String descrNota;
	private boolean padrao;

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public void setDescrNota(String descrNota) {
		this.descrNota = descrNota;
	}

	public void setPadrao(boolean padrao) {
		this.padrao = padrao;
	}
}
