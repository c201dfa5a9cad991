// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.print.PrintManager: the print manager (plain stand-in).
package br.com.meldaria.modelcore.comercial.util.print;

public class PrintManager {
	public static br.com.meldaria.modelcore.comercial.util.print.PrintManager getInstance() throws Exception {
		return new PrintManager();
	}

	/** Nothing is printed here: false. */
	public boolean print(br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo p0) throws Exception {
		return false;
	}

	/** The print service: not there. */
	public boolean isPrintServiceActive() {
		return false;
	}
}
