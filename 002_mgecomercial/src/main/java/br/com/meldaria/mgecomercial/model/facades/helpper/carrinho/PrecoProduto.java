/*
 * Plain holder for one price option of a product: base, promotional and tax-inclusive values plus
 * the promotion's location; it has no behaviour.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

public class PrecoProduto {

	public String nome;
	public Integer nuTab;
	public String descricao;
	public Double precoBase;
	public Double valor;
	public Double valorPromocional;
	public Double valorIpi;
	public Double valorIcmsSt;
	public Double valorComImpostos;
	public String codLocalPromocao;
	public String descrLocalPromocao;
	public Boolean manterVlrUnitInformado;

}
