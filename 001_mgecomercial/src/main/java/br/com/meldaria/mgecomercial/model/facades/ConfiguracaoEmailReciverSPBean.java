/*
 * E-mail reception services built around one stored configuration kept under key zero and the name
 * br.com.meldaria.ConfiguracaoEmail.conf. consultarNotas loads that configuration and lets
 * EmailJobHelpper process incoming mail, testarConfiguracoes checks a configuration sent in the
 * request without storing it, and removerConfiguracao deletes the stored one. Only the delete path
 * rethrows through SPBeanUtils with the session context; the other two use
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.recivers.EmailJobHelpper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Classe com serviços (Service Provider) associados à configuração de
 * recebimento de e-mail.
 */
public class ConfiguracaoEmailReciverSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	private SessionContext context = null;

	public void consultarNotas(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			EmailJobHelpper emailHelpper = new EmailJobHelpper();

			// Reads the configuration under the same key and name that removerConfiguracao
			// deletes; with none found the call fails with COM_E00111.
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.ConfiguracaoEmail.conf");

			if (config == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00111", new Exception("Não foi localizado configuração para busca de e-mail."));

			Element responseElem = ctx.getBodyElement();
			
			// The helper receives the open session handle and the JDBC wrapper, both of which are
			// closed in finally once it returns or fails.
			Collection<String> mensagens = emailHelpper.configProcessaRecebimentoEmail(config, hnd, jdbc);
			
			//Adiciona as mensagens no ELEMENT de resposta ...
			if (mensagens != null && !mensagens.isEmpty()){
				Element avisosElem = new Element("avisos");
				for (String msg : mensagens) {
					Element msgElem = new Element("aviso");
					msgElem.addContent(msg);
					avisosElem.addContent(msgElem);
				}
				responseElem.addContent(avisosElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC wrapper is closed before the Jape session it was taken from.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void testarConfiguracoes(ServiceContext ctx) throws MGEModelException {

		Element config = null;

		try {
			// No Jape session is opened here; the configuration comes straight from the request's
			// config child and is handed to the helper before connectionTest runs.
			config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

			if (config == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00112", new Exception("Não foi localizado configuração para busca de e-mail."));

			EmailJobHelpper emailHelpper = new EmailJobHelpper();
			emailHelpper.setConfiguracao(config);
			emailHelpper.connectionTest();

		} catch (Exception e) {
			// On failure the senhaEmail attribute of the request element is overwritten with
			// asterisks before the exception is rethrown, so the typed password no longer sits in
			// that element.
			if (config != null && config.getAttribute("senhaEmail") != null) {
				config.getAttribute("senhaEmail").setValue("********");
			}
			MGEModelException.throwMe(e);
		}
	}

	public void removerConfiguracao(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ConfigUtils.deleteConfig(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, "br.com.meldaria.ConfiguracaoEmail.conf");
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
