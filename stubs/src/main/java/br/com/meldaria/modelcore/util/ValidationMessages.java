// Stands in for the platform's br.com.meldaria.modelcore.util.ValidationMessages: the messages (errors and warnings) that a validation hands back to its caller.
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidationMessages implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ERROR = 1;
	public static final int WARNING = 2;

	private final List<Object[]> mensagens = new ArrayList<Object[]>();

	public void add(int nivel, String mensagem) {
		mensagens.add(new Object[] { nivel, mensagem });
	}

	/** Adds the other's messages. */
	public void add(ValidationMessages outras) {
		if (outras != null) {
			mensagens.addAll(outras.mensagens);
		}
	}

	public void clear() {
		mensagens.clear();
	}

	public boolean hasErrors() {
		for (Object[] m : mensagens) {
			if (((Integer) m[0]).intValue() == ERROR) {
				return true;
			}
		}
		return false;
	}

	/** Each message as "ERROR: text" or "WARNING: text", in the order added. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Object[] m : mensagens) {
			s.append(s.length() == 0 ? "" : "\n").append(((Integer) m[0]).intValue() == ERROR ? "ERROR: " : "WARNING: ").append(m[1]);
		}
		return s.toString();
	}
}
