// Stands in for the platform's br.com.meldaria.modelcore.util.PersonalFilter: a saved filter turned into a where clause over an entity.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;

import org.jdom.Element;

public class PersonalFilter {
	private final String where;

	private PersonalFilter(String where) {
		this.where = where;
		this.expression = where;
	}

	/**
	 * The filter of the element (null for none); its expression is the text of its "where" child,
	 * its parameters the "param" children, in order (numbers as BigDecimal, dates as Timestamp).
	 */
	public static PersonalFilter buildFromXml(Element filter) {
		if (filter == null) {
			return null;
		}
		PersonalFilter result = new PersonalFilter(filter.getChildTextTrim("where"));
		for (Object p : filter.getChildren("param")) {
			String text = ((Element) p).getTextTrim();
			result.params.add(text.matches("-?\\d+(\\.\\d+)?") ? (Object) new java.math.BigDecimal(text)
					: text.matches("\\d{2}/\\d{2}/\\d{4}.*") ? (Object) com.meldaria.util.TimeUtils.toTimestamp(text) : text);
		}
		return result;
	}

	public EntityDAO.CompiledCriteria compile(String entity) {
		return new EntityDAO(entity).buildCompiledCriteria(where == null ? "" : where, null);
	}

	/** The where expression, over the entities' names, and its ? parameters. */
	public String expression;

	public java.util.List<Object> params = new java.util.ArrayList<Object>();
}
