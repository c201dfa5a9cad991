/*
 * Checks one run of the asynchronous authorization job against seeded notes. Notes still waiting
 * in TGFNPA get their send count raised, and notes whose status is 'A' leave TGFNPA. A note last
 * tried at SYSDATE keeps its count.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AutorizarNFeAssincrona.onTime from the host's start: the notes that wait for authorization. */
public class AutorizarNFeAssincronaTest extends HostTestSupport {

	@Test
	public void tentaDeNovoAsNotasEmEsperaERetiraAsQueSairam() throws Throwable {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (3, 'ANA', 1)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('mgecom.intervalo.busca.autorizacao.nfse', 0, 'I', 10)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNFE, STATUSNFSE, NULOTENFE, CODUSU) VALUES (1, 'E', NULL, 100, 3), (2, 'A', NULL, 100, 3), (3, NULL, 'E', 200, 3), (4, NULL, 'E', 201, 3), (5, NULL, 'A', 202, 3)",
				"INSERT INTO TGFNPA (NUNOTA, QTDENVIO, DHULTTENTA) VALUES (1, 0, NULL), (2, 0, NULL), (3, 0, NULL), (4, 2, SYSDATE), (5, 1, NULL)");
		call("AutorizarNFeAssincrona.onTime", null);
		// Notes 2 and 5 (status 'A') are gone. Notes 1 and 3 (status 'E', count 0) rose to 1. Note
		// 4 stayed at 2, since its last try is SYSDATE and the interval parameter is 10.
		assertEquals(Arrays.asList("1:1", "3:1", "4:2"), column("SELECT NUNOTA || ':' || QTDENVIO FROM TGFNPA ORDER BY NUNOTA"));
	}
}
