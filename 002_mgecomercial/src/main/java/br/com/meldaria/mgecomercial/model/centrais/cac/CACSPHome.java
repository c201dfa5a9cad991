package br.com.meldaria.mgecomercial.model.centrais.cac;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 *  Este deve ser implementado como sendo o ponto de partida onde
 *  o cliente obterá o objeto CACSP. O objeto CACSP conterá todos os 
 *  métodos necessários suportados por esta central para os clientes.
 *  <p> 
 *  
 *  Para usar este objeto, o cliente deve chamar o método create 
 *  para criar uma nova instância do objeto CACSP. 
 */
public interface  CACSPHome extends EJBHome  {
	
	/**
	 * COMP_NAME is the environment-scoped lookup name. JNDI_NAME is the global name under which
	 * this home is bound.
	 */
	public final static String COMP_NAME="java:comp/env/ejb/CACSP";
	public final static String JNDI_NAME="mge/com/ejb/session/CACSP";
	
	
	/**
	 * Este deve ser o método de fábrica usado pelo cliente para obter uma 
	 * instância do objeto CACSP e executar os métodos dessa central.
	 * 
	 * @return Uma nova instância do objeto CACSP. Esse objeto pode 
	 * ser usado para executar operações com a central de componente CACSP.
	 * 
	 * @throws CreateException
	 * @throws RemoteException
	 */
	public CACSP create() throws CreateException, RemoteException;

}
