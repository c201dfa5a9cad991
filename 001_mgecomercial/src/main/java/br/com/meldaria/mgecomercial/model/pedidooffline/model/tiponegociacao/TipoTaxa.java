package br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao;

/** What a payment type's rate is (TIPTAXA). */
public enum TipoTaxa {
	/**
	 * TipoNegociacaoDto keeps tipoTaxa as text, not as this enum.
	 */
	DESCONTO, JURO_TAXA_UNICA
}
