/*
 * Loads ViewCabecalhoNota records through CRUD.loadRecords with CalculoComissaoListener attached,
 * then checks the commission values, seller columns and error messages that come back. Each test
 * seeds its own rows with sql() and then calls the service. The crud XML picks the calculation
 * type through comissao.tipoCalculo properties spliced into LOAD, and the where clause with its
 * param keeps the notes of company 1. Each record is an element whose attributes are read and
 * joined into one string per assertion.
 */
package br.com.meldaria.mgecomercial.model.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class CalculoComissaoListenerTest extends HostTestSupport {

	/**
	 * %s receives the property elements that choose the calculation type. The doubled %% comes out
	 * of String.format as a single %, so the LIKE keeps its wildcard.
	 */
	private static final String LOAD = "<crud entity='ViewCabecalhoNota' listener='CalculoComissaoListener'>%s<where>this.CODEMP = ? AND Parceiro->NOMEPARC LIKE 'LOJA%%'</where><param>1</param></crud>";
	/**
	 * Selects the per-note seller calculation; the tests format it alone, with the per-item type,
	 * or replace it with nothing.
	 */
	private static final String NOTA = "<property name='comissao.tipoCalculo.vendedorNota' value='true'/>";

	@Test
	public void calculaAComissaoDoVendedorEDoGerentePorNota() throws Throwable {
		// Seller 5 earns 3.5% on sales and 1% as manager. Notes 3 (TIPMOV 'C') and 4 (company 2)
		// are decoys: the two expected records leave out both, and only note 4 is excluded by the
		// CODEMP param.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mgefin.usa.certificacao.comissao', 0, 'L', 'N')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9, 'LOJA')",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, COMVENDA, COMGER) VALUES (5, 'ANA', 3.5, 1)", "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (1, 'TGFCAB', 'TIPMOV')",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (1, 'V', 'Venda')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODVEND, TIPMOV, VLRNOTA) VALUES (2, 1, 9, 5, 'V', 1234.56)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODVEND, TIPMOV, VLRNOTA) VALUES (1, 1, 9, 5, 'V', 999.99)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODVEND, TIPMOV, VLRNOTA) VALUES (3, 1, 9, 5, 'C', 10)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODVEND, TIPMOV, VLRNOTA) VALUES (4, 2, 9, 5, 'V', 10)");
		Element records = call("CRUD.loadRecords", String.format(LOAD, NOTA)).getChild("records");
		assertEquals(2, records.getChildren().size());
		Element first = (Element) records.getChildren().get(0);
		Element second = (Element) records.getChildren().get(1);
		// Note 1 comes first although it was inserted second. 999.99 × 3.5% = 34.99965, shown as
		// 35.00, and 999.99 × 1% = 9.9999, shown as 10.00. TIPMOV shows the TDDOPC label 'Venda'
		// in place of 'V'.
		assertEquals("1|35.00|10.00|Venda", first.getAttributeValue("NUNOTA") + "|" + first.getAttributeValue("VLRCOMISSAO") + "|" + first.getAttributeValue("VLRCOMGER") + "|" + first.getAttributeValue("TIPMOV"));
		// 1234.56 × 3.5% = 43.2096 → 43.21 and 1234.56 × 1% = 12.3456 → 12.35, both rounded to two
		// places.
		assertEquals("2|43.21|12.35", second.getAttributeValue("NUNOTA") + "|" + second.getAttributeValue("VLRCOMISSAO") + "|" + second.getAttributeValue("VLRCOMGER"));

		// Asking for the per-note and per-item seller together is refused. Sending no calculation
		// type at all gives an internal error.
		assertEquals("'Vendedor/Executante dos itens' não pode ser combinado com outros vendedores!",
				failure("CRUD.loadRecords", String.format(LOAD, NOTA + "<property name='comissao.tipoCalculo.vendedorItem' value='true'/>")));
		assertEquals("Erro interno: nenhum tipo de vendedor foi selecionado!", failure("CRUD.loadRecords", String.format(LOAD, "")));
	}

	@Test
	public void filtraPeloGerenteDoVendedorDoParceiro() throws Throwable {
		// The note's seller is 5, and partner 9's seller is also 5, whose manager is 6.
		// CODGERVENDPARC = 6 must reach the note through that chain.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mgefin.usa.certificacao.comissao', 0, 'L', 'N')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODVEND) VALUES (9, 'LOJA', 5)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODGER) VALUES (5, 'ANA', 6)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODVEND, TIPMOV, VLRNOTA) VALUES (1, 1, 9, 5, 'V', 10)");
		Element records = call("CRUD.loadRecords", "<crud entity='ViewCabecalhoNota' listener='CalculoComissaoListener'>" + NOTA
				+ "<where>this.CODEMP = ? AND this.CODGERVENDPARC = ?</where><param>1</param><param>6</param></crud>").getChild("records");
		assertEquals(1, records.getChildren().size());
	}

	@Test
	public void trazOVendedorDoCentroDeResultadoDeCadaNota() throws Throwable {
		// Both notes belong to company 1 but carry cost centres 10 and 20. The expected sellers
		// therefore follow each note's centre and not the note's company: 10 leads to ANA (5) and
		// 20 to BIA (6).
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mgefin.usa.certificacao.comissao', 0, 'L', 'N')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9, 'LOJA')",
				"INSERT INTO TGFEMP (CODEMP, CODCENCUS) VALUES (1, 10)", "INSERT INTO TGFEMP (CODEMP, CODCENCUS) VALUES (2, 20)",
				"INSERT INTO TSIEMP (CODEMP, CODPARC) VALUES (1, 7)", "INSERT INTO TSIEMP (CODEMP, CODPARC) VALUES (2, 8)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODPARC, CODCENCUSPAD) VALUES (5, 'ANA', 7, 10)", "INSERT INTO TGFVEN (CODVEND, APELIDO, CODPARC, CODCENCUSPAD) VALUES (6, 'BIA', 8, 20)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODCENCUS, TIPMOV, VLRNOTA) VALUES (1, 1, 9, 10, 'V', 10)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODCENCUS, TIPMOV, VLRNOTA) VALUES (2, 1, 9, 20, 'V', 10)");
		Element records = call("CRUD.loadRecords", String.format(LOAD, "<property name='comissao.tipoCalculo.vendedorCentroResultado' value='true'/>")).getChild("records");
		assertEquals(2, records.getChildren().size());
		// Reads the first record's seller code and the second's nickname: 5 for note 1 and BIA for
		// note 2.
		assertEquals("5|BIA", ((Element) records.getChildren().get(0)).getAttributeValue("CODVENDCR") + "|" + ((Element) records.getChildren().get(1)).getAttributeValue("APELIDOVENDCR"));
	}
}
