// Stands in for the platform's br.com.meldaria.modelcore.util.AtributoCampo: one attribute of a screen's field (visivel, ...) and its value.
package br.com.meldaria.modelcore.util;

public class AtributoCampo {
	private final String nome;
	private String valor;

	public AtributoCampo(String nome, String valor) {
		this.nome = nome;
		this.valor = valor;
	}

	public String getNome() {
		return nome;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
