// Stands in for the platform's br.com.meldaria.sps.enumeration.DocTaste: a document's flavour in the print service.
package br.com.meldaria.sps.enumeration;

public enum DocTaste {
	TEXT, JASPER
}
