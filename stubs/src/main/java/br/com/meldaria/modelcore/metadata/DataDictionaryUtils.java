// Stands in for the platform's br.com.meldaria.modelcore.metadata.DataDictionaryUtils: the data dictionary's helpers.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;

public final class DataDictionaryUtils {
	private DataDictionaryUtils() {
	}

	/** The entity's data access object. */
	public static EntityDAO getDao(String entityName, EntityFacade facade) throws Exception {
		return facade.getDAOInstance(entityName);
	}
}
