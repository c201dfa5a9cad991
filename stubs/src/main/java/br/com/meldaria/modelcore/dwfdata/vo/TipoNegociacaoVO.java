// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.TipoNegociacaoVO: the typed value object of a negotiation type (TGFTPV), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface TipoNegociacaoVO extends DynamicVO {
	java.math.BigDecimal getBASEPRAZO();

	java.math.BigDecimal getCODTCF();

	String getEMITEBOLETA();

	String getFIXAVENC();

	java.math.BigDecimal getNROPARCELAS();

	java.math.BigDecimal getSUBTIPOVENDA();
}
