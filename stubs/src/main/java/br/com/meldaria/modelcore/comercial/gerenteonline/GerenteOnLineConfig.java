// Stands in for the platform's br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig: the settings of the manager's margin panel (a plain stand-in: it keeps nothing).
package br.com.meldaria.modelcore.comercial.gerenteonline;

import java.math.BigDecimal;
import java.util.List;

public class GerenteOnLineConfig {
	public void setUserID(BigDecimal userID) {
	}

	public void setConsolidacao(boolean consolidacao) {
	}

	public void setAgrupaConsolidacaoPorTOP(boolean agrupa) {
	}

	public void setGroupByFields(List<String> fields) {
	}

	public void setParamTipoDataCompra(BigDecimal value) {
	}

	public void setParamTipoDataVenda(BigDecimal value) {
	}

	public void setParamTipoDataDevCompra(BigDecimal value) {
	}

	public void setParamTipoDataDevVenda(BigDecimal value) {
	}

	public void setParamDataMargem(BigDecimal value) {
	}

	public void setParamTipoCusto(int value) {
	}

	public void setParamTipoCustoFixo(BigDecimal value) {
	}

	public void setParamPercCustoFixo(BigDecimal value) {
	}

	public void setParamRateio(BigDecimal value) {
	}

	public void setParamConsideraImpostoRetidoNota(boolean value) {
	}

	public void setParamTemComissao(BigDecimal value) {
	}

	public void setParamComissao(BigDecimal value) {
	}

	public void setParamPercComissao(BigDecimal value) {
	}

	public void setCodConfigConsolidacao(Long codConfig) {
	}

	public void setParamFatPersonalizado(BigDecimal value) {
	}

	public void setParamUsaConfigNatRecDesp(boolean value) {
	}
}
