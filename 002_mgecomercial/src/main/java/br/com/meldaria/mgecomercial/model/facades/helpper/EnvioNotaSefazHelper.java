/*
 * Runs NF-e and CT-e tasks for SEFAZ. It fetches authorization results, generates send batches,
 * cancels notes within a day limit, voids the numbers of pending notes and writes run logs to
 * HistoricoEnvioNotaSefaz. Each public method keeps its work inside a note session from
 * CentralNotasUtil or a JapeSession, and releases it in finally blocks. Voiding reads and sorts
 * the notes' numbering, sends one inutilizarNumeracaoNFe request per note, then clears STATUSNFE
 * and deletes each accepted note. Notes answered with the already-used code go to
 * buscarAutorizacaoNotas once the transaction has ended. verificarNotaNaoExistenteSEFAZ feeds
 * inutilizarNotas with the notes that SEFAZ reports as unknown.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class EnvioNotaSefazHelper {

	/**
	 * Codes that callers pass as tipoExecServico to gravarLog, which stores them as TIPOSERVEXEC.
	 * BUSCAR_CONTINGENCIA shares the value 1 with BUSCAR_AUTORIZACAO, so the log cannot tell those
	 * two apart.
	 */
	public static final int BUSCAR_AUTORIZACAO = 1;
	public static final int GERAR_LOTE = 2;
	public static final int INUTILIZAR_NUMERACAO = 3;
	public static final int CANCELAMENTO = 4;
	public static final int ALTEROU_STATUS = 5;
	public static final int NOTA_FORA_TOLERANCIA = 6;
	public static final int NAO_CONSEGUIU_CANCELAR = 7;
	public static final int BUSCAR_CONTINGENCIA = 1;

	public static final String SERVICO_EXECUTADO_COM_SUCESSO = "Servi\u00e7o executado com sucesso.";

	/**
	 * Status codes compared with getcStatusInutilizacao after each voiding request. The one kept
	 * as a String is compared instead with the trimmed value of a status-query result.
	 */
	private static final int REJEICAO_NUMERO_FAIXA_JA_FOI_UTILIZADO = 241;
	private static final int INUTILIZACAO_HOMOLOGADA = 102;
	private static final int REJEICAO_NFE_FAIXA_JA_INUTILIZADA_BASE_SEFAZ = 256;
	private static final String REJEICAO_NFE_NAO_CONSTA_BASE_DADOS_SEFAZ = "217";
	private static final int REJEICAO_JA_EXISTE_INUTILIZACAO_COM_MESMA_FAIXA = 563;

	/**
	 * The notes are registered as a session before the lookup and released afterwards. If
	 * registration throws, finalizaSessao still runs, with a null session id.
	 */
	public void buscarAutorizacaoNotas(Collection<BigDecimal> notas, boolean imprimirAoAutorizar) throws Exception{

		String sessaoNota = null;

		try {
			sessaoNota = CentralNotasUtil.registrarSessaoNotas(notas);

			ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();

			servicosNfeHelper2.buscaProcessamentoLote(notas, false, imprimirAoAutorizar);

		} finally {
			CentralNotasUtil.finalizaSessao(sessaoNota);
		}
	}

	public void buscarAutorizacaoCTe(Collection<BigDecimal> notas, boolean imprimirAoAutorizar) throws Exception{

		String sessaoNota = null;

		try {
			sessaoNota = CentralNotasUtil.registrarSessaoNotas(notas);
			ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();
			servicosCTeHelper.buscaProcessamentoLote(notas, false, imprimirAoAutorizar);
		} finally {
			CentralNotasUtil.finalizaSessao(sessaoNota);
		}
	}

	/**
	 * Two nested finally blocks: the note session ends first, then the CentralCompraVenda context
	 * property is removed and the JapeSession closed. The confirmation property set on JapeSession
	 * is not removed explicitly; it lasts only as long as the session does.
	 */
	public void gerarLoteCTe(Collection<BigDecimal> ctes) throws Exception{

		JapeSession.SessionHandle hnd = null;

		try {
			hnd  = JapeSession.open();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSession.putProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao", Boolean.TRUE);

			String sessaoNota = null;

			try {
				sessaoNota = CentralNotasUtil.registrarSessaoNotas(ctes);
				ServicosCTeHelper.gerarLoteCTe(ctes);
			} finally {
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}


	}

	/**
	 * Same session and property handling as gerarLoteCTe, but batches the notes as NF-e without
	 * user interaction.
	 */
	public void gerarLoteNotas(Collection<BigDecimal> notas) throws Exception{

		JapeSession.SessionHandle hnd = null;

		try {
			hnd  = JapeSession.open();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSession.putProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao", Boolean.TRUE);

			String sessaoNota = null;

			try {
				sessaoNota = CentralNotasUtil.registrarSessaoNotas(notas);
				ServicosNFeHelper2.gerarLoteNFeVersao2SemInteracao(notas);
			} finally {
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Notes with no TGFCAB row, or no matching TGFTOP row, are skipped without any error, so the
	 * result can be shorter than the input. Null numeric columns become zero and an empty series
	 * becomes null.
	 */
	public ArrayList<DadosInutilizacao> getNotasOrdenadasParaInutilizar(Collection<BigDecimal> notasPendRetornoForaPrazo) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet resultado = null;
		NativeSql queDadosInutilizacao = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			ArrayList<DadosInutilizacao> numeracao = new ArrayList<DadosInutilizacao>();
			queDadosInutilizacao = new NativeSql(jdbc);
			queDadosInutilizacao.appendSql("SELECT TIPO.CODMODDOC AS CODMODDOC, CAB.NUNOTA AS NUNOTA, CAB.NUMNOTA AS NUMNOTA,");
			queDadosInutilizacao.appendSql(" CAB.CODEMP AS CODEMP, CAB.SERIENOTA AS SERIENOTA, CAB.DTMOV AS DTMOV");
			queDadosInutilizacao.appendSql(" FROM TGFCAB CAB");
			queDadosInutilizacao.appendSql(" INNER JOIN TGFTOP TIPO ON CAB.CODTIPOPER = TIPO.CODTIPOPER ");
			queDadosInutilizacao.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
			// The statement is reused across loop turns, with only the NUNOTA parameter changing.
			// Each result set is closed in the inner finally before the next execution.
			queDadosInutilizacao.setReuseStatements(true);

			for (BigDecimal nota : notasPendRetornoForaPrazo) {
				queDadosInutilizacao.setNamedParameter("NUNOTA", nota);
				try {
					resultado = queDadosInutilizacao.executeQuery();
					if (resultado.next()) {
						DadosInutilizacao dados = new DadosInutilizacao();
						dados.nuNota = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("NUNOTA"));
						dados.numNota = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("NUMNOTA"));
						dados.codEmp = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("CODEMP"));
						dados.serieNota = StringUtils.getEmptyAsNull(resultado.getString("SERIENOTA"));
						dados.dataMov = resultado.getTimestamp("DTMOV");
						dados.modelo = BigDecimalUtil.getValueOrZero(resultado.getBigDecimal("CODMODDOC"));
						numeracao.add(dados);
					}
				} finally {
					JdbcUtils.closeResultSet(resultado);
				}
			}
			// The list is sorted in place and returned, so callers see numbers in ascending order,
			// e.g. 12, 10, 11 becomes 10, 11, 12.
			return numeracao = ordenarListaOrdemCrescente(numeracao);
		}finally {
			NativeSql.releaseResources(queDadosInutilizacao);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sorts by numNota only, so notes from different companies or series interleave by number. A
	 * null numNota would throw, but getNotasOrdenadasParaInutilizar never produces one.
	 */
	public ArrayList<DadosInutilizacao> ordenarListaOrdemCrescente(ArrayList<DadosInutilizacao> numeracao) {
		Collections.sort(numeracao, new Comparator<DadosInutilizacao>() {
			@Override
			public int compare(DadosInutilizacao o1, DadosInutilizacao o2) {
				return o1.numNota.compareTo(o2.numNota);
			}
		});
		return numeracao;
	}

	/**
	 * Uses the facade's JdbcWrapper without opening a session of its own, so it relies on the
	 * caller's session and transaction, as in inutilizarNotas.
	 */
	public void removeCaracteristicaNFe(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql updateTGFCAB = null;
		try {
			updateTGFCAB = new NativeSql(dwfFacade.getJdbcWrapper());
			updateTGFCAB.appendSql("UPDATE TGFCAB SET STATUSNFE = null WHERE NUNOTA = :NUNOTA ");
			updateTGFCAB.setNamedParameter("NUNOTA", nuNota);
			updateTGFCAB.executeUpdate();
		} finally {
			NativeSql.releaseResources(updateTGFCAB);
		}
	}

	/**
	 * Checks each note's status at SEFAZ one at a time. The notes reported as unknown are voided,
	 * then removed from the caller's collection, which is modified in place and returned.
	 */
	public Collection<BigDecimal> verificarNotaNaoExistenteSEFAZ(JdbcWrapper jdbc, String justificativaInutilizacao, Collection<BigDecimal> notasPendRetornoNaoAprovadas) throws Exception {
		Collection<BigDecimal> notasCodigoErro = new ArrayList<>();
		ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
		for (BigDecimal nota : notasPendRetornoNaoAprovadas) {
			if (notaInexistenteSefaz(nota, nfeHelper)) {
				notasCodigoErro.add(nota);
			}
			// The helper's results accumulate across calls, so they are cleared after each note;
			// otherwise a rejection found for one note would also match every later note.
			nfeHelper.getRelatorioServicos().getResultadoServico().clear();
		}
		if (!notasCodigoErro.isEmpty()) {
			inutilizarNotas(jdbc, justificativaInutilizacao, notasCodigoErro);
			notasPendRetornoNaoAprovadas.removeAll(notasCodigoErro);
		}
		return notasPendRetornoNaoAprovadas;
	}

	/**
	 * True if any result in any group of the status-query report has a trimmed value equal to the
	 * unknown-note code.
	 */
	private boolean notaInexistenteSefaz(BigDecimal nuNota, ServicosNFeHelper2 nfeHelper) throws Exception {
		nfeHelper.consultarStatusDaNota(nuNota);
		Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> resultadosServicos = nfeHelper.getRelatorioServicos().getResultadoServico();
		for (Collection<ServicosNFeHelper.ResultadoServico> resultadosServico : resultadosServicos.values()) {
			for (ServicosNFeHelper.ResultadoServico resultadoServico : resultadosServico) {
				if (REJEICAO_NFE_NAO_CONSTA_BASE_DADOS_SEFAZ.equals(StringUtils.trim(resultadoServico.getValor()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With igualdade true it keeps notes whose STATUSNFE equals status; with false it keeps the
	 * rest. A null STATUSNFE never equals status, so such notes are kept only when igualdade is
	 * false. status itself must not be null.
	 */
	public Collection<BigDecimal> getNotasPorStatus(EntityFacade dwfFacade, Collection<BigDecimal> notas, String status, boolean igualdade) throws Exception {
		Collection<BigDecimal> notasClassificadas = new ArrayList<>();
		for (BigDecimal nota : notas) {
			DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nota);
			if (igualdade) {
				if (status.equals(notaVO.asString("STATUSNFE"))) {
					notasClassificadas.add(notaVO.asBigDecimal("NUNOTA"));
				}
			} else {
				if (!status.equals(notaVO.asString("STATUSNFE"))) {
					notasClassificadas.add(notaVO.asBigDecimal("NUNOTA"));
				}
			}
		}
		return notasClassificadas;
	}

	/**
	 * The NotaSendoCancelada flag is set for the whole loop and reset in finally, even when a
	 * cancellation throws.
	 */
	public void cancelarNota(Collection<BigDecimal> notasPendenteRetorno, String justificativaCancelamento, BigDecimal prazoCancelamento, BigDecimal usuario) throws Exception {
		CentralCabecalhoNota central = new CentralCabecalhoNota();
		try {
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "S");
			for (BigDecimal nota : notasPendenteRetorno) {
				// Whole days between the database date and the negotiation date, read from the
				// note's TGFCAB row; zero if the value is null.
				BigDecimal diasCorridos = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CAST ((DBDATE() - DTNEG) AS INT)", "TGFCAB", "NUNOTA = ?", nota));

				// A limit of zero disables the check. With a limit of 30, a note 31 days old is
				// skipped and one 30 days old is cancelled.
				if (prazoCancelamento.intValue() != 0 && diasCorridos.intValue() > prazoCancelamento.intValue()) {
					continue;
				}
				BigDecimal codUsuLogado = usuario != null ? usuario : BigDecimal.ZERO;
				CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsuLogado, justificativaCancelamento);
				// Each note is cancelled in its own batch call, so the day limit is applied note
				// by note.
				central.cancelarNotasBatch(Collections.singletonList(nota), cancelNotaCtx);
			}
		}finally {
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", null);
		}
	}

	/**
	 * Voiding, clearing STATUSNFE and deleting notes all run in one transaction. The authorization
	 * lookup for notes SEFAZ calls already used runs only after that transaction and its session
	 * are closed, and is skipped if an exception was thrown.
	 */
	public void inutilizarNotas(JdbcWrapper jdbc, String justificativaInutilizacao, Collection<BigDecimal> notasPendRetornoForaPrazo) throws Exception {
		Collection<BigDecimal> notaBuscaAutorizacao = new ArrayList<>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ArrayList<BigDecimal> notasInutilizadasComSucesso = new ArrayList<>();
					ServicosNFeHelper2 servicoHelper2 = ServicosNFeHelper2.build();
					ServicosNFeHelper.InutilizaNFE inutilizacaoNFE = new ServicosNFeHelper.InutilizaNFE();
					// Sorted ascending by number, so requests go out in numbering order.
					ArrayList<DadosInutilizacao> numeracao = getNotasOrdenadasParaInutilizar(notasPendRetornoForaPrazo);
					for (DadosInutilizacao dadosInutilizacao : numeracao) {
						if (inutilizacaoNFE.getNuIni() == null) {
							inutilizacaoNFE.setCodEmp(dadosInutilizacao.getCodEmp());
							inutilizacaoNFE.setNuIni(dadosInutilizacao.getNumNota());
							inutilizacaoNFE.setNuFin(dadosInutilizacao.getNumNota());
							inutilizacaoNFE.setJustificativa(justificativaInutilizacao);
							inutilizacaoNFE.setModelo(dadosInutilizacao.getModelo().toString());
							inutilizacaoNFE.setSerieNota(dadosInutilizacao.getSerieNota());
							inutilizacaoNFE.setDataMov(dadosInutilizacao.getDataMov());
						} else {
							// Numero seguinte ao fim da faixa atual: a faixa passa a ser so este numero
							if ((inutilizacaoNFE.getNuFin().add(BigDecimal.ONE)).compareTo(dadosInutilizacao.getNumNota()) == 0) {
								inutilizacaoNFE.setCodEmp(dadosInutilizacao.getCodEmp());
								inutilizacaoNFE.setNuIni(dadosInutilizacao.getNumNota());
								inutilizacaoNFE.setNuFin(dadosInutilizacao.getNumNota());
								inutilizacaoNFE.setJustificativa(justificativaInutilizacao);
								inutilizacaoNFE.setModelo(dadosInutilizacao.getModelo().toString());
								inutilizacaoNFE.setSerieNota(dadosInutilizacao.getSerieNota());
								inutilizacaoNFE.setDataMov(dadosInutilizacao.getDataMov());
							} else {
								inutilizacaoNFE.setCodEmp(dadosInutilizacao.getCodEmp());
								inutilizacaoNFE.setNuIni(dadosInutilizacao.getNumNota());
								inutilizacaoNFE.setNuFin(dadosInutilizacao.getNumNota());
								inutilizacaoNFE.setJustificativa(justificativaInutilizacao);
								inutilizacaoNFE.setModelo(dadosInutilizacao.getModelo().toString());
								inutilizacaoNFE.setSerieNota(dadosInutilizacao.getSerieNota());
								inutilizacaoNFE.setDataMov(dadosInutilizacao.getDataMov());
							}
						}
						// One request goes out per note, covering only that note's number. So
						// a run of consecutive numbers 10, 11, 12 is sent as 10-10, then 11-11,
						// then 12-12, and each reply is judged for the current note alone.
						servicoHelper2.inutilizarNumeracaoNFe(inutilizacaoNFE);
						// The status is read from the helper right after the request. A code
						// outside the handled set leaves the note untouched: it is neither deleted
						// nor rechecked.
						int codigoInutilizacaoResposta = servicoHelper2.getcStatusInutilizacao();

						if (codigoInutilizacaoResposta == REJEICAO_NUMERO_FAIXA_JA_FOI_UTILIZADO) {
							notaBuscaAutorizacao.add(dadosInutilizacao.getNuNota());
						} else if (codigoInutilizacaoResposta == INUTILIZACAO_HOMOLOGADA || codigoInutilizacaoResposta == REJEICAO_JA_EXISTE_INUTILIZACAO_COM_MESMA_FAIXA || codigoInutilizacaoResposta == REJEICAO_NFE_FAIXA_JA_INUTILIZADA_BASE_SEFAZ) {
							// The note is looked up again by number, series and company, so the
							// value stored is the NUNOTA of the row that matches that numbering.
							notasInutilizadasComSucesso.add(getNotasInutilizadas(dadosInutilizacao));
						}
					}
					// Runs inside the transaction after every request has been sent, so all the
					// clearing and deleting commits or rolls back together.
					if (!notasInutilizadasComSucesso.isEmpty()) {
						CACHelper cachelper = new CACHelper();
						for (BigDecimal nota : notasInutilizadasComSucesso) {
							removeCaracteristicaNFe(nota);
							cachelper.excluirNota(nota);
						}
					}
				}
			});
		} catch (Exception e) {
			// The stack trace is printed and the exception rethrown unchanged, so callers still
			// see the failure.
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		if (!notaBuscaAutorizacao.isEmpty()) {
			buscarAutorizacaoNotas(notaBuscaAutorizacao, false);
		}
	}

	/**
	 * Opens a JDBC session of its own and closes it in finally. It returns the first NUNOTA found
	 * for the numbering, or zero when no TGFCAB row matches.
	 */
	private BigDecimal getNotasInutilizadas(DadosInutilizacao dadosInutilizacao) throws Exception {
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		NativeSql sqlTGFINU = null;
		ResultSet resultado = null;
		try {
			sqlTGFINU = new NativeSql(jdbc);
			sqlTGFINU.appendSql("SELECT NUNOTA FROM TGFCAB WHERE NUMNOTA = :NUMNOTA AND SERIENOTA = :SERIENOTA AND CODEMP = :CODEMP");
			sqlTGFINU.setNamedParameter("NUMNOTA", dadosInutilizacao.getNumNota());
			sqlTGFINU.setNamedParameter("SERIENOTA", dadosInutilizacao.getSerieNota());
			sqlTGFINU.setNamedParameter("CODEMP", dadosInutilizacao.getCodEmp());
			resultado = sqlTGFINU.executeQuery();
			if (resultado.next()) {
				return resultado.getBigDecimal("NUNOTA");
			} else {
				return BigDecimal.ZERO;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JdbcUtils.closeResultSet(resultado);
			NativeSql.releaseResources(sqlTGFINU);
		}
	}

	/**
	 * Returns the notes whose STATUSNFE is anything other than P, including notes where it is
	 * null.
	 */
	public Collection<BigDecimal> notaNaoAprovadaMudouStatus(EntityFacade dwfFacade, Collection<BigDecimal> notasPendRetornoNaoAprovadas) throws Exception {
		Collection<BigDecimal> notasAltStatus = getNotasPorStatus(dwfFacade, notasPendRetornoNaoAprovadas, "P", false);
		return notasAltStatus;
	}

	/**
	 * Writes one HistoricoEnvioNotaSefaz row in its own transaction. The timestamp is taken before
	 * the session opens, and TIPOAGE is always ENF. For example, a tipoExecServico of CANCELAMENTO
	 * is stored as the BigDecimal 4.
	 */
	public void gravarLog(EntityFacade dwfFacade, AgendamentoEnvioNotaConfig agendConfig, int tipoExecServico, String msg) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO logVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoEnvioNotaSefaz");
					logVO.setProperty("NUAGENDAMENTO", agendConfig.getNuAgendamento());
					logVO.setProperty("TIPOAGE", "ENF");
					logVO.setProperty("SEQUENCIA", agendConfig.getSequencia());
					logVO.setProperty("TIPOSERVEXEC", new BigDecimal(tipoExecServico));
					logVO.setProperty("DHEXEC", dtAtual);
					// A null or empty message is stored as a generic internal-error text, so the
					// log line is never blank.
					logVO.setProperty("MSG", StringUtils.isEmpty(msg) ? "Erro interno." : msg);
					dwfFacade.createEntity("HistoricoEnvioNotaSefaz", (EntityVO) logVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** The numbering of a note to be voided, as getNotasOrdenadasParaInutilizar reads it. */
	public static class DadosInutilizacao {
		public BigDecimal nuNota;
		/**
		 * Sort key for the voiding order, and both ends of each voiding range. It is zero when the
		 * column was null.
		 */
		public BigDecimal numNota;
		public BigDecimal codEmp;
		/**
		 * Null when the database value was empty. It also filters the NUNOTA lookup that runs
		 * after a note is voided.
		 */
		public String serieNota;
		public Timestamp dataMov;
		public BigDecimal modelo;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public String getSerieNota() {
			return serieNota;
		}

		public Timestamp getDataMov() {
			return dataMov;
		}

		public BigDecimal getModelo() {
			return modelo;
		}
	}
}
