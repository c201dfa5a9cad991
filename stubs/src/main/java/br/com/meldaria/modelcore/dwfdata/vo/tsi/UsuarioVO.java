// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO: the typed value object of a user (TSIUSU), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface UsuarioVO extends DynamicVO {
	BigDecimal getCODUSU();

	String getNOMEUSU();

	BigDecimal getCODEMP();

	BigDecimal getTOPBAIXADESPESA();

	BigDecimal getCODPARC();

	java.math.BigDecimal getCODGRUPO();

	java.sql.Timestamp getDTLIMACESSO();

	String getINTERNO();
}
