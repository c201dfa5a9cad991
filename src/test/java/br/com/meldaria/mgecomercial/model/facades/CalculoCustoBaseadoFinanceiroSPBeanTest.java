/*
 * Tests two calls of the financial-based cost service. The first turns stored filter formulas,
 * written with labels such as :Cód.Natureza: and the operators .E. and .OU., into expressions on
 * entity columns. The second computes new unit costs for tariff products over a production period.
 * It divides the financial titles, and optionally ledger entries, matched by each product's filter
 * by the quantity the notes of that period moved.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** CalculoCustoBaseadoFinanceiroSP from the host's start. */
public class CalculoCustoBaseadoFinanceiroSPBeanTest extends HostTestSupport {

	@Test
	public void converterFiltroDelphi2JavaTrocaRotulosEOperadores() throws Throwable {
		sql("INSERT INTO TSIFOR (TIPFORM, CODFORM, FORMULA) VALUES ('C', 1, '( :Cód.Natureza: = 10 ) .E. ( :Cód.Empresa: = #1# )')",
				"INSERT INTO TSIFOR (TIPFORM, CODFORM, FORMULA) VALUES ('R', 2, '( :Cód.Parceiro: = 7 ) .OU. ( :Cód.Projeto: = 0 )')");
		// Type 'C' labels map onto Financeiro columns, .E. becomes AND with two spaces on each
		// side, and #1# loses its hashes.
		assertEquals("( Financeiro.CODNAT = 10 )  AND  ( Financeiro.CODEMP = 1 )", call("CalculoCustoBaseadoFinanceiroSP.converterFiltroDelphi2Java", "<requestBody><params codForm='1' tipForm='C'/></requestBody>").getChildText("formula"));
		// Type 'R' labels map onto CabecalhoNota columns instead, and .OU. becomes OR.
		assertEquals("( CabecalhoNota.CODPARC = 7 )  OR  ( CabecalhoNota.CODPROJ = 0 )", call("CalculoCustoBaseadoFinanceiroSP.converterFiltroDelphi2Java", "<requestBody><params codForm='2' tipForm='R'/></requestBody>").getChildText("formula"));
	}

	@Test
	public void custoDaTarifaDivideOFinanceiroDoFiltroPelasQuantidadesProduzidas() throws Throwable {
		// Product 500 is tied to filter 1 through CODFILTRO, and its prior cost in TGFCUS is 4.
		// Notes 1 and 2 both move it in March. The title of -1000 dated March 5 falls inside the
		// financial dates.
		sql("INSERT INTO TSIFOR (TIPFORM, CODFORM, DESCRFORM, INDCUSTO) VALUES ('C', 1, 'ENERGIA', 100)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USALOCAL, CODFILTRO) VALUES (500, 'KWH', 'N', 1)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSREP, CUSGER, CUSVARIAVEL, CUSMEDICM, CUSSEMICM, CUSMED) VALUES (500, 1, 0, ' ', DATE '2026-01-01', 4, 4, 0, 0, 0, 4)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, CODEMP, DTNEG, IDIPROC) VALUES (1, 'F', 'L', 1, DATE '2026-03-10', NULL), (2, 'F', 'L', 1, DATE '2026-03-11', 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (1, 1, 500, 200), (2, 1, 500, 100)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, VLRDESDOB, DTNEG) VALUES (1, 1, -1000, DATE '2026-03-05')",
				"INSERT INTO TPRIPROC (IDIPROC, CODPLP, IDPROC, STATUSPROC) VALUES (10, 1, 3, 'A')",
				"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, QTDPRODUZIR) VALUES (10, 600, ' ', 50)",
				"INSERT INTO TPRTPP (IDPROC, CODPRODPA, CONTROLEPA, CODPRODTAR, QTD, TIPOEXEC, TIPOINDICE) VALUES (3, 600, ' ', 500, 2, 'T', 'F')",
				"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX, DHINICIO, DHFINAL) VALUES (100, 10, 7, TIMESTAMP '2026-03-10 08:00:00', TIMESTAMP '2026-03-10 10:00:00')");
		org.jdom.Element produto = call("CalculoCustoBaseadoFinanceiroSP.calcularCustos", "<requestBody><params codEmp='1' tipCusto='1' tipAtualizCusto='1' dtIniProducao='01/03/2026' dtFimProducao='31/03/2026' dtIniFinanceiro='01/03/2026' dtFimFinanceiro='31/03/2026'><filtrosFin><filtroFin>1</filtroFin></filtrosFin></params></requestBody>")
				.getChild("produtos").getChild("produto");
		// The qtd of 300 sums note 1 (200) and note 2 (100). The 1000 of the title over those 300
		// units gives 3.333333, against the earlier 4.
		assertEquals("500 300 4.000000 3.333333", produto.getAttributeValue("codProd") + " " + produto.getAttributeValue("qtd") + " " + produto.getAttributeValue("custoAnt") + " " + produto.getAttributeValue("custoNovo"));
	}

	@Test
	public void custoPelaParteRateadaDoFinanceiroEPelosLancamentosContabeis() throws Throwable {
		// Filter 1 takes apportionment into account and keeps only nature 10. Account filter 2
		// (type 'L') reaches product 510 through CODFILTROCTA.
		sql("INSERT INTO TSIFOR (TIPFORM, CODFORM, DESCRFORM, INDCUSTO, CONSIDERARRATEIO, FORMULA) VALUES ('C', 1, 'ENERGIA', 100, 'S', '( :Cód.Natureza: = 10 )'), ('L', 2, 'DEPRECIACAO', 50, 'N', NULL)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USALOCAL, CODFILTRO, CODFILTROCTA) VALUES (500, 'KWH', 'N', 1, NULL), (510, 'HORA', 'N', NULL, 2)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSREP, CUSGER, CUSVARIAVEL, CUSMEDICM, CUSSEMICM, CUSMED) VALUES (500, 1, 0, ' ', DATE '2026-01-01', 4, 4, 0, 0, 0, 4), (510, 1, 0, ' ', DATE '2026-01-01', 1, 1, 0, 0, 0, 1)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, CODEMP, DTNEG) VALUES (1, 'F', 'L', 1, DATE '2026-03-10')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (1, 1, 500, 300), (1, 2, 510, 40)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODNAT, VLRDESDOB, DTNEG) VALUES (1, 1, 10, -1000, DATE '2026-03-05')",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODCENCUS, CODNAT, PERCRATEIO) VALUES ('F', 1, 20, 10, 60), ('F', 1, 30, 11, 40)", "INSERT INTO TCBPLA (CODCTACTB) VALUES (3001)",
				"INSERT INTO TCBLAN (CODEMP, CODCTACTB, REFERENCIA, TIPLANC, VLRLANC) VALUES (1, 3001, DATE '2026-03-01', 'R', 300), (1, 3001, DATE '2026-03-01', 'D', 20), (1, 3001, DATE '2026-04-01', 'R', 999)");
		// Adds the ledger date range and the list of account filters next to the financial
		// filters.
		org.jdom.Element produtos = call("CalculoCustoBaseadoFinanceiroSP.calcularCustos", "<requestBody><params codEmp='1' tipCusto='1' tipAtualizCusto='1' dtIniProducao='01/03/2026' dtFimProducao='31/03/2026' dtIniFinanceiro='01/03/2026' dtFimFinanceiro='31/03/2026'"
				+ " dtIniLancContabeis='01/03/2026' dtFimLancContabeis='31/03/2026'><filtrosFin><filtroFin>1</filtroFin></filtrosFin><filtrosContasContabeis><contaContabil>2</contaContabil></filtrosContasContabeis></params></requestBody>").getChild("produtos");
		// Product 500 gets 60% of 1000, so 600 / 300 = 2. Product 510 gets March's credit less its
		// debit, times its index: (300 − 20) × 50 / 100 = 140, over 40 units = 3.5. The April
		// entry of 999 falls outside the dates.
		assertEquals("2.000000 3.500000", ((org.jdom.Element) produtos.getChildren().get(0)).getAttributeValue("custoNovo") + " " + ((org.jdom.Element) produtos.getChildren().get(1)).getAttributeValue("custoNovo"));
	}
}
