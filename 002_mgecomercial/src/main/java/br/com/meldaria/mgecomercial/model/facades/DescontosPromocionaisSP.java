/*
 * Remote EJB interface that mixes three void ServiceContext operations with three getControlePor
 * lookups, which take a BigDecimal and return a raw Collection directly.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public interface DescontosPromocionaisSP extends EJBObject {
  void copiarDescontosPromocionais(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void incluirVariosDescontos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void buscarControleProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * The Collection is untyped, so this contract does not fix its element type and callers must
   * cast; these three lookups also declare plain Exception rather than MGEModelException.
   */
  Collection getControlePorGradeProduto(BigDecimal paramBigDecimal) throws Exception, RemoteException;
  
  Collection getControlePorListaProduto(BigDecimal paramBigDecimal) throws Exception, RemoteException;
  
  Collection getControlePorLoteProduto(BigDecimal paramBigDecimal) throws Exception, RemoteException;
}
