/*
 * Runs the scheduled consolidation task once, with consolidation switched on by parameter. It
 * covers two configurations last consolidated two days ago: 3, marked automatic with S, and 4,
 * marked I. The assertions show which configuration is rescheduled and whose consolidated rows are
 * rebuilt.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** ConsolidadorGerenteOnline.onTime from the host's start. */
public class ConsolidadorGerenteOnlineTest extends HostTestSupport {

	@Test
	public void refazAConsolidacaoDasConfiguracoesAutomaticasEAgendaAProxima() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.gol.usar.consolidacao.dados', 0, 'L', 'S'), ('com.gol.vendedor.item', 0, 'L', 'N')",
				"INSERT INTO TGFCMV (CODCONFIG, AUTOMATICO, HORAAGENDA1, AGRUPAPARC, DTCONS, TIPCONFIG) VALUES (3, 'S', '03:00', 'S', TRUNC(SYSDATE) - 2, 1), (4, 'I', '03:00', 'S', TRUNC(SYSDATE) - 2, 1)",
				"INSERT INTO TGFMGC (CODCONFIG, CODTIPVENDA, CODEMP, REFERENCIA, CODPROD, CONTROLE, CODVEND, CODPARC, CODCENCUS, CODNAT, CODPROJ, CODTIPOPER, CODLOCALORIG, GOLSINAL, GOLDEV, RECDESP) "
						+ "VALUES (3, 0, 1, DATE '2020-01-01', 10, ' ', 0, 0, 0, 0, 0, 0, 0, 1, 0, 1), (4, 0, 1, DATE '2020-01-01', 10, ' ', 0, 0, 0, 0, 0, 0, 0, 1, 0, 1)");
		// The scheduler entry takes no request body.
		call("ConsolidadorGerenteOnline.onTime", null);
		// Configuration 3 gets its next run at its 03:00 slot, and configuration 4 gets none.
		assertEquals(Arrays.asList("3:03:00", "4:"), column("SELECT CODCONFIG || ':' || COALESCE(FORMATDATETIME(DHPROXEXEC, 'HH:mm'), '') FROM TGFCMV ORDER BY CODCONFIG"));
		// Configuration 3's old row from 2020 is gone, and since the seed holds no source rows
		// nothing replaces it. Configuration 4's row stays.
		assertEquals(Arrays.asList("4"), column("SELECT CODCONFIG FROM TGFMGC"));
	}
}
