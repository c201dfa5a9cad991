// Stands in for the platform's br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe: a received CT-e document or event.
package br.com.meldaria.modelcore.comercial.dfe;

public class EventoDFeCTe extends EventoDFe {
}
