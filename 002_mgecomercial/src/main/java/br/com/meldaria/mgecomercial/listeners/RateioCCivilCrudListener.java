/*
 * Marks each listed row as apportioned or not, depending on whether a RateioCCivil record exists
 * for the cost center and origin held in JapeSession properties.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class RateioCCivilCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		BigDecimal codcencus = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.mgecore.rateioCCivil.CODCENCUS");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nufin;
		String origem = JapeSession.getPropertyAsString("br.com.meldaria.mgecore.rateioCCivil.ORIGEM");
		Iterator ite;
		DynamicVO vo;

		ite = result.iterator();
		while (ite.hasNext()) {
			vo = (DynamicVO) ite.next();
			// Origin "E" keys the lookup by NUNOTA, any other origin by NUFIN, and either key is
			// matched against RateioCCivil.NUFIN. RATEADO becomes "S" when at least one record
			// matches. It becomes "N" when none matches or the finder throws FinderException.
			if ("E".equals(origem)) {
				nufin = vo.asBigDecimal("NUNOTA");
			} else {
				nufin = vo.asBigDecimal("NUFIN");
			}
			try {
				Collection<DynamicVO> lstRat = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioCCivil", "this.CODCENCUS = ? AND this.NUFIN = ? AND this.ORIGEM = ?", new Object[] { codcencus, nufin, origem }));
				if (!lstRat.isEmpty()) {
					vo.setProperty("RATEADO", "S");
				} else {
					vo.setProperty("RATEADO", "N");
				}
			} catch (FinderException e) {
				vo.setProperty("RATEADO", "N");
			}
		}
	}
}
