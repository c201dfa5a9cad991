/*
 * Package-private mutable holder for one order, whose fields are read and written directly.
 * hasErro and ignored start false, and both message buffers and the item collection start empty
 * rather than null.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

class Pedido {

	public DynamicVO pedidoModeloVO;

	Timestamp dtNeg;

	BigDecimal codTpd;

	StringBuffer msg = new StringBuffer();

	StringBuffer msgErroInterno = new StringBuffer();

	BigDecimal nuNota;

	Boolean hasErro = false;

	Boolean ignored = false;

	String tipo;

	Collection<ItemPedido> itens = new ArrayList<ItemPedido>();

}
