/*
 * Remote EJB interface for promotional discounts. Three operations take a ServiceContext and throw
 * MGEModelException. Two lookups take a BigDecimal and return a raw Collection of product
 * controls, by grade or by lot, and declare the broader Exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public abstract interface DescontosPromocionaisSP extends EJBObject
{
  public abstract void copiarDescontosPromocionais(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void incluirVariosDescontos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscarControleProduto(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract Collection getControlePorGradeProduto(BigDecimal paramBigDecimal)
    throws Exception, RemoteException;

  public abstract Collection getControlePorLoteProduto(BigDecimal paramBigDecimal)
    throws Exception, RemoteException;
}
