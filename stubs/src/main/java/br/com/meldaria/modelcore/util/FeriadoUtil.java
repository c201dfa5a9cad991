// Stands in for the platform's br.com.meldaria.modelcore.util.FeriadoUtil: working days between dates.
package br.com.meldaria.modelcore.util;

import java.sql.Timestamp;
import java.util.Calendar;

public final class FeriadoUtil {
	private FeriadoUtil() {
	}

	/** The days from inicio to fim, both counted, that fall from Monday to Friday. */
	public static int getDiasUteis(Timestamp inicio, Timestamp fim) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(inicio);
		Calendar end = Calendar.getInstance();
		end.setTime(fim);
		int dias = 0;
		while (!cal.after(end)) {
			int dia = cal.get(Calendar.DAY_OF_WEEK);
			if (dia != Calendar.SATURDAY && dia != Calendar.SUNDAY) {
				dias++;
			}
			cal.add(Calendar.DATE, 1);
		}
		return dias;
	}
}
