package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dynaform.PrecoMedioProdutoEmpresaDynaformHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.ejb.SessionBean;

/**
 * Scheduled job that regenerates the average-price data for the whole previous calendar month.
 */
public class AgendadorBaseIPIEmpresasInterdependentesJobBean
  extends BaseSPBean
  implements SessionBean
{
  public void onSchedule()
    throws Exception, MGEModelException
  {
    try
    {
      PrecoMedioProdutoEmpresaDynaformHelper precoMedioProdutoEmpresaHelper = new PrecoMedioProdutoEmpresaDynaformHelper();
      
      Timestamp dataAtual = TimeUtils.getNow();
      // The current date is moved back one month, then the end of that month is taken.
      // For example, on the 15th of March this gives the end of February.
      Timestamp dtFimPeriodo = TimeUtils.getFinalPeriodo(new Timestamp(TimeUtils.add(dataAtual.getTime(), -1, Calendar.MONTH)), TimeUtils.TipoPeriodo.MES);
      Timestamp dtInicioPeriodo = TimeUtils.getInicioPeriodo(dtFimPeriodo, TimeUtils.TipoPeriodo.MES);
      
      precoMedioProdutoEmpresaHelper.geracaoDados(dtInicioPeriodo, dtFimPeriodo);
    }
    catch (Exception e)
    {
      // Errors are only printed, so a failed run leaves no rollback and the scheduler sees the run
      // as successful.
      e.printStackTrace();
    }
  }
}
