// Stands in for the platform's br.com.meldaria.jape.metadata.EntityReference: a reference of an entity to another, over its linking columns.
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityReference {
	private final String name;
	private final String targetEntity;
	private final List<ReferenceLink> members = new ArrayList<ReferenceLink>();

	public EntityReference(String name, String targetEntity, List<String> localFields) {
		this.name = name;
		this.targetEntity = targetEntity;
		List<String> targetKeys = null;
		try {
			targetKeys = br.com.meldaria.jape.core.EntityCatalog.getKeyColumns(br.com.meldaria.jape.core.EntityCatalog.getTable(targetEntity));
		} catch (Exception e) {
			// no table of the target: each column links to the same name
		}
		for (int i = 0; i < localFields.size(); i++) {
			String field = localFields.get(i);
			members.add(new ReferenceLink(field, targetKeys != null && i < targetKeys.size() ? targetKeys.get(i) : field));
		}
	}

	public String getName() {
		return name;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	/** 0: a many-to-one reference, read with asDymamicVO. */
	public int getRelationType() {
		return 0;
	}

	public Collection<ReferenceLink> getMembers() {
		return members;
	}

	/** Whether the reference is read as one row of the target even where more would match: no. */
	public boolean isForceOneToOneCardinality() {
		return false;
	}

	/** The reference's extra condition on the target's rows: none here. */
	public String getCriteria() {
		return null;
	}

	/** The reference's own description: the dictionary keeps none here. */
	public String getDescription() {
		return null;
	}
}
