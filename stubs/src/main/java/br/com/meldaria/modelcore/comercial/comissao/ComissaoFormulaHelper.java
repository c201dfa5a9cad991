// Stands in for the platform's br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper: the commission engine (a plain stand-in: it calculates nothing).
package br.com.meldaria.modelcore.comercial.comissao;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ComissaoFormulaHelper {
	public enum TipoVendedor {
		VENDEDOR_NOTA, VENDEDOR_PARCEIRO, ASSESSOR_PARCEIRO, VENDEDOR_ITEM, EXECUTANTE_ITEM, VENDEDOR_LANCAMENTO_COMISSAO, VENDEDOR_CENTRO_RESULTADO
	}

	private Collection<TipoVendedor> tiposVendedores = new ArrayList<TipoVendedor>();
	private Timestamp dataInicial;
	private Timestamp dataFinal;
	private Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
	private String campoReferencia;
	private String tipoProduto;
	private final List<BigDecimal> formulasPremiacoes = new ArrayList<BigDecimal>();

	public void setTiposVendedores(Collection<TipoVendedor> tiposVendedores) {
		this.tiposVendedores = tiposVendedores;
	}

	public void setPeriodo(Timestamp dataInicial, Timestamp dataFinal) {
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
	}

	public void setNotas(Collection<BigDecimal> notas) {
		this.notas = notas;
	}

	public void setCampoReferencia(String campoReferencia) {
		this.campoReferencia = campoReferencia;
	}

	public void setTipoProduto(String tipoProduto) {
		this.tipoProduto = tipoProduto;
	}

	public void addAllFormulasPremiacoes(Collection<BigDecimal> codigos) {
		formulasPremiacoes.addAll(codigos);
	}

	public void calcularComissoes() throws Exception {
	}

	public void removeComissoesCalculadas() throws Exception {
	}

	public void zerarComissoesNaNota() throws Exception {
	}
}
