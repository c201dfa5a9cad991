package br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao;

/** Where a payment type's interest goes (TIPJURO). */
public enum TipoJuro {
	/**
	 * Each constant's name is its serialized form, so keep the names stable.
	 */
	INCLUIR_PRECO_PRODUTO, DESTACAR_NOTA_FISCAL
}
