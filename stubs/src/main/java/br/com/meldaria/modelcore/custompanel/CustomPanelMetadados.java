// Stands in for the platform's br.com.meldaria.modelcore.custompanel.CustomPanelMetadados: a column of a custom panel.
package br.com.meldaria.modelcore.custompanel;

public class CustomPanelMetadados {
	private final int indice;
	private final String nomeColuna;
	private final String descricao;
	private final TipoColuna tipoColuna;

	public CustomPanelMetadados(int indice, String nomeColuna, String descricao, TipoColuna tipoColuna) {
		this.indice = indice;
		this.nomeColuna = nomeColuna;
		this.descricao = descricao;
		this.tipoColuna = tipoColuna;
	}

	public int getIndice() {
		return indice;
	}

	public String getNomeColuna() {
		return nomeColuna;
	}

	public String getDescricao() {
		return descricao;
	}

	public TipoColuna getTipoColuna() {
		return tipoColuna;
	}

	/** The column's type: S text, I integer, F decimal, D date, H date and time. */
	public static class TipoColuna {
		private final String tipo;

		public TipoColuna(String tipo) {
			this.tipo = tipo;
		}

		public String getTipo() {
			return tipo;
		}
	}
}
