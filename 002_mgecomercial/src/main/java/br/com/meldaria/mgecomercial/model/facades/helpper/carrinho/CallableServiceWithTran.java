/*
 * Runs a named service method of a session bean by reflection inside a JapeSession transaction,
 * with a FakeSessionContext set on the bean during the call and the bean's own context restored
 * afterwards.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CallableServiceWithTran {

	private String sessionContextFieldName;

	public CallableServiceWithTran(String sessionContextFieldName) {
		super();
		this.sessionContextFieldName = sessionContextFieldName;
	}
	
	public void call(final SessionBean spBean, final String serviceName, final ServiceContext ctx) throws Exception {
		final Class<? extends SessionBean> spBeanClazz = spBean.getClass();
		// getDeclaredMethod and getDeclaredField search only the bean's concrete class, so the
		// method and field must be declared there, not inherited.
		final Method mService = spBeanClazz.getDeclaredMethod(serviceName, ServiceContext.class);
		final Field fSessionContext = spBeanClazz.getDeclaredField(sessionContextFieldName);
		fSessionContext.setAccessible(true);
		
		JapeSession.SessionHandle hnd = null;
		// Read before the try so that finally can always put it back.
		SessionContext sessionContext = (SessionContext) fSessionContext.get(spBean);
		try {
			hnd = JapeSession.open();
			spBean.setSessionContext(new FakeSessionContext());
			hnd.execWithTX(new JapeSession.TXBlock() {
			   public void doWithTx() throws Exception {
				   mService.invoke(spBean, ctx);
			   }
			});
		} finally {
			spBean.setSessionContext(sessionContext);
			JapeSession.close(hnd);
		}
	}
	
}
