// Stands in for the platform's br.com.meldaria.modelcore.facades.TokenProdutoVRScheduledAction: the job that indexes the quick sale's product terms (plain stand-in).
package br.com.meldaria.modelcore.facades;

import java.sql.Timestamp;

public class TokenProdutoVRScheduledAction {

	/** The job's last run, which the job would read back: nothing kept here. */
	public static void setUltimaExecucao(Timestamp ultimaExecucao) throws Exception {
	}
}
