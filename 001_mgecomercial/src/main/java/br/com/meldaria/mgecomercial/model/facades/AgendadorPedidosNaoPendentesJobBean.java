/*
 * Runs the scheduled tasks of type FNP that set PENDENTE to N on released orders. onSchedule loads
 * the due schedules in one session, then handles each one in turn. getPedidosParaNaoPendentes
 * selects up to 50 order numbers with a filter built from the schedule's XML configuration.
 * atualizaPedidoParaNaoPendente updates those orders, writes one history row plus one detail row
 * per order, and may queue an error e-mail. For each schedule, excluiHistorico then purges old
 * history and agendarProximoDisparo books the next run, each in its own session.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Processa os agendamentos que deverão ser executados
 */
public class AgendadorPedidosNaoPendentesJobBean extends BaseSPBean implements SessionBean {

	/**
	 * Schedule type that TIPOAGE must match when due schedules are loaded; it is also passed along
	 * when the next run is booked.
	 */
	private static final String TIPO_AGENDAMENTO = "FNP";

	/**
	 * Instance state shared between selection and update: executaAgendamento replaces it for each
	 * schedule just before the transaction block reads it.
	 */
	private Collection<BigDecimal> pedidosParaNaoPendentes = new ArrayList<BigDecimal>();

	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ServiceContext sctx = null;
		Collection<DynamicVO> agendamentosVO = null;
		
		try {
			hnd = JapeSession.open();  
			// If loading fails, the finally block still closes the session and the exception
			// propagates, so the loop below never runs on a null collection.
			agendamentosVO = getAgendamentosVO();
			
			//Configura o contexto de serviço
			AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
			auth.makeCurrent();

			sctx = new ServiceContext(null);
			sctx.setAutentication(auth);
			sctx.makeCurrent();
			SPBeanUtils.setupContext(sctx);
			JapeSessionContext.putProperty("agendador.pedido.nao.pendente", true);
			
		} finally {
			// The session is closed before the loop because each step below opens and closes its
			// own session.
			JapeSession.close(hnd);
			hnd = null;
		}

		for (DynamicVO agendamentoTarefaVO : agendamentosVO) {
			long ini = System.currentTimeMillis();

			// A new result for each schedule keeps one schedule's counters from adding to the next
			// one's.
			ResultPedidosNaoPendentes result = new ResultPedidosNaoPendentes();
			
			Element config = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
			executaAgendamento(agendamentoTarefaVO, result, config);
			
			// Cleanup and rescheduling still run when executaAgendamento fails, because that
			// method swallows its own exceptions.
			excluiHistorico(config, agendamentoTarefaVO);
			
			agendarProximoDisparo(agendamentoTarefaVO);
		}
	}

	/**
	 * Reads qtdhistorico from the configuration and purges in a separate transaction; any failure
	 * is ignored and the method just returns.
	 */
	private void excluiHistorico(Element config, DynamicVO agendamentoTarefaVO) {
		//Obtem parâmetro do historico
		BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
		
		// Declared final so the anonymous transaction block can capture it.
		final BigDecimal qtdHistorico = XMLUtils.getAttributeAsBigDecimal(config, "qtdhistorico");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					limparHistorico(qtdHistorico, nuAgendamento);
				}
			});
		} catch (Exception e) {
			return;
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
		
	}

	/**
	 * Deletes this schedule's TGFHNP rows whose DHINIEXEC lies at least the given number of days
	 * back, using SYSDATE arithmetic; with 30, rows that started more than 30 days ago go.
	 */
	private void limparHistorico(BigDecimal qtdRegManterHistorico, BigDecimal nuAgendamento) throws Exception {
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		
		// Null, zero or negative values keep all history. The check truncates, so 0.5 becomes 0
		// and nothing is deleted, although the delete itself would use the full value.
		if(BigDecimalUtil.getValueOrZero(qtdRegManterHistorico).intValue() <= 0) {
			// The session opened above must be closed on this early return too, because the
			// finally block below does not cover it.
			JdbcWrapper.closeSession(jdbc);
			return;
		}
		
		NativeSql queDelete = null;
		try {
			queDelete = new NativeSql(jdbc);
			
	        queDelete.appendSql("DELETE FROM TGFHNP");
	        queDelete.appendSql(" WHERE");
	        queDelete.appendSql("    NUAGENDAMENTO = :NUAGENDAMENTO");
	     
	        queDelete.appendSql("    AND DHINIEXEC <= (SYSDATE - :PERMANTHIST)");
	        
	        queDelete.setNamedParameter("NUAGENDAMENTO", nuAgendamento);
	        queDelete.setNamedParameter("PERMANTHIST",qtdRegManterHistorico);

	        queDelete.executeUpdate();
		} finally {
			NativeSql.releaseResources(queDelete); 
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Selection runs before the transaction opens and updates run inside it. Any exception,
	 * including one from selection, ends the method quietly, and then no history row is written.
	 */
	private void executaAgendamento(final DynamicVO agendamentoTarefaVO, final ResultPedidosNaoPendentes result, final Element config) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// A block size of 50 caps each run at 50 orders; any remaining orders wait for a later
			// trigger.
			this.pedidosParaNaoPendentes = getPedidosParaNaoPendentes(agendamentoTarefaVO, result, config, 50);
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					atualizaPedidoParaNaoPendente(agendamentoTarefaVO, result, pedidosParaNaoPendentes, config);
				}
			});
		} catch (Exception e) {
			return;
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
	}
	
	private void atualizaPedidoParaNaoPendente(DynamicVO agendamentoTarefaVO, ResultPedidosNaoPendentes result, Collection<BigDecimal> pedidosParaNaoPendentes, Element config)
			throws SQLException, Exception, PersistenceException {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		
		boolean validaExecucao = false;
		List<DynamicVO> listDetalheVO = new ArrayList<DynamicVO>();
		for (BigDecimal nuNota : pedidosParaNaoPendentes) {
			// Loads the order entity by NUNOTA so the change is saved through the entity layer,
			// not through raw SQL.
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

			notaVO.setProperty("PENDENTE", "N");

			String status = "";
			// A failed save does not stop the loop: the order is counted as still pending, gets
			// status N, and marks the run for an e-mail.
			try {
				notaEntity.setValueObject((EntityVO) notaVO);
				result.qtdPedidosNaoPendentes++;
				status = "S";
			} catch (Exception e) {
				result.qtdPedidosPendentes++;
				validaExecucao = true;
				status = "N";
			
			}
			
			// The detail row is built after the save attempt and reads the order again for its
			// fields.
			DynamicVO detalheVO = preencherDetalhesPedidos(agendamentoTarefaVO, nuNota, dwfFacade, status);

			listDetalheVO.add(detalheVO);
		}
		
		result.nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
		result.tipoAge = agendamentoTarefaVO.asString("TIPOAGE");
		result.sequencia = agendamentoTarefaVO.asBigDecimal("SEQUENCIA");
		// Taken after all updates, so DHINIEXEC below records the end of the loop, and DHFIMEXEC
		// is a second reading just after it.
		result.time = TimeUtils.getNow();
		result.listaDetalhesVO = listDetalheVO;
		
		DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoPedidosNaoPendentes");
		historicoVO.setProperty("NUAGENDAMENTO", result.nuAgendamento);
		historicoVO.setProperty("TIPOAGE", result.tipoAge);
		historicoVO.setProperty("SEQUENCIA", result.sequencia);
		historicoVO.setProperty("DHINIEXEC", result.time);
		historicoVO.setProperty("DHFIMEXEC", TimeUtils.getNow());
		// With 50 orders selected, 47 saved and 3 failed, the history row holds QTDPEDIDOS 50,
		// QTDPEDNAOPEND 47 and QTDPEDPEND 3.
		historicoVO.setProperty("QTDPEDIDOS", BigDecimal.valueOf(result.qtdPedidos));
		historicoVO.setProperty("QTDPEDPEND", BigDecimal.valueOf(result.qtdPedidosPendentes));
		historicoVO.setProperty("QTDPEDNAOPEND", BigDecimal.valueOf(result.qtdPedidosNaoPendentes));
		dwfFacade.createEntity("HistoricoPedidosNaoPendentes", (EntityVO) historicoVO);
		
		// The history row must exist first, because each detail takes the NUHISTORICO generated
		// when that row was created.
		for (DynamicVO detalhe : result.listaDetalhesVO) {
			detalhe.setProperty("NUHISTORICO", historicoVO.asBigDecimal("NUHISTORICO"));
			try {
				dwfFacade.createEntity("DetalhePedidosNaoPendentes", (EntityVO) detalhe);
        	} catch(Exception e) {
        		JdbcWrapper.closeSession(jdbc);
        	}
			
		}
		
		long start = System.currentTimeMillis();
		// Sends the e-mail only if at least one save failed; the timestamp from the line above is
		// shown in its body.
		if (validaExecucao) {
			enviarNotificacaoPorEmail(agendamentoTarefaVO, config, new Timestamp(start));
		}
		JdbcWrapper.closeSession(jdbc);
	}

	/**
	 * Fills a detail row with the schedule keys, the order's CODTIPOPER, CODPARC and OBSERVACAO (a
	 * null becomes an empty string), the save status and NUNOTA.
	 */
	private DynamicVO preencherDetalhesPedidos(final DynamicVO agendamentoTarefaVO, BigDecimal nuNota,
			EntityFacade dwfFacade, String status) throws Exception {

		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO detalheVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DetalhePedidosNaoPendentes");
		detalheVO.setProperty("NUAGENDAMENTO", agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"));
		detalheVO.setProperty("TIPOAGE", agendamentoTarefaVO.asString("TIPOAGE"));
		detalheVO.setProperty("SEQUENCIA", agendamentoTarefaVO.asBigDecimal("SEQUENCIA"));
		detalheVO.setProperty("CODTIPOPER", notaVO.asBigDecimal("CODTIPOPER"));
		detalheVO.setProperty("CODPARC",  notaVO.asBigDecimal("CODPARC"));
		detalheVO.setProperty("OBSERVACAO", notaVO.asString("OBSERVACAO") == null ? "" : notaVO.asString("OBSERVACAO") );
		detalheVO.setProperty("STATUS", status);
		detalheVO.setProperty("NUNOTA", nuNota);
		return detalheVO;
	}

	/**
	 * Finds schedules with ATIVO null or S and type FNP whose DHPROXEXEC has passed, whose
	 * TIPOEXEC is not M, and whose DHULTEXEC is null or later than now. Both placeholders get the
	 * same current timestamp.
	 */
	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getAgendamentosVO() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = '" + TIPO_AGENDAMENTO
				+ "' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
		whereBuf.append(" (this.DHPROXEXEC <= ?) AND this.TIPOEXEC <> 'M' ");

		FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());
		finder.setFinderArguments(new Object[] { dtAtual, dtAtual });

		Collection<DynamicVO> agendamentosVO = dwfFacade.findByDynamicFinderAsVO(finder);

		return agendamentosVO;
	}

	/**
	 * Books the next run in its own transaction; a failure is printed and otherwise ignored.
	 */
	private void agendarProximoDisparo(final DynamicVO agendamentoTarefaVO) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					AgendamentoTarefaHelper.agendaProximoDisparo(agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"),
							TIPO_AGENDAMENTO);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
	}
	
	/**
	 * Builds the order finder and runs it once through the facade, then runs the SQL it produced
	 * natively with a row cap, reading only NUNOTA.
	 */
	@SuppressWarnings("static-access")
	private Collection<BigDecimal> getPedidosParaNaoPendentes(DynamicVO agendamentoTarefaVO, ResultPedidosNaoPendentes result, Element config, int tamanhoBloco) throws Exception   {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Collection<BigDecimal> pedidosParaAlterar = new ArrayList<BigDecimal>();
		ResultSet rsPedidosParaNaoPendentes = null;
		int qtdPedidos = 0;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			FinderWrapper finderWrapper = getFinderWrapperPedidos(agendamentoTarefaVO, config);
			// The rows returned here are discarded; the call is made before the finder's
			// executable command is read on the next line.
			dwfFacade.findByDynamicFinderAsVO(finderWrapper);
			
			EntityDAO.ExecutableSQLCommand command = finderWrapper.getExecutableSqlCommand();
			NativeSql queryPedidos = new NativeSql(jdbc);
			queryPedidos.appendSql(command.getSqlCommand());
			// Limits the query to tamanhoBloco rows, for example 50 from executaAgendamento.
			queryPedidos.setMaxRows(tamanhoBloco);
			
			long ini = System.currentTimeMillis();
			rsPedidosParaNaoPendentes = queryPedidos.executeQuery();
		
			while (rsPedidosParaNaoPendentes.next())
				pedidosParaAlterar.add(rsPedidosParaNaoPendentes.getBigDecimal("NUNOTA"));
			
			qtdPedidos = pedidosParaAlterar.size();
			// Adds to the running total rather than overwriting it; the total later goes into
			// QTDPEDIDOS.
			result.qtdPedidos += qtdPedidos;
			
		} finally {
			// Closed in reverse order of opening: the result set, then the JDBC session, then the
			// Jape session.
			JdbcUtils.closeResultSet(rsPedidosParaNaoPendentes);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return pedidosParaAlterar;
	}

	private FinderWrapper getFinderWrapperPedidos(DynamicVO agendamentoTarefaVO, Element config) throws Exception {
		
		String personalizedFilterExp = null;

		// Among the filtersource children, the last one marked current wins; an empty expression
		// counts as no filter.
		Element filterSourceElem = config.getChild("filtersource");
		if (filterSourceElem != null) {
			List<Element> elements = filterSourceElem.getChildren();
			if (elements != null) {
				for (Element element : elements) {
					if (XMLUtils.getAttributeAsBoolean(element, "current")) {
						personalizedFilterExp = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(element, "expression"));
					}
				}
			}
		}
		
		String tipMov = XMLUtils.getAttributeAsString(config, "tpmovimento");
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(config, "pesqempresa");
		
		
		List<BigDecimal> codTops = new ArrayList<BigDecimal>();
		List<Element> tops = config.getChildren("topsselecionadas");
		for(Element topElement : tops) {
			codTops.add(XMLUtils.getAttributeAsBigDecimal(topElement, "codigo"));
		}
		
		// tpmovimento P or O limits TIPMOV to that value; any other value, or none, allows both.
		String condictionTipMov = "";
		if("P".equals(tipMov)){
			condictionTipMov = "'P'";
		} else if ("O".equals(tipMov)) {
			condictionTipMov = "'O'";
		} else {
			condictionTipMov = "'P', 'O'";
		}
		
		StringBuffer criterioPedidoVenda = new StringBuffer();
		
		// Selects orders that are still pending, have STATUSNOTA L, and have a CODTIPOPER listed
		// in topsselecionadas.
		criterioPedidoVenda.append("(this.PENDENTE = 'S' AND this.TIPMOV in (" + condictionTipMov + ")" + " AND this.CODTIPOPER in (" + StringUtils.buildCollectionAsString(codTops, ", ") + ")" +  "AND this.STATUSNOTA = 'L')");
		
		// The company filter applies only when pesqempresa is set.
		if (codEmp != null) {
			criterioPedidoVenda.append("AND this.CODEMP = "+codEmp);
		}
		
		if (personalizedFilterExp != null) {
			criterioPedidoVenda.append(" AND (");
			criterioPedidoVenda.append(personalizedFilterExp);
			criterioPedidoVenda.append(")");
		}

		// Skips any order that has an item with QTDWMS above zero.
		criterioPedidoVenda.append("AND NOT EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = TGFCAB.NUNOTA AND nullValue(TGFITE.QTDWMS,0) > 0)");
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", criterioPedidoVenda.toString());
		// Asks the finder to build executable SQL that returns only the NUNOTA column, which
		// getPedidosParaNaoPendentes then reads.
		finder.setBuildExecutableSql(true);
		finder.setCustomColumns("NUNOTA");

		return finder;
	}
	
	/**
	 * Envia notificação por e-mail para o(s) endereço(s) informado(s) na
	 * configuração do agendamento.<br>
	 * A notificação é gerada através da inserção de dados na tabela
	 * MSDFilaMensagem.
	 * 
	 * @param agendamentoTarefaVO
	 * @param config
	 * @param data
	 */
	private void enviarNotificacaoPorEmail(final DynamicVO agendamentoTarefaVO, Element config, Timestamp data) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			String email = XMLUtils.getAttributeAsString(config, "email");
			// Nothing is queued when the email attribute is missing or empty.
			if (StringUtils.getEmptyAsNull(email) != null) {
				// Assunto do e-mail
				StringBuffer assunto = new StringBuffer(
						"Erros na execução automática para tornar pedidos como não Pendentes");

				// Conteúdo do e-mail
				StringBuffer textEmail = new StringBuffer();
				textEmail.append("Olá,\n");
				textEmail.append(
						"Durante a execução do 'Agendador para marcar pedidos como não pendentes' de número ");
				textEmail.append(agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"));
				textEmail.append(", em ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data));
				textEmail.append(", um ou mais pedidos não puderam ter o status alterado. \n");
				textEmail.append(
						"Acesse a tela 'Agendador para marcar pedidos como não pendentes' e consulte, na aba 'Histórico', os detalhes da execução, para identificar e corrigir os impedimentos.\n");
				textEmail.append(
						"Esta mensagem está sendo enviada para você porque seu e-mail foi especificado no campo 'E-mail para notificação de erros' do agendamento.");
				char[] msgBody = textEmail.toString().toCharArray();

				// Splits on commas or semicolons, so "a@x;b@y" makes two queue rows; spaces around
				// each address are kept.
				String[] emailArr = email.split("[,;]");
				for (String em : emailArr) {
					MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfFacade
							.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);

					filaVO.setCODCON(BigDecimal.ZERO);
					filaVO.setCODMSG(null);
					filaVO.setEMAIL(em);
					filaVO.setSTATUS("Pendente");
					filaVO.setTIPOENVIO("E");
					// Each queue entry starts with status Pendente and send type E, and allows at
					// most 3 send attempts.
					filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
					filaVO.setMENSAGEM(msgBody);
					filaVO.setASSUNTO(assunto.toString());

					dwfFacade.createEntity("MSDFilaMensagem", filaVO);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
	}
	
	private void gravarHistorico(EntityFacade dwfFacade, ResultPedidosNaoPendentes result) throws Exception {

		
	}

	/**
	 * Per-schedule counters and keys, filled during selection and update, that are then copied
	 * into the history and detail rows.
	 */
	class ResultPedidosNaoPendentes {

        int qtdPedidos = 0;
        int status = 0;
        int qtdPedidosPendentes = 0;
        int qtdPedidosNaoPendentes = 0;
        BigDecimal nuAgendamento;
        String tipoAge = "";
        BigDecimal sequencia;
        Timestamp time;
        List<DynamicVO> listaDetalhesVO = new ArrayList<DynamicVO>();
        
	}
}
