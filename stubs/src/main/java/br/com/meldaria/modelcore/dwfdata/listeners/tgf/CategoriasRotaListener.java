// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.listeners.tgf.CategoriasRotaListener: the route categories' persistence listener; only its session flag is named here.
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

public class CategoriasRotaListener {
	/** The session property that tells the listener to leave the rows alone. */
	public static final String IGNORE = "CategoriasRotaListener.IGNORE";
}
