// Stands in for the platform's br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoImportadorPedidosKIA: the variables of the order importer's e-mail template (plain stand-in).
package br.com.meldaria.modelcore.comercial.processors;

import java.math.BigDecimal;

public class AmbienteImpressaoImportadorPedidosKIA {
	private final EnvironmentProcessor environment = new EnvironmentProcessor();

	/** The template's variables of an imported file. */
	public static AmbienteImpressaoImportadorPedidosKIA build(BigDecimal codParc, String nomeParc, String dataImportacao, String nomeArquivo, int qtdPedidos, int qtdIncluida, int qtdNaoIncluida,
			String resumoErros) {
		AmbienteImpressaoImportadorPedidosKIA ambiente = new AmbienteImpressaoImportadorPedidosKIA();
		// These values are only stored: the stubbed EMailProcessor and TextPlainProcessor never
		// read them, so no rendered message shows them.
		ambiente.environment.putVariable("codParc", codParc);
		ambiente.environment.putVariable("nomeParc", nomeParc);
		ambiente.environment.putVariable("dataImportacao", dataImportacao);
		ambiente.environment.putVariable("nomeArquivo", nomeArquivo);
		ambiente.environment.putVariable("qtdPedidos", qtdPedidos);
		ambiente.environment.putVariable("qtdIncluida", qtdIncluida);
		ambiente.environment.putVariable("qtdNaoIncluida", qtdNaoIncluida);
		ambiente.environment.putVariable("resumoErros", resumoErros);
		return ambiente;
	}

	public EnvironmentProcessor getEnvironment() {
		return environment;
	}
}
