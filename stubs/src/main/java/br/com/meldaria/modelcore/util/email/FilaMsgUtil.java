// Stands in for the platform's br.com.meldaria.modelcore.util.email.FilaMsgUtil: the platform's e-mail queue (plain stand-in).
package br.com.meldaria.modelcore.util.email;

import br.com.meldaria.jape.EntityFacade;

public class FilaMsgUtil {

	public static class Email {
		public Email(String destinatarios, String assunto, String mensagem) {
		}
	}

	/** No e-mail is queued or sent here. */
	public static void enviaEmail(EntityFacade dwfFacade, Email email) throws Exception {
	}
}
