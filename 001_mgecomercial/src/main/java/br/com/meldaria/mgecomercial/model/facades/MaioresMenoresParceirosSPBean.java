/*
 * Serves a partner ranking feature through three service methods. The first lists the distinct
 * operation-type groups as XML. The second rebuilds the monthly summary table TGFMMS for a date
 * range and company. The third renders a PDF report and parks it in the HTTP session under a key
 * returned to the caller. Each method opens a JapeSession, takes its JDBC wrapper from the DWF
 * facade, and closes both in finally. The two write paths route failures through
 * throwsMGEExceptionRollingBack, which depends on setSessionContext having stored the container
 * context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.MaioresMenoresParceirosHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class MaioresMenoresParceirosSPBean implements SessionBean {
	
	/**
	 * Container-supplied context, stored by setSessionContext; it is only used to mark the current
	 * transaction rollback-only when a write method fails.
	 */
	private SessionContext context;
	
	/**
	 * Writes a GRUPOS element with one GRUPO child per distinct TGFTOP group. A null or empty
	 * group is labelled "SEM GRUPO", so a database holding both a null and an empty group yields
	 * that label twice.
	 */
	public void buscarGruposTops(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sqlGruposTops = new NativeSql(jdbc);
			sqlGruposTops.appendSql("SELECT DISTINCT GRUPO FROM TGFTOP ORDER BY GRUPO");
			
			ResultSet rset = sqlGruposTops.executeQuery();
			
			Element grupos = new Element("GRUPOS");
			
			List<String> gruposList = new ArrayList<String>();
			while (rset.next()) {
				String grupo = rset.getString("GRUPO");
				
				if (grupo == null || grupo.length() == 0)
					grupo = "SEM GRUPO";
				
				gruposList.add(grupo);
			}
			
			// The list is sorted again in Java, ignoring case, because the SQL ORDER BY ran before
			// null and empty groups were relabelled. For example, a null group sorted first by the
			// database moves to sit among the groups starting with S.
			Collections.sort(gruposList, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
			
			for (String grupo : gruposList) {
				XMLUtils.addContentElement(grupos, "GRUPO", grupo);
			}
			
			ctx.getBodyElement().addContent(grupos);
		} catch(Exception e) {
			// This path only reads, so it rethrows without marking the transaction for rollback.
			MGEModelException.throwMe(e); 
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads a required param element with dtIni and dtFin plus optional todasEmpresas and codEmp.
	 * It deletes the summary rows in range and then inserts them again from the aggregate query,
	 * all inside one transaction, so rerunning the same period replaces rows instead of
	 * duplicating them.
	 */
	public void gerarMovimentoMensal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			
			Timestamp dtInicial = XMLUtils.getRequiredAttributeAsTimestamp(paramElement, "dtIni");
			Timestamp dtFinal = XMLUtils.getRequiredAttributeAsTimestamp(paramElement, "dtFin");
			
			Boolean todasEmpresas = XMLUtils.getAttributeAsBoolean(paramElement, "todasEmpresas");
			BigDecimal paramCodEmpresa = XMLUtils.getAttributeAsBigDecimal(paramElement, "codEmp");
			
			// Zero stands for every company: both statements test ":CODEMP = 0 OR CODEMP =
			// :CODEMP", so zero drops the company filter. Otherwise codEmp is passed through as
			// given.
			BigDecimal codEmpresa = todasEmpresas ? BigDecimalUtil.ZERO_VALUE : paramCodEmpresa;
			
			NativeSql queryDeleta = new NativeSql(jdbc);
			queryDeleta.appendSql("DELETE FROM TGFMMS ");
			queryDeleta.appendSql("WHERE DTAM >=:DATINI ");
			queryDeleta.appendSql("AND DTAM <=:DATFIM ");
			queryDeleta.appendSql("AND (:CODEMP = 0 OR CODEMP = :CODEMP)");
			
			// The delete starts on the first day of dtIni's month, since DTAM holds month starts;
			// e.g. dtIni 2024-03-17 deletes from 2024-03-01, and the insert rereads from that same
			// day so the whole month is rebuilt.
			queryDeleta.setNamedParameter("DATINI", new Timestamp(TimeUtils.set(dtInicial.getTime(), 1, Calendar.DAY_OF_MONTH)));
			queryDeleta.setNamedParameter("DATFIM", dtFinal);
			queryDeleta.setNamedParameter("CODEMP", codEmpresa);
			queryDeleta.executeUpdate();
			
			NativeSql queryMovimento = new NativeSql(jdbc, this.getClass(), "queMaioresMenoresParceiros.sql");
			
			String commentToReplace = null;
			// dialeto 0 = Oracle
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
				// Month start is DTNEG minus (day of month - 1); for example, 2024-03-17 minus 16
				// days gives 2024-03-01, matching the DTAM range deleted above. The GROUP BY text
				// repeats these expressions and ends in a comma so the template's own grouping
				// columns can follow.
				commentToReplace = 
					",TO_NUMBER(TO_CHAR(C.DTNEG, 'YYYY')) AS ANO\n" +
					",TO_NUMBER(TO_CHAR(C.DTNEG, 'MM')) AS MES\n" +
					",C.DTNEG - (TO_NUMBER(TO_CHAR(C.DTNEG, 'DD'))- 1) AS DTAM";
				
				StringUtils.replaceString("/*SEL_DTNEG*/", commentToReplace, queryMovimento.getSqlBuf(), true);
				
				commentToReplace =
					"TO_NUMBER(TO_CHAR(C.DTNEG, 'YYYY'))\n" + 
					",TO_NUMBER(TO_CHAR(C.DTNEG, 'MM'))\n" +
					",C.DTNEG - (TO_NUMBER(TO_CHAR(C.DTNEG, 'DD'))-1),";
				
				StringUtils.replaceString("/*GRP_DTNEG*/", commentToReplace, queryMovimento.getSqlBuf(), true);
			} else {
				// Non-Oracle dialects get the same year, month and month-start values via DATEPART
				// and DATEADD; the grouping text again ends with a comma.
				commentToReplace = ",DATEPART(YEAR, C.DTNEG) AS ANO,DATEPART(MONTH, C.DTNEG) AS MES,DATEADD(DAY, -DATEPART(DAY, C.DTNEG)+1, C.DTNEG) AS DTAM";
				
				StringUtils.replaceString("/*SEL_DTNEG*/", commentToReplace, queryMovimento.getSqlBuf(), true);
				
				commentToReplace = "DATEPART(YEAR, C.DTNEG),DATEPART(MONTH, C.DTNEG),DATEADD(DAY, -DATEPART(DAY, C.DTNEG)+1, C.DTNEG),";
				
				StringUtils.replaceString("/*GRP_DTNEG*/", commentToReplace, queryMovimento.getSqlBuf(), true);
			}
			
			queryMovimento.setNamedParameter("DATINI", new Timestamp(TimeUtils.set(dtInicial.getTime(), 1, Calendar.DAY_OF_MONTH)));
			queryMovimento.setNamedParameter("DATFIM", dtFinal);
			queryMovimento.setNamedParameter("CODEMP", codEmpresa);
			
			ResultSet rs = queryMovimento.executeQuery();
			
			boolean ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
			
			while (rs.next()) {
				DynamicVO movimentoMensalSintetico = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MovimentoMensalSintetico");
				movimentoMensalSintetico.setProperty("CODPARC", rs.getBigDecimal("CODPARC"));
				movimentoMensalSintetico.setProperty("CODGRUPOPROD", rs.getBigDecimal("CODGRUPOPROD"));
				movimentoMensalSintetico.setProperty("ANO", rs.getBigDecimal("ANO"));
				movimentoMensalSintetico.setProperty("MES", rs.getBigDecimal("MES"));
				movimentoMensalSintetico.setProperty("DTAM", rs.getTimestamp("DTAM"));
				movimentoMensalSintetico.setProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				movimentoMensalSintetico.setProperty("TIPMOV", rs.getString("TIPMOV"));
				
				// Only the non-Oracle path rounds VLRMOV, to 4 decimal places; on Oracle the query
				// value is stored as returned.
				if (ehOracle) {
					movimentoMensalSintetico.setProperty("VLRMOV", rs.getBigDecimal("VALORTOTALITEM"));
				} else {
					movimentoMensalSintetico.setProperty("VLRMOV", BigDecimalUtil.getRounded(rs.getBigDecimal("VALORTOTALITEM"), 4));
				}
				
				movimentoMensalSintetico.setProperty("GRUPO", rs.getString("GRUPO"));
				
				// One MovimentoMensalSintetico entity is created per result row, inside the same
				// transaction as the delete.
				dwfEntityFacade.createEntity("MovimentoMensalSintetico", (EntityVO)movimentoMensalSintetico);
			}
		} catch(Exception e) {
			// Marking rollback here also undoes the earlier DELETE, so a failed insert leaves the
			// previous month summaries in place.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Passes the params element to the helper, which renders the PDF. The bytes are stored in the
	 * session, and the caller receives only the key, in sessionKeyRelatorioPdf, to fetch the file
	 * later.
	 */
	public void gerarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			MaioresMenoresParceirosHelper helper = new MaioresMenoresParceirosHelper(ctx.getServletContext());
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			byte[] pdfRelatorio = helper.getPdfRelatorio(params, jdbcWrapper);
			
			String chave = putPdfIntoSession(ctx, pdfRelatorio);
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "sessionKeyRelatorioPdf", chave);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The UID suffix gives each report its own key, so a second report does not overwrite the
	 * first. The file goes on the parent session returned by MGESession.getSessaoPai rather than
	 * on the request's own session.
	 */
	private String putPdfIntoSession(ServiceContext ctx, byte[] pdfRelatorio) throws IOException {
		String chave = "relatoriommp_" + UIDGenerator.getNextID();
		SessionFile sessionFile = SessionFile.createSessionFile("relatoriommp.pdf", "application/pdf", pdfRelatorio);
		
		MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).setAttribute(chave, sessionFile);
		
		return chave;
	}
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	
	/**
	 * Sets rollback-only before rethrowing, so the container discards every change made in the
	 * call; it relies on context having been set, else the call to setRollbackOnly fails.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
