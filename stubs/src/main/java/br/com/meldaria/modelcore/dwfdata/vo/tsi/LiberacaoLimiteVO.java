// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO: the typed value object of a release (approval) record (TSILIB), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface LiberacaoLimiteVO extends DynamicVO {
	BigDecimal getVLRLIBERADO();

	void setVLRLIBERADO(BigDecimal value);

	void setVLRATUAL(BigDecimal value);

	void setVLRTOTAL(BigDecimal value);

	void setDHLIB(java.sql.Timestamp value);

	void setNUCHAVE(BigDecimal value);

	java.sql.Timestamp getDHLIB();
}
