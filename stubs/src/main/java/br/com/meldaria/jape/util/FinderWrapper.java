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

	private java.util.Map<String, String> additionalTables;

	/** The tables that the where clause adds to the FROM list, by alias; null when none. */
	public java.util.Map<String, String> getAdditionalTables() {
		return additionalTables;
	}

	public void setAdditionalTables(java.util.Map<String, String> additionalTables) {
		this.additionalTables = additionalTables;
	}

	// ---- the finder's query kept as SQL text

	private boolean buildExecutableSql;
	private String customColumns;
	private br.com.meldaria.jape.dao.EntityDAO.ExecutableSQLCommand executableSqlCommand;

	/** When set, running the finder also keeps its query as SQL text (getExecutableSqlCommand). */
	public void setBuildExecutableSql(boolean build) {
		this.buildExecutableSql = build;
	}

	public boolean isBuildExecutableSql() {
		return buildExecutableSql;
	}

	/** The columns that the kept query selects, comma-separated. */
	public void setCustomColumns(String columns) {
		this.customColumns = columns;
	}

	public String getCustomColumns() {
		return customColumns;
	}

	public br.com.meldaria.jape.dao.EntityDAO.ExecutableSQLCommand getExecutableSqlCommand() {
		return executableSqlCommand;
	}

	public void setExecutableSqlCommand(br.com.meldaria.jape.dao.EntityDAO.ExecutableSQLCommand command) {
		this.executableSqlCommand = command;
	}

	/** A page of the rows found: its number (from 0) and size. */
	public static class Pagination {
		private int page;
		private int pageSize;

		public void setPage(int page) {
			this.page = page;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPage() {
			return page;
		}

		public int getPageSize() {
			return pageSize;
		}
	}

	private Pagination pagination;

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public Pagination getPagination() {
		return pagination;
	}
}
