// Stands in for the platform's br.com.meldaria.jape.util.FinderWrapper: an entity, a where clause over this.COLUMN, its arguments, order and limit.
package br.com.meldaria.jape.util;

public class FinderWrapper {
	private String entityName;
	private String where;
	private Object[] values;
	private String orderBy;
	private int maxResults;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, null);
	}

	public FinderWrapper(String entityName, String where, Object... values) {
		this.entityName = entityName;
		this.where = where;
		this.values = values;
	}

	/** One argument, as the finder's only value (a collection for inCollection[0]). */
	public FinderWrapper(String entityName, String where, Object value) {
		this(entityName, where, new Object[] { value });
	}

	/** The second argument, null where the code calls this, is not used here. */
	public FinderWrapper(String entityName, String finderName, String where, Object[] values) {
		this(entityName, where, values);
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Object[] getValues() {
		return values;
	}

	public void setFinderArguments(Object[] values) {
		this.values = values;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/** The tables, by reference name, that a compiled criteria adds to the query: none here. */
	public java.util.Map<String, String> getAdditionalTables() {
		return new java.util.HashMap<String, String>();
	}
}
