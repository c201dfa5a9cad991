// Stands in for the platform's br.com.meldaria.modelcore.util.BuilderHierarqUtil: builds the masks of hierarchical codes.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public final class BuilderHierarqUtil {
	private BuilderHierarqUtil() {
	}

	/** The mask of a hierarchy written as its levels (e.g. "9.99.999"), as the levels' sizes: {1, 2, 3}; none when it is null. */
	public static int[] buildMascara(String hierarquia) {
		List<Integer> niveis = new ArrayList<Integer>();
		if (hierarquia != null) {
			for (String nivel : hierarquia.trim().split("\\.")) {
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
}
