// Stands in for the platform's br.com.meldaria.modelcore.comercial.CalculoFreteCidade: the engine of the freights by city of a load order (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

public class CalculoFreteCidade {

	public CalculoFreteCidade(BigDecimal codUsu, EntityFacade dwfFacade, JdbcWrapper jdbc) {
	}

	public void setCodEmp(BigDecimal codEmp) {
	}

	public void setOrdemCarga(BigDecimal ordemCarga) {
	}

	public void setFreteMinimo(String freteMinimo) {
	}

	public void setTopCTRC(BigDecimal topCTRC) {
	}

	public void setTopNota(BigDecimal topNota) {
	}

	public void setServicoFrete(BigDecimal servicoFrete) {
	}

	public void setServicoTaxa(BigDecimal servicoTaxa) {
	}

	public void setTipoNeg(BigDecimal tipoNeg) {
	}

	public void setTodasEmpresas(boolean todasEmpresas) {
	}

	public void setValorTaxaEnt(double valorTaxa) {
	}

	/** The engine would create the freights of the load order's cities: none is created here. */
	public void gerarFretes() throws Exception {
	}
}
