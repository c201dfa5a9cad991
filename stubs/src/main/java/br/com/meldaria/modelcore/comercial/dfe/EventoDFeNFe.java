// Stands in for the platform's br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe: a received NF-e document or event.
package br.com.meldaria.modelcore.comercial.dfe;

public class EventoDFeNFe extends EventoDFe {
}
