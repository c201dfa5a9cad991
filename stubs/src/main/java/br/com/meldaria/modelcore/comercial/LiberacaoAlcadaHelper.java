// Stands in for the platform's br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper: the approval (release) engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class LiberacaoAlcadaHelper {
	public static void processarLiberacao(br.com.meldaria.modelcore.comercial.LiberacaoSolicitada p0) throws Exception {
	}

	public static org.jdom.Element buildXMLLiberacoesPendentes(java.util.Collection p0) throws Exception {
		return null;
	}
}
