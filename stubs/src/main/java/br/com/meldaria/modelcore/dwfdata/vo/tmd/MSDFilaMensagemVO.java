// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO: the typed value object of a message of the e-mail queue (TMDFMG).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface MSDFilaMensagemVO extends DynamicVO {
	void setCODCON(BigDecimal value);

	void setCODMSG(BigDecimal value);

	void setEMAIL(String value);

	void setSTATUS(String value);

	void setTIPOENVIO(String value);

	void setMAXTENTENVIO(BigDecimal value);

	void setMENSAGEM(char[] value);

	void setASSUNTO(String value);

	void setMIMETYPE(String value);

	BigDecimal getCODFILA();
}
