// Stands in for the platform's br.com.meldaria.modelcore.comercial.ChaveMDFe: the access key of an MDF-e, which the fiscal engine composes (plain stand-in: no key is composed).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ChaveMDFe {
	private final BigDecimal numeroMDFE;
	private final String tipoEmissao;

	private ChaveMDFe(BigDecimal numeroMDFE, String tipoEmissao) {
		this.numeroMDFE = numeroMDFE;
		this.tipoEmissao = tipoEmissao;
	}

	/** The engine would compose the key of the trip's issuer; here the key keeps the number and emission type it was given, and no key text. */
	public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmissao, BigDecimal numeroMDFE, String tipoEmissao) {
		return new ChaveMDFe(numeroMDFE, tipoEmissao);
	}

	public String getChave() {
		return null;
	}

	public BigDecimal getnumeroMDFE() {
		return numeroMDFE;
	}

	public BigDecimal getNumeroAleatorio() {
		return null;
	}

	public String getTipoEmissao() {
		return tipoEmissao;
	}
}
