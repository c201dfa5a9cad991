// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2: the electronic invoice (NF-e) services towards SEFAZ (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Nothing is sent: no service answers, so the report stays empty and the status is zero. */
public class ServicosNFeHelper2 {
	private final RelatorioServicosNfe relatorio = new RelatorioServicosNfe();

	/** The services' answers by note. */
	public static class RelatorioServicosNfe {
		private final Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> resultadoServico = new HashMap<Integer, Collection<ServicosNFeHelper.ResultadoServico>>();

		public Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> getResultadoServico() {
			return resultadoServico;
		}
	}

	public static ServicosNFeHelper2 build() {
		return new ServicosNFeHelper2();
	}

	public static void gerarLoteNFeVersao2SemInteracao(Collection<BigDecimal> notas) throws Exception {
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> notas, boolean interativo, boolean imprimir) throws Exception {
	}

	public void consultarStatusDaNota(BigDecimal nuNota) throws Exception {
	}

	public void inutilizarNumeracaoNFe(ServicosNFeHelper.InutilizaNFE inutilizacao) throws Exception {
	}

	public int getcStatusInutilizacao() {
		return 0;
	}

	public RelatorioServicosNfe getRelatorioServicos() {
		return relatorio;
	}

	/** The electronic invoices' engine would send the notes to SEFAZ in a batch: nothing is sent here. */
	public static void gerarLoteNFeVersao2(java.util.Collection<java.math.BigDecimal> notas) throws Exception {
	}

	/** A note that the lot's processing refused, with the refusal. */
	public static class NotaErro {
		private final BigDecimal nuNota;
		private final String erro;

		public NotaErro(BigDecimal nuNota, String erro) {
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public String getErro() {
			return erro;
		}
	}

	/** The lots of the notes are not made or sent to SEFAZ here. */
	public void gerarLotes(Collection<BigDecimal> notas, boolean semInteracao, boolean agruparPorEmpresa) throws Exception {
	}

	/** SEFAZ is not asked to void the numbers here: the answer stays 0. */
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacao) throws Exception {
	}
}
