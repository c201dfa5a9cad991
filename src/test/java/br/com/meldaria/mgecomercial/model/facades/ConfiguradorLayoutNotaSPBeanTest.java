/*
 * Checks the note-layout configurator end to end. A layout saved from the sale model gets number 1
 * and is tied to TOP 1100, which then resolves back to it. Its metadata takes field descriptions
 * and flags from the data-dictionary rows. The calls run in this order because each one reads what
 * the previous one stored.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;
import org.junit.Test;

/** ConfiguradorLayoutNotaSP from the host's start: a layout made from the sales model, tied to a TOP and described for the notes centre. */
public class ConfiguradorLayoutNotaSPBeanTest extends HostTestSupport {

	@Test
	public void layoutSalvoVinculadoEDescritoPeloDicionario() throws Throwable {
		// Dictionary field 201 describes TGFCAB.CODPARC as Parceiro, and its requerido property is
		// S. User 0 belongs to company 1.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.pesquisar.por.codigo.produto.ou.referencia', 0, 'I', 0), ('com.mostrar.qual.referencia', 0, 'I', 0)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP) VALUES (0, 'SUP', 1)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, DESCROPER) VALUES (1100, TIMESTAMP '2024-01-01 00:00:00', 'V', 'VENDA')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO) VALUES (201, 'TGFCAB', 'CODPARC', 'Parceiro', 'I')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (201, 'requerido', 'S')");
		Element salvo = call("ConfiguradorLayoutNotaSP.salvarLayout",
				"<requestBody><layoutNota><TIPMOV>V</TIPMOV><DESCRICAO>Venda simples</DESCRICAO><MODULO>0</MODULO><LAYOUTBASE>V</LAYOUTBASE></layoutNota></requestBody>");
		// The first saved layout is numbered 1.
		assertEquals("1", salvo.getChild("layoutNota").getChildText("NULAYOUT"));
		String vinculo = "<requestBody><vinculo NULAYOUT='1'><top CODTIPOPER='1100'/></vinculo></requestBody>";
		call("ConfiguradorLayoutNotaSP.vincularTops", vinculo);
		// Linking the same TOP a second time is refused. The message names the TOP by code and
		// description and the layout by number and description.
		assertEquals("A TOP \"1100 - VENDA\" já está vinculada ao layout \"1 - Venda simples\".", failure("ConfiguradorLayoutNotaSP.vincularTops", vinculo));
		assertEquals("1", call("ConfiguradorLayoutNotaSP.getNuLayout", "<requestBody><nota tipOper='1100'/></requestBody>").getChild("nota").getAttributeValue("nuLayout"));

		Element layout = call("ConfiguradorLayoutNotaSP.getMetadadosCentralNota", "<requestBody><nota nuLayout='1' tipMov='V'/></requestBody>").getChild("layout");
		// The filter keeps the campo whose nome attribute is CODPARC.
		Element parceiro = XMLUtils.SimpleXPath.selectSingleNode(layout, "//campo", new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element campo) {
				return "CODPARC".equals(campo.getAttributeValue("nome"));
			}
		});
		// The description comes from DESCRCAMPO, and the S of the requerido property arrives as
		// true.
		assertEquals("Parceiro:true", parceiro.getAttributeValue("descricao") + ":" + parceiro.getAttributeValue("requerido"));
		// The default of the company is the user's company.
		assertEquals("1", XMLUtils.SimpleXPath.selectSingleNode(layout, "defaults/campo/expressao").getText());
	}
}
