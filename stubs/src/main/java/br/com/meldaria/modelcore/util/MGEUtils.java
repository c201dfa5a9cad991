// Stands in for the platform's br.com.meldaria.modelcore.util.MGEUtils: general helpers, here the masks of hierarchical codes.
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class MGEUtils {
	private MGEUtils() {
	}

	/** The mask of the parameter, as the sizes of its levels: "9.99.999" gives {1, 2, 3}; none when it is not set. */
	public static int[] getMascaraPorParametro(String parametro) throws Exception {
		String mascara = MGECoreParameter.getParameterAsString(parametro);
		List<Integer> niveis = new ArrayList<Integer>();
		if (mascara != null) {
			for (String nivel : mascara.trim().split("\\.")) {
				if (nivel.length() > 0) {
					niveis.add(nivel.length());
				}
			}
		}
		int[] result = new int[niveis.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = niveis.get(i);
		}
		return result;
	}

	/** The code written with the mask: 101001 with {1, 2, 3} gives "1.01.001"; a code that does not fit is written plain. */
	/** As below, the code given as text. */
	public static String applyMask(int[] mascara, String codigo) {
		return applyMask(mascara, new BigDecimal(codigo.trim()));
	}

	public static String applyMask(int[] mascara, BigDecimal codigo) {
		String digits = codigo.toBigInteger().toString();
		int total = 0;
		for (int nivel : mascara) {
			total += nivel;
		}
		if (mascara.length == 0 || digits.length() > total) {
			return digits;
		}
		digits = StringUtils.padl(digits, total, '0');
		StringBuilder result = new StringBuilder();
		int pos = 0;
		for (int nivel : mascara) {
			result.append(pos == 0 ? "" : ".").append(digits, pos, pos + nivel);
			pos += nivel;
		}
		return result.toString();
	}

	/**
	 * The first code after the code's subtree in the mask's hierarchy: the code plus one at its last
	 * level that is not zero. 101000 with {1, 2, 3} (1.01.000) gives 102000; without a mask, code + 1.
	 */
	public static BigDecimal getProximoNivel(int[] mascara, BigDecimal codigo) {
		int total = 0;
		for (int nivel : mascara) {
			total += nivel;
		}
		String digits = codigo.toBigInteger().toString();
		if (mascara.length == 0 || digits.length() > total) {
			return codigo.add(BigDecimal.ONE);
		}
		digits = StringUtils.padl(digits, total, '0');
		int fim = mascara[0];
		int pos = 0;
		for (int nivel : mascara) {
			if (Long.parseLong(digits.substring(pos, pos + nivel)) != 0) {
				fim = pos + nivel;
			}
			pos += nivel;
		}
		return codigo.add(BigDecimal.TEN.pow(total - fim));
	}

	/** Whether the vendor's licence server is there: it is, and it refuses (SASComm). */
	public static boolean isSasPresent() {
		return true;
	}
}
