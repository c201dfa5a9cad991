// Stands in for the platform's br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions: the functions that print templates call (plain stand-in: none here).
package br.com.meldaria.modelcore.comercial.processors;

public final class PrintModelFunctions {
	private PrintModelFunctions() {
	}
}
