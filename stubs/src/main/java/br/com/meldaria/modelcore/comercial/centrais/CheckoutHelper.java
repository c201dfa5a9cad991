// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper: the checkout engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

public class CheckoutHelper {
	/** The checkout's items as the note's "itens" element: none here. */
	public static org.jdom.Element buildItensCheckoutElement(java.math.BigDecimal p0) throws Exception {
		return new org.jdom.Element("itens");
	}

	public static java.util.Collection getItensCheckout(java.math.BigDecimal p0, java.math.BigDecimal p1, java.math.BigDecimal p2) throws Exception {
		return new java.util.ArrayList();
	}

	public static java.util.Collection getItensCheckout(java.math.BigDecimal p0, java.math.BigDecimal p1, String p2) throws Exception {
		return new java.util.ArrayList();
	}
}
