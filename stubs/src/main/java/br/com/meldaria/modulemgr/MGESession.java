// Stands in for the platform's br.com.meldaria.modulemgr.MGESession: the module manager's web sessions.
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public final class MGESession {
	private MGESession() {
	}

	/** The session that holds the request's files: the start runs one session, the request's own. */
	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
