// Stands in for the platform's br.com.meldaria.modelcore.PlatformService: a service of the platform's core, set up by name and run (plain stand-in).
package br.com.meldaria.modelcore;

import java.util.HashMap;
import java.util.Map;

/** Keeps what it is given; running it runs no platform process. */
public class PlatformService {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public void execute() throws Exception {
	}
}
