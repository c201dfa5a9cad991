// Stands in for the platform's br.com.meldaria.modelcore.util.ParameterUtils: the parameters a saved filter asks for.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public final class ParameterUtils {
	private ParameterUtils() {
	}

	/**
	 * The values of the parameter elements under the given element (none when it is null), in
	 * order: each child's text, as a number when its type attribute is I or F, as a date when D.
	 */
	public static Collection<Object> processParameters(Element parameters) throws Exception {
		List<Object> result = new ArrayList<Object>();
		if (parameters != null) {
			for (Object child : parameters.getChildren()) {
				Element param = (Element) child;
				String type = param.getAttributeValue("type");
				String text = param.getTextTrim();
				if (text.isEmpty()) {
					result.add(null);
				} else if ("I".equals(type) || "F".equals(type)) {
					result.add(new java.math.BigDecimal(text));
				} else if ("D".equals(type)) {
					result.add(com.meldaria.util.TimeUtils.toTimestamp(text));
				} else {
					result.add(text);
				}
			}
		}
		return result;
	}

	/** A system parameter's value (MGECoreParameter). */
	public static Object getParameter(String key) throws Exception {
		return MGECoreParameter.getParameter(key);
	}
}
