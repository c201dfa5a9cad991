// Stands in for the platform's br.com.meldaria.modelcore.comercial.eventos.EventosHelpper: the commercial events engine's validations (plain stand-in: no event fires).
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.modelcore.util.ValidationMessages;

import java.math.BigDecimal;

public class EventosHelpper {
	/** No release is asked for the note's confirmation. */
	public static ValidationMessages validarLiberacaoConfirmacao(BigDecimal nuNota, boolean exigeLiberacao) throws Exception {
		return new ValidationMessages();
	}

	/** No event about a partner without sales. */
	public static ValidationMessages validarParceiroSemVenda(BigDecimal nuNota) throws Exception {
		return new ValidationMessages();
	}

	/** No event about the partner's delays. */
	public static ValidationMessages validarAtraso(BigDecimal nuNota) throws Exception {
		return new ValidationMessages();
	}
}
