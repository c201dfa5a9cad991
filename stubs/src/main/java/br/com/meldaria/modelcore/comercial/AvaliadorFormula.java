// Stands in for the platform's br.com.meldaria.modelcore.comercial.AvaliadorFormula: evaluates a formula over numbers and the functions registered on it.
package br.com.meldaria.modelcore.comercial;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Formulas are arithmetic: numbers, 'text', + - * /, parentheses, and calls name(arg, ...) of the
 * public methods of the registered instances (cred('RENDA') * 0.3, say). Numbers are BigDecimal.
 */
public class AvaliadorFormula {
	private final List<Object> instancias = new ArrayList<Object>();
	private String texto;
	private int pos;

	/** The platform's own functions: none beyond the registered instances'. */
	public void registryAllInstanceFunctions() {
	}

	public void registryInstanceFunctions(Object instancia) {
		instancias.add(instancia);
	}

	public Object avalia(String formula) throws Exception {
		texto = formula;
		pos = 0;
		Object valor = soma();
		espacos();
		if (pos < texto.length()) {
			throw new IllegalArgumentException("Fórmula inválida, sobra: " + texto.substring(pos));
		}
		return valor;
	}

	private Object soma() throws Exception {
		Object valor = produto();
		for (char op = proximo(); op == '+' || op == '-'; op = proximo()) {
			pos++;
			BigDecimal direita = numero(produto());
			valor = op == '+' ? numero(valor).add(direita) : numero(valor).subtract(direita);
		}
		return valor;
	}

	private Object produto() throws Exception {
		Object valor = fator();
		for (char op = proximo(); op == '*' || op == '/'; op = proximo()) {
			pos++;
			BigDecimal direita = numero(fator());
			valor = op == '*' ? numero(valor).multiply(direita) : numero(valor).divide(direita, MathContext.DECIMAL128);
		}
		return valor;
	}

	private Object fator() throws Exception {
		char c = proximo();
		if (c == '-') {
			pos++;
			return numero(fator()).negate();
		} else if (c == '(') {
			pos++;
			Object valor = soma();
			esperar(')');
			return valor;
		} else if (c == '\'' || c == '"') {
			int fim = texto.indexOf(c, pos + 1);
			String valor = texto.substring(pos + 1, fim);
			pos = fim + 1;
			return valor;
		} else if (Character.isDigit(c) || c == '.') {
			int inicio = pos;
			while (pos < texto.length() && (Character.isDigit(texto.charAt(pos)) || texto.charAt(pos) == '.')) {
				pos++;
			}
			return new BigDecimal(texto.substring(inicio, pos));
		} else if (Character.isJavaIdentifierStart(c)) {
			int inicio = pos;
			while (pos < texto.length() && Character.isJavaIdentifierPart(texto.charAt(pos))) {
				pos++;
			}
			String nome = texto.substring(inicio, pos);
			esperar('(');
			List<Object> args = new ArrayList<Object>();
			if (proximo() != ')') {
				args.add(soma());
				while (proximo() == ',') {
					pos++;
					args.add(soma());
				}
			}
			esperar(')');
			return chamar(nome, args.toArray());
		}
		throw new IllegalArgumentException("Fórmula inválida na posição " + pos + ": " + texto);
	}

	private Object chamar(String nome, Object[] args) throws Exception {
		for (Object instancia : instancias) {
			for (Method m : instancia.getClass().getMethods()) {
				if (m.getName().equals(nome) && m.getParameterTypes().length == args.length) {
					try {
						return m.invoke(instancia, args);
					} catch (InvocationTargetException e) {
						throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
					}
				}
			}
		}
		throw new IllegalArgumentException("Função desconhecida: " + nome);
	}

	private static BigDecimal numero(Object valor) {
		return valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(String.valueOf(valor).trim());
	}

	private void espacos() {
		while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos))) {
			pos++;
		}
	}

	private char proximo() {
		espacos();
		return pos < texto.length() ? texto.charAt(pos) : '\0';
	}

	private void esperar(char c) {
		if (proximo() != c) {
			throw new IllegalArgumentException("Fórmula inválida: esperado '" + c + "' na posição " + pos + ": " + texto);
		}
		pos++;
	}
}
