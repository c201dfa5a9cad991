// Stands in for the platform's br.com.meldaria.modelcore.helper.CaixaHelper: the cash register engine (plain stand-in).
package br.com.meldaria.modelcore.helper;

import java.math.BigDecimal;

public class CaixaHelper {

	/** No cash movement is recorded. */
	public static void gravarMovimentoCaixa(BigDecimal nuFin, BigDecimal recDesp, BigDecimal seq, String origem, BigDecimal valor, BigDecimal codUsu) throws Exception {
	}

	public static class CaixaParam {
		public void setCodUsu(java.math.BigDecimal p0) throws Exception {
		}

		public void setNroUnico(java.math.BigDecimal p0) throws Exception {
		}

		public void setRecDesp(java.math.BigDecimal p0) throws Exception {
		}

		public void setNuBco(java.math.BigDecimal p0) throws Exception {
		}

		public void setOrigem(String p0) throws Exception {
		}

		public void setValor(java.math.BigDecimal p0) throws Exception {
		}
	}

	/** The user's open cash register session (TGFCXA without DTFECHAMENTO), or null. */
	public static br.com.meldaria.jape.vo.DynamicVO getVOCaixaAberto(java.math.BigDecimal codUsu) throws Exception {
		java.util.Collection<?> caixas = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new br.com.meldaria.jape.util.FinderWrapper("Caixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL", new Object[] { codUsu }));
		return caixas.isEmpty() ? null : (br.com.meldaria.jape.vo.DynamicVO) caixas.iterator().next();
	}

	/** No cash movement is recorded. */
	public static void gravarMovimentoCaixa(CaixaParam param) throws Exception {
	}
}
