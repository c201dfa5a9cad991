/*
 * Declares the remote EJB business interface through which clients call a session component's
 * note-service operations; a client gets an instance from ServicosNfeSPHome.create() and then
 * calls these methods on it. Every operation takes only a ServiceContext, and all but
 * gerarXMLDaNotaEmArquivo return void, so request data comes in through the context and any result
 * goes back through it or through side effects. Each method declares MGEModelException for errors
 * raised by the model layer.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this a remote component interface, so callers hold a
 * container-generated stub and any call may cross a network boundary, which is why every method
 * also declares RemoteException.
 */
public interface ServicosNfeSP extends EJBObject {

	void buscarAutorizacaoNotasServico(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscaProcessamentoLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	
	void cancelarNotaServicoMGE(ServiceContext servicecontext) throws MGEModelException, RemoteException;
	  
	void inutilizarNumeroRPS(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void buscarAutorizacaoNotasServicoPorData(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void consultarDpec(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void consultarSituacaoDaNota(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void consultarStatusDoServico(ServiceContext servicecontext) throws MGEModelException, RemoteException;
	  
	void desmarcarDanfeSeguranca(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void desmarcarDpec(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void imprimeCartaCorrecao(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void executaTriagemNFeServico(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void gerarDpec(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void gerarInutilizacaoDeNumeracaoNFE(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	/**
	 * gerarLote, gerarLoteServico and gerarLoteServicoMGE share one signature and differ only by
	 * name, so the compiler cannot catch a caller that invokes the wrong one with the same
	 * context.
	 */
	void gerarLote(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void gerarLoteServico(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void confirmarNotas(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void gerarLoteServicoMGE(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	/**
	 * This is the only operation here with a return value, so its byte array goes straight back to
	 * the caller rather than through the context, and under RMI it arrives as a serialized copy.
	 */
	byte[] gerarXMLDaNotaEmArquivo(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void getAcompanhamentosNota(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void imprimeBoleto(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void imprimeDanfe(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void marcarComoPendenteDeRetorno(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void marcarDanfeSeguranca(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void marcarContigenciaOffLine(ServiceContext servicecontext) throws MGEModelException, RemoteException;
	  
	void marcarDanfeSegurancaConfirmando(ServiceContext servicecontext)
		    throws MGEModelException, RemoteException;

	void marcarDpec(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void selecaoNotasLote(ServiceContext servicecontext) throws MGEModelException, RemoteException;
	  
	void setMarcacaoLoteRPS(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void getTextoCartaCorrecao(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void enviarCartaCorrecao(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void getAcompanhamentosCCe(ServiceContext servicecontext) throws MGEModelException, RemoteException;

	void criarNotaSubstituta(ServiceContext servicecontext) throws MGEModelException, RemoteException;

 

}
