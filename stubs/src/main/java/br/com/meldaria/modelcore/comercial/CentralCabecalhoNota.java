// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralCabecalhoNota: the core's engine of a note's header (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

public class CentralCabecalhoNota {

	public static class CancelamentoNotaCtx {
		public CancelamentoNotaCtx(BigDecimal codUsu, String justificativa) {
		}

		public void setTipoCancelamentoNFSe(br.com.meldaria.modelcore.comercial.TipoCancelamentoNFSe p0) throws Exception {
		}

		public void setProtocoloPrefeitura(String p0) throws Exception {
		}

		public void setDtCancelamentoPrefeitura(java.sql.Timestamp p0) throws Exception {
		}

		public void addProtocoloCancelamento(java.math.BigDecimal p0, ProtocoloCancelamentoNfeAcimaTolerancia p1) throws Exception {
		}

		public void setGeraRecebimentoWMS(boolean p0) throws Exception {
		}

		public void setDocaRecebimentoWMS(java.math.BigDecimal p0) throws Exception {
		}

		public void setDtRecebimentoWMS(java.sql.Timestamp p0) throws Exception {
		}

		public void setDadosNfceBaixaCaixaFechado(DadosNfceBaixaCaixaFechado p0) throws Exception {
		}

		/**
		 * Always null in this stub, because none of the setters above keeps what it is given.
		 */
		public ResultadoCancelamentoNFe getResultadoCancelamentoNFe() throws Exception {
			return null;
		}
	}

	/**
	 * Null in this stub rather than an element: nothing is cancelled and no batch answer is built.
	 */
	public org.jdom.Element cancelarNotasBatch(Collection<BigDecimal> notas, CancelamentoNotaCtx ctx) throws Exception {
		return null;
	}

	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
	}

	/** The core would recompute the header for the new payment type: nothing here. */
	public void alteraTipoNegociacao(br.com.meldaria.jape.vo.DynamicVO newCabVO, br.com.meldaria.jape.vo.DynamicVO oldCabVO, boolean validar, boolean recalcular) throws Exception {
	}

	public void distribuirJuroDescAutomatico() throws Exception {
	}

	public static class ProtocoloCancelamentoNfeAcimaTolerancia {
		public void setNumeroProtocolo(String p0) throws Exception {
		}

		public void setDataHoraProtocolo(java.sql.Timestamp p0) throws Exception {
		}
	}

	/**
	 * Fixed false here, and getNotasRemessa below gives an empty list, so in this stub no note
	 * counts as a shipping package.
	 */
	public static boolean ehPacoteRemessa(java.math.BigDecimal p0) throws Exception {
		return false;
	}

	public java.util.Collection<java.math.BigDecimal> getNotasRemessa(java.math.BigDecimal p0) throws Exception {
		return new java.util.ArrayList();
	}

	public boolean validacaoMultiplasNotasDevolucaoWMS(java.util.Collection p0) throws Exception {
		return false;
	}

	public boolean validacaoMultiplasNfcesComBaixaCaixaFechado(java.util.Collection p0) throws Exception {
		return false;
	}

	public static class DadosNfceBaixaCaixaFechado {
		public void setNunota(java.math.BigDecimal p0) throws Exception {
		}

		public void setVlrFin(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodigoEmpresa(java.math.BigDecimal p0) throws Exception {
		}

		public void setNatureza(java.math.BigDecimal p0) throws Exception {
		}

		public void setCentroResultado(java.math.BigDecimal p0) throws Exception {
		}

		public void setProjeto(java.math.BigDecimal p0) throws Exception {
		}

		public void setParceiro(java.math.BigDecimal p0) throws Exception {
		}

		public void setTipoTitulo(java.math.BigDecimal p0) throws Exception {
		}

		public void setObservacao(String p0) throws Exception {
		}

		public void setTopDespesa(java.math.BigDecimal p0) throws Exception {
		}

		public void setCodLanc(java.math.BigDecimal p0) throws Exception {
		}

		public void setGerarFinanceiroPendente(boolean p0) throws Exception {
		}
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

	/** What the NF-e services answered to a cancellation. */
	public static class ResultadoCancelamentoNFe {
		public br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServNFe() {
			return null;
		}
	}

	/** The notes centre's check that the note may be cancelled: nothing is refused here. */
	public void validaCancelamentoNota(CancelamentoNotaCtx ctx, org.jdom.Element acompanhamentos, br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
	}

	/** The notes centre would finish cancelling the note: nothing is changed here. */
	public void concluirCancelamento(br.com.meldaria.jape.vo.DynamicVO cabVO, String motivo, java.sql.Timestamp dtCancelamento, String protocolo) throws Exception {
	}
}
