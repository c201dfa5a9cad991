// Stands in for the platform's br.com.meldaria.modelcore.util.DataSet: a CRUD screen's metadata, its entities by name.
package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSet {
	private final Map<String, DataSetEntity> entities = new LinkedHashMap<String, DataSetEntity>();

	public Map<String, DataSetEntity> getEntities() {
		return entities;
	}
}
