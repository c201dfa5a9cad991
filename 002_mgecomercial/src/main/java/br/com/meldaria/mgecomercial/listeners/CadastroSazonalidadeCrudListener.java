/*
 * Marks each loaded product with a transient SAZONALIDADE flag: "Sim" when it has any
 * SazonalidadeProduto rows and "Não" when it has none. The constructor declares the column
 * standalone.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class CadastroSazonalidadeCrudListener extends CRUDServiceListenerAdapter {

	public CadastroSazonalidadeCrudListener() {
		this.standAloneColumns = new ArrayList<>();
		this.standAloneColumns.add("SAZONALIDADE");
	}

	@Override
	public void beforeLoadRecord(DynamicVO produtoVO) throws Exception {
		produtoVO.setAceptTransientProperties(true);
		Collection sazonalidadeProduto = produtoVO.asCollection("SazonalidadeProduto");
		produtoVO.setProperty("SAZONALIDADE", (sazonalidadeProduto.isEmpty()) ? "Não" : "Sim");
	}

}
