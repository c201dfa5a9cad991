// Stands in for the platform's br.com.meldaria.modelcore.comercial.ComercialNFEUtils: the electronic invoice rules of the commercial core (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ComercialNFEUtils {
	public static String trocaCaracterPorEspaco(String p0) throws Exception {
		return p0;
	}

	public static void montaResultado(br.com.meldaria.ws.ServiceContext p0, br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe p1, br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p2) throws Exception {
	}

	public static void montaResultado(br.com.meldaria.ws.ServiceContext ctx, br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe relatorio) throws Exception {
	}
}
