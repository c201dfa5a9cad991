/*
 * Narrows the loaded delivery records by appending SQL conditions to the finder's where clause and
 * running the finder. A row is kept only when no TBINTPEDIDO entry matches its load order and its
 * "number/series" key (e.g. NUMNOTA 123, SERIENOTA 1 gives "123/1"). The load order's company must
 * equal the note company's CODEMPOC when set, or else CODEMP. The note must also have at least one
 * TGFITE row.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ExportacaoCarrusEntregaCrudListener extends CRUDServiceListenerAdapter {
    @Override
    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String where = "AND NOT EXISTS ( SELECT 1 FROM TBINTPEDIDO P WHERE P.CDROMANEIO = OrdemCarga->ORDEMCARGA ";
        // Dialect 0 joins strings with "||", the other dialect uses CAST() and "+", so both build
        // the same key text.
        if (EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0) {
            where = where + " AND P.CDPEDIDO = this.NUMNOTA||'/'||this.SERIENOTA )";
        } else {
            where = where + " AND P.CDPEDIDO = CAST(this.NUMNOTA AS VARCHAR)+'/'+this.SERIENOTA ) ";
        }

        where = where + " AND OrdemCarga->CODEMP = (SELECT CASE WHEN CODEMPOC IS NULL THEN CODEMP ELSE CODEMPOC END FROM TGFEMP EMP WHERE EMP.CODEMP = this.CODEMP)" + " AND EXISTS ( SELECT 1 FROM TGFITE WHERE NUNOTA = this.NUNOTA)";
        // The fragment starts with AND, so the finder must already hold a condition for the
        // combined text to be valid.
        finder.setWhere(finder.getWhere() + where);

        Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        return result;
    }
}
