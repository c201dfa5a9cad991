// Stands in for the platform's br.com.meldaria.modelcore.profile.ApplicationProfileManager: which edition of the platform is running (a plain stand-in: the standard one).
package br.com.meldaria.modelcore.profile;

public final class ApplicationProfileManager {
	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	private ApplicationProfileManager() {
	}

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	/** The reduced web edition: no. */
	public boolean isJivaW() {
		return false;
	}
}
