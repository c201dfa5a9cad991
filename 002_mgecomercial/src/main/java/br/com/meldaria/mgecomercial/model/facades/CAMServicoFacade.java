/*
 * Remote EJB interface for an external client: authenticate, look up employees, partners,
 * parameters, stock balances, prices and installments, and include or change notes, partners and
 * financial entries. autenticar is the only method that yields an AuthenticationInfo, and every
 * other method takes one as a parameter. Most inputs arrive as untyped Maps and most lists come
 * back as raw Collections, so keys and element types are set by the bean, not by this interface.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.util.ValidationMessages;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBObject;

public interface CAMServicoFacade extends EJBObject {
	public BigDecimal getCentroResutato(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	/**
	 * Takes plain user name and password strings; the AuthenticationInfo it returns is what the
	 * other methods expect.
	 */
	public AuthenticationInfo autenticar(String usuario, String senha) throws MGEModelException, RemoteException;
	public Collection buscarFuncionarios(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public Object buscarParametro(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public Collection buscarParceiro(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public Collection buscarSaldosProduto(BigDecimal codigo, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	/**
	 * Takes two BigDecimal codes, unlike the single-code lookups around it.
	 */
	public Collection buscarPrecoProduto(BigDecimal codigo, BigDecimal codigoAdicional, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public Collection buscarParcelasFinanceiro(BigDecimal codigo, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	/**
	 * Takes a caller-supplied OutputStream in addition to the params Map, and also returns a Map.
	 */
	public Map cargaTotal(Map params, AuthenticationInfo authInfo, OutputStream saida) throws MGEModelException, RemoteException;
	public DynamicVO carregarFuncionario(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public CabecalhoNotaVO carregarNota(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public ParceiroVO carregarParceiro(BigDecimal codigo, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public Map carregarSaldoProduto(BigDecimal codigo, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
    /**
     * incluirAlterarNota and incluirAlterarNotaEPI have the same signature, so only the bean tells
     * them apart.
     */
    public Collection incluirAlterarNota(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;  
    public Collection incluirAlterarNotaEPI(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException; 
	public void incluirFinanceiro(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public ParceiroVO incluirAlterarParceiro(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	/**
	 * Returns nothing, so a rejected entry reaches the caller only as a thrown exception, unlike
	 * validarParceiro, which returns ValidationMessages.
	 */
	public void validaEntradaNota(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
	public Map validarEPI(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
    public ValidationMessages validarParceiro(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException; 
    public BigDecimal getTempoInativoParceiro(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
    
    /**
     * confirmarNota and aprovarNota return ValidationMessages, so problems can come back as data
     * rather than as an exception.
     */
    public ValidationMessages confirmarNota(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
    
    public ValidationMessages aprovarNota(Map params, AuthenticationInfo authInfo) throws MGEModelException, RemoteException;
}
