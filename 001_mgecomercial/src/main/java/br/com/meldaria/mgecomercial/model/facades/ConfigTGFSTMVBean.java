/*
 * Plain mutable holder for one configuration record: a unique number, a change timestamp, a user
 * code and several flag or list values kept as strings.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ConfigTGFSTMVBean {

	private BigDecimal nroUnico;
	private Timestamp dhAlter;
	private String ativo;
	private String execAut;
	private String lisProdExc;
	private String substCompVend;
	private String substVenda;
	private String substCompra;
	private BigDecimal codUsuario;

	/**
	 * Every field starts null; values are filled one at a time through the setters, which store
	 * them exactly as given, with no checks, conversion or links between fields.
	 */
	public ConfigTGFSTMVBean() {
	}

	public BigDecimal getNroUnico() {
		return nroUnico;
	}

	public void setNroUnico(BigDecimal nroUnico) {
		this.nroUnico = nroUnico;
	}

	public Timestamp getDhAlter() {
		return dhAlter;
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public String getAtivo() {
		return ativo;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public String getExecAut() {
		return execAut;
	}

	public void setExecAut(String execAut) {
		this.execAut = execAut;
	}

	public String getLisProdExc() {
		return lisProdExc;
	}

	public void setLisProdExc(String lisProdExc) {
		this.lisProdExc = lisProdExc;
	}

	public String getSubstCompVend() {
		return substCompVend;
	}

	public void setSubstCompVend(String substCompVend) {
		this.substCompVend = substCompVend;
	}

	public String getSubstVenda() {
		return substVenda;
	}

	public void setSubstVenda(String substVenda) {
		this.substVenda = substVenda;
	}

	public String getSubstCompra() {
		return substCompra;
	}

	public void setSubstCompra(String substCompra) {
		this.substCompra = substCompra;
	}

	public BigDecimal getCodUsuario() {
		return codUsuario;
	}

	public void setCodUsuario(BigDecimal codUsuario) {
		this.codUsuario = codUsuario;
	}

}
