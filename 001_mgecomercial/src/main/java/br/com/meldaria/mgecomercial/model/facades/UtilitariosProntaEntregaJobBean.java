package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

/**
 * Scheduled job that keeps the TGFPEL queue consistent, purges old log rows and queues notes for
 * reprocessing; each step opens and closes its own JDBC session.
 */
public class UtilitariosProntaEntregaJobBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Static, so one setting is shared by every instance; it is reloaded from its parameter on
	 * each run that passes the interval check.
	 */
	private static boolean GERA_LOG = false;
	/**
	 * Static and set only after every step succeeds, so a failing run leaves it unchanged and the
	 * next tick retries at once.
	 */
	private static Timestamp ultimaExecucao;
	
	/**
	 * The job framework reads this schedule string; the interval actually enforced comes from the
	 * parameter checked in onSchedule.
	 */
	public String getScheduleConfig() throws Exception {
		return "&1000";
	}
	
	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			
			// PARAMETRO QUE DEFINE SE O SERVICO SERA UTILIZADO 
			boolean usa = MGECoreParameter.getParameterAsBoolean("com.usa.pronta.entrega.nfe.skw");
			if (!usa) {
				return;
			}
			
			int intervaloJob = MGECoreParameter.getParameterAsInt("com.intervalo.job.utilitarios.pronta.entrega");
			// The first run after startup always proceeds because ultimaExecucao is null; later
			// runs are skipped until intervaloJob minutes have passed.
			if ((ultimaExecucao != null) && (TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), ultimaExecucao) < intervaloJob)) {
				return;
			}
			
			// Read after both early returns, so skipped ticks never change the logging flag.
			GERA_LOG = MGECoreParameter.getParameterAsBoolean("com.gera.log.pronta.entrega.nfe.skw");

			// EXECUTA AS ATUALIZACOES
			this.atualizaNotasAprovadas();
			// Order matters: approved notes are resolved before denied cancellations and the purge
			// of orphan rows.
			this.atualizaCancelamentoDenegado();
			this.atualizaCancelamentoNotaInexistente();
			this.limpaPelLog();
			this.limpaPelLogAux();
			// With-lote notes are queued before the without-lote ones; each query returns at most
			// 10 notes per run.
			this.insereReprocessamentosComLote();
			this.insereReprocessamentosSemLote();
			
			// Only reached when no step threw; an exception in any step skips the remaining steps.
			ultimaExecucao = TimeUtils.getNow();
			
		} catch (Exception e) {
			System.out.println("[UtilitariosProntaEntregaJobBean] Erro ao executar o job");
			e.printStackTrace();
		} finally {
			// Runs on the early returns too, so the session opened above is always closed.
			JapeSession.close(hnd);
			hnd = null;
		}
	}
	
	/**
	 * Metodo responsavel por atualizar para o status 4 (aprovado) as notas retornadas pela consulta de notas aprovadas
	 */
	private void atualizaNotasAprovadas() throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql queryAprovadas = null;
		ResultSet rsQueryAprovadas = null;
		
		try {
			
			this.log("Iniciando o processo de atualização de notas Aprovadas.");

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// BUSCO AS NOTAS APROVADAS
			queryAprovadas = new NativeSql(jdbc, this.getClass(), "queNotasAprovadasProntaEntrega.sql");
			// The query text is loaded from the .sql file named above, resolved relative to this
			// class.
			rsQueryAprovadas = queryAprovadas.executeQuery();
			
			while (rsQueryAprovadas.next()) {
				
				this.log("Atualizando o status da nota número único " + rsQueryAprovadas.getBigDecimal("NUNOTA") + ".");
				
				// ATUALIZA O STATUS DA NOTA PARA 4 (APROVADO)
				EnviadorProntaEntregaJobBean.atualizaStatusTGFPEL(4, rsQueryAprovadas.getBigDecimal("NUNOTA"), false);
				// Both the numeric status and the NF-e status are set for the same note.
				EnviadorProntaEntregaJobBean.atualizaStatusNfeTGFPEL("A", rsQueryAprovadas.getBigDecimal("NUNOTA"), false);
			}
			
			this.log("Finalizando o processo de atualização de notas Aprovadas.");
			
		} finally {
			NativeSql.releaseResources(queryAprovadas);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Metodo responsavel por atualizar o status das notas denegadas com solicitacao de cancelamento
	 */
	private void atualizaCancelamentoDenegado() throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql queryCancelamentoDenegado = null;
		ResultSet rsCancelamentoDenegado = null;
		
		try {

			this.log("Iniciando o processo de atualização de notas Denegadas com solicitação de Cancelamento.");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// BUSCO AS NOTAS QUE ESTAO COM SOLICITACAO DE CANCELAMENTO E TGFCAB COM STATUSNFE = D
			queryCancelamentoDenegado = new NativeSql(jdbc);
			queryCancelamentoDenegado.appendSql("SELECT NUNOTA FROM TGFCAB WHERE NUNOTA IN (SELECT NUNOTA FROM TGFPEL WHERE STATUSNFE = 'C') AND STATUSNFE='D'");
			rsCancelamentoDenegado = queryCancelamentoDenegado.executeQuery();
			
			while (rsCancelamentoDenegado.next()) {
				
				this.log("Atualizando o status da nota número único " + rsCancelamentoDenegado.getBigDecimal("NUNOTA") + ".");
				
				// The note goes to status 4 with the cancellation flag true, and the denial reason
				// is recorded as its error.
				EnviadorProntaEntregaJobBean.atualizaStatusTGFPEL(4, rsCancelamentoDenegado.getBigDecimal("NUNOTA"), true);
				CanceladorProntaEntregaJobBean.atualizaMotivoErro(rsCancelamentoDenegado.getBigDecimal("NUNOTA"), "Nota Denegada. Não é possível realizar o cancelamento.");
			}
			
			this.log("Finalizando o processo de atualização de notas Denegadas com solicitação de Cancelamento.");
			
		} finally {
			NativeSql.releaseResources(queryCancelamentoDenegado);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Metodo responsavel por excluir da TGFPEL as notas com status menor que 4 e TGFCAB inexistente
	 */
	private void atualizaCancelamentoNotaInexistente() throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql queDeletaCancelamentoInexistente = null;
		
		try {

			this.log("Iniciando o processo de atualização de notas com solicitação de Cancelamento inexistentes.");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// EXCLUO AS NOTAS COM STATUS MENOR QUE 4 E TGFCAB INEXISTENTE
			queDeletaCancelamentoInexistente = new NativeSql(jdbc);
			// Deletes only rows below status 4 whose TGFCAB header no longer exists; no rows are
			// read back.
			queDeletaCancelamentoInexistente.appendSql("DELETE FROM TGFPEL WHERE STATUS < 4 AND NOT EXISTS (SELECT NUNOTA FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFPEL.NUNOTA)");
			queDeletaCancelamentoInexistente.executeUpdate();
			
			this.log("Finalizando o processo de atualização de notas com solicitação de Cancelamento inexistentes.");
			
		} finally {
			NativeSql.releaseResources(queDeletaCancelamentoInexistente);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Metodo responsavel por deletar da TGFPELLOG os registros anteriores a 30 dias, ate 1000 por execucao
	 */
	private void limpaPelLog() throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql queDelTGFPELLOG = null;
		
		try {

			this.log("Iniciando o processo de limpeza da TGFPELLOG com registros anteriores a 30 dias.");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// EXCLUO OS REGISTROS DA TGFPELLOG ANTERIORES A 30 DIAS
			queDelTGFPELLOG = new NativeSql(jdbc);
			// At most 1000 rows older than 30 days per run, so a large backlog is cleared over
			// several runs.
			queDelTGFPELLOG.appendSql("DELETE FROM TGFPELLOG WHERE CODLOG IN ( ");
			
			// VERIFICA O DIALETO DO BANCO DE DADOS
			if (jdbc.getDialect() == 1) {
				// SQL SERVER
				queDelTGFPELLOG.appendSql("SELECT TOP 1000 CODLOG FROM TGFPELLOG WHERE CAST(dbDate() - DATA AS FLOAT) > 30 ");
			} else {
				// ORACLE
				queDelTGFPELLOG.appendSql("SELECT CODLOG FROM TGFPELLOG WHERE (dbDate() - DATA) > 30 AND ROWNUM <= 1000 ");
			}
			
			queDelTGFPELLOG.appendSql(")");
			
			queDelTGFPELLOG.executeUpdate();
			
			this.log("Finalizando o processo de limpeza da TGFPELLOG com registros anteriores a 30 dias.");
			
		} finally {
			NativeSql.releaseResources(queDelTGFPELLOG);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Metodo responsavel por deletar da TGFPELAUX os registros anteriores a 7 dias, ate 1000 por execucao
	 */
	private void limpaPelLogAux() throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql queDelTGFPELAUX = null;
		
		try {

			this.log("Iniciando o processo de limpeza da TGFPELAUX com registros anteriores a 7 dias.");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// EXCLUO OS REGISTROS DA TGFPELAUX ANTERIORES A 7 DIAS
			queDelTGFPELAUX = new NativeSql(jdbc);
			// Same limit of 1000 rows per run, keyed on DHENTREG with a 7 day cutoff.
			queDelTGFPELAUX.appendSql("DELETE FROM TGFPELAUX WHERE CODPEL IN ( ");
			
			// VERIFICA O DIALETO DO BANCO DE DADOS
			if (jdbc.getDialect() == 1) {
				// SQL SERVER
				queDelTGFPELAUX.appendSql("SELECT TOP 1000 CODPEL FROM TGFPELAUX WHERE CAST(dbDate() - DHENTREG AS FLOAT) > 7 ");
			} else {
				// ORACLE
				queDelTGFPELAUX.appendSql("SELECT CODPEL FROM TGFPELAUX WHERE (dbDate() - DHENTREG) > 7 AND ROWNUM <= 1000 ");
			}
			
			queDelTGFPELAUX.appendSql(")");
			queDelTGFPELAUX.executeUpdate();
			
			this.log("Finalizando o processo de limpeza da TGFPELAUX com registros anteriores a 7 dias.");
			
		} finally {
			NativeSql.releaseResources(queDelTGFPELAUX);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Metodo responsavel por analisar as notas que ainda nao entraram na tabela TGFPEL com num lote para fazer o reprocessamento
	 */
	private void insereReprocessamentosComLote() throws Exception {
		
		// An empty parameter becomes null so the fallback below applies.
		String topsExcProcessametoProntEnt = StringUtils.getEmptyAsNull((String) new MGECoreParameter().getParameter("TOPSEXCPRONTENT", 2, 0));
		
		JdbcWrapper jdbc = null;
		NativeSql sqlNotasReprocessamento = null;
		NativeSql sqlInsertNotasReprocessamento = null;
		
		ResultSet rsNotasReprocessamento = null;
		
		String tpEmisNfe = "1";
		
		try {

			this.log("Iniciando o reprocessamento de notas com número de lote.");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// BUSCO AS NOTAS COM NUMERO DE LOTE PARA INSERIR NA TGFPEL
			sqlNotasReprocessamento = new NativeSql(jdbc, this.getClass(), "queNotasReprocessamentoComLote.sql");
			// Today's date with the time cleared, e.g. 14:35 becomes 00:00 of the same day.
			sqlNotasReprocessamento.setNamedParameter("DTNEG", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
			
			// FILTRO AS NOTAS PELO TIPO DE OPERACAO
			if (topsExcProcessametoProntEnt != null) {
				sqlNotasReprocessamento.replaceSQLComment("LIST_CODTIPOPER", topsExcProcessametoProntEnt);
			} else {
				// With no operation types configured the placeholder becomes "0", so the SQL list
				// is never left empty.
				sqlNotasReprocessamento.replaceSQLComment("LIST_CODTIPOPER", "0");
			}
			
			// Caps each run at 10 candidate notes.
			sqlNotasReprocessamento.setMaxRows(10);
			sqlNotasReprocessamento.setFetchSize(10);

			rsNotasReprocessamento = sqlNotasReprocessamento.executeQuery();
			
			// PERCORRO AS NOTAS CANDIDATAS
			while (rsNotasReprocessamento.next()) {
				
				this.log("Inserindo a nota NUNOTA " + rsNotasReprocessamento.getBigDecimal("NUNOTA") + " para reprocessamento.");
				
				// VALIDO SE A TGFNFE ESTA COM TPEMISNFE DIFERENTE DE VAZIO E DE 1, EM ALGUMAS NOTAS PODE NAO TER O TPEMISNFE, DEFINO ENTAO O SERVICO 1
				if ((rsNotasReprocessamento.getString("TPEMISNFE") != null) && (!"1".equals(rsNotasReprocessamento.getString("TPEMISNFE")))) {
					// CASO TENHA TPEMISNFE DEFINO SERVICO 5
					tpEmisNfe = "5";
				} else {
					// CASO NAO TENHA TPEMISNFE OU SEJA 1 DEFINO SERVICO 1
					tpEmisNfe = "1";
				}
				
				// INSIRO A NOTA NA TGFPEL PARA REPROCESSAMENTO
				sqlInsertNotasReprocessamento = new NativeSql(jdbc);
				// Queued with status 1 and IDENTPROCESSO 'P', carrying the key and lote read from
				// the candidate row.
				sqlInsertNotasReprocessamento.appendSql("INSERT INTO TGFPEL (NUNOTA, STATUS, CHAVENFE, LOTE, TPEMIS, IDENTPROCESSO) " + 
														"VALUES (:NUNOTA, 1, :CHAVENFE, :LOTE, :TPEMIS, 'P')");
				sqlInsertNotasReprocessamento.setNamedParameter("NUNOTA", rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				sqlInsertNotasReprocessamento.setNamedParameter("CHAVENFE", rsNotasReprocessamento.getString("CHAVENFE"));
				sqlInsertNotasReprocessamento.setNamedParameter("LOTE", rsNotasReprocessamento.getString("NULOTENFE"));
				sqlInsertNotasReprocessamento.setNamedParameter("TPEMIS", tpEmisNfe);
				sqlInsertNotasReprocessamento.executeUpdate();
			}
			
			this.log("Finalizando o reprocessamento de notas com número de lote.");
			
		} finally {
			NativeSql.releaseResources(sqlNotasReprocessamento);
			NativeSql.releaseResources(sqlInsertNotasReprocessamento);
			// The ResultSet is closed explicitly here, unlike in the methods above.
			JdbcUtils.closeResultSet(rsNotasReprocessamento);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Metodo responsavel por analisar as notas que ainda nao entraram na tabela TGFPEL sem numero do lote para fazer o reprocessamento
	 */
	private void insereReprocessamentosSemLote() throws Exception {
		
		String topsExcProcessametoProntEnt = StringUtils.getEmptyAsNull((String) new MGECoreParameter().getParameter("TOPSEXCPRONTENT", 2, 0));
		
		JdbcWrapper jdbc = null;
		NativeSql sqlNotasReprocessamento = null;
		NativeSql sqlInsertNotasReprocessamento = null;
		NativeSql sqlDeleteTgfdin = null;
		NativeSql sqlUpdateTgfcab = null;
		NativeSql sqlDeleteTgfnfe = null;
		
		ResultSet rsNotasReprocessamento = null;
		
		String tpEmisNfe = "1";
		
		try {

			this.log("Iniciando o reprocessamento de notas sem número de lote.");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sqlNotasReprocessamento = new NativeSql(jdbc, this.getClass(), "queNotasReprocessamentoSemLote.sql");
			sqlNotasReprocessamento.setNamedParameter("DTNEG", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
			
			// FILTRO AS NOTAS PELO TIPO DE OPERACAO
			if (topsExcProcessametoProntEnt != null) {
				sqlNotasReprocessamento.replaceSQLComment("LIST_CODTIPOPER", topsExcProcessametoProntEnt);
			} else {
				sqlNotasReprocessamento.replaceSQLComment("LIST_CODTIPOPER", "0");
			}
			
			sqlNotasReprocessamento.setMaxRows(10);
			sqlNotasReprocessamento.setFetchSize(10);

			rsNotasReprocessamento = sqlNotasReprocessamento.executeQuery();
			
			while (rsNotasReprocessamento.next()) {
				
				this.log("Excluindo Pis e Cofins da nota NUNOTA " + rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				
				// EXCLUI O PIS E COFINS DA TGFDIN
				sqlDeleteTgfdin = new NativeSql(jdbc);
				// Only tax codes 6 and 7 are removed; other TGFDIN rows of the note remain.
				sqlDeleteTgfdin.appendSql("DELETE FROM TGFDIN WHERE NUNOTA = :NUNOTA AND CODIMP IN (6,7)");
				sqlDeleteTgfdin.setNamedParameter("NUNOTA", rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				sqlDeleteTgfdin.executeUpdate();
				
				this.log("Atualizando o TGFCAB.STATUSNFE da nota NUNOTA " + rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				
				// TIRA O STATUS NFE DA TGFCAB
				sqlUpdateTgfcab = new NativeSql(jdbc);
				// The steps run in this order before the insert: remove taxes 6 and 7, clear
				// STATUSNFE, delete TGFNFE, then queue the note.
				sqlUpdateTgfcab.appendSql("UPDATE TGFCAB SET STATUSNFE = NULL WHERE NUNOTA = :NUNOTA");
				sqlUpdateTgfcab.setNamedParameter("NUNOTA", rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				sqlUpdateTgfcab.executeUpdate();
				
				this.log("Excluindo a TGFNFE da nota NUNOTA " + rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				
				// EXCLUI A TGFNFE DA NOTA
				sqlDeleteTgfnfe = new NativeSql(jdbc);
				sqlDeleteTgfnfe.appendSql("DELETE FROM TGFNFE WHERE NUNOTA = :NUNOTA");
				sqlDeleteTgfnfe.setNamedParameter("NUNOTA", rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				sqlDeleteTgfnfe.executeUpdate();
				
				this.log("Inserindo a nota NUNOTA " + rsNotasReprocessamento.getBigDecimal("NUNOTA") + " para reprocessamento.");
				
				// VALIDO SE A TGFNFE ESTA COM TPEMISNFE DIFERENTE DE VAZIO E DE 1, EM ALGUMAS NOTAS PODE NAO TER O TPEMISNFE, DEFINO ENTAO O SERVICO 1
				if ((rsNotasReprocessamento.getString("TPEMISNFE") != null) && (!"1".equals(rsNotasReprocessamento.getString("TPEMISNFE")))) {
					// CASO TENHA TPEMISNFE DEFINO SERVICO 5
					tpEmisNfe = "5";
				} else {
					// CASO NAO TENHA TPEMISNFE OU SEJA 1 DEFINO SERVICO 1
					tpEmisNfe = "1";
				}
				
				// INSERE NA TGFPEL PARA REPROCESSAMENTO
				sqlInsertNotasReprocessamento = new NativeSql(jdbc);
				// Queued with status -1 and no key or lote, unlike the with-lote path, which uses
				// status 1.
				sqlInsertNotasReprocessamento.appendSql("INSERT INTO TGFPEL (NUNOTA, STATUS, TPEMIS, IDENTPROCESSO) " + 
														"VALUES (:NUNOTA, -1, :TPEMIS, 'P')");
				sqlInsertNotasReprocessamento.setNamedParameter("NUNOTA", rsNotasReprocessamento.getBigDecimal("NUNOTA"));
				sqlInsertNotasReprocessamento.setNamedParameter("TPEMIS", tpEmisNfe);
				sqlInsertNotasReprocessamento.executeUpdate();
			}
			
			this.log("Finalizando o reprocessamento de notas sem número de lote.");
			
		} finally {
			NativeSql.releaseResources(sqlNotasReprocessamento);
			NativeSql.releaseResources(sqlInsertNotasReprocessamento);
			NativeSql.releaseResources(sqlDeleteTgfdin);
			NativeSql.releaseResources(sqlUpdateTgfcab);
			NativeSql.releaseResources(sqlDeleteTgfnfe);
			JdbcUtils.closeResultSet(rsNotasReprocessamento);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Verifica se o parceiro da nota possui Classificacao de ICMS definida,
	 * registrando o motivo do erro caso nao possua
	 * @param nuNota
	 * @throws Exception
	 */
	public static void validaClassFiscalParceiro(BigDecimal nuNota)
		throws Exception
	{
		// An empty CLASSIFICMS is treated like a missing one, because getEmptyAsNull turns it into
		// null.
		String classicms = StringUtils.getEmptyAsNull( NativeSql.getString( "CLASSIFICMS", "TGFPAR", "CODPARC = (SELECT CODPARC FROM TGFCAB WHERE NUNOTA = ?)", nuNota ) );
		
		if ( classicms == null ) {
			// This only records the error reason; nothing is thrown.
			EnviadorProntaEntregaJobBean.atualizaMotivoErro(nuNota,"Parceiro da nota não possui Classificação de ICMS definida no cadastro, verifique.");
		}		
	}
	
	/**
	 * Verifica se o primeiro E-Mail de NF-e do parceiro da nota e valido,
	 * registrando o motivo do erro caso nao seja e o parametro mande validar
	 *  
	 * @param nuNota
	 * @throws Exception
	 */
	public static void validaEmailParceiro(BigDecimal nuNota)
		throws Exception
	{
		// A null or empty EMAILNFE skips validation entirely.
		String email = StringUtils.getEmptyAsNull( NativeSql.getString( "EMAILNFE", "TGFPAR", "CODPARC = (SELECT CODPARC FROM TGFCAB WHERE NUNOTA = ?)", nuNota ) );
		
		if ( email != null )
		{
			// transformando vírgula em ponto e vírgula
			email = email.replace( ",", ";" );
			int indexPv = email.indexOf( ";" );
			
			// se houve um ponto e vírgula pegar até ele
			if ( indexPv > -1 )
			{
				email = email.substring( 0, indexPv );
			}

			// retirando espaços em branco
			email = email.trim();
			
			// se for um email reconhecido como inválido
			if ( !ValidadorEmail.isValid( email ) )
			{
				// se o valor do parâmetro mandar rejeitar
				if ( MGECoreParameter.getParameterAsBoolean( "com.valida.email.parceiro.nfe" ) )
				{
					// An invalid address only records an error when the parameter is true;
					// otherwise it is accepted silently.
					String msg = String.format( 
							 "O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.", 
							 email );
					
					EnviadorProntaEntregaJobBean.atualizaMotivoErro( nuNota, msg );					
				}
			}

		}		
	}

	private void log (String log) throws Exception {
		
		// Writes to standard output only while the flag loaded in onSchedule is true.
		if (GERA_LOG) {
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("[UtilitariosProntaEntregaJob] - ");
			sb.append("[ " + log);
			sb.append(" ]");
		
			System.out.println(sb.toString());
		}
	}

}
