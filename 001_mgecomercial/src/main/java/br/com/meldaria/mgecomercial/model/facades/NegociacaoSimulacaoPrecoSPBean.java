/*
 * Answers price-negotiation simulation requests by reading a "criterio" element from the request
 * body, querying costs, taxes and price tables, and appending the results to the response body.
 * calcularValoresOriginais turns the values of the note item returned by queValores.sql into
 * percentages of the unit value, and adds the PIS/COFINS, fixed-cost and price-table figures from
 * the private helpers. calcularVlrOrigMetodoSimples returns stored cost values, profit margin and
 * a table price, and getCustoReposicao returns only the replacement cost. Each public method opens
 * its own Jape and JDBC sessions and closes them in a finally block, so the helpers must only be
 * called while those sessions are open.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class NegociacaoSimulacaoPrecoSPBean implements SessionBean {

	/**
	 * Shared by every division below: with 64 significant digits and HALF_UP rounding, a
	 * non-terminating quotient such as 1/3 is rounded instead of making BigDecimal.divide throw
	 * ArithmeticException.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

	private SessionContext context;
	
	/**
	 * Writes an "indices" element holding the sale price components as percentages, plus the raw
	 * unit value, debit rate, product margins and the table-zero price. Every percentage starts at
	 * zero and is replaced only when queValores.sql returns a row and the unit value is positive,
	 * so a product with no matching note yields zeros rather than an error.
	 */
	@SuppressWarnings("deprecation")
	public void calcularValoresOriginais(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// These two global flags decide whether the cost queries below filter by stock
			// location and by control; the same flags are read by the other service methods, so
			// all of them filter alike.
			boolean fUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
			boolean fUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
			int fCodObsGarantido = 0;

			Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

			// codProd and codEmp are required attributes; codLocal becomes zero when absent and
			// controle may be null until defaulted below.
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codEmp");
			boolean usaPisCofinsGV = "S".equals(XMLUtils.getAttributeAsString(criterio, "usaPisCofinsGV"));
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal"));
			String controle = XMLUtils.getAttributeAsString(criterio, "controle");
			
			// Computed before any note lookup because it depends only on the company and today's
			// date.
			BigDecimal percCustoFixo = getPercCustoFixo(codEmp, dtHoje, jdbc);

			// A single blank replaces a missing controle so the CONTROLE named parameter and the
			// obtemPreco3 call never receive null.
			if (controle == null) {
				controle = " ";
			}

			DynamicVO empresaFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

			// Obtendo tabela de preço
			StringBuffer where = new StringBuffer();
			
			where.append(" this.CODTAB = 0 AND");
			where.append(" this.DTVIGOR = (");
			where.append("					SELECT MAX(T2.DTVIGOR)");
			where.append("					FROM TGFTAB T2");
			where.append("					WHERE this.CODTAB = T2.CODTAB");
			where.append("					AND T2.DTVIGOR <= ? )");
			
			// Finds table code 0 at its latest DTVIGOR on or before today; the correlated subquery
			// restricts each table to that one vigour date.
			Collection<DynamicVO> tabsPreco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", where.toString(),new Object[]{dtHoje}));
			
			DynamicVO tabPreco = null;

			// Only the first row is used; when none exists tabPreco stays null and the vlrTabZero
			// element is left out of the response.
			if (!tabsPreco.isEmpty()) {
				tabPreco = (DynamicVO) tabsPreco.iterator().next();
			}

			// Stays zero if queValorUnitario.sql returns no row, which later skips every
			// percentage calculation.
			BigDecimal vlrUnit = BigDecimal.ZERO;
			NativeSql queValorUnitario = new NativeSql(jdbc);
			queValorUnitario.loadSql(this.getClass(), "queValorUnitario.sql");

			// When a flag is off, the clause is blanked out of the SQL text rather than given a
			// value, so the query runs without that filter and no named parameter is left unbound;
			// the same pattern repeats for queValores.sql below.
			if (fUsaLocalCusto) {
				queValorUnitario.setNamedParameter("CODLOCAL", codLocal);
			} else {
				StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", queValorUnitario.getSqlBuf(), true);
				StringUtils.replaceString("AND ITE2.CODLOCALORIG = :CODLOCAL", " ", queValorUnitario.getSqlBuf(), true);
			}
			if (fUsaControleCusto) {
				queValorUnitario.setNamedParameter("CONTROLE", controle);
			} else {
				StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", queValorUnitario.getSqlBuf(), true);
				StringUtils.replaceString("AND ITE2.CONTROLE = :CONTROLE", " ", queValorUnitario.getSqlBuf(), true);
			}

			queValorUnitario.setNamedParameter("CODPROD", codProd);
			queValorUnitario.setNamedParameter("CODEMP", codEmp);

			ResultSet rsQueValorUnitario = queValorUnitario.executeQuery();

			// Only the first row is read, so the row order in queValorUnitario.sql decides which
			// unit value is used.
			if (rsQueValorUnitario.next()) {
				vlrUnit = rsQueValorUnitario.getBigDecimal("VLRUNIT");
			}

			// Definindo as variáveis referentes aos percentuais (valores originais)
			BigDecimal curVlrIPI = BigDecimal.ZERO;
			BigDecimal curVlrICMS = BigDecimal.ZERO;
			BigDecimal curVlrDesc = BigDecimal.ZERO;
			BigDecimal curVlrFrete = BigDecimal.ZERO;
			BigDecimal curVlrSubst = BigDecimal.ZERO;
			BigDecimal curVlrCreIPI = BigDecimal.ZERO;
			BigDecimal curVlrOutros = BigDecimal.ZERO;
			BigDecimal curVlrTotalItens = BigDecimal.ZERO;
			BigDecimal curVlrPIS = BigDecimal.ZERO;
			BigDecimal curVlrCofins = BigDecimal.ZERO;
			BigDecimal perProporcional = BigDecimal.ZERO;
			boolean garantidoIntegral = false;

			ImpostosHelpper imp = new ImpostosHelpper();
			// The sale tax rate comes from ImpostosHelpper for the company and product and is
			// returned as is, independent of the note queried below.
			BigDecimal vlrDebito = imp.getVlrAliqVenda(codEmp, codProd);

			NativeSql queValores = new NativeSql(jdbc);
			queValores.loadSql(this.getClass(), "queValores.sql");

			if (fUsaLocalCusto) {
				queValores.setNamedParameter("CODLOCAL", codLocal);
			} else {
				StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", queValores.getSqlBuf(), true);
				StringUtils.replaceString("AND ITE2.CODLOCALORIG = :CODLOCAL", " ", queValores.getSqlBuf(), true);
			}
			if (fUsaControleCusto) {
				queValores.setNamedParameter("CONTROLE", controle);
			} else {
				StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", queValores.getSqlBuf(), true);
				StringUtils.replaceString("AND ITE2.CONTROLE = :CONTROLE", " ", queValores.getSqlBuf(), true);
			}

			queValores.setNamedParameter("CODPROD", codProd);
			queValores.setNamedParameter("CODEMP", codEmp);

			ResultSet rsQueValores = queValores.executeQuery();
			BigDecimal nuNota = BigDecimal.ZERO;
			BigDecimal sequencia = BigDecimal.ZERO;

			// nuNota and sequencia stay zero when no row is found and are still passed to the
			// PIS/COFINS helpers, whose queries then run with those zero keys.
			if (rsQueValores.next()) {
				nuNota = rsQueValores.getBigDecimal("NUNOTA");
				sequencia = rsQueValores.getBigDecimal("SEQUENCIA");
				// Guards the divisions by vlrUnit below; with a zero unit value every percentage
				// keeps its zero default.
				if (vlrUnit.floatValue() > 0.0F) {
					BigDecimal b100 = BigDecimalUtil.valueOf(100L);

					// TODO: Verificar se o faturamento está atualizando dados de VlrItens em VGFCAB
					curVlrTotalItens = buscaVlrTotalItens(rsQueValores.getBigDecimal("NUNOTA"), jdbc);

					// Freight of the whole note as a percentage of its item total: FRETENOTA 50
					// over a total of 1000 gives 0.05, times 100 gives 5.
					curVlrFrete = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("FRETENOTA"))
							.divide(curVlrTotalItens, mathContext)
							.multiply(b100, mathContext);

					curVlrOutros = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("OUTROS"))
							.divide(curVlrTotalItens, mathContext)
							.multiply(b100, mathContext);

					// IPI of the item as a percentage of the unit value: IPIITEM 10 with vlrUnit
					// 200 gives 1000 / 200 = 5.
					curVlrIPI = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("IPIITEM"))
							.multiply(b100, mathContext)
							.divide(vlrUnit, mathContext);

					// When TIPIPI is 1 the same IPI percentage is also returned negated as a
					// credit, so 5 becomes -5 in vlrCreIPI.
					if (rsQueValores.getInt("TIPIPI") == 1) {
						curVlrCreIPI = curVlrIPI.multiply(BigDecimalUtil.valueOf(-1L), mathContext);
					}
					// Verifica CST para pegar o ICMS.
					if (Arrays.asList(1, 4, 5).contains(rsQueValores.getInt("TIPICMS"))) {
						curVlrICMS = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("ICMSITEM"))
								.multiply(BigDecimalUtil.valueOf(-100L), mathContext)
								.divide(vlrUnit, mathContext);
					}

					// Substitution is measured against unit value plus IPI: SUBSTITEM 11, vlrUnit
					// 100 and IPIITEM 10 give 1100 / 110 = 10.
					curVlrSubst = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("SUBSTITEM"))
							.multiply(b100, mathContext)
							.divide(vlrUnit.add(BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("IPIITEM"))), mathContext);

					// Share of this item in the note total, used to spread note-level discount:
					// TOTALITEM 400 over 1000 gives 0.4, which is also returned as
					// perProporcional.
					perProporcional = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("TOTALITEM"))
							.divide(curVlrTotalItens, mathContext);

					// The item's share of the note discount is turned into a per-unit value:
					// DESCNOTA 100 times 0.4 divided by QTDNEG 4 gives 10.
					curVlrDesc = BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("DESCNOTA"))
							.multiply(perProporcional, mathContext)
							.divide(rsQueValores.getBigDecimal("QTDNEG"), mathContext);

					// Item discount and the reduction value are per-unit amounts added to the
					// spread note discount, e.g. 10 + 2 + 0 = 12.
					curVlrDesc = curVlrDesc.add(BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("DESCITEM")));
					curVlrDesc = curVlrDesc.add(BigDecimalUtil.getValueOrZero(rsQueValores.getBigDecimal("VLRREPRED")));

					// The total discount becomes a negative percentage of the unit value: 12 / 100
					// * 100 * -1 gives -12.
					curVlrDesc = curVlrDesc.divide(vlrUnit, mathContext)
							.multiply(b100, mathContext)
							.multiply(BigDecimalUtil.valueOf(-1L), mathContext);

					garantidoIntegral = (fCodObsGarantido > 0) && (fCodObsGarantido == rsQueValores.getInt("CODOBSPADRAO"));
				}
			}

			// Quanto utiliza parametros de PIS/COFINS para vendas dos produtos
			// Busca o percentual de PIS e COFINS do produto
			curVlrPIS = getPercPisCofinsVarEmpresa(nuNota, sequencia, empresaFinVO, dtHoje, jdbc, usaPisCofinsGV);

			// Quanto utiliza parametros de PIS/COFINS para a empresa.
			curVlrCofins = getPercPisCofinsEmpresa(nuNota, sequencia, empresaFinVO, jdbc);

			// All values are written as child elements of one "indices" element appended to the
			// response body, so the client reads them by element name.
			Element indices = new Element("indices");
			XMLUtils.addContentElement(indices, "vlrCofins", curVlrCofins);
			XMLUtils.addContentElement(indices, "vlrIPI", curVlrIPI);
			XMLUtils.addContentElement(indices, "vlrICMS", curVlrICMS);
			XMLUtils.addContentElement(indices, "vlrDesc", curVlrDesc);
			XMLUtils.addContentElement(indices, "vlrFrete", curVlrFrete);
			XMLUtils.addContentElement(indices, "vlrSubst", curVlrSubst);
			XMLUtils.addContentElement(indices, "vlrCreIPI", curVlrCreIPI);
			XMLUtils.addContentElement(indices, "vlrOutros", curVlrOutros);
			XMLUtils.addContentElement(indices, "vlrPIS", curVlrPIS);
			XMLUtils.addContentElement(indices, "vlrTotalItens", curVlrTotalItens);
			XMLUtils.addContentElement(indices, "vlrDebito", vlrDebito);
			XMLUtils.addContentElement(indices, "vlrUnit", vlrUnit);

			// Variaveis referentes aos campos da TGFPRO para o produto.
			XMLUtils.addContentElement(indices, "margLucro", produtoVO.asBigDecimal("MARGLUCRO"));
			XMLUtils.addContentElement(indices, "comVend", produtoVO.asBigDecimal("COMVEND"));

			XMLUtils.addContentElement(indices, "percCustoFixo", percCustoFixo);
			XMLUtils.addContentElement(indices, "perProporcional", perProporcional);
			XMLUtils.addContentElement(indices, "garantidoIntegral", String.valueOf(garantidoIntegral));

			// obtemPreco3 is given the NUTAB of the table-zero row along with the product,
			// location, today and controle.
			if (tabPreco != null) {
				XMLUtils.addContentElement(indices, "vlrTabZero",
						ComercialUtils.obtemPreco3(tabPreco.asBigDecimal("NUTAB"), codProd, codLocal, dtHoje, controle));
			}

			ctx.getBodyElement().addContent(indices);

		} catch (Exception e) {
			// Any failure, including the registered errors from buscaVlrTotalItens, is rethrown
			// through MGEModelException.throwMe.
			MGEModelException.throwMe(e);

		} finally {
			// The JDBC session is closed before the Jape session that was opened first, and both
			// closes run on success and failure.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the fixed-cost percentage from the "com.custo.fixo" parameter, or, when that
	 * parameter is zero, the sum of the three TGFCGM percentages for the company's latest DTREF on
	 * or before today.
	 */
	@SuppressWarnings("deprecation")
	private BigDecimal getPercCustoFixo(BigDecimal codEmp, Timestamp dtHoje, JdbcWrapper jdbc) throws Exception {
		BigDecimal percCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo");

		// The parameter is cast and compared directly, so it is expected to be a non-null
		// BigDecimal.
		if (percCustoFixo.compareTo(BigDecimal.ZERO) == 0) {
			NativeSql queCustoFixo = new NativeSql(jdbc);
			queCustoFixo.appendSql(
					"SELECT (nullValue (CGM.PERCCFSERVICO,0) + nullValue(CGM.PERCCFFAB,0) + nullValue(CGM.PERCCFOUTROS, 0)) CF FROM TGFCGM CGM ");
			queCustoFixo.appendSql(" WHERE CODEMP = :CODEMP ");
			queCustoFixo.appendSql(
					" AND CGM.DTREF = (SELECT MAX(C.DTREF) FROM TGFCGM C WHERE C.CODEMP = :CODEMP AND C.DTREF <= :DTHOJE) ");

			queCustoFixo.setNamedParameter("CODEMP", codEmp);
			queCustoFixo.setNamedParameter("DTHOJE", dtHoje);

			ResultSet rset = queCustoFixo.executeQuery();

			// The nullValue calls make missing parts count as zero: 2, 3 and null give 5. With no
			// TGFCGM row the zero parameter value is returned.
			if (rset.next()) {
				return rset.getBigDecimal("CF");
			}
		}

		return percCustoFixo;
	}

	/**
	 * Returns the latest stored general, variable and replacement cost for the product, its profit
	 * margin and its price in the requested table, as an "indices" element in the response body.
	 */
	public void calcularVlrOrigMetodoSimples(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			boolean fUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
			boolean fUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			BigDecimal codTab = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codTab");
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal"));
			// Unlike codProd and codTab, codEmp is optional here; when absent, no company filter
			// is added to the cost finder.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp");
			String controle = XMLUtils.getAttributeAsString(criterio, "controle");

			if (controle == null) {
				controle = " ";
			}
			// Obtendo o valor de margem de lucro
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			BigDecimal margemLucro = produtoVO.asBigDecimal("MARGLUCRO");

			// Obtendo os valores de custo.
			BigDecimal vlrCusGer = BigDecimal.ZERO;
			BigDecimal vlrCusVar = BigDecimal.ZERO;
			BigDecimal vlrCusRep = BigDecimal.ZERO;

			// Each optional filter appends its "?" and its value together, so params stays in the
			// same order as the placeholders.
			Collection<Object> params = new ArrayList<Object>();

			StringBuffer where = new StringBuffer();
			
			where.append(" this.CODPROD = ? AND");
			params.add(codProd);
			if (fUsaLocalCusto) {
				where.append(" this.CODLOCAL = ? AND");
				params.add(codLocal);
			}
			
			if (fUsaControleCusto) {
				where.append(" this.CONTROLE = ? AND");
				params.add(controle);
			}
			
			if (codEmp != null) {
				where.append(" this.CODEMP = ? AND");
				params.add(codEmp);
			}
			
			where.append(" this.DTATUAL  = ");
			where.append("			( 	SELECT MAX(CN.DTATUAL)");
			where.append("      		FROM TGFCUS CN");
			where.append("                  WHERE");
			where.append("                  	CN.CODPROD = this.CODPROD");
			where.append("						AND CN.CODLOCAL = this.CODLOCAL");
			where.append("      				AND CN.CONTROLE = this.CONTROLE");
			where.append("      				AND CN.CODEMP = this.CODEMP )");

			FinderWrapper finder = new FinderWrapper("Custo", where.toString(), params.toArray());
			// With the descending order the first row below is the most recent cost.
			finder.setOrderBy("this.DTATUAL DESC");

			Collection<DynamicVO> custos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// Without a cost row all three values stay zero rather than null.
			if (!custos.isEmpty()) {
				DynamicVO custoVO = (DynamicVO) custos.iterator().next();
				vlrCusGer = custoVO.asBigDecimal("CUSGER");
				vlrCusVar = custoVO.asBigDecimal("CUSVARIAVEL");
				vlrCusRep = custoVO.asBigDecimal("CUSREP");
			}
			// Obtendo o valor do preço.

			Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

			// queNuTab.sql maps the requested table code and today's date to a NUTAB; when it
			// returns no row, zero is passed on to obtemPreco2.
			NativeSql queNuTab = new NativeSql(jdbc);
			queNuTab.loadSql(this.getClass(), "queNuTab.sql");

			queNuTab.setNamedParameter("CODTAB", codTab);
			queNuTab.setNamedParameter("DTVIGOR", dtHoje);

			BigDecimal nuTab = BigDecimal.ZERO;
			ResultSet rsQueNuTab = queNuTab.executeQuery();
			if (rsQueNuTab.next()) {
				nuTab = rsQueNuTab.getBigDecimal(1);
			}

			// The price is read through obtemPreco2 with the resolved NUTAB, the product and
			// today.
			BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, codProd, dtHoje);

			Element indices = new Element("indices");
			XMLUtils.addContentElement(indices, "vlrCusGer", vlrCusGer);
			XMLUtils.addContentElement(indices, "vlrCusRep", vlrCusRep);
			XMLUtils.addContentElement(indices, "vlrCusVar", vlrCusVar);
			XMLUtils.addContentElement(indices, "margemLucro", margemLucro);
			XMLUtils.addContentElement(indices, "precoTab", precoTab);
			ctx.getBodyElement().addContent(indices);

		} catch (Exception e) {
			MGEModelException.throwMe(e);

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	
	 /**
	  * The EJB lifecycle callbacks are empty because the bean keeps no resources between calls;
	  * each service method opens and closes its own sessions.
	  */
	 public void ejbActivate() throws EJBException, RemoteException{}

	
	 public void ejbPassivate() throws EJBException, RemoteException{}

	
	 public void ejbRemove() throws EJBException, RemoteException{}

	/**
	 * Returns only the replacement cost "cusRep" from queUltCus.sql, filtered by location, control
	 * and company according to three global flags.
	 */
	@SuppressWarnings("deprecation")
	public void getCustoReposicao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			boolean fUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
			boolean fUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
			boolean fCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codEmp");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
			String controle = XMLUtils.getAttributeAsString(criterio, "controle");

			NativeSql queUltCus = new NativeSql(jdbc);
			// The SQL text is loaded from the resources of PrecoCustoHelper, not of this class.
			queUltCus.loadSql(PrecoCustoHelper.class, "queUltCus.sql");

			// Missing codLocal becomes zero and missing controle a single blank; when a flag is
			// off, both the outer CUS and inner CN clauses are blanked so the parameter is not
			// needed.
			if (fUsaLocalCusto) {
				queUltCus.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(codLocal));
			} else {
				StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
				StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
			}

			if (fUsaControleCusto) {
				queUltCus.setNamedParameter("CONTROLE", controle != null ? controle : " ");
			} else {
				StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
				StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
			}

			if (fCustoPorEmpresa) {
				queUltCus.setNamedParameter("CODEMP", codEmp);
			} else {
				StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
				StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
			}

			queUltCus.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(codProd));
			queUltCus.setNamedParameter("DT", new Timestamp(TimeUtils.getToday()));

			ResultSet rsQueUltCus = queUltCus.executeQuery();
			// Only the first row is read; with no row a registered COM_E00581 error is thrown,
			// which the catch below passes to MGEModelException.throwMe.
			if (rsQueUltCus.next()) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "cusRep", rsQueUltCus.getBigDecimal("CUSREP"));
			} else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00581",
						new IllegalStateException("Não foi encontrada nota de compra e nem custo de reposição para este produto!"));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	
	 /**
	  * The container calls this to hand over its session context, which is kept in the context
	  * field.
	  */
	 public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Reads VLRITENS from the note header and rejects both a missing header (COM_E00582) and a
	 * zero total (COM_E00583).
	 */
	@SuppressWarnings("deprecation")
	private BigDecimal buscaVlrTotalItens(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queTotalItens = new NativeSql(jdbc);
		queTotalItens.appendSql("SELECT VLRITENS FROM VGFCAB WHERE NUNOTA = :NUNOTA");
		queTotalItens.setNamedParameter("NUNOTA", nuNota);

		ResultSet rsQueTotalItens = queTotalItens.executeQuery();

		if (rsQueTotalItens.next()) {
			BigDecimal vlrTotal = rsQueTotalItens.getBigDecimal(1);

			// intValue drops the fraction, so any total whose integer part is zero, such as 0.5,
			// is rejected as well as exactly zero.
			if (vlrTotal.intValue() == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00583",
						new IllegalStateException("Total dos itens não pode ser Zero."));
			}

			return vlrTotal;
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00582",
					new IllegalStateException("Valor total dos itens não encontrado."));
		}

	}

	/**
	 * Returns the creditable PIS plus COFINS percentage, starting from the company defaults and
	 * replacing each with the note item's aliquot when a row exists.
	 */
	@SuppressWarnings("deprecation")
	private BigDecimal getPercPisCofinsEmpresa(BigDecimal nuNota, BigDecimal sequencia, DynamicVO empresaFinanceiroVO,
			JdbcWrapper jdbc) throws Exception {
		BigDecimal vlrPIS = empresaFinanceiroVO.asBigDecimalOrZero("PERCPIS");
		BigDecimal vlrCOFINS = empresaFinanceiroVO.asBigDecimalOrZero("PERCCOFINS");
		NativeSql queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.loadSql(this.getClass(), "queTGFDIN_NegociacaoSimulacaoPreco.sql");
		queTGFDIN.setNamedParameter("NUNOTA", nuNota);
		queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
		queTGFDIN.setNamedParameter("CODIMP", BigDecimalUtil.valueOf(6L));
		// A CREDPIS other than "N", including null, lets the item aliquot (tax code 6) replace the
		// default; "N" forces PIS to zero.
		if (!"N".equals(empresaFinanceiroVO.asString("CREDPIS"))) {
			ResultSet rsQueTGFDIN = queTGFDIN.executeQuery();
			if (rsQueTGFDIN.next()) {
				vlrPIS = BigDecimalUtil.getValueOrZero(rsQueTGFDIN.getBigDecimal("ALIQUOTA"));
			}
		} else {
			vlrPIS = BigDecimal.ZERO;
		}
		// The same query is reused with CODIMP switched to 7 to read the COFINS aliquot.
		queTGFDIN.setNamedParameter("CODIMP", BigDecimalUtil.valueOf(7L));
		if (!"N".equals( empresaFinanceiroVO.asString("CREDCOFINS"))) {
			ResultSet rsQueTGFDIN = queTGFDIN.executeQuery();
			if (rsQueTGFDIN.next()) {
				vlrCOFINS = BigDecimalUtil.getValueOrZero(rsQueTGFDIN.getBigDecimal("ALIQUOTA"));
			}
		} else {
			vlrCOFINS = BigDecimal.ZERO;
		}
		// Example: PIS 1.65 and COFINS 7.6 give 9.25; with both credit flags "N" the result is
		// zero.
		return vlrCOFINS.add(vlrPIS);
	}

	/**
	 * Returns the variable percentages added on top of the price: PIS and COFINS plus CSL, margin,
	 * variable cost and tax sharing from queTGFEMP_NegociacaoSimulacaoPreco.sql.
	 */
	@SuppressWarnings("deprecation")
	private BigDecimal getPercPisCofinsVarEmpresa(BigDecimal nuNota, BigDecimal sequencia,
			DynamicVO empresaFinanceiroVO, Timestamp dtHoje, JdbcWrapper jdbc, boolean usaPisCofinsGV)
			throws Exception {
		NativeSql queTGFDIN = null;
		ResultSet rsQueTGFDIN = null;
		BigDecimal vlrPIS = BigDecimal.ZERO;
		BigDecimal vlrCOFINS = BigDecimal.ZERO;

		// With usaPisCofinsGV set, PIS (code 6) and COFINS (code 7) come from the note item's
		// aliquots; each result set is closed before the next query and the statement is released
		// at the end.
		if (usaPisCofinsGV) {
			try {
				queTGFDIN = new NativeSql(jdbc);
				queTGFDIN.loadSql(this.getClass(), "queTGFDIN_NegociacaoSimulacaoPreco.sql");
				queTGFDIN.setNamedParameter("NUNOTA", nuNota);
				queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
				queTGFDIN.setNamedParameter("CODIMP", BigDecimalUtil.valueOf(6L));

				try {
					rsQueTGFDIN = queTGFDIN.executeQuery();
					if (rsQueTGFDIN.next()) {
						vlrPIS = BigDecimalUtil.getValueOrZero(rsQueTGFDIN.getBigDecimal("ALIQUOTA"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsQueTGFDIN);
				}

				queTGFDIN.setNamedParameter("CODIMP", BigDecimalUtil.valueOf(7L));

				try {
					rsQueTGFDIN = queTGFDIN.executeQuery();
					if (rsQueTGFDIN.next()) {
						vlrCOFINS = BigDecimalUtil.getValueOrZero(rsQueTGFDIN.getBigDecimal("ALIQUOTA"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsQueTGFDIN);
				}
			} finally {
				NativeSql.releaseResources(queTGFDIN);
			}
		}

		// Stays zero when the company query returns no row, even if PIS and COFINS were found
		// above.
		BigDecimal percPisCofins = BigDecimal.ZERO;

		NativeSql queTGFEMP = null;
		try {
			queTGFEMP = new NativeSql(jdbc);
			queTGFEMP.loadSql(this.getClass(), "queTGFEMP_NegociacaoSimulacaoPreco.sql");
			queTGFEMP.setNamedParameter("CODEMP", empresaFinanceiroVO.asBigDecimal("CODEMP"));
			queTGFEMP.setNamedParameter("DTREF", dtHoje);
			queTGFEMP.setNamedParameter("NUNOTA", nuNota);
			queTGFEMP.setNamedParameter("SEQUENCIA", sequencia);

			ResultSet rsQueTGFEMP = null;
			try {
				rsQueTGFEMP = queTGFEMP.executeQuery();
				if (rsQueTGFEMP.next()) {
					// Without usaPisCofinsGV, PIS and COFINS are taken from the company row
					// instead of the item aliquots.
					if (!usaPisCofinsGV) {
						vlrPIS = BigDecimalUtil.getValueOrZero(rsQueTGFEMP.getBigDecimal("PERCPIS"));
						vlrCOFINS = BigDecimalUtil.getValueOrZero(rsQueTGFEMP.getBigDecimal("PERCCOFINS"));
					}

					// Null columns count as zero: PIS 1.65, COFINS 7.6, CSL 1, margin 10, variable
					// cost 2 and sharing 0 give 22.25.
					percPisCofins = vlrCOFINS.add(vlrPIS)
							.add(BigDecimalUtil.getValueOrZero(rsQueTGFEMP.getBigDecimal("PERCCSL")))
							.add(BigDecimalUtil.getValueOrZero(rsQueTGFEMP.getBigDecimal("PERCMARGEM")))
							.add(BigDecimalUtil.getValueOrZero(rsQueTGFEMP.getBigDecimal("PERCCUSVAR")))
							.add(BigDecimalUtil.getValueOrZero(rsQueTGFEMP.getBigDecimal("PERCPARTILHASIMP")));
				}
			} finally {
				JdbcUtils.closeResultSet(rsQueTGFEMP);
			}
		} finally {
			NativeSql.releaseResources(queTGFEMP);
		}
		return percPisCofins;
	}
}
