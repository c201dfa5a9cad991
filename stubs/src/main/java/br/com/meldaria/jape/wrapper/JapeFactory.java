// Stands in for the platform's br.com.meldaria.jape.wrapper.JapeFactory: hands out the data layer's entity wrappers.
package br.com.meldaria.jape.wrapper;

public final class JapeFactory {
	private JapeFactory() {
	}

	public static JapeWrapper dao(String entityName) {
		return new JapeWrapper(entityName);
	}
}
