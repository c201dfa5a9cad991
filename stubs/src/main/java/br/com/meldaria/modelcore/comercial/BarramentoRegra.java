// Stands in for the platform's br.com.meldaria.modelcore.comercial.BarramentoRegra: the rule bus, which runs the rules listed in a rules file (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class BarramentoRegra {
	public static class DadosBarramento {
	}

	public static br.com.meldaria.modelcore.comercial.BarramentoRegra build(Class p0, String p1, br.com.meldaria.modelcore.auth.AuthenticationInfo p2) throws Exception {
		return null;
	}

	public Object executeBefore(br.com.meldaria.jape.vo.PrePersistEntityState p0) throws Exception {
		return null;
	}

	public boolean getLiberacoesSolicitadas() throws Exception {
		return false;
	}

	public void executeAfter(br.com.meldaria.jape.vo.PrePersistEntityState p0) throws Exception {
	}

	public void getDadosBarramento() throws Exception {
	}

	public void reset() throws Exception {
	}

	public Object getMensagens() throws Exception {
		return null;
	}

	public Object getImpressoesSolicitadas() throws Exception {
		return null;
	}

	public Object getState() throws Exception {
		return null;
	}

	public void addMensagem(java.util.Collection p0) throws Exception {
	}
}
