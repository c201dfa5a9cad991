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

	private int japeType = 1;

	public DBColumnMetadata(int columnSize, boolean nullable, int japeType) {
		this(columnSize, nullable);
		this.japeType = japeType;
	}

	/** 0 date and time, 1 text, 2 number. */
	public int getJapeType() {
		return japeType;
	}
}
