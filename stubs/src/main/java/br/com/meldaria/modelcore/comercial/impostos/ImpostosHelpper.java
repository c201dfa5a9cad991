// Stands in for the platform's br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper: the core's tax engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;

import java.math.BigDecimal;

/** Computes no tax: the item keeps the tax values it has. */
public class ImpostosHelpper {

	public void setAtualizaImpostos(boolean atualizaImpostos) {
	}

	public void setCalcularTudo(boolean calcularTudo) {
	}

	public void setGravarImpostosParaCalculoDinamico(boolean gravar) {
	}

	public void calcularImpostosItem(ItemNotaVO itemVO, BigDecimal vlrDesconto) throws Exception {
	}

	public void calcularISS(BigDecimal nuNota) throws Exception {
	}

	public void calcularINSS(BigDecimal nuNota) throws Exception {
	}

	public void calcularIRF(BigDecimal nuNota) throws Exception {
	}
}
