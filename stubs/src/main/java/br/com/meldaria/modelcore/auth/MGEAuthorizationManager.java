// Stands in for the platform's br.com.meldaria.modelcore.auth.MGEAuthorizationManager: the users' rights on the platform's resources.
package br.com.meldaria.modelcore.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public class MGEAuthorizationManager {

	/** A user's rights on one resource: each access item by its acronym, with whether it is granted. */
	public static class MGEResourceAuthorization {
		public final Map<String, Boolean> itensAcesso = new LinkedHashMap<String, Boolean>();

		public boolean hasAnyAuthorization() {
			return itensAcesso.containsValue(Boolean.TRUE);
		}

		public boolean hasAuthorization(String sigla) {
			return Boolean.TRUE.equals(itensAcesso.get(sigla));
		}
	}
}
