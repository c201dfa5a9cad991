// Stands in for the platform's br.com.meldaria.modelcore.comercial.ControleLoteHelper: the batch (lot) control engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ControleLoteHelper {
	public Object salvarValidadeEstoque(java.sql.Timestamp p0, br.com.meldaria.jape.EntityFacade p1) throws Exception {
		return null;
	}

	public Object salvarFabricacaoEstoque(java.sql.Timestamp p0, br.com.meldaria.jape.EntityFacade p1) throws Exception {
		return null;
	}

	public ControleLoteHelper(br.com.meldaria.modelcore.comercial.util.LoteInfoUtil.EstoqueLoteInfo loteInfo) {
	}
}
