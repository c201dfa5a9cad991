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

	/** The core would unlink the load order's notes from the trip's manifests: nothing is changed here. */
	public void desvinculaNotasOrdemCargaMDFE(BigDecimal ordemCarga, BigDecimal codEmp, BigDecimal nuViagem) throws Exception {
	}

	/** The core would build the trip's manifest from the load order: none is built here. */
	public void gerarManifesto(DynamicVO ordemCargaVO, br.com.meldaria.ws.ServiceContext ctx) throws Exception {
	}
}
