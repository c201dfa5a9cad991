/*
 * Carries one offline-order configuration: its identity, company, flags, three filter expressions
 * and its model orders. Most fields have only setters, so their values leave this class through
 * reflection alone. A field-name-based serializer such as the Gson tree that
 * PedidoOfflineUtils.toJsonObject builds would emit each field under its own name, nulls included,
 * so renaming a field renames that member.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A configuration of the offline orders (ConfiguracaoPedidoOffline), as the app reads it. */
public class ConfigDto {
	private BigDecimal codConfig;
	private String descrConfig;
	private BigDecimal codEmp;
	private boolean padrao;
	private boolean capturaGeo;
	private boolean fotoProduto;
	/**
	 * The three expression fields are the only ones with getters, so other code can read them
	 * directly; nothing here checks their content.
	 */
	private String parceiroExp;
	private String produtoExp;
	private String tipoNegociacaoExp;
	private boolean usaTabelaPrecoPorEmpresa;
	/**
	 * Left unset it stays 0, as the booleans stay false.
	 */
	private int tipoTabelaPreco;
	/**
	 * Starts empty and is never null. addPedidosModelo appends, so a second call with the same
	 * list doubles its entries, and a null argument makes addAll throw NullPointerException.
	 */
	private List<PedidoModeloDto> pedidosModelo = new ArrayList<PedidoModeloDto>();

	public void setCodConfig(BigDecimal codConfig) {
		this.codConfig = codConfig;
	}

	public void setDescrConfig(String descrConfig) {
		this.descrConfig = descrConfig;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setPadrao(boolean padrao) {
		this.padrao = padrao;
	}

	public void setCapturaGeo(boolean capturaGeo) {
		this.capturaGeo = capturaGeo;
	}

	public void setFotoProduto(boolean fotoProduto) {
		this.fotoProduto = fotoProduto;
	}

	public String getParceiroExp() {
		return parceiroExp;
	}

	public void setParceiroExp(String parceiroExp) {
		this.parceiroExp = parceiroExp;
	}

	public String getProdutoExp() {
		return produtoExp;
	}

	public void setProdutoExp(String produtoExp) {
		this.produtoExp = produtoExp;
	}

	public String getTipoNegociacaoExp() {
		return tipoNegociacaoExp;
	}

	public void setTipoNegociacaoExp(String tipoNegociacaoExp) {
		this.tipoNegociacaoExp = tipoNegociacaoExp;
	}

	public void setUsaTabelaPrecoPorEmpresa(boolean usaTabelaPrecoPorEmpresa) {
		this.usaTabelaPrecoPorEmpresa = usaTabelaPrecoPorEmpresa;
	}

	public void setTipoTabelaPreco(int tipoTabelaPreco) {
		this.tipoTabelaPreco = tipoTabelaPreco;
	}

	public void addPedidosModelo(List<PedidoModeloDto> pedidosModelo) {
		this.pedidosModelo.addAll(pedidosModelo);
	}
}
