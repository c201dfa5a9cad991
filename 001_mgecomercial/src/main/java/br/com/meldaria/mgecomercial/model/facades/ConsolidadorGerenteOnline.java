/*
 * Runs as a scheduled job that consolidates data only when neither the system property nor the
 * core parameter switches it off. It opens one JDBC session, asks ConsolidadorGerenteOnlineHelper
 * for the consolidation configurations, and hands each one back to that same helper to process in
 * list order. Any exception is printed and not rethrown, so the scheduler sees a normal return.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.List;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ConsolidadorGerenteOnline
  implements ScheduledAction
{
  public static final String IGNORE_CONSOLIDADOR_JOB = "ignore.consolidador.job";

  public void onTime(ScheduledActionContext context)
  {
    JdbcWrapper jdbc = null;
    ConsolidadorGerenteOnlineHelper helper = null;
    try {
      // Boolean.valueOf yields false for an absent property, so the job runs unless the property
      // is set to "true", ignoring case.
      if (Boolean.valueOf(System.getProperty("ignore.consolidador.job")).booleanValue()) {
        return;
      }

      boolean usaConsolidacao = MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados");

      if (!(usaConsolidacao)) {
        return;
      }

      // Consolidation can run long, so both the session handle timeout and the query timeout are
      // disabled before any SQL is issued.
      JapeSession.getCurrentSession().getTopMostHandle().setCanTimeout(false);

      JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

      helper = new ConsolidadorGerenteOnlineHelper(jdbc);
      List<ConsolidadorGerenteOnlineHelper.ConfigConsolidacao> listConfigs = helper.lerConfiguracoesConsolidacao();
      for (ConsolidadorGerenteOnlineHelper.ConfigConsolidacao config : listConfigs)
      {
        helper.processaConfigConsolidacao(config);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    } finally {
      // Both cleanup steps run on every exit path, including the early returns, where jdbc and
      // helper are still null.
      JdbcWrapper.closeSession(jdbc);
      if (helper != null)
        helper.truncateTabelaTemporaria();
    }
  }
}
