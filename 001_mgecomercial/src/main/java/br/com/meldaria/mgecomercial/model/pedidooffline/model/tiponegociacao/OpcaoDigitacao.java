package br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao;

/** What the user types for an installment (DIGVENDA). */
public enum OpcaoDigitacao {
	/**
	 * Serialized by constant name, so a rename changes what the JSON carries.
	 */
	NAO_DIGITA, DIGITA_DATA_VALOR, DIGITA_DATA, DIGITA_PRAZO_VALOR, DIGITA_PRAZO, DIGITA_VALOR
}
