// Stands in for the platform's br.com.meldaria.modelcore.comercial.dfe.EventoDFe: a document or event received from the authority's distribution service.
package br.com.meldaria.modelcore.comercial.dfe;

import java.math.BigDecimal;

import org.jdom.Element;

public abstract class EventoDFe {
	private String tipoAmbiente;
	private BigDecimal codEmp;
	private String nsu;
	private String schema;
	private Element xmlEvento;
	private boolean maxNSUAtingido;
	private String chaveAcesso;

	/** Clears what belongs to one received document, so that the object serves the next. */
	public void limparCamposReutilizaveis() {
		nsu = null;
		schema = null;
		xmlEvento = null;
		maxNSUAtingido = false;
		chaveAcesso = null;
	}

	public void setTipoAmbiente(String tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public String getNsu() {
		return nsu;
	}

	public void setNsu(String nsu) {
		this.nsu = nsu;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setXmlEvento(Element xmlEvento) {
		this.xmlEvento = xmlEvento;
	}

	public void setMaxNSUAtingido(boolean maxNSUAtingido) {
		this.maxNSUAtingido = maxNSUAtingido;
	}

	/** The key of the document, as the engine's handling of it found it. */
	public String getChaveAcesso() {
		return chaveAcesso;
	}
}
