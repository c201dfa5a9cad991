// Stands in for the platform's br.com.meldaria.util.troubleshooting.TSLevel: the level of a registered error.
package br.com.meldaria.util.troubleshooting;

public enum TSLevel {
	ERROR, WARN, INFO, DEBUG
}
