/*
 * Remote EJB interface listing the manifest operations a client may call. Every operation takes a
 * ServiceContext, through which the bean reads its request body and writes its response, and
 * returns nothing. Every method declares RemoteException, as EJBObject methods must, alongside the
 * business exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ManifestoMDFESP extends EJBObject {
	
	public void confirmarMDFE(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void cancelarMDFE(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * baixarMDFE, removeViagemOC and gerarNovoArquivoMDFE declare plain Exception instead of
	 * MGEModelException, so callers of these three must handle any checked exception.
	 */
	public void baixarMDFE(ServiceContext ctx) throws Exception, RemoteException;
	
	public void encerrarMDFE(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void pagamentoOperacaoMDFe(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void removeViagemOC(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validarArquivoMDFE(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void gerarNovoArquivoMDFE(ServiceContext ctx) throws Exception, RemoteException;

	public void confirmarMDFEComEnvio(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void cancelarMDFEComEnvio(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void encerrarMDFEComEnvio(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void gerarLote(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void consultarStatusDoServico(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void consultarStatusDoMDFe(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void buscaProcessamentoLote(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void gerarXMLDaNotaEmArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarXMLDaNotaEmArquivoParaConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	//Marcar MDFE como em contingência
	public void marcarContigencia(ServiceContext ctx) throws MGEModelException, RemoteException;
	//Incluir condutores
	public void incluirCondutor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarEventoCargaPosterior(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void atualizaStatusEnvioNotasMDF(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimeDocumentos(ServiceContext ctx) throws MGEModelException, RemoteException;

}
