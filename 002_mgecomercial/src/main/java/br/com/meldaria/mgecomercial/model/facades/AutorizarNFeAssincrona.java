/*
 * Scheduled action that first runs the NF-e authorization lookup and then the NFS-e one. Both
 * share one try block, so a failure in the first skips the second, and the error is logged to the
 * scheduler context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.mgecomercial.model.facades.helpper.AutorizadorNFSeHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.AutorizadorNFeAssincronoHelper;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

@SuppressWarnings("serial")
public class AutorizarNFeAssincrona implements ScheduledAction {
	
	@Override
	public void onTime(ScheduledActionContext ctx) {					
		try {						
			AutorizadorNFeAssincronoHelper helper = new AutorizadorNFeAssincronoHelper();
			helper.buscarAutorizacaoNotas();

			// This step is reached only when the NF-e pass returned without throwing.
			AutorizadorNFSeHelper helperNfse = new AutorizadorNFSeHelper();
			helperNfse.buscarAutorizacao();
		} catch (Exception e) {
			e.printStackTrace();
			ctx.log(e.getMessage()); 
		}
	}
}
