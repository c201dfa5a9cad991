// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfse.ValidadorSubstituicaoNFSe: the engine's check that a service note may be replaced (plain stand-in: nothing is refused).
package br.com.meldaria.modelcore.comercial.nfse;

import java.math.BigDecimal;

public class ValidadorSubstituicaoNFSe {

	public void validarSubstituicao(BigDecimal nuNota) throws Exception {
	}
}
