// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO: the typed value object of a note's header (TGFCAB), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface CabecalhoNotaVO extends DynamicVO {
	String getAPROVADO();

	java.math.BigDecimal getBASEICMS();

	java.math.BigDecimal getBASEICMSFRETE();

	java.math.BigDecimal getBASESUBSTIT();

	java.math.BigDecimal getCODCENCUS();

	java.math.BigDecimal getCODEMP();

	java.math.BigDecimal getCODEMPNEGOC();

	java.math.BigDecimal getCODFUNC();

	java.math.BigDecimal getCODMOEDA();

	java.math.BigDecimal getCODNAT();

	java.math.BigDecimal getCODPARC();

	java.math.BigDecimal getCODPARCTRANSP();

	java.math.BigDecimal getCODPROJ();

	java.math.BigDecimal getCODSITE();

	java.math.BigDecimal getCODTIPOPER();

	java.math.BigDecimal getCODTIPVENDA();

	java.math.BigDecimal getCODUSU();

	java.math.BigDecimal getCODVEND();

	DynamicVO getCentroResultado();

	java.sql.Timestamp getDHTIPOPER();

	java.sql.Timestamp getDHTIPVENDA();

	java.sql.Timestamp getDTENTSAI();

	java.sql.Timestamp getDTFATUR();

	java.sql.Timestamp getDTMOV();

	java.sql.Timestamp getDTNEG();

	DynamicVO getEmpresa();

	java.math.BigDecimal getHRMOV();

	java.math.BigDecimal getIPIEMB();

	String getIRFRETIDO();

	String getISSRETIDO();

	java.util.Collection getItemNota();

	String getNUMCONTRATO();

	java.math.BigDecimal getNUMNOTA();

	java.math.BigDecimal getNUNOTA();

	String getOBSERVACAO();

	java.math.BigDecimal getORDEMCARGA();

	String getPENDENTE();

	DynamicVO getParceiro();

	String getSERIENOTA();

	String getSTATUSNOTA();

	String getTIPFRETE();

	String getTIPIPIEMB();

	String getTIPMOV();

	DynamicVO getTipoNegociacao();

	DynamicVO getTipoOperacao();

	DynamicVO getTransportadora();

	DynamicVO getUsuario();

	java.math.BigDecimal getVLRDESCSERV();

	java.math.BigDecimal getVLRDESCTOT();

	java.math.BigDecimal getVLRDESTAQUE();

	java.math.BigDecimal getVLREMB();

	java.math.BigDecimal getVLRFRETE();

	java.math.BigDecimal getVLRICMS();

	java.math.BigDecimal getVLRINSS();

	java.math.BigDecimal getVLRIPI();

	java.math.BigDecimal getVLRIRF();

	java.math.BigDecimal getVLRISS();

	java.math.BigDecimal getVLRJURO();

	java.math.BigDecimal getVLRMOEDA();

	java.math.BigDecimal getVLRNOTA();

	java.math.BigDecimal getVLROUTROS();

	java.math.BigDecimal getVLRSEG();

	java.math.BigDecimal getVLRSUBST();

	java.math.BigDecimal getVLRVENDOR();

	DynamicVO getVendedor();

	void setAPROVADO(String value);

	void setBASEICMS(java.math.BigDecimal value);

	void setBASEIPI(java.math.BigDecimal value);

	void setBASESUBSTIT(java.math.BigDecimal value);

	void setBASESUBSTSEMRED(java.math.BigDecimal value);

	void setCODCENCUS(java.math.BigDecimal value);

	void setCODEMP(java.math.BigDecimal value);

	void setCODFUNC(java.math.BigDecimal value);

	void setCODNAT(java.math.BigDecimal value);

	void setCODOBSPADRAO(java.math.BigDecimal value);

	void setCODPARC(java.math.BigDecimal value);

	void setCODTIPOPER(java.math.BigDecimal value);

	void setCODTIPVENDA(java.math.BigDecimal value);

	void setCODUSU(java.math.BigDecimal value);

	void setCODVEND(java.math.BigDecimal value);

	void setDHTIPVENDA(java.sql.Timestamp value);

	void setDTALTER(java.sql.Timestamp value);

	void setDTENTSAI(java.sql.Timestamp value);

	void setDTMOV(java.sql.Timestamp value);

	void setDTNEG(java.sql.Timestamp value);

	void setHRMOV(java.math.BigDecimal value);

	void setNUMNOTA(java.math.BigDecimal value);

	void setNUNOTA(java.math.BigDecimal value);

	void setOBSERVACAO(String value);

	void setPERCDESC(java.math.BigDecimal value);

	void setRATEADO(String value);

	void setSERIENOTA(String value);

	void setSTATUSNOTA(String value);

	void setTOTALCUSTOPROD(java.math.BigDecimal value);

	void setTOTALCUSTOSERV(java.math.BigDecimal value);

	void setVLRDESCTOT(java.math.BigDecimal value);

	void setVLRDESCTOTITEM(java.math.BigDecimal value);

	void setVLRICMS(java.math.BigDecimal value);

	void setVLRIPI(java.math.BigDecimal value);

	void setVLRNOTA(java.math.BigDecimal value);

	void setVLRREPREDTOT(java.math.BigDecimal value);

	void setVLRSUBST(java.math.BigDecimal value);

	void setDHTIPOPER(java.sql.Timestamp value);

	void setTIPMOV(String value);
}
