// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper: the shipment note engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

public class NotaRemessaHelper {
	public void gerarNotasRemessa(java.util.Collection p0, boolean p1) throws Exception {
	}

	public int getNotasGeradas() throws Exception {
		return 0;
	}

	public void gerarNotasRemessa(java.util.Collection notas) throws Exception {
	}
}
