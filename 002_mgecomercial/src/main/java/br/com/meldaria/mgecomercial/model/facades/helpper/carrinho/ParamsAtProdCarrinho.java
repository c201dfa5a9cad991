/*
 * Carries the product, note, partner and price parameters of a cart item update. It copies itself
 * field by field through reflection, so a caller can change the copy's lists, maps and XML element
 * without touching the source.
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

public class ParamsAtProdCarrinho implements Cloneable {

	//Atributos complementares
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

	//Preços
	public PrecoProduto preco;
	public Double precoUsado;
	public Double precoBase;
	public Double valorTotalProduto;
	public Double desconto;
	public boolean precoNull;
	public List<PrecoProduto> PRECOS;
	public Map<String, Double> PRECOS_AGRUPAR;

	public ParamsAtProdCarrinho buildClone() throws Exception {
		return (ParamsAtProdCarrinho) this.clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		try{
			ParamsAtProdCarrinho clone = new ParamsAtProdCarrinho();
			Class<?> clazz = this.getClass();
			Field[] fields = clazz.getDeclaredFields();
			Class<?> fieldClazz = null;

			for (Field field : fields){
				field.setAccessible(true);
				fieldClazz = field.getType();
				if(fieldClazz.isPrimitive() || field.get(this) != null){
					if(fieldClazz.isPrimitive()){
						field.set(clone, field.get(this));
					} else if (fieldClazz.isAssignableFrom(Element.class)){
						field.set(clone, ((Element)field.get(this)).clone());
					} else if(fieldClazz.isAssignableFrom(List.class)){
						List copy = new ArrayList();
						copy.addAll((List) field.get(this));
						field.set(clone, copy);
					} else if(fieldClazz.isAssignableFrom(Map.class)){
						Map copy = new HashMap();
						copy.putAll((Map) field.get(this));
						field.set(clone, copy);
					} else {
						field.set(clone, field.get(this));
					}
				}
			}

			return clone;
		} catch (Throwable e){
			throw (RuntimeException) SKError.registry(TSLevel.ERROR,"COM_E00670", new RuntimeException(e));
		}
	}
}
