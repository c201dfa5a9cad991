// Stands in for the platform's br.com.meldaria.modelcore.auth.AuthenticationInfo: the logged-in user of the current thread.
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {
	private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<AuthenticationInfo>();

	private final String name;
	private final BigDecimal userID;
	private final BigDecimal codGrupo;
	private final int sessionID;

	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal codGrupo, int sessionID) {
		this.name = name;
		this.userID = userID;
		this.codGrupo = codGrupo;
		this.sessionID = sessionID;
	}

	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo auth = CURRENT.get();
		if (auth == null) {
			throw new IllegalStateException("Nenhum usuário autenticado.");
		}
		return auth;
	}

	public static AuthenticationInfo getCurrentOrNull() {
		return CURRENT.get();
	}

	public static void unregistry() {
		CURRENT.remove();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public String getName() {
		return name;
	}

	/** The contact of a partner's (B2B) login: the host's logins are the system's users, so none. */
	public BigDecimal getCodContato() {
		return null;
	}

	/** The partner of a partner's (B2B) login: none. */
	public BigDecimal getCodParc() {
		return null;
	}

	/** The user's record (TSIUSU), or null when it is not there. */
	public br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO getUsuVO() throws Exception {
		br.com.meldaria.jape.vo.DynamicVO vo = br.com.meldaria.jape.core.EntityStore.findByKey("Usuario", userID);
		return vo == null ? null : vo.wrapInterface(br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO.class);
	}
}
