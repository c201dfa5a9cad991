// Stands in for the platform's br.com.meldaria.modelcore.helper.WmsHelper: the warehouse management (WMS) integration (plain stand-in).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import java.math.BigDecimal;

public final class WmsHelper {
	private WmsHelper() {
	}

	/** Whether the note's company works with the WMS: its TGFEMP.UTILIZAWMS. */
	public static boolean notaUsaWMS(DynamicVO cabVO) throws Exception {
		java.util.Collection<?> found = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("EmpresaFinanceiro", "this.CODEMP = ?", cabVO.asBigDecimal("CODEMP")));
		return !found.isEmpty() && "S".equals(((DynamicVO) found.iterator().next()).asString("UTILIZAWMS"));
	}
	public boolean validaCancelamentoWMS(java.math.BigDecimal p0, boolean p1) throws Exception {
		return false;
	}

	public WmsHelper(java.math.BigDecimal codUsu) {
	}

	/** The WMS integration's cache of the call: nothing is kept here. */
	public static class CacheCenter {
		private static final CacheCenter INSTANCE = new CacheCenter();

		public static void registryInstance(br.com.meldaria.jape.EntityFacade dwfFacade) {
		}

		public static CacheCenter getInstance() {
			return INSTANCE;
		}

		public static void unregistry() {
		}

		public void putJdbcOnCache(br.com.meldaria.jape.dao.JdbcWrapper jdbc) {
		}

		private final AtualizadorEstoque atualizadorEstoque = new AtualizadorEstoque();

		public AtualizadorEstoque getAtualizadorEstoque() {
			return atualizadorEstoque;
		}
	}

	/** The WMS would refuse a change of load order of a note already sent to it: nothing is refused here. */
	public static void validaAlteracaoOC(DynamicVO notaVO) throws Exception {
	}

	/** Stock on the warehouse's receiving docks: none here. */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception {
		return BigDecimal.ZERO;
	}

	/** The quantity in another unit: left as it is here. */
	public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produtoVO, BigDecimal quantidade, String codVolOrigem, String codVolDestino) throws Exception {
		return quantidade;
	}

	/** The WMS would send a canceled separation's products back to their address: no separation is canceled here. */
	public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao) throws Exception {
		return false;
	}

	/** The address as the warehouse keeps it: trimmed here. */
	public static String getEnderecoNormalizado(String endereco) {
		return endereco == null ? null : endereco.trim();
	}

	/** The WMS would receive the notes' goods at the dock: nothing is sent, an empty answer. */
	public static org.jdom.Element processaEnvioRecebimentoWms(br.com.meldaria.jape.dao.JdbcWrapper jdbc, br.com.meldaria.jape.EntityFacade dwfFacade, java.util.List<BigDecimal> notas, java.util.Date dataRecebimento, BigDecimal doca, BigDecimal veiculo, BigDecimal transportadora) throws Exception {
		return new org.jdom.Element("recebimento");
	}

	/** The key of an address's stock. */
	public static class EstoqueEnderecoPK {
		public static EstoqueEnderecoPK montaPorEndDestino(DynamicVO itemTarefaVO) {
			return new EstoqueEnderecoPK();
		}
	}

	/** The address stock updater: no address stock is kept here. */
	public static class AtualizadorEstoque {
		public void reset() {
		}

		public void setPK(EstoqueEnderecoPK pk) {
		}

		public void setEstoque(BigDecimal estoque) {
		}

		public void setEstVolPad(BigDecimal estVolPad) {
		}

		public void subtrairEstoque() throws Exception {
		}
	}
}
