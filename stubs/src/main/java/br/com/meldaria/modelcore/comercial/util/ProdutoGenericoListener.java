// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.ProdutoGenericoListener: the generic product rules (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

public class ProdutoGenericoListener {
}
