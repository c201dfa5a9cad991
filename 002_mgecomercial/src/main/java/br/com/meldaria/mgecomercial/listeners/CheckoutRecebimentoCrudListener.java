/*
 * Post-processes a loaded collection of financial records by merging the card-payment (TEF) ones
 * that share a TEF NUMNSU into a single record with the summed VLRDESDOB. All other records pass
 * through unchanged. The merged and unmerged records are then sorted by NUFIN ascending and
 * written back into the same collection, replacing its contents. Any exception is printed and
 * swallowed, so a failure before the clear leaves the collection as it was.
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

    @Override
    public void afterResult(Collection result) throws Exception {
        Map<String, DynamicVO> financeirosTef = new HashMap<String, DynamicVO>();
        List<DynamicVO> financeirosOutros = new ArrayList<DynamicVO>();
        try {
            Iterator ite = result.iterator();
            while (ite.hasNext()) {
                DynamicVO finVO = (DynamicVO) ite.next();
                if (ehTEF(finVO)) {
                    DynamicVO tef = finVO.asDymamicVO("TEF");
                    // The first record seen for each NUMNSU represents the group, and later ones
                    // only add their VLRDESDOB to it before being dropped; e.g. two records with
                    // NSU 123 and values 10 and 15 yield the first record, now holding 25.
                    if (financeirosTef.containsKey(tef.asString("NUMNSU"))) {
                        DynamicVO financeiroAgrupado = financeirosTef.get(tef.asString("NUMNSU"));
                        financeiroAgrupado.setProperty("VLRDESDOB", financeiroAgrupado.asBigDecimal("VLRDESDOB").add(finVO.asBigDecimal("VLRDESDOB")));
                        financeirosTef.put(tef.asString("NUMNSU"), financeiroAgrupado);
                    } else {
                        financeirosTef.put(tef.asString("NUMNSU"), finVO);
                    }
                } else {
                    financeirosOutros.add(finVO);
                }
            }

            if (!financeirosTef.isEmpty()) {
                financeirosOutros.addAll(financeirosTef.values());
            }

            // HashMap values come back in no defined order, so sorting by NUFIN gives a
            // predictable order; a null NUFIN makes compareTo throw, which the catch swallows
            // before the collection is cleared.
            Collections.sort(financeirosOutros, new Comparator<DynamicVO>() {
                @Override
                public int compare(DynamicVO financeiro1, DynamicVO financeiro2) {
                    BigDecimal nuFin1 = financeiro1.asBigDecimal("NUFIN");
                    BigDecimal nuFin2 = financeiro2.asBigDecimal("NUFIN");

                    return nuFin1.compareTo(nuFin2);
                }
            });

            // Clearing and refilling in place requires the framework's collection to be
            // modifiable.
            result.clear();
            result.addAll(financeirosOutros);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for TPAGNFCE "03" or "04" when the record also carries a non-null TEF sub-record,
     * so a TEF-type payment without TEF data is kept ungrouped.
     */
    private boolean ehTEF(DynamicVO financeiroVO) {
        List<String> tefs = Arrays.asList("03", "04");

        return tefs.contains(financeiroVO.asString("TPAGNFCE")) && financeiroVO.containsProperty("TEF") && financeiroVO.asDymamicVO("TEF") != null;
    }
}
