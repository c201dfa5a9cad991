/*
 * Seeds three TSIPAR parameters and asks getEditMp for several movement types, comparing its text
 * answer.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** SuporteKitSP from the host's start: whether a kit's raw materials may be edited. */
public class SuporteKitSPBeanTest extends HostTestSupport {

	/**
	 * Returns the valor attribute as text, so callers compare against the strings 'true' and
	 * 'false'.
	 */
	private String editMp(String tipMov) throws Throwable {
		return call("SuporteKitSP.getEditMp", "<requestBody><param TIPMOV='" + tipMov + "'/></requestBody>").getChild("editMp").getAttributeValue("valor");
	}

	@Test
	public void getEditMpSegueOParametroMenosEmTransferenciaETroca() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.calcular.desconto.indenizacao', 0, 'L', 'S')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.edita.mp.ligada', 0, 'I', 2)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.configuracao.kit.independente', 0, 'L', 'N')");
		assertEquals("true", editMp("V"));
		// T and P both give false while the kit parameter is N.
		assertEquals("false", editMp("T"));
		assertEquals("false", editMp("P"));
		// With the kit parameter at S, P turns true; T is not checked again after the change.
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'com.configuracao.kit.independente'");
		assertEquals("true", editMp("P"));
	}
}
