/*
 * Answers seller-analysis requests. Each read method takes the "criterio" element from the request
 * body, builds a native SQL statement for the seller given by codVend, rewrites the SQL text
 * according to boolean flags, and passes the query to GerenciaHelper, whose XML result is added to
 * the response body. The SQL comes either from a resource file next to the class or from
 * RentabilidadeHelpper with a generated column list. Each method opens a JapeSession first and
 * closes it last; the read methods also open a JdbcWrapper session inside it. The only state is
 * the container-supplied SessionContext, which only atualizarUltNegociacao uses.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.GerenciaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GerenciaVendedoreSPBean implements SessionBean {
	/**
	 * Stored by setSessionContext; atualizarUltNegociacao uses it to mark the container
	 * transaction for rollback when its update fails.
	 */
	private SessionContext context;

	/**
	 * The only update here. It opens no JdbcWrapper of its own and hands the whole "criterio"
	 * element to GerenciaHelper, so the attributes it reads are defined there.
	 */
	public void atualizarUltNegociacao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			GerenciaHelper.atualizarUltNegociacao(criterio);
		} catch (Exception e) {
			// Called before throwMe, so the transaction is marked for rollback whatever throwMe
			// does with the exception, and partial changes made by the helper are not committed.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// hnd is still null when JapeSession.open itself threw.
			JapeSession.close(hnd);
		}
	}

	/**
	 * The container lifecycle callbacks do nothing, because no resources are held between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * All seven read methods follow the same pattern: open the session, read the flags, build the
	 * SQL, append the USOPROD and seller filters, rewrite the text by flag, and delegate. This one
	 * loads queEstat.sql and delegates to GerenciaHelper.getEstatisticas.
	 */
	public void getEstatisticas(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session must be open before the NativeSql is built on it. It is closed in
			// finally even when parsing or the query fails.
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			// With exibCompFormula true, usoProd is "*", so the filter drops only items whose
			// USOPROD is '*'. With it false or absent, items with USOPROD 'D' are dropped. For
			// example, an item with USOPROD 'D' shows up only when the flag is true.
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			NativeSql queEstat = new NativeSql(jdbc);
			queEstat.loadSql(getClass(), "queEstat.sql");
			// Both this condition and the seller filter are appended after the loaded text, so the
			// resource SQL must end where an AND condition is valid.
			queEstat.appendSql(" AND ITE.USOPROD <> :USOPROD");
			queEstat.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(queEstat, codVend);

			// Textual rewrite of the SQL buffer. When somarST is set, each "+ ITE.VLRSUBST"
			// becomes a CASE that adds VLRSUBST only for TIPMOV 'O' or 'C' whose TGFTOP.SOMASUBST
			// is 'S' (null counts as 'N'). Otherwise it adds 0, so a row with TIPMOV 'V' and
			// VLRSUBST 10 contributes 0. Without the flag, VLRSUBST is added for every row. Only
			// an exact match of that text, with one space, is rewritten.
			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						queEstat.getSqlBuf(), true);
			}

			// Unless naoConsiderarOutros is set, each "* VCA.INDITENS" becomes a CASE that uses
			// VCA.INDITENSSEMOUTROS for TIPMOV 'O' or 'C' and keeps INDITENS for other movement
			// types.
			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queEstat.getSqlBuf(), true);
			}

			// The helper runs the prepared query; the element it returns is appended to the
			// response body.
			ctx.getBodyElement().addContent(GerenciaHelper.getEstatisticas(queEstat, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes in reverse order of opening: the JDBC session first, then the JapeSession
			// that encloses it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same pattern as getEstatisticas, using queGrp.sql and GerenciaHelper.getGruposProdutos.
	 */
	public void getGruposProdutos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			NativeSql queGrp = new NativeSql(jdbc);
			queGrp.loadSql(getClass(), "queGrp.sql");
			queGrp.appendSql(" AND ITE.USOPROD <> :USOPROD");
			queGrp.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(queGrp, codVend);

			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						queGrp.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queGrp.getSqlBuf(), true);
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getGruposProdutos(queGrp, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Instead of loading a resource file, builds a column list that RentabilidadeHelpper, with
	 * setUsarTGFVEN(true), merges into its base query. The result is then filtered and rewritten
	 * like the other queries and passed to GerenciaHelper.getMaioresParceiros.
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

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
			rentabilidade.setUsarTGFVEN(true);

			// Each entry starts with a comma because the columns are added after those already in
			// the generated query.
			StringBuffer campos = new StringBuffer();
			campos.append(", TGFCAB.CODPARC");
			campos.append(", A.NOMEPARC AS DESCRPARC");
			campos.append(", MAX(TGFCAB.DTNEG) AS DTULTNEG");

			// Each signed total multiplies by GOLMPSINAL (USOPROD 'M') or GOLSINAL, by GOLDEV, by
			// -1 for a negative SEQUENCIA, and finally by -1. For example, a value of 100 with
			// INDITENS 1, GOLSINAL -1, GOLDEV 1 and a positive sequence gives 100*1*-1*1*1*-1 =
			// 100. These expressions contain the exact "+ ITE.VLRSUBST" and "* VCA.INDITENS" text,
			// so the flag rewrites below also change them.
			campos.append(", SUM(((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST)) * VCA.INDITENS ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS SOMAVALOR");
			// MEDIAVALOR averages the item value times INDITENS without the sign factors used by
			// the sums.
			campos.append(", AVG(((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST)) * VCA.INDITENS ");
			campos.append(") AS MEDIAVALOR");
			campos.append(", SUM(PRO.PESOLIQ * ITE.QTDNEG ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS PESOLIQ");
			campos.append(", SUM(PRO.PESOBRUTO * ITE.QTDNEG ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS PESOBRUTO");
			campos.append(", SUM(ITE.QTDNEG ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS QTDNEG");
			campos.append(", TGFTOP.GOLSINAL AS ATUALESTOQUE");
			// A zero VLRMOEDA yields 0 instead of dividing by zero. With VLRMOEDA 5 and a signed
			// value of 100, the row adds 20.
			campos.append(", SUM(case when TGFCAB.VLRMOEDA = 0 then 0 else ((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") / TGFCAB.VLRMOEDA end) * -1 AS VLRTOTMOEDA");

			// The generated SQL is copied into a new NativeSql so that named parameters and the
			// filters can be added to it.
			StringBuffer strQueMParceiros = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString());

			NativeSql queMParceiros = new NativeSql(jdbc);
			queMParceiros.appendSql(strQueMParceiros.toString());
			queMParceiros.appendSql(" AND ITE.USOPROD <> :USOPROD");
			queMParceiros.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(queMParceiros, codVend);

			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						queMParceiros.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queMParceiros.getSqlBuf(), true);
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getMaioresParceiros(queMParceiros, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same pattern as getEstatisticas, using queMovto.sql and GerenciaHelper.getMovimentos.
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

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			NativeSql queMovto = new NativeSql(jdbc);
			queMovto.loadSql(getClass(), "queMovto.sql");
			queMovto.appendSql(" AND ITE.USOPROD <> :USOPROD");
			queMovto.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(queMovto, codVend);

			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						queMovto.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queMovto.getSqlBuf(), true);
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getMovimentos(queMovto, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same pattern as getEstatisticas, using queMensais.sql and
	 * GerenciaHelper.getNegociacoesMensais.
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

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			NativeSql queMensais = new NativeSql(jdbc);
			queMensais.loadSql(getClass(), "queMensais.sql");
			queMensais.appendSql(" AND ITE.USOPROD <> :USOPROD");
			queMensais.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(queMensais, codVend);

			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						queMensais.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queMensais.getSqlBuf(), true);
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getNegociacoesMensais(queMensais, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Like getMaioresParceiros, but the columns are per TGFTOP.GRUPO and partner type, with no
	 * quantity or average column. It also passes an extra FROM fragment to the
	 * RentabilidadeHelpper overload.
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

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
			rentabilidade.setUsarTGFVEN(true);

			StringBuffer campos = new StringBuffer();
			campos.append(", TGFTOP.GRUPO");
			campos.append(", TP.CODTIPPARC");
			campos.append(", TP.DESCRTIPPARC");

			campos.append(", SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS SOMAVALOR");
			campos.append(", SUM(PRO.PESOLIQ * ITE.QTDNEG ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS PESOLIQ");
			campos.append(", SUM(PRO.PESOBRUTO * ITE.QTDNEG ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") * -1 AS PESOBRUTO");
			campos.append(", TGFTOP.GOLSINAL AS ATUALESTOQUE");
			campos.append(", SUM(case when TGFCAB.VLRMOEDA = 0 then 0 else ((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS ");
			campos.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END");
			campos.append(") / TGFCAB.VLRMOEDA end) * -1 AS VLRTOTMOEDA");

			// Supplies the TP alias used by the TP.CODTIPPARC and TP.DESCRTIPPARC columns. It
			// starts with a comma because it joins an existing FROM list.
			StringBuffer from = new StringBuffer();
			from.append(", TGFTPP TP");

			StringBuffer strQuePerfil = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(),
					from.toString());

			NativeSql quePerfil = new NativeSql(jdbc);
			quePerfil.appendSql(strQuePerfil.toString());
			quePerfil.appendSql(" AND ITE.USOPROD <> :USOPROD");
			quePerfil.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(quePerfil, codVend);

			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						quePerfil.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						quePerfil.getSqlBuf(), true);
			}

			// Delegates to GerenciaHelper.getPerfilParceiros, which is named in the plural, unlike
			// this method.
			ctx.getBodyElement().addContent(GerenciaHelper.getPerfilParceiros(quePerfil, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same pattern as getEstatisticas, using queProd.sql and GerenciaHelper.getProdutos.
	 */
	public void getProdutos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codVend");
			String usoProd = XMLUtils.getAttributeAsBoolean(criterio, "exibCompFormula") ? "*" : "D";
			boolean somarST = XMLUtils.getAttributeAsBoolean(criterio, "somarST");
			boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean(criterio, "naoConsiderarOutros");

			NativeSql queProd = new NativeSql(jdbc);
			queProd.loadSql(getClass(), "queProd.sql");
			queProd.appendSql(" AND ITE.USOPROD <> :USOPROD");
			queProd.setNamedParameter("USOPROD", usoProd);
			GerenciaHelper.buildFiltroVendedor(queProd, codVend);

			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST",
						"+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
						queProd.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS",
						"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queProd.getSqlBuf(), true);
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getProdutos(queProd, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Called by the container before any business method, so context is set by the time
	 * atualizarUltNegociacao may need it.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
