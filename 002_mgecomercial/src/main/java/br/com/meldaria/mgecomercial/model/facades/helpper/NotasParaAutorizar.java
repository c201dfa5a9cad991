/*
 * Holds a user code plus two collections of BigDecimal values, both starting empty, as protected
 * fields with no behaviour.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class NotasParaAutorizar {

	protected BigDecimal codUsuario;
	protected Collection<BigDecimal> notas = new ArrayList<>();
	protected Collection<BigDecimal> notasCompensar = new ArrayList<>();

}
