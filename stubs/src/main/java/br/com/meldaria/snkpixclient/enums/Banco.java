// Stands in for the platform's br.com.meldaria.snkpixclient.enums.Banco: the banks that the PIX client serves.
package br.com.meldaria.snkpixclient.enums;

public enum Banco {
	BANCO_DO_BRASIL, ITAU
}
