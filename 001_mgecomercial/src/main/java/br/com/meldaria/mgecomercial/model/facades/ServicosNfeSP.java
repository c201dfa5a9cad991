/*
 * Remote EJB interface through which clients call the service operations as session-bean methods.
 * Every operation takes a single ServiceContext and declares RemoteException, as an EJBObject
 * remote interface requires. Most operations return nothing, so any result is left wherever the
 * implementation puts it. Only gerarXMLDaNotaEmArquivo hands back data directly. The methods are
 * independent of each other here: the interface imposes no call order and no shared state beyond
 * what each ServiceContext carries.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ServicosNfeSP extends EJBObject
{
	public void buscarAutorizacaoNotasServico(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void buscaProcessamentoLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarNotaServicoMGE(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void inutilizarNumeroRPS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarAutorizacaoNotasServicoPorData(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultarDpec(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultarSituacaoDaNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultarStatusDoServico(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desmarcarDanfeSeguranca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desmarcarDpec(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimeCartaCorrecao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void executaTriagemNFeServico(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarDpec(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarInutilizacaoDeNumeracaoNFE(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarLoteServico(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void confirmarNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void gerarLoteServicoMGE(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * The only operation in this interface with a return value: the caller receives a byte array.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAcompanhamentosNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimeBoleto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void imprimeDanfe(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarComoPendenteDeRetorno(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarDanfeSeguranca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarContigenciaOffLine(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarDanfeSegurancaConfirmando(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarDpec(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void selecaoNotasLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void setMarcacaoLoteRPS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTextoCartaCorrecao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarCartaCorrecao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAcompanhamentosCCe(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void criarNotaSubstituta(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * Unlike the other operations, this one declares the broad Exception rather than
     * MGEModelException. Callers must therefore catch any checked exception, not just the model
     * exception.
     */
    public void efetuaCancelamentoExtemporaneo(ServiceContext ctx) throws Exception, RemoteException;
}
