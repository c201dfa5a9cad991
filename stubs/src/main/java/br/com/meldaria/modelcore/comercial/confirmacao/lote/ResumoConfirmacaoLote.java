// Stands in for the platform's br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote: the summary of a batch confirmation of notes, note by note.
package br.com.meldaria.modelcore.comercial.confirmacao.lote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class ResumoConfirmacaoLote {

	public enum TipoMensagem {
		AVISO, ERRO
	}

	/** A message about a note. */
	public static class Mensagem {
		private final TipoMensagem tipo;
		private final String texto;

		public Mensagem(TipoMensagem tipo, String texto) {
			this.tipo = tipo;
			this.texto = texto;
		}
	}

	private final Map<BigDecimal, Collection<Mensagem>> mensagens = new LinkedHashMap<BigDecimal, Collection<Mensagem>>();

	public void addMensagem(BigDecimal nuNota, Mensagem mensagem) {
		Collection<Mensagem> daNota = mensagens.get(nuNota);
		if (daNota == null) {
			daNota = new ArrayList<Mensagem>();
			mensagens.put(nuNota, daNota);
		}
		daNota.add(mensagem);
	}

	/** The summary: a note element by note with its messages. */
	public Element buildXmlResumoConfirmacaoLote() {
		Element resumo = new Element("resumoConfirmacaoLote");
		for (Map.Entry<BigDecimal, Collection<Mensagem>> nota : mensagens.entrySet()) {
			Element notaElem = new Element("nota").setAttribute("nunota", nota.getKey().toString());
			for (Mensagem m : nota.getValue()) {
				notaElem.addContent(new Element("mensagem").setAttribute("tipo", m.tipo.name()).setText(m.texto));
			}
			resumo.addContent(notaElem);
		}
		return resumo;
	}
}
