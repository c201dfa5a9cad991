// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO: the typed value object of a financial title (TGFFIN), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface FinanceiroVO extends DynamicVO {
	java.math.BigDecimal getCODBCO();

	java.math.BigDecimal getCODCENCUS();

	java.math.BigDecimal getCODCTABCOINT();

	java.math.BigDecimal getCODEMP();

	java.math.BigDecimal getCODNAT();

	java.math.BigDecimal getCODPARC();

	java.math.BigDecimal getCODPROJ();

	java.math.BigDecimal getCODTIPTIT();

	java.math.BigDecimal getCODVEND();

	java.sql.Timestamp getDTNEG();

	java.sql.Timestamp getDTVENC();

	String getINSSRETIDO();

	String getISSRETIDO();

	java.math.BigDecimal getRECDESP();

	java.math.BigDecimal getVLRDESDOB();

	java.math.BigDecimal getVLRVENDOR();

	void setCODBCO(java.math.BigDecimal value);

	void setCODCENCUS(java.math.BigDecimal value);

	void setCODCTABCOINT(java.math.BigDecimal value);

	void setCODNAT(java.math.BigDecimal value);

	void setCODPARC(java.math.BigDecimal value);

	void setCODPROJ(java.math.BigDecimal value);

	void setCODTIPTIT(java.math.BigDecimal value);

	void setDESDOBRAMENTO(String value);

	void setDHMOV(java.sql.Timestamp value);

	void setDTALTER(java.sql.Timestamp value);

	void setDTVENC(java.sql.Timestamp value);

	void setHISTORICO(String value);

	void setINSSRETIDO(String value);

	void setIRFRETIDO(String value);

	void setORIGEM(String value);

	void setPROVISAO(String value);

	void setRECDESP(java.math.BigDecimal value);

	void setSEQUENCIA(java.math.BigDecimal value);

	void setTIPJURO(String value);

	void setTIPMARCCHEQ(String value);

	void setVLRDESDOB(java.math.BigDecimal value);

	void setVLRJURO(java.math.BigDecimal value);

	void setVLRVENDOR(java.math.BigDecimal value);

	void setCARTAODESC(java.math.BigDecimal value);

	void setCODEMP(java.math.BigDecimal value);

	void setCODMOEDA(java.math.BigDecimal value);

	void setCODTIPOPER(java.math.BigDecimal value);

	void setCODUSU(java.math.BigDecimal value);

	void setCODVEND(java.math.BigDecimal value);

	void setDHTIPOPER(java.sql.Timestamp value);

	void setDTENTSAI(java.sql.Timestamp value);

	void setDTNEG(java.sql.Timestamp value);

	void setDTVENCINIC(java.sql.Timestamp value);

	void setISSRETIDO(String value);

	void setNUMCONTRATO(String value);

	void setNUMNOTA(java.math.BigDecimal value);

	void setNUNOTA(java.math.BigDecimal value);

	void setORDEMCARGA(java.math.BigDecimal value);

	void setSERIENOTA(String value);

	void setVLRINSS(java.math.BigDecimal value);

	void setVLRIRF(java.math.BigDecimal value);

	void setVLRISS(java.math.BigDecimal value);

	void setVLRMOEDA(java.math.BigDecimal value);
}
