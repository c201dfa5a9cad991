/*
 * Remote EJB interface with two ServiceContext operations, gerarArquivo and processarArquivo;
 * neither returns a value, and the interface imposes no order between them.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FichaConteudoImportacaoSP extends EJBObject {
  void gerarArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void processarArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
