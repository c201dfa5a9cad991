/*
 * After a product list loads, fills CODFCICALC, VLRCOMERCCALC and VLRPARCIMPEXTCALC on each
 * product. The values come either from the product itself or from its EmpresaProdutoImpostos
 * record for the company in the session's codemp property. When that company is zero or absent, or
 * the result is null, nothing is changed. Any lookup failure falls back to the product's own
 * values, with nulls turned into empty text or zero.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class FichaConteudoImportacaoCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * Fetched once when the listener is built and reused for every lookup.
	 */
	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	
	@Override
	public void afterResult(Collection result) throws Exception {
		BigDecimal codemp = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("br.com.meldaria.mgecomercial.fichaconteudoimportacao.codemp"));
		// The fcipendente session property must be set, since equals is called on it directly.
		boolean fciPendente = JapeSession.getPropertyAsString("br.com.meldaria.mgecomercial.fichaconteudoimportacao.fcipendente").equals("S");
		
		if (codemp.doubleValue() > 0 && result != null) {
			DynamicVO prodImpEmpVO = null;
			DynamicVO produtoVO = null;
			Iterator iterator = result.iterator();
			while (iterator.hasNext()) {
				produtoVO = (DynamicVO) iterator.next();
				try {
					prodImpEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{ codemp, produtoVO.asBigDecimal("CODPROD") });
					// The company record's values are used only when its VLRPARCIMPEXT is above
					// zero and the first part fails; e.g. fciPendente on, CODFCI "PENDENTE",
					// VLRPARCIMPEXT 40 picks the company values, while fciPendente off with the
					// same data picks the product's own.
					if((StringUtils.getNullAsEmpty(prodImpEmpVO.asString("CODFCI")) != null && (!fciPendente || !StringUtils.getNullAsEmpty(prodImpEmpVO.asString("CODFCI")).equals("PENDENTE"))) || !(prodImpEmpVO.asBigDecimalOrZero("VLRPARCIMPEXT").doubleValue() > 0)){
						produtoVO.setProperty("CODFCICALC", StringUtils.getNullAsEmpty(produtoVO.asString("CODFCI")));
						produtoVO.setProperty("VLRCOMERCCALC", BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimal("VLRCOMERC")));
						produtoVO.setProperty("VLRPARCIMPEXTCALC", BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimal("VLRPARCIMPEXT")));
					} else {
						produtoVO.setProperty("CODFCICALC", prodImpEmpVO.getProperty("CODFCI"));
						produtoVO.setProperty("VLRCOMERCCALC", prodImpEmpVO.getProperty("VLRCOMERC"));
						produtoVO.setProperty("VLRPARCIMPEXTCALC", prodImpEmpVO.getProperty("VLRPARCIMPEXT"));
					}
				} catch (Exception ex){
			    	produtoVO.setProperty("CODFCICALC", StringUtils.getNullAsEmpty(produtoVO.asString("CODFCI")));
			    	produtoVO.setProperty("VLRCOMERCCALC", BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimal("VLRCOMERC")));
			    	produtoVO.setProperty("VLRPARCIMPEXTCALC", BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimal("VLRPARCIMPEXT")));
			    }
			}
		}
	}
}
