/*
 * Saves Desconto records through CRUD.saveRecord with the promotion listener and uses TGFDES row
 * counts to tell whether a save wrote anything. A range that meets an existing promotion of the
 * same product and unit fails with a wait-for-client message unless the request carries the
 * concluded-event property.
 */
package br.com.meldaria.mgecomercial.model.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

public class DescontosPromocionaisCrudListenerTest extends HostTestSupport {

	/**
	 * The first %s takes optional property elements and the second %s takes the final date. The
	 * start date is fixed, and one test swaps it with replace.
	 */
	private static final String SAVE = "<crud entity='Desconto' listener='DescontosPromocionaisCrudListener'>%s<record CODPROD='7' CODVOL='UN' DTINICIAL='10/01/2024' DTFINAL='%s'/></crud>";

	@Test
	public void pedeConfirmacaoDoClienteParaPromocaoSobreposta() throws Throwable {
		sql("INSERT INTO TGFDES (NUPROMOCAO, GRUPODESCPARC, CODPARC, GRUPODESCPROD, CODPROD, CODEMP, CODLOCAL, CODVOL, TIPPROMOCAO, GRUPODESCVEND, CODVEND, DTINICIAL, DTFINAL) "
				+ "VALUES (1, '***************', 0, '***************', 7, 0, 0, 'UN', 'P', '***************', 0, TIMESTAMP '2024-01-05 00:00:00', TIMESTAMP '2024-01-20 00:00:00')");
		assertEquals("Serviço cancelado: aguardando a resposta do cliente aos eventos enviados.", failure("CRUD.saveRecord", String.format(SAVE, "", "31/01/2024")));
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFDES"));
		// The same overlapping record is saved once the concluded property is set.
		call("CRUD.saveRecord", String.format(SAVE, "<property name='descontos.promocionais.client.event.concluido' value='true'/>", "31/01/2024"));
		// Start and end are moved past the end of the row just saved, so nothing overlaps and no
		// property is needed.
		call("CRUD.saveRecord", String.format(SAVE, "", "05/02/2024").replace("10/01/2024", "01/02/2024"));
		assertEquals(Arrays.asList("3"), column("SELECT COUNT(*) FROM TGFDES"));
	}

	@Test
	public void promocaoGravadaSemOsMarcadoresTambemSeSobrepoe() throws Throwable {
		call("CRUD.saveRecord", String.format(SAVE, "", "31/01/2024"));
		// The row stored by the first save, which has only the template's columns, still blocks an
		// identical second save.
		assertEquals("Serviço cancelado: aguardando a resposta do cliente aos eventos enviados.", failure("CRUD.saveRecord", String.format(SAVE, "", "31/01/2024")));
	}

	@Test
	public void pedeConfirmacaoParaPromocaoDentroDeOutra() throws Throwable {
		sql("INSERT INTO TGFDES (NUPROMOCAO, GRUPODESCPARC, CODPARC, GRUPODESCPROD, CODPROD, CODEMP, CODLOCAL, CODVOL, TIPPROMOCAO, GRUPODESCVEND, CODVEND, DTINICIAL, DTFINAL) "
				+ "VALUES (1, '***************', 0, '***************', 7, 0, 0, 'UN', 'P', '***************', 0, TIMESTAMP '2024-01-05 00:00:00', TIMESTAMP '2024-01-20 00:00:00')");
		// A range lying wholly inside the seeded one is caught as well.
		assertEquals("Serviço cancelado: aguardando a resposta do cliente aos eventos enviados.", failure("CRUD.saveRecord", String.format(SAVE, "", "15/01/2024")));
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFDES"));
	}
}
