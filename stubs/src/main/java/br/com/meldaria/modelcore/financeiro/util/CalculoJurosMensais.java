// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais: the monthly interest and fine engine of titles in a currency (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/** No monthly interest or fine is computed or recorded. */
public class CalculoJurosMensais {
	private final ParametrosJurosMensais parametros;

	public CalculoJurosMensais(ParametrosJurosMensais parametros) {
		this.parametros = parametros;
	}

	public ParametrosJurosMensais getParametros() {
		return parametros;
	}

	public void incluirJurosMultasMensais() throws Exception {
	}

	public void setVlr(double vlr) {
	}

	public void eliminarNaoCtbz(BigDecimal nuFin, Timestamp dtBaixa) throws Exception {
	}

	public void checarDataPosterior(BigDecimal nuFin, Timestamp dtBaixa) throws Exception {
	}

	public void calcularMensal(DynamicVO finVO, Timestamp dtBaixa, boolean receita) throws Exception {
	}

	public double getVlrMulta() {
		return 0d;
	}

	public double getVlrJuro() {
		return 0d;
	}

	public void dividir(BigDecimal nuFin, BigDecimal novoNuFin, double vlrJuro, double vlrJuroOrig, double vlrMultaOrig) throws Exception {
	}
}
