/*
 * Runs the ICMS-ST base average calculation described by a bean, for use as a background Runnable.
 * It opens a Jape session and a JDBC session with query timeouts disabled, raises the transaction
 * timeout, and hands the work to CalculoMediaBcIcmsStHelper. Errors inside the calculation are
 * printed and recorded on BackgroundProcess rather than rethrown, while setup errors go through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.mgecomercial.model.facades.CalculoMediaBcIcmsSTBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CalculoMediaBcIcmsStProcess
  implements Runnable
{
  private CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean;
  
  public CalculoMediaBcIcmsStProcess(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean)
  {
    this.calculoMediaBcIcmsSTBean = calculoMediaBcIcmsSTBean;
  }
  
  /**
   * Runnable cannot throw checked exceptions, so any failure is rethrown as a RuntimeException
   * carrying the original as its cause.
   */
  @Override
  public void run()
  {
    try
    {
      processar();
    }
    catch (Exception e)
    {
      RuntimeException r = new RuntimeException();
      r.initCause(e);
      throw r;
    }
  }
  
  public void processar()
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    try
    {
      if (this.calculoMediaBcIcmsSTBean == null) {
        throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00705", new Exception("Erro interno calculoMediaBcIcmsSTBean está nulo!")));
      }
      hnd = JapeSession.open();
      hnd.setCanTimeout(false);
      JdbcWrapper jdbcWrapper = null;
      try
      {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.setQueryTimeout(0);
        jdbcWrapper.openSession();
        
        // 604800 seconds is seven days (7 × 24 × 3600), which lets a long calculation finish
        // inside a single transaction.
        TXManagerUtil.lookup().setTransactionTimeout(604800);
        JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
        try
        {
          CalculoMediaBcIcmsStHelper calcMedBcIcmsStHelper = new CalculoMediaBcIcmsStHelper(jdbcWrapper);
          calcMedBcIcmsStHelper.processarCalculoDaMedia(this.calculoMediaBcIcmsSTBean);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          BackgroundProcess.getInstance().setError(e);
        }
      }
      finally
      {
        // The JDBC session closes here before the outer finally closes the Jape session, so
        // resources are released innermost first, even when the helper fails.
        JdbcWrapper.closeSession(jdbcWrapper);
      }
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      JapeSession.close(hnd);
    }
  }
}
