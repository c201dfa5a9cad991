// Stands in for the platform's br.com.meldaria.jape.dao.EntityDAO: the data access of an entity; here only its compiled criteria.
package br.com.meldaria.jape.dao;

public class EntityDAO {

	/** A where clause compiled from a filter, over the entity's table. */
	public static class CompiledCriteria {
		private final String where;

		public CompiledCriteria(String where) {
			this.where = where;
		}

		public String getWhere() {
			return where;
		}
	}
}
