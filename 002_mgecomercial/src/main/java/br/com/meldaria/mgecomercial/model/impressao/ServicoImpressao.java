package br.com.meldaria.mgecomercial.model.impressao;

/**
 * The print service that hands jobs to the printers. The printer is a device: this plain
 * stand-in keeps no queue and prints nothing; a job handed to it is accepted.
 */
public class ServicoImpressao {
	private static final ServicoImpressao INSTANCE = new ServicoImpressao();

	public static ServicoImpressao getInstance() {
		return INSTANCE;
	}

	/**
	 * The job is never read, so any job, even null, returns without error.
	 */
	public void addPrinter(PrintJob.JobInfo job) {
	}
}
