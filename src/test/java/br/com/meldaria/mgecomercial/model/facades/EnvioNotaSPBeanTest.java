/*
 * Checks forced sending of notes for schedule 1. Depending on the tolerance in days, the document
 * type and an optional TOP list, the call reports notasForaTolerancia, another message or nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** EnvioNotaSP from the host's start: the company's notes still waiting on SEFAZ, by document type and tolerance. */
public class EnvioNotaSPBeanTest extends HostTestSupport {

	/**
	 * Returns the failure text of the call, with schedule, sequence, type and company fixed.
	 * Several assertions below expect null from it.
	 */
	private String forcarEnvio(String atributos) {
		return failure("EnvioNotaSP.forcarEnvio", "<requestBody><parametros nuAgendamento='1' sequencia='1' tipoAgendamento='ENF' codEmp='1' " + atributos + "/></requestBody>");
	}

	@Test
	public void enviaSoAsNotasDaEmpresaDentroDaToleranciaEDoTipoPedido() throws Throwable {
		// Note 1 is a model 55 note of company 1 dated 10 days ago, and note 2 is a model 57 note
		// of company 1 dated today. Note 3 belongs to company 2.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA) VALUES (1, 'ENF', 1)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (1100, TIMESTAMP '2020-01-01 00:00:00', 55)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (1200, TIMESTAMP '2020-01-01 00:00:00', 57)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNFE) VALUES (1, 1, 1100, TIMESTAMP '2020-01-01 00:00:00', SYSDATE - 10, 'E')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, DTNEG, STATUSCTE) VALUES (2, 1, 1200, TIMESTAMP '2020-01-01 00:00:00', SYSDATE, 'E')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNFE) VALUES (3, 2, 1100, TIMESTAMP '2020-01-01 00:00:00', SYSDATE, 'E')");
		// With 5 days of tolerance, the 10-day-old note 1 is out of range for type A.
		assertEquals("notasForaTolerancia", forcarEnvio("tolerancia='5' tipoDocumento='A'"));
		// Type B does not report that note.
		assertNull(forcarEnvio("tolerancia='5' tipoDocumento='B'"));
		// A tolerance of 0 reports nothing for the same data.
		assertNull(forcarEnvio("tolerancia='0' tipoDocumento='A'"));
		// At 10 days of tolerance, note 1 is within range.
		assertNull(forcarEnvio("tolerancia='10' tipoDocumento='A' listaTop='1100'"));
		assertEquals("notasForaTolerancia", forcarEnvio("tolerancia='10' tipoDocumento='C' listaTop='1300'"));
		// A TOP list holding more than TOP codes is refused with this message.
		assertEquals("Lista de TOPs inválida.", forcarEnvio("tolerancia='10' tipoDocumento='A' listaTop='1100) OR (1=1'"));
	}
}
