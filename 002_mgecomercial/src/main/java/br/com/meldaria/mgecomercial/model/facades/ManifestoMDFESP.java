/*
 * Remote business interface of a session bean, obtained through ManifestoMDFESPHome.create(). Each
 * of its twenty operations takes only a ServiceContext and returns void, so request data and any
 * reply can pass only through that context or through side effects. Every method declares
 * RemoteException, as EJB remote interfaces require, and each also declares either
 * MGEModelException or plain Exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ManifestoMDFESP extends EJBObject {
	
	public void confirmarMDFE(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void cancelarMDFE(ServiceContext sctx) throws MGEModelException, RemoteException;	
	/**
	 * Declares plain Exception instead of MGEModelException, as do removeViagemOC and
	 * gerarNovoArquivoMDFE. Callers of these three must handle any checked exception.
	 */
	public void baixarMDFE(ServiceContext sctx) throws Exception, RemoteException;
	public void encerrarMDFE(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void pagamentoOperacaoMDFe(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void removeViagemOC(ServiceContext sctx) throws Exception, RemoteException;	
	public void validarArquivoMDFE(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void gerarNovoArquivoMDFE(ServiceContext sctx) throws Exception, RemoteException;
	/**
	 * Has the same signature as confirmarMDFE. The interface sets no order between the plain and
	 * ComEnvio forms of confirm, cancel and close.
	 */
	public void confirmarMDFEComEnvio(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void cancelarMDFEComEnvio(ServiceContext sctx) throws MGEModelException, RemoteException;	
	public void encerrarMDFEComEnvio(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void gerarLote(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void consultarStatusDoServico(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void consultarStatusDoMDFe(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void buscaProcessamentoLote(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void gerarXMLDaNotaEmArquivo(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void gerarXMLDaNotaEmArquivoParaConferencia(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void marcarContigencia(ServiceContext sctx) throws MGEModelException, RemoteException;	
	public void incluirCondutor(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void imprimeDocumentos(ServiceContext sctx) throws MGEModelException, RemoteException;


	

}
