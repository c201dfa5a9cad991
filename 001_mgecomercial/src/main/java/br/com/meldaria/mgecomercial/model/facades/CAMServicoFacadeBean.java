/*
 * Session bean whose methods authenticate users, search employees, partners, prices, stock and
 * notes, export a full data load, and pass note, financial, partner and EPI writes to helper
 * classes. Each business method opens a JapeSession first and closes it in a finally block.
 * Failures are registered through SKError under a code specific to each method and rethrown as
 * MGEModelException. The four inclusion methods also mark the container transaction for rollback
 * through the stored SessionContext. Private helpers read the CUSTOLOCEMP parameter, cost,
 * table-zero price and stock, and build the product XML stream for cargaTotal.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.CAMServicoFinanceiroHelpper;
import br.com.meldaria.mgecomercial.model.facades.helpper.CAMServicoNotaHelpper;
import br.com.meldaria.mgecomercial.model.facades.helpper.CAMServicoParceiroHelpper;
import br.com.meldaria.mgecomercial.model.facades.helpper.ValidaEPIHelpper;
import br.com.meldaria.mgecomercial.model.xml.XMLDocument;
import br.com.meldaria.mgecomercial.model.xml.XMLElement;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ValidationMessages;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CAMServicoFacadeBean implements SessionBean{
	
	/**
	 * Set by the container through setSessionContext. The inclusion methods call setRollbackOnly
	 * on it when processing fails, so partial changes are not committed.
	 */
	protected SessionContext ctx;
	
	/**
	 * Attribute names written, in this order, for each alternate volume row under the TGFVOA
	 * entity in the product export.
	 */
	private static String[] camposVolAlternativo = {"CODPROD","CODVOL","DIVIDEMULTIPLICA","QUANTIDADE","MULTIPVLR"};
	
	/**
	 * Attribute names written for each alternate product row under TGFPAL. The dotted name reads
	 * the description through the Produto reference of each row.
	 */
	private static String[] camposProdAlternativo = {"CODPROD","CODPRODALT","Produto.DESCRPROD"};
	
	/**
	 * Attribute names written, in this order, on every product linha of the export. VLRVENDA holds
	 * the price or cost that cargaTotal sets, not the stored value.
	 */
	private static String[] camposProduto = {"CODPROD","DESCRPROD","COMPLDESC","CARACTERISTICAS","REFERENCIA",
											 "REFFORN","CODGRUPOPROD","MARCA","CODVOL","LOCALIZACAO",
											 "VLRVENDA","DESCMAX","PROMOCAO","AGRUPMIN", "TIPLANCNOTA"};
		
	
	/**
	 * Returns the lowest AD_CODCENCUS recorded in TFPFUN for the given company and employee, or
	 * null when there is none. Both CODEMP and CODFUNC must be in the map.
	 */
	public BigDecimal getCentroResutato(Map data, AuthenticationInfo authInfo)
			throws MGEModelException {
		BigDecimal result = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open(); 
			BigDecimal codEmp = (BigDecimal)data.get("CODEMP");
			BigDecimal codFunc = (BigDecimal)data.get("CODFUNC");
			// The argument exception thrown here is caught below and rethrown as an
			// MGEModelException under COM_E00441, so callers only ever see the model exception.
			if(codEmp == null || codFunc == null){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"COM_E00442",new IllegalArgumentException("Código do Funcionário e Código da Empresa são obrigatórios"));	
			}
			jdbcWrapper = dwfEntityFacade
					.getJdbcWrapper();
			jdbcWrapper.openSession();
			// MIN is an aggregate, so the query yields one row even when nothing matches. In that
			// case the column is SQL NULL and getBigDecimal returns null.
			StringBuffer buf = new StringBuffer("SELECT MIN(AD_CODCENCUS) FROM TFPFUN WHERE CODEMP = ? AND CODFUNC = ?");
			PreparedStatement ps = jdbcWrapper
					.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codEmp);
			ps.setBigDecimal(2, codFunc);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				result = rs.getBigDecimal(1);
			}
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00441",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			// The wrapper is still null only if getJdbcWrapper was never reached, for example when
			// the arguments were missing.
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Called by the container before any business method. The stored context is what
	 * setRollbackOnly is later called on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Looks up the user by NOMEUSU, checks the password and the expiry date, and returns an
	 * AuthenticationInfo carrying the name, user code, group and a generated session number.
	 */
	public AuthenticationInfo autenticar(String nomeUsu, String senha)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		AuthenticationInfo authInfo = null;
		try {
			hnd = JapeSession.open(); 
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.NOMEUSU = ?", new Object[] { nomeUsu }));
			// An unknown user and a wrong password raise different registry codes, but the catch
			// below wraps both under COM_E00443.
			if (usuarios.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"COM_E00444",new IllegalArgumentException(
								"Usuário/Senha inválido."));
			}
			DynamicVO vo = (DynamicVO) usuarios.iterator().next();
			UsuarioVO usuarioVO = (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
			String interno = usuarioVO.getINTERNO();
			// A user with no stored password is compared against the formatted form of an empty
			// password.
			if (interno == null) {
				interno = PasswordFormat.format("");
			}
			// The length of the stored value selects the check. A 10-character value is compared
			// with PasswordFormat.format of the typed password. Any other length is compared with
			// the MD5 hex built from the user name and the password.
			if (interno.trim().length() == 10) {
				if (!PasswordFormat.format(senha).equals(interno)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"COM_E00446",new IllegalArgumentException("Senha inválida!"));
				}
			} else {
				String senhaHex = PasswordFormat.getSenhaHexMD5(usuarioVO.getNOMEUSU(),senha);
				if (!senhaHex.equals(interno)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"COM_E00445",new IllegalArgumentException("Usuário/Senha inválido"));
				}
			}
			// Access ends at DTLIMACESSO: a limit earlier than the current instant rejects the
			// login, while a null limit never expires.
			if ((usuarioVO.getDTLIMACESSO() != null) && (usuarioVO.getDTLIMACESSO().before(new Date()))) {
				throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00447",new Exception("Usuário expirou"));
			}
			// The text joins the current time in milliseconds, the user code and this bean's hash
			// code with colons, in the form "T:12:H". Its String.hashCode becomes the session
			// number, so two logins of the same user normally get different numbers.
			StringBuffer authID = new StringBuffer();
			authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.getCODUSU()).append(':').append(hashCode());
			authInfo = new AuthenticationInfo(usuarioVO.getNOMEUSU(), usuarioVO.getCODUSU(), usuarioVO.getCODGRUPO(), new Integer(authID.toString().hashCode()));
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"COM_E00443",new MGEModelException(e));
		}finally {
			JapeSession.close(hnd);
		}
		return authInfo;
	}

	/**
	 * Searches Funcionario by the column named in CRITERIA and pages with LIMITANTE and
	 * LIMITANTE-ANTERIOR. Results are ordered by that column and capped at 50 value objects.
	 */
	public Collection buscarFuncionarios(Map data, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Collection result = new ArrayList();
		try {
			hnd = JapeSession.open(); 
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The criteria text is spliced into the finder clause, so validaCriterio lets through
			// only a bare identifier.
			String criteria = validaCriterio((String) data.get("CRITERIA"));
			Object valor = data.get("VALOR");
			String limitante = StringUtils.getEmptyAsNull((String) data.get("LIMITANTE"));
			String limitanteAnterior = StringUtils.getEmptyAsNull((String) data.get("LIMITANTE-ANTERIOR"));
			Collection parans = new ArrayList();
			StringBuffer where = new StringBuffer();
			String and = "";
			if (valor != null) {
				// This is a substring test: NOMEFUNC, or any part of it, is searched with LIKE.
				// Every other column uses equality with the raw value.
				if ("NOMEFUNC".indexOf(criteria) > -1) {
					String strValor = (String) valor;
					// A blank name adds no condition, and "and" stays empty, so any following
					// limit clause starts the where text.
					if (strValor.trim().length() > 0) {
						where.append("this.").append(criteria).append(" like ?");
						and = " and ";
						// A trailing % is appended when absent, giving a prefix search. "JOAO"
						// becomes "JOAO%", while "JO%O" becomes "JO%O%".
						if (strValor.charAt(strValor.length() - 1) != '%') {
							strValor = strValor + "%";
						}
						parans.add(strValor);
					}
				} else {
					where.append("this.").append(criteria).append(" = ?");
					and = " and ";
					parans.add(valor);
				}
			}
			// Both limits give an inclusive range (>= previous, <= current); LIMITANTE alone gives
			// a strict >. Example: criteria NOMEFUNC, VALOR "A" and LIMITANTE "ANA" yield
			// "this.NOMEFUNC like ? and  this.NOMEFUNC > ?" with params "A%" and "ANA".
			if ((limitanteAnterior != null) && (limitante != null)) {
				where.append(and).append(" this.").append(criteria).append(" >= ?");
				where.append(" and this.").append(criteria).append(" <= ?");
				parans.add(limitanteAnterior);
				parans.add(limitante);
			} else if (limitante != null) {
				where.append(and).append(" this.").append(criteria).append(" > ?");
				parans.add(limitante);
			}
			FinderWrapper finder = new FinderWrapper("Funcionario",	where.toString(), parans.toArray());
			finder.setOrderBy(criteria);
			// The 50-row cap, together with ordering by the criteria column, lets the client pass
			// the last value it saw as LIMITANTE to fetch the next page.
			finder.setMaxResults(50);
			result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00448",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Returns the MGECoreParameter value for the key in CHAVE. A missing key is reported as
	 * COM_E00449 after wrapping.
	 */
	public Object buscarParametro(Map data, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open(); 
			String chave = (String)data.get("CHAVE");
			if(chave == null){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00450",new IllegalArgumentException("Chave do parâmetro deve ser informada."));
			}
			return MGECoreParameter.getParameter(chave);
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00449",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Uses the same search and paging scheme as buscarFuncionarios on the Parceiro entity. Here a
	 * missing criteria is rejected, and results come back as ParceiroVO.
	 */
	public Collection buscarParceiro(Map data, AuthenticationInfo authInfo)	throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Collection result = null;
		try{
			hnd = JapeSession.open();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getDWFFacade();
			String criteria = validaCriterio((String)data.get("CRITERIA"));
			if(criteria == null){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00452",new IllegalArgumentException("Critério para buscar parceiro deve ser informado."));
			}
			Object valor = data.get("VALOR");
			String limitante = StringUtils.getEmptyAsNull((String) data.get("LIMITANTE"));
			String limitanteAnterior = StringUtils.getEmptyAsNull((String) data.get("LIMITANTE-ANTERIOR"));
			Collection parans = new ArrayList();
			StringBuffer where = new StringBuffer();
			String and = "";
			if (valor != null) {
				// Any substring of "NOMEPARC-RAZAOSOCIAL" takes the LIKE path, so both NOMEPARC
				// and RAZAOSOCIAL are prefix-searched.
				if ("NOMEPARC-RAZAOSOCIAL".indexOf(criteria) > -1) {
					String strValor = (String) valor;
					if (strValor.trim().length() > 0) {
						where.append("this.").append(criteria).append(" like ?");
						and = " and ";
						if (strValor.charAt(strValor.length() - 1) != '%') {
							strValor = strValor + "%";
						}
						parans.add(strValor);
					}
				} else {
					where.append("this.").append(criteria).append(" = ?");
					and = " and ";
					parans.add(valor);
				}
			}
			if ((limitanteAnterior != null) && (limitante != null)) {
				where.append(and).append(" this.").append(criteria).append(" >= ?");
				where.append(" and this.").append(criteria).append(" <= ?");
				parans.add(limitanteAnterior);
				parans.add(limitante);
			} else if (limitante != null) {
				where.append(and).append(" this.").append(criteria).append(" > ?");
				parans.add(limitante);
			}
			FinderWrapper finder = new FinderWrapper("Parceiro", where.toString(), parans.toArray());
			finder.setOrderBy(criteria);
			finder.setMaxResults(50);
			result = coreEntityFacade.findByDynamicFinderAsVO(finder,ParceiroVO.class);
		}catch (Exception e) {
			// Here the cause is passed to the constructor instead of being attached with
			// initCause.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00451",new MGEModelException(e));
		}finally{
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Returns one map per TGFEST row of the product, ordered by company. Each map carries stock,
	 * reserved quantity, validity, limits, the active flag and the barcode. The list is empty when
	 * the product has no stock rows.
	 */
	public Collection buscarSaldosProduto(BigDecimal codProd, AuthenticationInfo authInfo) throws MGEModelException {
		Collection result = new ArrayList();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); 
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement ps = jdbcWrapper
					.getPreparedStatement("SELECT  CODEMP,CODLOCAL,CONTROLE,ESTOQUE,RESERVADO,DTVAL,ESTMIN,ESTMAX,ATIVO,CODBARRA  FROM TGFEST WHERE CODPROD = ? ORDER BY CODEMP");
			ps.setBigDecimal(1, codProd);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Map entity = new HashMap();
				// CODPROD is copied from the argument so that each map stands on its own for the
				// client.
				entity.put("CODPROD", codProd);
				entity.put("CODEMP", rs.getBigDecimal("CODEMP"));
				entity.put("CODLOCAL", rs.getBigDecimal("CODLOCAL"));
				entity.put("CONTROLE", rs.getString("CONTROLE"));
				entity.put("ESTOQUE", rs.getBigDecimal("ESTOQUE"));
				entity.put("RESERVADO", rs.getBigDecimal("RESERVADO"));
				entity.put("DTVAL", rs.getTimestamp("DTVAL"));
				entity.put("ESTMIN", rs.getBigDecimal("ESTMIN"));
				entity.put("ESTMAX", rs.getBigDecimal("ESTMAX"));
				entity.put("ATIVO", rs.getString("ATIVO"));
				entity.put("CODBARRA", rs.getString("CODBARRA"));
				result.add(entity);
			}
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00453",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
		return result;
	}
	
	/**
	 * Returns a one-element list with the product's current sale price for the partner and the
	 * price table number. Zero is passed for the other codes of both lookups.
	 */
	public Collection buscarPrecoProduto(BigDecimal codProd, BigDecimal codParceiro, AuthenticationInfo authInfo) throws MGEModelException {
		Collection result = new ArrayList();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); 
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Price and table lookups share this one timestamp, so both refer to the same instant.
			Timestamp data = new Timestamp(System.currentTimeMillis());
			ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(BigDecimalUtil.ZERO_VALUE, codParceiro, BigDecimalUtil.ZERO_VALUE,
					BigDecimalUtil.ZERO_VALUE, codProd, BigDecimalUtil.ZERO_VALUE, data, "", "", "");
			BigDecimal codTabelaPreco = ComercialUtils.getCodTabelaPreco(BigDecimalUtil.ZERO_VALUE, codParceiro, BigDecimalUtil.ZERO_VALUE,
					BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, data, 4);		
			Map entity = new HashMap();
			entity.put("CODPROD", codProd);
			// The price is sent as a double, not as a BigDecimal.
			entity.put("VLRVENDA", precoTabela.getValorVenda().doubleValue());
			entity.put("NUTAB", codTabelaPreco);
			result.add(entity);
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00454",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
		return result;
	}	
	
	/**
	 * Lists the installments of a note from TGFFIN, one map per row with the split, the amount and
	 * the due date. The list is empty when the note has no financial rows.
	 */
	public Collection buscarParcelasFinanceiro(BigDecimal nunota, AuthenticationInfo authInfo)	throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Collection result = new ArrayList();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open(); 
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement ps = jdbcWrapper
					.getPreparedStatement("SELECT  DESDOBRAMENTO,VLRDESDOB,DTVENC FROM TGFFIN WHERE NUNOTA = ?");
			ps.setBigDecimal(1, nunota);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Map entity = new HashMap();
				entity.put("DESDOBRAMENTO", rs.getString("DESDOBRAMENTO"));
				entity.put("DTVENC", rs.getTimestamp("DTVENC"));
				entity.put("VLRDESDOB", rs.getBigDecimal("VLRDESDOB"));
				result.add(entity);
			}
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00455",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Two modes, chosen by whether the cargaProduto key is present. Product mode streams an XML
	 * document to out and returns an empty map. Otherwise the method returns reference tables
	 * keyed by their table names.
	 */
	public Map cargaTotal(Map data, AuthenticationInfo authInfo, OutputStream out) throws MGEModelException {
		Map result = new HashMap();
		LocalEmpresa localEmpresa = null;
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open(); 
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			if(data.containsKey("cargaProduto")){
				FinderWrapper finderPRO = new FinderWrapper("Produto", "this.USOPROD <> 'S' AND this.ATIVO = 'S' ");
				// -1 replaces the 50-row cap used by the search methods, because here the whole
				// active product catalogue is exported.
				finderPRO.setMaxResults(-1);
				Collection produtosEntity = dwfEntityFacade.findByDynamicFinder(finderPRO);
				// With no active products nothing is written to the stream, not even the
				// service-response wrapper.
				if(!produtosEntity.isEmpty()){
					XMLDocument xml = new XMLDocument();
					xml.open(out);
					// Elements nest in the order they are added: service-response (status 0),
					// body, entity TGFPRO, linhas, then one linha per product. The endElement
					// calls below close them in reverse order.
					XMLElement root = new XMLElement("service-response");
					root.setAttribute("status", "0");
					xml.addElement(root);
					XMLElement body = new XMLElement("body");
					xml.addElement(body);
					XMLElement entity = new XMLElement("entity");
					entity.setAttribute("name", "TGFPRO");
					xml.addElement(entity);
					XMLElement linhas = new XMLElement("linhas");
					xml.addElement(linhas);
					Iterator ite = produtosEntity.iterator();
					while(ite.hasNext()){
						PersistentLocalEntity produtoEntity = (PersistentLocalEntity)ite.next();
						DynamicVO produto = (DynamicVO)produtoEntity.getValueObject();
						// Transient properties are enabled before VLRVENDA is overwritten on the
						// value object.
						produto.setAceptTransientProperties(true);
						BigDecimal codProd = (BigDecimal)produto.getProperty("CODPROD");
						// tipoCarga "precoCusto" exports the cost in VLRVENDA. Any other value
						// exports the table-zero price for local 0, a blank control and today's
						// date.
						if("precoCusto".equals(data.get("tipoCarga"))){
							// CUSTOLOCEMP is read once, on the first product, and reused for the
							// rest of the loop. A missing parameter aborts the whole export.
							if(localEmpresa == null){
								localEmpresa = obtemControleLocalEmpresa();
							}
							produto.setProperty("VLRVENDA", obtemCustoProduto(codProd, localEmpresa.codLocal, localEmpresa.empresas));
						}else{
							produto.setProperty("VLRVENDA", obtemPrecoTabelaZero(codProd, BigDecimalUtil.valueOf(0L), " ", new Timestamp(TimeUtils.getToday())));	
						}					
						buildLinhaProduto(produto, camposProduto, xml);												
					}
					xml.endElement(linhas);
					xml.endElement(entity);
					xml.endElement(body);
					xml.endElement(root);
					xml.close();
				}
			}else{
				// TOP and TPV keep several versions per code. The subquery keeps only the row with
				// the latest DHALTER for each code, and for TPV only active ones.
				FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.DHALTER = (select max(top.dhalter) from tgftop top where top.codtipoper = this.CODTIPOPER)");
				finderTOP.setMaxResults(-1);
				result.put("TGFTOP", dwfEntityFacade.findByDynamicFinderAsVO(finderTOP));
				
				FinderWrapper finderTPV = new FinderWrapper("TipoNegociacao", "this.DHALTER = (select max(tpv.dhalter) from tgftpv tpv where tpv.codtipvenda = this.CODTIPVENDA) AND this.ATIVO = 'S'");
				finderTPV.setMaxResults(-1);
				result.put("TGFTPV", dwfEntityFacade.findByDynamicFinderAsVO(finderTPV));
				
				// A null clause loads every row of these entities.
				FinderWrapper finderEMP = new FinderWrapper("Empresa", null);
				finderEMP.setMaxResults(-1);
				result.put("TSIEMP", dwfEntityFacade.findByDynamicFinderAsVO(finderEMP));
				
				FinderWrapper finderUSU = new FinderWrapper("Usuario", null);
				finderUSU.setMaxResults(-1);
				result.put("TSIUSU", dwfEntityFacade.findByDynamicFinderAsVO(finderUSU));
				
				FinderWrapper finderCUS = new FinderWrapper("CentroResultado", null);
				finderCUS.setMaxResults(-1);
				result.put("TSICUS", dwfEntityFacade.findByDynamicFinderAsVO(finderCUS));
				
				FinderWrapper finderPPG = new FinderWrapper("ParcelaPagamento", null);
				finderPPG.setMaxResults(-1);
				result.put("TGFPPG", dwfEntityFacade.findByDynamicFinderAsVO(finderPPG));
			}
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00456",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return result;
	}
	
	/**
	 * Returns the property as text, or an empty string when it is null, so every listed attribute
	 * is always present on the XML line.
	 */
	private static String getValuePropertyFromDynamicVO(DynamicVO vo, String propertyName) throws Exception{
		Object result = null;	
		result = vo.getProperty(propertyName);
		return result != null ? result.toString() : "";
	}
	
	/**
	 * Writes one product linha with all listed attributes plus the group description. It then
	 * appends child entity blocks for alternate volumes and alternate products when the product
	 * has them.
	 */
	private void buildLinhaProduto(DynamicVO produtoVO, String[] campos, XMLDocument xml) throws Exception{
		XMLElement linha = new XMLElement("linha");
		for(int i = 0; i < campos.length; i++){
			String campo = campos[i];
			linha.setAttribute(campo, getValuePropertyFromDynamicVO(produtoVO, campo));
		}
		// DESCGRUPOPROD is read through the GrupoProduto reference and is not part of
		// camposProduto.
		linha.setAttribute("DESCGRUPOPROD", getValuePropertyFromDynamicVO(produtoVO, "GrupoProduto.DESCRGRUPOPROD"));
		linha.setNoContent(true);
		xml.addElement(linha);
		Collection volsAlternativos = (Collection)produtoVO.getProperty("VolumeAlternativo");
		// A null or empty collection produces no entity block, so the client sees TGFVOA or TGFPAL
		// only for products that have such rows.
		if(volsAlternativos != null && !volsAlternativos.isEmpty()){
			XMLElement entityVolAlter = new XMLElement("entity");
			entityVolAlter.setAttribute("name", "TGFVOA");
			entityVolAlter.setAttribute("type", "many");
			xml.addElement(entityVolAlter);
			XMLElement linhas = new XMLElement("linhas");
			xml.addElement(linhas);
			// buildEntity writes the rows between the linhas start and its endElement. Closing in
			// reverse order keeps the nesting valid.
			buildEntity("TGFVOA", volsAlternativos, camposVolAlternativo, xml);
			xml.endElement(linhas);
			entityVolAlter.setNoContent(true);
			xml.endElement(entityVolAlter);
		}		
		Collection prodsAlternativos = (Collection)produtoVO.getProperty("ProdutoAlternativo");
		if(prodsAlternativos != null && !prodsAlternativos.isEmpty()){
			XMLElement entityProdAlter = new XMLElement("entity");
			entityProdAlter.setAttribute("name", "TGFPAL");
			entityProdAlter.setAttribute("type", "many");
			xml.addElement(entityProdAlter);
			XMLElement linhas = new XMLElement("linhas");
			xml.addElement(linhas);
			buildEntity("TGFPAL", prodsAlternativos, camposProdAlternativo, xml);			
			xml.endElement(linhas);
			entityProdAlter.setNoContent(true);
			xml.endElement(entityProdAlter);
		}
	}
	
	/**
	 * Writes one linha marked as having no content per element, with each listed field as an
	 * attribute. Every element must be a DynamicVO.
	 */
	private void buildEntity(String name, Collection dados, String[] campos, XMLDocument xml) throws Exception{
		Iterator ite = dados.iterator();
		while(ite.hasNext()){
			XMLElement linha = new XMLElement("linha");
			Object obj = ite.next();
			for(int i = 0; i < campos.length; i++){
				String campo = campos[i];
				linha.setAttribute(campo, getValuePropertyFromDynamicVO((DynamicVO)obj, campo));
			}
			linha.setNoContent(true);
			xml.addElement(linha);
		}		
	}
	
	/**
	 * Loads one employee by its composite key, company first and then employee code, and returns
	 * its value object.
	 */
	public DynamicVO carregarFuncionario(Map dados, AuthenticationInfo authInfo) throws MGEModelException {
		DynamicVO funcionarioVO = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); 
			BigDecimal codFunc = (BigDecimal) dados.get("CODFUNC");
			BigDecimal codEmp = (BigDecimal) dados.get("CODEMP");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			funcionarioVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKey("Funcionario", new Object[]{codEmp, codFunc}).getValueObject();
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00457",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return funcionarioVO;
	}
	
	/**
	 * Finds notes where the validated criteria column equals the value and takes the most recently
	 * altered one. It returns that note only if STATUSNOTA is "A".
	 */
	public CabecalhoNotaVO carregarNota(Map data, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		CabecalhoNotaVO cabecalhoNotaVO = null;
		try {
			hnd = JapeSession.open(); 
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Object valor = data.get("VALOR");
			String criteria = validaCriterio((String) data.get("CRITERIA"));
			if (valor == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00459",new IllegalArgumentException("Informe o número da nota"));
			}
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this."+ criteria + " = ?", new Object[]{valor});
			// Descending DTALTER makes the first element the latest change when the criteria
			// matches several notes.
			finder.setOrderBy("this.DTALTER DESC");
			Collection notas = dwfEntityFacade.findByDynamicFinderAsVO(finder,CabecalhoNotaVO.class);			
			if (notas.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00461",new IllegalArgumentException("Nota não encontrada pelo critério: " + criteria + " valor: " + valor));
			}
			cabecalhoNotaVO = (CabecalhoNotaVO) notas.iterator().next();			
			// Any status other than "A", null included, blocks loading.
			if(!"A".equals(cabecalhoNotaVO.getSTATUSNOTA())) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00460",new IllegalStateException("Nota já confirmada! Não pode carregar"));
			}
		}catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00458",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return cabecalhoNotaVO;
	}
	
	/**
	 * Loads one partner by code as ParceiroVO. Both a null code and a failed lookup surface as
	 * MGEModelException.
	 */
	public ParceiroVO carregarParceiro(BigDecimal codParc, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ParceiroVO parceiroVO = null;
		try{
			hnd = JapeSession.open();
			// This is thrown outside the inner try, and there is no outer catch. It therefore
			// reaches the caller with its own code, COM_E00462.
			if(codParc == null){
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00462",new MGEModelException("Código do parceiro deve ser informado para carregar o parceiro."));
			}		
			try{
				EntityFacade coreEntityFacade = EntityFacadeFactory.getDWFFacade();
				parceiroVO = (ParceiroVO)coreEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc, ParceiroVO.class);
			}catch(Exception e){
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00463",new MGEModelException(e));
			}
		}finally{
			JapeSession.close(hnd);
		}
		return parceiroVO;
	}
	
	/**
	 * Returns a map with the product code and the stock summed over the companies and local
	 * configured in CUSTOLOCEMP. ESTOQUEDISP is null when there are no stock rows.
	 */
	public Map carregarSaldoProduto(BigDecimal codProd, AuthenticationInfo authInfo) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		Map result = new HashMap();
		try{
			hnd = JapeSession.open();
			LocalEmpresa localEmpresa = obtemControleLocalEmpresa();
			result.put("CODPROD", codProd);
			result.put("ESTOQUEDISP", obtemSaldoProduto(codProd, localEmpresa.codLocal, localEmpresa.empresas));
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00464",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Empty container lifecycle callbacks. Apart from the context, the bean holds no state for an
	 * instance.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * Stores the caller's user id in the session context under usuario_logado. It then hands the
	 * map to CAMServicoNotaHelpper.processaNota and returns that result.
	 */
	public Collection incluirAlterarNota(Map data, AuthenticationInfo authInfo)	throws MGEModelException {
		JapeSession.SessionHandle hnd = null;		
		try{
			hnd = JapeSession.open(); 
			CAMServicoNotaHelpper helpper = new CAMServicoNotaHelpper();
			// Set inside the open session and before processaNota runs, so code reached from the
			// helper can read the logged user.
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
			Collection result = helpper.processaNota(data, authInfo);
			return result;
		}catch (Exception e) {
			// Marks the container transaction for rollback so that nothing written before the
			// failure is committed.
			this.ctx.setRollbackOnly();
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00465",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same flow as incluirAlterarNota, but it goes through processaNotaEPI and reports failures
	 * under its own error code.
	 */
	public Collection incluirAlterarNotaEPI(Map data, AuthenticationInfo authInfo)	throws MGEModelException {
		JapeSession.SessionHandle hnd = null;		
		try{
			hnd = JapeSession.open(); 
			CAMServicoNotaHelpper helpper = new CAMServicoNotaHelpper();
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
			Collection result = helpper.processaNotaEPI(data, authInfo);
			return result;
		}catch (Exception e) {
			this.ctx.setRollbackOnly();
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00466",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Delegates to CAMServicoFinanceiroHelpper.processaFinanceiro. Unlike the note methods, it
	 * does not set usuario_logado first.
	 */
	public void incluirFinanceiro(Map data, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open(); 
			CAMServicoFinanceiroHelpper helpper = new CAMServicoFinanceiroHelpper();
			helpper.processaFinanceiro(data, authInfo);			
		}catch (Exception e) {
			this.ctx.setRollbackOnly();
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00467",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Creates a partner when CODPARC is absent and otherwise updates the existing one. In both
	 * cases it then runs complementoParceiro for the resulting code.
	 */
	public ParceiroVO incluirAlterarParceiro(Map data, AuthenticationInfo authInfo) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		ParceiroVO parceiroVO = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try{
			hnd = JapeSession.open(); 
			BigDecimal codParc = (BigDecimal)data.get("CODPARC");
			if(codParc == null){
				// A new partner starts from the entity's default values and is filled from the map
				// before it is created. The value object returned from creation carries the code
				// assigned to it.
				parceiroVO = (ParceiroVO)((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Parceiro")).wrapInterface(ParceiroVO.class);
				CAMServicoParceiroHelpper.setDadosParceiro(parceiroVO, data);								
				parceiroVO = (ParceiroVO)((DynamicVO)dwfEntityFacade.createEntity("Parceiro", (ParceiroVO)parceiroVO).getValueObject()).wrapInterface(ParceiroVO.class);				
			}else{
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
				parceiroVO = (ParceiroVO)((DynamicVO)entity.getValueObject()).wrapInterface(ParceiroVO.class);
				CAMServicoParceiroHelpper.setDadosParceiro(parceiroVO, data);
				// Writing the value object back onto the entity stores the changes made by
				// setDadosParceiro.
				entity.setValueObject(parceiroVO);
			}
			// Runs after the create or the update, so it always receives the code of an existing
			// partner.
			CAMServicoParceiroHelpper.complementoParceiro(parceiroVO.getCODPARC(), data);		
		}catch (Exception e) {
			this.ctx.setRollbackOnly();
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00468",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return parceiroVO;
	}
	
	/**
	 * Checks note data through validaInclusao with the caller's user id. Failures are wrapped
	 * under COM_E00469, and no rollback is requested here.
	 */
	public void validaEntradaNota(Map dados, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open(); 
			CAMServicoNotaHelpper helpper  = new CAMServicoNotaHelpper();
			helpper.validaInclusao(dados, authInfo.getUserID());
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00469",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * CODFUNC and CODPROD are read before the session opens, and the map built by ValidaEPIHelpper
	 * is returned. A cast failure on these reads happens outside the try and is not wrapped.
	 */
	public Map validarEPI(Map dados, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		BigDecimal codFunc = (BigDecimal)dados.get("CODFUNC");
		BigDecimal codProd = (BigDecimal)dados.get("CODPROD");
		Map result = new HashMap();
		try{
			hnd = JapeSession.open(); 
			ValidaEPIHelpper helpper  = new ValidaEPIHelpper();
			result = helpper.validarEPI(codFunc, codProd);
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00470",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
		return result;
	}
	
	/**
	 * Returns the validation messages built for the partner in CODPARC.
	 */
	public ValidationMessages validarParceiro(Map dados, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		BigDecimal codParc = (BigDecimal)dados.get("CODPARC");
		try{
			hnd = JapeSession.open();			
			return CAMServicoParceiroHelpper.validarParceiro(codParc);
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00471",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the inactivity time computed for the partner in CODPARC, also given the note number
	 * in NUNOTA.
	 */
	public BigDecimal getTempoInativoParceiro(Map dados, AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		BigDecimal codParc = (BigDecimal)dados.get("CODPARC");
		BigDecimal nuNota = (BigDecimal)dados.get("NUNOTA");
		try{
			hnd = JapeSession.open();			
			return CAMServicoParceiroHelpper.getTempoInativo(codParc, nuNota);
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00472",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads the CUSTOLOCEMP row of TSIPAR. TEXTO holds comma-separated company codes and INTEIRO
	 * holds the local code; both are required.
	 */
	private LocalEmpresa obtemControleLocalEmpresa() throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT TEXTO, INTEIRO FROM TSIPAR WHERE CHAVE = 'CUSTOLOCEMP'");
			ResultSet rs = ps.executeQuery();
			String empresas = null;
			BigDecimal codLocal = null;
			if(rs.next()){
				// The raw list is turned into a quoted IN list, so "1,2" becomes "'1','2'".
				empresas = parseEmpresas(rs.getString("TEXTO"));
				codLocal = rs.getBigDecimal("INTEIRO");
			}
			// A missing row, an empty text and a null integer all raise the same COM_E00473 error.
			if(empresas == null || empresas.length() == 0 || codLocal == null){
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR,"COM_E00473",new IllegalStateException("O parametro CUSTOLOCEMP deve conter valores os seguintes valores: INTEIRO=codigo do local, TEXTO=código das empresas separados por vírgula"));
			}
			// This method opens no JapeSession of its own; its callers have already opened one.
			return new LocalEmpresa(codLocal, empresas);
		}finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Returns the CUSSEMICM cost of the product from its latest TGFCUS row, or null when no row
	 * matches. The controla.custo parameters decide whether the query is limited to the configured
	 * companies and local.
	 */
	private BigDecimal obtemCustoProduto(BigDecimal codProd, BigDecimal codLocal, String empresas) throws Exception{
		BigDecimal result = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try{
			Boolean controleLocal = (Boolean)MGECoreParameter.getParameter("controla.custo.local");
			Boolean controleEmpresa = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
			String custo = "CUSSEMICM";
			StringBuffer buf = new StringBuffer("SELECT ")
			.append(custo).append(" FROM TGFCUS C WHERE C.CODPROD = ? ");
			StringBuffer bufSub = new StringBuffer("SELECT MAX(M.DTATUAL) FROM TGFCUS M WHERE M.CODPROD = C.CODPROD ");
			// With both flags on, the query becomes "... WHERE C.CODPROD = ? AND C.CODEMP IN
			// ('1','2') AND C.CODLOCAL = ? AND C.DTATUAL = (SELECT MAX(M.DTATUAL) ... AND M.CODEMP
			// = C.CODEMP AND M.CODLOCAL = C.CODLOCAL)". Each company and local is thus matched
			// against its own latest date.
			if (controleEmpresa) {
				buf.append("AND C.CODEMP IN (").append(empresas).append(") ");
				bufSub.append("AND M.CODEMP = C.CODEMP ");
			}
			if (controleLocal) {
				buf.append("AND C.CODLOCAL = ? ");
				bufSub.append("AND M.CODLOCAL = C.CODLOCAL ");
			}
			buf.append("AND C.DTATUAL = (").append(bufSub).append(")");
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codProd);
            // The second placeholder exists only when the local filter was added, so its binding
            // must follow the same flag.
            if(controleLocal){
            	ps.setBigDecimal(2, codLocal);
            }           
            ResultSet rs = ps.executeQuery();
            // When several companies match, only the cost of the first returned row is used.
            if(rs.next()){
            	result = rs.getBigDecimal(custo);
            }
		}finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
		}
		return result;
	}
	
	/**
	 * Returns VLRVENDA from the product's TGFEXC row in the newest table with CODTAB 0 in force at
	 * the date, or null when there is none. The com.preco.por parameters decide whether local and
	 * control also filter the row.
	 */
	private BigDecimal obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, String controle, Timestamp data) throws Exception{
		BigDecimal result = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	JdbcWrapper jdbcWrapper = null;
    	String paramPorControle = "N";
		String paramPorLocal = "N";
		String paramControle = " ";
		BigDecimal paramLocal = null;
		boolean precoPorControle = ((Boolean)MGECoreParameter.getParameter("com.preco.por.controle")).booleanValue();
		// Filtering by control needs both the parameter and a non-null control; otherwise its flag
		// stays "N".
		if (precoPorControle && controle != null) {
			paramPorControle = "S";
			paramControle = controle;
		} else {
			paramControle = " ";
		}
		
		boolean precoPorLocal = ((Boolean)MGECoreParameter.getParameter("com.preco.por.local")).booleanValue();
		if (precoPorLocal) {
			paramPorLocal = "S";
			paramLocal = codLocal;
		} else {
			paramLocal = BigDecimalUtil.valueOf(0L);
		}
		StringBuffer buf = new StringBuffer("SELECT E1.VLRVENDA, E1.NUTAB ");
		buf.append("FROM TGFEXC E1 ");
		buf.append("WHERE E1.CODPROD  = ? ");
		// Each "? = 'N' OR" pair lets the bound flag switch a filter off. With flag "N" the
		// condition holds whatever the column value.
		buf.append("AND (? = 'N' OR E1.CODLOCAL = ?) ");
		buf.append("AND (? = 'N' OR E1.CONTROLE = ?) ");
		buf.append("AND E1.NUTAB    = ");
		// The subquery picks the highest NUTAB among tables of code 0 whose DTVIGOR is not after
		// the date and that hold an exception row for the same product, local and control.
		buf.append("(SELECT MAX(M.NUTAB) ");
		buf.append("FROM TGFTAB M, TGFEXC E ");
		buf.append("WHERE M.DTVIGOR <= ? ");
		buf.append("AND M.CODTAB   = 0 ");
		buf.append("AND E.CODPROD  = E1.CODPROD ");
		buf.append("AND E.CODLOCAL = E1.CODLOCAL ");
		buf.append("AND E.CONTROLE = E1.CONTROLE ");
		buf.append("AND E.NUTAB    = M.NUTAB)");
		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		try {
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			// The binding order must match the placeholders: product, local flag, local, control
			// flag, control, date.
			ps.setBigDecimal(1, codProduto);
			ps.setString(2, paramPorLocal);
			ps.setBigDecimal(3, paramLocal);
			ps.setString(4, paramPorControle);
			ps.setString(5, paramControle);
			ps.setTimestamp(6, data);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getBigDecimal("VLRVENDA");
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return result;
	}
	
	/**
	 * Sums ESTOQUE for the product at one local across the companies in the quoted list. Grouping
	 * by CODPROD gives at most one row, so the result is that sum, or null when there are no stock
	 * rows.
	 */
	private BigDecimal obtemSaldoProduto(BigDecimal codProd, BigDecimal codLocal, String empresas) throws Exception{
    	BigDecimal result = null;
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    	jdbcWrapper.openSession();
    	try{
    		StringBuffer buf = new StringBuffer("SELECT CODPROD, SUM(ESTOQUE)");
    		buf.append(" AS ESTOQUE FROM TGFEST WHERE CODEMP IN (");
    		buf.append(empresas).append(")");
    		buf.append(" AND CODLOCAL = ? AND CODPROD = ? GROUP BY CODPROD");
    		PreparedStatement psSaldo = jdbcWrapper.getPreparedStatement(buf.toString());
            psSaldo.setBigDecimal(1, codLocal);
            psSaldo.setBigDecimal(2, codProd);
            ResultSet rsSaldo = psSaldo.executeQuery();
            if (rsSaldo.next()) {
            	result = rsSaldo.getBigDecimal("ESTOQUE");
            }
    	}finally{
    		jdbcWrapper.closeSession();
    	}
    	return result;
	}
	
	// Accepts only a plain field name (optionally with dotted references), or none, as search criteria
	private static String validaCriterio(String criteria) {
		// "NOMEPARC" and "Parceiro.NOME" pass, as do null and blank, which are returned unchanged.
		// "NOMEPARC = 1" is rejected with IllegalArgumentException.
		if (criteria != null && !criteria.matches("\\s*([A-Za-z_][A-Za-z0-9_.]*)?\\s*")) {
			throw new IllegalArgumentException("Critério inválido: " + criteria);
		}
		return criteria;
	}
	
	// Turns a comma-separated list of company codes into a quoted list for an SQL IN clause
	private String parseEmpresas(String s) {
	     StringBuffer result = new StringBuffer();
	     // A null input gives an empty string, which obtemControleLocalEmpresa then rejects.
	     if (s != null) {
	       String[] empr = s.split(",");
	       // Each piece is wrapped in quotes as it stands, and pieces after the first are preceded
	       // by a comma, so "10,20,30" gives "'10','20','30'".
	       for (int i = 0; i < empr.length; i++)
	         if (result.length() == 0) {
	           result.append("'").append(empr[i]).append("'");
	         } else
	           result.append(",'").append(empr[i]).append("'");
	     }
	     return result.toString();
	}
	
	/**
	 * Pairs the local code with the quoted company list read from CUSTOLOCEMP. The outer class
	 * reads its fields directly.
	 */
	private class LocalEmpresa {
		private BigDecimal codLocal;
		private String empresas;
		public LocalEmpresa(BigDecimal codLocal, String empresas){
			this.codLocal = codLocal;
			this.empresas = empresas;
		}
	}
	
	/**
	 * Delegates confirmation of the note in NUNOTA to the helper and returns its validation
	 * messages.
	 */
	public ValidationMessages confirmarNota(Map dados,
			AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		BigDecimal nuNota = (BigDecimal)dados.get("NUNOTA");
		try{
			hnd = JapeSession.open();
			CAMServicoNotaHelpper helpper  = new CAMServicoNotaHelpper();			
			return helpper.confirmarNota(nuNota);
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00474",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same flow as confirmarNota, but the helper runs its approval instead.
	 */
	public ValidationMessages aprovarNota(Map dados,
			AuthenticationInfo authInfo) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		BigDecimal nuNota = (BigDecimal)dados.get("NUNOTA");
		try{
			hnd = JapeSession.open();
			CAMServicoNotaHelpper helpper  = new CAMServicoNotaHelpper();			
			return helpper.aprovarNota(nuNota);
		}catch(Exception e){
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00475",new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		}finally{
			JapeSession.close(hnd);
		}
	}

}
