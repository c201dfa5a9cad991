// Stands in for the platform's br.com.meldaria.jape.dao.DBColumnMetadata: how a field's column is typed.
package br.com.meldaria.jape.dao;

public class DBColumnMetadata {
	private final int japeType;

	public DBColumnMetadata(int japeType) {
		this.japeType = japeType;
	}

	/** 0 date and time, 1 text, 2 number. */
	public int getJapeType() {
		return japeType;
	}
}
