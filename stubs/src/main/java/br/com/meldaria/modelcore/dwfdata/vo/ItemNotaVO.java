// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO: the typed value object of a note's item (TGFITE), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface ItemNotaVO extends DynamicVO {
	java.math.BigDecimal getCODEMP();

	java.math.BigDecimal getCODLOCALORIG();

	java.math.BigDecimal getCODPROD();

	java.math.BigDecimal getCODTRIB();

	String getCODVOL();

	String getCONTROLE();

	java.math.BigDecimal getNUNOTA();

	DynamicVO getProduto();

	java.math.BigDecimal getQTDNEG();

	java.math.BigDecimal getSEQUENCIA();

	java.math.BigDecimal getVLRTOT();

	java.math.BigDecimal getVLRUNIT();

	void setATUALESTOQUE(java.math.BigDecimal value);

	void setBASESUBSTIT(java.math.BigDecimal value);

	void setCODEXEC(java.math.BigDecimal value);

	void setCODUSU(java.math.BigDecimal value);

	void setCODVOL(String value);

	void setCONTROLE(String value);

	void setPENDENTE(String value);

	void setRESERVA(String value);

	void setSTATUSNOTA(String value);

	void setUSOPROD(String value);

	void setVLRDESCBONIF(java.math.BigDecimal value);

	void setVLRREPRED(java.math.BigDecimal value);

	void setVLRSUBST(java.math.BigDecimal value);

	void setCODEMP(java.math.BigDecimal value);

	void setCODLOCALORIG(java.math.BigDecimal value);

	void setCODPROD(java.math.BigDecimal value);

	void setCODVEND(java.math.BigDecimal value);

	void setNUNOTA(java.math.BigDecimal value);

	void setNUTAB(java.math.BigDecimal value);

	void setPERCDESC(java.math.BigDecimal value);

	void setQTDNEG(java.math.BigDecimal value);

	void setVLRCUS(java.math.BigDecimal value);

	void setVLRDESC(java.math.BigDecimal value);

	void setVLRTOT(java.math.BigDecimal value);

	void setVLRUNIT(java.math.BigDecimal value);
}
