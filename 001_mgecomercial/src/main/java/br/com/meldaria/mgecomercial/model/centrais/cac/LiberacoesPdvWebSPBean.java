/*
 * Answers whether a user holds one of a fixed set of point-of-sale permissions, writing a result
 * element with a hasAuthorization attribute into the service response. validaAcesso checks the
 * user already logged in. liberaAcesso checks a user identified by the name and password in the
 * request, so a different user's credentials decide the answer. Both open a JapeSession, reject
 * function names outside FUNCOES_PDV and read the user record's field named after the function,
 * mapping an empty or absent value to N.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LiberacoesPdvWebSPBean implements SessionBean {
	
	/**
	 * Whitelist of accepted funcaoPDV values. Each entry is also used as a field name on the user
	 * record, so a new entry only works if the user entity exposes a field with exactly that name.
	 */
	private static final String[] FUNCOES_PDV			= {"ACESSOPDVCANCITENS","ACESSOPDVSANG","ACESSOPDVSUPR","ACESSOPDVSANGPDESP"};
	/**
	 * Set by setSessionContext. Inside the business methods, their own ServiceContext parameter
	 * named ctx shadows this field.
	 */
	private SessionContext		ctx;

	public void ejbActivate() throws EJBException, RemoteException {}
	
	public void ejbPassivate() throws EJBException, RemoteException {}
	
	public void ejbRemove() throws EJBException, RemoteException {}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	public void validaAcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String funcao = XMLUtils.getAttributeAsString(params, "funcaoPDV");
		
			// The user record is loaded before the function name is validated, so an unknown
			// funcaoPDV still costs this lookup before the error is raised.
			DynamicVO userVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
			List<String> funcoesPDV = Arrays.asList(FUNCOES_PDV);
			if (!funcoesPDV.contains(funcao)) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00589", new Exception("A funcao " + funcao + " nao existe ou nao esta mapeada para liberacao."));
			}
			// The raw field value is passed through unchanged, and only an empty or null value
			// becomes N. For example, funcaoPDV ACESSOPDVSANG with an empty field yields
			// hasAuthorization N, while a stored S comes back as S.
			String hasAuthorization = StringUtils.getEmptyAsNull(userVO.asString(funcao));
			if (hasAuthorization == null) {
				hasAuthorization = "N";
			}
			
			Element result = new Element("result");
			result.setAttribute("hasAuthorization", hasAuthorization);
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Every failure, including the unknown-function error, is handed to
			// MGEModelException.throwMe. The finally block closes the Jape session on both the
			// success and the failure path.
			MGEModelException.throwMe(e);	
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void liberaAcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			DynamicVO usuarioVO = null;
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String nomeUsuario = XMLUtils.getAttributeAsString(params, "nomeUsu");
			String senhaUsuario = XMLUtils.getAttributeAsString(params, "senhaUsu");
			String funcao = XMLUtils.getAttributeAsString(params, "funcaoPDV");
			// Authenticates with the name and password taken from the request instead of the
			// session's current user, so the result reflects that user's field. This lookup also
			// runs before the function name is checked.
			usuarioVO = (DynamicVO) AuthorizationHelper.getUserAuthenticate(nomeUsuario, senhaUsuario);
			List<String> funcoesPDV = Arrays.asList(FUNCOES_PDV);
			if (!funcoesPDV.contains(funcao)) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00589", new Exception("A funcao " + funcao + " nao existe ou nao esta mapeada para liberacao."));
			}
			String hasAuthorization = StringUtils.getEmptyAsNull(usuarioVO.asString(funcao));
			if (hasAuthorization == null) {
				hasAuthorization = "N";
			}
			
			Element result = new Element("result");
			result.setAttribute("hasAuthorization", hasAuthorization);
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
