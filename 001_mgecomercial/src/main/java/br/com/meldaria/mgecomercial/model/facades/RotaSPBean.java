/*
 * Adjusts route category values from a service request. atualizaCategoriasRotas selects active
 * category rows of active routes, optionally narrowed by category and by a route filter. It
 * deactivates each selected row and creates a replacement whose value is raised by a percentage or
 * by a fixed amount. The number of rows handled is added to the response body. The SessionContext
 * stored by setSessionContext marks the transaction for rollback when anything fails.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.CategoriasRotaListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RotaSPBean implements SessionBean {
	/**
	 * Set by setSessionContext; atualizaCategoriasRotas needs it to request rollback.
	 */
	private SessionContext context;

	/**
	 * filtroRotas, categoria, percentual and valor are optional attributes of params; motivo is
	 * required and becomes the OBSERVACAO of each new row.
	 */
	public void atualizaCategoriasRotas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String filtroRotas = XMLUtils.getAttributeAsString(paramsElem, "filtroRotas");
			String categoria = XMLUtils.getAttributeAsString(paramsElem, "categoria");
			BigDecimal percentual = XMLUtils.getAttributeAsBigDecimal(paramsElem, "percentual");
			BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(paramsElem, "valor");
			String motivo = XMLUtils.getRequiredAttributeAsString(paramsElem, "motivo");
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CategoriasRota");

			EntityDAO.CompiledCriteria compCriteria = null;
			// The filter is compiled with the alias Rota mapped to ROT, so filter expressions on
			// Rota refer to the joined TGFROT table; the compiled FROM and WHERE parts are
			// appended to the query.
			if (filtroRotas != null) {
				Map<String, String> manualAlias = new HashMap<String, String>();
				manualAlias.put("Rota", "ROT");
				compCriteria = dao.buildCompiledCriteria(filtroRotas, manualAlias);
			}

			StringBuffer sql = new StringBuffer("");
			sql.append("SELECT TGFROTCAT.* ");
			sql.append("FROM TGFROTCAT TGFROTCAT, TGFROT ROT ");
			if (compCriteria != null && compCriteria != null && !StringUtils.isEmpty(compCriteria.getFrom()))
				sql.append(compCriteria.getFrom());

			sql.append("WHERE ");
			sql.append("	ROT.ATIVO = 'S' ");
			sql.append("	AND ROT.CODROTA = TGFROTCAT.CODROTA ");
			sql.append("	AND TGFROTCAT.ATIVO = 'S' ");
			// When no category is given, the literal NULL is bound, which makes the first test
			// true so every category matches.
			sql.append("	AND ( :CATEGORIA = 'NULL' OR TGFROTCAT.CATEGORIA = :CATEGORIA ) ");
			if (compCriteria != null && compCriteria.getWhere() != null && !StringUtils.isEmpty(compCriteria.getWhere()))
				sql.append(" AND (").append(compCriteria.getWhere()).append(")");

			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.appendSql(sql.toString());
			nativeSQL.setNamedParameter("CATEGORIA", (categoria == null ? "NULL" : categoria));
			ResultSet rs = nativeSQL.executeQuery();
			BigDecimal vlr = null;
			BigDecimal big100 = BigDecimalUtil.valueOf(100);
			// Division keeps 64 significant digits with HALF_UP before the result is rounded to
			// two decimals.
			MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
			// The previous IGNORE value is saved and restored in finally, so the flag is TRUE only
			// while rows are rewritten here.
			Boolean oldIgnoreProperty = (Boolean) JapeSession.getProperty(CategoriasRotaListener.IGNORE);
			try {
				JapeSession.putProperty(CategoriasRotaListener.IGNORE, Boolean.TRUE);
				int quantidadeRegistros = 0;
				while (rs.next()) {
					// The existing row is found by its full key CODROTA, CATEGORIA, DTALTER and
					// set to ATIVO N instead of having its value changed.
					PersistentLocalEntity catRotHistEntity = dwfEntityFacade.findEntityByPrimaryKey("CategoriasRota",
							new Object[] { rs.getBigDecimal("CODROTA"), rs.getString("CATEGORIA"),
									rs.getTimestamp("DTALTER") });
					DynamicVO catRotasHistoricoVO = (DynamicVO) catRotHistEntity.getValueObject();
					catRotasHistoricoVO.setProperty("ATIVO", "N");
					catRotHistEntity.setValueObject((EntityVO) catRotasHistoricoVO);

					// percentual takes precedence when both are given, and a null VALOR counts as
					// zero. Example: VALOR 50.00 with percentual 10 gives 50.00 × 110 / 100 =
					// 55.00; with percentual −5 it gives 47.50.
					if (percentual != null) {
						vlr = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
						vlr = BigDecimalUtil
								.getRounded(vlr.multiply(big100.add(percentual)).divide(big100, mathCtx), 2);
					} else if (valor != null) {
						vlr = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")).add(valor);
					} else {
						// Raised on the first selected row only, so a request with neither value
						// and no matching rows ends without error and reports zero.
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00372",
								new IllegalArgumentException("Erro interno, Percentual ou Valor devem ser informados!"));
					}

					DynamicVO categoriasVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("CategoriasRota");
					categoriasVO.setProperty("CODROTA", rs.getBigDecimal("CODROTA"));
					categoriasVO.setProperty("CATEGORIA", rs.getString("CATEGORIA"));
					categoriasVO.setProperty("VALOR", vlr);
					categoriasVO.setProperty("DTALTER", null);
					categoriasVO.setProperty("ATIVO", "S");
					categoriasVO.setProperty("OBSERVACAO", motivo);
					dwfEntityFacade.createEntity("CategoriasRota", (EntityVO) categoriasVO);
					quantidadeRegistros++;
				}
				// Reports how many rows were replaced.
				Element categoriasRotaElem = new Element("categoriasRota");
				categoriasRotaElem.setAttribute("quantidadeRegistros", String.valueOf(quantidadeRegistros));
				ctx.getBodyElement().addContent(categoriasRotaElem);
			} finally {
				JapeSession.putProperty(CategoriasRotaListener.IGNORE, oldIgnoreProperty);
			}
		} catch (Exception e) {
			// Marks the container transaction for rollback before rethrowing, so rows deactivated
			// or created before the failure are not committed.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
