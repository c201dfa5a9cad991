// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralCabecalhoNota: the core's engine of a note's header (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

public class CentralCabecalhoNota {

	public static class CancelamentoNotaCtx {
		public CancelamentoNotaCtx(BigDecimal codUsu, String justificativa) {
		}
	}

	public void cancelarNotasBatch(Collection<BigDecimal> notas, CancelamentoNotaCtx ctx) throws Exception {
	}

	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
	}

	/** The core would recompute the header for the new payment type: nothing here. */
	public void alteraTipoNegociacao(br.com.meldaria.jape.vo.DynamicVO newCabVO, br.com.meldaria.jape.vo.DynamicVO oldCabVO, boolean validar, boolean recalcular) throws Exception {
	}

	public void distribuirJuroDescAutomatico() throws Exception {
	}

	public static class ProtocoloCancelamentoNfeAcimaTolerancia {
	}

	public static boolean ehPacoteRemessa(java.math.BigDecimal p0) throws Exception {
		return false;
	}

	public Object getNotasRemessa(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public boolean validacaoMultiplasNotasDevolucaoWMS(java.util.Collection p0) throws Exception {
		return false;
	}

	public boolean validacaoMultiplasNfcesComBaixaCaixaFechado(java.util.Collection p0) throws Exception {
		return false;
	}

	public static class DadosNfceBaixaCaixaFechado {
	}

	public void distribuirDescontoMaximo(boolean p0) throws Exception {
	}

	public void distribuiJuroDescontoEntreOsProdutos() throws Exception {
	}

	public boolean processaRateio() throws Exception {
		return false;
	}

	public void criarRateioParaNota() throws Exception {
	}
}
