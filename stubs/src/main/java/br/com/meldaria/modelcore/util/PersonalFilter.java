// Stands in for the platform's br.com.meldaria.modelcore.util.PersonalFilter: a saved filter turned into a where clause over an entity.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class PersonalFilter {
	private final String where;
	private final Map<String, String> aliases = new HashMap<String, String>();

	private PersonalFilter(String where) {
		this.where = where;
	}

	/** The filter of the element; its expression is the text of its "where" child. */
	public static PersonalFilter buildFromXml(Element filter) {
		return new PersonalFilter(filter == null ? null : filter.getChildTextTrim("where"));
	}

	/**
	 * The expression over the entity's table, "Ref." written as the alias that setAlias gave the
	 * reference; the filter adds no tables, so the criteria's from is null.
	 */
	public EntityDAO.CompiledCriteria compile(String entity) {
		EntityDAO.CompiledCriteria criteria = new EntityDAO(entity).buildCompiledCriteria(where == null ? "" : where, aliases);
		return new EntityDAO.CompiledCriteria(null, criteria.getWhere(), criteria.getParams());
	}

	public String getExpression() {
		return where == null ? "" : where;
	}

	public void setAlias(String reference, String alias) {
		aliases.put(reference, alias);
	}
}
