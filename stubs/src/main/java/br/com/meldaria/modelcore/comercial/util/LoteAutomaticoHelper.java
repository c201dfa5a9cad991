// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper: the automatic batch engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

public class LoteAutomaticoHelper {
}
