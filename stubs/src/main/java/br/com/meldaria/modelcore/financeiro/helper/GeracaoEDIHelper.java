// Stands in for the platform's br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper: the engine of the EDI file layouts (plain stand-in).
package br.com.meldaria.modelcore.financeiro.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeracaoEDIHelper {

	/** A parameter that a layout's queries ask for. */
	public static class ParametrosEDI {
		private String nome;
		private String descricao;
		private String tipo;

		public String getNome() {
			return nome;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getTipo() {
			return tipo;
		}
	}

	/** The parameters of the layout's queries by layout: the engine's layouts are not here, so none. */
	public Map<BigDecimal, Collection<ParametrosEDI>> getParametrosVariaveis(BigDecimal codLayout) throws Exception {
		return new LinkedHashMap<BigDecimal, Collection<ParametrosEDI>>();
	}

	/** The columns of the layout's batch query: none. */
	public List<String> getColunasQueryLote(BigDecimal codLayout) throws Exception {
		return new ArrayList<String>();
	}
}
