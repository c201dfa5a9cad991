// Stands in for the platform's br.com.meldaria.modelcore.metadata.SearchMetadata: how a field that points to another entity is searched.
package br.com.meldaria.modelcore.metadata;

import java.util.ArrayList;
import java.util.Collection;

public class SearchMetadata {
	private final String targetEntity;
	private final String targetField;
	private final String relationshipName;

	public SearchMetadata(String targetEntity, String targetField, String relationshipName) {
		this.targetEntity = targetEntity;
		this.targetField = targetField;
		this.relationshipName = relationshipName;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public String getTargetField() {
		return targetField;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	/** The dictionary keeps no presentation field, form criteria or extra fields here. */
	public String getDescriptionField() {
		return null;
	}

	public String getFormCriteria() {
		return null;
	}

	public Collection getExtraFields() {
		return new ArrayList();
	}
}
