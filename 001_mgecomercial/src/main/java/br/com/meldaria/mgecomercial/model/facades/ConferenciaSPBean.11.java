package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {

	private SessionContext context;

	public void buscarNotaWmsEndereco(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = ctx.getRequestBody().getChild("params");
			String endereco = XMLUtils.getRequiredAttributeAsString(params, "endereco");
			BigDecimal codEnd = null;
			BigDecimal nuNota = null;

			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			RestricaoPermissaoEmpresa restricaoPermissaoEmp = new RestricaoPermissaoEmpresa(jdbc, codUsu);
			Set<BigDecimal> empresasPermitidas = restricaoPermissaoEmp.getEmpresasPermitidasSet();
			Set<BigDecimal> empresasNaoPermitidas = restricaoPermissaoEmp.getEmpresasNaoPermitidasSet();

			// The address is normalized before lookup so the finder matches the stored ENDERECO
			// format.
			final String enderecoEspecifico = WmsHelper.getEnderecoNormalizado(endereco);

			String whereCheckout = "this.ENDERECO = ?";
			if (MGECoreParameter.getParameterAsBoolean("mgewms.valida.checkout.especifico.conferencia.pedido")) {
				whereCheckout += " AND this.EXCLCONF = 'S'";
			}

			Collection<?> enderecos = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("EnderecoArmazenagem", whereCheckout, new Object[] { enderecoEspecifico }));
			// An unknown address falls through with nuNota null and ends in the "no order found"
			// error below.
			if (!enderecos.isEmpty()) {
				// Only the first matching address is used when several match.
				DynamicVO endVO = (DynamicVO) enderecos.iterator().next();
				codEnd = endVO.asBigDecimal("CODEND");
				BigDecimal codEmp = endVO.asBigDecimal("CODEMP");
				// Company check: when an allowed set is present the company must be in it, and
				// when a denied set is present it must not be in it; an empty set imposes no
				// restriction.
				if (!(!empresasPermitidas.isEmpty() && !empresasPermitidas.contains(codEmp))
						&& !(!empresasNaoPermitidas.isEmpty() && empresasNaoPermitidas.contains(codEmp))) {
					StringBuffer strWhere = new StringBuffer();
					strWhere.append(" this.NUCONFERENCIA IS NULL");
					// Only separations linked to a nonzero note and not yet tied to a conference
					// are candidates.
					strWhere.append(" AND nullValue(this.NUNOTA, 0) <> 0 ");
					strWhere.append(" AND this.CODEMPOC = ?");
					strWhere.append(" AND this.SITUACAO <> 6");
					// The task must move items into this checkout address, and that address must
					// not be a vertical-movement address.
					strWhere.append(
							" AND EXISTS(SELECT 1 FROM TGWITT ITT, TGWEND EDN WHERE ITT.NUTAREFA = this.NUTAREFA AND ITT.CODENDDESTINO = ? AND EDN.CODEND = ITT.CODENDDESTINO AND EDN.ENDMOVVERTICAL = 'N')");

					Collection<DynamicVO> separacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
							"Separacao", strWhere.toString(), new Object[] { codEmp, codEnd }));
					if (separacoes.size() > 0) {
						DynamicVO separacaoVO = separacoes.iterator().next();
						// Only SITUACAO 2 or 3 counts as released; any other situation of the
						// first separation found is rejected.
						if (separacaoVO.asInt("SITUACAO") == 2 || separacaoVO.asInt("SITUACAO") == 3) {
							nuNota = separacaoVO.asBigDecimal("NUNOTA");
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00030",
									new Exception("Pedido não está liberado para ser conferido."));
						}
					}
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00031", new Exception("Endereço de checkout '"
							+ endereco + "' pertence a uma empresa não liberada para o usuario logado."));
				}
			}
			// Also reached when the address exists and the company is allowed but no separation
			// matches.
			if (nuNota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00030", new Exception(
						"Não foi encontrado nenhum pedido no endereço de checkout '" + endereco + "'."));
			}
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuNota", nuNota);
		} catch (Exception e) {
            // Every failure, including the registered WMS errors, leaves through
            // MGEModelException.throwMe.
            MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session it was opened under.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void validaSeparacaoWms(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = ctx.getRequestBody().getChild("params");
			// A missing nuNota becomes zero, which matches no note, so the call returns without
			// error.
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNota");
			Collection<DynamicVO> notasSeparacao = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao",
							"this.NUNOTA = ? AND this.STATUSNOTA = 'N'", new Object[] { nuNota }));
			if (notasSeparacao.size() > 0) {
				DynamicVO notaSeparacaoVO = notasSeparacao.iterator().next();
				// A note with no separation number is accepted without a situation check.
				if (notaSeparacaoVO.asBigDecimal("NUSEPARACAO") != null) {
					DynamicVO separacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao",
							notaSeparacaoVO.asBigDecimalOrZero("NUSEPARACAO"));
					// Unlike the checkout search, only SITUACAO 2 is accepted here; 3 is rejected.
					if (separacaoVO.asInt("SITUACAO") != 2) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00030",
								new Exception("Pedido não está liberado para ser conferido"));
					}
				}
			}
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private void incluirIdProduto(EntityFacade dwfEntityFacade, BigDecimal numConferencia, BigDecimal seqConferencia,
			String idName, BigDecimal group, String identificador) throws Exception {
		DynamicVO identificadorVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("IdentificadorProduto");
		identificadorVO.setProperty("NUCONF", numConferencia);
		identificadorVO.setProperty("SEQCONF", seqConferencia);
		identificadorVO.setProperty("NOME", idName);
		identificadorVO.setProperty("IDENTIFICADOR", identificador);
		identificadorVO.setProperty("AGRUPAMENTO", group);
		dwfEntityFacade.createEntity("IdentificadorProduto", (EntityVO) identificadorVO);
	}

	private String getTipoContagem(DynamicVO configConferenciaVO, DynamicVO produtoVO) {
		// Product "D" defers to the conference configuration's counting type; any other product
		// value wins.
		return "D".equals(produtoVO.asString("TIPOCONTAGEM")) ? configConferenciaVO.asString("TIPOCONTAGEM") : produtoVO.asString("TIPOCONTAGEM");
	}

	private static class ProdutoExisteException extends Exception {
	}

	private static class Pagination {

		private int pageOffset;
		private int pageSize;
		@SuppressWarnings("unused")
        private boolean nextPage;

		private Pagination(int pageOffset, int pageSize) {
			this.pageOffset = pageOffset;
			this.pageSize = pageSize;
		}

		public void injectPaginationOrcl(StringBuffer query, String field) {
			int offset = pageOffset * pageSize;
			// Fetches one row past the page: with pageOffset 2 and pageSize 10, offset is 20 and
			// the inner limit is ROWNUM <= 31, so the extra row shows whether a next page exists.
			int finalPage = offset + pageSize + 1;
			int initPage = offset + 1;
			// Oracle assigns ROWNUM before an outer filter, so the row number is captured as NUM__
			// in a middle query and the lower bound is applied one level out; a single ROWNUM >= n
			// filter would return no rows for n > 1.
			query.insert(0, "SELECT ${FIELD_PAGE} FROM (SELECT d.${FIELD_PAGE}, ROWNUM AS NUM__ FROM (");
			query.append(") d WHERE ROWNUM <= (").append(finalPage).append(") ");
			query.append(") d WHERE NUM__ >= (").append(initPage).append(") ");
			StringUtils.replaceString("${FIELD_PAGE}", field, query, true);
		}

		public void injectPaginationMSSql(StringBuffer query, String mainTable, String field, String orderBy) {

			int offset = pageOffset * pageSize;

			StringBuffer sqlFirstPart = new StringBuffer("SELECT ${FIELD_PAGE} FROM (SELECT ");
			sqlFirstPart.append(mainTable);
			sqlFirstPart.append(".*, ROW_NUMBER() OVER ( ORDER BY ");

			if (StringUtils.isEmpty(orderBy)) {
				// ROW_NUMBER() needs an ORDER BY; ordering by a constant subquery numbers rows
				// without sorting, so page contents are only stable when orderBy is given.
				sqlFirstPart.append(" ( SELECT NULL ) ");
			} else {
				sqlFirstPart.append(orderBy);
			}

			sqlFirstPart.append(") AS NUM__ FROM (");
			query.insert(0, sqlFirstPart);
			query.append(") AS ");
			query.append(mainTable);
			query.append(" ) AS f ");
			// With pageOffset 2 and pageSize 10 this keeps NUM__ 21 through 31, the same one-row
			// look-ahead as the Oracle variant.
			query.append(" WHERE NUM__ >= ").append(offset + 1);
			query.append(" AND NUM__ < ").append(offset + pageSize + 2).append(" ORDER BY NUM__ ");
			StringUtils.replaceString("${FIELD_PAGE}", field, query, true);
		}

	}
	
	private boolean containsField(EntityFacade dwfFacade, String entityName, String fieldName) throws Exception  {
		// Only the part after the last dot is looked up, so "alias.FIELD" is checked as "FIELD".
		if(fieldName.contains(".")) {
			fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
		}
		EntityDAO dao = dwfFacade.getDAOInstance(entityName);
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		return fields.containsKey(fieldName);
	}
	
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	public static class CodigoBarraComposto {
		private String codigoBarra;
		private String controle;

		public String getCodigoBarra() {
			return codigoBarra;
		}

		public void setCodigoBarra(String codigoBarra) {
			this.codigoBarra = codigoBarra;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
	}

}
