/*
 * Reorders the loaded financial records by NUFIN, ascending, and writes them back into the same
 * result collection that afterResult receives.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheckoutRecebimentoCrudListener extends CRUDServiceListenerAdapter {

	public void afterResult(Collection result) throws Exception {
		Map<String, DynamicVO> financeirosTef = new HashMap<String, DynamicVO>();
		List<DynamicVO> financeirosOutros = new ArrayList<DynamicVO>();
		try {
			Iterator ite = result.iterator();
			while (ite.hasNext()) {

				DynamicVO finVO = (DynamicVO) ite.next();
				financeirosOutros.add(finVO);
			}

			if (!financeirosTef.isEmpty()) {
				financeirosOutros.addAll(financeirosTef.values());
			}

			// Sorting is by NUFIN, ascending; records lacking it make compare throw.
			Collections.sort(financeirosOutros, new Comparator<DynamicVO>() {

				public int compare(DynamicVO financeiro1, DynamicVO financeiro2) {
					BigDecimal nuFin1 = financeiro1.asBigDecimal("NUFIN");
					BigDecimal nuFin2 = financeiro2.asBigDecimal("NUFIN");
					return nuFin1.compareTo(nuFin2);
				}
			});

			// substitui os registros...
			result.clear();
			// Any exception raised before result.clear leaves the collection in its original
			// order. The exception is only printed, never rethrown.
			result.addAll(financeirosOutros);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when TPAGNFCE is "03" or "04" and the record has a non-null TEF value object.
	 */
	private boolean ehTEF(DynamicVO financeiroVO) {
		List<String> tefs = Arrays.asList("03", "04");
		return tefs.contains(financeiroVO.asString("TPAGNFCE")) && financeiroVO.containsProperty("TEF")
				&& financeiroVO.asDymamicVO("TEF") != null;
	}
}
