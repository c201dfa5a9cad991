// Stands in for the platform's br.com.meldaria.modelcore.metadata.DataDictionaryUtils: the data dictionary's metadata, read from the tables themselves.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.dao.EntityDAO;

import java.sql.ResultSet;

/** The dictionary holds no presentation fields or descriptions: a field is described by its name and its column's size. */
public class DataDictionaryUtils {
	public static String getPresentationField(EntityFacade dwfFacade, String entityName) throws Exception {
		return null;
	}

	public static EntityDAO getDao(String entityName, EntityFacade dwfFacade) throws Exception {
		return dwfFacade.getDAOInstance(entityName);
	}

	public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, EntityCatalog.getTable(entityName), fieldName)) {
			return new FieldMetadata(fieldName, fieldName, rs.next() ? rs.getInt("COLUMN_SIZE") : 0);
		}
	}
}
