/*
 * Creates, updates and bulk-deletes seasonality records ("SazonalidadeProduto") from the XML
 * request body. Each operation runs in its own Jape session, which is closed in a finally block.
 * confirmaAlteracoes upserts one record per child of "sazonalidades", keyed by product,
 * seasonality type and start date. removerSazonalidades deletes by a product list, with optional
 * type and start-date filters. Both pass any failure to SPBeanUtils.throwExceptionRollingBack with
 * the context stored by setSessionContext, so that call must come before either service runs.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CadastroSazonalidadeSPBean implements SessionBean {

	/**
	 * Container-supplied context, used here only to roll back on failure.
	 */
	private SessionContext context;
	
	public void confirmaAlteracoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// Each child of the required "sazonalidades" element is one record; if the element is
			// missing, the whole call fails through the catch below.
			List<Element> sazonalidades = XMLUtils.getRequiredChild(ctx.getRequestBody(), "sazonalidades").getChildren();
			
			Iterator<Element> ite = sazonalidades.iterator();
			
			while (ite.hasNext()) {
				Element sazonalidade = (Element) ite.next();
				
				BigDecimal codProduto = XMLUtils.getRequiredAttributeAsBigDecimal(sazonalidade, "CODPROD");
				BigDecimal tipoSazonalidade = XMLUtils.getRequiredAttributeAsBigDecimal(sazonalidade, "CODTIPSAZ");
				Timestamp dataInicial = XMLUtils.getRequiredAttributeAsTimestamp(sazonalidade, "DTINICIO");
				Timestamp dataFinal = XMLUtils.getRequiredAttributeAsTimestamp(sazonalidade, "DTFIM");
				BigDecimal percentual = XMLUtils.getRequiredAttributeAsBigDecimal(sazonalidade, "PERCENTUAL");
				String observacao = XMLUtils.getAttributeAsString(sazonalidade, "OBSERVACAO");
				
				
				PersistentLocalEntity persistentEntity = null;
				DynamicVO sazonalidadeVO = null;
				
				try {
					// The key order CODPROD, CODTIPSAZ, DTINICIO must match the entity's primary
					// key. A FinderException means there is no such record and leaves
					// persistentEntity null.
					persistentEntity = dwfEntityFacade.findEntityByPrimaryKey("SazonalidadeProduto", new Object[]{codProduto, tipoSazonalidade, dataInicial});
					sazonalidadeVO = (DynamicVO) persistentEntity.getValueObject();
				} catch (FinderException fe) {
					// New records start from the entity's defaults with only the key fields
					// filled; the non-key fields are set below for both paths.
					sazonalidadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SazonalidadeProduto");
					sazonalidadeVO.setProperty("CODPROD", codProduto);
					sazonalidadeVO.setProperty("CODTIPSAZ", tipoSazonalidade);
					sazonalidadeVO.setProperty("DTINICIO", dataInicial);
				}
				
				sazonalidadeVO.setProperty("DTFIM", dataFinal);
				sazonalidadeVO.setProperty("PERCENTUAL", percentual);
				sazonalidadeVO.setProperty("OBSERVACAO", observacao);
				
				// A null entity is the signal from the catch above that the record must be
				// inserted rather than updated.
				if(persistentEntity == null){
					dwfEntityFacade.createEntity("SazonalidadeProduto", (EntityVO) sazonalidadeVO);
				}else{
					persistentEntity.setValueObject((EntityVO) sazonalidadeVO);
				}
				
			}
		}catch(Exception e){
			// Any failure on any record, including a missing required attribute, rolls back the
			// records already written in this call.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally{
			JapeSession.close(hnd);
		}
	}

	public void removerSazonalidades(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element sazonalidadeElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "sazonalidades");
			BigDecimal tipoSazonalidade = XMLUtils.getAttributeAsBigDecimal(sazonalidadeElement, "CODTIPSAZ");
			Timestamp dataInicial =	XMLUtils.getAttributeAsTimestamp(sazonalidadeElement, "DTINICIO");
			List<Element> sazonalidades = sazonalidadeElement.getChildren();
			
			// The filter always starts with the product list, so that list is the first parameter;
			// each optional clause appends its "?" and its value in the same order. With
			// CODTIPSAZ=2 and no DTINICIO, the clause is " this.CODPROD inCollection[0] AND
			// this.CODTIPSAZ = ?" and params are [produtos, 2].
			StringBuffer where = new StringBuffer();
			ArrayList params = new ArrayList();
			Collection<BigDecimal> produtos = new ArrayList<BigDecimal>();
			
			where.append(" this.CODPROD inCollection[0]");
			// The product collection is added before it is filled. The loop below fills this same
			// object, and params is turned into an array only after that.
			params.add(produtos);
			
			if(tipoSazonalidade != null){
				where.append(" AND this.CODTIPSAZ = ?");
				params.add(tipoSazonalidade);
			}
			
			if(dataInicial != null){
				where.append(" AND this.DTINICIO = ?");
				params.add(dataInicial);
			}
			
			Iterator<Element> ite = sazonalidades.iterator();
			while (ite.hasNext()) {
				Element sazonalidade = (Element) ite.next();
				// Each child must carry CODPROD, and its value joins the inCollection list.
				produtos.add(XMLUtils.getRequiredAttributeAsBigDecimal(sazonalidade, "CODPROD"));
			}
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("SazonalidadeProduto", where.toString(), params.toArray()));
		}catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally{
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
