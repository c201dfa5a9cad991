// Stands in for the platform's br.com.meldaria.modelcore.util.SPBeanUtils: the session beans' shared steps.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.SessionContext;

public final class SPBeanUtils {
	private SPBeanUtils() {
	}

	/** Marks the container's transaction for rollback and throws e as an MGEModelException. */
	public static void throwExceptionRollingBack(Throwable e, SessionContext context) throws MGEModelException {
		if (context != null) {
			context.setRollbackOnly();
		}
		MGEModelException.throwMe(e);
	}

	/** Makes the service's context, and its user, the current ones of the thread. */
	public static void setupContext(ServiceContext ctx) {
		ctx.makeCurrent();
		if (ctx.getAutentication() != null) {
			ctx.getAutentication().makeCurrent();
		}
	}
}
