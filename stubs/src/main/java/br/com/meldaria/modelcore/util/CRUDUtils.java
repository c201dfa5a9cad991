// Stands in for the platform's br.com.meldaria.modelcore.util.CRUDUtils: the screens' record criteria (an expression and its typed parameters).
package br.com.meldaria.modelcore.util;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CRUDUtils {

	/** A screen's criteria, as its JSON brings it: {"expression": "...", "parameters": [{"type": "I", "value": "1"}]}. */
	public static class Criteria {
		private String expression;
		private List<Parameter> parameters = new ArrayList<Parameter>();

		public String getExpression() {
			return expression;
		}

		/** The parameters' values by their type: I and F numbers, D dates (dd/MM/yyyy), any other text. */
		public Object[] getConvertedParameters() throws Exception {
			Object[] values = new Object[parameters == null ? 0 : parameters.size()];
			for (int i = 0; i < values.length; i++) {
				Parameter p = parameters.get(i);
				if (p.value == null) {
					values[i] = null;
				} else if ("I".equals(p.type) || "F".equals(p.type)) {
					values[i] = new BigDecimal(p.value);
				} else if ("D".equals(p.type)) {
					values[i] = TimeUtils.buildTimestamp(p.value);
				} else {
					values[i] = p.value;
				}
			}
			return values;
		}
	}

	static class Parameter {
		String type;
		String value;
	}
}
