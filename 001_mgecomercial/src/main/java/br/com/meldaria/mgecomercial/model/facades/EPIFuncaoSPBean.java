/*
 * Copies the entries of one company and function pair to another. importarEPI reads four required
 * codes from the params element and finds every EquipamentoProtecaoIndividual record with the
 * source CODEMP and CODFUNCAO. It then creates a new record for each under the destination codes.
 * The context stored by setSessionContext is used on failure to mark the transaction for rollback,
 * so it must be set before importarEPI runs.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class EPIFuncaoSPBean implements SessionBean {
	private SessionContext context;

	// Referência da entidade
	public static final String EPI_FUNCAO_ENT = "EquipamentoProtecaoIndividual";

	/**
	 * Nothing is written to the response. With no source records, no entity is created and the
	 * call returns normally.
	 */
	public void importarEPI(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recupera o body
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal empresaOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "empresaOrigem");
			BigDecimal empresaDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "empresaDestino");
			BigDecimal funcaoOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "funcaoOrigem");
			BigDecimal funcaoDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "funcaoDestino");

			Collection result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(EPI_FUNCAO_ENT, "this.CODEMP = ? AND this.CODFUNCAO = ?", new Object[] { empresaOrigem, funcaoOrigem }));

			for (DynamicVO currentVO : ((Collection<DynamicVO>) result)) {
				// Each new record starts from the entity's default values. Only CODPROD,
				// DIASVALIDADE, EXIGEDEVOLUCAO, CODCENCUSINICIAL and CODCENCUSFINAL are copied
				// from the source; other fields keep their defaults.
				DynamicVO newVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(EPI_FUNCAO_ENT);
				newVO.setProperty("CODEMP", empresaDestino);
				newVO.setProperty("CODFUNCAO", funcaoDestino);
				newVO.setProperty("CODPROD", currentVO.getProperty("CODPROD"));
				newVO.setProperty("DIASVALIDADE", currentVO.getProperty("DIASVALIDADE"));
				newVO.setProperty("EXIGEDEVOLUCAO", currentVO.getProperty("EXIGEDEVOLUCAO"));
				newVO.setProperty("CODCENCUSINICIAL", currentVO.getProperty("CODCENCUSINICIAL"));
				newVO.setProperty("CODCENCUSFINAL", currentVO.getProperty("CODCENCUSFINAL"));
				dwfEntityFacade.createEntity(EPI_FUNCAO_ENT, (EntityVO) newVO);
			}

		} catch (Exception e) {
			// setRollbackOnly marks the container transaction so that records created before the
			// failure are not committed. The exception is then rethrown through
			// MGEModelException.throwMe, and finally still closes the Jape session.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
