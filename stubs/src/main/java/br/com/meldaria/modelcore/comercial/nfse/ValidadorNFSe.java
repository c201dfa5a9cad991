// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfse.ValidadorNFSe: the engine's screening of service notes before they are sent (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfse;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValidadorNFSe {

	public void setLoteNFEs(Collection<br.com.meldaria.jape.vo.DynamicVO> notas) {
		this.lote = notas;
	}

	public void executaTriagem() throws Exception {
	}

	/** The engine's warnings by note: none. */
	public Map<String, String> gerarAvisos() {
		return new LinkedHashMap<String, String>();
	}

	private Collection<br.com.meldaria.jape.vo.DynamicVO> lote = new java.util.ArrayList<br.com.meldaria.jape.vo.DynamicVO>();

	/** The notes that passed the screening. */
	public Collection<br.com.meldaria.jape.vo.DynamicVO> getLote() {
		return lote;
	}
}
