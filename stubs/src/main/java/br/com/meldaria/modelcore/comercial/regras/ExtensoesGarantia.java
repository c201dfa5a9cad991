// Stands in for the platform's br.com.meldaria.modelcore.comercial.regras.ExtensoesGarantia: the warranty extensions' rule; here only the place of its query queGarantia.sql.
package br.com.meldaria.modelcore.comercial.regras;

public class ExtensoesGarantia {
}
