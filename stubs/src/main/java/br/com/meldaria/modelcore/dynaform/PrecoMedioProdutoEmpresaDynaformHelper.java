// Stands in for the platform's br.com.meldaria.modelcore.dynaform.PrecoMedioProdutoEmpresaDynaformHelper: generates the average prices by product and company for a period (plain stand-in: generates nothing).
package br.com.meldaria.modelcore.dynaform;

import java.sql.Timestamp;

public class PrecoMedioProdutoEmpresaDynaformHelper {
	/** The platform's generation process: nothing is generated here. */
	public void geracaoDados(Timestamp dataInicio, Timestamp dataFim) throws Exception {
	}
}
