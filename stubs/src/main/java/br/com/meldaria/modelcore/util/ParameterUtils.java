// Stands in for the platform's br.com.meldaria.modelcore.util.ParameterUtils: the parameters a saved filter asks for.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public final class ParameterUtils {
	private ParameterUtils() {
	}

	/** The parameter elements under the given element (none when it is null). */
	public static Collection<Element> processParameters(Element parameters) {
		List<Element> result = new ArrayList<Element>();
		if (parameters != null) {
			for (Object child : parameters.getChildren()) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/** The system parameter (MGECoreParameter), typed by its row. */
	public static Object getParameter(String key) throws Exception {
		return MGECoreParameter.getParameter(key);
	}
}
