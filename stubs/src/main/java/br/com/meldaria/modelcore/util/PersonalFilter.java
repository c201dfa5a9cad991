// Stands in for the platform's br.com.meldaria.modelcore.util.PersonalFilter: a saved filter turned into a where clause over an entity.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;

import org.jdom.Element;

public class PersonalFilter {
	private final String where;

	private PersonalFilter(String where) {
		this.where = where;
	}

	/** The filter of the element; its expression is the text of its "where" child. */
	public static PersonalFilter buildFromXml(Element filter) {
		return new PersonalFilter(filter == null ? null : filter.getChildTextTrim("where"));
	}

	public EntityDAO.CompiledCriteria compile(String entity) {
		return new EntityDAO(entity).buildCompiledCriteria(where == null ? "" : where, null);
	}
}
