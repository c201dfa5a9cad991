// Stands in for the platform's br.com.meldaria.modelcore.comercial.ImportacaoNfParaCteHelper: the CT-e engine's import of invoices (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Element;

/** The core would read invoices (from the system, an XML, the SEFAZ or an e-mail) and build a CT-e: nothing is read or built here. */
public class ImportacaoNfParaCteHelper {
	public ImportacaoNfParaCteHelper(Element paramsTela, Element confPreferencias, EntityFacade dwfFacade) {
	}

	public ImportacaoNfParaCteHelper(Element paramsTela, EntityFacade dwfFacade) {
	}

	public Element processaDadosComInfoSistema(BigDecimal nuNota) throws Exception {
		return null;
	}

	public Element processaDadosComXml(Collection<Element> xmlList) throws Exception {
		return null;
	}

	public static JsonObject getDadosSefaz(Element source) throws Exception {
		return null;
	}

	public Element processaDadosSefaz(JsonObject dadosSefaz, Element retorno) throws Exception {
		return retorno;
	}

	public static void setDadosVariaveisNoRetorno(Element retorno, JsonObject dadosSefaz) throws Exception {
	}

	public Element processaDadosRecebidosPorEmail(String chaveAcesso) throws Exception {
		return null;
	}

	public BigDecimal gerarCte() throws Exception {
		return null;
	}
}
