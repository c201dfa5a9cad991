// Stands in for the platform's br.com.meldaria.modelcore.comercial.Regra: a rule that the rule bus runs.
package br.com.meldaria.modelcore.comercial;

public interface Regra {

	void beforeInsert(ContextoRegra ctx) throws Exception;

	void beforeUpdate(ContextoRegra ctx) throws Exception;

	void beforeDelete(ContextoRegra ctx) throws Exception;

	void afterInsert(ContextoRegra ctx) throws Exception;

	void afterUpdate(ContextoRegra ctx) throws Exception;

	void afterDelete(ContextoRegra ctx) throws Exception;
}
