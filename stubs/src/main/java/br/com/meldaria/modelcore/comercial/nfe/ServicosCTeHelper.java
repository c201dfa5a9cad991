// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper: the electronic transport document (CT-e) services towards SEFAZ (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;
import java.util.Collection;

public class ServicosCTeHelper {

	public static void gerarLoteCTe(Collection<BigDecimal> ctes) throws Exception {
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> ctes, boolean interativo, boolean imprimir) throws Exception {
	}
}
