/*
 * Session bean that saves or deletes a single AcompanhamentoNota record described by an
 * acompanhamento element in the XML request. Both public methods follow the same path: open a Jape
 * session and then a JDBC session, read the element, apply it to a value object through the
 * entity's DAO, and then create, update or remove the entity. Any exception goes through
 * throwExceptionRollingBack, which depends on the context stored by setSessionContext. The finally
 * blocks close the two sessions in reverse order of opening.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AcompanhamentoNotaSPBean
  implements SessionBean
{
  /**
   * Set by setSessionContext and used only to mark the transaction for rollback, so it stays null
   * until the container calls that method.
   */
  private SessionContext sessionContext;
  
  public void salvarAcompanhamentoNota(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try
    {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      



      // Every field read below comes from this one element of the request body.
      Element acompanhamentoNota = XMLUtils.getRequiredChild(ctx
        .getRequestBody(), "acompanhamento");
      




      // The ORIG fields give the key of the row as it is stored, so an update can locate the row
      // even when the request carries new SEQUENCIA, DHOCOR or HRACT values. NUNOTA has no ORIG
      // counterpart and is read as is.
      BigDecimal sequenciaOrig = XMLUtils.getContentAsBigDecimal(acompanhamentoNota
        .getChild("SEQORIG"));
      BigDecimal hrActOrig = XMLUtils.getContentAsBigDecimal(acompanhamentoNota
        .getChild("HRACTORIG"));
      Timestamp dhOcorOrig = XMLUtils.getContentAsTimeStamp(acompanhamentoNota
        .getChild("DHOCORORIG"));
      BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(acompanhamentoNota
        .getChild("NUNOTA"));
      









      EntityDAO acompanhamentoNotaDAO = dwfFacade.getDAOInstance("AcompanhamentoNota");
      

      DynamicVO acompanhamentoNotaVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
      






      ValueObjectManager valueOjecManager = ValueObjectManager.getSingleton();
      

      // A null SEQORIG marks a new record, so the default value object is filled from the request
      // and inserted. Otherwise the stored row is loaded, overwritten with the request fields and
      // written back.
      if (sequenciaOrig == null)
      {



        valueOjecManager.updateValueObject(acompanhamentoNotaVO, acompanhamentoNota, acompanhamentoNotaDAO, 
          false);
        dwfFacade.createEntity("AcompanhamentoNota", (EntityVO)acompanhamentoNotaVO);
        



      }
      else
      {
        // The key order is NUNOTA, sequence, occurrence timestamp and HRACT, the same order
        // excluirAcompanhamentoNota uses for its key.
        PersistentLocalEntity acompanhamentoNotaPersistent = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota", new Object[] {nuNota, sequenciaOrig, dhOcorOrig, hrActOrig });
        

        acompanhamentoNotaVO = (DynamicVO)acompanhamentoNotaPersistent.getValueObject();
        

        valueOjecManager.updateValueObject(acompanhamentoNotaVO, acompanhamentoNota, acompanhamentoNotaDAO, 
          false);
        // The changed value object is set back on the entity found above, and that entity was
        // located by the original key values.
        acompanhamentoNotaPersistent.setValueObject((EntityVO)acompanhamentoNotaVO);
      }
    }
    catch (Exception e)
    {
      throwExceptionRollingBack(e);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  public void excluirAcompanhamentoNota(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try
    {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      



      Element acompanhamentoNota = XMLUtils.getRequiredChild(ctx
        .getRequestBody(), "acompanhamento");
      



      EntityDAO acompanhamentoNotaDAO = dwfFacade.getDAOInstance("AcompanhamentoNota");
      

      DynamicVO acompanhamentoNotaVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
      






      ValueObjectManager valueOjecManager = ValueObjectManager.getSingleton();
      

      valueOjecManager.updateValueObject(acompanhamentoNotaVO, acompanhamentoNota, acompanhamentoNotaDAO, 
        false);
      

      // Unlike the save path, the key here comes from the current NUNOTA, SEQUENCIA, DHOCOR and
      // HRACT fields after the request is applied. The request must therefore carry the stored key
      // values in those fields and not in ORIG fields.
      EntityPrimaryKey primaryKey = new EntityPrimaryKey(new Object[] {acompanhamentoNotaVO
        .getProperty("NUNOTA"), acompanhamentoNotaVO.getProperty("SEQUENCIA"), acompanhamentoNotaVO
        .getProperty("DHOCOR"), acompanhamentoNotaVO.getProperty("HRACT") });
      







      PersistentLocalEntity acompanhamentoNotaPersistent = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota", primaryKey);
      

      // When no row matches the key, nothing is removed and the method returns without error.
      if (acompanhamentoNotaPersistent != null) {
        acompanhamentoNotaPersistent.remove();
      }
    }
    catch (Exception e)
    {
      throwExceptionRollingBack(e);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Marks the container transaction for rollback before throwMe raises the error as
   * MGEModelException, so the caller gets a model exception and the transaction's work is not
   * committed.
   */
  private void throwExceptionRollingBack(Throwable e)
    throws MGEModelException
  {
    this.sessionContext.setRollbackOnly();
    
    MGEModelException.throwMe(e);
  }
  
  public void ejbActivate()
    throws EJBException, RemoteException
  {}
  
  public void ejbPassivate()
    throws EJBException, RemoteException
  {}
  
  public void ejbRemove()
    throws EJBException, RemoteException
  {}
  
  public void setSessionContext(SessionContext ctx)
    throws EJBException, RemoteException
  {
    this.sessionContext = ctx;
  }
}
