// Stands in for the platform's br.com.meldaria.modelcore.util.OrdemCargaUtils: the core's load order helpers (plain stand-in).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public final class OrdemCargaUtils {
	private OrdemCargaUtils() {
	}

	/** The company whose load orders the company's notes go into: its financial settings' CODEMPOC (TGFEMP), else itself. */
	public static BigDecimal getEmpresaOC(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception {
		java.util.Collection found = dwfFacade.findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("EmpresaFinanceiro", "this.CODEMP = ?", codEmp));
		BigDecimal codEmpOC = found.isEmpty() ? null : ((DynamicVO) found.iterator().next()).asBigDecimal("CODEMPOC");
		return codEmpOC == null ? codEmp : codEmpOC;
	}

	/** The core would work out the weight and volume left to deliver from the note's items: the note is given back as it is. */
	public static DynamicVO calculaAtributosItensNota(DynamicVO notaVO) throws Exception {
		return notaVO;
	}
}
