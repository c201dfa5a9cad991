// Stands in for the platform's br.com.meldaria.modelcore.comercial.TipoCancelamentoNFSe: the service invoice cancellation types.
package br.com.meldaria.modelcore.comercial;

public class TipoCancelamentoNFSe {
}
