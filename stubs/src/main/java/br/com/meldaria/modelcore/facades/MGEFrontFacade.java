// Stands in for the platform's br.com.meldaria.modelcore.facades.MGEFrontFacade: the web front's facade that a user's HTTP session keeps (plain stand-in: the start's sessions hold none).
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

public class MGEFrontFacade {
	private AuthenticationInfo authenticationInfo;

	public AuthenticationInfo getAuthenticationInfo() {
		return authenticationInfo;
	}
}
