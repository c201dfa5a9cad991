/*
 * Before a record loads, with the extra-freight apportionment parameter on and TIPFRETE "S",
 * VLRFRETE becomes VLRFRETETOTAL minus VLRFRETE, with nulls read as zero. A total of 100 and
 * freight of 30 give 70.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class RateioFreteMultiplasNotasCrudListener extends
		CRUDServiceListenerAdapter {	
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		boolean _permiteRateioFreteExtraNotaFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");		
		if (_permiteRateioFreteExtraNotaFreteIncluso && "S".equals(vo.asString("TIPFRETE"))) {
			vo.setProperty("VLRFRETE",vo.asBigDecimalOrZero("VLRFRETETOTAL").subtract(vo.asBigDecimalOrZero("VLRFRETE")));			
		}		
	}
}
