// Stands in for the platform's br.com.meldaria.modelcore.util.ProcessInfo: what a background process tells of itself.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public interface ProcessInfo {
	String getType();

	BigDecimal getUserId();
}
