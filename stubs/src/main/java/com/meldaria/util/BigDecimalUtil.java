// Stands in for the platform's com.meldaria.util.BigDecimalUtil: BigDecimal helpers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class BigDecimalUtil {
	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;
	public static final BigDecimal CEM_VALUE = new BigDecimal(100);
	public static final MathContext MATH_CTX = MathContext.DECIMAL128;

	private BigDecimalUtil() {
	}

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public static BigDecimal getValue(BigDecimal value, BigDecimal defaultValue) {
		return value == null ? defaultValue : value;
	}

	/** Null and zero are both empty. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	public static boolean isNullOrZero(BigDecimal value) {
		return isEmpty(value);
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(double value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(String value) {
		return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
	}

	public static BigDecimal getBigDecimal(Object value) {
		return br.com.meldaria.jape.vo.DynamicVOPojo.toBigDecimal(value);
	}

	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRoundedHalfDown(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_DOWN);
	}

	public static double getRoundedDouble(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static BigDecimal truncate(BigDecimal value, int scale) {
		return value.setScale(scale, RoundingMode.DOWN);
	}

	public static BigDecimal truncate(double value, int scale) {
		return truncate(BigDecimal.valueOf(value), scale);
	}

	public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale) {
		return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal max(BigDecimal a, BigDecimal b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	public static BigDecimal addDouble(BigDecimal a, BigDecimal b) {
		return getValueOrZero(a).add(getValueOrZero(b));
	}

	/** The value with two decimals, as text (null for null). */
	public static String toCurrency(BigDecimal value) {
		return value == null ? null : getRounded(value, 2).toPlainString();
	}

	public static String formatCurrency(BigDecimal value, int scale) {
		StringBuilder pattern = new StringBuilder("#,##0");
		for (int i = 0; i < scale; i++) {
			pattern.append(i == 0 ? ".0" : "0");
		}
		return new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(new Locale("pt", "BR"))).format(getValueOrZero(value));
	}

	public static BigDecimal getRounded(double value, int scale) {
		return getRounded(BigDecimal.valueOf(value), scale);
	}

	public static double addDouble(double a, double b) {
		return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
	}

	/** The value as an int, or the default when it is null. */
	public static int getValue(BigDecimal value, int defaultValue) {
		return value == null ? defaultValue : value.intValue();
	}
}
