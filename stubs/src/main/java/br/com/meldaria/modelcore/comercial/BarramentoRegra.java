// Stands in for the platform's br.com.meldaria.modelcore.comercial.BarramentoRegra: the rule bus, which runs the rules listed in a rules file (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The rules file lies beside the class given to build: {@code <regras><regra classe=".."
 * entidades="A,B"/>...</regras>}, the rules in the order they run, each for the entities it names
 * (all of them when entidades is absent). A rule class that the program does not hold, or a file
 * that is not there (the platform's own rule files), adds no rule. Before the save the bus calls
 * beforeInsert, beforeUpdate or beforeDelete of each rule, after it the after hooks, by the state:
 * deleting, no old value object (an insert), or an update.
 */
public class BarramentoRegra {
	private final List<Regra> regras = new ArrayList<Regra>();
	private final List<Collection<String>> entidades = new ArrayList<Collection<String>>();
	private final Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

	public static BarramentoRegra build(Class<?> base, String arquivo, AuthenticationInfo auth) throws Exception {
		BarramentoRegra barramento = new BarramentoRegra();
		InputStream in = base.getResourceAsStream(arquivo);
		if (in == null) {
			return barramento;
		}
		try {
			for (Object o : new SAXBuilder().build(in).getRootElement().getChildren("regra")) {
				Element regra = (Element) o;
				Class<?> type;
				try {
					type = Class.forName(regra.getAttributeValue("classe"));
				} catch (ClassNotFoundException e) {
					continue;
				}
				barramento.regras.add((Regra) type.newInstance());
				String nomes = regra.getAttributeValue("entidades");
				barramento.entidades.add(nomes == null ? null : Arrays.asList(nomes.split("\\s*,\\s*")));
			}
		} finally {
			in.close();
		}
		return barramento;
	}

	public void executeBefore(PrePersistEntityState state) throws Exception {
		execute(state, true);
	}

	public void executeAfter(PrePersistEntityState state) throws Exception {
		execute(state, false);
	}

	private void execute(PrePersistEntityState state, boolean before) throws Exception {
		this.state = state;
		ContextoRegra ctx = new ContextoRegra(state, this);
		String entidade = state.getDao().getEntityName();
		for (int i = 0; i < regras.size(); i++) {
			Regra regra = regras.get(i);
			if (entidades.get(i) != null && !entidades.get(i).contains(entidade)) {
				continue;
			}
			if (state.isDeleting()) {
				if (before) {
					regra.beforeDelete(ctx);
				} else {
					regra.afterDelete(ctx);
				}
			} else if (state.getOldVO() == null) {
				if (before) {
					regra.beforeInsert(ctx);
				} else {
					regra.afterInsert(ctx);
				}
			} else if (before) {
				regra.beforeUpdate(ctx);
			} else {
				regra.afterUpdate(ctx);
			}
		}
	}

	/** The releases that the rules asked for: the approval engine is not here, so none. */
	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public static class DadosBarramento {
		private final java.util.Collection<br.com.meldaria.jape.dao.EntityPrimaryKey> pksEnvolvidas = new java.util.ArrayList<br.com.meldaria.jape.dao.EntityPrimaryKey>();

		public Object addPKEnvolvida(br.com.meldaria.jape.dao.EntityPrimaryKey pk) throws Exception {
			pksEnvolvidas.add(pk);
			return null;
		}

		public Object addDadosBarramento(br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p0) throws Exception {
			return null;
		}

		/** The keys of the rows that the bus's saves touched. */
		public java.util.Collection<br.com.meldaria.jape.dao.EntityPrimaryKey> getPksEnvolvidas() throws Exception {
			return pksEnvolvidas;
		}

		public java.util.Collection getLiberacoesSolicitadas() throws Exception {
			return new java.util.ArrayList();
		}

		public void addMensagem(java.util.Collection p0) throws Exception {
		}

		public void addMensagem(String mensagem) throws Exception {
		}

		public void addLiberacaoSolicitada(java.util.Collection p0) throws Exception {
		}

		public void addImpressaoSolicitada(java.util.Collection p0) throws Exception {
		}

		public java.util.Collection<String> getMensagens() throws Exception {
			return new java.util.ArrayList();
		}

		public java.util.Collection getImpressoesSolicitadas() throws Exception {
			return new java.util.ArrayList();
		}

		public br.com.meldaria.jape.dao.EntityPrimaryKey getPkOrigemPelaPkDestino(br.com.meldaria.jape.dao.EntityPrimaryKey p0) throws Exception {
			return null;
		}
	}

	private final DadosBarramento dadosBarramento = new DadosBarramento();

	/** What the rules gathered: they ask for no release, message or print here, so it stays empty. */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento getDadosBarramento() throws Exception {
		return dadosBarramento;
	}

	public void reset() throws Exception {
	}

	public java.util.Collection<String> getMensagens() throws Exception {
		return new java.util.ArrayList();
	}

	public java.util.Collection getImpressoesSolicitadas() throws Exception {
		return new java.util.ArrayList();
	}

	private PrePersistEntityState state;

	/** The state of the last entity that the bus ran its rules on. */
	public PrePersistEntityState getState() throws Exception {
		return state;
	}

	public void addMensagem(java.util.Collection p0) throws Exception {
	}

	private final java.util.Map<String, Object> atributos = new java.util.HashMap<String, Object>();

	/** A value that the rules left for the caller, by name. */
	public Object getAttribute(String nome) {
		return atributos.get(nome);
	}

	private final java.util.Collection<Exception> erros = new ArrayList<Exception>();

	/** The errors left on the bus: the stand-in's rules raise theirs as exceptions, so only those that a caller adds. */
	public java.util.Collection<Exception> getErros() {
		return erros;
	}

	/** The core's silent validation: the rules here ask nothing of the user either way. */
	public void setValidarSilencioso(boolean silencioso) {
	}

	public void addMensagem(String mensagem) throws Exception {
	}
}
