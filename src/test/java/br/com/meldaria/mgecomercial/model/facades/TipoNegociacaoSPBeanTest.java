/*
 * Tests negotiation type services through the dispatcher. It covers saving installments with
 * removal and a percentage-sum check, listing the negotiations valid for a note value, and copying
 * salesman table links between types.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** TipoNegociacaoSP from the host's start. */
public class TipoNegociacaoSPBeanTest extends HostTestSupport {

	@Test
	public void salvaParcelasRemoveGravaEApontaSomaDosPercentuais() throws Throwable {
		// Type 20 starts with two 50 percent installments, at 0 and 30 days.
		sql("INSERT INTO TGFPPG (CODTIPVENDA, SEQUENCIA, PRAZO, PERCENTUAL, TIPOEMP, CODEMP, TIPOPAR, CODPARC) VALUES (20, 1, 0, 50, 'T', 0, 'T', 0)",
				"INSERT INTO TGFPPG (CODTIPVENDA, SEQUENCIA, PRAZO, PERCENTUAL, TIPOEMP, CODEMP, TIPOPAR, CODPARC) VALUES (20, 2, 30, 50, 'T', 0, 'T', 0)");
		String parcela = "<param codtipvenda='20' sequencia='3'><PRAZO>60</PRAZO><PERCENTUAL>%s</PERCENTUAL><TIPOEMP>T</TIPOEMP><CODEMP>0</CODEMP><TIPOPAR>T</TIPOPAR><CODPARC>0</CODPARC></param>";
		// Sequence 2 is removed and sequence 3 is added at 50 percent, keeping the sum at 100.
		Element resposta = call("TipoNegociacaoSP.salvaParcelas", "<requestBody><params><toRemove><remove codtipvendaToRemove='20' sequenciaToRemove='2'/></toRemove>" + String.format(parcela, "50") + "</params></requestBody>");
		// At 100 percent the response carries no invalid-sum element.
		assertEquals(null, resposta.getChild("somaPercentualParcelasInvalido"));
		assertEquals(Arrays.asList("1:0", "3:60"), column("SELECT SEQUENCIA || ':' || PRAZO FROM TGFPPG ORDER BY SEQUENCIA"));
		// Saving sequence 3 again at 40 leaves 50 plus 40, which is 90, so the response flags the
		// sum.
		resposta = call("TipoNegociacaoSP.salvaParcelas", "<requestBody><params><toRemove/>" + String.format(parcela, "40") + "</params></requestBody>");
		assertEquals("true", resposta.getChildText("somaPercentualParcelasInvalido"));
	}

	@Test
	public void apresentaNegociacoesValidasComOValorDasParcelas() throws Throwable {
		// Type 10 has no minimum, type 20 a minimum of 100 and type 30 a minimum of 5000.
		sql("INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, ATIVO, NROPARCELAS, TAXAJURO) VALUES (10, TIMESTAMP '2024-01-01 00:00:00', 'A VISTA', 'S', 1, 0)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, ATIVO, NROPARCELAS, TAXAJURO, VLRMINIMO) VALUES (20, TIMESTAMP '2024-01-01 00:00:00', '3X', 'S', 3, 5, 100)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, ATIVO, NROPARCELAS, TAXAJURO, VLRMINIMO) VALUES (30, TIMESTAMP '2024-01-01 00:00:00', '10X', 'S', 10, 5, 5000)");
		Element tipos = call("TipoNegociacaoSP.apresentaNegociacoes", "<requestBody><params vlrNota='1000' vlrEntrada='100'/></requestBody>").getChild("tiposNegociacao");
		// Type 30's minimum of 5000 exceeds the 1000 note, so two types remain.
		assertEquals(2, tipos.getChildren().size());
		// For type 20, 1000 less the 100 entry is 900, and 900 plus 5 percent is 945, paid in 3
		// parcels of 315.00.
		assertEquals("315.00", ((Element) tipos.getChildren().get(1)).getChildText("VLRPARCELAS"));
	}

	@Test
	public void importaTabelaVendedorCopiaOuAtualizaNoDestino() throws Throwable {
		// Origin 10 links salesmen 5 and 6. Destination 20 already links salesman 6 to table 9.
		sql("INSERT INTO TGFVTV (CODTIPVENDA, CODVEND, CODTAB) VALUES (10, 5, 1)", "INSERT INTO TGFVTV (CODTIPVENDA, CODVEND, CODTAB) VALUES (10, 6, 2)",
				"INSERT INTO TGFVTV (CODTIPVENDA, CODVEND, CODTAB) VALUES (20, 6, 9)");
		// Both links count as copies, including the one that overwrites an existing row.
		assertEquals("2", call("TipoNegociacaoSP.importaTabelaVendedor", "<requestBody><params codTipVendaOrigem='10' codTipVendaDestino='20'/></requestBody>").getChildText("numCopias"));
		// Salesman 6 now points to table 2, and salesman 5 was added with table 1.
		assertEquals(Arrays.asList("5:1", "6:2"), column("SELECT CODVEND || ':' || CODTAB FROM TGFVTV WHERE CODTIPVENDA = 20 ORDER BY CODVEND"));
	}
}
