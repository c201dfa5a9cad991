// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO: the typed value object of a partner (TGFPAR), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface ParceiroVO extends DynamicVO {
	String getATIVO();

	DynamicVO getBairro();

	String getCEP();

	String getCGC_CPF();

	java.math.BigDecimal getCODPARC();

	java.math.BigDecimal getCODPARCMATRIZ();

	DynamicVO getCidade();

	DynamicVO getEndereco();

	String getFAX();

	String getIDENTINSCESTAD();

	String getNOMEPARC();

	String getTELEFONE();

	void setCGC_CPF(String value);

	void setCODBAI(java.math.BigDecimal value);

	void setCODCID(java.math.BigDecimal value);

	void setCODEND(java.math.BigDecimal value);

	void setCODVEND(java.math.BigDecimal value);

	void setCOMPLEMENTO(String value);

	void setDTCAD(java.sql.Timestamp value);

	void setIDENTINSCESTAD(String value);

	void setNOMEPARC(String value);

	void setNUMEND(String value);

	void setRAMAL(java.math.BigDecimal value);

	void setRAZAOSOCIAL(String value);

	void setTELEFONE(String value);

	void setTIPPESSOA(String value);
}
