// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen: an entity's key generator by the numbering table (plain stand-in; the data layer gives new keys as MAX + 1).
package br.com.meldaria.modelcore.dwfdata.keygen;

public class TgfNumKeyGen {
	private final String entityName;
	private final String tableName;
	private final String keyField;
	private boolean useTxLock;

	public TgfNumKeyGen(String entityName, String tableName, String keyField) {
		this.entityName = entityName;
		this.tableName = tableName;
		this.keyField = keyField;
	}

	public void setUseTxLock(boolean useTxLock) {
		this.useTxLock = useTxLock;
	}
}
