// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo: a print job's description (plain stand-in).
package br.com.meldaria.modelcore.comercial.util.print.model;

public class PrintInfo {
	public Object setCopies(int p0) throws Exception {
		return null;
	}

	public void setDocument(byte[] p0) throws Exception {
	}

	public void setLocalPrinterName(String p0) throws Exception {
	}

	public void setJobDescription(String p0) throws Exception {
	}

	public void setUserId(java.math.BigDecimal p0) throws Exception {
	}

	public void setUserName(String p0) throws Exception {
	}

	public void setCodEmp(java.math.BigDecimal p0) throws Exception {
	}

	public void setDocTaste(br.com.meldaria.sps.enumeration.DocTaste taste) {
	}

	public void setDocType(br.com.meldaria.sps.enumeration.DocType type) {
	}

	public PrintInfo() {
	}

	/** A job: the document, its flavour and type, the printer, its description, copies, the user, and two more of the platform's options. */
	public PrintInfo(byte[] document, br.com.meldaria.sps.enumeration.DocTaste taste, br.com.meldaria.sps.enumeration.DocType type, String printer, String jobDescription, int copies,
			java.math.BigDecimal userId, String userName, Object option1, Object option2) {
	}
}
