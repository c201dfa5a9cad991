// Stands in for the platform's br.com.meldaria.modelcore.comercial.EnvioEmailNotaHelper: the note e-mail sender (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class EnvioEmailNotaHelper {
	public static java.util.Map buildEmailsToSendByResource(org.jdom.Element p0) throws Exception {
		return null;
	}

	public void inicializaNota(java.math.BigDecimal p0) throws Exception {
	}

	public Object enviarEmails(java.util.Map p0) throws Exception {
		return null;
	}

	public Object enviarEmails() throws Exception {
		return null;
	}

	public boolean getMensagens() throws Exception {
		return false;
	}

	public static Object buildEmailsToElement(java.math.BigDecimal p0) throws Exception {
		return null;
	}
}
