// Stands in for the platform's br.com.meldaria.jape.util.RowSet: a query's result read whole into memory, with its columns' metadata.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.EntityStore;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RowSet implements Iterable<RowSet.Row> {
	private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
	private final List<Row> rows = new ArrayList<Row>();

	/** Reads every row and closes the result set. */
	public static RowSet buildFromResultSet(ResultSet rs) throws Exception {
		RowSet set = new RowSet();
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				set.columns.add(new ColumnMetadata(i - 1, md.getColumnLabel(i), md.getColumnType(i), md.getScale(i)));
			}
			while (rs.next()) {
				Object[] values = new Object[md.getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = EntityStore.readValue(rs.getObject(i + 1));
				}
				set.rows.add(new Row(values));
			}
		} finally {
			rs.close();
		}
		return set;
	}

	public Collection<ColumnMetadata> getColumnsMetadata() {
		return columns;
	}

	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public static class ColumnMetadata {
		private final int index;
		private final String name;
		private final int sqlType;
		private final int scale;

		ColumnMetadata(int index, String name, int sqlType, int scale) {
			this.index = index;
			this.name = name;
			this.sqlType = sqlType;
			this.scale = scale;
		}

		/** The column's position, from 0. */
		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		/** java.sql.Types; H2's NUMERIC is reported as DECIMAL, as the platform's driver does. */
		public int getSqlType() {
			return sqlType == java.sql.Types.NUMERIC ? java.sql.Types.DECIMAL : sqlType;
		}

		public int getScale() {
			return scale;
		}
	}

	public static class Row {
		private final Object[] values;

		Row(Object[] values) {
			this.values = values;
		}

		/** The value of the column at the position, from 0. */
		public Object getObject(int index) {
			return values[index];
		}
	}
}
