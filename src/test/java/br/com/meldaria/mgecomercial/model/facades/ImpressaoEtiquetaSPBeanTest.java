/*
 * Covers the label printing service. baixarLayout for the PARCEIRO layout returns the report file
 * name plus a session key made of that name and a suffix. imprimirEtiquetasParceiro then prints
 * two labels of partner 10 with report 7. With isHTML5 true, the response carries a session key
 * starting ETIQUETA_PARCEIRO. With isHTML5 false, the response element has no content.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** ImpressaoEtiquetaSP from the host's start (the report engine and the printer are the platform's). */
public class ImpressaoEtiquetaSPBeanTest extends HostTestSupport {

	@Test
	public void baixarLayoutEImprimirEtiquetasDeParceiros() throws Throwable {
		Element layout = call("ImpressaoEtiquetaSP.baixarLayout", "<requestBody><tipoLayout>PARCEIRO</tipoLayout></requestBody>");
		assertEquals("resources/etiquetas_parc.jrxml", layout.getChildText("nomeArquivo"));
		assertTrue(layout.getChildText("chaveArquivo").startsWith("resources/etiquetas_parc.jrxml_"));
		sql("INSERT INTO TSIRFE (NURFE) VALUES (7)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10, 'LOJA')");
		String impressao = "<impressao quantidade='2' isHTML5='%s'><relatorio>7</relatorio><parceiro>10</parceiro></impressao>";
		assertTrue(call("ImpressaoEtiquetaSP.imprimirEtiquetasParceiro", "<requestBody>" + String.format(impressao, "true") + "</requestBody>").getChildText("chaveArquivo").startsWith("ETIQUETA_PARCEIRO"));
		assertEquals(0, call("ImpressaoEtiquetaSP.imprimirEtiquetasParceiro", "<requestBody>" + String.format(impressao, "false") + "</requestBody>").getContentSize());
	}
}
