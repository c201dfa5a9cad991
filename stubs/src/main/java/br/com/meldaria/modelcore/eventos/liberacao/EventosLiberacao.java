// Stands in for the platform's br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao: the release events' descriptions (plain stand-in).
package br.com.meldaria.modelcore.eventos.liberacao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.math.BigDecimal;

public class EventosLiberacao {
	/** The platform's own description of a release event: none here. */
	public static String getDescricao(BigDecimal evento, JdbcWrapper jdbc) throws Exception {
		return "";
	}
}
