// Stands in for the platform's br.com.meldaria.snkpixclient.enums.StatusCobranca: the status of a PIX charge.
package br.com.meldaria.snkpixclient.enums;

public enum StatusCobranca {
	ATIVA, CONCLUIDA
}
