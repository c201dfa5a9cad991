// Stands in for the platform's br.com.meldaria.modelcore.PlatformServiceFactory: finds the core's services by name (plain stand-in).
package br.com.meldaria.modelcore;

public class PlatformServiceFactory {
	private static final PlatformServiceFactory INSTANCE = new PlatformServiceFactory();

	public static PlatformServiceFactory getInstance() {
		return INSTANCE;
	}

	public PlatformService lookupService(String name) throws Exception {
		return new PlatformService();
	}
}
