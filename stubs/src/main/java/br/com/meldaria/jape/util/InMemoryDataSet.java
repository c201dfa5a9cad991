// Stands in for the platform's br.com.meldaria.jape.util.InMemoryDataSet: a query's rows kept in memory and filtered there.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * The platform keeps the set under its key and reloads it when an observed table changes; here
 * each getDataSet reads the rows anew, so they are always current.
 */
public class InMemoryDataSet {
	private final List<String> columns = new ArrayList<String>();
	private final List<int[]> types = new ArrayList<int[]>();
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/** Writes the query of the set and names the tables it observes. */
	public interface DatasetPreparer {
		void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception;
	}

	/** Keeps the rows it accepts. */
	public interface Filter {
		boolean aceptRow(Row r);

		/** A row of the set, its values by column. */
		class Row {
			private final Map<String, Object> values;

			Row(Map<String, Object> values) {
				this.values = values;
			}

			public Object getValue(String column) {
				return values.get(column.toUpperCase());
			}

			public BigDecimal asBigDecimal(String column) {
				Object v = getValue(column);
				return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
			}

			public String asString(String column) {
				Object v = getValue(column);
				return v == null ? null : v.toString();
			}
		}
	}

	public static InMemoryDataSet getDataSet(String key, JdbcWrapper jdbc, DatasetPreparer preparer) throws Exception {
		InMemoryDataSet ds = new InMemoryDataSet();
		NativeSql sql = new NativeSql(jdbc);
		preparer.prepare(sql, ds);
		ResultSet rs = sql.executeQuery();
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				ds.columns.add(md.getColumnLabel(i).toUpperCase());
				ds.types.add(new int[] { md.getColumnType(i), md.getPrecision(i), md.getScale(i) });
			}
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= ds.columns.size(); i++) {
					row.put(ds.columns.get(i - 1), rs.getObject(i));
				}
				ds.rows.add(row);
			}
		} finally {
			rs.close();
		}
		return ds;
	}

	/** The platform reloads the set when the table changes; here the set is read on each use. */
	public void addObservingTable(String table) {
	}

	public Query query() {
		return new Query();
	}

	/** The rows that every filter accepts, as a result set. */
	public class Query {
		private final List<Filter> filters = new ArrayList<Filter>();

		public Query filter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public ResultSet exec() {
			SimpleResultSet result = new SimpleResultSet();
			for (int i = 0; i < columns.size(); i++) {
				result.addColumn(columns.get(i), types.get(i)[0], types.get(i)[1], types.get(i)[2]);
			}
			for (Map<String, Object> row : rows) {
				boolean accepted = true;
				for (Filter f : filters) {
					accepted = accepted && f.aceptRow(new Filter.Row(row));
				}
				if (accepted) {
					result.addRow(row.values().toArray());
				}
			}
			return result;
		}
	}
}
