/*
 * Before each record loads, fills display fields from the invoice header matching its NUNOTA and
 * from that header's partner. The partner's NOMEPARC or RAZAOSOCIAL is chosen by a parameter. Both
 * lookups run before any field is set, so a FinderException from either one leaves the record
 * unchanged.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class NotaContingenciaCrudListener extends CRUDServiceListenerAdapter {
	
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		try {
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
			
			//** BUSCA O PARCEIRO
			DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", cabVO.asBigDecimal("CODPARC"));
			// Only a parameter equal to 0 selects NOMEPARC; a missing or other value selects
			// RAZAOSOCIAL. compareTo ignores scale, so 0.00 also counts as 0.
			BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
			Boolean utilizaNomeParc = (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0);
			
			// CODPARC is copied from the header, the same key used to fetch the partner above.
			vo.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
            vo.setProperty("TIPMOV", cabVO.asString("TIPMOV"));
            vo.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
            vo.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));
            vo.setProperty("VLRNOTA", cabVO.asBigDecimal("VLRNOTA"));
            vo.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
            vo.setProperty("TPEMISNFE", cabVO.asBigDecimal("TPEMISNFE"));
            vo.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
            vo.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
            
            
            if(utilizaNomeParc) {
                vo.setProperty("NOMEPARC", parceiroVO.asString("NOMEPARC"));
            } else {
                vo.setProperty("NOMEPARC", parceiroVO.asString("RAZAOSOCIAL"));
            }
		} catch(FinderException e) {
			// cabeçalho da nota ou parceiro não encontrado
		}
		
	}

}
