/*
 * Gathers one product with its pricing limits, stocks and alternative units: scalar fields arrive
 * through setters, and three lists grow by appending. codProd is the only readable field; the
 * others can be read back only through reflection, so renaming a field changes what a
 * field-name-based serializer such as Gson emits for it.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A product with its prices, stocks and units, as the app reads it. */
public class ProdutoDto {
	private BigDecimal codProd;
	private String descrProd;
	private String referencia;
	private String ncm;
	private BigDecimal agrupMin;
	private String marca;
	private String codVol;
	private String tipLancNota;
	private BigDecimal acresMax;
	private BigDecimal descMaxFlex;
	private String local;
	private String titContest;
	private String lisContest;
	private String tipContest;
	private BigDecimal decQtd;
	private BigDecimal descMax;
	/**
	 * A single price kept beside the per-context list; the two are set separately and nothing here
	 * keeps them consistent.
	 */
	private BigDecimal preco;
	/**
	 * Each price is a loose map rather than a typed object, so its keys and value types are
	 * whatever the caller puts in; nothing here checks them.
	 */
	private List<Map<String, Object>> precosPorContexto = new ArrayList<Map<String, Object>>();
	/**
	 * The three lists start empty and never become null; each add method appends with addAll, so
	 * calling it twice with the same rows duplicates them, and a null list throws
	 * NullPointerException.
	 */
	private List<ProdutoEstoqueDto> estoques = new ArrayList<ProdutoEstoqueDto>();
	private List<ProdutoVolumeAlternativoDto> volumesAlternativo = new ArrayList<ProdutoVolumeAlternativoDto>();

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public void setDescrProd(String descrProd) {
		this.descrProd = descrProd;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public void setAgrupMin(BigDecimal agrupMin) {
		this.agrupMin = agrupMin;
	}

	public void setMarca(String marca) {
		this.marca = marca;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public void setTipLancNota(String tipLancNota) {
		this.tipLancNota = tipLancNota;
	}

	public void setAcresMax(BigDecimal acresMax) {
		this.acresMax = acresMax;
	}

	public void setDescMaxFlex(BigDecimal descMaxFlex) {
		this.descMaxFlex = descMaxFlex;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public void setTitContest(String titContest) {
		this.titContest = titContest;
	}

	public void setLisContest(String lisContest) {
		this.lisContest = lisContest;
	}

	public void setTipContest(String tipContest) {
		this.tipContest = tipContest;
	}

	public void setDecQtd(BigDecimal decQtd) {
		this.decQtd = decQtd;
	}

	public void setDescMax(BigDecimal descMax) {
		this.descMax = descMax;
	}

	public void setPreco(BigDecimal preco) {
		this.preco = preco;
	}

	public void addPrecosPorContexto(List<Map<String, Object>> precosPorContexto) {
		this.precosPorContexto.addAll(precosPorContexto);
	}

	public void addEstoques(List<ProdutoEstoqueDto> estoques) {
		this.estoques.addAll(estoques);
	}

	public void addVolumesAlternativo(List<ProdutoVolumeAlternativoDto> volumesAlternativo) {
		this.volumesAlternativo.addAll(volumesAlternativo);
	}
}
