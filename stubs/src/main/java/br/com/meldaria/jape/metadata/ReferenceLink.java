// Stands in for the platform's br.com.meldaria.jape.metadata.ReferenceLink: one linking column of a reference.
package br.com.meldaria.jape.metadata;

public class ReferenceLink {
	private final String localField;

	public ReferenceLink(String localField) {
		this.localField = localField;
	}

	public String getLocalField() {
		return localField;
	}

	private String targetField;

	/** A linking column and the column of the target that it matches. */
	public ReferenceLink(String localField, String targetField) {
		this(localField);
		this.targetField = targetField;
	}

	public String getTargetField() {
		return targetField == null ? localField : targetField;
	}
}
