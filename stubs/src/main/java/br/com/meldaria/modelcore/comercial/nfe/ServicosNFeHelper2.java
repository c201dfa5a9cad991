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

		private final Map<BigDecimal, Collection<String>> avisos = new HashMap<BigDecimal, Collection<String>>();
		private final Collection<Object> impressoesSolicitadas = new java.util.ArrayList<Object>();

		public void addAviso(BigDecimal nuNota, String aviso) {
			if (!avisos.containsKey(nuNota)) {
				avisos.put(nuNota, new java.util.ArrayList<String>());
			}
			avisos.get(nuNota).add(aviso);
		}

		public void addImpressaoSolicitada(Object impressao) {
			impressoesSolicitadas.add(impressao);
		}

		/** Each note's notices, joined one a line. */
		public java.util.Map<BigDecimal, String> getAvisos() {
			java.util.Map<BigDecimal, String> porNota = new java.util.LinkedHashMap<BigDecimal, String>();
			for (Map.Entry<BigDecimal, Collection<String>> e : avisos.entrySet()) {
				porNota.put(e.getKey(), com.meldaria.util.StringUtils.buildCollectionAsString(e.getValue(), "\n"));
			}
			return porNota;
		}

		public Collection<Object> getImpressoesSolicitadas() {
			return impressoesSolicitadas;
		}

		public void reset() {
			avisos.clear();
			impressoesSolicitadas.clear();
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

	/** The SEFAZ codes of the NF-e's events. */
	public static final class EventosNFe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		public static final BigDecimal CANCELAMENTO = new BigDecimal(110111);

		private EventosNFe() {
		}
	}

	/** The lowest layout version of the notes' companies: the engine's setting; the current 4.00 here. */
	public static int resolveVersoesNFe(Collection<BigDecimal> notas) throws Exception {
		return 4;
	}

	public void setIncluirNotasAguardandoCorrecaoBuscaProcessamentoLote(boolean incluir) {
	}

	public void setUpdateStatusNoteSynchAndAsynch(boolean update) {
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> notas, boolean incluirNotasEnviadas) throws Exception {
	}

	public void consultaDPEC(BigDecimal nuNota) throws Exception {
	}

	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
	}

	public void gerarDPEC(Collection<BigDecimal> notas) throws Exception {
	}

	/** The status of the last query to the authority: none was made. */
	public String getStatusUltimaConsultaNFe() {
		return null;
	}

	/** Whether the state uses the DPEC contingency: the engine's table; no. */
	public boolean ufUsaDpec(String uf) {
		return false;
	}

	public void atualizarTipoEmissaoNotas(Collection<BigDecimal> notas, int tipoEmissao, boolean interativo) throws Exception {
	}

	public void imprimirDanfe(Collection<BigDecimal> notas) throws Exception {
	}

	public void marcarComoPendenteDeRetorno(Collection<BigDecimal> notas) throws Exception {
	}

	public void marcarContigenciaOffLine(Collection notas) throws Exception {
	}

	public void marcarDanfeSeguranca(Collection notas) throws Exception {
	}

	public void enviarCartaCorrecao(BigDecimal nuNota, String texto) throws Exception {
	}

	/** The text of the note's correction letter, as the engine keeps it: none here. */
	public String getTextoCartaCorrecao(BigDecimal nuNota) throws Exception {
		return null;
	}

	public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception {
		return false;
	}

	/** The engine writes the NF-e's XML by the layout: here an empty file. */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal nuNota) throws Exception {
		return new byte[0];
	}

	/** As gerarLotes with interaction and without grouping by company. */
	public void gerarLotes(Collection<BigDecimal> notas) throws Exception {
		gerarLotes(notas, false, false);
	}

	/** The notes' XML would be e-mailed: nothing is sent here. */
	public void enviarEmailXMLNota(Collection<BigDecimal> notas) throws Exception {
	}

	/** The cancellation's XML would be e-mailed: nothing is sent here. */
	public void enviarXmlCancelamentoPorEmail(br.com.meldaria.jape.core.JapeSession.SessionHandle hnd, BigDecimal nuNota, RelatorioServicosNfe relatorio, boolean interativo) throws Exception {
	}
}
