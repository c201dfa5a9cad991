/*
 * Covers the partner record service: renegotiations in a period and their details, and the stored
 * search setup. It also checks the partner's header fields, contacts and financial indicators, and
 * financial rows with their descriptions. The last test takes the credit limit from the head
 * partner. Indicator values come back as formatted text in COLUNA1 of each indicator's first line,
 * so they are compared as strings.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** FichaParceiroSP (its pieces merged) from the host's start: renegotiations and the user's stored settings. */
public class FichaParceiroSPBeanTest extends HostTestSupport {

	@Test
	public void renegociacoesDoParceiroNoPeriodoEDetalhesDeUmaRenegociacao() throws Throwable {
		// For partner 5, row 1 belongs to renegotiation 7 dated today, row 2 has no renegotiation
		// and row 4 belongs to renegotiation 9 in 2000. Row 3 belongs to partner 6. Renegotiation
		// 7 came from 3.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (1, 5, 1, 1, 7, 100, CURRENT_DATE, CURRENT_DATE, 150, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (2, 5, 1, 1, 0, 101, CURRENT_DATE, CURRENT_DATE, 90, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (3, 6, 1, 1, 8, 102, CURRENT_DATE, CURRENT_DATE, 10, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, CODEMP, RECDESP, NURENEG, NUMNOTA, DTNEG, DTVENC, VLRDESDOB, CODUSU) VALUES (4, 5, 1, 1, 9, 103, DATE '2000-01-01', DATE '2000-01-01', 10, 0)",
				"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG) VALUES (1, 7, 3)");
		Element reneg = call("FichaParceiroSP.getRenegociacoes", "<requestBody><dados><CODPARC>5</CODPARC><ULTIMOSMESES>3</ULTIMOSMESES></dados></requestBody>").getChild("renegociacoes");
		// Only renegotiation 7 falls within the last three months for partner 5.
		assertEquals(1, reneg.getChildren().size());
		// NURENEGANT comes from NURENEGORIG in TGFREN, and NOMEUSU from the user on the financial
		// row.
		assertEquals("7:3:SUP", reneg.getChild("renegociacao").getChildText("NURENEG") + ":" + reneg.getChild("renegociacao").getChildText("NURENEGANT") + ":" + reneg.getChild("renegociacao").getChildText("NOMEUSU"));
		// The details carry the 150 of financial row 1.
		assertEquals("150", call("FichaParceiroSP.getDetalhesRenegociacao", "<requestBody><criterio NURENEG='7'/></requestBody>").getChild("renegociacoes").getChild("renegociacao").getChildText("VLRDESDOB"));
	}

	@Test
	public void configuracaoPadraoEGravadaNaPrimeiraLeituraERestauradaAPedido() throws Throwable {
		// The first read returns the default setup and stores it.
		assertTrue(call("FichaParceiroSP.getConfigBuscaMagica", "<requestBody><criterio resourceID='x'/></requestBody>").getChildText("configuracao").contains("camposBuscaMagica"));
		// The key is BuscaMagica: followed by the resourceID.
		assertEquals(Arrays.asList("BuscaMagica:x"), column("SELECT CHAVE FROM TSICFG"));
		call("FichaParceiroSP.getConfigBuscaMagica", "<requestBody><criterio resourceID='x' restaurarConfig='true'/></requestBody>");
		// Restoring rewrites the stored setup instead of adding a second row.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TSICFG"));
	}

	@Test
	public void dadosDoParceiroComContatosAtivosEIndicadoresFinanceiros() throws Throwable {
		// Partner 5 has a limit of 1000 and a receivable of 50, due 20/04 and paid 30/04. It also
		// has an open receivable of 80, a payable of 30 with RECDESP −1 and one service call on
		// 02/05/2024.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.limite.credito.por.matriz', 0, 'L', 'N')", "INSERT INTO TSIUFS (CODUF, UF) VALUES (1, 'SP')",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (9, 'CAMPINAS', 1)", "INSERT INTO TSIEND (CODEND, NOMEEND, TIPO) VALUES (4, 'FLORES', 'R')", "INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (6, 'CENTRO')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID, CODEND, CODBAI, NUMEND, HOMEPAGE, LIMCRED) VALUES (5, 'LOJA', 9, 4, 6, '10', 'loja.com', 1000)",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO, ATIVO) VALUES (5, 1, 'MARIA', 'S')", "INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO, ATIVO) VALUES (5, 2, 'JOSE', 'N')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (1, 'BOLETO')", "INSERT INTO TCSOSE (NUMOS, CODPARC, DHCHAMADA) VALUES (8, 5, TIMESTAMP '2024-05-02 09:30:00')",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, RECDESP, PROVISAO, CODTIPTIT, DTVENC, DHBAIXA, VLRDESDOB) VALUES (1, 5, 1, 'N', 1, DATE '2024-04-20', DATE '2024-04-30', 50)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, RECDESP, PROVISAO, CODTIPTIT, DTVENC, VLRDESDOB) VALUES (2, 5, 1, 'N', 1, DATE '2030-06-01', 80)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, RECDESP, PROVISAO, CODTIPTIT, DTVENC, VLRDESDOB) VALUES (3, 5, -1, 'N', 1, DATE '2030-06-01', 30)");
		Element parceiro = call("FichaParceiroSP.getDadosParceiro", "<requestBody><criterio resourceID='x' CODPARC='5'/></requestBody>").getChild("parceiro");
		StringBuilder campos = new StringBuilder();
		// Joins each field's text with a bar, keeping empty fields.
		for (Object campo : parceiro.getChild("campos").getChildren()) {
			campos.append(((Element) campo).getText()).append('|');
		}
		// The address joins street type, street, number and district, and the city shows with its
		// state.
		assertEquals("LOJA|R FLORES, 10 CENTRO|CAMPINAS - SP||loja.com|", campos.toString());
		assertEquals("MARIA", parceiro.getChild("contatos").getChild("contato").getChildText("NOMECONTATO"));
		// The inactive contact is left out.
		assertEquals(1, parceiro.getChild("contatos").getChildren().size());
		StringBuilder valores = new StringBuilder();
		// An indicator without dados adds a dash.
		for (Object indicador : call("FichaParceiroSP.getIndicadores", "<requestBody><criterio IDENTIFICADOR='Indicadores:x' CODPARC='5'/></requestBody>").getChild("indicadores").getChildren()) {
			Element dados = ((Element) indicador).getChild("dados");
			valores.append(dados == null ? "-" : dados.getChild("linha").getChildText("COLUNA1")).append('|');
		}
		// The 920.00 is the limit of 1000 less the open receivable of 80, and 10 dias is the gap
		// from the due date 20/04 to payment on 30/04. The 50, 80 and −30 match the paid
		// receivable, the open one and the payable shown negative.
		assertEquals("-|R$ 920.00 de R$ 1,000.00||0.00%|10 dias|R$ 50.00|R$ 80.00|R$ -30.00|1 - BOLETO||02/05/2024|", valores.toString());
	}

	@Test
	public void financeirosComOperacaoEmpresaTipoDeTituloENatureza() throws Throwable {
		// The financial row's DHTIPOPER equals the TOP's DHALTER.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (3, 'NORTE')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (1200, DATE '2025-01-01', 'BALCAO')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (4, 'BOLETO')", "INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (10101, 'VENDAS')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTNEG, CODTIPOPER, DHTIPOPER, CODTIPTIT, CODNAT) VALUES (77, 3, DATE '2026-03-01', 1200, DATE '2025-01-01', 4, 10101)");
		Element fin = call("FichaParceiroSP.getFinanceiros", "<requestBody><criterio><fin nuFin='77'/></criterio></requestBody>").getChild("financeiros").getChild("financeiro");
		// Each code on the row is shown with its description from its own table.
		assertEquals("BALCAO:NORTE:BOLETO:VENDAS", fin.getChildText("DESCROPER") + ":" + fin.getChildText("NOMEEMP") + ":" + fin.getChildText("DESCRTIPTIT") + ":" + fin.getChildText("DESCRNAT"));
	}

	@Test
	public void limiteDeCreditoPorMatrizVemDoParceiroMatriz() throws Throwable {
		// With the parameter on, partner 5's head partner is 20, which is its own head and has a
		// limit of 3000.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.limite.credito.por.matriz', 0, 'L', 'S')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODPARCMATRIZ, LIMCRED) VALUES (20, 'REDE', 20, 3000), (5, 'LOJA', 20, 1000)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, RECDESP, PROVISAO, DTVENC, VLRDESDOB) VALUES (2, 5, 1, 'N', DATE '2030-06-01', 80)");
		// Stays null if no indicator carries the credit-limit identifier, which fails the check.
		String limite = null;
		for (Object indicador : call("FichaParceiroSP.getIndicadores", "<requestBody><criterio IDENTIFICADOR='Indicadores:x' CODPARC='5'/></requestBody>").getChild("indicadores").getChildren()) {
			if ("Identificador_LimiteCreditoTotal".equals(((Element) indicador).getChildText("IDENTIFICADOR"))) {
				limite = ((Element) indicador).getChild("dados").getChild("linha").getChildText("COLUNA1");
			}
		}
		// The limit shown is the head partner's 3000, less partner 5's open 80.
		assertEquals("R$ 2,920.00 de R$ 3,000.00", limite);
	}
}
