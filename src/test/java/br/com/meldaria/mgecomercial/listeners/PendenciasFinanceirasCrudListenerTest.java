/*
 * Checks that PendenciasFinanceirasCrudListener adds interest plus fine to overdue receivable
 * titles and raises VLRLIQUIDO by the same amount. It takes the daily rate and the fine from
 * TSIPAR, uses the title type's rate when one is set, and switches between simple and compound
 * interest by a flag.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class PendenciasFinanceirasCrudListenerTest extends HostTestSupport {

	/**
	 * ORDER BY NUFIN keeps the records in title order so the lists can be compared position by
	 * position.
	 */
	private static final String LOAD = "<crud entity='Financeiro' listener='PendenciasFinanceirasCrudListener'><metadata><field name='DTVENCINIC' visivel='N'/></metadata><where>1 = 1 ORDER BY this.NUFIN</where></crud>";

	/**
	 * Returns "charge|net" for each record. A missing charge shows as the text null.
	 */
	private List<String> encargos() throws Throwable {
		List<String> result = new ArrayList<String>();
		for (Object r : call("CRUD.loadRecords", LOAD).getChild("records").getChildren()) {
			result.add(((Element) r).getAttributeValue("VLRJUROSMAISMULTA") + "|" + ((Element) r).getAttributeValue("VLRLIQUIDO"));
		}
		return result;
	}

	@Test
	public void calculaJurosEMultaDosTitulosAReceberVencidos() throws Throwable {
		// Title 1: 1000 × 0.001 × 10 = 10 of interest plus a 20 fine gives 30. Title 2: 1000 ×
		// 0.002 × 10 = 20, plus 20, less 5 of VLRJUROLIB gives 35. Title 3 is payable (RECDESP −1)
		// and title 4 is due in ten days, so neither is charged.
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (50, 'TGFFIN', 'DTVENCINIC')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('br.com.meldaria.calcula.juro.multa.ficha.parceiro', 0, 'L', 'S')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('calculo.juros.simples', 0, 'L', 'S')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('taxa.diaria.juros.atraso', 0, 'F', 0.1)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('fin.percentual.multa', 0, 'F', 2)",
				"INSERT INTO TGFTIT (CODTIPTIT, PERCJUROS, PERCMULTA) VALUES (1, 6, 0)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, VLRLIQUIDO) VALUES (1, 1, DATEADD('DAY', -10, CURRENT_DATE), 1000, 1000)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, VLRLIQUIDO, CODTIPTIT, VLRJUROLIB) VALUES (2, 1, DATEADD('DAY', -10, CURRENT_DATE), 1000, 1000, 1, 5)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, VLRLIQUIDO) VALUES (3, -1, DATEADD('DAY', -10, CURRENT_DATE), 1000, 1000)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, VLRLIQUIDO) VALUES (4, 1, DATEADD('DAY', 10, CURRENT_DATE), 1000, 1000)");
		// With DTVENCINIC registered in TDDCAM for TGFFIN, the reply marks the field visible even
		// though the request sent it hidden.
		assertEquals("S", call("CRUD.loadRecords", LOAD).getChild("metadata").getChild("field").getAttributeValue("visivel"));
		// 10 days at 0.1% a day plus 2%; the title type's 6% a month is 0.2% a day, less what was waived.
		assertEquals(Arrays.asList("30.00|1030.00", "35.00|1035.00", "null|1000", "null|1000"), encargos());
		// Compound interest: 1000 * (1.001^10 - 1).
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'calculo.juros.simples'");
		// 1000 × (1.001^10 − 1) ≈ 10.045 rounds to 10.05; with the unchanged 20 fine the charge is
		// 30.05.
		assertEquals("30.05|1030.05", encargos().get(0));
	}
}
