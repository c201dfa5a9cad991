// Stands in for the platform's br.com.meldaria.modelcore.dynaform.PrecoMedioProdutoEmpresaDynaformHelper: the core's generation of average prices per product and company (plain stand-in).
package br.com.meldaria.modelcore.dynaform;

import java.sql.Timestamp;

public class PrecoMedioProdutoEmpresaDynaformHelper {

	/** The core's own generation: not run here. */
	public void geracaoDados(Timestamp dtInicio, Timestamp dtFim) throws Exception {
	}
}
