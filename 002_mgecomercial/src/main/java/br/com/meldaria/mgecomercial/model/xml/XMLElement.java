package br.com.meldaria.mgecomercial.model.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element that XMLDocument writes as it goes: its name and attributes, and whether it has no
 * content (then written closed, with no end tag of its own).
 */
public class XMLElement {
	private final String name;
	/**
	 * Insertion order is kept, so attributes are written in the order first set. Setting a name
	 * again replaces its value in place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private boolean noContent;

	public XMLElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String attribute, String value) {
		attributes.put(attribute, value);
	}

	public Map<String, String> getAttributes() {
		// This is the live map, so changes made through it reach the element.
		return attributes;
	}

	public void setNoContent(boolean noContent) {
		this.noContent = noContent;
	}

	public boolean isNoContent() {
		return noContent;
	}
}
