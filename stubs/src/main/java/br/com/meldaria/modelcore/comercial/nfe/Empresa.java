// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.Empresa: the issuing company as the fiscal document services see it.
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class Empresa {
	private final DynamicVO empresaVO;

	public Empresa(DynamicVO empresaVO) {
		this.empresaVO = empresaVO;
	}

	public BigDecimal getCodigo() {
		return empresaVO.asBigDecimal("CODEMP");
	}

	public String getCgc() {
		return empresaVO.asString("CGC");
	}

	public String getUf() {
		return empresaVO.asString("Cidade.UnidadeFederativa.UF");
	}

	/** The environment (production or homologation) is the platform's fiscal setting: none here. */
	public String getAmbiente() {
		return null;
	}
}
