// Stands in for the platform's br.com.meldaria.jape.dao.DBColumnMetadata: a column's database metadata.
package br.com.meldaria.jape.dao;

public class DBColumnMetadata {
	private final int columnSize;

	public DBColumnMetadata(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getColumnSize() {
		return columnSize;
	}

	private boolean nullable = true;

	public DBColumnMetadata(int columnSize, boolean nullable) {
		this(columnSize);
		this.nullable = nullable;
	}

	public boolean isNullable() {
		return nullable;
	}

	private String defaultValue;

	public DBColumnMetadata(int columnSize, boolean nullable, String defaultValue) {
		this(columnSize, nullable);
		this.defaultValue = defaultValue;
	}

	/** The column's default expression, or null. */
	public String getDefaultValue() {
		return defaultValue;
	}

	private int japeType = 1;

	void setJapeType(int japeType) {
		this.japeType = japeType;
	}

	/** 0 date and time, 1 text, 2 number. */
	public int getJapeType() {
		return japeType;
	}
}
