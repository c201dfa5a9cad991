// Stands in for the platform's br.com.meldaria.modelcore.comercial.LiberacaoSolicitada: a release (approval) request of the core's approval engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class LiberacaoSolicitada {

	public boolean isPendente() {
		return false;
	}

	private java.math.BigDecimal liberador;
	private java.math.BigDecimal chave;
	private String tabela;
	private java.math.BigDecimal evento;
	private java.math.BigDecimal sequencia;

	/** The user who is to approve, or null. */
	public java.math.BigDecimal getLiberador() {
		return liberador;
	}

	public java.math.BigDecimal getChave() {
		return chave;
	}

	public String getTabela() {
		return tabela;
	}

	public java.math.BigDecimal getEvento() {
		return evento;
	}

	public java.math.BigDecimal getSequencia() {
		return sequencia;
	}
}
