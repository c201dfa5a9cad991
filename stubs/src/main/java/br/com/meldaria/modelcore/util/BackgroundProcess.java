// Stands in for the platform's br.com.meldaria.modelcore.util.BackgroundProcess: the platform's queue of background processes (plain stand-in).
package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** No process runs in the background here: a process runs at once; the current one is an empty status that is never canceled. */
public class BackgroundProcess {
	private static final BackgroundProcess INSTANCE = new BackgroundProcess();

	public static class ProcessStatus {
		public final DefaultProcessInfo info;
		public String id;
		public String pkTela;

		public ProcessStatus() {
			this(new DefaultProcessInfo());
		}

		ProcessStatus(DefaultProcessInfo info) {
			this.info = info;
		}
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

	/** As the one below, for a process that no screen started. */
	public void addProcess(Runnable process, DefaultProcessInfo info, String type, String idProc) throws Exception {
		addProcess(process, info, type, idProc, null);
	}

	private final Map<String, ProcessStatus> running = new LinkedHashMap<String, ProcessStatus>();

	/** The processes that run now, by id. */
	public synchronized Map<String, ProcessStatus> getRunningInfo() {
		return new LinkedHashMap<String, ProcessStatus>(running);
	}

	/**
	 * A process started from a screen (pkTela) runs to its end at once, in the caller's thread and
	 * transaction; while it runs it is among the running ones. A failure is printed, as the
	 * platform's background thread would leave it, and does not reach the caller.
	 */
	public void addProcess(Runnable process, DefaultProcessInfo info, String type, String idProc, String pkTela) throws Exception {
		ProcessStatus status = new ProcessStatus(info);
		status.id = idProc;
		status.pkTela = pkTela;
		synchronized (this) {
			running.put(idProc, status);
		}
		try {
			process.run();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			synchronized (this) {
				running.remove(idProc);
			}
		}
	}
}
