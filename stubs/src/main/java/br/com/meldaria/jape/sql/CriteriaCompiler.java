// Stands in for the platform's br.com.meldaria.jape.sql.CriteriaCompiler: compiles an entity's filter expression into the where clause and the tables it adds to the FROM list.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.core.ReferencePaths;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class CriteriaCompiler {
	private final EntityDAO dao;
	private final String expression;
	private final Map<String, String> manualAliases = new LinkedHashMap<String, String>();
	private String where;
	private Map<String, String> additionalTables;

	public CriteriaCompiler(EntityDAO dao, String expression) {
		this.dao = dao;
		this.expression = expression;
	}

	/** Names of the expression to write as other aliases (name to alias). */
	public void putManualAlias(Map<String, String> aliases) {
		manualAliases.putAll(aliases);
	}

	/** "this." becomes the entity's table; each reference path a table of the FROM list, joined by a condition ANDed to the where. */
	public void compile() throws Exception {
		String entity = dao.getEntityName();
		ReferencePaths paths = ReferencePaths.compile(entity, EntityCatalog.getTable(entity), expression);
		where = paths.getWhere();
		additionalTables = null;
		if (!paths.getTables().isEmpty()) {
			where = "(" + paths.getConditions() + ") AND (" + where + ")";
			additionalTables = new LinkedHashMap<String, String>();
			for (String table : paths.getTables().split(",")) {
				String[] parts = table.trim().split("\\s+");
				if (parts.length == 2) {
					additionalTables.put(parts[1], parts[0]);
				}
			}
		}
		for (Map.Entry<String, String> alias : manualAliases.entrySet()) {
			where = where.replace(alias.getKey() + ".", alias.getValue() + ".");
		}
	}

	/** The compiled filter as a finder of the entity, its added tables by alias. */
	public FinderWrapper buildFinder(Object orderBy, Object values) {
		FinderWrapper finder = new FinderWrapper(dao.getEntityName(), where);
		finder.setAdditionalTables(additionalTables);
		return finder;
	}
}
