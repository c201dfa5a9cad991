// Stands in for the platform's br.com.meldaria.modelcore.metadata.DataDictionaryUtils: the data dictionary's fields, read from TDDCAM and TDDOPC.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DataDictionaryUtils {
	private DataDictionaryUtils() {
	}

	/** The field of the entity's table, described by TDDCAM (its name when the dictionary has no row), or null when the table has no such column. */
	public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
		String table = EntityCatalog.getTable(entityName);
		Integer type = EntityCatalog.getColumnTypes(table).get(fieldName);
		if (type == null) {
			return null;
		}
		String description = NativeSql.getString("DESCRCAMPO", "TDDCAM", "NOMETAB = ? AND NOMECAMPO = ?", new Object[] { table, fieldName });
		Collection<Object> options = new ArrayList<Object>();
		NativeSql sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		try {
			sql.appendSql("SELECT OPC.VALOR FROM TDDOPC OPC INNER JOIN TDDCAM CAM ON CAM.NUCAMPO = OPC.NUCAMPO WHERE CAM.NOMETAB = :TAB AND CAM.NOMECAMPO = :CAMPO");
			sql.setNamedParameter("TAB", table);
			sql.setNamedParameter("CAMPO", fieldName);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				options.add(rs.getString(1));
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		String userType = type == Types.TIMESTAMP || type == Types.DATE ? "H" : type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER ? "F" : "S";
		return new FieldMetadata(fieldName, description == null ? fieldName : description, userType, options);
	}

	/** The fields the users added to the entity: the dictionary here has none. */
	public static List<FieldMetadata> getFieldsMetadata(String entityName, String filtro, boolean adicionais) throws Exception {
		return new ArrayList<FieldMetadata>();
	}
}
