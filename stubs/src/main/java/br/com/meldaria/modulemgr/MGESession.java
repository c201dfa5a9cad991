// Stands in for the platform's br.com.meldaria.modulemgr.MGESession: the platform's sessions of a user across its modules.
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public final class MGESession {
	private MGESession() {
	}

	/** The session of the module that opened this one: here every call has one session, its own. */
	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
