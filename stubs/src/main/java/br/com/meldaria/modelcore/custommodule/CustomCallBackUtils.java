// Stands in for the platform's br.com.meldaria.modelcore.custommodule.CustomCallBackUtils: the custom modules' call-backs (plain stand-in).
package br.com.meldaria.modelcore.custommodule;

public class CustomCallBackUtils {
	/** The platform would call the call-backs that custom modules register for the event: none is registered. */
	public static void fire(String evento, Object[] params) throws Exception {
	}
}
