/*
 * Serves product-management queries as an EJB session bean. Each public method reads a required
 * "criterio" element from the ServiceContext request, builds native SQL on the DWF facade's JDBC
 * connection and adds an XML result to the response body. Most methods share one shape. They open
 * a JapeSession and a JDBC session, then load SQL from a resource beside the class or get it from
 * RentabilidadeHelpper. Next they append filters for either one product or a product-group range,
 * and pass the query to a GerenciaHelper method that runs it and builds the XML. getExtrato
 * instead runs its own queries and computes running stock balances in memory, with
 * addCompiledFilter adding a user filter to it. getGruposTOPs supplies the group values, including
 * "${NULL}", that getExtrato's grupos filter accepts.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.GerenciaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GerenciaProdutoSPBean implements SessionBean {
	/**
	 * Set by the container through setSessionContext. Only atualizarUltNegociacao uses it, to mark
	 * the transaction rollback-only when that method fails.
	 */
	private SessionContext context;

	/**
	 * The container calls this before any business method, so context is already set by the time a
	 * method can fail.
	 */
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;
	}

	/**
	 * The lifecycle callbacks have nothing to release, because each business method opens and
	 * closes its own sessions inside its own try/finally.
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * Hands the required criterio element to GerenciaHelper.atualizarUltNegociacao. It opens only
	 * a Jape session, with no JDBC session of its own. It is the one method here that marks the
	 * transaction rollback-only on failure, so the helper's partial changes are not committed.
	 */
	public void atualizarUltNegociacao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			GerenciaHelper.atualizarUltNegociacao(criterio);
		} catch (Exception e) {
			// Rollback-only is set here, before the exception is handed to
			// MGEModelException.throwMe, so the marking happens whatever throwMe then does with
			// it.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// Closing in finally releases the Jape session whether the update succeeded or failed.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the statistics query from queEstat.sql. It adds either single-product filters or a
	 * product-group range with optional SQL rewrites, then lets GerenciaHelper.getEstatisticas run
	 * it and return the XML. Unlike the other aggregate methods, the local and controle filters
	 * here do not depend on the cost-control parameters. They are always present and use sentinel
	 * values that switch them off.
	 */
	public void getEstatisticas(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			NativeSql queEstat = new NativeSql(jdbc);
			queEstat.loadSql(this.getClass(), "queEstat.sql");

			// Only the exact string "S" turns these two flags on. Any other value or a missing
			// attribute leaves them false.
			boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
			boolean exibCompFormula = "S".equals(XMLUtils.getAttributeAsString(criterio, "exibCompFormula"));
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");

			String controle = XMLUtils.getAttributeAsString(criterio, "controle", true);
			// A missing or blank controle becomes a single space, the sentinel the appended filter
			// tests for. With " ", the clause (ITE.CONTROLE = ' ' OR ' ' = ' ') holds for every
			// row, so no lot filter applies. A value of "L1 " is trimmed to "L1" and keeps only
			// rows with that CONTROLE.
			controle = StringUtils.getEmptyAsNull(controle) == null ? " " :  controle.trim();
			 
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");
			
			BigDecimal codProd = null;
			BigDecimal codGrupoProdIni = null;
			BigDecimal codGrupoProdFim = null;
			// Single-product mode: codProd is required. Each filter is appended as an AND clause
			// after the loaded text, so the loaded SQL has to end where another AND condition can
			// follow.
			if (!isGerenciaGruposProdutos) {
				codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
				queEstat.appendSql(" AND ITE.CODPROD = :CODPROD");
				queEstat.setNamedParameter("CODPROD", codProd);
				// A missing codLocal is bound as 0, which makes OR :CODLOCAL = 0 true and turns
				// the location filter off. For example, codLocal 5 keeps only rows whose
				// CODLOCALORIG is 5.
				queEstat.appendSql(" AND (ITE.CODLOCALORIG = :CODLOCAL OR :CODLOCAL = 0)");
				queEstat.setNamedParameter("CODLOCAL", codLocal == null ? 0 : codLocal);
				queEstat.appendSql(" AND (ITE.CONTROLE = :CONTROLE OR :CONTROLE = ' ') ");
				queEstat.setNamedParameter("CONTROLE", controle);
				// With this system parameter on, item rows with USOPROD 'D' or ATUALESTOQUE 0 are
				// left out of the single-product results.
				if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
					queEstat.appendSql(" AND (ITE.USOPROD <> 'D' AND ITE.ATUALESTOQUE <> 0) ");
				}
			} else {
				// Group mode: both range ends are required and the range is inclusive. For
				// example, 10 and 20 keep products in groups 10 through 20. codLocal and controle
				// are read but not used in this branch.
				codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdIni");
				codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdFim");
				queEstat.appendSql(" AND P.CODGRUPOPROD >= :CODINI");
				queEstat.setNamedParameter("CODINI", codGrupoProdIni);
				queEstat.appendSql(" AND P.CODGRUPOPROD <= :CODFIM");
				queEstat.setNamedParameter("CODFIM", codGrupoProdFim);
				// exibCompFormula chooses which USOPROD is excluded. When set, only '*' rows are
				// dropped, so 'D' rows stay in. Otherwise 'D' rows are dropped.
				if (exibCompFormula) {
					queEstat.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queEstat.setNamedParameter("USOPROD", "*");
				} else {
					queEstat.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queEstat.setNamedParameter("USOPROD", "D");
				}

				// These rewrites edit the SQL text already in the buffer, so they must run after
				// loadSql and the appends. The replacement counts VLRSUBST only for TIPMOV 'O' or
				// 'C' whose TGFTOP.SOMASUBST is 'S' (null taken as 'N'), and adds 0 for every
				// other row. Both rewrites are applied only in group mode.
				if (somarST) {
					StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END", queEstat.getSqlBuf(), true);
				}

				// Swaps the INDITENS factor for INDITENSSEMOUTROS on TIPMOV 'O' and 'C' rows.
				// Other movement types keep INDITENS.
				if (naoConsiderarOutros) {
					StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END", queEstat.getSqlBuf(), true);
				}

			}

			// GerenciaHelper runs the finished query and builds the element added to the response.
			// Every aggregate method in this bean passes false as the last argument.
			ctx.getBodyElement().addContent(GerenciaHelper.getEstatisticas(queEstat, criterio, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Sessions close in reverse order of opening: the JDBC session first, then the Jape
			// session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a stock ledger for one product. It first sums the current stock from queSaldoEst.sql.
	 * It then completes queExtrato.sql with placeholder replacements and filters, and reads each
	 * movement into a map. In balance mode (visualizarSaldo) it walks the rows backwards from the
	 * stock total to give each row its balance, and drops rows past dtFim. Finally it writes every
	 * row as an extrato element plus the stock decimal count.
	 */
	public void getExtrato(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// Missing company codes become 0 rather than null, so CODEMP and CODEMP2 are bound on
			// both queries.
			BigDecimal codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp"));
			BigDecimal codEmp2 = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp2"));
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
			// periodoDias defaults to 0 when absent. Only a positive value replaces the 120-day
			// look-back used when no dates are given.
			int periodoDias = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(criterio, "periodoDias")).intValue();
			Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(criterio, "dtIni");
			// The end date is read from the attribute named dtFin.
			Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(criterio, "dtFin");
			String grupos = XMLUtils.getAttributeAsString(criterio, "grupos", true);
			String controle = XMLUtils.getAttributeAsString(criterio, "controle", true);
			boolean visualizarSaldo = XMLUtils.getAttributeAsBoolean(criterio, "visualizarSaldo");
			// This parameter chooses each movement's reference date. When it is on, the date is
			// TGFCAB.DTNEG if the operation's TGFTOP has ATUALLIVFIS or CUPOMFISCAL 'S' or
			// DTENTSAI is null, and DTENTSAI otherwise. When it is off, the date is DTENTSAI with
			// a fallback to DTNEG. The same choice drives the placeholders, the date filters, the
			// ORDER BY and the in-memory cut at dtFim.
			boolean paramKardexUsaTipMovOrdenacao =  MGECoreParameter.getParameterAsBoolean("mgecom.kardex.usa.tipmov.ordenacao");
			BigDecimal saldo = BigDecimal.ZERO;

			// decimais comes from the Produto entity's DECQTD (0 when empty) and is copied into
			// every row as DECQTDPROD.
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			BigDecimal decimais = prodVO.asBigDecimalOrZero("DECQTD");

			NativeSql queSaldoEst = new NativeSql(jdbc);
			queSaldoEst.loadSql(this.getClass(), "queSaldoEst.sql");
			queSaldoEst.setNamedParameter("CODPROD", codProd);
			queSaldoEst.setNamedParameter("CODEMP", codEmp);
			queSaldoEst.setNamedParameter("CODEMP2", codEmp2);

			// The LOCAL and CONTROLE sections of the saldo SQL are uncommented only when their
			// value is present. The matching parameter is bound in the same branch, so a null
			// codLocal or controle leaves both the section and the binding out.
			if (codLocal != null) {
				queSaldoEst.removeSQLComment("LOCAL");
				queSaldoEst.setNamedParameter("CODLOCAL", codLocal);
			}

			if (controle != null) {
				queSaldoEst.removeSQLComment("CONTROLE");
				queSaldoEst.setNamedParameter("CONTROLE", controle);
			}

			ResultSet rsQueSaldoEst = queSaldoEst.executeQuery();

			// The saldo query may return several rows, which are summed with null read as 0. For
			// example, rows 30, null and 12 give saldo 42, the balance the backward walk later
			// starts from.
			while (rsQueSaldoEst.next()) {
				saldo = saldo.add(BigDecimalUtil.getValueOrZero(rsQueSaldoEst.getBigDecimal(1)));
			}

			NativeSql queExtrato = new NativeSql(jdbc);

			queExtrato.loadSql(this.getClass(), "queExtrato.sql");

			if (paramKardexUsaTipMovOrdenacao) {
				StringUtils.replaceString("/* ${DTINI} */", " AND (CASE WHEN TGFTOP.ATUALLIVFIS = 'S' OR TGFTOP.CUPOMFISCAL = 'S' THEN TGFCAB.DTNEG WHEN TGFCAB.DTENTSAI IS NULL THEN TGFCAB.DTNEG ELSE TGFCAB.DTENTSAI END)", queExtrato.getSqlBuf());
			} else {
				StringUtils.replaceString("/* ${DTINI} */", " AND nullValue(TGFCAB.DTENTSAI,TGFCAB.DTNEG)", queExtrato.getSqlBuf());
			}

			// With the parameter on, a DTREFERENCIA column is selected using the same CASE. With
			// it off, the marker is erased and the column does not exist. For that reason the row
			// loop, the ORDER BY and the balance walk read DTREFERENCIA only when the parameter is
			// on.
			if (paramKardexUsaTipMovOrdenacao) {
				StringBuffer sb = new StringBuffer();
				sb.append(" , (CASE ");
				sb.append("    WHEN TGFTOP.ATUALLIVFIS = 'S' OR TGFTOP.CUPOMFISCAL = 'S' THEN TGFCAB.DTNEG");
				sb.append("    WHEN TGFCAB.DTENTSAI IS NULL THEN TGFCAB.DTNEG ");
				sb.append("    ELSE TGFCAB.DTENTSAI END) AS DTREFERENCIA ");
				StringUtils.replaceString("/* ${DTREFERENCIA} */", sb.toString(), queExtrato.getSqlBuf());
			} else {
				StringUtils.replaceString("/* ${DTREFERENCIA} */", "", queExtrato.getSqlBuf());
			}

			queExtrato.setNamedParameter("CODPROD", codProd);
			queExtrato.setNamedParameter("CODEMP", codEmp);
			queExtrato.setNamedParameter("CODEMP2", codEmp2);

			// grupos is a comma-separated list of TGFTOP.GRUPO values, and the entry ${NULL} means
			// operations with no group. Entries are quoted with their quotes doubled but are not
			// trimmed; only the ${NULL} test trims. For example, "A, ${NULL},B'C" yields AND
			// (TGFTOP.GRUPO IN('A','B''C' ) OR TGFTOP.GRUPO IS NULL ).
			if (grupos != null) {
				StringBuffer buf = new StringBuffer();
				boolean semGrupo = false;
				String[] strGrupos = grupos.split(",");
				// A string made only of commas splits into an empty array and adds no clause. When
				// every entry is ${NULL}, the list becomes IN(NULL), which matches no row, so only
				// the IS NULL branch selects anything.
				if (strGrupos.length > 0) {
					for (String strGrupo : strGrupos) {
						if ("${NULL}".equals(strGrupo.trim())) {
							semGrupo = true;
							continue;
						}
						// Aspas simples duplicadas para não quebrar o literal SQL
						buf.append((buf.length() > 0) ? ",'" : "'").append(strGrupo.replace("'", "''")).append("'");
					}
					queExtrato.appendSql(" AND (TGFTOP.GRUPO IN(").appendSql(buf.length() > 0 ? buf.toString() : "NULL").appendSql(" ) ");
					if (semGrupo) {
						queExtrato.appendSql(" OR TGFTOP.GRUPO IS NULL ");
					}
					queExtrato.appendSql(") ");
				}
			}

			// dtIni is applied in SQL in both modes, using the same reference-date rule as the
			// placeholders.
			if (dtIni != null) {
				if (paramKardexUsaTipMovOrdenacao) {
					queExtrato.appendSql(" AND (CASE");
					queExtrato.appendSql(" WHEN TGFTOP.ATUALLIVFIS = 'S' OR TGFTOP.CUPOMFISCAL = 'S' THEN TGFCAB.DTNEG");
					queExtrato.appendSql(" WHEN TGFCAB.DTENTSAI IS NULL THEN TGFCAB.DTNEG");
					queExtrato.appendSql(" ELSE TGFCAB.DTENTSAI END) >= :DatIni");
				} else {
					queExtrato.appendSql(" AND nullValue(TGFCAB.DTENTSAI,TGFCAB.DTNEG) >= :DatIni");
				}
				queExtrato.setNamedParameter("DatIni", dtIni);
			}

			// In balance mode dtFim is left out of the SQL. Later movements must still be read so
			// their quantities can be subtracted from the current total, and the rows past dtFim
			// are removed afterwards in the backward walk.
			if (!visualizarSaldo && dtFim != null) {
				if (paramKardexUsaTipMovOrdenacao) {
					queExtrato.appendSql(" AND (CASE");
					queExtrato.appendSql(" WHEN TGFTOP.ATUALLIVFIS = 'S' OR TGFTOP.CUPOMFISCAL = 'S' THEN TGFCAB.DTNEG");
					queExtrato.appendSql(" WHEN TGFCAB.DTENTSAI IS NULL THEN TGFCAB.DTNEG");
					queExtrato.appendSql(" ELSE TGFCAB.DTENTSAI END) <= :DatFim");
				} else {
					queExtrato.appendSql(" AND nullValue(TGFCAB.DTENTSAI,TGFCAB.DTNEG) <= :DatFim");
				}
				queExtrato.setNamedParameter("DatFim", dtFim);
			}

			// Here a location filter is added only when codLocal is given, instead of the 0
			// sentinel used in getEstatisticas.
			if (codLocal != null) {
				queExtrato.appendSql(" AND ITE.CODLOCALORIG = :CODLOCAL");
				queExtrato.setNamedParameter("CODLOCAL", codLocal);
			}

			if (controle != null) {
				// A non-null controle keeps rows whose CONTROLE equals it, or that have a TGFSER
				// row of the same NUNOTA and SEQUENCIA with that SERIE. A controle of a single
				// space turns the filter off.
				queExtrato.appendSql(" AND (ITE.CONTROLE = :CONTROLE OR ' ' = :CONTROLE OR EXISTS(SELECT 1 FROM TGFSER S WHERE S.NUNOTA = ITE.NUNOTA AND ITE.SEQUENCIA =S.SEQUENCIA AND SERIE = :CONTROLE))");
				queExtrato.setNamedParameter("CONTROLE", controle);
			}

			// The helper filters are appended after the explicit ones and before the ORDER BY,
			// which has to remain the last text in the query.
			GerenciaHelper.adicionaFiltroVend(queExtrato);
			GerenciaHelper.adicionarCertificacao(queExtrato, "TGFCAB", "TGFCAB");

			Timestamp dtIni60 = null;

			int diasAnteriores = -120; // Consulta retroativa de 120 dias

			if (periodoDias > 0) {
				diasAnteriores = -periodoDias;
			}

			// DTINI60 is resolved in order: dtIni, then dtFim, then today plus diasAnteriores.
			// With no dates and periodoDias 30 it is today minus 30 days, and with periodoDias 0
			// it is today minus 120.
			if (dtIni != null) {
				dtIni60 = dtIni;
			} else if (dtFim != null) {
				dtIni60 = dtFim;
			} else {
				dtIni60 = new Timestamp(TimeUtils.getToday());
				dtIni60 = new Timestamp(TimeUtils.add(dtIni60.getTime(), diasAnteriores, Calendar.DAY_OF_YEAR));
			}

			// Bound on every call, whichever of the three sources supplied the value.
			queExtrato.setNamedParameter("DTINI60", dtIni60);

			// The personal filter is skipped in balance mode. Dropping rows in SQL would take
			// their quantities out of the backward subtraction and shift every earlier balance.
			if (!visualizarSaldo) {
				addCompiledFilter(queExtrato, criterio);
			}

			// Rows are sorted by ascending reference date, then TRANSF_ORDEM descending, then
			// NUNOTA. The backward walk depends on this order. Outside balance mode no ORDER BY is
			// added.
			if (visualizarSaldo) {
				String dtRefOrder = paramKardexUsaTipMovOrdenacao ? "DTREFERENCIA" : "nullValue(TGFCAB.DTENTSAI,TGFCAB.DTNEG)";
				queExtrato.appendSql(" ORDER BY " + dtRefOrder + ", TRANSF_ORDEM DESC, TGFCAB.NUNOTA");
			}

			ResultSet rsQueExtrato = queExtrato.executeQuery();

			// Rows are kept as maps so that balance mode can set SALDO and drop rows before any
			// XML is built.
			List<Map<String, Object>> extratos = new ArrayList<Map<String, Object>>();

			while (rsQueExtrato.next()) {
				Map<String, Object> extrato = new HashMap<String, Object>();
				extrato.put("NUNOTA", rsQueExtrato.getBigDecimal("NUNOTA"));
				extrato.put("ORDEMCARGA", rsQueExtrato.getBigDecimal("ORDEMCARGA"));
				extrato.put("NUMNOTA", rsQueExtrato.getBigDecimal("NUMNOTA"));
				extrato.put("CODLOCAL", rsQueExtrato.getBigDecimal("CODLOCALORIG"));
				extrato.put("DESCRLOCAL", rsQueExtrato.getString("DESCRLOCAL"));
				extrato.put("CONTROLE", rsQueExtrato.getString("CONTROLE"));
				// DTENTSAI is stored only when it is non-null. A row without it gets no DTENTSAI
				// element, and the balance walk falls back to DTNEG for that row.
				Timestamp dtEntSai = rsQueExtrato.getTimestamp("DTENTSAI");
				if (dtEntSai != null) {
					extrato.put("DTENTSAI", dtEntSai);
				}
				extrato.put("DTNEG", rsQueExtrato.getTimestamp("DTNEG"));
				extrato.put("TIPMOV", rsQueExtrato.getString("TIPMOV"));
				extrato.put("CODPARC", rsQueExtrato.getBigDecimal("CODPARC"));
				extrato.put("RAZAOSOCIAL", rsQueExtrato.getString("RAZAOSOCIAL"));
				extrato.put("QTDNEG", rsQueExtrato.getBigDecimal("QTDNEG"));
				extrato.put("VLRTOT", rsQueExtrato.getBigDecimal("VLRTOT"));
				extrato.put("CODEMP", rsQueExtrato.getBigDecimal("CODEMP"));
				extrato.put("NOMEFANTASIA", rsQueExtrato.getString("NOMEFANTASIA"));
				extrato.put("CODTIPOPER", rsQueExtrato.getBigDecimal("CODTIPOPER"));
				extrato.put("DESCROPER", rsQueExtrato.getString("DESCROPER"));
				extrato.put("GRUPO", rsQueExtrato.getString("GRUPO"));
				// SALDO is present on every row. It stays 0 unless balance mode fills it below.
				extrato.put("SALDO", BigDecimal.ZERO); // Preenchido depois!!!
				extrato.put("DECQTDPROD", decimais);
				if (paramKardexUsaTipMovOrdenacao) {
					// Read only with the parameter on, the only case in which the query selects
					// DTREFERENCIA.
					extrato.put("DTREFERENCIA", rsQueExtrato.getTimestamp("DTREFERENCIA"));
				}

				extratos.add(extrato);
			}

			// The walk starts from the current stock total and runs from the last row to the
			// first. Each row receives the running balance, then its QTDNEG is subtracted to give
			// the balance before it. For example, saldo 50 and rows with QTDNEG 10, -5 and 20 in
			// date order get SALDO 35, 30 and 50.
			if (visualizarSaldo) {
				ListIterator<Map<String, Object>> listIter = extratos.listIterator(extratos.size());

				while (listIter.hasPrevious()) {
					Map<String, Object> extrato = listIter.previous();

					extrato.put("SALDO", saldo);
					saldo = saldo.subtract((BigDecimal) extrato.get("QTDNEG"));

					// A row is removed when TimeUtils.getDifference(dtFim, its date, false) is
					// negative. The date is DTREFERENCIA with the parameter on, otherwise
					// DTENTSAI, or DTNEG when DTENTSAI is null. Rows with a null DTREFERENCIA are
					// kept, and so is every row when dtFim is null.
					boolean removerLinhaCorrente = false;
					if (paramKardexUsaTipMovOrdenacao) {
						Timestamp dtReferencia = (Timestamp) extrato.get("DTREFERENCIA");
						if (dtReferencia != null) {
							if (dtFim != null && TimeUtils.getDifference(dtFim, dtReferencia, false) < 0) {
								removerLinhaCorrente = true;
							}
						}
					} else {
						Timestamp dtEntSai = (Timestamp) extrato.get("DTENTSAI");
						Timestamp dtNeg = (Timestamp) extrato.get("DTNEG");

						if (dtEntSai != null) {
							if (dtFim != null && TimeUtils.getDifference(dtFim, dtEntSai, false) < 0) {
								removerLinhaCorrente = true;
							}
						} else { // dtEntSai == null
							if (dtFim != null && TimeUtils.getDifference(dtFim, dtNeg, false) < 0) {
								removerLinhaCorrente = true;
							}
						}
					}

					// Removal comes after the subtraction, so dropped rows still count in the
					// balances of the earlier rows that are kept.
					if (removerLinhaCorrente) {
						listIter.remove();
					}
				}
			}

			// Every Timestamp value, DTREFERENCIA included, is written as dd/MM/yyyy, so the time
			// of day is not sent. Other values are added as they are.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			Element extratosElem = new Element("extratos");

			for (Map<String, Object> extrato : extratos) {
				Element extratoElem = new Element("extrato");

				for (Entry<String, Object> entry : extrato.entrySet()) {
					Object value = entry.getValue();

					if (value instanceof Timestamp) {
						value = dtFormat.format(value);
					}

					XMLUtils.addContentElement(extratoElem, entry.getKey(), value);
				}

				extratosElem.addContent(extratoElem);
			}

			// qtdDecEstoque defaults to 2. It is replaced by TGFPRO.DECQTD only when a row is
			// found and the column is not empty.
			int qtdDecEstoque = 2;

			NativeSql queQtdDecEstoque = new NativeSql(jdbc);
			queQtdDecEstoque.appendSql("SELECT DECQTD FROM TGFPRO WHERE CODPROD = :CODPROD");
			queQtdDecEstoque.setNamedParameter("CODPROD", codProd);
			ResultSet rsQtdDecEstoque = queQtdDecEstoque.executeQuery();

			if (rsQtdDecEstoque.next() && !StringUtils.isEmpty(rsQtdDecEstoque.getString(1))) {
				qtdDecEstoque = rsQtdDecEstoque.getInt(1);
			}

			XMLUtils.addContentElement(extratosElem, "qtdDecEstoque", qtdDecEstoque);

			// The extratos element goes out even when no movement matched, holding only
			// qtdDecEstoque.
			ctx.getBodyElement().addContent(extratosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the distinct TGFTOP.GRUPO values in order, each as CDATA value and name children. A
	 * null group is sent with the value ${NULL} and the name "Sem grupo". That value is what
	 * getExtrato's grupos filter turns into GRUPO IS NULL.
	 */
	public void getGruposTOPs(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql("SELECT DISTINCT GRUPO FROM TGFTOP ORDER BY GRUPO");
			ResultSet rs = natSql.executeQuery();

			Element grupos = new Element("grupos");
			while (rs.next()) {
				String name = rs.getString(1);
				Element grupo = new Element("grupo");
				grupo.addContent(XMLUtils.buildCDATAElement("value", name == null ? "${NULL}" : name));
				grupo.addContent(XMLUtils.buildCDATAElement("name", name == null ? "Sem grupo" : name));
				grupos.addContent(grupo);
			}

			ctx.getBodyElement().addContent(grupos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a per-partner aggregate. RentabilidadeHelpper receives the extra select columns and
	 * FROM tables and returns the base query. The single-product or group filters are then
	 * appended, and GerenciaHelper.getMaioresParceiros runs the query and builds the XML.
	 */
	public void getMaioresParceiros(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			// These two parameters gate the local and controle filters in single-product mode.
			// With controla.custo.local off, for example, a codLocal in the request has no effect.
			boolean fUsaLocalCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
			boolean fUsaControleCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();

			BigDecimal codProd = null;
			BigDecimal codGrupoProdIni = null;
			BigDecimal codGrupoProdFim = null;

			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");

			String controle = XMLUtils.getAttributeAsString(criterio, "controle", true);
			// A blank controle becomes null here, so it adds no filter.
			controle = StringUtils.getEmptyAsNull(controle);

			boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
			boolean exibCompFormula = "S".equals(XMLUtils.getAttributeAsString(criterio, "exibCompFormula"));
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
			rentabilidade.setUsarTGFVEN(true);

			StringBuffer campos = new StringBuffer();
			campos.append(", TGFCAB.CODPARC");
			campos.append(", TGFCAB.CODPARC");
			campos.append(", A.NOMEPARC AS DESCRPARC");
			if (isGerenciaGruposProdutos) {
				campos.append(", PRO.CODGRUPOPROD");
				campos.append(", TGFGRU.DESCRGRUPOPROD");
			}
			campos.append(", MAX(TGFCAB.DTNEG) AS DTULTNEG");
			// Each signed aggregate uses the same factor: GOLMPSINAL for USOPROD 'M' or GOLSINAL
			// otherwise, times GOLDEV, times -1 when SEQUENCIA is negative, and the SUM is then
			// negated. For example, a value of 100 with INDITENS 1, GOLSINAL -1, GOLDEV 1 and
			// SEQUENCIA 3 adds -100 inside the SUM and is reported as 100.
			campos.append(", SUM(((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST)) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS SOMAVALOR");
			campos.append(", AVG(((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST)) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") AS MEDIAVALOR");
			campos.append(", SUM(PRO.PESOLIQ * ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS PESOLIQ");
			campos.append(", SUM(PRO.PESOBRUTO * ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS PESOBRUTO");
			campos.append(", SUM(ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS QTDNEG");
			campos.append(", TGFTOP.GOLSINAL AS ATUALESTOQUE");
			// Rows whose TGFCAB.VLRMOEDA is 0 contribute 0 instead of being divided, so the
			// currency total never divides by zero.
			campos.append(", SUM(case when TGFCAB.VLRMOEDA = 0 then 0 else ((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") / TGFCAB.VLRMOEDA end) * -1 AS VLRTOTMOEDA");

			// TGFGRU is added to the FROM list only in group mode, matching the
			// TGFGRU.DESCRGRUPOPROD column selected above. Otherwise the helper receives null for
			// the extra tables.
			StringBuffer from = null;
			if (isGerenciaGruposProdutos) {
				from = new StringBuffer();
				from.append(", TGFGRU");
			}
			StringBuffer strQueMParceiros = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(), isGerenciaGruposProdutos ? from.toString() : null);
			NativeSql queMParceiros = new NativeSql(jdbc);
			queMParceiros.appendSql(strQueMParceiros.toString());

			// Single-product mode requires codProd. Location and controle filter only when given
			// and when their cost parameter is on.
			if (!isGerenciaGruposProdutos) {
				codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
				queMParceiros.appendSql(" AND ITE.CODPROD = :CODPROD");
				queMParceiros.setNamedParameter("CODPROD", codProd);
				if (fUsaLocalCusto && codLocal != null) {
					queMParceiros.appendSql(" AND ITE.CODLOCALORIG = :CODLOCAL");
					queMParceiros.setNamedParameter("CODLOCAL", codLocal);
				}
				if (fUsaControleCusto && controle != null) {
					queMParceiros.appendSql(" AND ITE.CONTROLE = :CONTROLE");
					queMParceiros.setNamedParameter("CONTROLE", controle);
				}
				if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
					queMParceiros.appendSql(" AND (ITE.USOPROD <> 'D' AND ITE.ATUALESTOQUE <> 0) ");
				}
			} else {
				// Group mode uses an inclusive range over PRO.CODGRUPOPROD, with the same USOPROD
				// exclusion rule as getEstatisticas.
				codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdIni");
				codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdFim");
				queMParceiros.appendSql(" AND PRO.CODGRUPOPROD >= :CODINI");
				queMParceiros.setNamedParameter("CODINI", codGrupoProdIni);
				queMParceiros.appendSql(" AND PRO.CODGRUPOPROD <= :CODFIM");
				queMParceiros.setNamedParameter("CODFIM", codGrupoProdFim);
				if (exibCompFormula) {
					queMParceiros.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queMParceiros.setNamedParameter("USOPROD", "*");
				} else {
					queMParceiros.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queMParceiros.setNamedParameter("USOPROD", "D");
				}

				// The buffer holds the helper's query with campos inside it, so these rewrites
				// change every matching fragment in the whole text, including the select columns
				// written above.
				if (somarST) {
					StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END", queMParceiros.getSqlBuf(), true);
				}

				if (naoConsiderarOutros) {
					StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END", queMParceiros.getSqlBuf(), true);
				}

			}

			ctx.getBodyElement().addContent(GerenciaHelper.getMaioresParceiros(queMParceiros, criterio, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads queMovto.sql and appends the same single-product or group filters as the other
	 * aggregate methods. When usaPrecoVariavel is set it also prepares a price-variation query.
	 * GerenciaHelper.getMovimentos receives both queries and returns the XML.
	 */
	public void getMovimentos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			boolean fUsaLocalCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
			boolean fUsaControleCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();

			boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
			boolean exibCompFormula = "S".equals(XMLUtils.getAttributeAsString(criterio, "exibCompFormula"));
			boolean usaPrecoVariavel = XMLUtils.getAttributeAsBoolean(criterio, "usaPrecoVariavel");

			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");

			String controle = XMLUtils.getAttributeAsString(criterio, "controle", true);
			// A blank controle becomes null, so it adds no filter.
			controle = StringUtils.getEmptyAsNull(controle);

			NativeSql queMovto = new NativeSql(jdbc);
			queMovto.loadSql(this.getClass(), "queMovto.sql");

			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			BigDecimal codProd = null;
			BigDecimal codGrupoProdIni = null;
			BigDecimal codGrupoProdFim = null;
			if (!isGerenciaGruposProdutos) {
				codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
				queMovto.appendSql(" AND ITE.CODPROD = :CODPROD");
				queMovto.setNamedParameter("CODPROD", codProd);

				if (fUsaLocalCusto && codLocal != null) {
					queMovto.appendSql(" AND ITE.CODLOCALORIG = :CODLOCAL");
					queMovto.setNamedParameter("CODLOCAL", codLocal);
				}

				if (fUsaControleCusto && controle != null) {
					queMovto.appendSql(" AND ITE.CONTROLE = :CONTROLE");
					queMovto.setNamedParameter("CONTROLE", controle);
				}

				if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
					queMovto.appendSql(" AND (ITE.USOPROD <> 'D' AND ITE.ATUALESTOQUE <> 0) ");
				}
			} else {
				codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdIni");
				codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdFim");
				queMovto.appendSql(" AND P.CODGRUPOPROD >= :CODINI");
				queMovto.setNamedParameter("CODINI", codGrupoProdIni);
				queMovto.appendSql(" AND P.CODGRUPOPROD <= :CODFIM");
				queMovto.setNamedParameter("CODFIM", codGrupoProdFim);
				if (exibCompFormula) {
					queMovto.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queMovto.setNamedParameter("USOPROD", "*");
				} else {
					queMovto.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queMovto.setNamedParameter("USOPROD", "D");
				}

				if (somarST) {
					StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END", queMovto.getSqlBuf(), true);
				}

				if (naoConsiderarOutros) {
					StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END", queMovto.getSqlBuf(), true);
				}

			}

			// queVariacao is built, with statement reuse on, only when usaPrecoVariavel is set. It
			// is passed only in single-product mode, the only mode in which the codProd bound to
			// its CODPROD is not null.
			NativeSql queVariacao = new NativeSql(jdbc);
			if (usaPrecoVariavel) {
				queVariacao.setReuseStatements(true);
				queVariacao.loadSql(this.getClass(), "queVariacao.sql");
				queVariacao.setNamedParameter("CODPROD", codProd);
			} else {
				queVariacao = null;
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getMovimentos(queMovto, isGerenciaGruposProdutos ? null : queVariacao, criterio, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the monthly totals query from queMensais.sql, appends the single-product or group
	 * filters and rewrites, then lets GerenciaHelper.getNegociacoesMensais run it and build the
	 * XML.
	 */
	public void getNegociacoesMensais(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean fUsaLocalCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
			boolean fUsaControleCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();

			BigDecimal codProd = null;
			BigDecimal codGrupoProdIni = null;
			BigDecimal codGrupoProdFim = null;

			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
			// A blank controle becomes null, so it adds no filter.
			String controle = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(criterio, "controle", true));

			boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
			boolean exibCompFormula = "S".equals(XMLUtils.getAttributeAsString(criterio, "exibCompFormula"));
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			NativeSql queMensais = new NativeSql(jdbc);
			queMensais.loadSql(this.getClass(), "queMensais.sql");

			if (!isGerenciaGruposProdutos) {
				codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
				queMensais.appendSql(" AND ITE.CODPROD = :CODPROD");
				queMensais.setNamedParameter("CODPROD", codProd);

				// The location and controle filters apply only when their cost parameter is on and
				// a value was given.
				if (fUsaLocalCusto && codLocal != null) {
					queMensais.appendSql(" AND ITE.CODLOCALORIG = :CODLOCAL");
					queMensais.setNamedParameter("CODLOCAL", codLocal);
				}

				if (fUsaControleCusto && controle != null) {
					queMensais.appendSql(" AND ITE.CONTROLE = :CONTROLE");
					queMensais.setNamedParameter("CONTROLE", controle);
				}

				if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
					queMensais.appendSql(" AND (ITE.USOPROD <> 'D' AND ITE.ATUALESTOQUE <> 0) ");
				}
			} else {
				codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdIni");
				codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdFim");
				queMensais.appendSql(" AND P.CODGRUPOPROD >= :CODINI");
				queMensais.setNamedParameter("CODINI", codGrupoProdIni);
				queMensais.appendSql(" AND P.CODGRUPOPROD <= :CODFIM");
				queMensais.setNamedParameter("CODFIM", codGrupoProdFim);
				if (exibCompFormula) {
					queMensais.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queMensais.setNamedParameter("USOPROD", "*");
				} else {
					queMensais.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queMensais.setNamedParameter("USOPROD", "D");
				}

				if (somarST) {
					StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END", queMensais.getSqlBuf(), true);
				}

				if (naoConsiderarOutros) {
					StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END", queMensais.getSqlBuf(), true);
				}

			}

			ctx.getBodyElement().addContent(GerenciaHelper.getNegociacoesMensais(queMensais, criterio, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Aggregates by operation group and partner type through RentabilidadeHelpper. Unlike the
	 * partner and seller methods, it always adds TGFTPP as TP to the FROM list. It also drops rows
	 * whose TGFCAB.CODPARC is 0, whose TGFCAB.VLRNOTA is 0 or whose TGFTOP.GOLSINAL is 0.
	 */
	public void getPerfilParceiro(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean fUsaLocalCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
			boolean fUsaControleCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();

			boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
			boolean exibCompFormula = "S".equals(XMLUtils.getAttributeAsString(criterio, "exibCompFormula"));

			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			BigDecimal codProd = null;
			BigDecimal codGrupoProdIni = null;
			BigDecimal codGrupoProdFim = null;

			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
			// controle is used as read, with no blank-to-null step. It filters only when non-null
			// and controla.custo.controle is on.
			String controle = XMLUtils.getAttributeAsString(criterio, "controle", true);

			RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
			rentabilidade.setUsarTGFVEN(true);

			StringBuffer campos = new StringBuffer();
			campos.append(", TGFTOP.GRUPO");
			campos.append(", TP.CODTIPPARC");
			campos.append(", TP.DESCRTIPPARC");
			if (isGerenciaGruposProdutos) {
				campos.append(", PRO.CODGRUPOPROD");
				campos.append(", TGFGRU.DESCRGRUPOPROD");
			}
			campos.append(", SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS SOMAVALOR");
			campos.append(", SUM(PRO.PESOLIQ * ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS PESOLIQ");
			campos.append(", SUM(PRO.PESOBRUTO * ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS PESOBRUTO");
			campos.append(", TGFTOP.GOLSINAL AS ATUALESTOQUE");
			campos.append(", SUM(case when TGFCAB.VLRMOEDA = 0 then 0 else ((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") / TGFCAB.VLRMOEDA end) * -1 AS VLRTOTMOEDA");

			// TGFTPP TP is always added because campos selects TP columns. TGFGRU is added only in
			// group mode, for the group columns.
			StringBuffer from = new StringBuffer();
			from.append(", TGFTPP TP");
			if (isGerenciaGruposProdutos) {
				from.append(", TGFGRU");
			}
			StringBuffer strQuePerfil = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(), from.toString());
			NativeSql quePerfil = new NativeSql(jdbc);
			quePerfil.appendSql(strQuePerfil.toString());
			// These three conditions are appended before the mode filters and apply in both modes.
			quePerfil.appendSql(" AND TGFCAB.CODPARC <> 0");
			quePerfil.appendSql(" AND TGFCAB.VLRNOTA <> 0");
			quePerfil.appendSql(" AND TGFTOP.GOLSINAL <> 0");

			if (!isGerenciaGruposProdutos) {
				codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
				quePerfil.appendSql(" AND ITE.CODPROD = :CODPROD");
				quePerfil.setNamedParameter("CODPROD", codProd);
				if (fUsaLocalCusto && codLocal != null) {
					quePerfil.appendSql(" AND ITE.CODLOCALORIG = :CODLOCAL");
					quePerfil.setNamedParameter("CODLOCAL", codLocal);
				}
				if (fUsaControleCusto && controle != null) {
					quePerfil.appendSql(" AND ITE.CONTROLE = :CONTROLE");
					quePerfil.setNamedParameter("CONTROLE", controle);
				}
				if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
					quePerfil.appendSql(" AND (ITE.USOPROD <> 'D' AND ITE.ATUALESTOQUE <> 0) ");
				}
			} else {
				codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdIni");
				codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdFim");
				quePerfil.appendSql(" AND PRO.CODGRUPOPROD >= :CODINI");
				quePerfil.setNamedParameter("CODINI", codGrupoProdIni);
				quePerfil.appendSql(" AND PRO.CODGRUPOPROD <= :CODFIM");
				quePerfil.setNamedParameter("CODFIM", codGrupoProdFim);
				if (exibCompFormula) {
					quePerfil.appendSql(" AND ITE.USOPROD <> :USOPROD");
					quePerfil.setNamedParameter("USOPROD", "*");
				} else {
					quePerfil.appendSql(" AND ITE.USOPROD <> :USOPROD");
					quePerfil.setNamedParameter("USOPROD", "D");
				}

				if (somarST) {
					StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END", quePerfil.getSqlBuf(), true);
				}
				
				if (naoConsiderarOutros) {
					StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END", quePerfil.getSqlBuf(), true);
				}
				
				

			}

			ctx.getBodyElement().addContent(GerenciaHelper.getPerfilParceiros(quePerfil, criterio, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Aggregates by seller through RentabilidadeHelpper, selecting TGFCAB.CODVEND and
	 * TGFVEN.APELIDO with setUsarTGFVEN(true). It then appends the single-product or group filters
	 * and lets GerenciaHelper.getVendedores run the query and build the XML.
	 */
	public void getVendedor(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean fUsaLocalCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
			boolean fUsaControleCusto = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();

			boolean isGerenciaGruposProdutos = "S".equals(XMLUtils.getAttributeAsString(criterio, "isGerenciaGruposProdutos"));
			boolean exibCompFormula = "S".equals(XMLUtils.getAttributeAsString(criterio, "exibCompFormula"));
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			BigDecimal codProd = null;
			BigDecimal codGrupoProdIni = null;
			BigDecimal codGrupoProdFim = null;
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
			String controle = XMLUtils.getAttributeAsString(criterio, "controle", true);

			RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
			rentabilidade.setUsarTGFVEN(true);

			StringBuffer campos = new StringBuffer();
			campos.append(", TGFCAB.CODVEND");
			campos.append(", TGFVEN.APELIDO");
			if (isGerenciaGruposProdutos) {
				campos.append(", PRO.CODGRUPOPROD");
				campos.append(", TGFGRU.DESCRGRUPOPROD");
			}
			campos.append(", MAX(TGFCAB.DTNEG) AS DTULTNEG");
			campos.append(", SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS SOMAVALOR");
			// Unlike SOMAVALOR, MEDIAVALOR averages the value times INDITENS without the sign
			// factors or the final negation, so each row counts with its stored sign.
			campos.append(", AVG((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) AS MEDIAVALOR");
			campos.append(", SUM(PRO.PESOLIQ * ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS PESOLIQ");
			campos.append(", SUM(PRO.PESOBRUTO * ITE.QTDNEG ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") * -1 AS PESOBRUTO");
			campos.append(", SUM(case when TGFCAB.VLRMOEDA = 0 then 0 else ((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ").append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END").append(") / TGFCAB.VLRMOEDA end) * -1 AS VLRTOTMOEDA");

			StringBuffer from = null;
			// TGFGRU is added only in group mode, for the TGFGRU.DESCRGRUPOPROD column. Otherwise
			// the helper gets null.
			if (isGerenciaGruposProdutos) {
				from = new StringBuffer();
				from.append(", TGFGRU");
			}
			StringBuffer strQueVendedor = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(), isGerenciaGruposProdutos ? from.toString() : null);
			NativeSql queVendedor = new NativeSql(jdbc);
			queVendedor.appendSql(strQueVendedor.toString());

			if (!isGerenciaGruposProdutos) {
				codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
				queVendedor.appendSql(" AND ITE.CODPROD = :CODPROD");
				queVendedor.setNamedParameter("CODPROD", codProd);

				if (fUsaLocalCusto && codLocal != null) {
					queVendedor.appendSql(" AND ITE.CODLOCALORIG = :CODLOCAL");
					queVendedor.setNamedParameter("CODLOCAL", codLocal);
				}

				if (fUsaControleCusto && controle != null) {
					queVendedor.appendSql(" AND ITE.CONTROLE = :CONTROLE");
					queVendedor.setNamedParameter("CONTROLE", controle);
				}
				if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
					queVendedor.appendSql(" AND (ITE.USOPROD <> 'D' AND ITE.ATUALESTOQUE <> 0) ");
				}
			} else {
				codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdIni");
				codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codGrupoProdFim");
				queVendedor.appendSql(" AND PRO.CODGRUPOPROD >= :CODINI");
				queVendedor.setNamedParameter("CODINI", codGrupoProdIni);
				queVendedor.appendSql(" AND PRO.CODGRUPOPROD <= :CODFIM");
				queVendedor.setNamedParameter("CODFIM", codGrupoProdFim);
				if (exibCompFormula) {
					queVendedor.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queVendedor.setNamedParameter("USOPROD", "*");
				} else {
					queVendedor.appendSql(" AND ITE.USOPROD <> :USOPROD");
					queVendedor.setNamedParameter("USOPROD", "D");
				}

				// The rewrites act on the whole buffer, select columns included, and apply only in
				// group mode.
				if (somarST) {
					StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END", queVendedor.getSqlBuf(), true);
				}

				if (naoConsiderarOutros) {
					StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END", queVendedor.getSqlBuf(), true);
				}

			}

			ctx.getBodyElement().addContent(GerenciaHelper.getVendedores(queVendedor, criterio, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends the user's saved filter as a correlated EXISTS over TGFITE, matched to the outer row
	 * by TGFCAB.NUNOTA and ITE.SEQUENCIA, so the outer query must expose TGFCAB and ITE. The
	 * expression is compiled against the ItemNota entity. Its FROM and WHERE parts are spliced in
	 * only when non-empty. With no personalFilter or an empty expression, nothing is appended and
	 * no parameters are added.
	 */
	private void addCompiledFilter(NativeSql query, Element criterio) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element personalFilter = criterio.getChild("personalFilter");
		if (personalFilter != null) {
			// Once personalFilter is present, expression is read through getRequiredChild.
			String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));
			if (!StringUtils.isEmpty(expression)) {
				Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
				EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				CompiledCriteria compiledCriteria = itemNotaDAO.buildCompiledCriteria(expression, parameters.toArray());

				query.appendSql(" AND EXISTS(SELECT 1 FROM TGFITE ");
				if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
					query.appendSql(compiledCriteria.getFrom());
				}
				query.appendSql(" WHERE ");
				// The correlation ties each TGFITE row to the outer item by note and sequence, so
				// the filter keeps or drops single items, not whole notes.
				query.appendSql("TGFCAB.NUNOTA").appendSql(" = TGFITE.NUNOTA AND ");
				query.appendSql("ITE.SEQUENCIA").appendSql(" = TGFITE.SEQUENCIA ");
				if (!StringUtils.isEmpty(compiledCriteria.getWhere())) {
					query.appendSql(" AND ").appendSql(compiledCriteria.getWhere());
				}
				query.appendSql(" ) ");
				// The compiled parameters are added only together with the EXISTS text whose WHERE
				// refers to them.
				query.addParameter(compiledCriteria.getParams());
			}
		}
	}
}
