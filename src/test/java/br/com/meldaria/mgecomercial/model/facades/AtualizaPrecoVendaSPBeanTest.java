package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AtualizaPrecoVendaSP from the host's start. */
public class AtualizaPrecoVendaSPBeanTest extends HostTestSupport {

	/**
	 * An empty nuTab means the price has no table yet. The empty CONTROLE element ends up stored
	 * as a single space.
	 */
	private static String preco(String nuTab, int codProd, String dtVigor, int vlrVenda) {
		return "<preco dtVigor='" + dtVigor + "'><NUTAB>" + nuTab + "</NUTAB><CODPROD>" + codProd + "</CODPROD><CODLOCAL>0</CODLOCAL><CONTROLE></CONTROLE><VLRVENDA>" + vlrVenda + "</VLRVENDA></preco>";
	}

	@Test
	public void confirmarPrecosAlteraCriaVigenciaNovaERemove() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.prazo.atumentar.custo.variavel', 0, 'I', 0)",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR, PERCENTUAL, CODTABORIG) VALUES (1, 5, DATE '2026-01-01', 2, 3)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) VALUES (1, 100, 0, ' ', 'V', 10)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) VALUES (1, 101, 0, ' ', 'V', 20)",
				"INSERT INTO TGFPRO (CODPROD, TIPCONTEST, DECVLR) VALUES (100, 'L', 2)");
		// Product 100 changes in table 1, from 10 to 12. Product 102 carries a later date, so a
		// new table NUTAB 2 is opened under CODTAB 5. Product 101 is removed.
		call("AtualizaPrecoVendaSP.confirmarPrecos", "<requestBody><precos codTab='5' dtAtual='10/01/2026'><alterados>" + preco("1", 100, "01/01/2026", 12) + preco("", 102, "01/02/2026", 30)
				+ "</alterados><removidos>" + preco("1", 101, "01/01/2026", 20) + "</removidos></precos></requestBody>");
		// The new table also gets product 100 at 12, carried over from the altered price, so that
		// the price stays in force after the new date.
		assertEquals(Arrays.asList("1:100:12", "2:100:12", "2:102:30"), column("SELECT NUTAB || ':' || CODPROD || ':' || CAST(VLRVENDA AS INT) FROM TGFEXC ORDER BY NUTAB, CODPROD"));
		assertEquals(Arrays.asList("102"), column("SELECT CODPROD FROM TGFEXC WHERE NUTAB = 2 AND CODPROD = 102 AND CONTROLE = ' '"));
		// The new table copies PERCENTUAL 2 and CODTABORIG 3 from table 1 and takes the date of
		// the new price as its start.
		assertEquals(Arrays.asList("5:2:3:2026-02-01"), column("SELECT CODTAB || ':' || CAST(PERCENTUAL AS INT) || ':' || CODTABORIG || ':' || TO_CHAR(DTVIGOR, 'YYYY-MM-DD') FROM TGFTAB WHERE NUTAB = 2"));
		// getInfoProduto answers with the product's TIPCONTEST in the infoControle element.
		assertEquals("L", call("AtualizaPrecoVendaSP.getInfoProduto", "<requestBody><param CODPROD='100'/></requestBody>").getChild("infoControle").getAttributeValue("TIPCONTEST"));
	}

	@Test
	public void confirmarPrecosCopiaAlteradoParaTabelaCriadaMesmoComPrecoSeguinteNaMesmaData() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.prazo.atumentar.custo.variavel', 0, 'I', 0)",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR, PERCENTUAL, CODTABORIG) VALUES (1, 5, DATE '2026-01-01', 2, 3)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) VALUES (1, 100, 0, ' ', 'V', 10)");
		// Products 102 and 103 share one new date, so they share one created table. Product 100 is
		// copied into it only once.
		call("AtualizaPrecoVendaSP.confirmarPrecos", "<requestBody><precos codTab='5' dtAtual='10/01/2026'><alterados>" + preco("1", 100, "01/01/2026", 12) + preco("", 102, "01/02/2026", 30)
				+ preco("", 103, "01/02/2026", 40) + "</alterados><removidos/></precos></requestBody>");
		assertEquals(Arrays.asList("1:100:12", "2:100:12", "2:102:30", "2:103:40"), column("SELECT NUTAB || ':' || CODPROD || ':' || CAST(VLRVENDA AS INT) FROM TGFEXC ORDER BY NUTAB, CODPROD"));
	}
}
