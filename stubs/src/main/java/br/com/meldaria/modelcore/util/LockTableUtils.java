// Stands in for the platform's br.com.meldaria.modelcore.util.LockTableUtils: the platform's table locks (plain stand-in).
package br.com.meldaria.modelcore.util;

public class LockTableUtils {
	public static Object lockNotasBD(java.util.Collection p0) throws Exception {
		return null;
	}

	public static Object lockNotasBD(java.util.Set p0) throws Exception {
		return null;
	}

	public static Object lockNotaBD(java.math.BigDecimal p0) throws Exception {
		return null;
	}
}
