package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** FichaParceiroSP (its pieces merged) from the host's start: renegotiations and the user's stored settings. */
public class Part4FichaParceiroTest extends HostTestSupport {

	@Test
	public void renegociacoesDoParceiroNoPeriodoEDetalhesDeUmaRenegociacao() throws Throwable {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (1, 5, 1, 1, 7, 100, CURRENT_DATE, CURRENT_DATE, 150, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (2, 5, 1, 1, 0, 101, CURRENT_DATE, CURRENT_DATE, 90, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (3, 6, 1, 1, 8, 102, CURRENT_DATE, CURRENT_DATE, 10, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (4, 5, 1, 1, 9, 103, DATE '2000-01-01', DATE '2000-01-01', 10, 0)",
				"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG) VALUES (1, 7, 3)");
		Element reneg = call("FichaParceiroSP.getRenegociacoes", "<requestBody><dados><CODPARC>5</CODPARC><ULTIMOSMESES>3</ULTIMOSMESES></dados></requestBody>").getChild("renegociacoes");
		assertEquals(1, reneg.getChildren().size());
		assertEquals("7:3:SUP", reneg.getChild("renegociacao").getChildText("NURENEG") + ":" + reneg.getChild("renegociacao").getChildText("NURENEGANT") + ":" + reneg.getChild("renegociacao").getChildText("NOMEUSU"));
		assertEquals("150", call("FichaParceiroSP.getDetalhesRenegociacao", "<requestBody><criterio NURENEG='7'/></requestBody>").getChild("renegociacoes").getChild("renegociacao").getChildText("VLRDESDOB"));
	}

	@Test
	public void configuracaoPadraoEGravadaNaPrimeiraLeituraERestauradaAPedido() throws Throwable {
		assertTrue(call("FichaParceiroSP.getConfigBuscaMagica", "<requestBody><criterio resourceID='x'/></requestBody>").getChildText("configuracao").contains("camposBuscaMagica"));
		assertEquals(Arrays.asList("BuscaMagica:x"), column("SELECT CHAVE FROM TSICFG"));
		call("FichaParceiroSP.getConfigBuscaMagica", "<requestBody><criterio resourceID='x' restaurarConfig='true'/></requestBody>");
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TSICFG"));
	}
}
