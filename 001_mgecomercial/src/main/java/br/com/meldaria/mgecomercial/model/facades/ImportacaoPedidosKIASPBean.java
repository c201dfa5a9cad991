/*
 * Serves three session-bean operations, each driven by a "params" element in the request body.
 * saveConfigImportadorPedidos checks that two directory paths exist, then upserts four
 * ParametroSistema rows through saveParameter. reprocessarArquivos sets REPROCESSAR to "S" on
 * listed ArquivoImportacaoPedido records. processarArquivos takes a distributed lock and hands the
 * work to ImportacaoPedidosKIAHelper. Each call opens its own JapeSession and closes it in
 * finally, and the two writing calls also open a JDBC session on the DWF facade.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ImportacaoPedidosKIASPBean implements SessionBean { 
      /**
       * Filled by setSessionContext; the catch blocks of saveConfigImportadorPedidos and
       * reprocessarArquivos call setRollbackOnly on it, so it must be set before either runs.
       */
      protected SessionContext context;		// Session context.
      
      /**
       * Both directories are checked before anything is written, so a missing path fails with
       * COM_E00383 or COM_E00384 and saves no parameter. Any later exception marks the transaction
       * rollback-only, so parameters already saved in this call are not committed with the
       * failure.
       */
      public void saveConfigImportadorPedidos(ServiceContext ctx) throws MGEModelException {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            
            try {
                  hnd = JapeSession.open();
                  
                  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                  jdbc = dwfEntityFacade.getJdbcWrapper();
                  jdbc.openSession();
                  
                  Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
                  
                  // Verificando se diretório path para processar existe 
                  String pathAProcessar = XMLUtils.getAttributeAsString(params, "pathProcessar");
                  File fileAProcessar = new File(pathAProcessar);
                  
                  // File.exists is resolved on the server's file system, against its working
                  // directory when the path is not absolute.
                  if(!fileAProcessar.exists()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00383", new Exception("Diretório para arquivos à processar não existe ou inválido"));
                  }
                  
                  // Verificando se diretório path processados existe 
                  String pathProcessados = XMLUtils.getAttributeAsString(params, "pathProcessados");
                  File fileProcessados = new File(pathProcessados);
                  
                  if(!fileProcessados.exists()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00384", new Exception("Diretório para arquivos processados não existe ou inválido"));
                  }
                  
                  // Salvando configuração
                  String stringConfig = Base64Impl.encode(XMLUtils.elementToString(params).getBytes());
                  
                  // The whole params element, as XML text, is Base64-encoded into the TEXTO field,
                  // so the stored config keeps every attribute sent, including both paths checked
                  // above.
                  saveParameter(dwfEntityFacade, "CONFIGIMPPEDKIA", "TEXTO", stringConfig, "T", "Configuração importador pedidos KIA");
                  
                  // Salvando intervalo de execução processamento arquivos
                  BigDecimal intervalExec = XMLUtils.getAttributeAsBigDecimalOrZero(params, "intervaloExecucao");
                  
                  // Numeric settings go to the INTEIRO field with type "I"; the two saves below
                  // follow the same pattern under other keys.
                  saveParameter(dwfEntityFacade, "INTERVIMPPEDKIA", "INTEIRO", intervalExec, "I", "Intervalo de execução do importador de pedidos");
                  
                  // Salvando dias buscar arquivos
                  BigDecimal diasImportacaoPedido = XMLUtils.getAttributeAsBigDecimalOrZero(params, "diasImportacaoPedido");
                  
                  saveParameter(dwfEntityFacade, "DIASIMPPEDKIA", "INTEIRO", diasImportacaoPedido, "I", "Qtd. dias para importar pedido");
                  
                  // Salvando dias repetir número do pedido na importação
                  BigDecimal diasRepetirNumPedido = XMLUtils.getAttributeAsBigDecimalOrZero(params, "diasRepetirNumPedido");
                  
                  saveParameter(dwfEntityFacade, "DIASIMPULTPEKIA", "INTEIRO", diasRepetirNumPedido, "I", "Dias para repetição número do pedido na importação");
            } catch (Exception e) {
                  context.setRollbackOnly();
                  MGEModelException.throwMe(e);
            } finally {
                  // Runs on success and failure alike, closing the Jape session before the JDBC
                  // session.
                  JapeSession.close(hnd);
                  JdbcWrapper.closeSession(jdbc);
            }
      }
      
      /**
       * Upserts one ParametroSistema row looked up by (chave, 0). When the row is found, only the
       * fieldValue column is overwritten and TIPO and DESCRICAO keep their stored values. A
       * FinderException instead creates a row with CHAVE, TIPO, DESCRICAO, the value and CODUSU 0.
       * For example, saveParameter(f, "DIASIMPPEDKIA", "INTEIRO", 30, "I", ...) with no such row
       * creates it with INTEIRO 30, and a later call with 45 changes only INTEIRO to 45. Other
       * exceptions reach the caller.
       */
      private void saveParameter(EntityFacade dwfEntityFacade, String chave, String fieldValue, Object value, String tipo, String descricao) throws Exception {
            PersistentLocalEntity parameterEntity = null;
            DynamicVO parameterVO = null;
            
            try {
                  parameterEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{chave, BigDecimal.ZERO});
                  
                  parameterVO = (DynamicVO)parameterEntity.getValueObject();
                  parameterVO.setProperty(fieldValue, value);
                  
                  parameterEntity.setValueObject((EntityVO)parameterVO);
                  
            } catch(FinderException e) {
                  parameterVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
                  parameterVO.setProperty("CHAVE", chave);
                  parameterVO.setProperty("TIPO", tipo);
                  parameterVO.setProperty("DESCRICAO", descricao);
                  parameterVO.setProperty(fieldValue, value);
                  parameterVO.setProperty("CODUSU", BigDecimal.ZERO);
                  
                  dwfEntityFacade.createEntity("ParametroSistema", (EntityVO)parameterVO);
            }
      }
      
      /**
       * Reads every nuImp child of params as a BigDecimal and flags the matching record. The inner
       * catch skips a number whose lookup or update throws, so the rest of the list is still
       * flagged. Only failures outside the loop mark the transaction rollback-only. An empty list
       * changes nothing.
       */
      public void reprocessarArquivos(ServiceContext ctx) throws MGEModelException	{
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            
            try {
                  hnd = JapeSession.open();
                  
                  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                  jdbc = dwfEntityFacade.getJdbcWrapper();
                  jdbc.openSession();
                  
                  Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
                  Collection<BigDecimal> arquivosDeImportacao = XMLUtils.getChildrenContentAsBigDecimalCollection(criterio, "nuImp");
                  
                  for(BigDecimal nuImp:arquivosDeImportacao) {
                        try {
                              PersistentLocalEntity arquivoImportacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("ArquivoImportacaoPedido", nuImp);
                              DynamicVO arquivoImportacaoVO = (DynamicVO) arquivoImportacaoEntity.getValueObject();
                              arquivoImportacaoVO.setProperty("REPROCESSAR", "S");
                              arquivoImportacaoEntity.setValueObject((EntityVO) arquivoImportacaoVO);
                        } catch(Exception e) {}
                  }
            } catch (Exception e) {
                  context.setRollbackOnly();
                  MGEModelException.throwMe(e);
            } finally {
                  JapeSession.close(hnd);
                  JdbcWrapper.closeSession(jdbc);
            }
      }
      
      /**
       * The lock is named after ImportacaoPedidosKIAHelper and taken before any session is opened.
       * A null handle is treated as the lock being held elsewhere, and the call fails with
       * COM_E00385 without importing.
       */
      public void processarArquivos(ServiceContext ctx) 	throws MGEModelException {
            JapeSession.SessionHandle hnd = null;
            ResourceLock.LockHandle lockHnd = null;
            
            try {
                  lockHnd = ResourceLock.getDistributedLock("br.com.meldaria.mgecomercial.model.facades.ImportacaoPedidosKIAHelper", false);
                  
                  if(lockHnd == null) {
                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "COM_E00385", new IllegalStateException("O Processamento dos arquivos está em andamento em segundo plano. Aguarde alguns instantes..."));
                  }
                  
                  hnd = JapeSession.open();
                  
                  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                  // The helper gets the facade and the open session handle, so its work has to
                  // finish before finally closes hnd.
                  ImportacaoPedidosKIAHelper impPedKIA = new ImportacaoPedidosKIAHelper(dwfEntityFacade, hnd);
                  
                  // Chama o metodo para lançar os arquivos
                  impPedKIA.importarPedidos();
            } catch (Exception e) {
                  MGEModelException.throwMe(e);
            } finally {
                  JapeSession.close(hnd);
                  // The lock is released only if it was acquired, and only after the session is
                  // closed.
                  if(lockHnd != null) {
                        lockHnd.release();
                  }
            }
      }
      
      protected void setupContext(ServiceContext ctx) throws Exception {
            SPBeanUtils.setupContext(ctx);
      }
      
      /**
       * Passes the stored context to SPBeanUtils, so setSessionContext must have run first.
       */
      protected void throwExceptionRollingBack(Throwable e) throws MGEModelException	{
            SPBeanUtils.throwExceptionRollingBack(e, context);
      }
      
      //**********************************************************************
      // EJB container Callback methods (Acting as Superclass) 
      //********************************************************************** 
      public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException	{
            // The session subclass reaches this through super, so the context is stored there too.
            context = ctx;
      }
      /**
       * Context is the only field held, so activation, passivation and removal have nothing to do.
       */
      public void ejbActivate() throws EJBException, RemoteException	{}
      public void ejbPassivate() throws EJBException, RemoteException	{}
      public void ejbRemove() throws EJBException, RemoteException		{}
}
