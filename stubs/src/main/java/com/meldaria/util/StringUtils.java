// Stands in for the platform's com.meldaria.util.StringUtils: string helpers.
package com.meldaria.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public final class StringUtils {
	private StringUtils() {
	}

	public static String getEmptyAsNull(String value) {
		return value == null || value.trim().isEmpty() ? null : value;
	}

	public static String getNullAsEmpty(Object value) {
		if (value == null) {
			return "";
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean empty(String value) {
		return isEmpty(value);
	}

	public static String trim(String value) {
		return value == null ? null : value.trim();
	}

	/** text with every oldText replaced by newText. */
	public static String replaceString(String text, String oldText, String newText) {
		return text == null ? null : text.replace(oldText, newText == null ? "" : newText);
	}

	public static void replaceString(String oldText, String newText, StringBuffer buf) {
		replaceString(oldText, newText, buf, true);
	}

	/** Replaces oldText in buf with newText: every occurrence, or only the first. */
	public static void replaceString(String oldText, String newText, StringBuffer buf, boolean all) {
		String replacement = newText == null ? "" : newText;
		int from = 0;
		int at;
		while ((at = buf.indexOf(oldText, from)) >= 0) {
			buf.replace(at, at + oldText.length(), replacement);
			from = at + replacement.length();
			if (!all) {
				break;
			}
		}
	}

	public static String replaceAll(String text, String regex, String replacement) {
		return text == null ? null : text.replaceAll(regex, replacement);
	}

	/** The text without punctuation (what is neither letter, digit, blank nor underscore). */
	public static String removePontuacao(String text) {
		return text == null ? null : text.replaceAll("[^\\p{L}\\p{N}\\s_]", "");
	}

	public static String replaceAccentuatedChars(String text) {
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** The value's text padded on the left with zeros to size, or size zeros for an empty value. */
	public static String stringZero(Object value, int size) {
		return padl(value == null ? "" : getNullAsEmpty(value), size, '0');
	}

	public static String padl(Object value, int size, char fill) {
		String text = getNullAsEmpty(value);
		StringBuilder sb = new StringBuilder();
		for (int i = text.length(); i < size; i++) {
			sb.append(fill);
		}
		return sb.append(text).toString();
	}

	public static String padr(Object value, int size) {
		return padr(value, size, ' ');
	}

	public static String padr(Object value, int size, char fill) {
		StringBuilder sb = new StringBuilder(getNullAsEmpty(value));
		while (sb.length() < size) {
			sb.append(fill);
		}
		return sb.toString();
	}

	public static String repeat(String text, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append(text);
		}
		return sb.toString();
	}

	/** Characters from position start (1-based), count of them. */
	public static String copy(String text, int start, int count) {
		if (text == null || start > text.length()) {
			return "";
		}
		return text.substring(start - 1, Math.min(text.length(), start - 1 + count));
	}

	public static int countChars(String text, char c) {
		int count = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			if (text.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	public static String formatNumeric(String pattern, Object value) {
		DecimalFormat format = new DecimalFormat(pattern, new DecimalFormatSymbols(new Locale("pt", "BR")));
		return format.format(value == null ? BigDecimal.ZERO : value);
	}

	public static String getCollectionCommaSeparated(Collection<?> values) {
		return buildCollectionAsString(values, ",");
	}

	public static String buildCollectionAsString(Collection<?> values, String separator) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (Iterator<?> it = values.iterator(); it.hasNext();) {
				sb.append(getNullAsEmpty(it.next()));
				if (it.hasNext()) {
					sb.append(separator);
				}
			}
		}
		return sb.toString();
	}

	public static String loadStringFromResource(Class<?> base, String resource) throws IOException {
		return br.com.meldaria.jape.sql.NativeSql.loadSQLFromResource(base, resource);
	}

	/** The values' texts joined by the separator. */
	public static String join(Object[] values, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			text.append(i == 0 ? "" : separator).append(getNullAsEmpty(values[i]));
		}
		return text.toString();
	}

	public static String joinArray(Object[] values, String separator) {
		return join(values, separator);
	}

	/** The time in the SimpleDateFormat pattern; empty for null. */
	public static String formatTimestamp(java.sql.Timestamp time, String pattern) {
		return time == null ? "" : new java.text.SimpleDateFormat(pattern).format(time);
	}

	/** The date of the text (dd/MM/yyyy and the other forms TimeUtils reads); null for empty text. */
	public static java.sql.Timestamp toDate(String text) {
		return TimeUtils.toTimestamp(text);
	}

	/** The text as a number; a comma is taken as the decimal separator, empty text gives null. */
	public static java.math.BigDecimal convertToBigDecimal(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String v = value.trim();
		if (v.indexOf(',') >= 0) {
			v = v.replace(".", "").replace(',', '.');
		}
		return new java.math.BigDecimal(v);
	}

	private static boolean temCodigo(java.math.BigDecimal codigo) {
		return codigo != null && codigo.signum() != 0;
	}

	/** "tipo endereco, nro - complemento" of an address that has a code; the empty parts are left out. */
	public static String buildLogradouro(String tipo, String endereco, String nro, String complemento, java.math.BigDecimal codEnd) {
		if (!temCodigo(codEnd)) {
			return "";
		}
		StringBuilder result = new StringBuilder(buildCollectionAsString(java.util.Arrays.asList(trim(getNullAsEmpty(tipo)), trim(getNullAsEmpty(endereco))), " ").trim());
		if (isNotEmpty(trim(nro))) {
			result.append(", ").append(trim(nro));
		}
		if (isNotEmpty(trim(complemento))) {
			result.append(" - ").append(trim(complemento));
		}
		return result.toString();
	}

	/** "bairro, cidade" of the parts that have a code. */
	public static String buildBairroCidade(String bairro, String cidade, java.math.BigDecimal codBai, java.math.BigDecimal codCid) {
		StringBuilder result = new StringBuilder();
		if (temCodigo(codBai) && isNotEmpty(trim(bairro))) {
			result.append(trim(bairro));
		}
		if (temCodigo(codCid) && isNotEmpty(trim(cidade))) {
			result.append(result.length() == 0 ? "" : ", ").append(trim(cidade));
		}
		return result.toString();
	}

	/** "UF CEP" of the state that has a code and of the ZIP code that is given. */
	public static String buildUFCEP(String uf, String cep, java.math.BigDecimal codUF) {
		StringBuilder result = new StringBuilder();
		if (temCodigo(codUF) && isNotEmpty(trim(uf))) {
			result.append(trim(uf));
		}
		if (isNotEmpty(trim(cep))) {
			result.append(result.length() == 0 ? "" : " ").append(trim(cep));
		}
		return result.toString();
	}

	public static boolean isNotEmpty(StringBuffer value) {
		return value != null && isNotEmpty(value.toString());
	}

	/** True when every open delimiter in the text is closed after it, in order, and none is left open. */
	public static boolean isDelimitersBalanced(String text, char open, char close) {
		int depth = 0;
		for (char c : text.toCharArray()) {
			if (c == open) {
				depth++;
			} else if (c == close && --depth < 0) {
				return false;
			}
		}
		return depth == 0;
	}

	/** How many times the text appears in the buffer. */
	public static int countOcorrences(String text, StringBuffer buf) {
		int count = 0;
		for (int i = buf.indexOf(text); i >= 0; i = buf.indexOf(text, i + text.length())) {
			count++;
		}
		return count;
	}

	/** The last size characters of the text (all of it when shorter); null gives null. */
	public static String right(String text, int size) {
		return text == null || text.length() <= size ? text : text.substring(text.length() - size);
	}

	/** True when the value is null or its text is blank. */
	public static boolean isEmpty(Object value) {
		return value == null || isEmpty(value.toString());
	}

	/** True when the value is not null and its text is not blank. */
	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	/** Builds each token of a text. */
	public interface TokenBuilder {
		Object buildToken(String token);
	}

	/** The tokens of the text between the separators (empty ones left out), each built by the builder. */
	@SuppressWarnings("unchecked")
	public static <T> java.util.Collection<T> buildTokens(String text, String separator, TokenBuilder builder) {
		java.util.List<T> tokens = new java.util.ArrayList<T>();
		if (text != null) {
			for (String token : text.split(java.util.regex.Pattern.quote(separator))) {
				if (!token.trim().isEmpty()) {
					tokens.add((T) builder.buildToken(token.trim()));
				}
			}
		}
		return tokens;
	}

	/** The date and time of the text (dd/MM/yyyy [HH:mm[:ss]] or ISO), null for an empty text. */
	public static java.sql.Timestamp toDateTime(String text) {
		return TimeUtils.toTimestamp(text);
	}

	public static <T> java.util.Set<T> buildTokensAsSet(String text, String separator, TokenBuilder builder) {
		return new java.util.LinkedHashSet<T>(StringUtils.<T> buildTokens(text, separator, builder));
	}

	/** Null when the value is null or its text is blank, else the value. */
	public static Object getEmptyAsNull(Object value) {
		return value == null || value.toString().trim().isEmpty() ? null : value;
	}

	/** A blank (" ") for a null or empty text, else the text. */
	public static String blankWhenEmpty(String value) {
		return value == null || value.isEmpty() ? " " : value;
	}
}
