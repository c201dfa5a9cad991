// Stands in for the platform's br.com.meldaria.modelcore.comercial.EnvioEmailNotaHelper: the note e-mail sender (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class EnvioEmailNotaHelper {
	public static java.util.Map buildEmailsToSendByResource(org.jdom.Element p0) throws Exception {
		return null;
	}

	public void inicializaNota(java.math.BigDecimal p0) throws Exception {
	}

	public boolean enviarEmails(java.util.Map p0) throws Exception {
		return false;
	}

	public boolean enviarEmails() throws Exception {
		return false;
	}

	public java.util.Collection<String> getMensagens() throws Exception {
		return new java.util.ArrayList();
	}

	public static org.jdom.Element buildEmailsToElement(java.math.BigDecimal p0) throws Exception {
		return null;
	}
}
