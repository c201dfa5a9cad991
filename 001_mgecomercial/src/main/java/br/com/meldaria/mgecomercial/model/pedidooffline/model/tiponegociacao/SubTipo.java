package br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao;

/** The kind of a payment type (SUBTIPOVENDA). */
public enum SubTipo {
	/**
	 * Gson writes the constant's name, so renaming one alters the JSON.
	 */
	A_VISTA, A_PRAZO, PARCELADA, CHEQUE_PRE_DATADO, CREDIARIO, FINANCEIRA, CARTAO_DE_CREDITO, CARTAO_DE_DEBITO
}
