// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper: the independent kit engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

public class KitIndependenteHelper {
	public static boolean isKitIndependente() throws Exception {
		return false;
	}

	public boolean isRecebePrecoComponente() throws Exception {
		return false;
	}

	public boolean possuiConfiguracaoKit() throws Exception {
		return false;
	}

	public static java.util.Collection buscaItensComposicao(java.math.BigDecimal p0) throws Exception {
		return new java.util.ArrayList();
	}

	public void somarCustoCompAoKit() throws Exception {
	}

	public void somarPrecoCompAoKit() throws Exception {
	}

	public void distribuirKitAosComp() throws Exception {
	}

	public void calculaImpostosComponente() throws Exception {
	}

	public KitIndependenteHelper(br.com.meldaria.jape.vo.DynamicVO itemVO) {
	}
}
