// Stands in for the platform's br.com.meldaria.jape.dao.EntityDAO: an entity's data access object, which compiles filter expressions into SQL and types its fields' values.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.core.ReferencePaths;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityDAO {
	private static final Pattern QUALIFIED = Pattern.compile("(?<![\\w.'])([A-Za-z_]\\w*)\\.(?=[A-Za-z_])");

	private final String entityName;

	public EntityDAO(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * The expression as SQL over the entity's table: "this." becomes the table's name, a reference
	 * named in aliases becomes its alias.
	 */
	public CompiledCriteria buildCompiledCriteria(String expression, Map<String, String> aliases) {
		return buildCompiledCriteria(expression, aliases, null);
	}

	/** As above, the expression's ? parameters given in order. */
	public CompiledCriteria buildCompiledCriteria(String expression, Map<String, String> aliases, Object[] params) {
		String table = EntityCatalog.getTable(entityName);
		Matcher m = QUALIFIED.matcher(expression);
		StringBuffer where = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String alias = "this".equals(name) ? table : (aliases != null && aliases.containsKey(name) ? aliases.get(name) : name);
			m.appendReplacement(where, Matcher.quoteReplacement(alias + "."));
		}
		m.appendTail(where);
		return new CompiledCriteria(null, where.toString(), params);
	}

	/** As above; the flag (the platform's choice of how the entity's own alias is written) changes nothing here. */
	public CompiledCriteria buildCompiledCriteria(String expression, Map<String, String> aliases, Object[] params, boolean flag) {
		return buildCompiledCriteria(expression, aliases, params);
	}

	/**
	 * A where clause of the entity as SQL over its table: "this." becomes the table's name, and each
	 * reference path Ref->COL a column of a table that getFrom adds to the FROM list
	 * (", TABLE _Ref"), joined by a condition ANDed to the where (ReferencePaths); getFrom is null
	 * when there are none, getParams holds the values of the clause's ? in order.
	 */
	public CompiledCriteria buildCompiledCriteria(String where, Object[] values) throws Exception {
		ReferencePaths paths = ReferencePaths.compile(entityName, EntityCatalog.getTable(entityName), where);
		if (paths.getTables().isEmpty()) {
			return new CompiledCriteria(null, paths.getWhere(), values);
		}
		return new CompiledCriteria(paths.getTables(), "(" + paths.getConditions() + ") AND (" + paths.getWhere() + ")", values);
	}

	/**
	 * A value object built by hand is made to look loaded. Here its references are read from the
	 * database when they are asked for, so there is nothing to fill in ahead.
	 */
	public void populateDeattachedValueObject(DynamicVO vo, Object fields, boolean... options) throws Exception {
	}

	/** A filter turned into SQL: the tables it adds to the FROM and its WHERE condition. */
	public static class CompiledCriteria {
		private final String from;
		private String where;
		private final List<Object> params = new ArrayList<Object>();

		public CompiledCriteria(String from, String where, Object[] params) {
			this.from = from;
			this.where = where;
			if (params != null) {
				this.params.addAll(Arrays.asList(params));
			}
		}

		public String getFrom() {
			return from;
		}

		public String getWhere() {
			return where;
		}

		public List<Object> getParams() {
			return params;
		}

		public void setWhere(String where) {
			this.where = where;
		}

		/** The given values take the place of the criteria's parameters. */
		public void setParams(java.util.Collection<?> values) {
			params.clear();
			params.addAll(values);
		}
	}

	public EntityVO getDefaultValueObjectInstance() throws Exception {
		return EntityStore.newValueObject(entityName);
	}

	/** True when the field is a column of the entity's table. */
	public boolean hasField(String field) throws Exception {
		return EntityCatalog.getColumnTypes(EntityCatalog.getTable(entityName)).containsKey(field);
	}

	/** The text as the field's type: numbers as BigDecimal, dates as Timestamp, the rest as text; empty text is null. */
	public Object getFieldTypedValue(String value, String field) throws Exception {
		if (value == null || value.isEmpty()) {
			return null;
		}
		Integer type = EntityCatalog.getColumnTypes(EntityCatalog.getTable(entityName)).get(field);
		if (type == null) {
			return value;
		}
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return new BigDecimal(value.trim());
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return TimeUtils.toTimestamp(value);
		default:
			return value;
		}
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider(entityName);
	}

	public br.com.meldaria.jape.metadata.EntityMetaData getEntity() {
		return new br.com.meldaria.jape.metadata.EntityMetaData(entityName);
	}

	/** The key read from the element's children named as the key's columns, each typed as its field; a part missing is a PKNullElementError. */
	public EntityPrimaryKey getPrimaryKeyFromXMLElement(org.jdom.Element element) throws Exception {
		java.util.List<String> keys = EntityCatalog.getKeyColumns(EntityCatalog.getTable(entityName));
		Object[] values = new Object[keys.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getFieldTypedValue(element.getChildText(keys.get(i)), keys.get(i));
			if (values[i] == null) {
				throw new br.com.meldaria.jape.PKNullElementError(keys.get(i));
			}
		}
		return new EntityPrimaryKey(values);
	}

	/** A finder's query as SQL text, ready to run. */
	public static class ExecutableSQLCommand {
		private final String sqlCommand;

		public ExecutableSQLCommand(String sqlCommand) {
			this.sqlCommand = sqlCommand;
		}

		public String getSqlCommand() {
			return sqlCommand;
		}

		/** Runs the query on the wrapper's connection. */
		public java.sql.ResultSet exec(JdbcWrapper jdbc) throws Exception {
			return jdbc.getConnection().prepareStatement(sqlCommand).executeQuery();
		}
	}

	/** A where clause of the entity with no arguments, as SQL over its table. */
	public CompiledCriteria buildCompiledCriteria(String where) throws Exception {
		return buildCompiledCriteria(where, (Object[]) null);
	}

	/** Fills an empty numeric key of the value object with the entity's next number. */
	public void runKeyGenerationTask(EntityVO vo, JdbcWrapper jdbc) throws Exception {
		EntityStore.fillKey(entityName, (br.com.meldaria.jape.vo.DynamicVO) vo);
	}

	public Object getFieldTypedValue(Object value, String field) throws Exception {
		return getFieldTypedValue(value == null ? null : value.toString(), field);
	}
}
