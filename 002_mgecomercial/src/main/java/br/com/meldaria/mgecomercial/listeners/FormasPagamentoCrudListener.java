/*
 * Flags each sales-type record with POSSUISIMSALVA "S" or "N", depending on whether a
 * SimulacaoFormaPagamento exists for it. The lookup key is the session's NUNOTA, the record's
 * CODTIPVENDA and a fixed 1. A single-record load only sets the flag. A list load also filters the
 * records.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class FormasPagamentoCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {

        // The session property must hold a numeric string; a missing or non-numeric value makes
        // this constructor throw before any lookup.
        BigDecimal nuNota = new BigDecimal((String) JapeSession.getProperty("br.com.meldaria.mgecom.rotinas.simulacao.NUNOTA"));

        try {
            EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("SimulacaoFormaPagamento", new Object[]{nuNota,  vo.asBigDecimal("CODTIPVENDA"), BigDecimal.ONE});
            vo.setProperty("POSSUISIMSALVA", "S");
        } catch (FinderException e) {
            vo.setProperty("POSSUISIMSALVA", "N");
        }
    }

    @SuppressWarnings("unchecked")
	public Collection loadCustomData(FinderWrapper finder) throws Exception {

        // Filtering is on only when the property is exactly "true"; empty or absent means off.
        boolean filtraGravadas = "true".equals(StringUtils.getEmptyAsNull(JapeSession.getPropertyAsString("br.com.meldaria.mgecom.rotinas.simulacao.FILTRASIM")));

        BigDecimal nuNota = new BigDecimal((String) JapeSession.getProperty("br.com.meldaria.mgecom.rotinas.simulacao.NUNOTA"));
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        Collection<DynamicVO> result = new ArrayList<>();

        Iterator<?> ite = tpvs.iterator();

        while (ite.hasNext()) {
            DynamicVO tpvVO = (DynamicVO) ite.next();
            try {
                dwfEntityFacade.findEntityByPrimaryKeyAsVO("SimulacaoFormaPagamento", new Object[]{nuNota, tpvVO.asBigDecimal("CODTIPVENDA"), BigDecimal.ONE});
                tpvVO.setProperty("POSSUISIMSALVA", "S");
                result.add(tpvVO);
            } catch (FinderException e) {
                // A record with a saved simulation is always kept, whatever its ATIVO; without one
                // it is kept only when filtering is off and ATIVO is "S". E.g. with filtering on,
                // only types that have a saved simulation are returned.
                if(!filtraGravadas && tpvVO.asString("ATIVO").equals("S")) {
                    tpvVO.setProperty("POSSUISIMSALVA", "N");
                    result.add(tpvVO);
                }
            }
        }

        return result;
    }
}
