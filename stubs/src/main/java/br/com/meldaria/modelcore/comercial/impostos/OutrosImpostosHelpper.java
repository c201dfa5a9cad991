// Stands in for the platform's br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper: the engine of a financial title's other taxes (plain stand-in).
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The title carries no other taxes. */
public class OutrosImpostosHelpper {

	public OutrosImpostosHelpper(FinanceiroVO financeiroVO) {
	}

	public static Map buscaValoresImpostoFinCalculados(DynamicVO financeiroVO) throws Exception {
		return new HashMap();
	}

	public void removerImpostoValorMinimo() throws Exception {
	}

	public Collection calcularOutrosImpostos() throws Exception {
		return new ArrayList();
	}
}
