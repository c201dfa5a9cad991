// Stands in for the platform's br.com.meldaria.modelcore.custommodule.CustomModuleLoader: loads a class of a custom module (plain stand-in).
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

/** No module's files are kept here: the class is looked up on the program's own class path. */
public class CustomModuleLoader {
	public static Class getClass(EntityFacade facade, BigDecimal codModulo, String className) throws Exception {
		return Class.forName(className);
	}
}
