// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.DynamicReference: a reference of the dictionary, with the table of the entity it points to.
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.metadata.EntityReference;

import java.util.List;

public class DynamicReference extends EntityReference {
	public DynamicReference(String name, String targetEntity, List<String> localFields) {
		super(name, targetEntity, localFields);
	}

	public String getTableName() throws Exception {
		return EntityCatalog.getTable(getTargetEntity());
	}
}
