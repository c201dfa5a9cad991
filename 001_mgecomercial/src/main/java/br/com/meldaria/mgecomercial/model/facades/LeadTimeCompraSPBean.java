/*
 * Session bean serving three lead-time operations, each reading its arguments from the "params"
 * element of the ServiceContext request body. updateLeadTimeCompra walks the submitted items and
 * asks LeadTimeCompraHelper for each item's new lead time. It writes that value only when the
 * helper approves it. getLeadTimeCompra packs its filters into a LeadTimeCompraParam and appends
 * the helper's XML to the response, while getLeadTimeCompraFornecedor runs an SQL resource file
 * and returns its rows. Every operation opens a JapeSession, takes the JDBC wrapper from the DWF
 * facade and closes both in finally. Only the update path reports failures with rollback.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.LeadTimeCompraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LeadTimeCompraSPBean implements SessionBean {

	private static final long serialVersionUID = 8803724826124717940L;
	/**
	 * Set by the container through setSessionContext and handed to SPBeanUtils by
	 * throwExceptionRollingBack, so the update path depends on it being set first.
	 */
	protected SessionContext context;

	public void updateLeadTimeCompra(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Only the update operation prepares the service context, and it does so after the
			// session is opened.
			setupContext(ctx);

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			List<Element> itens = XMLUtils.getRequiredChild(paramsElem, "itens").getChildren();

			// These two mode strings are not interpreted here; they reach the helper only through
			// param, for both getLeadTime and atualizarLeadTime.
			String dpAtualizarQuando = XMLUtils.getAttributeAsString(paramsElem, "dpAtualizarQuando");
			String dpTipoAtualizacao = XMLUtils.getAttributeAsString(paramsElem, "dpTipoAtualizacao");

			LeadTimeCompraParam param = new LeadTimeCompraParam();
			param.setDpAtualizarQuando(dpAtualizarQuando);
			param.setDpTipoAtualizacao(dpTipoAtualizacao);

			BigDecimal leadTime = BigDecimal.ZERO;
			BigDecimal leadTimeAtual = BigDecimal.ZERO;

			LeadTimeCompraHelper leadTimeHelper = new LeadTimeCompraHelper();
			for (Element item : itens) {

				// Both values are recomputed for every item, so nothing carries over from the
				// previous item.
				leadTime = leadTimeHelper.getLeadTime(item, param);
				leadTimeAtual = XMLUtils.getAttributeAsBigDecimal(item, "LEADTIME");
				// The helper compares the computed value with the item's current LEADTIME
				// attribute and decides whether an update is due.
				if (leadTimeHelper.atualizarLeadTime(leadTime, leadTimeAtual, param)) {
					// toBigInteger drops the fraction, so 7.9 is stored as "7". The item element
					// is changed in place before being handed to the helper for persistence.
					item.setAttribute("LEADTIME", leadTime.toBigInteger().toString());
					leadTimeHelper.updateLeadTimeCompra(dwfEntityFacade, item);
				}
			}
		} catch (Exception e) {
			// A failure on any item, even after earlier items were updated, goes through the
			// bean's SessionContext instead of the plain rethrow used by the read operations.
			throwExceptionRollingBack(e);
		} finally {
			// jdbc and hnd may still be null if opening failed.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getLeadTimeCompra(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// Missing attributes here are read without the zero default or the required check used
			// by getLeadTimeCompraFornecedor.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codProd");
			BigDecimal codGrupo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codGrupo");

			Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtIni");
			Timestamp dtFin = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtFin");
			boolean agrupaEmpresa = XMLUtils.getAttributeAsBoolean(paramsElem, "agrupaEmpresa");

			LeadTimeCompraParam param = new LeadTimeCompraParam();
			param.setCodEmp(codEmp);
			param.setCodProd(codProd);
			param.setCodGrupo(codGrupo);
			param.setAgrupaEmpresa(agrupaEmpresa);
			param.setDtIni(dtIni);
			param.setDtFin(dtFin);

			// The personal filter is optional. When present, its entity names are mapped to the
			// aliases ITE, CAB, VAR, PAR, PRO, PFOR and EMP before it is stored in param.
			Element personalFilterElement = paramsElem.getChild("personalFilter");
			if (personalFilterElement != null) {
				PersonalFilter personalFilter = PersonalFilter.buildFromXml(personalFilterElement);
				personalFilter.setAlias("ItemNota", "ITE");
				personalFilter.setAlias("CabecalhoNota", "CAB");
				personalFilter.setAlias("CompraVendavariosPedido", "VAR");
				personalFilter.setAlias("Parceiro", "PAR");
				personalFilter.setAlias("Produto", "PRO");
				personalFilter.setAlias("ParceiroFornecedor", "PFOR");
				personalFilter.setAlias("Empresa", "EMP");
				param.setPersonalFilter(personalFilter);
			}

			// Always false on this service path when passed to the helper.
			boolean isJob = false;
			LeadTimeCompraHelper leadTimeHelper = new LeadTimeCompraHelper();

			ctx.getBodyElement().addContent(leadTimeHelper.getLeadTimeCompra(jdbc, param, isJob));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getLeadTimeCompraFornecedor(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// A missing codEmp becomes zero, while a missing codProd makes the request fail.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEmp");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codProd");

			Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtIni");
			Timestamp dtFin = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtFin");

			NativeSql queLeadTimeCompra = new NativeSql(jdbc);

			queLeadTimeCompra.setReuseStatements(true);

			// The query text comes from an SQL resource loaded relative to this class.
			queLeadTimeCompra.loadSql(getClass(), "LeadTimeCompraSPBean_queLeadTimeCompraFornecedor.sql");

			queLeadTimeCompra.setNamedParameter("CODEMP", codEmp);
			queLeadTimeCompra.setNamedParameter("CODPROD", codProd);

			// The date condition marked F_DTINI in the SQL file takes effect only when dtIni is
			// given. Without it, the range is open on that side, and the same holds for F_DTFIN.
			if (dtIni != null) {
				queLeadTimeCompra.removeSQLComment("F_DTINI");
				queLeadTimeCompra.setNamedParameter("DTINI", dtIni);
			}

			if (dtFin != null) {
				queLeadTimeCompra.removeSQLComment("F_DTFIN");
				queLeadTimeCompra.setNamedParameter("DTFIN", dtFin);
			}

			ResultSet rsQueLeadTimeCompra = queLeadTimeCompra.executeQuery();

			// Each result row becomes an "entity" element inside an "entities" element in the
			// response body.
			ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rsQueLeadTimeCompra));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The lifecycle callbacks do nothing in this bean.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}
}
