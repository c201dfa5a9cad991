/*
 * Null-safe double helpers; round applies HALF_EVEN to the decimal form, so round(2.345, 2) gives
 * 2.34 and round(2.355, 2) gives 2.36.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

	public static double numberOrZero(Double value) {
		return value != null ? value : 0.0;
	}

	public static double round(double num, int scale) {
		return BigDecimal.valueOf(num)
				.setScale(scale, RoundingMode.HALF_EVEN)
				.doubleValue();
	}

}
