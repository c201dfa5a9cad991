package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * This session bean exposes service methods that read parameters from the request XML and write
 * results into the response body. Each method opens a JapeSession, plus a JDBC session where
 * native SQL is used, and closes them in finally. Most failures go through
 * SPBeanUtils.throwExceptionRollingBack with the bean's context.
 */
public class CACSPBean implements SessionBean {
	private SessionContext context;

	public void atualizarEstoqueItens(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "NUNOTA");

			Connection conn = jdbc.getConnection();
			// The call is prepared once and reused for every qualifying item. Parameters 7 and 8
			// are outputs read after each execute.
			CallableStatement callable = conn.prepareCall(
					"{call Stp_Valida_Estoque40(?, ?, ?, ?, ?, ?, ?, ?)}");

			// SEQUENCIA > 0 restricts the search to this note's item rows.
			Collection itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota",
							"this.NUNOTA = ? AND this.SEQUENCIA > 0",
							new Object[] { nuNota }));

			boolean alterou = false;
			List<DynamicVO> itensToUpdate = new ArrayList<DynamicVO>();
			CentralItemNota centralItemNota = new CentralItemNota();
			for (Iterator ite = itens.iterator(); ite.hasNext();) {
				PersistentLocalEntity persistentItem = (PersistentLocalEntity) ite.next();
				DynamicVO itemVO = (DynamicVO)persistentItem.getValueObject();
				DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");

				// Only items whose stock is not yet flagged (ATUALESTOQUE 0) and whose USOPROD is
				// not "S" are checked.
				if ((itemVO.asInt("ATUALESTOQUE") == 0)
						&& !"S".equals(itemVO.asString("USOPROD"))) {

					// && binds tighter than ||. The procedure therefore runs either when the TOP's
					// ATUALEST is "B" and USOPROD does not occur in "M-D", or when ATUALESTMP is
					// -1 regardless of ATUALEST.
					if ((((("B".equals(topVO.asString("ATUALEST"))) && ("M-D"
							.indexOf(itemVO.asString("USOPROD")) == -1)) || (topVO
							.asInt("ATUALESTMP") == -1)))) {
						alterou = true;
						callable.setBigDecimal(1, itemVO.asBigDecimal("CODEMP"));
						callable.setBigDecimal(2,
								itemVO.asBigDecimal("CODLOCALORIG"));
						callable.setString(3, itemVO.asString("CONTROLE"));
						callable.setBigDecimal(4,
								itemVO.asBigDecimal("CODPROD"));
						// A blank STATUSLOTE is sent as "N".
						callable.setString(5, StringUtils.getEmptyAsNull(itemVO
								.asString("STATUSLOTE")) == null ? "N" : itemVO
								.asString("STATUSLOTE"));
						// SOESTOQUE comes from the current transaction and defaults to "N" when
						// absent.
						Object txProperty = JapeSession.getCurrentSession()
								.getTxProperty("SOESTOQUE");
						String soEstoque = txProperty == null ? "N" : (String)txProperty;
						callable.setString(6, soEstoque);

						// Saídas: quantidade disponível em estoque e situação da validação
						callable.registerOutParameter(7, Types.DOUBLE);
						callable.registerOutParameter(8, Types.VARCHAR);

						callable.execute();

						BigDecimal qtdEst = BigDecimalUtil
								.getValueOrZero(callable.getBigDecimal(7));
						String valEst = callable.getString(8);
						
						// Here the item is dropped from the note when the procedure returns "I" or
						// no positive available quantity. Otherwise ATUALESTOQUE is set to -1. If
						// availability is below QTDNEG, the quantity is cut to it. For example,
						// QTDNEG 10 with 4 available becomes 4.
						if ("I".equals(valEst) || qtdEst.doubleValue() <= 0.0) {
							persistentItem.remove();
						} else {
							itemVO.setProperty("ATUALESTOQUE", BigDecimal.ONE.negate());
							
							if (qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
								BigDecimal qtdNegAnterior = itemVO.asBigDecimalOrZero("QTDNEG");
								itemVO.setProperty("QTDNEG", qtdEst);

								// The previous QTDNEG is passed as a string so the recalculation
								// works from the old quantity to the new one. Only items whose
								// quantity was cut go to itensToUpdate.
								centralItemNota.recalcularValores("QTDNEG", qtdNegAnterior.toString(), itemVO, nuNota);
								itensToUpdate.add(itemVO);
							}
						}
					}
				}
			}

			// When quantities were cut, the items go through CACHelper. When items were only
			// removed or flagged, the note is simply retotalized and saved. Nothing happens if no
			// item reached the procedure.
			if (alterou) {
				if (!itensToUpdate.isEmpty()){
					CACHelper cacHelper = new CACHelper();
					cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensToUpdate);
				} else {
					ImpostosHelpper impostosHelper = new ImpostosHelpper();
					impostosHelper.totalizarNota(nuNota);
					impostosHelper.salvarNota();
				}
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void calcularICMSOutrosImpostosNota(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			BigDecimal numeroNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "numeroNota");
			// sequencia is optional, so it may be null here.
			BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(notaElement, "sequencia");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO cabecalhoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

			ImpostosHelpper impostosHelper = new ImpostosHelpper();

			if (isRecalcularICMS(cabecalhoNotaVO)) {
				impostosHelper.calculaICMSOutrosImpostosNota(numeroNota, sequencia);
			}

			impostosHelper.totalizarNota(numeroNota);
			impostosHelper.salvarNota();

			// The financials are rebuilt only when this parameter is on. The note is totalized and
			// saved first in every case.
			if (MGECoreParameter.getParameterAsBoolean("com.refazer.finan.apos.edicao.outros.imp.itens")) {
				CentralFinanceiro financeiro = new CentralFinanceiro();
				financeiro.inicializaNota(numeroNota);
				// These session properties are set before refazerFinanceiro so it rebuilds the
				// financials without recalculating other taxes again.
				JapeSessionContext.putProperty("calcular.outros.impostos",
						Boolean.FALSE.toString());
				JapeSessionContext.putProperty(
						"br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
				financeiro.refazerFinanceiro();
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private boolean isRecalcularICMS(DynamicVO cabecalhoNotaVO) {
		String calculoICMS = cabecalhoNotaVO.asString("TipoOperacao.CALCICMS");
		String statusNota = cabecalhoNotaVO.asString("STATUSNOTA");
		// && binds tighter than ||, so any CALCICMS other than "G" recalculates. With "G", it
		// recalculates only when STATUSNOTA is "L". For example, "G" with "L" gives true, and "G"
		// with "A" gives false.
		return !"G".equals(calculoICMS) || "L".equals(statusNota)
				&& !"A".equals(calculoICMS);
	}

	public void buscaProdutoPorReferencia(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element itemElement = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "item");
			String referencia = XMLUtils.getRequiredAttributeAsString(
					itemElement, "referencia");
			boolean buscaNoEstOuUnidAlt = XMLUtils.getAttributeAsBoolean(
					itemElement, "buscaNoEstOuUnidAlt");
			boolean useCodVolCompra = XMLUtils.getAttributeAsBoolean(
					itemElement, "useCodVolCompra");
			// codEmp is optional and may be null.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(itemElement,
					"codEmp");

			Map infoProduto = CamposCalculadosItemNota
					.buscaInfoProdutoPelaReferencia(referencia,
							buscaNoEstOuUnidAlt, useCodVolCompra, codEmp);

			Element respElem = new Element("item");

			XMLUtils.addContentElement(respElem, "CODPROD", infoProduto
					.get("CODPROD"));

			XMLUtils.addContentElement(respElem, "DESCRICAO", infoProduto
					.get("DESCRICAO"));

			// Missing CODLOCAL, CONTROLE and CODVOL are sent as empty elements. CODPROD and
			// DESCRICAO are passed as returned.
			XMLUtils.addContentElement(respElem, "CODLOCAL",
					infoProduto.get("CODLOCAL") == null ? "" : infoProduto
							.get("CODLOCAL"));

			XMLUtils.addContentElement(respElem, "CONTROLE", infoProduto
					.get("CONTROLE") == null ? "" : infoProduto.get("CONTROLE"));

			XMLUtils.addContentElement(respElem, "CODVOL",
					infoProduto.get("CODVOL") == null ? "" : infoProduto
							.get("CODVOL"));

			ctx.getBodyElement().addContent(respElem);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void buscaProdutoPorRefFornecedor(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element itemElement = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "item");
			String referencia = XMLUtils.getRequiredAttributeAsString(
					itemElement, "referencia");
			Map infoProduto = CamposCalculadosItemNota
					.buscaInfoProdutoPelaRefFornecedor(referencia);

			Element respElem = new Element("item");

			XMLUtils.addContentElement(respElem, "CODPROD", infoProduto
					.get("CODPROD"));

			XMLUtils.addContentElement(respElem, "DESCRICAO", infoProduto
					.get("DESCRICAO"));

			ctx.getBodyElement().addContent(respElem);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ligarPedidoNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "nuNota");
			String tipMov = XMLUtils.getRequiredAttributeAsString(params,
					"tipMov");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "codParc");
			String strTOPConsignacaoVenda = (String) MGECoreParameter
					.getParameter("tops.consignacao.venda");
			String strTOPConsignacaoCompra = (String) MGECoreParameter
					.getParameter("tops.consignacao.compra");
			String tipMovItePedidos = null;

			NativeSql sqlItePedidos = new NativeSql(jdbc);
			sqlItePedidos.loadSql(this.getClass(), "queItePedidos.sql");

			// This maps the note's TIPMOV to the TIPMOV of the orders it may be linked to. Any
			// other value returns without writing a response.
			if ("V".equals(tipMov)) {
				tipMovItePedidos = "P";
			} else if ("C".equals(tipMov)) {
				tipMovItePedidos = "O";
			} else if ("Q".equals(tipMov)) {
				tipMovItePedidos = "J";
			} else if ("D".equals(tipMov)) {
				tipMovItePedidos = "V";
				if (StringUtils.getEmptyAsNull(strTOPConsignacaoVenda) != null) {
					StringUtils.replaceString("/* TOP */", "AND C.CODTIPOPER IN (" + strTOPConsignacaoVenda + ")", sqlItePedidos.getSqlBuf(), false);
				} else {
					StringUtils.replaceString("/* ORDENA */", "DESC", sqlItePedidos.getSqlBuf(), false);
				}
			} else if ("E".equals(tipMov)) {
				tipMovItePedidos = "C";
				if (StringUtils.getEmptyAsNull(strTOPConsignacaoCompra) != null) {
					StringUtils.replaceString("/* TOP */", "AND C.CODTIPOPER IN (" + strTOPConsignacaoCompra + ")", sqlItePedidos.getSqlBuf(), false);
				} else {
					StringUtils.replaceString("/* ORDENA */", "DESC", sqlItePedidos.getSqlBuf(), false);
				}
			} else if ("L".equals(tipMov)) {
				tipMovItePedidos = "Q";
			} else {
				return;
			}

			sqlItePedidos.setNamedParameter("TIPMOV", tipMovItePedidos);
			sqlItePedidos.setNamedParameter("CODPARC", codParc);
			// sqlItePedidos is executed once per unlinked note line with new parameters.
			sqlItePedidos.setReuseStatements(true);

			NativeSql sqlIteNotas = new NativeSql(jdbc);
			sqlIteNotas.loadSql(this.getClass(), "queIteNotas.sql");
			sqlIteNotas.setNamedParameter("NUNOTA", nuNota);
			sqlIteNotas.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
			sqlIteNotas.setNamedParameter("TIPMOV", tipMovItePedidos);

			ResultSet rsNotas = sqlIteNotas.executeQuery();

			double diferencaQtd = 0;

			while (rsNotas.next()) {
				// Only note lines with quantity still unlinked are processed: QTDNEG minus SOMA.
				// For example, QTDNEG 10 and SOMA 4 leave 6. Order rows with QTD 5 and then 3 link
				// 5 and then 1.
				if (rsNotas.getDouble("QTDNEG") > rsNotas.getDouble("SOMA")) {
					diferencaQtd = rsNotas.getDouble("QTDNEG") - rsNotas.getDouble("SOMA");

					sqlItePedidos.setNamedParameter("CODEMP", rsNotas.getBigDecimal("CODEMP"));
					sqlItePedidos.setNamedParameter("CODPROD", rsNotas.getBigDecimal("CODPROD"));
					sqlItePedidos.setNamedParameter("LOCAL", rsNotas.getBigDecimal("CODLOCALORIG"));

					if (StringUtils.getEmptyAsNull(rsNotas.getString("CONTROLE")) == null) {
						// A blank CONTROLE is sent as a single space rather than empty.
						sqlItePedidos.setNamedParameter("CONTROLE", " ");
					} else {
						sqlItePedidos.setNamedParameter("CONTROLE", rsNotas.getString("CONTROLE"));
					}

					ResultSet rsItePedidos = sqlItePedidos.executeQuery();

					BigDecimal qtdAtendida = BigDecimal.ZERO;

					// Each order row consumes the remaining difference. The loop stops when it
					// reaches 0 or the rows run out, and one CompraVendavariosPedido row is
					// created per order row used.
					while (rsItePedidos.next() && diferencaQtd != 0) {
						if (diferencaQtd > rsItePedidos.getDouble("QTD")) {
							qtdAtendida = BigDecimalUtil
									.getValueOrZero(rsItePedidos
											.getBigDecimal("QTD"));
							diferencaQtd = diferencaQtd
									- qtdAtendida.doubleValue();
						} else {
							qtdAtendida = BigDecimal.valueOf(diferencaQtd);
							diferencaQtd = 0;
						}

						DynamicVO compraVendaVO = (DynamicVO) dwfEntityFacade
								.getDefaultValueObjectInstance("CompraVendavariosPedido");

						compraVendaVO.setProperty("NUNOTA", rsNotas
								.getBigDecimal("NUNOTA"));

						compraVendaVO.setProperty("SEQUENCIA", rsNotas
								.getBigDecimal("SEQUENCIA"));

						compraVendaVO.setProperty("NUNOTAORIG", rsItePedidos
								.getBigDecimal("NUNOTA"));

						compraVendaVO.setProperty("SEQUENCIAORIG", rsItePedidos
								.getBigDecimal("SEQUENCIA"));

						compraVendaVO.setProperty("QTDATENDIDA", qtdAtendida);

						compraVendaVO.setProperty("CUSATEND", null);
						compraVendaVO.setProperty("ORDEMPROD", null);
						compraVendaVO.setProperty("STATUSNOTA", rsNotas
								.getString("STATUSNOTA"));

						dwfEntityFacade.createEntity("CompraVendavariosPedido",
								(EntityVO) compraVendaVO);

					}
				}
			}

			// The query runs again after the inserts, so the messages reflect only what remains
			// unlinked.
			rsNotas = sqlIteNotas.executeQuery();
			Element mensagens = new Element("mensagens");

			while (rsNotas.next()) {

				if (rsNotas.getDouble("QTDNEG") == rsNotas.getDouble("SOMA")) {
					continue;
				}
				
				// At most 20 product messages are listed. A 21st child with "..." marks that more
				// exist.
				if (mensagens.getChildren().size() == 20) {
					Element msg = new Element("msg");
					msg.setText("...");
					mensagens.addContent(msg);
					break;
				}

				BigDecimal codProd = rsNotas.getBigDecimal("CODPROD");
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",	
						new Object[] { codProd });
				Element msg = new Element("msg");
				StringBuffer strMsg = new StringBuffer();
				strMsg.append("Produto: \"");
				strMsg.append(codProd);
				strMsg.append(" - ");
				strMsg.append(prodVO.asString("DESCRPROD"));
				strMsg.append("\" falta ligar ");
				strMsg.append(rsNotas.getDouble("QTDNEG")
						- rsNotas.getDouble("SOMA"));
				strMsg.append(" ");
				strMsg.append(prodVO.asString("CODVOL"));
				strMsg.append(".");
				msg.setText(strMsg.toString());
				mensagens.addContent(msg);
			}

			if (mensagens.getChildren().size() > 0) {
				ctx.getBodyElement().addContent(mensagens);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void getPedidosLigados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "queNotasPedidosLigados.sql");
			sql.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = sql.executeQuery();

			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {

				public boolean acceptColumn(String columnName) {
					return true;
				}

				public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
				}

				public Object formatColumn(Object value, String column) {
					// DTNEG is rendered as dd/MM/yyyy. A TIPMOV with a known TipoMovimento is
					// replaced by its description, while unknown codes pass through.
					if ("DTNEG".equals(column) && value != null) {
						return sdf.format(value);
					}
					if ("TIPMOV".equals(column) && value != null) {
						ComercialUtils.TipoMovimento tipMov = ComercialUtils
								.getTipoMovimento((String) value);
						return tipMov == null ? value : tipMov.getDescricao();
					}
					return value;
				}

				public String[] getSumColumns() {
					return null;
				}

			};

			Element notas = XMLUtils.buildXMLFromResultSet("notas", "nota", rs, rowBuilder);
			ctx.getBodyElement().addContent(notas);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
