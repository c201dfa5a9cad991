// Stands in for the platform's br.com.meldaria.modelcore.comercial.ServicosNFeHelper: the electronic invoice services' data (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ServicosNFeHelper {

	/** A service's answer for a note. */
	public static class ResultadoServico {
		private String valor;

		public String getValor() {
			return valor;
		}
	}

	/** A range of numbers to be voided. */
	public static class InutilizaNFE {
		private BigDecimal codEmp;
		private BigDecimal nuIni;
		private BigDecimal nuFin;
		private String justificativa;
		private String modelo;
		private String serieNota;
		private Timestamp dataMov;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getNuIni() {
			return nuIni;
		}

		public void setNuIni(BigDecimal nuIni) {
			this.nuIni = nuIni;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public String getJustificativa() {
			return justificativa;
		}

		public void setJustificativa(String justificativa) {
			this.justificativa = justificativa;
		}

		public String getModelo() {
			return modelo;
		}

		public void setModelo(String modelo) {
			this.modelo = modelo;
		}

		public String getSerieNota() {
			return serieNota;
		}

		public void setSerieNota(String serieNota) {
			this.serieNota = serieNota;
		}

		public Timestamp getDataMov() {
			return dataMov;
		}

		public void setDataMov(Timestamp dataMov) {
			this.dataMov = dataMov;
		}
	}

	/** The notes a batch works on. */
	public static class InformacoesLoteNfe {
		private java.util.Collection<BigDecimal> lisNotasSelecionadas = new java.util.ArrayList<BigDecimal>();

		public java.util.Collection<BigDecimal> getLisNotasSelecionadas() {
			return lisNotasSelecionadas;
		}

		public void setLisNotasSelecionadas(java.util.Collection<BigDecimal> lisNotasSelecionadas) {
			this.lisNotasSelecionadas = lisNotasSelecionadas;
		}
	}

	private final InformacoesLoteNfe informacoesLoteNfe = new InformacoesLoteNfe();
	private final br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = new br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe();

	/** The NF-e services of versions before 2.00 (plain stand-in): each step reaches no service and changes nothing; the selection is the notes given. */
	public void prepararInformacoesNfe(java.util.Collection<BigDecimal> notas) throws Exception {
		informacoesLoteNfe.setLisNotasSelecionadas(notas);
	}

	public void prepararInformacoesEmpresa(BigDecimal codEmp) throws Exception {
	}

	public InformacoesLoteNfe getInformacoesLoteNfe() {
		return informacoesLoteNfe;
	}

	public br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
		return relatorioServicosNfe;
	}

	public void selecaoNotasLote(boolean interativo) throws Exception {
	}

	public void selecaoNotasParaBuscaProcessamento() throws Exception {
	}

	public void selecaoNotasParaPendenteRetorno() throws Exception {
	}

	public void selecaoNotasDPEC(boolean interativo) throws Exception {
	}

	public void selecaoImprimeDanfe() throws Exception {
	}

	public void gerarLote() throws Exception {
	}

	public void buscaProcessamentoLote() throws Exception {
	}

	public void consultarStatusDaNota(BigDecimal nuNota) throws Exception {
	}

	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
	}

	public void consultaDPEC(BigDecimal nuNota) throws Exception {
	}

	public void gerarDPEC(boolean interativo) throws Exception {
	}

	public void marcarDpec() throws Exception {
	}

	public void desmarcarDpec() throws Exception {
	}

	public void marcarDanfeSeguranca(boolean confirmando) throws Exception {
	}

	public void desmarcarDanfeSeguranca() throws Exception {
	}

	public void numerarDanfeSegurancaImprimindo() throws Exception {
	}

	public void marcarComoPendenteDeRetorno() throws Exception {
	}

	public void imprimeDanfe() throws Exception {
	}

	public void imprimeBoleto() throws Exception {
	}

	public void gerarInutilizacaoDeNumeracaoNFE(InutilizaNFE inutilizacao) throws Exception {
	}

	/** The notes' numbers by company (CODEMP), in one package each. */
	public static java.util.Map<BigDecimal, java.util.List<java.util.Collection<BigDecimal>>> agrupaNotasPorEmpresa(java.util.Collection<br.com.meldaria.jape.vo.DynamicVO> notas) {
		java.util.Map<BigDecimal, java.util.List<java.util.Collection<BigDecimal>>> porEmpresa = new java.util.LinkedHashMap<BigDecimal, java.util.List<java.util.Collection<BigDecimal>>>();
		for (br.com.meldaria.jape.vo.DynamicVO nota : notas) {
			java.util.List<java.util.Collection<BigDecimal>> pacotes = porEmpresa.get(nota.asBigDecimal("CODEMP"));
			if (pacotes == null) {
				pacotes = new java.util.ArrayList<java.util.Collection<BigDecimal>>();
				pacotes.add(new java.util.ArrayList<BigDecimal>());
				porEmpresa.put(nota.asBigDecimal("CODEMP"), pacotes);
			}
			pacotes.get(0).add(nota.asBigDecimal("NUNOTA"));
		}
		return porEmpresa;
	}

	/** The selected notes' XML would be e-mailed: nothing is sent here. */
	public void enviarEmailXMLNota() throws Exception {
	}
}
