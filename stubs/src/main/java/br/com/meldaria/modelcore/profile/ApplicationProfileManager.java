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

	/** Whether the edition shows the dictionary's field: the standard edition shows them all. */
	public boolean isFieldVisible(java.math.BigDecimal nuCampo, br.com.meldaria.modelcore.metadata.FieldMetadata field) {
		return true;
	}

	/** Whether the licence server licenses the product: it refuses. */
	public boolean isSasLicensedProduct(String produto) {
		return false;
	}
}
