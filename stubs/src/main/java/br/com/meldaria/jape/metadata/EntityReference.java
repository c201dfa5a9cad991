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
		for (String field : localFields) {
			members.add(new ReferenceLink(field));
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

	/** The reference's own description: the dictionary keeps none here. */
	public String getDescription() {
		return null;
	}
}
