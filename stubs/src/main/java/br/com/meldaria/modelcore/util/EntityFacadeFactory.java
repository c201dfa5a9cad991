// Stands in for the platform's br.com.meldaria.modelcore.util.EntityFacadeFactory: hands out the data layer's facade.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public final class EntityFacadeFactory {
	private static final EntityFacade FACADE = new EntityFacade();

	private EntityFacadeFactory() {
	}

	public static EntityFacade getDWFFacade() {
		return FACADE;
	}

	public static EntityFacade getCoreFacade() {
		return FACADE;
	}
}
