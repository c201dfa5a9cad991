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
}
