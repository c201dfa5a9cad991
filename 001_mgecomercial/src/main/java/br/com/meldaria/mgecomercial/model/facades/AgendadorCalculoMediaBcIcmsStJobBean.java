/*
 * Scheduled job that runs the ICMS-ST base average calculation once for each row returned by
 * queDadosJob.sql. Each run first recomputes the reference month start, then opens a Jape session
 * and a JDBC session and passes one CalculoMediaBcIcmsSTBean per row to
 * CalculoMediaBcIcmsStHelper. Errors are printed and swallowed, so a failing row ends the run
 * early while the scheduler sees a normal return.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.CalculoMediaBcIcmsStHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

public class AgendadorCalculoMediaBcIcmsStJobBean
  extends BaseSPBean
  implements SessionBean
{
  private static final String TIPO_AGENDAMENTO = "EDI";
  JdbcWrapper jdbc;
  /**
   * Both dates are set when the bean instance is created and set again at the start of each run,
   * so a pooled instance that lives past a month boundary uses the current reference month.
   */
  Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
  
  /**
   * First day of the current month with the time cleared, so on 15 March at 14:30 it is 1 March at
   * 00:00.
   */
  Timestamp dtRef = TimeUtils.clearTime(TimeUtils.getInicioPeriodo(this.dtAtual, TimeUtils.TipoPeriodo.MES));
  
  public void onSchedule()
    throws Exception, MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    
    this.dtAtual = new Timestamp(TimeUtils.getToday());
    this.dtRef = TimeUtils.clearTime(TimeUtils.getInicioPeriodo(this.dtAtual, TimeUtils.TipoPeriodo.MES));
    
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    try
    {
      hnd = JapeSession.open();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      
      // A single parameter object is reused for every row, and each field the loop uses is set
      // again on each pass so no row inherits the previous row's values.
      CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean = new CalculoMediaBcIcmsSTBean();
      
      NativeSql queDadosJob = null;
      ResultSet rsDadosJob = null;
      try
      {
        queDadosJob = new NativeSql(jdbc, AgendadorCalculoMediaBcIcmsStJobBean.class, "queDadosJob.sql");
        rsDadosJob = queDadosJob.executeQuery();
        while (rsDadosJob.next())
        {
          calculoMediaBcIcmsSTBean.setNroUnico(rsDadosJob.getBigDecimal("NROUNICO"));
          calculoMediaBcIcmsSTBean.setLisProdExc(rsDadosJob.getString("LISPRODEXC"));
          calculoMediaBcIcmsSTBean.setDtRef(this.dtRef);
          // Job runs pass product code zero, user code zero and the "S" job flag in place of
          // values taken from the query row.
          calculoMediaBcIcmsSTBean.setCodProd(BigDecimal.ZERO);
          calculoMediaBcIcmsSTBean.setEhJob("S");
          calculoMediaBcIcmsSTBean.setCodUsuario(BigDecimal.ZERO);
          // A new helper is built for each row over the same JDBC session, so all rows in a run
          // share one connection.
          CalculoMediaBcIcmsStHelper calcMedBcIcmsStHelper = new CalculoMediaBcIcmsStHelper(jdbc);
          calcMedBcIcmsStHelper.processarCalculoDaMedia(calculoMediaBcIcmsSTBean);
        }
      }
      finally
      {
        // The query and result set are released here, before the outer finally closes the JDBC
        // session they depend on.
        NativeSql.releaseResources(queDadosJob);
        JdbcUtils.closeResultSet(rsDadosJob);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
}
