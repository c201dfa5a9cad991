// Stands in for the platform's br.com.meldaria.modelcore.comercial.ImpressaoSolicitada: a print the engines ask the client to make.
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

public class ImpressaoSolicitada {
	private BigDecimal codAta;
	private String descricao;
	private String impressora;
	private String tipo;

	public ImpressaoSolicitada(BigDecimal codAta, String descricao, String impressora, String tipo) {
		this.codAta = codAta;
		this.descricao = descricao;
		this.impressora = impressora;
		this.tipo = tipo;
	}

	public BigDecimal getCodAta() {
		return codAta;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getImpressora() {
		return impressora;
	}

	public String getTipo() {
		return tipo;
	}

	/** The prints as the client reads them: an impressoes element with one impressao a print. */
	public static Element buildImpressoesElementFromCollection(Collection<?> impressoes) {
		Element element = new Element("impressoes");
		for (Object impressao : impressoes) {
			element.addContent(new Element("impressao").setText(String.valueOf(impressao)));
		}
		return element;
	}
}
