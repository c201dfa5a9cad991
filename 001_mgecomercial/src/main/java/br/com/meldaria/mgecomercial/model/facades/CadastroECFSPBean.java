/*
 * Tells whether a machine code appears on any TGFCAB row. It reads codMaq from the param element,
 * counts matching rows with one parameterised query and sets the body attribute contem to S or N.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class CadastroECFSPBean extends BaseSPBean implements SessionBean {
	public void foiUtilizadaEmNotas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			Element ordemCargaElement = ctx.getRequestBody().getChild("param");
			BigDecimal codMaq = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codMaq");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT COUNT(1) FROM TGFCAB WHERE CODMAQ = ?");
			sql.addParameter(codMaq);
			
			boolean contem = false;
			
			rs = sql.executeQuery();
			
			// A COUNT without grouping returns one row; a count of 2 gives 'S', and a count of 0
			// gives 'N'.
			if(rs.next()) {
				contem = rs.getLong(1) > 0;
			}
			
			ctx.getBodyElement().setAttribute("contem", contem ? "S" : "N");
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			// Resources close in reverse order of opening, result set first and session last,
			// whether or not the query failed.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
