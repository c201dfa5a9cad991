// Stands in for the platform's br.com.meldaria.modelcore.util.BackgroundProcess: the platform's queue of background processes (plain stand-in).
package br.com.meldaria.modelcore.util;

/** No process runs in the background here: the current one is an empty status that is never canceled. */
public class BackgroundProcess {
	private static final BackgroundProcess INSTANCE = new BackgroundProcess();

	public static class ProcessStatus {
		public final DefaultProcessInfo info = new DefaultProcessInfo();
	}

	public static BackgroundProcess getInstance() {
		return INSTANCE;
	}

	public ProcessStatus getCurrent() {
		return new ProcessStatus();
	}

	public boolean isCanceledProcess() throws Exception {
		return false;
	}

	public void setError(Throwable error) {
	}

	/** The platform's queue would run the process in the background: nothing is queued here. */
	public void addProcess(Runnable process, DefaultProcessInfo info, String type, String idProc) throws Exception {
	}
}
