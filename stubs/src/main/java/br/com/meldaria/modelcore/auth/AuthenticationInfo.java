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

	/** The partner's contact a B2B user signs in as: none, users here are the company's own. */
	public java.math.BigDecimal getCodContato() {
		return null;
	}

	/** The user's row (TSIUSU). */
	public br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO getUsuVO() {
		try {
			return br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { userID })
					.wrapInterface(br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO.class);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The partner a partner's user signs in for: none, users here are the company's own. */
	public java.math.BigDecimal getCodParc() {
		return null;
	}

	/** The user's locale: the platform's default, Brazilian Portuguese. */
	public String getLocale() {
		return "pt_BR";
	}
}
