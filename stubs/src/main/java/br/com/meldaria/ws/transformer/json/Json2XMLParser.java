// Stands in for the platform's br.com.meldaria.ws.transformer.json.Json2XMLParser: turns XML elements into JSON objects and back.
package br.com.meldaria.ws.transformer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * An element's attributes are members named "@name", its own text (beside attributes or children)
 * "$"; a child holding only text is a text member, another child an object, and children of one
 * name several times an array. jsonToElement reads the same shape back, so the two are inverse.
 */
public final class Json2XMLParser {
	private Json2XMLParser() {
	}

	public static JsonObject elementToJson(Element element) {
		JsonObject json = new JsonObject();
		for (Object a : element.getAttributes()) {
			json.addProperty("@" + ((Attribute) a).getName(), ((Attribute) a).getValue());
		}
		List<?> children = element.getChildren();
		if (children.isEmpty() && element.getTextTrim().length() > 0 && !element.getAttributes().isEmpty()) {
			json.addProperty("$", element.getText());
		}
		for (Object c : children) {
			Element child = (Element) c;
			JsonElement value = child.getChildren().isEmpty() && child.getAttributes().isEmpty() ? new com.google.gson.JsonPrimitive(child.getText()) : elementToJson(child);
			if (element.getChildren(child.getName()).size() > 1) {
				if (!json.has(child.getName())) {
					json.add(child.getName(), new JsonArray());
				}
				json.getAsJsonArray(child.getName()).add(value);
			} else {
				json.add(child.getName(), value);
			}
		}
		return json;
	}

	public static Element jsonToElement(String name, JsonObject json) {
		Element element = new Element(name);
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			String key = e.getKey();
			JsonElement value = e.getValue();
			if (key.startsWith("@")) {
				element.setAttribute(key.substring(1), value.isJsonNull() ? "" : value.getAsString());
			} else if ("$".equals(key)) {
				element.setText(value.getAsString());
			} else if (value.isJsonArray()) {
				for (JsonElement item : value.getAsJsonArray()) {
					element.addContent(toChild(key, item));
				}
			} else {
				element.addContent(toChild(key, value));
			}
		}
		return element;
	}

	private static Element toChild(String name, JsonElement value) {
		if (value.isJsonObject()) {
			return jsonToElement(name, value.getAsJsonObject());
		}
		Element child = new Element(name);
		if (!value.isJsonNull()) {
			child.setText(value.getAsString());
		}
		return child;
	}
}
