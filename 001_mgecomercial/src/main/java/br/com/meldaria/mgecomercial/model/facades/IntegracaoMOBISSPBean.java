/*
 * Serves three request operations for the file integration: flagging imported files for
 * reprocessing, validating and saving the integration configuration as system parameters, and
 * running the same file processing as the scheduled job. Each operation opens a Jape session per
 * call and closes it in finally. The two write operations mark the container transaction
 * rollback-only on any failure through throwsMGEExceptionRollingBack, which depends on
 * setSessionContext having stored the context. processar instead guards itself with the
 * distributed lock it shares with the job.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.IntegracaoMOBISHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.ValidadorEmail;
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

public class IntegracaoMOBISSPBean implements SessionBean  {

	/**
	 * Stored by the container and read only by throwsMGEExceptionRollingBack; if it were never
	 * set, that helper would fail before rethrowing the original error.
	 */
	private SessionContext context;

	/**
	 * The request body must contain an "arquivos" element whose children each carry NUIMP and
	 * NOMEARQ; NOMEARQ is used only in the not-found message.
	 */
	public void marcarArquivosParaReprocessar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element elemArqs = XMLUtils.getRequiredChild(ctx.getRequestBody(),"arquivos");
			Collection<Element> arquivosElem = elemArqs.getChildren();
			PersistentLocalEntity arquivoEntity = null;
			DynamicVO arquivoVO = null;
			// Each entry is looked up by its NUIMP primary key and gets REPROCESSAR set to "S"; an
			// empty "arquivos" element changes nothing.
			for(Element arquivoElem : arquivosElem) {
				BigDecimal nuImp = XMLUtils.getContentChildAsBigDecimal(arquivoElem, "NUIMP");
				String nomeArq = XMLUtils.getContentChildAsString(arquivoElem, "NOMEARQ");

				try {
					arquivoEntity = dwfFacade.findEntityByPrimaryKey("ImportacaoArquivoMOBIS", new Object[]{nuImp});
					arquivoVO = (DynamicVO) arquivoEntity.getValueObject();
					arquivoVO.setProperty("REPROCESSAR", "S");
					arquivoEntity.setValueObject(arquivoVO);
				} catch (FinderException ex){
					throw SKError.registry(TSLevel.ERROR, "COM_E00626",
							new Exception("Arquivo "+nomeArq+" com número de importação "+nuImp+" não encontrado."));
				}
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects a "params" element with the attributes pastaArquivosParaProcessar,
	 * pastaArquivosProcessados and emailsParaErros, and reads intervaloExecucao as well.
	 */
	public void salvarConfigIntegracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");

			// Each folder must exist and must not be a plain file; this check reports only the
			// folder name, while the second check reports the canonical path.
			File pastaArquivosParaProcessar = new File(XMLUtils.getRequiredAttributeAsString(params, "pastaArquivosParaProcessar"));
			if(!pastaArquivosParaProcessar.exists()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00628", new Exception("Pasta de Arquivos Para Processar " +
						pastaArquivosParaProcessar.getName()+" não existe."));
			} else if(pastaArquivosParaProcessar.isFile()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00627", new Exception("Pasta de Arquivos Para Processar " +
						pastaArquivosParaProcessar.getName()+" é um arquivo."));
			}

			File pastaArquivosProcessados = new File(XMLUtils.getRequiredAttributeAsString(params, "pastaArquivosProcessados"));
			if(!pastaArquivosProcessados.exists()){
				throw SKError.registry(TSLevel.ERROR, "COM_E00630", new Exception("Pasta para Arquivos Processados " +
						pastaArquivosProcessados.getCanonicalPath()+" não existe."));
			} else if(pastaArquivosProcessados.isFile()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00629", new Exception("Pasta para Arquivos Processados " +
						pastaArquivosProcessados.getCanonicalPath()+" é um arquivo."));
			}

			// Addresses are lowercased and split on commas without trimming, so a space after a
			// comma reaches the validator as part of the address; one invalid address rejects the
			// whole save.
			String[] listaEmails = XMLUtils.getRequiredAttributeAsString(params, "emailsParaErros").toLowerCase().split(",");
			for(String email : listaEmails) {
				if(!ValidadorEmail.isValid(email)){
					throw SKError.registry(TSLevel.ERROR, "COM_E00631", new Exception("O email "+email+
							" não é um endereço válido. Informe um email válido."));
				}
			}

			PersistentLocalEntity paramEntity = null;
			DynamicVO paramVO = null;
			// The whole params element is serialised and Base64-encoded, so every attribute,
			// including the interval, is also stored inside this text parameter.
			String stringConfig = Base64Impl.encode(XMLUtils.elementToString(params).getBytes());
			try {
				// Find-or-create keyed by CHAVE plus CODUSU zero: an existing row only gets its
				// TEXTO replaced, and a FinderException creates a new text-type row ("T").
				paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema",new Object[] {"CONFIGINTMOBIS",BigDecimal.ZERO});
				paramVO = (DynamicVO) paramEntity.getValueObject();
				paramVO.setProperty("TEXTO", stringConfig);

				paramEntity.setValueObject(paramVO);
			} catch (javax.ejb.FinderException e) {
				paramVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
				paramVO.setProperty("CHAVE", "CONFIGINTMOBIS");
				paramVO.setProperty("TIPO", "T");
				paramVO.setProperty("DESCRICAO", "Configuração Integração MOBIS");
				paramVO.setProperty("TEXTO", stringConfig);
				paramVO.setProperty("CODUSU", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
			}

			// The interval is also stored on its own as an integer parameter (type "I"), using the
			// same find-or-create pattern.
			BigDecimal intervalExec = XMLUtils.getAttributeAsBigDecimalOrZero(params, "intervaloExecucao");
			PersistentLocalEntity paramIntervalEntity = null;
			DynamicVO paramIntervalVO = null;
			try {
				paramIntervalEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema",new Object[] {"INTERVINTMOBS",BigDecimal.ZERO});
				paramIntervalVO = (DynamicVO) paramIntervalEntity.getValueObject();
				paramIntervalVO.setProperty("INTEIRO", intervalExec);

				paramIntervalEntity.setValueObject(paramIntervalVO);
			} catch (javax.ejb.FinderException e) {
				paramIntervalVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
				paramIntervalVO.setProperty("CHAVE", "INTERVINTMOBS");
				paramIntervalVO.setProperty("TIPO", "I");
				paramIntervalVO.setProperty("DESCRICAO", "Intervalo de execução integração MOBIS");
				paramIntervalVO.setProperty("INTEIRO", intervalExec);
				paramIntervalVO.setProperty("CODUSU", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramIntervalVO);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Manual trigger for the same helper the scheduled job runs.
	 */
	public void processar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ResourceLock.LockHandle lockHnd = null;
		try {
			// Unlike the job, this call passes 5000L instead of false and turns a null handle into
			// an error for the caller rather than returning quietly.
			lockHnd = ResourceLock.getDistributedLock(IntegracaoMOBISHelper.class.getName(),5000L);
			if (lockHnd == null) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00632",
						new IllegalStateException("O Processamento dos arquivos está em andamento em segundo plano. Aguarde alguns instantes..."));
			}

			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setReuseJDBCConnection(false);
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			IntegracaoMOBISHelper helper = new IntegracaoMOBISHelper(dwfEntityFacade, hnd);
			helper.processarArquivos();

		} catch (Exception e) {
			// This operation does not call setRollbackOnly before rethrowing, unlike the other
			// two.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if (lockHnd != null) {
				lockHnd.release();
			}
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {}
    public void ejbPassivate() throws EJBException, RemoteException {}
    public void ejbRemove() throws EJBException, RemoteException {}
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }
    
    /**
     * Marks the container transaction rollback-only before rethrowing, so entity changes made
     * earlier in the failed call are not committed.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException{
    	context.setRollbackOnly();
    	MGEModelException.throwMe(e);
	}

}
