// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper: the core's sellers' flex account (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import java.math.BigDecimal;

/** No flex account is kept: no operation has flex, and nothing is worked out or refused. */
public class ContaCorrenteFlexHelper {
	public void setCabecalhoNota(DynamicVO cabVO) {
	}

	public void setCodProduto(BigDecimal codProd) {
	}

	public void setDescontoFob(boolean descontoFob) {
	}

	public void setModoCarrinhoCompra(boolean modoCarrinhoCompra) {
	}

	public void setPrecoUnitarioInfo(ComercialUtils.PrecoUnitarioInfo pui) {
	}

	public boolean temFlex(DynamicVO topVO, DynamicVO prodVO) throws Exception {
		return false;
	}

	public void calculaPrecoBaseFlex() throws Exception {
	}

	public void calculaVlrAcresDesconto(DynamicVO itemVO, double vlrAcrescDesc) throws Exception {
	}

	public void validaExclusaoAcres(DynamicVO itemVO) throws Exception {
	}
}
