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

	/** The entity's data access object. */
	public static EntityDAO getDao(String entityName, EntityFacade facade) throws Exception {
		return facade.getDAOInstance(entityName);
	}
	public static String getPresentationField(EntityFacade dwfFacade, String entityName) throws Exception {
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
}
