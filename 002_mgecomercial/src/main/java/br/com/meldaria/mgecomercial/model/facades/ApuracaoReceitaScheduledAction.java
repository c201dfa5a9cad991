/*
 * Scheduled job that, on each run, takes the highest NUAPURACAO per CODEMP among TGFARM rows with
 * ATIVO = 'S' and STATUS = 'A', then processes each one in its own transaction. An outer JDBC
 * session streams those rows. Inside each transaction a fresh session hands the row to
 * ApuracaoReceitaHelpper, which either finalizes it or processes notes by its reference. A failing
 * company is rolled back and the loop moves on. A failure in the query or in session setup is
 * logged to the scheduler context and ends the run.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.ApuracaoReceitaHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

@SuppressWarnings("serial")
public class ApuracaoReceitaScheduledAction implements ScheduledAction {

	/**
	 * Day-of-month value that forces finalization; it is compared against today's date inside the
	 * transaction block.
	 */
	public static final int PRIMEIRO_DIA_MES = 1;

	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		
		try {	
			hnd = JapeSession.open();
			hnd.setCanTimeout(false );
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = null;
			NativeSql queApuracoesPorEmpresa = null;
			ResultSet rsetApuracoesPorEmpresa = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				jdbc.setQueryTimeout(0);
				
				queApuracoesPorEmpresa = new NativeSql(jdbc);
				
				/*
				 * RECUPERA A ÚLTIMA APURAÇÃO DE CADA EMPRESA
				 * 
				 * Essa verificação se dá no sentido de processar apenas as apurações vigentes para cada
				 * empresa.
				 */
				queApuracoesPorEmpresa.appendSql("SELECT TAB.NUAPURACAO ");  
				queApuracoesPorEmpresa.appendSql("\t   , TAB.CODEMP ");
				// A correlated subquery reads the DTREF of the chosen row so that it can be passed
				// to the helper.
				queApuracoesPorEmpresa.appendSql("\t   , (SELECT DTREF FROM TGFARM WHERE NUAPURACAO = TAB.NUAPURACAO) AS DTREF ");
				queApuracoesPorEmpresa.appendSql("FROM ( ");
				queApuracoesPorEmpresa.appendSql("\t  SELECT CODEMP ");
				// Only the highest number per company is kept. For example, company 1 with active
				// open rows 10 and 12 yields only 12, so row 10 is not processed here.
				queApuracoesPorEmpresa.appendSql("         , MAX(NUAPURACAO) AS NUAPURACAO ");
				queApuracoesPorEmpresa.appendSql("\t  FROM TGFARM ");
				queApuracoesPorEmpresa.appendSql("\t  WHERE ATIVO = 'S' ");  
				queApuracoesPorEmpresa.appendSql("\t  \t  AND STATUS = 'A' ");
				queApuracoesPorEmpresa.appendSql("\t  GROUP BY CODEMP ");
				queApuracoesPorEmpresa.appendSql(") TAB ");
				
				
				rsetApuracoesPorEmpresa = queApuracoesPorEmpresa.executeQuery();
				  
				while(rsetApuracoesPorEmpresa.next()) {
					// Held in final locals so the anonymous TXBlock below can capture them.
					final BigDecimal nroApuracao = rsetApuracoesPorEmpresa.getBigDecimal("NUAPURACAO");
					final BigDecimal codEmp      = rsetApuracoesPorEmpresa.getBigDecimal("CODEMP");
					final Timestamp dtRef    	 = rsetApuracoesPorEmpresa.getTimestamp("DTREF");

					try {
					hnd.execWithTX(new JapeSession.TXBlock() {
						
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								// A second session is opened inside the transaction instead of
								// reusing the outer one, which is still iterating the result set.
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								jdbc.setQueryTimeout(0);							
								
								ApuracaoReceitaHelpper helpper = new ApuracaoReceitaHelpper(dwfFacade, jdbc, nroApuracao, codEmp, dtRef);
								
								Timestamp now = TimeUtils.getNow();
								// Finalizes when today is day 1, or when the helper finds no
								// apuração for the start of this month; otherwise it processes
								// notes. For example, on the 15th it finalizes only if
								// existeApuracaoNestaReferencia is false for the 1st.
								if (TimeUtils.getValueFieldTimestamp(now, Calendar.DATE) == ApuracaoReceitaScheduledAction.PRIMEIRO_DIA_MES || (! helpper.existeApuracaoNestaReferencia(TimeUtils.getInicioPeriodo(now, TimeUtils.TipoPeriodo.MES)))){
									helpper.finalizarApuracao();
								} else {
									helpper.processarNotasPelaReferencia();
								}
								
							} catch (Exception e) {
								// The error is printed and rethrown so this transaction is rolled
								// back instead of committing partial changes.
								e.printStackTrace();
								System.out.println("Não foi possível processar a apuração " + nroApuracao + ".\nErro : " + e.getMessage() + ".");
								
								// A exceção é relançada para desfazer apenas esta apuração;
								// as demais seguem em suas próprias transações.
								throw e;
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});	
					} catch (Exception e) {
						// A falha já foi registrada; segue para a próxima empresa.
					}
				}
			} finally {
				// Runs even if the query or the loop throws. Per-company sessions were already
				// closed in their own finally.
				NativeSql.releaseResources(queApuracoesPorEmpresa);
				JdbcUtils.closeResultSet(rsetApuracoesPorEmpresa);
				JdbcWrapper.closeSession(jdbc);
			};
		} catch (Exception e) {
			e.printStackTrace();
			// Reached only by failures outside the per-company block, such as the query itself,
			// and the rest of this run is skipped.
			ctx.log(e.getMessage());
		} finally {
			JapeSession.close(hnd);
		}		
	}
}
