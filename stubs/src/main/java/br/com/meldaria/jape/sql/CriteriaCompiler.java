// Stands in for the platform's br.com.meldaria.jape.sql.CriteriaCompiler: turns an entity's where expression into SQL over its table.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

import java.util.HashMap;
import java.util.Map;

/** "this." becomes the entity's table, a reference named in the manual aliases becomes its alias. */
public class CriteriaCompiler {
	private final EntityDAO dao;
	private final String expression;
	private final Map<String, String> aliases = new HashMap<String, String>();
	private String where;

	public CriteriaCompiler(EntityDAO dao, String expression) {
		this.dao = dao;
		this.expression = expression;
	}

	public void putManualAlias(Map<String, String> manualAlias) {
		aliases.putAll(manualAlias);
	}

	public void compile() {
		where = dao.buildCompiledCriteria(expression, aliases).getWhere();
	}

	public FinderWrapper buildFinder(Object[] params, Object options) {
		return new FinderWrapper(dao.getEntityName(), where, params);
	}
}
