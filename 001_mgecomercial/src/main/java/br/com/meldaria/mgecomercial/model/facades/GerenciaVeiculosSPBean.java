/*
 * Serves vehicle-management reports: each public method reads a required "filtros" element from
 * the service request and loads SQL templates stored next to this class. Private helpers splice
 * optional WHERE fragments into placeholder comments in those templates, the methods bind named
 * parameters, and the rows are appended to the response body as an "entities" element. The helpers
 * edit the SQL buffer, so they must run before executeQuery. Every public method opens a Jape
 * session and then a JDBC session, closes them in reverse in finally, and routes failures through
 * MGEModelException.throwMe. The two fuel methods derive kilometres driven from odometer readings
 * and handle a counter that rolled over.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GerenciaVeiculosSPBean implements SessionBean {
	private SessionContext context;

	/**
	 * Busca o custo combustível por produto, agrupado de acordo com os parâmetros passados:
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarPecasCombAgrupado(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so that the finally block can reach both handles even when
		// opening fails partway.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// "filtros" is the only required element; every filter below is read from inside it.
			Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");
			BigDecimal codVeiculo = XMLUtils.getContentChildAsBigDecimal(filtros, "CODVEICULO");
			Timestamp dtNegIni = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGINI");
			Timestamp dtNegFim = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGFIM");
			Element tops = filtros.getChild("tops");
			// The fuel methods read the tag DESCDOCORIGCONS, while the load-order methods read
			// DESCDOCORIG.
			boolean descDocOrig = XMLUtils.getContentChildAsBoolean(filtros, "DESCDOCORIGCONS");
			Collection<BigDecimal> listaTops = null;

			// When "tops" is absent, listaTops stays null and no operation-type filter is added.
			if (tops != null) {
				listaTops = XMLUtils.getChildrenContentAsBigDecimalCollection(filtros.getChild("tops"), "top");
			}

			NativeSql quePCRES = new NativeSql(jdbc);
			NativeSql quePECCOMB = new NativeSql(jdbc);

			// One flag selects the "Rav" variant for both queries together. They must stay paired,
			// because quePECCOMB runs once per product row returned by quePCRES.
			if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
				quePCRES.loadSql(GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_quePCRESRav.sql");
				quePECCOMB.loadSql(GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_quePECCOMBRav.sql");

			} else {
				quePCRES.loadSql(GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_quePCRES.sql");
				quePECCOMB.loadSql(GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_quePECCOMB.sql");
			}

			// The date and document-origin fragments go into each query's own buffer. Each query
			// also gets its own DTINI/DTFIM bindings.
			adicionarFiltroDTNEG(quePCRES, "CAB", dtNegIni, dtNegFim);
			adicionarFiltroDTNEG(quePECCOMB, "CAB", dtNegIni, dtNegFim);
			// Both the summary query and the per-product fuel query get the document-origin
			// filter here, without the load-order restriction.
			adcionarFiltroDOCORIG(quePCRES, descDocOrig, false);
			adcionarFiltroDOCORIG(quePECCOMB, descDocOrig, false);

			// The IN clause is built once and inserted into both templates, so the summary and the
			// per-product rows cover the same operation types.
			if (listaTops != null && !listaTops.isEmpty()) {
				String topsBuild = SQLUtils.buildINClauseByValues(" CAB.CODTIPOPER ", listaTops);
				StringUtils.replaceString("/* ${WHERE_TIPO_OPERACAO} */", String.format(" AND %s", topsBuild), quePCRES.getSqlBuf(), true);
				StringUtils.replaceString("/* ${WHERE_TIPO_OPERACAO} */", String.format(" AND %s", topsBuild), quePECCOMB.getSqlBuf(), true);
			}

			quePCRES.setNamedParameter("CODVEICULO", codVeiculo);
			quePECCOMB.setNamedParameter("CODVEICULO", codVeiculo);

			// Each summary row is one product, and each row drives one run of quePECCOMB with that
			// product's CODPROD.
			ResultSet rsQuePECRES = quePCRES.executeQuery();
			// Marked for statement reuse because the detail query runs once per summary row and
			// only CODPROD changes between runs.
			quePECCOMB.setReuseStatements(true);
			Element entities = new Element("entities");

			while (rsQuePECRES.next()) {
				Element entity = new Element("entity");
				// Counts the detail rows so that KMANT is emitted only from the first row, the
				// earliest reading in the query's row order.
				int indexRow = 0;
				BigDecimal codProd = rsQuePECRES.getBigDecimal("CODPROD");
				String descrProd = rsQuePECRES.getString("DESCRPROD");
				BigDecimal vlrTot = rsQuePECRES.getBigDecimal("VLRTOT");
				BigDecimal qtdTot = rsQuePECRES.getBigDecimal("QTDTOT");
				// The loop below overwrites this value with each detail row's reading. After the
				// loop it holds the last row's KMVEICULO, or this summary value if there were no
				// rows.
				BigDecimal kmVeiculo = rsQuePECRES.getBigDecimal("KMVEICULO");

				quePECCOMB.setNamedParameter("CODPROD", codProd);
				ResultSet rsQuePECCOMB = quePECCOMB.executeQuery();
				BigDecimal kmRodados = BigDecimal.ZERO;

				while (rsQuePECCOMB.next()) {
					if (indexRow == 0) {
						XMLUtils.addContentElement(entity, "KMANT", rsQuePECCOMB.getBigDecimal("KMANT"));
					}

					// Null readings count as zero, so a row with no odometer data contributes its
					// full other reading.
					BigDecimal kmRodadosNovo = BigDecimalUtil.getValueOrZero(rsQuePECCOMB.getBigDecimal("KMVEICULO")).subtract(BigDecimalUtil.getValueOrZero(rsQuePECCOMB.getBigDecimal("KMANT")));

					/** Trata a volta do hodômetro quando a leitura atual é menor que a anterior **/
					if (kmRodadosNovo.intValue() < 0) {
						// Rollover example: KMANT 99950 and KMVEICULO 30 give -99920. Its absolute
						// value has 5 digits, so 10^5 = 100000 is added, giving 80 km.
						kmRodadosNovo = BigDecimalUtil.truncate(Math.pow(10, String.valueOf(kmRodadosNovo.abs()).length()), 0).add(kmRodadosNovo);
					}
					kmVeiculo = BigDecimalUtil.getValueOrZero(rsQuePECCOMB.getBigDecimal("KMVEICULO"));
					// Sums kilometres across all documents of this product.
					kmRodados = kmRodados.add(kmRodadosNovo);
					indexRow += 1;
				}
				// Closed before the next product's execution reuses the statement.
				JdbcUtils.closeResultSet(rsQuePECCOMB);

				XMLUtils.addContentElement(entity, "KMVEICULO", kmVeiculo);
				// Reported as whole kilometres. The same truncated figure feeds MEDIAKM.
				XMLUtils.addContentElement(entity, "KMROD", BigDecimalUtil.truncate(kmRodados, 0));

				// Averages are emitted only for a positive quantity, which avoids dividing by
				// zero; otherwise MEDIAKM and CUSTOMEDIO are omitted. Example: 450 km over qtdTot
				// 60 gives MEDIAKM 7.500; vlrTot 300 over 60 gives CUSTOMEDIO 5.00.
				if (qtdTot != null && qtdTot.doubleValue() > 0) {
					XMLUtils.addContentElement(entity, "MEDIAKM", BigDecimalUtil.getRounded(BigDecimalUtil.divide(BigDecimalUtil.truncate(kmRodados, 0), qtdTot, 5), 3));
					XMLUtils.addContentElement(entity, "CUSTOMEDIO", BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrTot, qtdTot, 5), 2));
				}

				XMLUtils.addContentElement(entity, "CODPROD", codProd);
				XMLUtils.addContentElement(entity, "DESCRPROD", descrProd);
				XMLUtils.addContentElement(entity, "VLRTOT", vlrTot);
				XMLUtils.addContentElement(entity, "QTDTOT", qtdTot);

				entities.addContent(entity);
			}

			ctx.getBodyElement().addContent(entities);

		} catch (Exception e) {
			// Any failure, whether parsing the request or running SQL, goes through throwMe, and
			// the finally block still closes both sessions.
			MGEModelException.throwMe(e);
		} finally {
			// Closed in the reverse order of opening.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Busca o detalhe do consumo de combustível de um determinado produto:
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarDetalhesPecasComb(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");
			boolean descDocOrig = XMLUtils.getContentChildAsBoolean(filtros, "DESCDOCORIGCONS");
			BigDecimal codVeiculo = XMLUtils.getContentChildAsBigDecimal(filtros, "CODVEICULO");
			// Unlike the grouped search, the product code comes from the request rather than from
			// a summary row.
			BigDecimal codProduto = XMLUtils.getContentChildAsBigDecimal(filtros, "CODPROD");
			Timestamp dtNegIni = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGINI");
			Timestamp dtNegFim = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGFIM");
			Element tops = filtros.getChild("tops");
			Collection<BigDecimal> listaTops = null;

			if (tops != null) {
				listaTops = XMLUtils.getChildrenContentAsBigDecimalCollection(filtros.getChild("tops"), "top");
			}

			NativeSql quePECCOMB = new NativeSql(jdbc);

			// Uses the same flag and templates as the grouped search, so these document rows match
			// the grouped totals.
			if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
				quePECCOMB.loadSql(GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_quePECCOMBRav.sql");

			} else {
				quePECCOMB.loadSql(GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_quePECCOMB.sql");
			}

			adicionarFiltroDTNEG(quePECCOMB, "CAB", dtNegIni, dtNegFim);
			// As in the grouped search, this detail query gets the document-origin filter,
			// without the load-order restriction.
			adcionarFiltroDOCORIG(quePECCOMB, descDocOrig, false);

			if (listaTops != null && !listaTops.isEmpty()) {
				StringUtils.replaceString("/* ${WHERE_TIPO_OPERACAO} */", String.format(" AND %s", SQLUtils.buildINClauseByValues(" CAB.CODTIPOPER ", listaTops)), quePECCOMB.getSqlBuf(), true);
			}

			quePECCOMB.setNamedParameter("CODVEICULO", codVeiculo);
			quePECCOMB.setNamedParameter("CODPROD", codProduto);

			// One row per document. Each row is turned into one entity with its own kilometres and
			// averages.
			ResultSet rsQuePECCOMB = quePECCOMB.executeQuery();
			Element entities = new Element("entities");

			while (rsQuePECCOMB.next()) {
				Element entity = new Element("entity");

				BigDecimal numNota = rsQuePECCOMB.getBigDecimal("NUMNOTA");
				Timestamp dtNeg = rsQuePECCOMB.getTimestamp("DTNEG");
				BigDecimal codParc = rsQuePECCOMB.getBigDecimal("CODPARC");
				String nomeParc = rsQuePECCOMB.getString("NOMEPARC");
				BigDecimal vlrTot = rsQuePECCOMB.getBigDecimal("VLRTOT");
				BigDecimal qtdNeg = rsQuePECCOMB.getBigDecimal("QTDNEG");
				// Nulls become zero here, so KMVEICULO and KMANT are always emitted as numbers.
				BigDecimal kmVeiculo = BigDecimalUtil.getValueOrZero(rsQuePECCOMB.getBigDecimal("KMVEICULO"));
				BigDecimal kmAnt = BigDecimalUtil.getValueOrZero(rsQuePECCOMB.getBigDecimal("KMANT"));
				BigDecimal kmRodados = kmVeiculo.subtract(kmAnt);

				/** Trata a volta do hodômetro quando a leitura atual é menor que a anterior **/
				if (kmRodados.intValue() < 0) {
					// Same rollover rule as the grouped search: a negative difference of d digits
					// gets 10^d added.
					kmRodados = BigDecimalUtil.truncate(Math.pow(10, String.valueOf(kmRodados.abs()).length()), 0).add(kmRodados);
				}

				// Per document, and without truncating the kilometres first. Example: 400 km over
				// QTDNEG 50 gives CONSUMOKM 8.000; VLRTOT 250 over 50 gives CUSTOMEDIO 5.00.
				if (qtdNeg != null && qtdNeg.doubleValue() > 0) {
					BigDecimal consumoKm = BigDecimalUtil.getRounded(BigDecimalUtil.divide(kmRodados, qtdNeg, 5), 3);
					BigDecimal custoMedio = BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrTot, qtdNeg, 5), 2);
					XMLUtils.addContentElement(entity, "CONSUMOKM", consumoKm);
					XMLUtils.addContentElement(entity, "CUSTOMEDIO", custoMedio);
				}

				XMLUtils.addContentElement(entity, "NUMNOTA", numNota);
				// The date is sent as text in day/month/year form rather than as a timestamp.
				XMLUtils.addContentElement(entity, "DTNEG", TimeUtils.buildPrintableTimestamp(dtNeg.getTime(), "dd/MM/yyyy"));
				XMLUtils.addContentElement(entity, "CODPARC", codParc);
				XMLUtils.addContentElement(entity, "NOMEPARC", nomeParc);
				XMLUtils.addContentElement(entity, "VLRTOT", vlrTot);
				XMLUtils.addContentElement(entity, "QTDNEG", qtdNeg);
				XMLUtils.addContentElement(entity, "KMVEICULO", kmVeiculo);
				XMLUtils.addContentElement(entity, "KMANT", kmAnt);
				XMLUtils.addContentElement(entity, "KMROD", kmRodados);

				entities.addContent(entity);
			}

			ctx.getBodyElement().addContent(entities);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Busca os cabeçalhos das ordens de carga:
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarOrdemCarga(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");
			BigDecimal codVeiculo = XMLUtils.getContentChildAsBigDecimal(filtros, "CODVEICULO");
			Timestamp dtNegIni = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGINI");
			Timestamp dtNegFim = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGFIM");
			// Load-order searches read DESCDOCORIG, not the DESCDOCORIGCONS tag used by the fuel
			// methods.
			boolean descDocOrig = XMLUtils.getContentChildAsBoolean(filtros, "DESCDOCORIG");
			// This constructor loads the template at once, so the filters below can edit it right
			// away.
			NativeSql queOCRes = new NativeSql(jdbc, GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_queOCRes.sql");

			adicionarFiltroDTNEG(queOCRes, "CAB", dtNegIni, dtNegFim);
			// The two-argument overload also limits the excluded documents to the same load order.
			adcionarFiltroDOCORIG(queOCRes, descDocOrig);
			
			queOCRes.setNamedParameter("CODVEICULO", codVeiculo);
			
			ResultSet rsQueOCRes = queOCRes.executeQuery();

			// Each result row becomes an "entity" element.
			ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rsQueOCRes));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Busca os cabeçalhos e os lançamentos financeiros de uma determinada ordem de carga:
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarCabecalhoFinanceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");
			Timestamp dtNegIni = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGINI");
			Timestamp dtNegFim = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGFIM");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(filtros, "CODEMP");
			BigDecimal ordemCarga = XMLUtils.getContentChildAsBigDecimal(filtros, "ORDEMCARGA");
			boolean descDocOrig = XMLUtils.getContentChildAsBoolean(filtros, "DESCDOCORIG");
			NativeSql queOCCAB = new NativeSql(jdbc, GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_queOCCAB.sql");
			NativeSql queOCFin = new NativeSql(jdbc, GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_queOCFin.sql");
			
			adicionarFiltroDTNEG(queOCCAB, "CAB", dtNegIni, dtNegFim);
			// The financial query filters dates on the FIN alias, while the header query uses CAB.
			adicionarFiltroDTNEG(queOCFin, "FIN", dtNegIni, dtNegFim);
			adcionarFiltroDOCORIG(queOCCAB, descDocOrig);
			// The document-origin fragment refers to CAB.NUNOTA and CAB.ORDEMCARGA, so the
			// financial template must also expose the CAB alias wherever its placeholder sits.
			adcionarFiltroDOCORIG(queOCFin, descDocOrig);

			queOCCAB.setNamedParameter("CODEMP", codEmp);
			queOCCAB.setNamedParameter("ORDEMCARGA", ordemCarga);
			queOCFin.setNamedParameter("CODEMP", codEmp);
			queOCFin.setNamedParameter("ORDEMCARGA", ordemCarga);
			
			// Certification rules restrict only the header query; the financial entries are not
			// filtered by them.
			adicionarCertificacao(queOCCAB, "TGFCAB", "CAB");
			
			ResultSet rsQueOCCAB = queOCCAB.executeQuery();
			ResultSet rsQueOCFin = queOCFin.executeQuery();
			
			Element financeiro = new Element("financeiro");
			Element cabecalho = new Element("cabecalho");
			
			cabecalho.addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rsQueOCCAB));
			financeiro.addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rsQueOCFin));
			// The response carries "financeiro" first and "cabecalho" second, each wrapping its
			// own "entities" list.
			ctx.getBodyElement().addContent(financeiro);
			ctx.getBodyElement().addContent(cabecalho);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Busca as despesas de um determinado veículo em um período:
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarDespesas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");
			Timestamp dtNegIni = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGINI");
			Timestamp dtNegFim = XMLUtils.getContentChildAsTimeStamp(filtros, "DTNEGFIM");
			BigDecimal codVeiculo = XMLUtils.getContentChildAsBigDecimal(filtros, "CODVEICULO");
			NativeSql queDesp = new NativeSql(jdbc, GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_queDesp.sql");

			// With vehicle apportionment on, the Rav template is appended as a UNION. Both parts
			// then share the single CODVEICULO binding below.
			if (MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
				NativeSql queDespRav = new NativeSql(jdbc, GerenciaVeiculosSPBean.class, "sql/GerenciaVeiculosSPBean_queDespRav.sql");
				queDesp.appendSql(" UNION ");
				queDesp.appendSql(queDespRav.getSqlBuf().toString());
			}

			// Applied after the union is built, so the combined SQL text is what gets searched for
			// the date placeholder.
			adicionarFiltroDTNEG(queDesp, "FIN", dtNegIni, dtNegFim);

			queDesp.setNamedParameter("CODVEICULO", codVeiculo);

			ResultSet rsQueDesp = queDesp.executeQuery();
			// Keeps every column, adds no calculated or summed columns, and formats only the
			// nature and cost-centre codes.
			XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {
				public boolean acceptColumn(String columnName) {
					return true;
				}

				public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
				}

				public String[] getSumColumns() {
					return null;
				}

				public Object formatColumn(Object value, String column) {
					// The code is formatted with the hierarchical mask taken from configuration.
					// If building or applying the mask fails, the raw value is returned so the
					// report still loads. The value is cast to BigDecimal, so the column must be
					// numeric.
					if ("CODNAT".equals(column) && value != null) {
						try {
							return MGEUtils.applyMask(BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.natureza")), BigDecimalUtil.getValueOrZero((BigDecimal) value));
						} catch (Exception e) {
							return value;
						}
					} else if ("CODCENCUS".equals(column) && value != null) {
						try {
							return MGEUtils.applyMask(BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.centro.resultado")), BigDecimalUtil.getValueOrZero((BigDecimal) value));
						} catch (Exception e) {
							return value;
						}
					}
					return value;
				}
			};
			ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rsQueDesp, rowBuilder));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Filtro que descarta as notas que tenham originado outra nota (TGFVAR), restrito à mesma ordem de carga.
	 * @param query {@link NativeSql}
	 * @param desDocOrig {@link Boolean}
	 */
	private void adcionarFiltroDOCORIG(NativeSql query, boolean desDocOrig) {
		// The default overload keeps the load-order restriction on.
		adcionarFiltroDOCORIG(query, desDocOrig, true);
	}
	
	/**
	 * Filtro que descarta as notas que tenham originado outra nota (TGFVAR).
	 * @param query {@link NativeSql}
	 * @param desDocOrig {@link Boolean}
	 * @param usaFiltroOrdemCarga {@link Boolean}
	 */
	private void adcionarFiltroDOCORIG(NativeSql query, boolean desDocOrig, boolean usaFiltroOrdemCarga) {
		// When the flag is off, the placeholder stays a SQL comment and no exclusion is applied.
		if (desDocOrig) {
			StringBuffer where = new StringBuffer();
			
			where.append("AND NOT EXISTS ");
			where.append(" (SELECT 1 ");
			where.append("\tFROM TGFVAR VAR, TGFCAB CAB1 ");
			where.append("    WHERE VAR.NUNOTA = CAB1.NUNOTA ");
			where.append("\t  AND VAR.NUNOTAORIG = CAB.NUNOTA ");
			
			// Both branches close the subquery's parenthesis; only the load-order match differs.
			if (usaFiltroOrdemCarga) {
				where.append("    AND CAB1.ORDEMCARGA = CAB.ORDEMCARGA) ");
			} else {
				where.append(")");
			}
			
			StringUtils.replaceString("/* ${WHERE_DOCORIG} */", StringUtils.getNullAsEmpty(where).toString(), query.getSqlBuf(), true);
		}
	}

	/**
	 * Faz a montagem do filtro de data de negociação.
	 * @param query {@link NativeSql}
	 * @param alias {@link String}
	 * @param dtNegIni {@link Timestamp}
	 * @param dtNegFim {@link Timestamp}
	 */
	private void adicionarFiltroDTNEG(NativeSql query, String alias, Timestamp dtNegIni, Timestamp dtNegFim) {
		// With neither date given, the placeholder is left as a comment and no date parameters are
		// bound.
		if (dtNegIni != null || dtNegFim != null) {
			StringBuffer whereDtNeg = new StringBuffer();

			if (dtNegIni != null) {
				// Each bound is added together with its parameter, so the SQL text and bindings
				// stay consistent. Example: with only an end date and alias CAB, the fragment is "
				// AND CAB.DTNEG <= :DTFIM".
				whereDtNeg.append(String.format(" AND %s.DTNEG >= :DTINI", alias));
				query.setNamedParameter("DTINI", dtNegIni);
			}

			if (dtNegFim != null) {
				whereDtNeg.append(String.format(" AND %s.DTNEG <= :DTFIM", alias));
				query.setNamedParameter("DTFIM", dtNegFim);
			}

			StringUtils.replaceString("/* ${WHERE_DTNEG} */", StringUtils.getNullAsEmpty(whereDtNeg).toString(), query.getSqlBuf(), true);
		}
	}

	/**
	 * Adiciona o filtro de certificação.
	 * @param query {@link NativeSql}
	 * @param nomeTabela {@link String}
	 * @param alias {@link String}
	 */
	private void adicionarCertificacao(NativeSql query, String nomeTabela, String alias) throws Exception {
		// Runs only when there is an authenticated user, whose ID selects the rule set. A null
		// rule set leaves the query unchanged.
		if (AuthenticationInfo.getCurrentOrNull() != null) {
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(nomeTabela, alias, AuthenticationInfo.getCurrent().getUserID());
			
			if (filtro != null) {
				StringBuffer certificacao = new StringBuffer();

				certificacao.append(" AND ");
				certificacao.append(filtro.getWhere());

				// Unlike the other helpers, this call passes false as the last argument to
				// replaceString.
				StringUtils.replaceString("/* ${CERTIFICACAO} */", certificacao.toString(), query.getSqlBuf(), false);

				if (filtro.getParametros() != null) {
					// Parameters used by the rule set's WHERE text are added to the query next to
					// its named parameters.
					query.addParameter(filtro.getParametros());
				}
			}
		}
	}

	/**
	 * The lifecycle callbacks do nothing; the bean keeps no state across calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
