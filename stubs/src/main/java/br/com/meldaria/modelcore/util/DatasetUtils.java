// Stands in for the platform's br.com.meldaria.modelcore.util.DatasetUtils: the screens' dataset protocol, its load requests (JSON) and its refresh responses.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;

public class DatasetUtils {

	public static class Request {
		/** The request of the given type that the JSON describes (an empty one for no JSON). */
		public static Request fromJson(Class<? extends Request> type, JsonObject json) {
			return new Gson().fromJson(json == null ? new JsonObject() : json, type);
		}
	}

	/** A load of records, filtered by the screen's criteria when it has one. */
	public static class LoadRecordsRequest extends Request {
		public CRUDUtils.Criteria criteria;
	}

	/**
	 * Answers the load with the result set's rows: {"fields": [names], "records": [[values]],
	 * "total": n}; dates as dd/MM/yyyy HH:mm:ss, numbers as numbers.
	 */
	public static void buildRefreshResponseFromResultSet(ServiceContext ctx, LoadRecordsRequest request, ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		JsonArray fields = new JsonArray();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			fields.add(md.getColumnLabel(i).toUpperCase());
		}
		JsonArray records = new JsonArray();
		while (rs.next()) {
			JsonArray record = new JsonArray();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Object value = rs.getObject(i);
				if (value == null) {
					record.add(JsonNull.INSTANCE);
				} else if (value instanceof Number) {
					record.add(new JsonPrimitive(new BigDecimal(value.toString())));
				} else if (value instanceof java.util.Date) {
					record.add(TimeUtils.formataDDMMYYYYHHMMSS(new Timestamp(((java.util.Date) value).getTime())));
				} else {
					record.add(value.toString());
				}
			}
			records.add(record);
		}
		JsonObject response = new JsonObject();
		response.add("fields", fields);
		response.add("records", records);
		response.addProperty("total", records.size());
		ctx.setJsonResponse(response);
	}
}
