// Stands in for the platform's br.com.meldaria.modelcore.comercial.EdicaoSerieHelper: the engine of notes' series edition (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class EdicaoSerieHelper {
	public static Object incluirSerie(br.com.meldaria.ws.ServiceContext p0) throws Exception {
		return null;
	}

	public static Object excluirSerie(br.com.meldaria.ws.ServiceContext p0) throws Exception {
		return null;
	}

	public static Object gerarSequenciaSeries(br.com.meldaria.ws.ServiceContext p0) throws Exception {
		return null;
	}

	public static Object buscarSmartCard(br.com.meldaria.ws.ServiceContext p0) throws Exception {
		return null;
	}

	public static Object podeEditarSerie(br.com.meldaria.ws.ServiceContext p0) throws Exception {
		return null;
	}
}
