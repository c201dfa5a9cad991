// Stands in for the platform's br.com.meldaria.modelcore.comercial.ManifestoHelpper: the engine of the MDF-e manifests of the trips (plain stand-in); its queries (queValidaNotasMDFe.sql) are read beside it.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ManifestoHelpper {

	/** The next MDF-e number of the engine's numbering (TGFNUM): none is drawn here. */
	public BigDecimal gerarUltNumTGFNUM(DynamicVO viagemVO) throws Exception {
		return null;
	}

	/** The engine's check of the trip's numbering: nothing to check here. */
	public void validaControleNumeracao(DynamicVO viagemVO) throws Exception {
	}
}
