/*
 * Holds a partner with its contacts; codParc is the only field with a getter, and the rest can be
 * read back only through reflection.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** A partner, as the app reads it. */
public class ParceiroDto {
	private BigDecimal codParc;
	private String nomeParc;
	private String razaoSocial;
	private BigDecimal codEmp;
	private String cgcCpf;
	private BigDecimal codReg;
	private BigDecimal codTipParc;
	private Timestamp dtAlter;
	/**
	 * Never null: it starts empty and addContatos appends the given list with addAll, so repeated
	 * calls accumulate contacts in call order and a null argument throws NullPointerException.
	 */
	private List<ParceiroContatoDto> contatos = new ArrayList<ParceiroContatoDto>();

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public void setNomeParc(String nomeParc) {
		this.nomeParc = nomeParc;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCgcCpf(String cgcCpf) {
		this.cgcCpf = cgcCpf;
	}

	public void setCodReg(BigDecimal codReg) {
		this.codReg = codReg;
	}

	public void setCodTipParc(BigDecimal codTipParc) {
		this.codTipParc = codTipParc;
	}

	public void setDtAlter(Timestamp dtAlter) {
		this.dtAlter = dtAlter;
	}

	public void addContatos(List<ParceiroContatoDto> contatos) {
		this.contatos.addAll(contatos);
	}
}
