/*
 * Carries the parameters for updating a product in the cart as public fields and makes copies of
 * them. clone walks the declared fields by reflection and fills a new instance one field at a
 * time. The XML Element is deep-cloned, List and Map fields are copied into fresh ArrayList and
 * HashMap containers, and every other reference is shared between source and copy.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ParamsAtProdCarrinho implements Cloneable{

	public Integer CODPROD;
	public Integer NUNOTA;
	public Integer NUTAB;
	public Integer CODPARC;
	public Integer CODEMP;
	public Integer CODVEND;
	public String CODLOCAL;
	public String DESCRLOCAL;
	public String CONTROLE;
	public String CODVOL;
	public Double PERCDESC;
	public Integer nuNota;
	public boolean histConsumo;
	public boolean precoPainelPersonalizado;
	public boolean apenasAtualizarProduto;
	public boolean editandoPelaGrade;
	public boolean incluindoTGFCAC;
	public boolean inserindo;
	public boolean inclusaoModeloGradeProduto;
	public Double qtdProduto;
	public Element produto;
	public Double qtdProd;
	public Double QTDPRODS;
	public PrecoProduto preco;
	public Double precoUsado;
	public Double precoBase;
	public Double valorTotalProduto;
	public Double desconto;
	public boolean precoNull;
	public Integer precoDaVenda;
	public List<PrecoProduto> PRECOS;
	public Map<String, Double> PRECOS_AGRUPAR;

	/**
	 * Same copy as clone but typed; the cast holds because clone always builds a
	 * ParamsAtProdCarrinho.
	 */
	public ParamsAtProdCarrinho buildClone() throws Exception{
		return (ParamsAtProdCarrinho) this.clone();
	}
	
	public Object clone() throws CloneNotSupportedException {
		try {
			ParamsAtProdCarrinho clone = new ParamsAtProdCarrinho();
			Class<?> clazz = this.getClass();
			Field[] fields = clazz.getDeclaredFields();
			Class<?> fieldClazz = null;
			
			List copy;
			Map copy2;
			for(Field field : fields) {
				field.setAccessible(true);
				fieldClazz = field.getType();
				// Null references are skipped, so the clone keeps its default null there;
				// primitives are always copied.
				if(fieldClazz.isPrimitive() || field.get(this) != null) {
					if(fieldClazz.isPrimitive()) {
						field.set(clone, field.get(this));
					} else if(fieldClazz.isAssignableFrom(Element.class)) {
						// Deep copy of the product element, so edits to the clone's XML do not
						// reach the source.
						field.set(clone, ((Element)field.get(this)).clone());
					} else if(fieldClazz.isAssignableFrom(List.class)) {
						// Shallow copy: the new list is independent, but its PrecoProduto entries
						// are the same objects, as are the values in the Map copy below.
						copy = new ArrayList();
						copy.addAll((List)field.get(this));
						field.set(clone, copy);
					} else if(fieldClazz.isAssignableFrom(Map.class)) {
						copy2 = new HashMap();
						copy2.putAll((Map)field.get(this));
						field.set(clone, copy2);
					} else {
						field.set(clone, field.get(this));
					}
				}
			}
			return clone;
		} catch (Throwable e) {
			// Any failure, reflective or from the Element clone, is wrapped in a RuntimeException
			// and registered under an error code before being thrown.
			throw (RuntimeException)SKError.registry(TSLevel.ERROR, "COM_E00670", new RuntimeException(e));
		}
	}
}
