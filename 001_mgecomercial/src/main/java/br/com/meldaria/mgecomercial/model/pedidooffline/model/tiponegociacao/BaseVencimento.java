package br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao;

/** How an installment's due date is reckoned (the payment type's BASEPRAZO). */
public enum BaseVencimento {
	/**
	 * When Gson writes these, a constant appears by its name, so renaming one changes the output.
	 */
	USA_DO_TIPO_NEGOCIACAO, FORA_A_SEMANA, FORA_A_DEZENA, FORA_A_QUINZENA, ULTIMO_DIA_DO_MES, QUINZENA_FIM_MES, DATA_ATUAL
}
