// Stands in for the platform's br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper: the printing of notes (plain stand-in: nothing is printed).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class ImpressaoNotaHelpper {

	public void inicializaNota(BigDecimal nuNota) throws Exception {
	}

	public void imprimirNota() throws Exception {
	}

	public Collection<Object> getImpressoesSolicitadas() {
		return new ArrayList<Object>();
	}

	public Element getImpressoesSolicitadasElement() {
		return new Element("impressoes");
	}

	public Collection<String> getMensagens() {
		return new java.util.ArrayList<String>();
	}
}
