// Stands in for the platform's br.com.meldaria.modelcore.metadata.DataDictionaryUtils: the data dictionary's metadata, read from the tables themselves.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.dao.EntityDAO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import br.com.meldaria.jape.core.EntityCatalog;

public class DataDictionaryUtils {

	/** The options of a field of a table, from the dictionary's TDDCAM and TDDOPC. */
	public static Collection<FieldOption> getFieldOptions(String table, String field) throws Exception {
		Collection<FieldOption> options = new ArrayList<FieldOption>();
		String sql = "SELECT O.VALOR, O.OPCAO FROM TDDOPC O JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = ? AND C.NOMECAMPO = ? ORDER BY O.VALOR";
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(sql)) {
			ps.setString(1, table);
			ps.setString(2, field);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					options.add(new FieldOption(rs.getString(1), rs.getString(2)));
				}
			}
		}
		return options;
	}

	/** The entity's fields (getFieldsMetadata) by name. */
	public static java.util.Map<String, FieldMetadata> getFieldsMetadataByName(String entityName) throws Exception {
		java.util.Map<String, FieldMetadata> fields = new java.util.LinkedHashMap<String, FieldMetadata>();
		for (FieldMetadata field : getFieldsMetadata(entityName)) {
			fields.put(field.getName(), field);
		}
		return fields;
	}

	/** The entity's data access object. */
	public static EntityDAO getDao(String entityName, EntityFacade facade) throws Exception {
		return facade.getDAOInstance(entityName);
	}
	/** The field that names a record of the entity: its table's first column named NOME... or DESCR..., null when none. */
	public static String getPresentationField(EntityFacade dwfFacade, String entityName) throws Exception {
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, EntityCatalog.getTable(entityName), null)) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				if (column.startsWith("NOME") || column.startsWith("DESCR")) {
					return column;
				}
			}
		}
		return null;
	}

	public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, EntityCatalog.getTable(entityName), fieldName)) {
			return new FieldMetadata(fieldName, fieldName, rs.next() ? rs.getInt("COLUMN_SIZE") : 0);
		}
	}

	/** The entity's fields, in the table's order; with adicionais, only the additional ones (AD_). */
	public static java.util.List<FieldMetadata> getFieldsMetadata(String entityName, String filtro, boolean adicionais) throws Exception {
		java.util.List<FieldMetadata> fields = new java.util.ArrayList<FieldMetadata>();
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, EntityCatalog.getTable(entityName), null)) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				if (!adicionais || name.startsWith("AD_")) {
					fields.add(new FieldMetadata(name, name, rs.getInt("COLUMN_SIZE")));
				}
			}
		}
		return fields;
	}

	/** True when the table has the column. */
	public static boolean campoExisteEmTabela(String campo, String tabela) throws Exception {
		return br.com.meldaria.jape.core.EntityCatalog.getColumns(tabela).contains(campo);
	}

	/** The entity an instance derives from: the dictionary here keeps each instance as its own entity. */
	public static String getNomeEntidadePai(String entityName) {
		return entityName;
	}

	/** The reference of the entity over the one field, or null. */
	public static br.com.meldaria.jape.metadata.EntityReference getSearchRelationship(String entityName, br.com.meldaria.jape.dao.EntityPropertyDescriptor field, EntityFacade facade) throws Exception {
		for (br.com.meldaria.jape.metadata.EntityReference ref : facade.getDAOInstance(entityName).getEntity().getEntityReferences().values()) {
			if (ref.getMembers().size() == 1 && field.getField().getName().equals(ref.getMembers().iterator().next().getLocalField())) {
				return ref;
			}
		}
		return null;
	}

	/**
	 * The fields of the entity's table, each with what the dictionary says of it: TDDCAM (number,
	 * description, type), TDDPCO (properties) and TDDOPC (options); a field over which the entity
	 * has a reference is searched in the reference's entity.
	 */
	public static Collection<FieldMetadata> getFieldsMetadata(String entityName) throws Exception {
		String table = EntityCatalog.getTable(entityName);
		java.util.List<String> keys = EntityCatalog.getKeyColumns(table);
		java.util.Map<String, SearchMetadata> searches = new java.util.HashMap<String, SearchMetadata>();
		for (String ref : EntityCatalog.getReferenceNames(entityName)) {
			java.util.List<String> columns = EntityCatalog.getReferenceColumns(entityName, ref);
			String target = EntityCatalog.getReferenceEntity(entityName, ref);
			java.util.List<String> targetKeys = EntityCatalog.getKeyColumns(EntityCatalog.getTable(target));
			if (columns == null) {
				columns = targetKeys;
			}
			if (columns.size() == 1) {
				searches.put(columns.get(0), new SearchMetadata(target, targetKeys.get(0), ref));
			}
		}
		java.util.Map<String, FieldMetadata> byName = new java.util.LinkedHashMap<String, FieldMetadata>();
		java.util.Map<java.math.BigDecimal, FieldMetadata> byNumber = new java.util.HashMap<java.math.BigDecimal, FieldMetadata>();
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, table, null)) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				byName.put(name, new FieldMetadata(name, name, rs.getInt("COLUMN_SIZE"), null, null, keys.contains(name), searches.get(name)));
				// The dictionary's numbers are decimal or integer by their scale.
				int sqlType = rs.getInt("DATA_TYPE");
				byName.get(name).sqlType = sqlType != java.sql.Types.NUMERIC ? sqlType : rs.getInt("DECIMAL_DIGITS") > 0 ? java.sql.Types.DECIMAL : java.sql.Types.INTEGER;
			}
		}
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("SELECT NUCAMPO, NOMECAMPO, DESCRCAMPO, TIPCAMPO FROM TDDCAM WHERE NOMETAB = ?")) {
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					FieldMetadata column = byName.get(rs.getString("NOMECAMPO"));
					if (column != null) {
						FieldMetadata field = new FieldMetadata(column.getName(), rs.getString("DESCRCAMPO") == null ? column.getName() : rs.getString("DESCRCAMPO"), column.getSize(),
								rs.getBigDecimal("NUCAMPO"), rs.getString("TIPCAMPO"), column.isPrimaryKey(), column.getSearchMetadata());
						field.sqlType = column.sqlType;
						byName.put(field.getName(), field);
						byNumber.put(field.getId(), field);
					}
				}
			}
		}
		if (!byNumber.isEmpty()) {
			try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("SELECT P.NUCAMPO, P.NOME, P.VALOR FROM TDDPCO P JOIN TDDCAM C ON C.NUCAMPO = P.NUCAMPO WHERE C.NOMETAB = ?")) {
				ps.setString(1, table);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						byNumber.get(rs.getBigDecimal(1)).properties.put(rs.getString(2), rs.getString(3));
					}
				}
			}
			try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("SELECT O.NUCAMPO, O.VALOR, O.OPCAO FROM TDDOPC O JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = ? ORDER BY O.VALOR")) {
				ps.setString(1, table);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						byNumber.get(rs.getBigDecimal(1)).options.add(new FieldOption(rs.getString(2), rs.getString(3)));
					}
				}
			}
		}
		return byName.values();
	}
}
