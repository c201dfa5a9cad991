// Stands in for the platform's br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper: the tax engine (plain stand-in: computes no tax).
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;

public class ImpostosHelpper {
	/** The sale's tax rate of the product at the company: the engine's, none here. */
	public BigDecimal getVlrAliqVenda(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		return BigDecimal.ZERO;
	}

	/** The engine would total the note's items and taxes: nothing is totalled here. */
	public Object totalizarNota(BigDecimal nuNota) throws Exception {
		return null;
	}

	public void calculaICMS(boolean recalcular) throws Exception {
	}

	public void salvarNota() throws Exception {
	}

	public void setCalcularTudo(boolean calcularTudo) {
	}

	public void calcularImpostosItem(ItemNotaVO itemVO, BigDecimal vlrDesconto) throws Exception {
	}

	private br.com.meldaria.jape.vo.DynamicVO notaVO;

	/** Loads the note's header, as stored, for getNotaVO. */
	public void carregarNota(java.math.BigDecimal nuNota) throws Exception {
		notaVO = (br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	}

	public br.com.meldaria.jape.vo.DynamicVO getNotaVO() throws Exception {
		return notaVO;
	}

	public InfoAliquota getInfoAliquota() throws Exception {
		return new InfoAliquota();
	}

	public java.math.BigDecimal getVlrIRFFrete(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public void setAtualizaImpostos(boolean atualizaImpostos) {
	}

	public Object totalizarNota(java.math.BigDecimal p0, boolean p1) throws Exception {
		return null;
	}

	public void carregarNota(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public Object getVlrIRFFrete() throws Exception {
		return null;
	}

	public Object forcaRecalculoBaseISS(boolean p0) throws Exception {
		return null;
	}

	public void totalizarNota(java.math.BigDecimal p0, boolean p1, boolean p2) throws Exception {
	}

	public static class ContextoAliquotaICMS {
		public void setCodEmp(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodEmpNeg(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodParc(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodParcDestino(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodParcRemetente(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodProd(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodGrupoProd(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodContatoEntrega(java.math.BigDecimal p0) throws Exception {
		}

		public void setBuscaInfoProdutoEmpresa(boolean p0) throws Exception {
		}

		public void setCodCidIniCTe(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodCidFimCTe(java.math.BigDecimal p0) throws Exception {
		}
	}

	public void calculaICMSOutrosImpostosNota(java.math.BigDecimal p0, java.math.BigDecimal p1) throws Exception {
	}

	public void referenciarNota(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.bmp.PersistentLocalEntity p1) throws Exception {
	}

	public void calcularPIS() throws Exception {
	}

	public void calcularCOFINS() throws Exception {
	}

	public void calcularImpostosProporcional() throws Exception {
	}

	public void atualizaCFO(java.math.BigDecimal p0) throws Exception {
	}

	public boolean abreAliquota(ContextoAliquotaICMS p0) throws Exception {
		return false;
	}

	/** The rates found for an item: none here. */
	public static class InfoAliquota {
		public java.math.BigDecimal aliquota;
		public java.math.BigDecimal aliquotaFrete;
		public java.math.BigDecimal reducaoBaseFrete;
	}

	/** The note's taxes are not calculated. */
	public void calcularImpostos(java.math.BigDecimal nuNota) throws Exception {
	}

	/** The messages of the calculation: none. */
	public br.com.meldaria.modelcore.util.ValidationMessages getMensagens() throws Exception {
		return new br.com.meldaria.modelcore.util.ValidationMessages();
	}

	/** The product's use (TGFPRO.USOPROD). */
	public String getUsoProduto(int codEmp, java.math.BigDecimal codProd) throws Exception {
		br.com.meldaria.jape.vo.DynamicVO produtoVO = (br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
		return produtoVO.asString("USOPROD");
	}

	public void setGravarImpostosParaCalculoDinamico(boolean gravar) {
	}

	public void calcularISS(BigDecimal nuNota) throws Exception {
	}

	public void calcularINSS(BigDecimal nuNota) throws Exception {
	}

	public void calcularIRF(BigDecimal nuNota) throws Exception {
	}
}
