// Stands in for the platform's br.com.meldaria.modelcore.util.NumeracaoNotaHelper: the notes' numbering engine (plain stand-in).
package br.com.meldaria.modelcore.util;

public class NumeracaoNotaHelper {
	public void numerarNota(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
	}

	public java.util.Collection getMensagens() throws Exception {
		return new java.util.ArrayList();
	}

	/** The engine would number the note: it keeps its number here. */
	public void numerarNota(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
	}

	/** The numbering's printing data of the note (its model, MODNOTAFIS): none is kept here. */
	public br.com.meldaria.jape.vo.DynamicVO getDadosImpressao(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return new br.com.meldaria.jape.vo.DynamicVOPojo("Numeracao");
	}

	/** The numbering's information of the note: the printer of its series is a device's setting, none is kept here. */
	public InformacaoNumeracao getInformacaoNumeracao(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return new InformacaoNumeracao();
	}

	/** What the numbering of a note tells: the printer of its series. */
	public static class InformacaoNumeracao {
		private String nomeImpressora;

		public String getNomeImpressora() {
			return nomeImpressora;
		}
	}
}
