/*
 * Serves consolidation requests arriving through a ServiceContext. One method reports in-progress
 * consolidations from the InfoConsolidacaoGOL singleton. Another reads a ConsolidacaoConfig row
 * and returns it as JSON. Two more change that row by clearing one timestamp. Each method that
 * touches entities opens a JapeSession and closes it in finally, and any exception is passed to
 * MGEModelException.throwMe. Parameters are read as attributes of a required "param" element in
 * the XML request body.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConsolidadorGerenteOnlineSPBean
  implements SessionBean
{
  private static final long serialVersionUID = -1087629507841240680L;
  /**
   * Stored by setSessionContext so that subclasses can reach the container context.
   */
  protected SessionContext context;

  public void getInfoConsolidacoesEmAndamento(ServiceContext ctx)
    throws MGEModelException
  {
    try
    {
      // The data comes from InfoConsolidacaoGOL.getinstance() rather than the database, so no
      // JapeSession is opened here; Gson serializes the list reflectively under the "result" key.
      List info = ConsolidadorGerenteOnlineHelper.InfoConsolidacaoGOL.getinstance().getInfoConsolidacoes();
      JsonObject response = new JsonObject();
      response.add("result", new Gson().toJsonTree(info));
      ctx.setJsonResponse(response);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getInfoConsolidacao(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
      BigDecimal consolidacaoId = XMLUtils.getRequiredAttributeAsBigDecimal(param, "consolidacao");
      // Built locally on each call, giving day/month/year with 24-hour time for the two timestamp
      // fields below.
      SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

      DynamicVO consolidacaoConfig = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ConsolidacaoConfig", new Object[] { consolidacaoId });

      JsonObject consolidacao = new JsonObject();
      consolidacao.add("codConsolidacao", new JsonPrimitive(consolidacaoId));
      // The eight AGRUPA* flags are always added through asString, but every field from DHULTEXEC
      // on is added only when its property is not null. Callers must treat those keys as optional.
      consolidacao.add("agrupaParc", new JsonPrimitive(consolidacaoConfig.asString("AGRUPAPARC")));
      consolidacao.add("agrupaVendedor", new JsonPrimitive(consolidacaoConfig.asString("AGRUPAVENDEDOR")));
      consolidacao.add("agrupaCencus", new JsonPrimitive(consolidacaoConfig.asString("AGRUPACENCUS")));
      consolidacao.add("agrupaNatureza", new JsonPrimitive(consolidacaoConfig.asString("AGRUPANATUREZA")));
      consolidacao.add("agrupaProjeto", new JsonPrimitive(consolidacaoConfig.asString("AGRUPAPROJETO")));
      consolidacao.add("agrupaTop", new JsonPrimitive(consolidacaoConfig.asString("AGRUPATOP")));
      consolidacao.add("agrupaLocal", new JsonPrimitive(consolidacaoConfig.asString("AGRUPALOCAL")));
      consolidacao.add("agrupaSubtipVen", new JsonPrimitive(consolidacaoConfig.asString("AGRUPASUBTIPVEN")));

      if (consolidacaoConfig.getProperty("DHULTEXEC") != null) {
        consolidacao.add("dhultexec", new JsonPrimitive(dtFormat.format(consolidacaoConfig.asTimestamp("DHULTEXEC"))));
      }

      if (consolidacaoConfig.getProperty("DHPROXEXEC") != null) {
        consolidacao.add("dhproxexec", new JsonPrimitive(dtFormat.format(consolidacaoConfig.asTimestamp("DHPROXEXEC"))));
      }

      if (consolidacaoConfig.getProperty("TEMPOPROCESSAMENTO") != null) {
        // Numeric columns are sent as JSON numbers through asLong.
        consolidacao.add("tempoprocessamento", new JsonPrimitive(Long.valueOf(consolidacaoConfig.asLong("TEMPOPROCESSAMENTO"))));
      }

      if (consolidacaoConfig.getProperty("TIPCONFIG") != null) {
        consolidacao.add("tipconfig", new JsonPrimitive(Long.valueOf(consolidacaoConfig.asLong("TIPCONFIG"))));
      }

      if (consolidacaoConfig.getProperty("INTERVALOATUALIZACAO") != null) {
        consolidacao.add("intervaloatualizacao", new JsonPrimitive(Long.valueOf(consolidacaoConfig.asLong("INTERVALOATUALIZACAO"))));
      }

      if (consolidacaoConfig.getProperty("DTCONS") != null) {
        // DTCONS is sent as epoch milliseconds, unlike DHULTEXEC and DHPROXEXEC, which are sent as
        // formatted strings.
        consolidacao.add("dtcons", new JsonPrimitive(Long.valueOf(consolidacaoConfig.asTimestamp("DTCONS").getTime())));
      }

      if (consolidacaoConfig.getProperty("QTDMESESCONSOLIDAR") != null)
        consolidacao.add("qtdmesesconsolidar", new JsonPrimitive(Long.valueOf(consolidacaoConfig.asLong("QTDMESESCONSOLIDAR"))));
      ctx.setJsonResponse(consolidacao);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Loads the ConsolidacaoConfig entity whose primary key is the "consolidacao" attribute and sets
   * only its DHPROXEXEC to null, leaving every other column as it was.
   */
  public void executarAgora(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
      BigDecimal consolidacaoId = XMLUtils.getRequiredAttributeAsBigDecimal(param, "consolidacao");

      PersistentLocalEntity consolidacaoConfigEntity = dwfFacade.findEntityByPrimaryKey("ConsolidacaoConfig", new Object[] { consolidacaoId });
      DynamicVO dynamicVO = (DynamicVO)consolidacaoConfigEntity.getValueObject();

      dynamicVO.setProperty("DHPROXEXEC", null);
      // Changing the DynamicVO alone affects only that object; setValueObject is the call that
      // hands the change back to the entity.
      consolidacaoConfigEntity.setValueObject(dynamicVO);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Takes its key from the "CODCONFIG" attribute rather than "consolidacao". It first drops the
   * in-memory entry held by the InfoConsolidacaoGOL singleton, then sets DHULTEXEC to null on the
   * matching ConsolidacaoConfig row.
   */
  public void invalidarConsolidacao(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

      BigDecimal codConfig = XMLUtils.getRequiredAttributeAsBigDecimal(param, "CODCONFIG");

      ConsolidadorGerenteOnlineHelper.InfoConsolidacaoGOL.getinstance().invalidate(codConfig.longValue());
      PersistentLocalEntity consolidacaoConfigEntity = dwfFacade.findEntityByPrimaryKey("ConsolidacaoConfig", new Object[] { codConfig });
      DynamicVO dynamicVO = (DynamicVO)consolidacaoConfigEntity.getValueObject();
      dynamicVO.setProperty("DHULTEXEC", null);
      consolidacaoConfigEntity.setValueObject(dynamicVO);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Only this lifecycle callback keeps state; the other three have empty bodies.
   */
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }
  public void ejbActivate() throws EJBException, RemoteException {
  }
  public void ejbPassivate() throws EJBException, RemoteException {
  }
  public void ejbRemove() throws EJBException, RemoteException {
  }
}
