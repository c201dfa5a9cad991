/*
 * Adds an Integer getter that yields null for a missing, JSON-null or empty-string member: ""
 * gives null, "12" gives 12.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

public class JsonUtils extends com.meldaria.util.JsonUtils {

	public static Integer getInteger(JsonObject obj, String name) {
		return obj.has(name) && !obj.get(name).isJsonNull()
				&& StringUtils.isNotEmpty(obj.get(name).getAsString()) ? obj.get(name).getAsInt() : null;
	}

}
