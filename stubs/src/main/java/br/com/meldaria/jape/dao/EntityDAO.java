// Stands in for the platform's br.com.meldaria.jape.dao.EntityDAO: an entity's data access, which compiles its where clauses to SQL.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.core.ReferencePaths;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntityDAO {
	private final String entityName;

	public EntityDAO(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * A where clause of the entity as SQL over its table: "this." becomes the table's name, and each
	 * reference path Ref->COL a column of a joined table (ReferencePaths); getFrom holds the joins,
	 * or null when there are none.
	 */
	public CompiledCriteria buildCompiledCriteria(String where, Object[] values) throws Exception {
		String table = EntityCatalog.getTable(entityName);
		ReferencePaths paths = ReferencePaths.compile(entityName, table, where);
		String joins = paths.getJoins();
		return new CompiledCriteria(paths.getWhere(), joins.isEmpty() ? null : joins, values == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(values)));
	}

	/**
	 * A value object built by hand is made to look loaded. Here its references are read from the
	 * database when they are asked for, so there is nothing to fill in ahead.
	 */
	public void populateDeattachedValueObject(DynamicVO vo, Object fields, boolean... options) throws Exception {
	}

	public static class CompiledCriteria {
		private final String where;
		private final String from;
		private final List<Object> params;

		public CompiledCriteria(String where, String from, List<Object> params) {
			this.where = where;
			this.from = from;
			this.params = params;
		}

		public String getWhere() {
			return where;
		}

		public String getFrom() {
			return from;
		}

		public List<Object> getParams() {
			return params;
		}
	}
}
