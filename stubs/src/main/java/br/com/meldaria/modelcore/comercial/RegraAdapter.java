// Stands in for the platform's br.com.meldaria.modelcore.comercial.RegraAdapter: a rule whose hooks all do nothing, for rules to override.
package br.com.meldaria.modelcore.comercial;

public class RegraAdapter implements Regra {
	public void beforeInsert(ContextoRegra ctx) throws Exception {
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
	}

	public void beforeDelete(ContextoRegra ctx) throws Exception {
	}

	public void afterInsert(ContextoRegra ctx) throws Exception {
	}

	public void afterUpdate(ContextoRegra ctx) throws Exception {
	}

	public void afterDelete(ContextoRegra ctx) throws Exception {
	}
}
