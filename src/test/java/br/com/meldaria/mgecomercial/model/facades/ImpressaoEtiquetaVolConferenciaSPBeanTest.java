/*
 * Checks how the conference label service splits a conference's volumes into packed and not-packed
 * ranges. Volumes 1 and 2 hold product 100, whose EXCLUIRCONF is N. Volume 3 holds product 101,
 * which has EXCLUIRCONF S and an item with IMPRIMEAUTO N. getSequenciaVolumes therefore reports
 * 1-2 as packed and 3-3 as not packed. Printing all volumes with tipoimpressao T returns an empty
 * element.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** ImpressaoEtiquetaVolConferenciaSP from the host's start. */
public class ImpressaoEtiquetaVolConferenciaSPBeanTest extends HostTestSupport {

	@Test
	public void getSequenciaVolumesSeparaEmbaladosDosExcluidosDaConferencia() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, EXCLUIRCONF) VALUES (100, 'N')", "INSERT INTO TGFPRO (CODPROD, EXCLUIRCONF) VALUES (101, 'S')",
				"INSERT INTO TGFVCF (NUCONF, SEQVOL, ORDEM) VALUES (1, 1, 1)", "INSERT INTO TGFVCF (NUCONF, SEQVOL, ORDEM) VALUES (1, 2, 2)", "INSERT INTO TGFVCF (NUCONF, SEQVOL, ORDEM) VALUES (1, 3, 3)",
				"INSERT INTO TGFIVC (NUCONF, SEQVOL, CODPROD) VALUES (1, 1, 100)", "INSERT INTO TGFIVC (NUCONF, SEQVOL, CODPROD) VALUES (1, 2, 100)", "INSERT INTO TGFIVC (NUCONF, SEQVOL, CODPROD, IMPRIMEAUTO) VALUES (1, 3, 101, 'N')");
		Element resp = call("ImpressaoEtiquetaVolConferenciaSP.getSequenciaVolumes", "<requestBody><parametros><nuConf>1</nuConf></parametros></requestBody>");
		// The four range attributes are joined into one string, so a single assertion checks both
		// ranges.
		assertEquals("1-2 3-3", resp.getAttributeValue("seqInicialEmb") + "-" + resp.getAttributeValue("seqFinalEmb") + " " + resp.getAttributeValue("seqInicialNEmb") + "-" + resp.getAttributeValue("seqFinalNEmb"));
		assertEquals(0, call("ImpressaoEtiquetaVolConferenciaSP.imprimir", "<requestBody><parametros><nuConf>1</nuConf><tipoimpressao>T</tipoimpressao></parametros></requestBody>").getContentSize());
	}
}
