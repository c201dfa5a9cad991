// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper: the engine of the recipient's manifest (MD-e) of fiscal documents (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;

import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosMDeHelper {

	public ServicosMDeHelper(BigDecimal codEmp) {
	}

	public void setEmpresa(Empresa empresa) {
	}

	public void setParamsChamadaServico(Element params) {
	}

	/** Would query the authority for the company's documents: no service is reached. */
	public void processaConsultaNotas(boolean validarConsulta) throws Exception {
	}

	/** Would send the listed documents again through the engine: nothing is sent. */
	public void prepararReprocessamento(String documentos) throws Exception {
	}

	/** The request document of a distribution query: none is built here. */
	public static Document getDocumentToService(PreferenciasConsultaDFe preferencias) throws Exception {
		return null;
	}

	public static String resolveVersionDFe(int versao, boolean versaoV3) {
		return null;
	}

	public void tratarRetorno(EventoDFe evento, boolean manual) throws Exception {
	}

	public void tratarRetornoDFeCTe(EventoDFe evento, boolean manual) throws Exception {
	}
}
