// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper: the invoiced items engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

public class ItemFaturadoHelper {
	public static boolean podeAlterarPedidoProvisionado(java.math.BigDecimal p0) throws Exception {
		return false;
	}
}
