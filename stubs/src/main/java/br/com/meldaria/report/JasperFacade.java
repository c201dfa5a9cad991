// Stands in for the platform's br.com.meldaria.report.JasperFacade: fills a JasperReports report (compiled from its .jrxml) and exports it as PDF.
package br.com.meldaria.report;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class JasperFacade {
	private URL mainReportUrl;
	private JasperReport report;

	/** basePath: where the report's resources lie; unused here, the report is read from its URL. */
	public JasperFacade(String basePath, Object options) {
	}

	public void setMainReportUrl(URL url) {
		this.mainReportUrl = url;
		this.report = null;
	}

	public void setMainReportFile(File file) {
	}

	/** The report filled with the parameters and the data source's rows, as PDF bytes. */
	public byte[] buildPdf(Map<String, Object> parametros, Object conexao, JRDataSource dataSource) throws Exception {
		if (report == null) {
			try (InputStream in = mainReportUrl.openStream()) {
				report = JasperCompileManager.compileReport(in);
			}
		}
		JasperPrint print = JasperFillManager.fillReport(report, new HashMap<String, Object>(parametros), dataSource);
		return JasperExportManager.exportReportToPdf(print);
	}
}
