/*
 * Plain holder of package-private fields with no accessors or logic.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.math.BigDecimal;

class ItemPedido {
	BigDecimal codProd;
	String referencia;
	BigDecimal qtdNeg;
	String obs;
	String instrucao;
}
