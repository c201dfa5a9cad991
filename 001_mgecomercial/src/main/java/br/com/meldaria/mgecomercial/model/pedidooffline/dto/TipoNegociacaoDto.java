/*
 * Holds a payment type and its installments, filled through setters and appended parcelas, and
 * read back only through reflection, since no field has a getter. baseVencimento and subTipo are
 * limited to their enums' constants, while tipoTaxa and aplicacaoTaxa are plain Strings whose
 * values nothing here restricts or converts.
 */
package br.com.meldaria.mgecomercial.model.pedidooffline.dto;

import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.BaseVencimento;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.tiponegociacao.SubTipo;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** A payment type with its installments, as the app reads it. */
public class TipoNegociacaoDto {
	private BigDecimal codTipVenda;
	private Timestamp dhAlter;
	private String descrTipVenda;
	private boolean fixaVencimento;
	private BigDecimal taxa;
	private boolean truncVlrParcelas;
	private BigDecimal descontoMaximo;
	/**
	 * Under Gson's default handling these enums are written as their constant names, so renaming a
	 * BaseVencimento or SubTipo constant changes the value that is emitted.
	 */
	private BaseVencimento baseVencimento;
	private SubTipo subTipo;
	private String tipoTaxa;
	private String aplicacaoTaxa;
	/**
	 * Never null; addParcelas appends, so repeated calls accumulate installments in call order,
	 * and a null list throws NullPointerException.
	 */
	private List<TipoNegociacaoParcelaDto> parcelas = new ArrayList<TipoNegociacaoParcelaDto>();

	public void setCodTipVenda(BigDecimal codTipVenda) {
		this.codTipVenda = codTipVenda;
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public void setDescrTipVenda(String descrTipVenda) {
		this.descrTipVenda = descrTipVenda;
	}

	public void setFixaVencimento(boolean fixaVencimento) {
		this.fixaVencimento = fixaVencimento;
	}

	public void setTaxa(BigDecimal taxa) {
		this.taxa = taxa;
	}

	public void setTruncVlrParcelas(boolean truncVlrParcelas) {
		this.truncVlrParcelas = truncVlrParcelas;
	}

	public void setDescontoMaximo(BigDecimal descontoMaximo) {
		this.descontoMaximo = descontoMaximo;
	}

	public void setBaseVencimento(BaseVencimento baseVencimento) {
		this.baseVencimento = baseVencimento;
	}

	public void setSubTipo(SubTipo subTipo) {
		this.subTipo = subTipo;
	}

	public void setTipoTaxa(String tipoTaxa) {
		this.tipoTaxa = tipoTaxa;
	}

	public void setAplicacaoTaxa(String aplicacaoTaxa) {
		this.aplicacaoTaxa = aplicacaoTaxa;
	}

	public void addParcelas(List<TipoNegociacaoParcelaDto> parcelas) {
		this.parcelas.addAll(parcelas);
	}
}
