// Stands in for the platform's br.com.meldaria.modelcore.helper.ImpressaoEtiquetaVolConferenciaHelper: prints a conference's volume labels (plain stand-in: prints nothing, leaves no print pending).
package br.com.meldaria.modelcore.helper;

import java.math.BigDecimal;

import org.jdom.Element;

public class ImpressaoEtiquetaVolConferenciaHelper {
	private BigDecimal nuConf;
	private String tipoImpressao;
	private BigDecimal ordemIniEmb;
	private BigDecimal ordemFimEmb;
	private BigDecimal ordemIniNEmb;
	private BigDecimal ordemFimNEmb;

	public void setConf(BigDecimal nuConf) {
		this.nuConf = nuConf;
	}

	public void setTipoImpressao(String tipoImpressao) {
		this.tipoImpressao = tipoImpressao;
	}

	public void setOrdemIniEmb(BigDecimal ordem) {
		this.ordemIniEmb = ordem;
	}

	public void setOrdemFimEmb(BigDecimal ordem) {
		this.ordemFimEmb = ordem;
	}

	public void setOrdemIniNEmb(BigDecimal ordem) {
		this.ordemIniNEmb = ordem;
	}

	public void setOrdemFimNEmb(BigDecimal ordem) {
		this.ordemFimNEmb = ordem;
	}

	/** The platform's label printing: nothing is printed here. */
	public void imprimir() throws Exception {
	}

	public boolean hasImpressoesPendentes() {
		return false;
	}

	public Element getImpressoesSolicitadasElement() {
		return new Element("impressoes");
	}
}
