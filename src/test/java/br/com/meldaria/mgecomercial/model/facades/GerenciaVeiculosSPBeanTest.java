/*
 * Tests the vehicle-management queries on vehicle 7's fuel and parts notes and on its expenses,
 * using dd/MM/yyyy date filters. abastecimentos() seeds three fuelings of product 10 whose
 * odometer readings, 99950, 30 and 500, include a turnover. The grouped query is filtered by
 * period and TOP; the detail query is not.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** GerenciaVeiculosSP from the host's start. */
public class GerenciaVeiculosSPBeanTest extends HostTestSupport {

	/** Vehicle 7 fueled twice with product 10: the odometer turns over between the two. */
	private void abastecimentos() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'POSTO')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (10, 'DIESEL')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, CODVEICULO, KMVEICULO, DTNEG, CODTIPOPER) VALUES (1, 101, 5, 7, 99950, DATE '2024-01-01', 300)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, CODVEICULO, KMVEICULO, DTNEG, CODTIPOPER) VALUES (2, 102, 5, 7, 30, DATE '2024-01-10', 300)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, CODVEICULO, KMVEICULO, DTNEG, CODTIPOPER) VALUES (3, 103, 5, 7, 500, DATE '2024-01-20', 400)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (1, 1, 10, 100, 500)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (2, 1, 10, 20, 120)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (3, 1, 10, 50, 300)");
	}

	@Test
	public void buscarPecasCombAgrupadoSomaOsKmRodadosComAVoltaDoHodometro() throws Throwable {
		abastecimentos();
		Element entity = call("GerenciaVeiculosSP.buscarPecasCombAgrupado", "<requestBody><filtros><CODVEICULO>7</CODVEICULO><DTNEGINI>05/01/2024</DTNEGINI><tops><top>300</top></tops></filtros></requestBody>")
				.getChild("entities").getChild("entity");
		// The 05/01/2024 start and TOP 300 leave only note 2. Its previous reading, 99950, comes
		// from note 1, which falls outside the period. The 80 km driven are the 50 up to 100000
		// plus the 30 after the turnover. Its 20 units cost 120, which gives the average of 6.00.
		assertEquals("10:99950:30:80:20", entity.getChildText("CODPROD") + ":" + entity.getChildText("KMANT") + ":" + entity.getChildText("KMVEICULO") + ":" + entity.getChildText("KMROD") + ":" + entity.getChildText("QTDTOT"));
		assertEquals("6.00", entity.getChildText("CUSTOMEDIO"));

		Element detalhes = call("GerenciaVeiculosSP.buscarDetalhesPecasComb", "<requestBody><filtros><CODVEICULO>7</CODVEICULO><CODPROD>10</CODPROD></filtros></requestBody>").getChild("entities");
		assertEquals(3, detalhes.getChildren().size());
		Element terceira = (Element) detalhes.getChildren().get(2);
		// Without period or TOP filters all three notes show. The third drove 500 - 30 = 470 km on
		// 50 units, so its consumption is 470 / 50 = 9.400.
		assertEquals("103:20/01/2024:470:9.400", terceira.getChildText("NUMNOTA") + ":" + terceira.getChildText("DTNEG") + ":" + terceira.getChildText("KMROD") + ":" + terceira.getChildText("CONSUMOKM"));
	}

	@Test
	public void buscarDespesasMostraNaturezaComAMascaraDoParametro() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.mascara.natureza', 0, 'T', '9.99.999')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODVEICULO, CODNAT, VLRDESDOB, DTNEG) VALUES (1, -1, 7, 101002, 80, DATE '2024-01-01')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODVEICULO, CODNAT, VLRDESDOB, DTNEG) VALUES (2, 1, 7, 101002, 80, DATE '2024-01-01')");
		Element entities = call("GerenciaVeiculosSP.buscarDespesas", "<requestBody><filtros><CODVEICULO>7</CODVEICULO></filtros></requestBody>").getChild("entities");
		// Only the row with RECDESP -1 is listed, and its nature 101002 is shown through the
		// '9.99.999' mask as 1.01.002.
		assertEquals(1, entities.getChildren().size());
		assertEquals("1.01.002", entities.getChild("entity").getChildText("CODNAT"));
	}
}
