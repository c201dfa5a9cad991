// Stands in for the platform's br.com.meldaria.modelcore.data.vo.CampoVO: the typed value object of a field of the data dictionary (entity dd.Campo).
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface CampoVO extends DynamicVO {
	BigDecimal getNumero();

	String getNome();
}
