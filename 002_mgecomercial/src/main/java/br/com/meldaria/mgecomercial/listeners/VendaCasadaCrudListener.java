/*
 * Scales suggested-product rows of a CRUD result in place, inside a Jape session, by the original
 * negotiated quantity read from a session property. Only rows whose MULTQTD is "S" get QTDSUGERIDA
 * multiplied by that quantity.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class VendaCasadaCrudListener extends CRUDServiceListenerAdapter {

	public static final String QTDNEG_ORIG_PROPERTY_ID = "br.com.meldaria.com.mov.vendacasada.QtdNegOrig";

	@Override
	@SuppressWarnings({ "rawtypes" })
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// A required property, read after the session is opened; e.g. 3 with QTDSUGERIDA 2
			// gives 6, and a missing QTDSUGERIDA gives 0.
			BigDecimal qtdNegOrig = JapeSession.getRequiredPropertyAsBigDecimal(QTDNEG_ORIG_PROPERTY_ID);

			// Iterate over suggested products
			DynamicVO prodSugeridoVO;
			for (Iterator ite = result.iterator(); ite.hasNext();) {
				prodSugeridoVO = (DynamicVO)ite.next();
				
				// When MULTQTD is set, scale the suggested quantity by the original negotiated quantity
				if ("S".equals(prodSugeridoVO.asString("MULTQTD"))) {
					prodSugeridoVO.setProperty("QTDSUGERIDA",
							qtdNegOrig.multiply(prodSugeridoVO.asBigDecimalOrZero("QTDSUGERIDA")));
				}
			}
		} finally {
			// Closing in finally releases the session even when the property read or a row update
			// throws.
			JapeSession.close(hnd);
		}
	}

}
