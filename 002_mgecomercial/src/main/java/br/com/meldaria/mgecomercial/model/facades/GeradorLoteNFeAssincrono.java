/*
 * Scheduled job that sends queued notes to SEFAZ in lots through EnvioNotaSefazHelper. Each onTime
 * pass opens a Jape session, installs a synthetic authentication and loads candidate notes with a
 * packaged query. It then splits them into send, resend and already-sent sets by STATUSNFE and
 * TIPO. Already-sent notes are purged from the TGFNPG queue, and the send set and then the resend
 * set each go to gerarLoteNotas. After each lot, finished notes are purged, pending ones have
 * their attempt counter bumped, and errors are written to TGFLFT when a billing queue exists. A
 * session property holding per-note errors is shared by the purge and logging steps.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.mgecomercial.model.facades.helpper.EnvioNotaSefazHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;

public class GeradorLoteNFeAssincrono
  implements ScheduledAction
{
  private static final String PENDENTE = "P";
  private static final String REENVIO = "R";
  
  /**
   * Runs one full pass per scheduler call. Any exception that escapes the inner handling,
   * including failures while logging or updating the queue, is printed and logged through ctx, and
   * the pass ends. The finally block closes the JDBC session and then the Jape session, the
   * reverse of the order in which they were opened.
   */
  public void onTime(ScheduledActionContext ctx)
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try
    {
      hnd = JapeSession.open();
      // Must run after JapeSession.open and before any query, because the AuthenticationInfo it
      // makes current is later copied into the ServiceContext.
      registrarAuthenticationInfo();
      
      JapeSession.putProperty("br.com.meldaria.geracao.lote.nfe.assincrona", Boolean.valueOf(true));
      // Starts a fresh, empty error list for this pass. removerNotasFila spares the notes in this
      // list and the one-argument log method records them, so the list has to exist before either
      // runs.
      JapeSession.putProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro", new ArrayList());
      
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      
      Collection<BigDecimal> notasParaEnvio = new ArrayList();
      Collection<BigDecimal> notasParaReenvio = new ArrayList();
      Collection<BigDecimal> notasJaEnviadas = new ArrayList();
      
      buildNotasGeracaoLote(jdbc, notasParaEnvio, notasParaReenvio, notasJaEnviadas);
      // Already-sent notes are never resubmitted, only purged, and the purge still deletes only
      // queue rows whose note status is set and outside V, R and I.
      removerNotasFila(jdbc, notasJaEnviadas);
      
      EnvioNotaSefazHelper helper = new EnvioNotaSefazHelper();
      
      // gerarLoteNotas runs with no incoming request, so a context with an empty requestBody and
      // the job's authentication is built and made current. The unregistry call in the finally
      // block detaches it even when a later step throws.
      ServiceContext sctx = new ServiceContext(null);
      try
      {
        Element requestBody = new Element("requestBody");
        sctx.setRequestBody(requestBody);
        sctx.setAutentication(AuthenticationInfo.getCurrent());
        sctx.makeCurrent();
        if (!notasParaEnvio.isEmpty()) {
          try
          {
            helper.gerarLoteNotas(notasParaEnvio);
            removerNotasFila(jdbc, notasParaEnvio);
            atualizarNotasFila(jdbc, notasParaEnvio);
            registrarLogFaturamentoGrandesVolumes(jdbc);
          }
          catch (Exception e)
          {
            // On failure no row is purged. Every note in the set has its attempt counted and, when
            // a billing queue exists, gets the exception message logged.
            atualizarNotasFila(jdbc, notasParaEnvio);
            registrarLogFaturamentoGrandesVolumes(jdbc, notasParaEnvio, e.getMessage());
          }
        }
        // This has its own try block, so a failure of the send set does not stop the resend set
        // from being attempted in the same pass.
        if (!notasParaReenvio.isEmpty()) {
          try
          {
            helper.gerarLoteNotas(notasParaReenvio);
            removerNotasFila(jdbc, notasParaReenvio);
            atualizarNotasFila(jdbc, notasParaReenvio);
            registrarLogFaturamentoGrandesVolumes(jdbc);
          }
          catch (Exception e)
          {
            atualizarNotasFila(jdbc, notasParaReenvio);
            registrarLogFaturamentoGrandesVolumes(jdbc, notasParaReenvio, e.getMessage());
          }
        }
      }
      finally
      {
        sctx.unregistry();
      }
    }
    catch (Exception ignored)
    {
      ignored.printStackTrace();
      ctx.log(ignored.getMessage());
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Places each row in exactly one of the three collections, keyed by NUNOTA. The collections are
   * filled in place and are not cleared first.
   */
  private void buildNotasGeracaoLote(JdbcWrapper jdbc, Collection<BigDecimal> notasParaEnvio, Collection<BigDecimal> notasParaReenvio, Collection<BigDecimal> notasJaEnviadas)
    throws Exception
  {
    NativeSql queNotas = null;
    try
    {
      queNotas = new NativeSql(jdbc);
      queNotas.loadSql(getClass(), "GeradorLoteNFeAssincrono_queNotasParaGerarLote.sql");
      ResultSet rs = queNotas.executeQuery();
      while (rs.next())
      {
        String statusNFE = rs.getString("STATUSNFE");
        String tipoEnvio = rs.getString("TIPO");
        // Sem status ou com status V, R ou I a nota ainda precisa ser enviada
        if ((statusNFE == null) || ("V-R-I".indexOf(statusNFE) > -1))
        {
          // Only TIPO "R" routes a pending note to the resend set; any other TIPO, null included,
          // sends it to the normal set.
          if ("R".equals(tipoEnvio)) {
            notasParaReenvio.add(rs.getBigDecimal("NUNOTA"));
          } else {
            notasParaEnvio.add(rs.getBigDecimal("NUNOTA"));
          }
        }
        else {
          notasJaEnviadas.add(rs.getBigDecimal("NUNOTA"));
        }
      }
    }
    finally
    {
      NativeSql.releaseResources(queNotas);
    }
  }
  
  /**
   * Counts one more sending attempt for each given note: QTDENVIO is incremented with null treated
   * as 0, so null becomes 1 and 2 becomes 3, and DHULTTENTA is stamped. The EXISTS clause skips
   * notes whose TGFCAB status is set and outside V, R and I, which leaves finished notes
   * untouched. An empty collection issues no statement.
   */
  private void atualizarNotasFila(JdbcWrapper jdbc, Collection<BigDecimal> notas)
    throws Exception
  {
    if (CollectionUtils.isNotEmpty(notas))
    {
      NativeSql queNotas = null;
      try
      {
        queNotas = new NativeSql(jdbc);
        
        queNotas.setReuseStatements(true);
        queNotas.setBatchUpdateSize(100);
        
        queNotas.appendSql("UPDATE TGFNPG");
        queNotas.appendSql(" SET QTDENVIO = nullValue(QTDENVIO, 0) + 1,");
        queNotas.appendSql("     DHULTTENTA = dbDate()");
        queNotas.appendSql(" WHERE");
        queNotas.appendSql("   EXISTS(SELECT 1 FROM TGFCAB C");
        queNotas.appendSql("          WHERE ");
        queNotas.appendSql("             C.NUNOTA = :NUNOTA");
        queNotas.appendSql("             AND C.NUNOTA = TGFNPG.NUNOTA");
        queNotas.appendSql("             AND (C.STATUSNFE IS NULL OR C.STATUSNFE IN('V', 'R', 'I')))");
        for (BigDecimal nuNota : notas)
        {
          // Parameters are reset for each note because the same statement is reused for every
          // batch entry.
          queNotas.cleanParameters();
          queNotas.setNamedParameter("NUNOTA", nuNota);
          queNotas.addBatch();
        }
        queNotas.flushBatchTail();
      }
      finally
      {
        NativeSql.releaseResources(queNotas);
      }
    }
  }
  
  /**
   * Deletes queue rows for the given notes, except those in the session error list, and only when
   * the note's TGFCAB status is set and outside V, R and I. Example: for {10, 11, 12} with 11 in
   * the error list, the IN clause covers 10 and 12, and each of those rows is deleted only if its
   * status qualifies. Matching against the error list uses BigDecimal.equals, which also compares
   * scale.
   */
  private void removerNotasFila(JdbcWrapper jdbc, Collection<BigDecimal> notas)
    throws Exception
  {
    if (CollectionUtils.isNotEmpty(notas))
    {
      // The collection is copied so that removing error notes leaves the caller's collection
      // unchanged, since onTime passes that collection on to atualizarNotasFila afterwards.
      Collection<BigDecimal> notasParaRetirarFila = new ArrayList(notas);
      
      Collection<ServicosNFeHelper2.NotaErro> notasComErro = (Collection)JapeSession.getProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro");
      if (notasComErro != null) {
        for (ServicosNFeHelper2.NotaErro notaErro : notasComErro) {
          notasParaRetirarFila.remove(notaErro.getNuNota());
        }
      }
      if (CollectionUtils.isNotEmpty(notasParaRetirarFila))
      {
        NativeSql queNotas = null;
        try
        {
          queNotas = new NativeSql(jdbc);
          queNotas.appendSql("DELETE FROM TGFNPG ");
          queNotas.appendSql(" WHERE TGFNPG.NUNOTA IN(SELECT NUNOTA");
          queNotas.appendSql("\t\t\t\t\t\tFROM");
          queNotas.appendSql("\t\t\t\t\t\t   TGFCAB C");
          queNotas.appendSql("\t\t\t\t\t\tWHERE");
          queNotas.appendSql("\t\t\t\t\t\t   C.NUNOTA = TGFNPG.NUNOTA");
          queNotas.appendSql("\t\t\t\t\t\t   AND C.STATUSNFE IS NOT NULL");
          queNotas.appendSql("\t\t\t\t\t\t   AND C.STATUSNFE NOT IN('V', 'R', 'I')");
          queNotas.appendSql("\t\t\t\t\t\t   AND ");
          queNotas.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasParaRetirarFila));
          queNotas.appendSql(" )");
          
          queNotas.executeUpdate();
        }
        finally
        {
          NativeSql.releaseResources(queNotas);
        }
      }
    }
  }
  
  /**
   * Records the same lot-level failure message for every note in the set, but only when
   * FaturamentoGrandesVolumes reports a billing queue and msg is neither null nor empty. Each
   * note's earlier TGFLFT row with NUMLOTE 0 is deleted at once, while the inserts are batched and
   * flushed at the end.
   */
  private void registrarLogFaturamentoGrandesVolumes(JdbcWrapper jdbc, Collection<BigDecimal> notas, String msg)
    throws Exception
  {
    if ((!FaturamentoGrandesVolumes.temFilaFaturamento()) || (StringUtils.getEmptyAsNull(msg) == null)) {
      return;
    }
    NativeSql insertLog = null;
    NativeSql deleteLog = null;
    try
    {
      deleteLog = new NativeSql(jdbc);
      deleteLog.appendSql("DELETE FROM TGFLFT WHERE NUMLOTE = :NUMLOTE AND NUNOTA = :NUNOTA");
      
      insertLog = new NativeSql(jdbc);
      insertLog.setReuseStatements(true);
      insertLog.setBatchUpdateSize(100);
      insertLog.appendSql("INSERT INTO TGFLFT(NUMLOTE, NUNOTA, DHALTER, MSG)");
      insertLog.appendSql(" VALUES(:NUMLOTE, :NUNOTA, :DHALTER, :MSG)");
      for (BigDecimal nuNota : notas)
      {
        deleteLog.cleanParameters();
        deleteLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
        deleteLog.setNamedParameter("NUNOTA", nuNota);
        deleteLog.executeUpdate();
        
        StringBuilder erro = new StringBuilder();
        erro.append("Erro no envio do lote para SEFAZ. ").append(msg);
        if (erro.length() > 0)
        {
          // MSG is capped at 4000 characters, and the 34-character prefix counts toward that cap.
          // A 4000-character exception message is therefore stored as the prefix plus the
          // message's first 3966 characters.
          if (erro.length() > 4000) {
            insertLog.setNamedParameter("MSG", erro.substring(0, 4000));
          } else {
            insertLog.setNamedParameter("MSG", erro.toString());
          }
          insertLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
          insertLog.setNamedParameter("NUNOTA", nuNota);
          insertLog.setNamedParameter("DHALTER", TimeUtils.getNow());
          insertLog.addBatch();
        }
      }
      insertLog.flushBatchTail();
    }
    finally
    {
      NativeSql.releaseResources(deleteLog);
      NativeSql.releaseResources(insertLog);
    }
  }
  
  /**
   * Used after a successful gerarLoteNotas to log each entry of the session error list with its
   * own message, replacing any earlier TGFLFT row with NUMLOTE 0 for that note. Nothing is written
   * when there is no billing queue or the list is empty.
   */
  private void registrarLogFaturamentoGrandesVolumes(JdbcWrapper jdbc)
    throws Exception
  {
    if (!FaturamentoGrandesVolumes.temFilaFaturamento()) {
      return;
    }
    Collection<ServicosNFeHelper2.NotaErro> notasComErro = (Collection)JapeSession.getProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro");
    if (CollectionUtils.isNotEmpty(notasComErro))
    {
      NativeSql insertLog = null;
      NativeSql deleteLog = null;
      try
      {
        deleteLog = new NativeSql(jdbc);
        deleteLog.appendSql("DELETE FROM TGFLFT WHERE NUMLOTE = :NUMLOTE AND NUNOTA = :NUNOTA");
        
        insertLog = new NativeSql(jdbc);
        insertLog.setReuseStatements(true);
        insertLog.setBatchUpdateSize(100);
        insertLog.appendSql("INSERT INTO TGFLFT(NUMLOTE, NUNOTA, DHALTER, MSG)");
        insertLog.appendSql(" VALUES(:NUMLOTE, :NUNOTA, :DHALTER, :MSG)");
        for (ServicosNFeHelper2.NotaErro nota : notasComErro)
        {
          deleteLog.cleanParameters();
          deleteLog.setReuseStatements(true);
          deleteLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
          deleteLog.setNamedParameter("NUNOTA", nota.getNuNota());
          deleteLog.executeUpdate();
          
          StringBuilder erro = new StringBuilder();
          erro.append("Erro no processamento de lote assíncrono. ").append(nota.getErro());
          if (erro.length() > 0)
          {
            if (erro.length() > 4000) {
              insertLog.setNamedParameter("MSG", erro.substring(0, 4000));
            } else {
              insertLog.setNamedParameter("MSG", erro.toString());
            }
            insertLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
            insertLog.setNamedParameter("NUNOTA", nota.getNuNota());
            insertLog.setNamedParameter("DHALTER", TimeUtils.getNow());
            insertLog.addBatch();
          }
        }
        insertLog.flushBatchTail();
      }
      finally
      {
        NativeSql.releaseResources(deleteLog);
        NativeSql.releaseResources(insertLog);
      }
    }
  }
  
  /**
   * Builds a synthetic login for the job. The id string joins the current time, a zero and this
   * instance's hashCode with colons, and its String hash becomes the Integer id passed to
   * AuthenticationInfo with "SUP" and zero values. The result is made current and also stored in
   * JapeSessionContext under authInfo and usuario_logado.
   */
  private void registrarAuthenticationInfo()
  {
    StringBuffer authID = new StringBuffer();
    authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(hashCode());
    AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
    auth.makeCurrent();
    JapeSessionContext.putProperty("authInfo", auth);
    JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
  }
}
