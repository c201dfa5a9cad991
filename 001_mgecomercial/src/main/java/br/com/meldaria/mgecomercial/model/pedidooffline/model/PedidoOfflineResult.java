package br.com.meldaria.mgecomercial.model.pedidooffline.model;

import java.math.BigDecimal;

/** What became of one order of a batch: the note it made, or the error that refused it. */
public class PedidoOfflineResult {
	/**
	 * Each constructor sets only one of nunota or message and leaves the other null.
	 */
	private final int index;
	private BigDecimal nunota;
	private String message;

	public PedidoOfflineResult(int index, BigDecimal nunota) {
		this.index = index;
		this.nunota = nunota;
	}

	public PedidoOfflineResult(int index, String message) {
		this.index = index;
		this.message = message;
	}
}
