// Stands in for the platform's br.com.meldaria.modelcore.recivers.EmailJobHelpper: the e-mail receiver (a plain stand-in: no mail server is reached).
package br.com.meldaria.modelcore.recivers;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class EmailJobHelpper {
	private Element configuracao;

	public void setConfiguracao(Element configuracao) {
		this.configuracao = configuracao;
	}

	/** Reads no mailbox: no messages. */
	public Collection<String> configProcessaRecebimentoEmail(Element config, JapeSession.SessionHandle hnd, JdbcWrapper jdbc) throws Exception {
		setConfiguracao(config);
		return new ArrayList<String>();
	}

	/** Opens no connection. */
	public void connectionTest() throws Exception {
	}
}
