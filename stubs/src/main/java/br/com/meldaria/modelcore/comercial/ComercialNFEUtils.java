// Stands in for the platform's br.com.meldaria.modelcore.comercial.ComercialNFEUtils: helpers of the electronic fiscal documents' services.
package br.com.meldaria.modelcore.comercial;

public final class ComercialNFEUtils {
	private ComercialNFEUtils() {
	}

	/** The text with each character that the authority's XML text does not take (controls, < > & " ') as a space. */
	public static String trocaCaracterPorEspaco(String texto) {
		if (texto == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(texto.length());
		for (char c : texto.toCharArray()) {
			result.append(c < ' ' || "<>&\"'".indexOf(c) >= 0 ? ' ' : c);
		}
		return result.toString();
	}

	public static void montaResultado(br.com.meldaria.ws.ServiceContext p0, br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe p1, br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p2) throws Exception {
	}

	public static void montaResultado(br.com.meldaria.ws.ServiceContext ctx, br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe relatorio) throws Exception {
	}

	/** The logo printed on the company's DANFE: the platform's file; none here. */
	public static String getPathLogotipoDanfe(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return null;
	}

	/** The description of an NF-e status: the platform's table of them is not here. */
	public static String getDescricaoStatusNFe(String status) {
		return null;
	}
}
