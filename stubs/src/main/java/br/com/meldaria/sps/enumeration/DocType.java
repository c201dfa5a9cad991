// Stands in for the platform's br.com.meldaria.sps.enumeration.DocType: a document's type in the print service.
package br.com.meldaria.sps.enumeration;

public enum DocType {
	OUTRO, RELATORIO, NOTA
}
