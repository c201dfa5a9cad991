/*
 * Checks that the listener on Parceiro lists the partners whose notes hold items of product 7. A
 * seller given by property narrows the list through the FILTROVENDEDOR marker.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class GerenciaParceirosCrudListenerTest extends HostTestSupport {

	/**
	 * vendedor is property XML or empty. filtro is appended to a where that carries ${CODPARC} as
	 * written.
	 */
	private List<String> parceiros(String vendedor, String filtro) throws Throwable {
		Element records = call("CRUD.loadRecords", "<crud entity='Parceiro' listener='GerenciaParceirosCrudListener'>" + vendedor
				+ "<where>CabecalhoNota->CODPARC = ${CODPARC} AND this.CODPROD = ?" + filtro + "</where><param>7</param></crud>").getChild("records");
		List<String> result = new ArrayList<String>();
		for (Object r : records.getChildren()) {
			result.add(((Element) r).getAttributeValue("CODPARC"));
		}
		return result;
	}

	@Test
	public void listaOsParceirosComItensDoFiltroNasNotas() throws Throwable {
		sql("INSERT INTO TGFPAR (CODPARC) VALUES (1)", "INSERT INTO TGFPAR (CODPARC) VALUES (2)", "INSERT INTO TGFPAR (CODPARC) VALUES (3)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODVEND) VALUES (1, 1, 5)", "INSERT INTO TGFCAB (NUNOTA, CODPARC, CODVEND) VALUES (2, 2, 6)", "INSERT INTO TGFCAB (NUNOTA, CODPARC, CODVEND) VALUES (3, 3, 6)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (1, 1, 7)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (2, 1, 7)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (3, 1, 8)");
		// Partner 3's only note holds product 8, so partners 1 and 2 remain.
		assertEquals(Arrays.asList("1", "2"), parceiros("", ""));
		// Seller 6 keeps only partner 2's note. Partner 3 also belongs to seller 6 but has no
		// product 7.
		assertEquals(Arrays.asList("2"), parceiros("<property name='codvend.gerencia.vendedor' value='6'/>", " AND /*FILTROVENDEDOR*/"));
		// With the parameter on, the seller's rule takes in the sellers under it.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('br.com.adicionar.filtro.vendedor.gerencia.produto', 0, 'L', 'S')", "INSERT INTO TGFVEN (CODVEND, CODGER) VALUES (6, 5)");
		// Seller 6 has CODGER 5, so with seller 5 the notes of both 5 and 6 count, and partners 1
		// and 2 return.
		assertEquals(Arrays.asList("1", "2"), parceiros("<property name='codvend.gerencia.vendedor' value='5'/>", " AND /*FILTROVENDEDOR*/"));
	}
}
