// Stands in for the platform's br.com.meldaria.modelcore.comercial.gol.AgendadorConsolidacaoGOL: the schedule of the margin consolidations.
package br.com.meldaria.modelcore.comercial.gol;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

public final class AgendadorConsolidacaoGOL {
	public static final Clock DEFAULT_CLOCK = Clock.systemDefaultZone();

	private AgendadorConsolidacaoGOL() {
	}

	/** The next of the two times of day (HH:mm, either may be empty) after the clock's now; a day later when neither is given. */
	public static Date getDataHoraProximaExecucao(String hora1, String hora2, Clock clock) {
		LocalDateTime agora = LocalDateTime.now(clock);
		LocalDateTime proxima = null;
		for (String hora : new String[] { hora1, hora2 }) {
			if (hora == null || hora.trim().isEmpty()) {
				continue;
			}
			LocalDateTime candidata = agora.toLocalDate().atTime(LocalTime.parse(hora.trim().length() == 4 ? "0" + hora.trim() : hora.trim()));
			if (!candidata.isAfter(agora)) {
				candidata = candidata.plusDays(1);
			}
			if (proxima == null || candidata.isBefore(proxima)) {
				proxima = candidata;
			}
		}
		if (proxima == null) {
			proxima = agora.plusDays(1);
		}
		return Date.from(proxima.atZone(clock.getZone()).toInstant());
	}
}
