/*
 * Exercises the quick-sale layout configurator: a layout built from the PEDIDO_VENDA_PADRAO model
 * and its metadata, linking and unlinking TOP 900, and the column set used by the term search.
 * Linking writes the layout number into TGFTOP.NULAYOUTCVR. Saving the term columns writes
 * TGFCPTKVR and, when the set grows, queues products in TGFATTKVR.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** ConfiguradorLayoutVendaRapidaSP from the host's start. */
public class ConfiguradorLayoutVendaRapidaSPBeanTest extends HostTestSupport {

	@Test
	public void criaLayoutDoModeloEVinculaTopsUmaVez() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (900, TIMESTAMP '2024-01-01 00:00:00', 'PEDIDO', 'P')", "INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
		// The first layout created is numbered 1.
		assertEquals("1", call("ConfiguradorLayoutVendaRapidaSP.criarLayout", "<requestBody><params DESCRICAO='LOJA' MODELO='PEDIDO_VENDA_PADRAO'/></requestBody>").getChild("layout").getChildText("NULAYOUT"));
		Element config = call("ConfiguradorLayoutVendaRapidaSP.getMetadadosCVR", "<requestBody><params nuLayout='1'/></requestBody>").getChild("layout").getChild("configuracoes").getChild("config");
		// The stock-details setting MOSTESTEMP comes out as S for a layout made from this model.
		assertEquals("S", config.getChild("detalhesEstoque").getChildText("MOSTESTEMP"));
		call("ConfiguradorLayoutVendaRapidaSP.vincularTops", "<requestBody><vinculo NULAYOUT='1'><top CODTIPOPER='900'/></vinculo></requestBody>");
		// A second link of the same TOP is refused with a message naming the TOP and the layout.
		assertEquals("A TOP \"900 - PEDIDO\" já está vinculada ao layout \"1 - null\".",
				failure("ConfiguradorLayoutVendaRapidaSP.vincularTops", "<requestBody><vinculo NULAYOUT='1'><top CODTIPOPER='900'/></vinculo></requestBody>"));
		// The link is stored on the TOP row itself, and the refused second link leaves it as it
		// was.
		assertEquals(Arrays.asList("1"), column("SELECT NULAYOUTCVR FROM TGFTOP"));
		call("ConfiguradorLayoutVendaRapidaSP.desvincularTops", "<requestBody><desvinculo><top CODTIPOPER='900'/></desvinculo></requestBody>");
		// Once unlinked, TOP 900, whose TIPMOV is P, is listed again among the TOPs available for
		// type P.
		assertEquals(1, call("ConfiguradorLayoutVendaRapidaSP.getTops", "<requestBody><criterio TIPMOV='P'/></requestBody>").getChild("disponiveis").getChildren().size());
	}

	@Test
	public void salvaAsColunasDaBuscaPorTermos() throws Throwable {
		call("ConfiguradorLayoutVendaRapidaSP.saveConfigToken",
				"<requestBody><config><colunasSelecionadas><coluna name='DESCRPROD' entityPath='Produto'/><coluna name='MARCA' entityPath='Produto'/></colunasSelecionadas></config></requestBody>");
		// Relevance follows the order of the selected columns, highest first. With two columns,
		// DESCRPROD (listed first) gets 2 and MARCA gets 1.
		assertEquals(Arrays.asList("DESCRPROD:2", "MARCA:1"), column("SELECT CAMPO || ':' || RELEVANCIA FROM TGFCPTKVR ORDER BY RELEVANCIA DESC"));
		Element selecionadas = call("ConfiguradorLayoutVendaRapidaSP.getMetadadosConfigToken", "<requestBody/>").getChild("config").getChild("colunasSelecionadas");
		// Reading the setup back returns both saved columns.
		assertEquals(2, selecionadas.getChildren().size());
	}

	@Test
	public void novaColunaDaBuscaPorTermosPoeOsProdutosNaFila() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (100, 'CANETA')");
		// The first save sets DESCRPROD alone, and the next one adds MARCA.
		call("ConfiguradorLayoutVendaRapidaSP.saveConfigToken", "<requestBody><config><colunasSelecionadas><coluna name='DESCRPROD' entityPath='Produto'/></colunasSelecionadas></config></requestBody>");
		call("ConfiguradorLayoutVendaRapidaSP.saveConfigToken",
				"<requestBody><config><colunasSelecionadas><coluna name='DESCRPROD' entityPath='Produto'/><coluna name='MARCA' entityPath='Produto'/></colunasSelecionadas></config></requestBody>");
		// After the column set grows, product 100 is in the queue exactly once.
		assertEquals(Arrays.asList("100"), column("SELECT CODPROD FROM TGFATTKVR"));
	}
}
