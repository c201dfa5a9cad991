// Stands in for the platform's com.meldaria.util.TimeUtils: date arithmetic, formatting and parsing.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimeUtils {
	/** In the order whose ordinals the goals' PERIODO stores. */
	public enum TipoPeriodo {
		DIA, SEMANA, DEZENA, QUINZENA, MES, BIMESTRE, TRIMESTRE, QUADRIMESTRE, SEMESTRE, ANO, PERIODO_UNICO
	}

	private static final String[] PATTERNS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd", "dd/MM/yy" };

	private TimeUtils() {
	}

	private static Calendar calendar(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal;
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(getNow());
	}

	/** The start of today, in milliseconds. */
	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	public static Timestamp getValueOrNow(Timestamp value) {
		return value == null ? getNow() : value;
	}

	/** The day of 01/01/1900 that stands for "no date". */
	public static long getZeroDate() {
		return buildData(1, 1, 1900).getTime();
	}

	public static Timestamp getTimeOrZero(Timestamp value) {
		return value == null ? new Timestamp(getZeroDate()) : value;
	}

	public static long clearTime(long time) {
		Calendar cal = calendar(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static Timestamp clearTime(Timestamp time) {
		return time == null ? null : new Timestamp(clearTime(time.getTime()));
	}

	public static long getDayStart(long time) {
		return clearTime(time);
	}

	public static long getDayEnd(long time) {
		return clearTime(time) + 24L * 60 * 60 * 1000 - 1;
	}

	public static long getDayEndNotMillisecond(long time) {
		return clearTime(time) + 24L * 60 * 60 * 1000 - 1000;
	}

	public static long getMonthStart(long time) {
		Calendar cal = calendar(clearTime(time));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	/** The first moment of the month's last day. */
	public static long getMonthEnd(long time) {
		Calendar cal = calendar(clearTime(time));
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTimeInMillis();
	}

	/** The last moment of the month. */
	public static long getMonthEndMax(long time) {
		return getDayEnd(getMonthEnd(time));
	}

	public static int getLastDayOfMonth(Timestamp time) {
		return calendar(time.getTime()).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static long add(long time, int amount, int field) {
		Calendar cal = calendar(time);
		cal.add(field, amount);
		return cal.getTimeInMillis();
	}

	public static Timestamp dataAdd(Timestamp time, int amount, int field) {
		return new Timestamp(add(time.getTime(), amount, field));
	}

	public static Timestamp dataAddDay(Timestamp time, int days) {
		return dataAdd(time, days, Calendar.DATE);
	}

	public static long set(long time, int value, int field) {
		Calendar cal = calendar(time);
		cal.set(field, value);
		return cal.getTimeInMillis();
	}

	/** A Saturday or Sunday moves on to the next Monday. */
	public static long weekendFoward(long time) {
		Calendar cal = calendar(time);
		while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DATE, 1);
		}
		return cal.getTimeInMillis();
	}

	public static int getValueFieldTimestamp(Timestamp time, int field) {
		int value = calendar(time.getTime()).get(field);
		return field == Calendar.MONTH ? value + 1 : value;
	}

	public static Timestamp buildData(int day, int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp getInicioPeriodo(Timestamp time, TipoPeriodo tipo) {
		Calendar cal = calendar(clearTime(time.getTime()));
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		if (tipo == TipoPeriodo.MES) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		} else if (tipo == TipoPeriodo.ANO) {
			cal.set(Calendar.DAY_OF_YEAR, 1);
		} else if (tipo == TipoPeriodo.SEMANA) {
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		} else if (tipo == TipoPeriodo.DEZENA) {
			cal.set(Calendar.DAY_OF_MONTH, day <= 10 ? 1 : day <= 20 ? 11 : 21);
		} else if (tipo == TipoPeriodo.QUINZENA) {
			cal.set(Calendar.DAY_OF_MONTH, day <= 15 ? 1 : 16);
		} else if (tipo == TipoPeriodo.BIMESTRE || tipo == TipoPeriodo.TRIMESTRE || tipo == TipoPeriodo.QUADRIMESTRE || tipo == TipoPeriodo.SEMESTRE) {
			int months = tipo == TipoPeriodo.BIMESTRE ? 2 : tipo == TipoPeriodo.TRIMESTRE ? 3 : tipo == TipoPeriodo.QUADRIMESTRE ? 4 : 6;
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, month - month % months);
		}
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp getFinalPeriodo(Timestamp time, TipoPeriodo tipo) {
		Calendar cal = calendar(getInicioPeriodo(time, tipo).getTime());
		if (tipo == TipoPeriodo.MES) {
			cal.add(Calendar.MONTH, 1);
		} else if (tipo == TipoPeriodo.ANO) {
			cal.add(Calendar.YEAR, 1);
		} else if (tipo == TipoPeriodo.SEMANA) {
			cal.add(Calendar.DATE, 7);
		} else {
			cal.add(Calendar.DATE, 1);
		}
		cal.add(Calendar.SECOND, -1);
		return new Timestamp(cal.getTimeInMillis());
	}

	/** Whole days from the second date to the first, by their dates alone. */
	public static int getDifference(Timestamp first, Timestamp second) {
		return getDifference(first, second, true);
	}

	public static int getDifference(Timestamp first, Timestamp second, boolean absolute) {
		long days = Math.round((clearTime(first.getTime()) - clearTime(second.getTime())) / 86400000d);
		return (int) (absolute ? Math.abs(days) : days);
	}

	public static long getDifferenceInMinutes(Timestamp first, Timestamp second) {
		return (first.getTime() - second.getTime()) / 60000L;
	}

	public static long getDifferenceInHour(Timestamp first, Timestamp second) {
		return (first.getTime() - second.getTime()) / 3600000L;
	}

	public static int compareOnlyDates(Timestamp first, Timestamp second) {
		return Long.compare(clearTime(first.getTime()), clearTime(second.getTime()));
	}

	public static String formataDDMMYYYY(java.util.Date time) {
		return time == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(time);
	}

	public static String formataDDMMYY(java.util.Date time) {
		return time == null ? "" : new SimpleDateFormat("dd/MM/yy").format(time);
	}

	public static String formataYYYYMMDD(java.util.Date time) {
		return time == null ? "" : new SimpleDateFormat("yyyyMMdd").format(time);
	}

	public static String formataDDMMYYYYHHMMSS(Object time) {
		return time == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(time);
	}

	public static String buildPrintableTimestamp(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Timestamp(time));
	}

	/** dd/MM/yyyy for a date without time, with " HH:mm:ss" otherwise. */
	public static String formatDate(Timestamp time) {
		return time.getTime() == clearTime(time.getTime()) ? formataDDMMYYYY(time) : formataDDMMYYYYHHMMSS(time);
	}

	/** As toTimestamp; the time may also come as the platform's hour number, HHmmss ("dd/MM/yyyy 93000"). */
	public static Timestamp buildTimestamp(String text) throws ParseException {
		if (text != null && text.trim().matches("\\d{2}/\\d{2}/\\d{4} \\d{1,6}")) {
			String[] parts = text.trim().split(" ");
			String hora = String.format("%06d", Integer.parseInt(parts[1]));
			return toTimestamp(parts[0] + " " + hora.substring(0, 2) + ":" + hora.substring(2, 4) + ":" + hora.substring(4));
		}
		return toTimestamp(text);
	}

	/** Reads dd/MM/yyyy [HH:mm[:ss]], dd/MM/yy or ISO dates; empty text is null. */
	public static Timestamp toTimestamp(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			java.util.Date date = format.parse(value, pos);
			if (date != null && pos.getIndex() == value.length()) {
				return new Timestamp(date.getTime());
			}
		}
		try {
			return new Timestamp(Long.parseLong(value));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Data inválida: " + text);
		}
	}

	/** Sets the calendar's time of day to midnight. */
	public static void clearTime(java.util.Calendar calendar) {
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);
	}

	/** Minutes from second to first; absolute, the distance whatever the order. */
	public static long getDifferenceInMinutes(Timestamp first, Timestamp second, boolean absolute) {
		long minutes = getDifferenceInMinutes(first, second);
		return absolute ? Math.abs(minutes) : minutes;
	}

	/** dd/MM/yyyy of a date given as Object (a Timestamp or Date); empty for null. */
	public static String formataDDMMYYYY(Object time) {
		return time == null ? "" : formataDDMMYYYY((java.util.Date) time);
	}

	/** The text read with the SimpleDateFormat pattern; null for empty text. */
	public static Timestamp toTimestamp(String text, String pattern) throws java.text.ParseException {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return new Timestamp(new java.text.SimpleDateFormat(pattern).parse(text.trim()).getTime());
	}

	/** The time of day as a number HHmmss, e.g. 14:05:09 gives 140509. */
	public static java.math.BigDecimal timestamp2BigDecimal(Timestamp time) {
		return new java.math.BigDecimal(new java.text.SimpleDateFormat("HHmmss").format(time));
	}

	/** A timestamp of the day only: the time of day is cleared. */
	public static class OnlyDate extends Timestamp {
		private static final long serialVersionUID = 1L;

		public OnlyDate(long time) {
			super(clearTime(time));
		}
	}

	/** Milliseconds as HH:mm:ss.SSS, e.g. 3723004 gives 01:02:03.004. */
	public static String milisegundos2HHmmssSSS(long millis) {
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000L, millis / 60000L % 60, millis / 1000L % 60, millis % 1000L);
	}

	/** Milliseconds as mm:ss, e.g. 125000 gives 02:05. */
	public static String milisegundos2mmss(long millis) {
		return String.format("%02d:%02d", millis / 60000L, millis / 1000L % 60);
	}
}
