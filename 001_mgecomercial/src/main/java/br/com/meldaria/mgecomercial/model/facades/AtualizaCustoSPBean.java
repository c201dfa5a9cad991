/*
 * Applies cost-record changes sent as XML in one JAPE session, marking the container transaction
 * rollback-only on any failure. confirmarCustos updates each "alterados" entry whose key is found,
 * creates the rest, then removes each "removidos" entry; incluirCustoEmLote creates one copy of a
 * template cost per control value. Both put the "atualizando.custos.manualmente" session property
 * before writing, and both build records through alterarCusto and criarCusto, which copy the XML
 * fields onto a value object.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AtualizaCustoSPBean
	implements SessionBean
{
	/**
	 * Injected by setSessionContext; throwsMGEExceptionRollingBack needs it to mark rollback.
	 */
	private SessionContext context;

	public void confirmarCustos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Both lists are required, so a body lacking either one fails before any write.
			Element custosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "custos");
			List<Element> custosAlteradosList = XMLUtils.getRequiredChild(custosElem, "alterados").getChildren();
			List<Element> custosRemovidosList = XMLUtils.getRequiredChild(custosElem, "removidos").getChildren();
			EntityDAO custoDAO = dwfEntityFacade.getDAOInstance("Custo");
			// Put in the session opened above before the first write, so every create, update and
			// removal below runs with it set.
			JapeSession.putProperty("atualizando.custos.manualmente", Boolean.valueOf(true));

			for (Element custoElem : custosAlteradosList) {
				EntityPrimaryKey custoPK = null;
				// CONTROLE is trimmed in the element before the key is read from it, so the lookup
				// and the saved value use the same text.
				XMLUtils.setText(custoElem.getChild("CONTROLE"), ComercialUtils.trimControleEstoque(custoElem.getChild("CONTROLE").getText()));

				try {
					// A missing key field leaves custoPK null, which sends the entry to criarCusto
					// rather than failing the call.
					custoPK = custoDAO.getPrimaryKeyFromXMLElement(custoElem); } catch (PKNullElementError ignored) {
				}
				// With a key, an update is tried first, and a FinderException, meaning no record
				// has that key, falls back to creation.
				if (custoPK != null)
					try {
						alterarCusto(custoDAO, custoPK, custoElem);
					} catch (FinderException e) {
						criarCusto(custoDAO, custoElem);
					}
				else {
					criarCusto(custoDAO, custoElem);
				}
			}
			// Removals run after all changes and need a full key; a failure here also rolls back
			// the changes made above.
			for (Element custoElem : custosRemovidosList) {
				XMLUtils.setText(custoElem.getChild("CONTROLE"), ComercialUtils.trimControleEstoque(custoElem.getChild("CONTROLE").getText()));
				EntityPrimaryKey key = custoDAO.getPrimaryKeyFromXMLElement(custoElem);
				dwfEntityFacade.removeEntity(custoDAO.getEntityName(), key);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		}	finally	{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void incluirCustoEmLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeSession.putProperty("atualizando.custos.manualmente", Boolean.valueOf(true));
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element custoElem = XMLUtils.getRequiredChild(paramsElem, "custo");
			List<Element> controlesElem = XMLUtils.getRequiredChild(paramsElem, "controles").getChildren();
			EntityDAO custoDAO = dwfEntityFacade.getDAOInstance("Custo");

			for (Element elem : controlesElem) {
				EntityPrimaryKey custoPK = null;
				// Each control gets its own clone, so setting CONTROLE never touches the template
				// or earlier copies; controls A and B yield two costs that differ only in
				// CONTROLE.
				Element cloneElem = (Element)custoElem.clone();

				// Blank control text becomes null before trimming; CONTROLE is added when the
				// template lacks it and overwritten otherwise.
				if (cloneElem.getChild("CONTROLE") == null) {
					XMLUtils.addContentElement(cloneElem, "CONTROLE", ComercialUtils.trimControleEstoque(StringUtils.getEmptyAsNull(elem.getText())));
				}
				else {
					XMLUtils.setText(cloneElem.getChild("CONTROLE"), ComercialUtils.trimControleEstoque(StringUtils.getEmptyAsNull(elem.getText())));
				}

				// There is no key lookup here: every copy goes straight to createEntity.
				criarCusto(custoDAO, cloneElem);
			}
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate()
		throws EJBException, RemoteException
	{
	}

	public void ejbPassivate()
		throws EJBException, RemoteException
	{
	}

	public void ejbRemove()
		throws EJBException, RemoteException
	{
	}

	public void setSessionContext(SessionContext ctx)
		throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	private void alterarCusto(EntityDAO custoDAO, EntityPrimaryKey key, Element custoElem) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Throws FinderException when no record has this key, which confirmarCustos turns into a
		// create.
		PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey(custoDAO.getEntityName(), key);
		DynamicVO custoVO = (DynamicVO)entity.getValueObject();
		ValueObjectManager.getSingleton().updateValueObject(custoVO, custoElem, custoDAO);
		entity.setValueObject((EntityVO)custoVO);
	}

	private void criarCusto(EntityDAO custoDAO, Element custoElem) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Starts from the entity's default value object, then overlays the XML fields before
		// createEntity.
		DynamicVO custoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance(custoDAO.getEntityName());
		ValueObjectManager.getSingleton().updateValueObject(custoVO, custoElem, custoDAO);
		dwfFacade.createEntity(custoDAO.getEntityName(), (EntityVO)custoVO);
	}

	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException
	{
		// Rollback is marked before MGEModelException.throwMe is called, so the mark is set
		// whatever throwMe raises.
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
