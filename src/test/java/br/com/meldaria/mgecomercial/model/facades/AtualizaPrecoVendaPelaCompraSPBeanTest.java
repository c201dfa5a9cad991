/*
 * Checks the service that writes sale prices computed from a purchase note and then reports which
 * of the note's items were updated for a table. Prices per local and per control are turned off
 * first, so items match exceptions at local 0 with a blank control.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** AtualizaPrecoVendaPelaCompraSP from the host's start. */
public class AtualizaPrecoVendaPelaCompraSPBeanTest extends HostTestSupport {

	@Test
	public void confirmaPrecosEVerificaQuaisItensForamAtualizados() throws Throwable {
		// Table 2 already has an exception for product 100 with TIPO 'P' and value 5; code table 3
		// does not exist yet.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.local', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.controle', 0, 'L', 'N')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (100, 'PARAFUSO')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (101, 'PORCA')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE) VALUES (1, 1, 100, 5, ' ')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE) VALUES (1, 2, 101, 5, ' ')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 2, DATE '2026-03-01')", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) VALUES (1, 100, 0, ' ', 'P', 5)");
		// Updates product 100's existing exception in table 2 to 12 and keeps its TIPO.
		call("AtualizaPrecoVendaPelaCompraSP.confirmarPrecosCalculados", "<requestBody><nota nuNota='1' codTab='2' dtVigor='01/03/2026'><item sequencia='1' vlrCalc='12'/></nota></requestBody>");
		// Code table 3 has no row yet, so a new TGFTAB row (NUTAB 2) is created and product 101
		// gets a new exception with TIPO 'V'.
		call("AtualizaPrecoVendaPelaCompraSP.confirmarPrecosCalculados", "<requestBody><nota nuNota='1' codTab='3' dtVigor='01/03/2026'><item sequencia='2' vlrCalc='7'/></nota></requestBody>");
		assertEquals(Arrays.asList("1:100:P:12", "2:101:V:7"), column("SELECT NUTAB || ':' || CODPROD || ':' || TIPO || ':' || CAST(VLRVENDA AS INT) FROM TGFEXC ORDER BY NUTAB"));
		assertEquals(Arrays.asList("3"), column("SELECT CODTAB FROM TGFTAB WHERE NUTAB = 2"));
		// Asked about table 2, the service reports item 1 as updated and item 2, priced only in
		// table 3, as not updated.
		Element resp = call("AtualizaPrecoVendaPelaCompraSP.verificarAtualizacaoHoje", "<requestBody html='true'><nota nuNota='1' codTab='2' dtVigor='01/03/2026'><item sequencia='1'/><item sequencia='2'/></nota></requestBody>");
		assertEquals("PARAFUSO", resp.getChild("atualizado").getChild("item").getChildText("descrProd"));
		assertEquals("2", resp.getChild("naoAtualizado").getChild("item").getChildText("sequencia"));
	}
}
