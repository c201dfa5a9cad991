/*
 * Answers three kit requests from a ServiceContext. Each method opens a JapeSession, reads
 * required attributes from the request's "param" child and appends one result element to the
 * response body. getEditMp works from TIPMOV and system parameters alone. The other two load an
 * ItemNota row by its NUNOTA and SEQUENCIA key and hand the rule to SuporteKitHelper. Every
 * exception is passed to MGEModelException.throwMe, and the session is closed in finally.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SuporteKitSPBean implements SessionBean {

	private SessionContext context;
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;;
		
	}
	

    /**
     * Decides whether raw material may be edited and returns the boolean in the valor attribute of
     * an editMp element.
     */
    public void getEditMp(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
		try {
			 hnd = JapeSession.open();
			 Element paramEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		     String tipMov = XMLUtils.getRequiredAttributeAsString(paramEl, "TIPMOV");
	    
				boolean ehMateriaPrima = true;
				boolean ehServico = false;
				// A transfer movement ("T") makes each branch below yield false.
				boolean ehTransf = "T".equals(tipMov);
			
				boolean fDescIndenizacao = ((Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao")).booleanValue();
				// The troca case applies only to TIPMOV "P" with the indenizacao discount
				// parameter on. It cancels the edit setting unless the independent-kit parameter
				// is on.
				boolean booTroca = (ehMateriaPrima) && (fDescIndenizacao) && ("P".equals(tipMov));
				// The edit setting is read as an integer code: nonzero counts for raw material, 2
				// for services and 1 otherwise.
				int intEditMP = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.edita.mp.ligada")).intValue();
				boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
				
				boolean paramEditMP;
				
				if(ehMateriaPrima && !ehTransf){
					paramEditMP = intEditMP!=0;
				}else if(ehServico){
					paramEditMP = intEditMP==2 && !ehTransf;
				}else{
					paramEditMP = intEditMP==1 && !ehTransf;
				}
				
				// && binds tighter than ||, so the independent-kit parameter alone grants editing.
				// For example, TIPMOV "T" gives false from the branches, so the answer equals
				// com.configuracao.kit.independente.
				paramEditMP = (ehMateriaPrima) && (paramConfKitInd || paramEditMP && !booTroca);
				
				Element editMpEl = new Element("editMp");
				XMLUtils.setAttibuteValue(editMpEl, "valor", paramEditMP);
				ctx.getBodyElement().addContent(editMpEl);
				
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
		
		
    }

	/**
	 * Reports formula composition data for one note item as a ctx element.
	 */
	public void getInfoFormulaComposicao(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			
			hnd = JapeSession.open();
			Element paramEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramEl, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(paramEl, "SEQUENCIA");
			DynamicVO itemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, sequencia});
			SuporteKitHelper suporteKit = new SuporteKitHelper(itemVO);
			Map result = suporteKit.getInfoFormulaComposicao();
			
			Element clientCtx = new Element("ctx");
			// temMsg is added only for the exact value "S"; any other value or an absent one
			// leaves it out.
			if("S".equals(result.get("MSGVALIDACAO"))){
				XMLUtils.addAttributeElement(clientCtx, "temMsg", "S");
			}
			
			// When QTDFORMULA is present, MPINSERIDA must hold a Boolean, and forcarInsercaoMp is
			// its negation: MPINSERIDA false gives "true". A null there throws and is reported
			// through throwMe.
			if(result.get("QTDFORMULA") != null){
				XMLUtils.addAttributeElement(clientCtx, "qtdeFormula", ((BigDecimal)result.get("QTDFORMULA")).toString());
				XMLUtils.addAttributeElement(clientCtx, "forcarInsercaoMp", ((Boolean)result.get("MPINSERIDA")).booleanValue() ? "false" : "true");
			}
			
			ctx.getBodyElement().addContent(clientCtx);
				
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Writes the helper's kit-resale answer as text in the value attribute of a habilitaKitRevenda
	 * element.
	 */
	public void getHabilitaKitRevenda(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			
			hnd = JapeSession.open();
			Element paramEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramEl, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(paramEl, "SEQUENCIA");
			DynamicVO itemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, sequencia});
			SuporteKitHelper suporteKit = new SuporteKitHelper(itemVO);
			
			Element result = new Element("habilitaKitRevenda");
			
			XMLUtils.addAttributeElement(result, "value", String.valueOf(suporteKit.getHabilitaKitRevenda()));
			ctx.getBodyElement().addContent(result);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}
    
}
