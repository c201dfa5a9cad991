// Stands in for the platform's br.com.meldaria.modelcore.comercial.mdfe.ImpressaoMDFeHelper: the printing of the MDF-e's document (DAMDFE) (plain stand-in: nothing is printed).
package br.com.meldaria.modelcore.comercial.mdfe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class ImpressaoMDFeHelper {

	/** A notice about the printing of one manifest. */
	public static class AvisoImpressaoMDFe {
		public final BigDecimal nuViag;
		public final BigDecimal seqMdfe;
		public final String msg;

		public AvisoImpressaoMDFe(BigDecimal nuViag, BigDecimal seqMdfe, String msg) {
			this.nuViag = nuViag;
			this.seqMdfe = seqMdfe;
			this.msg = msg;
		}
	}

	public void imprimir(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
	}

	public boolean hasMensagens() {
		return false;
	}

	public Collection<String> getMensagens() {
		return new ArrayList<String>();
	}

	public boolean hasImpressoesPendentes() {
		return false;
	}

	public Element getImpressoesSolicitadasElement() {
		return new Element("impressoes");
	}
}
