/*
 * Checks how the listener fills a product's calculated FCI fields, either from the product itself
 * or from the row of the company set by property.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class FichaConteudoImportacaoCrudListenerTest extends HostTestSupport {

	/**
	 * Loads the single product with the company fixed at 1 and the given fcipendente flag.
	 */
	private Element produto(String pendente) throws Throwable {
		return call("CRUD.loadRecords", "<crud entity='Produto' listener='FichaConteudoImportacaoCrudListener'>"
				+ "<property name='br.com.meldaria.mgecomercial.fichaconteudoimportacao.codemp' value='1'/>"
				+ "<property name='br.com.meldaria.mgecomercial.fichaconteudoimportacao.fcipendente' value='" + pendente + "'/></crud>").getChild("records").getChild("record");
	}

	@Test
	public void usaOsValoresDaEmpresaSoParaFciPendenteComParcelaImportada() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, CODFCI, VLRCOMERC) VALUES (1, 'A', 10)", "INSERT INTO TGFPEM (CODEMP, CODPROD, CODFCI, VLRCOMERC, VLRPARCIMPEXT) VALUES (1, 1, 'PENDENTE', 20, 5)");
		Element p = produto("N");
		// With the flag off, the product's own code and value of 10 are used, and the imported
		// share is 0.
		assertEquals("A|10|0", p.getAttributeValue("CODFCICALC") + "|" + p.getAttributeValue("VLRCOMERCCALC") + "|" + p.getAttributeValue("VLRPARCIMPEXTCALC"));
		p = produto("S");
		// With the flag on, company 1's row wins: pending code, value 20 and imported share 5.
		assertEquals("PENDENTE|20|5", p.getAttributeValue("CODFCICALC") + "|" + p.getAttributeValue("VLRCOMERCCALC") + "|" + p.getAttributeValue("VLRPARCIMPEXTCALC"));
	}
}
