// Stands in for the platform's com.meldaria.util.JsonUtils: helpers over Gson's JSON tree.
package com.meldaria.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

public class JsonUtils {
	protected JsonUtils() {
	}

	public static JsonObject convertStringToJsonObject(String text) {
		JsonElement e = JsonParser.parseString(text);
		return e.isJsonNull() ? null : e.getAsJsonObject();
	}

	public static JsonArray convertStringToJsonArray(String text) {
		JsonElement e = JsonParser.parseString(text);
		return e.isJsonNull() ? null : e.getAsJsonArray();
	}

	/** The member's text, or null when it is missing or JSON null. */
	public static String getString(JsonObject json, String name) {
		JsonElement e = json == null ? null : json.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** An object of the type filled from the JSON's members by name. */
	public static Object wrap(JsonObject json, Class<?> type) {
		return new Gson().fromJson(json, type);
	}

	private static JsonElement member(JsonObject json, String name) {
		JsonElement e = json == null ? null : json.get(name);
		return e == null || e.isJsonNull() ? null : e;
	}

	/** The member as a number; missing, JSON null or empty text is null. */
	public static BigDecimal getBigDecimal(JsonObject json, String name) {
		JsonElement e = member(json, name);
		if (e == null || e.getAsString().trim().isEmpty()) {
			return null;
		}
		return e.getAsBigDecimal();
	}

	public static boolean getBoolean(JsonObject json, String name) {
		JsonElement e = member(json, name);
		if (e == null) {
			return false;
		}
		String text = e.getAsString();
		return "true".equalsIgnoreCase(text) || "S".equalsIgnoreCase(text);
	}

	public static JsonObject getJsonObject(JsonObject json, String name) {
		JsonElement e = member(json, name);
		return e == null ? null : e.getAsJsonObject();
	}

	public static JsonArray getJsonArray(JsonObject json, String name) {
		JsonElement e = member(json, name);
		return e == null ? null : e.getAsJsonArray();
	}

	/** The member's date (dd/MM/yyyy, ISO or milliseconds), or null when it is missing or empty. */
	public static java.sql.Timestamp getTimestamp(JsonObject json, String name) throws Exception {
		String text = getString(json, name);
		if (text != null && text.matches("\\d{9,}")) {
			return new java.sql.Timestamp(Long.parseLong(text));
		}
		return TimeUtils.toTimestamp(text);
	}

	/** The member as a number; null when it is missing, JSON null or empty text. */
	public static Double getDouble(JsonObject json, String name) {
		BigDecimal value = getBigDecimal(json, name);
		return value == null ? null : value.doubleValue();
	}

	/** The member as a whole number; zero when it is missing or empty. */
	public static int getInt(JsonObject json, String name) {
		BigDecimal value = getBigDecimal(json, name);
		return value == null ? 0 : value.intValue();
	}

	/** The member as a number; zero when it is missing or empty. */
	public static BigDecimal getBigDecimalOrZero(JsonObject json, String name) {
		BigDecimal value = getBigDecimal(json, name);
		return value == null ? BigDecimal.ZERO : value;
	}

	/** The member as it stands, or null when it is missing or JSON null. */
	public static JsonElement getJsonElement(JsonObject json, String name) {
		return member(json, name);
	}

	/** Adds the value under the name: a number, a boolean, a date as dd/MM/yyyy HH:mm:ss, any other as its text; null as JSON null. */
	public static void addProperty(JsonObject json, String name, Object value) {
		if (value == null) {
			json.add(name, com.google.gson.JsonNull.INSTANCE);
		} else if (value instanceof Number) {
			json.addProperty(name, (Number) value);
		} else if (value instanceof Boolean) {
			json.addProperty(name, (Boolean) value);
		} else if (value instanceof java.util.Date) {
			json.addProperty(name, TimeUtils.formataDDMMYYYYHHMMSS(value));
		} else {
			json.addProperty(name, value.toString());
		}
	}

	/** The numbers of the array under the name (an empty collection when it is absent). */
	public static java.util.Collection<BigDecimal> getChildrenAsBigDecimalCollection(JsonObject json, String name) {
		java.util.Collection<BigDecimal> result = new java.util.ArrayList<BigDecimal>();
		JsonArray array = getJsonArray(json, name);
		if (array != null) {
			for (JsonElement element : array) {
				if (element != null && !element.isJsonNull()) {
					result.add(element.getAsBigDecimal());
				}
			}
		}
		return result;
	}
}
