// Stands in for the platform's br.com.meldaria.modelcore.util.PersonalizedFilterUtil: the users' saved screen filters (plain stand-in: none is saved).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

import org.jdom.Element;

public final class PersonalizedFilterUtil {
	private PersonalizedFilterUtil() {
	}

	/** The saved filter of the id for the user: the platform's filter store is not here, so none. */
	public static Element getSelectedsFilter(EntityFacade facade, String idFiltro, BigDecimal codUsu) throws Exception {
		return null;
	}

	/** As getSelectedsFilter: none. */
	public static Element getSelectedFilter(EntityFacade facade, String idFiltro, BigDecimal codUsu) throws Exception {
		return getSelectedsFilter(facade, idFiltro, codUsu);
	}

	/** A saved filter's address: the entity it filters, its resource id, its user, and the aliases its compiled SQL uses. */
	public static class FilterInfo {
		private final String entityName;
		private final String resourceID;
		private final BigDecimal codUsu;
		private java.util.Map<String, String> aliases;

		public FilterInfo(String entityName, String resourceID, BigDecimal codUsu) {
			this.entityName = entityName;
			this.resourceID = resourceID;
			this.codUsu = codUsu;
		}

		public void setAliases(java.util.Map<String, String> aliases) {
			this.aliases = aliases;
		}

		public String getRootEntity() {
			return entityName;
		}

		public String getResourceID() {
			return resourceID;
		}

		public java.util.Map<String, String> getAliases() {
			return aliases;
		}

		private Element paramValues;

		/** The values of the filter's parameters. */
		public void setParamValues(Element paramValues) {
			this.paramValues = paramValues;
		}
	}

	/** The saved filter compiled into SQL: none is saved, so none. */
	public static br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria getCompiledCriteria(EntityFacade facade, FilterInfo filter) throws Exception {
		return null;
	}

	/** The saved filter, when it is active (verifyActive), compiled into SQL: none is saved, so none. */
	public static br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria getCompiledCriteria(EntityFacade facade, FilterInfo filter, boolean verifyActive) throws Exception {
		return null;
	}

	/** The saved list of filters compiled together into SQL: none is saved, so none. */
	public static br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria getCompiledCriteriaFilters(EntityFacade facade, FilterInfo filter) throws Exception {
		return null;
	}
}
