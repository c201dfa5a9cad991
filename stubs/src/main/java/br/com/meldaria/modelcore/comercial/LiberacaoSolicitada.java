// Stands in for the platform's br.com.meldaria.modelcore.comercial.LiberacaoSolicitada: a release (approval) request of the core's approval engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class LiberacaoSolicitada {

	public boolean isPendente() {
		return false;
	}
}
