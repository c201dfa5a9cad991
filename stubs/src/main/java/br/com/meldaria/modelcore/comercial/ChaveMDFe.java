// Stands in for the platform's br.com.meldaria.modelcore.comercial.ChaveMDFe: the access key of an MDF-e, which the fiscal engine composes (plain stand-in: the key is the issuing company, the number and the emission type).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ChaveMDFe {
	private final String chave;
	private final BigDecimal numeroMDFE;
	private final String tipoEmissao;

	private ChaveMDFe(String chave, BigDecimal numeroMDFE, String tipoEmissao) {
		this.chave = chave;
		this.numeroMDFE = numeroMDFE;
		this.tipoEmissao = tipoEmissao;
	}

	/** The engine would compose the key of the trip's issuer; here its text is the trip's company, the number and the emission type, so each document has its own. */
	public static ChaveMDFe montachaveMDFe(DynamicVO viagemVO, Timestamp dhEmissao, BigDecimal numeroMDFE, String tipoEmissao) {
		// Not the 44-digit access key of the MDF-e standard; dhEmissao goes unused here.
		return new ChaveMDFe(viagemVO.asBigDecimal("CODEMP") + "-" + numeroMDFE + "-" + tipoEmissao, numeroMDFE, tipoEmissao);
	}

	public String getChave() {
		return chave;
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
