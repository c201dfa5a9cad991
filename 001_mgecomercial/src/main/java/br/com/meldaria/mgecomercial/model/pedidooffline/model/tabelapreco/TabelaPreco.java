package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A price table in force (its version NUTAB of table CODTAB) and the contexts in which it applies;
 * table 0 is the default one, which applies everywhere.
 */
public class TabelaPreco {
	private final BigDecimal nuTab;
	private final BigDecimal codTab;
	private List<ContextoTabelaPreco> contextos = new ArrayList<ContextoTabelaPreco>();

	public TabelaPreco(BigDecimal nuTab, BigDecimal codTab) {
		this.nuTab = nuTab;
		this.codTab = codTab;
	}

	public BigDecimal getNuTab() {
		return nuTab;
	}

	public BigDecimal getCodTab() {
		return codTab;
	}

	public boolean isTabelaPadrao() {
		// Throws NullPointerException when codTab is null. signum ignores scale, so 0.00 also
		// counts as the default table.
		return codTab.signum() == 0;
	}

	public void addContextos(List<ContextoTabelaPreco> contextos) {
		this.contextos.addAll(contextos);
	}

	/** The key under which a product's price tells where the table applies. */
	public String getReferenceKey() {
		return "contextos";
	}

	public List<ContextoTabelaPreco> getReferenceValue() {
		return contextos;
	}

	/** The same table with a list of contexts of its own. */
	@Override
	public TabelaPreco clone() {
		TabelaPreco clone = new TabelaPreco(nuTab, codTab);
		// A new list that holds the same context objects, so adding to one table's contexts leaves
		// the other's alone.
		clone.contextos.addAll(contextos);
		return clone;
	}
}
