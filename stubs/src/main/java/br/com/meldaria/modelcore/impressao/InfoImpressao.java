// Stands in for the platform's br.com.meldaria.modelcore.impressao.InfoImpressao: where and how many copies a report is printed.
package br.com.meldaria.modelcore.impressao;

public class InfoImpressao {
	private final String impressora;
	private final int numeroCopias;

	public InfoImpressao(String impressora, int numeroCopias) {
		this.impressora = impressora;
		this.numeroCopias = numeroCopias;
	}

	public String getImpressora() {
		return impressora;
	}

	public int getNumeroCopias() {
		return numeroCopias;
	}
}
