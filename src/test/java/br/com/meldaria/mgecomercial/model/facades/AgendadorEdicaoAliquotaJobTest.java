/*
 * Seeds ICMS rate rows and three scheduled edits, runs the rate-edit job, and checks the rates,
 * each schedule's outcome and the saved old values.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorEdicaoAliquotaJob.onSchedule from the host's start. */
public class AgendadorEdicaoAliquotaJobTest extends HostTestSupport {

	@Test
	public void aplicaAsEdicoesVencidasGuardandoOsValoresAnterioresEOErro() throws Throwable {
		// Schedule 1 is due and matches rows 1 and 2; its values include DTALTER as null and an
		// unknown field. Schedule 2 has a bad filter, and schedule 3 is not yet due.
		sql("INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2, SEQUENCIA, ALIQUOTA, OBSERVACAO) VALUES "
						+ "(1, 1, 2, 'S', -1, 'S', -1, 1, 7, 'antiga'), (2, 1, 3, 'S', -1, 'S', -1, 1, 12, 'antiga'), (3, 2, 1, 'S', -1, 'S', -1, 1, 4, 'outra')",
				"INSERT INTO TSIAEC (NUAGENDAMENTO, DHAGENDAMENTO, FILTRO, VALORES) VALUES (1, SYSDATE - 1, 'this.UFORIG = 1', '<VALORES><VALOR field=\"ALIQUOTA\" value=\"18\"/><VALOR field=\"OBSERVACAO\" value=\"nova\"/><VALOR field=\"DTALTER\" value=\"null\"/><VALOR field=\"NAOEXISTE\" value=\"x\"/></VALORES>')",
				"INSERT INTO TSIAEC (NUAGENDAMENTO, DHAGENDAMENTO, FILTRO, VALORES) VALUES (2, SYSDATE - 1, 'this.NAOEXISTE = 1', '<VALORES/>')",
				"INSERT INTO TSIAEC (NUAGENDAMENTO, DHAGENDAMENTO, FILTRO, VALORES) VALUES (3, SYSDATE + 1, 'this.UFORIG = 2', '<VALORES><VALOR field=\"ALIQUOTA\" value=\"1\"/></VALORES>')");
		call("AgendadorEdicaoAliquotaJob.onSchedule", null);
		// Rows 1 and 2 take 18 and the new note despite the unknown field, while row 3 keeps its
		// values.
		assertEquals(Arrays.asList("1:18:nova", "2:18:nova", "3:4:outra"), column("SELECT IDALIQ || ':' || CAST(ALIQUOTA AS INT) || ':' || OBSERVACAO FROM TGFICM ORDER BY IDALIQ"));
		// Schedule 1 gets E with 2 changed rows, schedule 2 gets R with no count, and schedule 3
		// is left untouched.
		assertEquals(Arrays.asList("1:E:2", "2:R:", "3::"), column("SELECT NUAGENDAMENTO || ':' || SITUACAO || ':' || QTDLINHASMOD FROM TSIAEC ORDER BY NUAGENDAMENTO"));
		String anteriores = column("SELECT VALORESANT FROM TSIAEC WHERE NUAGENDAMENTO = 1").get(0);
		// The old values hold each changed row's key columns as attributes and its previous fields
		// as child elements, with the text in CDATA.
		assertTrue(anteriores, anteriores.contains("<LINHA UFORIG=\"1\" UFDEST=\"2\" TIPRESTRICAO=\"S\" CODRESTRICAO=\"-1\" TIPRESTRICAO2=\"S\" CODRESTRICAO2=\"-1\" SEQUENCIA=\"1\"><ALIQUOTA>7</ALIQUOTA><OBSERVACAO><![CDATA[antiga]]></OBSERVACAO></LINHA>"));
		assertTrue(column("SELECT LOGERROS FROM TSIAEC WHERE NUAGENDAMENTO = 2").get(0).startsWith("ERRO:"));
	}
}
