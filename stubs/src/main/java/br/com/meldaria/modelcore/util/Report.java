// Stands in for the platform's br.com.meldaria.modelcore.util.Report: a registered report (plain stand-in: the report engine is not rebuilt; the filled report has no page).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;

public class Report {
	private final BigDecimal nuRfe;

	public Report(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	/** The platform fills the report's template with the data; here an empty print named after the report. */
	public JasperPrint buildJasperPrint(Map<String, Object> parameters, JRDataSource dataSource, Connection conn) throws Exception {
		JasperPrint print = new JasperPrint();
		print.setName("Relatorio " + nuRfe);
		return print;
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	/** The report filled from the connection's data: see buildJasperPrint above. */
	public JasperPrint buildJasperPrint(Map<String, Object> parameters, Connection conn) throws Exception {
		return buildJasperPrint(parameters, null, conn);
	}
}
