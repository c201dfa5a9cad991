/*
 * Runs one forced pass over the company's pending fiscal notes and CT-e documents. forcarEnvio
 * reads the filters and options from the request XML and has buscaNotasParaEnvio sort the matching
 * note numbers into six lists. It then hands each non-empty list to the matching
 * EnvioNotaSefazHelper method (buscarAutorizacaoNotas, gerarLoteNotas, inutilizarNotas,
 * cancelarNota and the CT-e variants). Most helper failures are caught and written to the schedule
 * log through gravarLog so that later steps still run, but the pending-return branch can abort the
 * pass. The Jape and JDBC sessions are opened first and closed in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.AgendamentoEnvioNotaConfig;
import br.com.meldaria.mgecomercial.model.facades.helpper.EnvioNotaSefazHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class EnvioNotaSPBean
  implements SessionBean
{
  private SessionContext context = null;
  
  public void forcarEnvio(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try
    {
      // Both sessions are opened before any parsing, so a missing parametros element still reaches
      // the finally block that closes them.
      hnd = JapeSession.open();
      hnd.setFindersMaxRows(-1);
      final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      
      Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
      BigDecimal nuAgendamento = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "nuAgendamento");
      BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "sequencia");
      String tipoAgendamento = XMLUtils.getAttributeAsString(parametros, "tipoAgendamento");
      BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codEmp");
      BigDecimal tolerancia = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "tolerancia");
      String listaTop = XMLUtils.getAttributeAsString(parametros, "listaTop");
      
      boolean imprimirAoAutorizar = XMLUtils.getAttributeAsBoolean(parametros, "imprimirAoAutorizar");
      boolean enviarNotasPendenteRetorno = XMLUtils.getAttributeAsBoolean(parametros, "enviarNotasPendenteRetorno");
      String justificativaCancelamento = XMLUtils.getAttributeAsString(parametros, "justificativaCancelamento");
      String justificativaInutilizacao = XMLUtils.getAttributeAsString(parametros, "justificativaInutilizacao");
      BigDecimal prazoCancelamento = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "prazoCancelamento");
      // The authentication object is cast to AuthenticationInfo; its user id is only used when
      // approved pending notes are cancelled.
      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
      
      String tipoDocumento = XMLUtils.getAttributeAsString(parametros, "tipoDocumento");
      
      // These six lists start empty and are filled in place by buscaNotasParaEnvio; the list a
      // note lands in decides which helper call it gets.
      Collection<BigDecimal> notasAguardAutorizacao = new ArrayList();
      Collection<BigDecimal> notasContingencia = new ArrayList();
      Collection<BigDecimal> notasPendenteRetorno = new ArrayList();
      Collection<BigDecimal> notasPendRetornoForaPrazo = new ArrayList();
      
      Collection<BigDecimal> ctesAguardAutorizacao = new ArrayList();
      Collection<BigDecimal> ctesContigencia = new ArrayList();
      
      EnvioNotaSefazHelper helper = new EnvioNotaSefazHelper();
      
      buscaNotasParaEnvio(dwfFacade, notasContingencia, notasAguardAutorizacao, notasPendenteRetorno, notasPendRetornoForaPrazo, codEmp, listaTop, tolerancia, enviarNotasPendenteRetorno, tipoDocumento, ctesAguardAutorizacao, ctesContigencia);
      
      // The schedule record is found by the composite key nuAgendamento, tipoAgendamento,
      // sequencia, in that order; the resulting config only tags the entries written by gravarLog.
      DynamicVO agendamento = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("AgendamentoTarefa", new Object[] { nuAgendamento, tipoAgendamento, sequencia });
      AgendamentoEnvioNotaConfig agendamentoConfig = new AgendamentoEnvioNotaConfig(agendamento);
      // When no row qualified, for example every row was beyond the day tolerance and none counted
      // as pending out of window, the pass stops with COM_E00405 before any helper runs; the outer
      // catch rethrows it through MGEModelException.throwMe.
      if ((notasAguardAutorizacao.isEmpty()) && (notasContingencia.isEmpty()) && (notasPendenteRetorno.isEmpty()) && (notasPendRetornoForaPrazo.isEmpty()) && (ctesAguardAutorizacao.isEmpty()) && (ctesContigencia.isEmpty())) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00405", new Exception(I18nServerSideBundle.getString("notasForaTolerancia", EnvioNotaSPBean.class)));
      }
      if ((notasContingencia.isEmpty()) && (notasAguardAutorizacao.isEmpty()) && (notasPendenteRetorno.isEmpty()) && (notasPendRetornoForaPrazo.isEmpty()) && 
        (ctesAguardAutorizacao.isEmpty()) && (ctesContigencia.isEmpty())) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00660", new Exception("Não foram selecionadas notas que estão aguardando autorização, foram geradas em contingência, ou pendente de retorno."));
      }
      // A failure in this step is written to the schedule log with code 1 and swallowed, so the
      // remaining lists are still processed.
      if (!notasAguardAutorizacao.isEmpty()) {
        try
        {
          helper.buscarAutorizacaoNotas(notasAguardAutorizacao, imprimirAoAutorizar);
        }
        catch (Exception e)
        {
          helper.gravarLog(dwfFacade, agendamentoConfig, 1, e.getMessage());
        }
      }
      if (!notasContingencia.isEmpty()) {
        try
        {
          helper.gerarLoteNotas(notasContingencia);
        }
        catch (Exception e)
        {
          helper.gravarLog(dwfFacade, agendamentoConfig, 1, e.getMessage());
        }
      }
      // Pending notes outside the day window go to inutilizarNotas with the request's
      // inutilization justification; a failure is logged under code 3 rather than 1.
      if (!notasPendRetornoForaPrazo.isEmpty()) {
        try
        {
          helper.inutilizarNotas(jdbc, justificativaInutilizacao, notasPendRetornoForaPrazo);
        }
        catch (Exception e)
        {
          helper.gravarLog(dwfFacade, agendamentoConfig, 3, e.getMessage());
        }
      }
      // Unlike the other branches, the authorization call here has no local catch, so an exception
      // aborts the pass and skips the CT-e steps below.
      if (!notasPendenteRetorno.isEmpty())
      {
        helper.buscarAutorizacaoNotas(notasPendenteRetorno, imprimirAoAutorizar);
        
        // After the authorization request, the same pending list is split by getNotasPorStatus
        // into notes with status A (match true) and the others (match false).
        Collection<BigDecimal> notasPendRetornoAprovadas = helper.getNotasPorStatus(dwfFacade, notasPendenteRetorno, "A", true);
        Collection<BigDecimal> notasPendRetornoNaoAprovadas = helper.getNotasPorStatus(dwfFacade, notasPendenteRetorno, "A", false);
        if (!notasPendRetornoAprovadas.isEmpty())
        {
          try
          {
            // Cancellation uses the request's justification, time limit and user id; the success
            // message is logged under code 4 only if cancelarNota returns normally, otherwise the
            // exception message is logged under the same code.
            helper.cancelarNota(notasPendRetornoAprovadas, justificativaCancelamento, prazoCancelamento, codUsuLogado);
            helper.gravarLog(dwfFacade, agendamentoConfig, 4, "Serviço executado com sucesso.");
          }
          catch (Exception e)
          {
            helper.gravarLog(dwfFacade, agendamentoConfig, 4, e.getMessage());
          }
        }
        if (!notasPendRetornoNaoAprovadas.isEmpty())
        {
          // The returned collection replaces the not-approved list before
          // notaNaoAprovadaMudouStatus checks it; if that check returns any note, COM_E00661 is
          // raised listing those note numbers and the CT-e steps are skipped.
          notasPendRetornoNaoAprovadas = helper.verificarNotaNaoExistenteSEFAZ(jdbc, justificativaInutilizacao, notasPendRetornoNaoAprovadas);
          Collection<BigDecimal> notasAltStatus = helper.notaNaoAprovadaMudouStatus(dwfFacade, notasPendRetornoNaoAprovadas);
          if (!notasAltStatus.isEmpty()) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00661", new Exception("As notas pendente de retorno " + notasAltStatus.toString() + " não foram aprovadas e mudou de status."));
          }
        }
      }
      // CT-e lists follow the same pattern as the note lists: failures are logged with code 1 and
      // do not stop the other list.
      if (!ctesAguardAutorizacao.isEmpty()) {
        try
        {
          helper.buscarAutorizacaoCTe(ctesAguardAutorizacao, imprimirAoAutorizar);
        }
        catch (Exception e)
        {
          helper.gravarLog(dwfFacade, agendamentoConfig, 1, e.getMessage());
        }
      }
      if (!ctesContigencia.isEmpty()) {
        try
        {
          helper.gerarLoteCTe(ctesContigencia);
        }
        catch (Exception e)
        {
          helper.gravarLog(dwfFacade, agendamentoConfig, 1, e.getMessage());
        }
      }
    }
    catch (Exception e)
    {
      // Every exception from the steps above, including the COM_ errors raised here, leaves the
      // method as an MGEModelException.
      MGEModelException.throwMe(e);
    }
    finally
    {
      // The JDBC session is closed before the Jape session that was opened first; both calls run
      // even if opening failed, in which case they receive null.
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Runs queEnvioNotaSefaz.sql for the company, optionally narrowed to a list of operation types
   * and adjusted by document type, and distributes each returned NUNOTA into the caller's lists;
   * it opens and closes its own JDBC session from the facade.
   */
  private void buscaNotasParaEnvio(EntityFacade dwfFacade, Collection<BigDecimal> notasContingencia, Collection<BigDecimal> notasAguardAutorizacao, Collection<BigDecimal> notasPendenteRetorno, Collection<BigDecimal> notasPendRetornoForaPrazo, BigDecimal codEmp, String listaTop, BigDecimal tolerancia, boolean enviarNotasPendenteRetorno, String tipoDocumento, Collection<BigDecimal> ctesAguardAutorizacao, Collection<BigDecimal> ctesContigencia)
    throws Exception
  {
    JdbcWrapper jdbc = null;
    NativeSql sqlNotas = null;
    ResultSet rsetNotas = null;
    try
    {
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      
      sqlNotas = new NativeSql(jdbc);
      sqlNotas.loadSql(getClass(), "queEnvioNotaSefaz.sql");
      
      // An empty or null list leaves the query unfiltered by CODTIPOPER.
      String listaTopSQL = StringUtils.getEmptyAsNull(listaTop);
      if (listaTopSQL != null)
      {
        // a lista é concatenada ao SQL, então só aceita códigos numéricos separados por vírgula
        if (!listaTopSQL.matches("[\\d\\s,-]+")) {
          throw new Exception("Lista de TOPs inválida.");
        }
        // Because the list text is appended verbatim, only the pattern check guards it: "1100,
        // 1101" passes and yields IN ( 1100, 1101 ), while any letter, quote or semicolon throws
        // before the SQL is extended.
        sqlNotas.appendSql(" \t\tAND CAB.CODTIPOPER IN ( ");
        sqlNotas.appendSql(listaTop);
        sqlNotas.appendSql(" ) ");
      }
      sqlNotas.setNamedParameter("CODEMP", codEmp);
      // tipoDocumento selects optional SQL sections: "B" calls removeSQLComment for MOD55, "C" for
      // both MOD55 and MOD67, and a value not found inside the string B-C leaves the query as
      // loaded.
      if ("B-C".indexOf(tipoDocumento) > -1)
      {
        sqlNotas.removeSQLComment("MOD55");
        if ("C".equals(tipoDocumento)) {
          sqlNotas.removeSQLComment("MOD67");
        }
      }
      rsetNotas = sqlNotas.executeQuery();
      while (rsetNotas.next()) {
        // A tolerance whose integer part is 0 disables the age limit; otherwise a row counts only
        // if DIASCORRIDOS <= tolerancia, so with tolerance 5 a note at 5 days is processed and one
        // at 6 days is not.
        if ((tolerancia.intValue() == 0) || (rsetNotas.getBigDecimal("DIASCORRIDOS").compareTo(tolerancia) <= 0))
        {
          // A non-null STATUSCTE marks the row as a CT-e and takes precedence over STATUSNFE; a
          // CT-e status other than E or S puts the row in no list.
          if (rsetNotas.getString("STATUSCTE") != null) {
            if ("E".equals(rsetNotas.getString("STATUSCTE")))
            {
              ctesAguardAutorizacao.add(rsetNotas.getBigDecimal("NUNOTA"));
            }
            else if ("S".equals(rsetNotas.getString("STATUSCTE")))
            {
              ctesContigencia.add(rsetNotas.getBigDecimal("NUNOTA"));
            }
          }
          else if ("E".equals(rsetNotas.getString("STATUSNFE")))
          {
            notasAguardAutorizacao.add(rsetNotas.getBigDecimal("NUNOTA"));
          }
          else if ("P".equals(rsetNotas.getString("STATUSNFE")))
          {
            if (enviarNotasPendenteRetorno) {
              notasPendenteRetorno.add(rsetNotas.getBigDecimal("NUNOTA"));
            } else {
              notasAguardAutorizacao.add(rsetNotas.getBigDecimal("NUNOTA"));
            }
          }
          else
          {
            notasContingencia.add(rsetNotas.getBigDecimal("NUNOTA"));
          }
        }
        else if ((rsetNotas.getString("STATUSNFE") != null) && 
          ("P".equals(rsetNotas.getString("STATUSNFE"))) && 
          (enviarNotasPendenteRetorno)) {
          notasPendRetornoForaPrazo.add(rsetNotas.getBigDecimal("NUNOTA"));
        }
      }
    }
    finally
    {
      // Resources are released in reverse order of creation, result set first and JDBC session
      // last, even when the query or the list check throws.
      JdbcUtils.closeResultSet(rsetNotas);
      NativeSql.releaseResources(sqlNotas);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  public void ejbRemove()
    throws EJBException, RemoteException
  {}
  
  public void ejbActivate()
    throws EJBException, RemoteException
  {}
  
  public void ejbPassivate()
    throws EJBException, RemoteException
  {}
  
  public void setSessionContext(SessionContext ctx)
    throws EJBException, RemoteException
  {
    this.context = ctx;
  }
}
