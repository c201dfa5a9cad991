// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.InfoEventoPrestServDesacordo: the data of a CT-e's "service in disagreement" event.
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;

public class InfoEventoPrestServDesacordo {
	private BigDecimal codEmp;
	private String chaveCTe;
	private BigDecimal sequencia;
	private String observacao;
	private BigDecimal codUsu;

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setChaveCTe(String chaveCTe) {
		this.chaveCTe = chaveCTe;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
}
