/*
 * Provides three service operations that each open a JapeSession, read a required child of the
 * request XML, hand the work to a helper and close the session in finally. Any exception is
 * rewrapped through MGEModelException.throwMe. consultarNotas and processarDocumentos build a
 * ServicosMDeHelper for the company code taken from the request. consultarDocumentoDFe delegates
 * to ConsultarDocumentoDFeHelper and appends the element it returns to the response body.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgecomercial.model.facades.helpper.ConsultarDocumentoDFeHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguracaoMDeSPBean implements SessionBean {

	private SessionContext context = null;
	
	public void consultarNotas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = JapeSession.open();		
		try {
			Element values = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "value");
			// A missing empresa attribute yields zero, and that zero is still passed to
			// ServicosMDeHelper.
			BigDecimal empresa = XMLUtils.getAttributeAsBigDecimalOrZero(values, "empresa");
			
			ServicosMDeHelper helper = new ServicosMDeHelper(empresa);		
			boolean validarConsulta = true;
			// The whole value element goes to the helper before processaConsultaNotas runs with
			// the validation flag set to true.
			helper.setParamsChamadaServico(values);
			helper.processaConsultaNotas(validarConsulta);
			
		} 	catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void consultarDocumentoDFe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = JapeSession.open();		
		try {
			Element params = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			ConsultarDocumentoDFeHelper helper = new ConsultarDocumentoDFeHelper();		
			Element elemDFeRetorno = helper.consultarDFe(params);			
			ctx.getBodyElement().addContent(elemDFeRetorno);
		} 	catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void processarDocumentos(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = JapeSession.open();		
		try {
			Element parametros = (Element)XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "empresa");
			// Builds a comma-separated list from the documento attribute of each documentos child.
			// For example, children with 15 and 22 give "15, 22", a child without the attribute
			// contributes 0, and no children leave an empty string.
			StringBuilder listaDocumentos = new StringBuilder();
			for(Element listaEl : (Collection<Element>)parametros.getChildren("documentos")) {
				// The separator is added only once the builder already holds a value, so the first
				// number has no leading comma.
				if(listaDocumentos.length() > 0) {
					listaDocumentos.append(", "+XMLUtils.getAttributeAsBigDecimalOrZero(listaEl, "documento"));
				}else
					listaDocumentos.append(XMLUtils.getAttributeAsBigDecimalOrZero(listaEl, "documento"));
			}
			ServicosMDeHelper helper = new ServicosMDeHelper(codEmp);
			helper.prepararReprocessamento(listaDocumentos.toString());

			// The notice is fixed text and carries no per-document outcome, so the caller has to
			// check each document's status separately.
			Element aviso = new Element("aviso");
			XMLUtils.addCDATAContentElement(aviso,"aviso", "Documentos foram processados, verifique os status!");
			ctx.getBodyElement().addContent(aviso);
		} catch(Exception e){
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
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
		context = ctx;
	}

}
