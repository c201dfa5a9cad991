// Stands in for the platform's br.com.meldaria.modelcore.comercial.BarramentoRegra: the rule bus, which runs the rules listed in a rules file (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class BarramentoRegra {
	public static class DadosBarramento {
		public Object addPKEnvolvida(br.com.meldaria.jape.dao.EntityPrimaryKey p0) throws Exception {
			return null;
		}

		public Object addDadosBarramento(br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p0) throws Exception {
			return null;
		}

		public java.util.Collection<br.com.meldaria.jape.dao.EntityPrimaryKey> getPksEnvolvidas() throws Exception {
			return new java.util.ArrayList();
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

	public static br.com.meldaria.modelcore.comercial.BarramentoRegra build(Class p0, String p1, br.com.meldaria.modelcore.auth.AuthenticationInfo p2) throws Exception {
		return null;
	}

	public void executeBefore(br.com.meldaria.jape.vo.PrePersistEntityState p0) throws Exception {
	}

	public java.util.Collection getLiberacoesSolicitadas() throws Exception {
		return new java.util.ArrayList();
	}

	public void executeAfter(br.com.meldaria.jape.vo.PrePersistEntityState p0) throws Exception {
	}

	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento getDadosBarramento() throws Exception {
		return null;
	}

	public void reset() throws Exception {
	}

	public java.util.Collection<String> getMensagens() throws Exception {
		return new java.util.ArrayList();
	}

	public java.util.Collection getImpressoesSolicitadas() throws Exception {
		return new java.util.ArrayList();
	}

	public br.com.meldaria.jape.vo.PrePersistEntityState getState() throws Exception {
		return null;
	}

	public void addMensagem(java.util.Collection p0) throws Exception {
	}

	private final java.util.Map<String, Object> atributos = new java.util.HashMap<String, Object>();

	/** A value that the rules left for the caller, by name. */
	public Object getAttribute(String nome) {
		return atributos.get(nome);
	}
}
