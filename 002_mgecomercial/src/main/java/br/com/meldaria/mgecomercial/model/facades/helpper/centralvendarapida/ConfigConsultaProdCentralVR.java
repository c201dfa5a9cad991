/*
 * Loads the Produto entity's transient and full field maps by name once, at construction, and
 * collects the names of fields actually put into a query so result rows can be read back in the
 * same order.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigConsultaProdCentralVR {

	private Map<String, EntityPropertyDescriptor> camposCalculados;
	private Map<String, EntityPropertyDescriptor> camposProduto;
	/**
	 * Filled by addCampoConsultado in call order; duplicates are kept and nothing here empties it.
	 */
	private List<String> camposConsultados = new ArrayList<String>();

	public ConfigConsultaProdCentralVR(EntityFacade dwfFacade) throws Exception {

		EntityDAO produtoDao = dwfFacade.getDAOInstance("Produto");

		camposCalculados = produtoDao.getSQLProvider().getTransientFieldsByName();
		camposProduto = produtoDao.getSQLProvider().getAllFieldsByName();
	}

	public Map<String, EntityPropertyDescriptor> getCamposCalculados() {
		return camposCalculados;
	}

	public Map<String, EntityPropertyDescriptor> getCamposProduto() {
		return camposProduto;
	}

	public void addCampoConsultado(String campo) {
		camposConsultados.add(campo);
	}

	public List<String> getCamposConsultados() {
		return camposConsultados;
	}
}
