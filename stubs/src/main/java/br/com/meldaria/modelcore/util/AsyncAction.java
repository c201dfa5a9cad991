// Stands in for the platform's br.com.meldaria.modelcore.util.AsyncAction: work handed to the platform to run apart from the caller.
package br.com.meldaria.modelcore.util;

/** Here a task runs as soon as it is added, in the caller's thread; its failure is printed. */
public class AsyncAction {

	public static class AsyncTask {
		private final String name;
		private Runnable taskBody;

		public AsyncTask(String name, boolean exclusive, boolean persistent) {
			this.name = name;
		}

		public void setTaskBody(Runnable taskBody) {
			this.taskBody = taskBody;
		}
	}

	public static void addTask(AsyncTask task) {
		try {
			if (task.taskBody != null) {
				task.taskBody.run();
			}
		} catch (RuntimeException e) {
			System.err.println("[" + task.name + "] " + e);
		}
	}
}
