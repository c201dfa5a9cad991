// Stands in for the platform's com.meldaria.util.JasperReportsUtils: compiling a report design (working, through JasperReports).
package com.meldaria.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JasperReportsUtils {
	public static JasperReport compileReport(JasperDesign design) throws JRException {
		return JasperCompileManager.compileReport(design);
	}
}
