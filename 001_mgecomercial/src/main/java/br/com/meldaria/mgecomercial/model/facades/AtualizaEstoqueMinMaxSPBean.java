/*
 * Saves minimum and maximum stock levels sent as an XML "estoque" list, all in one JAPE session.
 * Each item is normalised (blank ESTMIN and ESTMAX become zero, blank CONTROLE a single space),
 * checked against its product and its own limits, then written. An existing stock record gets only
 * its two limits changed, while a missing one is created from the item's fields. The first failing
 * item marks the transaction rollback-only, so no item of the call is kept.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AtualizaEstoqueMinMaxSPBean
	implements SessionBean
{
	/**
	 * Injected by setSessionContext and used only to mark rollback in confirmaAlteracoes.
	 */
	private SessionContext context;

	public void confirmaAlteracoes(ServiceContext ctx)
			throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			List<Element> itensEstoque = XMLUtils.getRequiredChild(ctx.getRequestBody(), "estoque")
					.getChildren();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("Estoque");

			Iterator<Element> ite = itensEstoque.iterator();
			while (ite.hasNext()) {
				Element itemEstoque = ite.next();
				PersistentLocalEntity entity = null;

				BigDecimal codProd = BigDecimalUtil.valueOf(itemEstoque.getChildText("CODPROD"));
				BigDecimal codLocal = BigDecimalUtil.valueOf(itemEstoque.getChildText("CODLOCAL"));

				Element estMinElem = itemEstoque.getChild("ESTMIN");
				Element estMaxElem = itemEstoque.getChild("ESTMAX");

				// Blank limits are written back into the element as "0", so both the parsed values
				// below and the later writes read zero instead of empty text.
				if (StringUtils.getEmptyAsNull(estMinElem.getText()) == null) {
					estMinElem.setText("0");
				}
				if (StringUtils.getEmptyAsNull(estMaxElem.getText()) == null) {
					estMaxElem.setText("0");
				}
				BigDecimal estMin = BigDecimalUtil.valueOf(itemEstoque.getChildText("ESTMIN"));
				BigDecimal estMax = BigDecimalUtil.valueOf(itemEstoque.getChildText("ESTMAX"));

				Element controleElem = itemEstoque.getChild("CONTROLE");

				// A blank CONTROLE is replaced before the key is read from the element, so the
				// lookup and the insert use the same one-space value.
				if (StringUtils.getEmptyAsNull(controleElem.getText()) == null) {
					controleElem.setText(" ");
				}
				DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				// A product whose USALOCAL is "N" may only be stocked with CODLOCAL zero; any
				// other local rejects the whole call.
				if (("N".equals(produtoVO.asString("USALOCAL"))) && (codLocal.intValue() != 0)) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00120", new Exception("O produto " + codProd + " - " + produtoVO.asString("DESCRPROD") + " não usa local, e o local está sendo informado."));
				}

				// Zero on either side means that limit is unset, so the order check applies only
				// when both are given: min 10 with max 5 fails, while min 10 with max 0 passes.
				if ((estMax.floatValue() != 0.0F) && (estMin.floatValue() != 0.0F) && (estMin.floatValue() > estMax.floatValue())) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00121", new Exception("Estoque máximo do produto " + codProd + " - " + produtoVO.asString("DESCRPROD") + " deve ser MAIOR que o mínimo."));
				}
				try
				{
					// Key fields come from the item element itself; findEntityByPrimaryKey throws
					// FinderException when no record matches, which sends the item to the create
					// branch.
					EntityPrimaryKey key = dao.getPrimaryKeyFromXMLElement(itemEstoque);
					entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), key);

					DynamicVO estoqueVO = (DynamicVO)entity.getValueObject();
					// Only ESTMIN and ESTMAX change on an existing record; other item fields such
					// as TIPO are ignored here.
					estoqueVO.setProperty("ESTMIN", BigDecimalUtil.valueOf(itemEstoque.getChildText("ESTMIN")));
					estoqueVO.setProperty("ESTMAX", BigDecimalUtil.valueOf(itemEstoque.getChildText("ESTMAX")));
					entity.setValueObject((EntityVO)estoqueVO);
				} catch (FinderException fe) {
					// A new record starts from the entity's defaults and takes CODEMP, CODLOCAL,
					// CODPARC, CODPROD, CONTROLE, TIPO and both limits from the item.
					DynamicVO estVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(dao.getEntityName());

					estVO.setProperty("CODEMP", BigDecimalUtil.valueOf(itemEstoque.getChildText("CODEMP")));
					estVO.setProperty("CODLOCAL", BigDecimalUtil.valueOf(itemEstoque.getChildText("CODLOCAL")));
					estVO.setProperty("CODPARC", BigDecimalUtil.valueOf(itemEstoque.getChildText("CODPARC")));

					estVO.setProperty("CODPROD", BigDecimalUtil.valueOf(itemEstoque.getChildText("CODPROD")));
					estVO.setProperty("CONTROLE", itemEstoque.getChildText("CONTROLE"));
					estVO.setProperty("TIPO", itemEstoque.getChildText("TIPO"));

					estVO.setProperty("ESTMIN", BigDecimalUtil.valueOf(itemEstoque.getChildText("ESTMIN")));
					estVO.setProperty("ESTMAX", BigDecimalUtil.valueOf(itemEstoque.getChildText("ESTMAX")));

					dwfEntityFacade.createEntity("Estoque", (EntityVO)estVO);
				}
			}
		} catch (Exception e) {
			// Rollback is marked before the exception is passed to MGEModelException.throwMe.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}	finally	{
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
}
