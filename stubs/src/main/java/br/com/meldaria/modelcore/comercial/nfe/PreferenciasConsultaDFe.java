// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.PreferenciasConsultaDFe: what a distribution query of fiscal documents asks for.
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;

public class PreferenciasConsultaDFe {
	private final Empresa empresa;
	private final String tipoConsulta;
	private BigDecimal nsuFaltante;

	public PreferenciasConsultaDFe(Empresa empresa, String tipoConsulta, int tipoBusca) {
		this.empresa = empresa;
		this.tipoConsulta = tipoConsulta;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public String getTipoConsulta() {
		return tipoConsulta;
	}

	public void setNsuFaltante(BigDecimal nsuFaltante) {
		this.nsuFaltante = nsuFaltante;
	}
}
