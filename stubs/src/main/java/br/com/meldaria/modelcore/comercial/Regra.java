// Stands in for the platform's br.com.meldaria.modelcore.comercial.Regra: a rule that the rule bus runs.
package br.com.meldaria.modelcore.comercial;

public interface Regra {
}
