// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO: the typed value object of an operation type (TGFTOP).
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface TipoOperacaoVO extends DynamicVO {
	String getADIARATUALEST();

	String getATUALEST();

	java.math.BigDecimal getATUALFIN();

	String getBASENUMERACAO();

	String getCALCICMS();

	java.math.BigDecimal getCODMODNF();

	String getCUPOMFISCAL();

	java.sql.Timestamp getDHALTER();

	String getEMITENOTA();

	String getEXIGELIB();

	String getEXIGETRANSP();

	String getICMSPROPJURO();

	String getICMSPROPSEG();

	String getIPIINCICMS();

	String getNUMSOMAUT();

	String getSOMARIPI();

	String getSOMASUBST();

	String getTIPATUALFIN();

	String getTIPMOV();

	String getTRAVAFIMIMP();
}
