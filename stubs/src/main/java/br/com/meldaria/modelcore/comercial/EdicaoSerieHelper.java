// Stands in for the platform's br.com.meldaria.modelcore.comercial.EdicaoSerieHelper: the engine of notes' series edition (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class EdicaoSerieHelper {
	public static br.com.meldaria.ws.ServiceContext incluirSerie(br.com.meldaria.ws.ServiceContext p0) throws br.com.meldaria.modelcore.MGEModelException {
		return p0;
	}

	public static br.com.meldaria.ws.ServiceContext excluirSerie(br.com.meldaria.ws.ServiceContext p0) throws br.com.meldaria.modelcore.MGEModelException {
		return p0;
	}

	public static br.com.meldaria.ws.ServiceContext gerarSequenciaSeries(br.com.meldaria.ws.ServiceContext p0) throws br.com.meldaria.modelcore.MGEModelException {
		return p0;
	}

	public static br.com.meldaria.ws.ServiceContext buscarSmartCard(br.com.meldaria.ws.ServiceContext p0) throws br.com.meldaria.modelcore.MGEModelException {
		return p0;
	}

	public static br.com.meldaria.ws.ServiceContext podeEditarSerie(br.com.meldaria.ws.ServiceContext p0) throws br.com.meldaria.modelcore.MGEModelException {
		return p0;
	}
}
