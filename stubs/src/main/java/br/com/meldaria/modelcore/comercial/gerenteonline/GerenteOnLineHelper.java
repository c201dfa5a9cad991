// Stands in for the platform's br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper: the manager's margin panel's shared lock and dates.
package br.com.meldaria.modelcore.comercial.gerenteonline;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class GerenteOnLineHelper {
	/** Guards the consolidated margins while they are replaced. */
	public static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	private GerenteOnLineHelper() {
	}

	/** The last millisecond of the date's day. */
	public static Timestamp getDayEnd(Timestamp time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return new Timestamp(cal.getTimeInMillis());
	}
}
