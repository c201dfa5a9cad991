// Stands in for the platform's br.com.meldaria.modelcore.util.ReportManager: the reports registered in the platform (plain stand-in: a report is its number, filled by no template).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

public class ReportManager {
	private static final ReportManager INSTANCE = new ReportManager();

	public static ReportManager getInstance() {
		return INSTANCE;
	}

	public Report getReport(BigDecimal nuRfe, EntityFacade facade) throws ReportException {
		return new Report(nuRfe);
	}
}
