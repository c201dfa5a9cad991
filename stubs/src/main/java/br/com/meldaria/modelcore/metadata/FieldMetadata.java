// Stands in for the platform's br.com.meldaria.modelcore.metadata.FieldMetadata: a field's description in the data dictionary.
package br.com.meldaria.modelcore.metadata;

public class FieldMetadata {
	private final String name;
	private String description;
	private final int size;

	public FieldMetadata(String name, String description, int size) {
		this.name = name;
		this.description = description;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getSize() {
		return size;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	int sqlType = java.sql.Types.VARCHAR;

	/** The column's java.sql.Types type. */
	public int getSqlType() {
		return sqlType;
	}

	/** Whether the dictionary shows the field as its entity's presentation (TDDPCO apresentacao). */
	public boolean isPresentation() {
		return "S".equals(properties.get("apresentacao"));
	}

	/** The option of that value, or null. */
	public FieldOption getOption(String value) {
		for (FieldOption option : options) {
			if (option.getValue() != null && option.getValue().equals(value)) {
				return option;
			}
		}
		return null;
	}

	private java.math.BigDecimal id;
	private String userType;
	private boolean primaryKey;
	private SearchMetadata searchMetadata;
	final java.util.Map<String, String> properties = new java.util.HashMap<String, String>();
	final java.util.Collection<FieldOption> options = new java.util.ArrayList<FieldOption>();

	/** A field of the dictionary (TDDCAM) with its number and type; its properties and options are added by DataDictionaryUtils. */
	public FieldMetadata(String name, String description, int size, java.math.BigDecimal id, String userType, boolean primaryKey, SearchMetadata searchMetadata) {
		this(name, description, size);
		this.id = id;
		this.userType = userType;
		this.primaryKey = primaryKey;
		this.searchMetadata = searchMetadata;
	}

	public java.math.BigDecimal getId() {
		return id;
	}

	/** A property of the field in the dictionary (TDDPCO), or null. */
	public String getProperty(String name) {
		return properties.get(name);
	}

	public boolean isRequired() {
		return "S".equals(properties.get("requerido"));
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public String getUserType() {
		return userType;
	}

	public java.util.Collection<FieldOption> getOptions() {
		return options;
	}

	/** Whether the field points to another entity, which is then searched. */
	public boolean isSearch() {
		return searchMetadata != null;
	}

	public SearchMetadata getSearchMetadata() {
		return searchMetadata;
	}

	/** A stored column, not a calculated field. */
	public boolean isCalculado() {
		return false;
	}
}
