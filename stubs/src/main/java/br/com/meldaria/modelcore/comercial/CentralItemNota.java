// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralItemNota: the core's engine of a note's items; here only its parameters holder.
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public class CentralItemNota {

	/** What initializes a product on an item: the product, unit, location, control and the note's item. */
	public static class ParamsInicializacaoProduto {
		public BigDecimal codProd;
		public String codVol;
		public BigDecimal codLocal;
		public String controle;
		public BigDecimal nuNota;
		public BigDecimal seqNota;
		public boolean zerarDesconto;
	}
}
