// Stands in for the platform's br.com.meldaria.modelcore.comercial.EstoqueBusinessException: a stock rule's failure with its message code.
package br.com.meldaria.modelcore.comercial;

public class EstoqueBusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String codigo;

	public EstoqueBusinessException(String message, String codigo) {
		super(message);
		this.codigo = codigo;
	}

	public String getCodigo() {
		return codigo;
	}
}
