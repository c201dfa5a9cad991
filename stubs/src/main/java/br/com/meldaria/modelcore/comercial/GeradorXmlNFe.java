// Stands in for the platform's br.com.meldaria.modelcore.comercial.GeradorXmlNFe: the writer of an NF-e's XML by the authority's layout, versions before 2.00 (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class GeradorXmlNFe {

	/** The layout is the engine's: an empty file. */
	public byte[] gerarXMLDaNotaEmArquivo(int nuNota) throws Exception {
		return new byte[0];
	}
}
