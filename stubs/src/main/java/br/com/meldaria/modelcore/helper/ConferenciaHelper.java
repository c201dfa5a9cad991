// Stands in for the platform's br.com.meldaria.modelcore.helper.ConferenciaHelper: the conference engine of a note (plain stand-in: reads the note, its TOP, the TOP's conference configuration and the current conference through the data layer; works out no divergence, cut, recount or volume).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jdom.Element;

public class ConferenciaHelper {
	private final DynamicVO notaVO;

	public ConferenciaHelper(BigDecimal nuNota) throws Exception {
		this((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota }));
	}

	public ConferenciaHelper(DynamicVO notaVO) {
		this.notaVO = notaVO;
	}

	public DynamicVO getCabecalhoNotaVO() {
		return notaVO;
	}

	public DynamicVO getTipoOperacao() {
		return notaVO.asDymamicVO("TipoOperacao");
	}

	/** The TOP's conference configuration, or null when the TOP has none. */
	public DynamicVO getConfiguracaoConferencia() {
		DynamicVO topVO = getTipoOperacao();
		return topVO == null ? null : topVO.asDymamicVO("ConfiguracaoConferencia");
	}

	private DynamicVO getConferenciaAtual() {
		return notaVO.asDymamicVO("CabecalhoConferencia");
	}

	/** The STATUS of the note's current conference (NUCONFATUAL), or null when there is none. */
	public String getStatusConferenciaAtual() {
		DynamicVO conferenciaVO = getConferenciaAtual();
		return conferenciaVO == null ? null : conferenciaVO.asString("STATUS");
	}

	/** Whether the current conference recounts another (its NUCONFORIG). */
	public boolean isRecontagem() {
		DynamicVO conferenciaVO = getConferenciaAtual();
		return conferenciaVO != null && conferenciaVO.asBigDecimal("NUCONFORIG") != null;
	}

	/** A conference of a purchase (TIPMOV O or C). */
	public boolean isConferenciaEntrada() {
		String tipMov = notaVO.asString("TIPMOV");
		return "O".equals(tipMov) || "C".equals(tipMov);
	}

	public int getQtdRecontagens() {
		return 0;
	}

	/** The engine would mark the conference for recount: nothing is marked here. */
	public void marcarRecontagem() throws Exception {
	}

	/** The engine would compare the counted with the ordered quantities: the current status is kept. */
	public String reprocessarConferencia() throws Exception {
		return getStatusConferenciaAtual();
	}

	/** The engine would compare the counted with the ordered quantities: the current status is kept. */
	public String verificarConferenciaFinalizada() throws Exception {
		return getStatusConferenciaAtual();
	}

	public boolean atualizaCorteItens() throws Exception {
		return false;
	}

	public void atualizaPesoVolNota(BigDecimal nuNota, BigDecimal nuConf, BigDecimal peso, BigDecimal qtdVol) throws Exception {
	}

	public void validarDiferencaEntreProdutosEVolume() throws Exception {
	}

	public Element getProdutosExcluidosConferencia() throws Exception {
		return new Element("produtos");
	}

	public Collection<ProdutoDivergente> getListaProdutosDivergentesRegistrados(JdbcWrapper jdbc) throws Exception {
		return new ArrayList<ProdutoDivergente>();
	}

	public Collection<InfoProdutoConferencia> getListaProdutosDivergentes(JdbcWrapper jdbc, boolean todos) throws Exception {
		return new ArrayList<InfoProdutoConferencia>();
	}

	public String getProcedimentoDeCorte() throws Exception {
		return null;
	}

	public String getGerarPedComplementar() throws Exception {
		return null;
	}

	/** The engine would cut the order to the counted quantities: nothing is cut here. */
	public String ajustarDemanda() throws Exception {
		return null;
	}

	public BigDecimal getPedidoComplementar() {
		return BigDecimal.ZERO;
	}

	public BigDecimal getNotaDevolucao() {
		return BigDecimal.ZERO;
	}

	public boolean possuiApenasProdutosExcluidosConf() throws Exception {
		return false;
	}

	public Element getProdutosDivergentes(DynamicVO cabVO) throws Exception {
		return new Element("produtosDivergentes");
	}

	public static Element getProdutosDivergentes(BigDecimal nuNota) throws Exception {
		return new Element("produtosDivergentes");
	}

	public void removerProdutoDivergenteForaPedido(BigDecimal nuConf, BigDecimal sequencia) throws Exception {
	}

	public Element getDetalhesConferencia() throws Exception {
		return new Element("detalhesConferencia");
	}

	public Element getProdutosSemVolume() throws Exception {
		return new Element("produtos");
	}

	public void validarQtdMaiorVolumes(BigDecimal codProd, String controle, BigDecimal qtd) throws Exception {
	}

	/** The product of a barcode (TGFBAR), with the control given; codProd null when the barcode is unknown. */
	public InfoProdutoConferencia getInfoProduto(String codBarra, String controle) throws Exception {
		InfoProdutoConferencia inf = new InfoProdutoConferencia();
		Collection<?> barras = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[] { codBarra }));
		if (!barras.isEmpty()) {
			inf.codProd = ((DynamicVO) barras.iterator().next()).asBigDecimal("CODPROD");
		}
		inf.controle = ComercialUtils.trimControleEstoque(controle);
		return inf;
	}

	public InfoProdutoConferencia getInfosProduto(BigDecimal codProd, BigDecimal qtd, String controle) throws Exception {
		InfoProdutoConferencia inf = new InfoProdutoConferencia();
		inf.codProd = codProd;
		inf.controle = ComercialUtils.trimControleEstoque(controle);
		return inf;
	}

	public void validarProdutosForaPedido(InfoProdutoConferencia inf, boolean ignorarControle, boolean explodirLote) throws Exception {
	}

	/** The platform's label printing: nothing is printed here. */
	public void imprimeEtiqueta(BigDecimal nuEtiqueta, BigDecimal codPesoConf, BigDecimal nuConf, BigDecimal seqConf) throws Exception {
	}

	/** The engine would remove the note's conferences: nothing is removed here. */
	public boolean excluirConferencia() throws Exception {
		return false;
	}

	/** The quantity in the product's standard unit: left as it is here. */
	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtd) throws Exception {
		return qtd;
	}

	/** Puts the status of the note's current conference under the property, or the default when it has none. */
	public static void calcularStatusConferencia(DynamicVO notaVO, String propriedade, String padrao) throws Exception {
		String status = new ConferenciaHelper(notaVO).getStatusConferenciaAtual();
		notaVO.setProperty(propriedade, status == null ? padrao : status);
	}

	public static void resolverCamposItemPedido(DynamicVO itemVO) throws Exception {
	}

	public static void atualizarQtdVolumesDetalhada(BigDecimal nuConf) throws Exception {
	}

	/** The collectors' default layout: none is kept here. */
	public static Element getConfiguracaoColetorPadrao() throws Exception {
		return new Element("configuracao");
	}

	/** A collector's screen layout: no field is configured here. */
	public static ConfiguracaoColetor getConfiguracaoColetor(String nome) throws Exception {
		return new ConfiguracaoColetor();
	}

	public static class ConfiguracaoColetor {
		private final Set<String> camposFiltro = new LinkedHashSet<String>();
		private final Collection<CampoColetor> camposOrdenacao = new ArrayList<CampoColetor>();
		private final Set<String> camposLayout = new LinkedHashSet<String>();

		public Set<String> getCamposFiltro() {
			return camposFiltro;
		}

		public Collection<CampoColetor> getCamposOrdenacao() {
			return camposOrdenacao;
		}

		public Set<String> getCamposLayout() {
			return camposLayout;
		}
	}

	public static class CampoColetor {
		private String nome;
		private boolean ordenacaoDescendente;

		public String getNome() {
			return nome;
		}

		public boolean isOrdenacaoDescendente() {
			return ordenacaoDescendente;
		}
	}

	public static class InfoProdutoConferencia {
		public BigDecimal codProd;
		public String controle;
		public String codVol;
		public BigDecimal codUma;
		public String referencia;
		public String refForn;
		public BigDecimal qtdPedido = BigDecimal.ZERO;
		public BigDecimal qtdConf = BigDecimal.ZERO;
	}

	public static class ProdutoDivergente {
	}
}
