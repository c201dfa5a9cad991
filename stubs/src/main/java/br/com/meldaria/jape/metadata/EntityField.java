// Stands in for the platform's br.com.meldaria.jape.metadata.EntityField: a field of an entity in the data dictionary.
package br.com.meldaria.jape.metadata;

public class EntityField {
	/** The dictionary's types: 0 date and time, 2 number, 3 text. */
	public static final int DATA_HORA = 0;
	public static final int NUMERO = 2;
	public static final int TEXTO = 3;

	private final String name;
	private final int type;

	public EntityField(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	private String entityName;
	private int sqlType;

	/** The field as a column of the entity's table, of that java.sql.Types type. */
	public EntityField(String name, int type, String entityName, int sqlType) {
		this(name, type);
		this.entityName = entityName;
		this.sqlType = sqlType;
	}

	/** The dictionary's description: the field's name here. */
	public String getDescription() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	/** The field's place in the dictionary: its parent's parent is the entity. */
	public Parent getParentObject() {
		return new Parent(new Parent(null, entityName), name);
	}

	public static class Parent {
		private final Parent parent;
		private final String name;

		Parent(Parent parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		public Parent getParentObject() {
			return parent;
		}

		public String getName() {
			return name;
		}
	}

	private String table;

	public EntityField(String name, int type, String table) {
		this(name, type);
		this.table = table;
	}

	/** The dictionary's type letter: I integer, F decimal, S text, D date, H date and time. */
	public String getUserType() {
		switch (sqlType) {
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
			return "I";
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
			return "F";
		case java.sql.Types.DATE:
			return "D";
		case java.sql.Types.TIMESTAMP:
			return "H";
		default:
			return type == DATA_HORA ? "H" : type == NUMERO ? "F" : "S";
		}
	}

	/** A stored column, not a calculated field. */
	public boolean isTransient() {
		return false;
	}

	/** A calculated field's SQL: none for a stored column. */
	public String getExpression() {
		return null;
	}

	/** The field's extra properties in the dictionary (such as "adicional"): none here. */
	public Object getUserObject() {
		return new java.util.HashMap<String, String>();
	}
}
