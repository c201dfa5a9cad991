/*
 * Remote EJB interface with six operations, each taking only a ServiceContext and returning void,
 * each declaring MGEModelException and RemoteException. A client gets the object from
 * PlanejamentoProducaoSPHome.create() before calling any of them.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PlanejamentoProducaoSP extends EJBObject
{
  /**
   * RemoteException here reports a failed remote invocation; an MGEModelException comes from the
   * operation's own logic.
   */
  public abstract void agruparPlanejamentos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarAgendamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void carregarAgendamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void liberacaoLogistica(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void liberacaoProducao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
