/*
 * Handles global product serial numbers during goods conference on invoices, as EJB session-bean
 * service methods. Each public method reads its input from a "params" element of the request XML
 * (getSeriesConferidas reads "param") and writes results as attributes or child elements on the
 * response body. Each one opens a JapeSession and closes it in a finally block; getItensNota and
 * salvarConferenciaExclusaoCancelamento also open a JdbcWrapper session for native SQL. Methods
 * that change data pass failures to SPBeanUtils.throwExceptionRollingBack with the container
 * context; the others rethrow through MGEModelException.throwMe. User-facing validation results
 * are usually returned as a "msgErro" attribute instead of being thrown.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class NumeroSerieGlobalSPBean implements SessionBean {
	/**
	 * Set by the container in setSessionContext; read only by the methods that report failures
	 * through SPBeanUtils.throwExceptionRollingBack.
	 */
	private SessionContext context;

	/**
	 * Lists the note's items whose product has VALCBGLOBAL = 'S'. Each <item> carries a QTDCONF
	 * count of serials already handled for that item sequence. In normal mode it counts TGFSSE
	 * rows in status "S" for sale and sale-transfer notes, and in status "C" for every other note
	 * type. In exclusion/cancellation mode the count comes from
	 * getQtdSeriesConferidasParaExclusao.
	 */
	public void getItensNota(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session must be open before any NativeSql runs on this wrapper; it is
			// closed in the outer finally even if the query fails.
			jdbc.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
			boolean isExclusaoCancelamento = XMLUtils.getAttributeAsBoolean(params, "isExclusaoCancelamento");

			// Buscar TIPMOV, para tratar se é entrada ou saída.
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			String tipMov = notaVO.asString("TIPMOV");
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			Collection itensVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND Produto->VALCBGLOBAL = 'S'", new Object[] {
					nuNota }));
			// Example: a sale note gets "S", so only separated serials count; a purchase or return
			// note keeps "C", so only conferred serials count.
			String status = "C";
			if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO)) {
				status = "S";
			}

			Element itens = new Element("itens");
			// With no qualifying items the query is never built, and an empty <itens> element is
			// still attached to the response.
			if (!itensVO.isEmpty()) {
				NativeSql sqlNumSeries = null;
				try {
					sqlNumSeries = new NativeSql(jdbc);
					// One prepared statement is reused for every item, with fresh named parameters
					// bound on each pass of the loop.
					sqlNumSeries.setReuseStatements(true);
					sqlNumSeries.appendSql(" SELECT SUM(1) ");
					sqlNumSeries.appendSql(" FROM TGFSSE ");
					sqlNumSeries.appendSql(" WHERE NUNOTA = :NUNOTA");
					sqlNumSeries.appendSql("   AND SEQNOTA = :SEQNOTA ");
					sqlNumSeries.appendSql("   AND STATUS = :STATUS ");
					Iterator ite = itensVO.iterator();
					while (ite.hasNext()) {
						DynamicVO itemVO = (DynamicVO) ite.next();
						Element item = new Element("item");

						if (isExclusaoCancelamento) {
							item.setAttribute("QTDCONF", String.valueOf(getQtdSeriesConferidasParaExclusao(nuNota, itemVO.asBigDecimal("SEQUENCIA"), jdbc)));
						} else {
							sqlNumSeries.setNamedParameter("NUNOTA", nuNota);
							sqlNumSeries.setNamedParameter("SEQNOTA", itemVO.asBigDecimal("SEQUENCIA"));
							sqlNumSeries.setNamedParameter("STATUS", status);

							// SUM(1) returns a single row holding NULL when nothing matches, and
							// ResultSet.getInt turns SQL NULL into 0, so QTDCONF is "0" rather
							// than missing.
							ResultSet rs = sqlNumSeries.executeQuery();
							int qtdConferida = 0;
							if (rs.next()) {
								qtdConferida = rs.getInt(1);
							}
							// Closed on each pass because the next iteration executes the same
							// reused statement again.
							rs.close();
							item.setAttribute("QTDCONF", String.valueOf(qtdConferida));
						}
						item.setAttribute("CODPROD", itemVO.asBigDecimal("CODPROD").toString());
						item.setAttribute("DESCRPROD", itemVO.asString("Produto.DESCRPROD"));
						item.setAttribute("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString());
						item.setAttribute("SEQNOTA", itemVO.asBigDecimalOrZero("SEQUENCIA").toString());
						itens.addContent(item);
					}

				} finally {
					NativeSql.releaseResources(sqlNumSeries);
				}
			}

			ctx.getBodyElement().addContent(itens);
			// Only TIPMOV "V" counts as outgoing here. Every other movement type, including ones
			// the helper treats as sale transfers, reports "false".
			ctx.getBodyElement().setAttribute("isSaida", String.valueOf("V".equals(notaVO.asString("TIPMOV"))));
			ctx.getBodyElement().setAttribute("tipOper", notaVO.asBigDecimal("CODTIPOPER").toString());
			ctx.getBodyElement().setAttribute("statusNota", notaVO.asString("STATUSNOTA"));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Counts the note's TGFSSE rows whose serial also has a TGFCSE row for the same note with
	 * DHALTER no older than one day before now. If seqNota is null the count covers the whole
	 * note; otherwise it covers one item sequence. The result is 0 when nothing matches, because
	 * SUM over no rows is NULL.
	 */
	private int getQtdSeriesConferidasParaExclusao(BigDecimal nuNota, BigDecimal seqNota, JdbcWrapper jdbc) throws Exception {
		Calendar c = new GregorianCalendar();
		c.setTime(TimeUtils.getNow());
		// The cutoff is the current moment minus one calendar day, so only conferences recorded in
		// the last 24 hours or so are counted.
		c.add(Calendar.DAY_OF_MONTH, -1);
		int result = 0;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT SUM(1) ");
		sql.appendSql(" FROM TGFSSE SSE ");
		sql.appendSql(" WHERE SSE.NUNOTA = ? ");
		sql.appendSql("   AND SSE.SERIE IN (SELECT CAN.SERIE FROM TGFCSE CAN WHERE CAN.NUNOTA = SSE.NUNOTA AND CAN.DHALTER >= ? ) ");
		sql.addParameter(nuNota);
		sql.addParameter(new Timestamp(c.getTimeInMillis()));

		// The optional filter is appended after the first two placeholders, so its parameter is
		// added last to keep the positional order aligned.
		if (seqNota != null) {
			sql.appendSql(" AND SSE.SEQNOTA = ? ");
			sql.addParameter(seqNota);
		}

		ResultSet rs = sql.executeQuery();
		if (rs.next()) {
			result = rs.getInt(1);
		}
		return result;
	}

	/**
	 * Replaces one serial on an invoice item with the next suggested serial. The steps run in
	 * order: reject a damaged serial, remove it from the item, log a "Troca de Número" history
	 * entry with status "B", ask for one suggestion, optionally move one unit to an item at the
	 * new serial's location, then attach the new serial. The chosen serial is returned as
	 * "newSerie".
	 */
	public void trocarSerie(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String serie = XMLUtils.getAttributeAsString(params, "serie");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
			BigDecimal seqNota = XMLUtils.getAttributeAsBigDecimal(params, "seqNota");

			PersistentLocalEntity persistentItem = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, seqNota });
			DynamicVO itemVO = (DynamicVO) persistentItem.getValueObject();

			ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);

			// Valida se série está avariada, pois aí não deveria poder ser
			// alterada.
			validarSerieAvariada(serie);

			// Desativa histórico da série.
			JapeSessionContext.putProperty("br.com.meldaria.centralnotas.atualizar.historico.serie", Boolean.FALSE);
			// The property set just above stops removeSerie from recording its own history entry.
			// The explicit gerarHistorioSerie call that follows records this removal instead.
			serieHelper.removeSerie(serie, dwfEntityFacade);
			// Inclui histórico antes de buscar a próxima série.
			NumeroSerieGlobalHelper.gerarHistorioSerie(serie, itemVO.asBigDecimal("CODPROD"), null, null, "Troca de Número", "B");
			// Only one suggestion is requested, and its first key becomes the new serial. An empty
			// map makes next() throw, which reaches the rollback path below.
			Map<String, String> series = NumeroSerieGlobalHelper.getProximoSugestaoSerie(itemVO, 1, null);
			String nextSerie = series.entrySet().iterator().next().getKey();
			// verificar se é necessário abrir um nova linha no item da nota, para individualizar o local de origem.
			if (itemVO.asInt("CODLOCALORIG") != 0 && MGECoreParameter.getParameterAsBoolean("com.utiliza.local")) {
				BigDecimal codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(nextSerie, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CabecalhoNota.CODEMP"));
				if (itemVO.asInt("CODLOCALORIG") != codLocal.intValue()) {

					// Example: the item has QTDNEG 5 at location 10 and the next serial lives at
					// location 20. The item drops to 4 with values recalculated, and one unit goes
					// to a location-20 line for the same product. That line is either an existing
					// one incremented to its quantity plus one, or a new line created with
					// quantity 1. With QTDNEG 1 the item is just relocated instead.
					if (itemVO.asBigDecimal("QTDNEG").intValue() == 1) {
						itemVO.setProperty("CODLOCALORIG", codLocal);
					} else {
						itemVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").subtract(BigDecimal.ONE));

						CentralItemNota centralItemNotaInst = new CentralItemNota();
						centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));

						// Looks for an existing line of this note and product already at the
						// serial's location; SEQUENCIA > 0 restricts the search to positive
						// sequences.
						Collection itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.CODLOCALORIG = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0", new Object[] { nuNota, codLocal,
										itemVO.asBigDecimal("CODPROD") }));

						DynamicVO newItemNotaVO = null;
						if (itensNota.isEmpty()) {
							newItemNotaVO = NumeroSerieGlobalHelper.quebrarItemPorLocal(itemVO, codLocal, BigDecimal.ONE);
						} else {

							PersistentLocalEntity itemNovaEntity = (PersistentLocalEntity) itensNota.iterator().next();
							newItemNotaVO = (DynamicVO) itemNovaEntity.getValueObject();
							newItemNotaVO.setProperty("QTDNEG", newItemNotaVO.asBigDecimal("QTDNEG").add(BigDecimal.ONE));

							centralItemNotaInst.recalcularValores("QTDNEG", newItemNotaVO.asBigDecimal("QTDNEG").toString(), newItemNotaVO, newItemNotaVO.asBigDecimal("NUNOTA"));
							itemNovaEntity.setValueObject((EntityVO) newItemNotaVO);
						}
						// From here on the helper points at the line that received the unit, so
						// incluiSerie attaches the new serial there instead of on the original
						// item.
						serieHelper = new ControleSerieHelper(newItemNotaVO);
						ctx.getBodyElement().setAttribute("recarregarItens", "true");
					}
					// Persists the original item's change in both branches: either the new
					// CODLOCALORIG or the reduced and recalculated quantity.
					persistentItem.setValueObject((EntityVO) itemVO);
				}
			}
			serieHelper.incluiSerie(series, dwfEntityFacade);
			ctx.getBodyElement().setAttribute("newSerie", nextSerie);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Throws registered error COM_E00517 if any SerieProduto row with this serial is flagged
	 * AVARIADO = 'S', whatever note or product it belongs to.
	 */
	private void validarSerieAvariada(String serie) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection seriesAvariadas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SerieProduto", "this.SERIE = ? AND this.AVARIADO = 'S' ", new Object[] { serie }));
		if (!seriesAvariadas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00517", new Exception(String.format("Não é possível trocar a série %s pois ela está avariada.", serie)));
		}
	}

	/**
	 * Checks a serial before it is taken off a note and, if every check passes, writes a history
	 * entry returning it to status "A". The checks run in this order and the first failure wins:
	 * the serial must belong to the note, then to the product, then a purchase note needs status
	 * "C" and a sale note needs status "S". Failures are returned in "msgErro" and not thrown.
	 */
	public void removerSeries(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
			BigDecimal seqNota = XMLUtils.getAttributeAsBigDecimal(params, "seqNota");
			String serie = XMLUtils.getAttributeAsString(params, "serie");
			// A missing codProd becomes zero, so the product check fails unless the status row's
			// CODPROD is also 0.
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codProd");

			// Buscar TIPMOV, para tratar se é entrada ou saída.
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			String tipMov = notaVO.asString("TIPMOV");
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

			DynamicVO statusVO = null;
			String msgErro = null;
			try {
				statusVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("StatusSerie", new Object[] { serie });
				// Compared as int and long values, so BigDecimal scale differences between the
				// request and the stored row do not matter.
				if (statusVO.asInt("NUNOTA") != nuNota.intValue()) {
					msgErro = "Série não pertence a nota.";
				} else if (statusVO.asLong("CODPROD") != codProd.longValue()) {
					msgErro = String.format("Série não pertence ao produto \"%s\".", codProd);
				} else if (NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO) && !"C".equals(statusVO.asString("STATUS"))) {
					msgErro = "Série ainda não foi conferida.";
				} else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO) && !"S".equals(statusVO.asString("STATUS"))) {
					msgErro = "Série ainda não foi separada.";
				} else {
					// "A" is the state that getProdutoPorNumeroSerie accepts as awaiting
					// conference, so the serial can be scanned again afterwards.
					String status = "A";
					String ocorrencia = null;
					if (NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaCompraTransf(tipMov, topVO)) {
						ocorrencia = "Conferência de Entrada";
					} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompra(tipMov, topVO)) {
						ocorrencia = "Canc.Conf.Dev.de Compra";
					} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
						ocorrencia = "Canc.Conf.Dev.de Ent.Transf.";
					} else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO)) {
						ocorrencia = "Canc.Conf. de Separação";
					} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVenda(tipMov, topVO)) {
						ocorrencia = "Canc.Conf.Dev.de Venda";
					} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
						ocorrencia = "Canc.Conf.Dev.de Transf.";
					}
					NumeroSerieGlobalHelper.gerarHistorioSerie(serie, codProd, nuNota, seqNota, ocorrencia, status);
				}
			} catch (FinderException fe) {
				msgErro = "Série não foi cadastrada.";
			}
			if (msgErro != null) {
				ctx.getBodyElement().setAttribute("msgErro", msgErro);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records serials scanned during exclusion/cancellation conference, one row per serial keyed
	 * by SERIE. An existing row is updated with this note and the current time; otherwise a new
	 * row is created with SERIE and NUNOTA. The method then reports "isConferido" by comparing the
	 * recent-conference count against the note's total quantity.
	 */
	public void salvarConferenciaExclusaoCancelamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");

			// Every child of params is treated as an item, whatever its element name.
			for (Iterator ite = params.getChildren().iterator(); ite.hasNext();) {
				Element item = (Element) ite.next();
				String serie = XMLUtils.getAttributeAsString(item, "SERIE");
				try {
					PersistentLocalEntity persistentConf = dwfEntityFacade.findEntityByPrimaryKey("ConferenciaExclusaoCancel", new Object[] { serie });
					DynamicVO confExclusaoVO = (DynamicVO) persistentConf.getValueObject();
					confExclusaoVO.setProperty("NUNOTA", nuNota);
					confExclusaoVO.setProperty("DHALTER", TimeUtils.getNow());
					persistentConf.setValueObject((EntityVO) confExclusaoVO);
				} catch (FinderException fe) {
					// A new row gets only SERIE and NUNOTA set explicitly; DHALTER is left to the
					// entity's default value object.
					DynamicVO confExclusaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConferenciaExclusaoCancel");
					confExclusaoVO.setProperty("SERIE", serie);
					confExclusaoVO.setProperty("NUNOTA", nuNota);
					dwfEntityFacade.createEntity("ConferenciaExclusaoCancel", (EntityVO) confExclusaoVO);
				}
			}

			Collection itensSerie = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND Produto->VALCBGLOBAL = 'S'", new Object[] { nuNota }));
			int qtdNegNota = 0;
			for (Iterator ite = itensSerie.iterator(); ite.hasNext();) {
				DynamicVO itemNotaVO = (DynamicVO) ite.next();
				// asInt drops any fractional part of QTDNEG.
				qtdNegNota += itemNotaVO.asInt("QTDNEG");
			}
			// Example: items with QTDNEG 2 and 3 add up to 5. The result is true only when exactly
			// 5 serials are counted, so both too few and too many give false.
			boolean isConferido = (getQtdSeriesConferidasParaExclusao(nuNota, null, jdbc) == qtdNegNota);
			ctx.getBodyElement().setAttribute("isConferido", String.valueOf(isConferido));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records conference of each scanned serial on the note and reports whether the whole note is
	 * complete. For each item it picks the occurrence text and status ("S" for sale or sale
	 * transfer, "C" otherwise) and writes history. It then loads the SerieProduto row by note,
	 * sequence and serial; a missing row throws and takes the rollback path. If the product
	 * requires it, the manufacturer serial is validated and stored.
	 */
	public void salvarConferencia(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");

			// Buscar TIPMOV, para tratar se é entrada ou saída.
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			String tipMov = notaVO.asString("TIPMOV");

			for (Iterator ite = params.getChildren().iterator(); ite.hasNext();) {
				Element item = (Element) ite.next();
				String serie = XMLUtils.getAttributeAsString(item, "SERIE");
				String serieFab = XMLUtils.getAttributeAsString(item, "SERIEFAB");
				BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(item, "CODPROD");
				BigDecimal seqNota = XMLUtils.getAttributeAsBigDecimal(item, "SEQNOTA");

				String status = "C";
				String ocorrencia = null;
				// The return-type tests come before the sale test here, unlike the order used in
				// removerSeries.
				if (NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaCompraTransf(tipMov, topVO)) {
					ocorrencia = "Conferência de Entrada";
				} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompra(tipMov, topVO)) {
					ocorrencia = "Conferência Dev.de Compra";
				} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
					ocorrencia = "Confer. Dev.de Ent.Transf.";
				} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVenda(tipMov, topVO)) {
					ocorrencia = "Conferência Dev.de Venda";
				} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
					ocorrencia = "Conferência Dev.de Transf.";
				} else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO)) {
					ocorrencia = "Conferência de Separação";
					status = "S";
				}
				// History is written before the manufacturer-serial checks. A failure in those
				// checks still reaches the catch block that calls
				// SPBeanUtils.throwExceptionRollingBack.
				NumeroSerieGlobalHelper.gerarHistorioSerie(serie, codProd, nuNota, seqNota, ocorrencia, status);

				PersistentLocalEntity persistentSerie = dwfEntityFacade.findEntityByPrimaryKey("SerieProduto", new Object[] { nuNota, seqNota, serie });
				DynamicVO serieVO = (DynamicVO) persistentSerie.getValueObject();
				DynamicVO produtoVO = serieVO.asDymamicVO("Produto");

				// This looks up the note header again for every item, and it returns true only for
				// purchase notes.
				if (produtoExigeNumSerieFabricante(produtoVO, nuNota)) {
					if (StringUtils.getEmptyAsNull(serieFab) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00518",
								new Exception(String.format("Produto \"%s - %s\" exige que o número de série do fabricante seja informada para a série: %s.", produtoVO.asBigDecimal("CODPROD"),
										produtoVO.asString("DESCRPROD"), serie)));
					}

					// The series' own rows are left out, so saving the serial it already
					// stores passes.
					validarSerieFabRepetido(serieFab, serieVO);

					serieVO.setProperty("SERIEFAB", serieFab);
					persistentSerie.setValueObject((EntityVO) serieVO);
				}
			}

			// Completion uses status "S" for sale and sale-transfer notes and "C" for all others,
			// matching the status written in the loop.
			boolean isConferido = false;
			if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO)) {
				isConferido = NumeroSerieGlobalHelper.validaStatusSeriesNota("S", nuNota, true);
			} else {
				isConferido = NumeroSerieGlobalHelper.validaStatusSeriesNota("C", nuNota, true);
			}
			ctx.getBodyElement().setAttribute("isConferido", String.valueOf(isConferido));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates a scanned serial for the note and, if it is acceptable, returns its product as a
	 * <produto> element. An optional <notificacao> element carries the product's NOTIFCONF text.
	 * Every rejection goes into "msgErro". "exigeNumSerieFab" is also set when the client must ask
	 * for a manufacturer serial.
	 */
	public void getProdutoPorNumeroSerie(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String strNumSerie = XMLUtils.getAttributeAsString(params, "numSerie");
			String strNumSerieFab = XMLUtils.getAttributeAsString(params, "numSerieFab");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
			boolean isExclusaoCancelamento = XMLUtils.getAttributeAsBoolean(params, "isExclusaoCancelamento");

			String msgErro = null;
			try {
				DynamicVO statusVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("StatusSerie", new Object[] { strNumSerie });
				String status = statusVO.asString("STATUS");

				// In exclusion mode a serial already recorded for this note within the last day is
				// rejected. Otherwise each note type accepts only its own pair of statuses, and
				// the first matching note-type test decides.
				if (isExclusaoCancelamento) {
					DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					String tipMov = notaVO.asString("TIPMOV");
					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					Calendar c = new GregorianCalendar();
					c.setTime(TimeUtils.getNow());
					c.add(Calendar.DAY_OF_MONTH, -1);
					Collection conferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ConferenciaExclusaoCancel", "this.SERIE = ? AND this.NUNOTA = ? AND this.DHALTER >= ? ",
							new Object[] { strNumSerie, nuNota, new Timestamp(c.getTimeInMillis()) }));
					if (conferencias.size() > 0) {
						msgErro = "Série já está conferida.";
					} else if (NumeroSerieGlobalHelper.ehNotaEntrada(tipMov, topVO) && !"E".equals(status) && !"C".equals(status)) {
						msgErro = "Série não está Conferida ou em Estoque.";
					} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompraTransf(tipMov, topVO) && !"T".equals(status) && !"C".equals(status)) {
						msgErro = "Série não está Conferida ou em Trânsito.";
					} else if (NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO) && !"T".equals(status) && !"S".equals(status)) {
						msgErro = "Série não está Separado ou em Trânsito.";
					} else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompra(tipMov, topVO) && !"D".equals(status) && !"C".equals(status)) {
						msgErro = "Série não está Conferida ou Devolvida .";
					} else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO) && !"X".equals(status) && !"S".equals(status)) {
						msgErro = "Série não está Expedida ou Separada.";
					}
				} else if ("C".equals(statusVO.asString("STATUS"))) {
					msgErro = "Série já está \"Conferida\".";
				} else if ("S".equals(statusVO.asString("STATUS"))) {
					msgErro = "Série já está \"Separada\".";
				} else if (!"A".equals(statusVO.asString("STATUS"))) {
					msgErro = "Série não está \"Aguardando Conferência\".";
				}

				if (msgErro == null) {
					String where = "this.SERIE = ? AND this.NUNOTA = ?";
					Object[] parametros = { strNumSerie, nuNota };

					Collection seriesNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto", where, parametros));

					if (seriesNota.isEmpty()) {
						msgErro = "Série não percence a nota.";
					} else {

						// If the serial appears more than once on the note, the first row returned
						// is used.
						DynamicVO serieVO = (DynamicVO) seriesNota.iterator().next();
						DynamicVO produtoVO = serieVO.asDymamicVO("Produto");

						// A manufacturer serial already stored on the row overrides whatever the
						// request sent.
						if (StringUtils.getEmptyAsNull(serieVO.asString("SERIEFAB")) != null) {
							strNumSerieFab = serieVO.asString("SERIEFAB");
						} else if (StringUtils.getEmptyAsNull(strNumSerieFab) == null && produtoExigeNumSerieFabricante(produtoVO, nuNota)) {
							msgErro = "Produto exige número de série do fabricante.";
							ctx.getBodyElement().setAttribute("exigeNumSerieFab", "true");
						} else if (StringUtils.getEmptyAsNull(strNumSerieFab) != null) {
							// The case-insensitive match is limited to the same product. Any hit,
							// including a serial on another note, is reported as already linked.
							Collection series = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
									new FinderWrapper("SerieProduto", "ignorecase(this.SERIEFAB) = ignorecase(?) AND this.CODPROD = ?", new Object[] { strNumSerieFab,
											serieVO.asBigDecimal("CODPROD") }));

							if (!series.isEmpty()) {
								PersistentLocalEntity serieEntity = (PersistentLocalEntity) series.iterator().next();
								DynamicVO otherSerieVO = (DynamicVO) serieEntity.getValueObject();
								msgErro = String.format("Série de fabricante já vínculada ao número de série '%s'.", otherSerieVO.asString("SERIE"));
							}

						}
						if (msgErro == null) {
							Element produto = new Element("produto");
							produto.setAttribute("CODPROD", produtoVO.asBigDecimal("CODPROD").toString());
							produto.setAttribute("DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
							produto.setAttribute("REFERENCIA", StringUtils.getNullAsEmpty(produtoVO.asString("REFERENCIA")));
							produto.setAttribute("SERIE", strNumSerie);
							// A missing manufacturer serial is sent back as an empty string so the
							// attribute is always present.
							produto.setAttribute("SERIEFAB", strNumSerieFab == null ? "" : strNumSerieFab);
							produto.setAttribute("SEQNOTA", serieVO.asBigDecimalOrZero("SEQUENCIA").toString());
							produto.setAttribute("NUNOTA", serieVO.asBigDecimalOrZero("NUNOTA").toString());
							ctx.getBodyElement().addContent(produto);


							if (StringUtils.getEmptyAsNull(produtoVO.asString("NOTIFCONF")) != null) {
								Element notificacao = new Element("notificacao");
								notificacao.addContent(produtoVO.asString("NOTIFCONF").trim());
								ctx.getBodyElement().addContent(notificacao);
							}

						}

					}
				}
			} catch (FinderException fe) {
				msgErro = "Não encontrado produto cadastrado com está série.";
			}
			if (msgErro != null) {
				ctx.getBodyElement().setAttribute("msgErro", msgErro);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns every SerieProduto row of the note that has a TGFSSE row in status "S" or "C" for
	 * the same serial, note and item sequence. Product code, description and brand are included
	 * for each one.
	 */
	public void getSeriesConferidas(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// This method reads its input from a child named "param", not the "params" used by the
			// other methods.
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
			FinderWrapper finder = new FinderWrapper("SerieProduto",
					"EXISTS (SELECT 1 FROM TGFSSE SSE WHERE SSE.SERIE = this.SERIE AND SSE.NUNOTA = this.NUNOTA AND SSE.SEQNOTA = this.SEQUENCIA AND SSE.STATUS IN ('S','C')) AND this.NUNOTA = ?",
					new Object[] { nuNota });
			finder.setMaxResults(-1);

			Collection<DynamicVO> seriesEnttiy = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element series = new Element("series");
			for (DynamicVO serieVO : seriesEnttiy) {
				Element serie = new Element("serie");
				XMLUtils.addContentElement(serie, "CODPROD", serieVO.asBigDecimal("CODPROD"));
				XMLUtils.addContentElement(serie, "SERIE", serieVO.asString("SERIE"));
				XMLUtils.addContentElement(serie, "SERIEFAB", serieVO.asString("SERIEFAB"));
				XMLUtils.addContentElement(serie, "DESCRPROD", serieVO.asString("Produto.DESCRPROD"));
				XMLUtils.addContentElement(serie, "MARCA", serieVO.asString("Produto.MARCA"));
				series.addContent(serie);
			}
			ctx.getBodyElement().addContent(series);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void validarSerieFabRepetido(String strNumSerieFab, DynamicVO serieVO) throws Exception {
		// Verifica se está série de fabricante já não está vinculada a outra
		// número de série do mesmo produto.
		Collection series = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinder(new FinderWrapper("SerieProduto", "ignorecase(this.SERIEFAB) = ignorecase(?) AND this.CODPROD = ? AND this.SERIE <> ?", new Object[] { strNumSerieFab,
						serieVO.asBigDecimal("CODPROD"), serieVO.asString("SERIE") }));

		// Only the first conflicting row is named in the registered error COM_E00519.
		if (!series.isEmpty()) {
			PersistentLocalEntity serieEntity = (PersistentLocalEntity) series.iterator().next();
			DynamicVO otherSerieVO = (DynamicVO) serieEntity.getValueObject();

			throw (Exception) SKError.registry(TSLevel.ERROR,
					"COM_E00519",
					new Exception(String.format("A série de fabricante '%s' já está vincula ao número de série '%s' do produto %s.\nNão é possível víncular a mesma série do fabricante para mais de um número de série de mesmo produto.",
					strNumSerieFab, otherSerieVO.asString("SERIE"), serieVO.asBigDecimal("CODPROD"))));
		}
	}

	/**
	 * Returns true only when the product has USASERIEFAB set, the
	 * "com.produto.usa.nro.serie.fabricante" parameter is on, and the note is a purchase. The note
	 * header is loaded only after the first two conditions hold.
	 */
	private boolean produtoExigeNumSerieFabricante(DynamicVO produtoVO, BigDecimal nuNota) throws Exception {
		boolean result = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (produtoVO.asBoolean("USASERIEFAB") && MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante")) {
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			String tipMov = notaVO.asString("TIPMOV");
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

			if (NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Both attributes are required. A failure, including a serial whose latest state is not "E",
	 * goes through the rollback path.
	 */
	public void bloquearNumeroSerieGlobal(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String strNumSerie = XMLUtils.getRequiredAttributeAsString(params, "numSerie");
			String strOcorrencia = XMLUtils.getRequiredAttributeAsString(params, "ocorrencia");

			bloquearNumeroSerie(dwfEntityFacade, strNumSerie, strOcorrencia);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only numSerie is required; the unblock occurrence text is fixed.
	 */
	public void desbloquearNumeroSerieGlobal(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String strNumSerie = XMLUtils.getRequiredAttributeAsString(params, "numSerie");

			desbloquearNumeroSerie(dwfEntityFacade, strNumSerie);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void bloquearNumeroSerie(EntityFacade dwfEntityFacade, String numSerie, String ocorrencia) throws Exception {
		bloquearDesbloquearNumeroSerie(dwfEntityFacade, numSerie, ocorrencia, true);
	}

	private void desbloquearNumeroSerie(EntityFacade dwfEntityFacade, String numSerie) throws Exception {
		bloquearDesbloquearNumeroSerie(dwfEntityFacade, numSerie, null, false);
	}

	/**
	 * Finds the serial's newest history row, the one with the highest DHALTER in TGFHSE, but only
	 * if it has the status this action expects: "E" to block, "B" to unblock. It then logs a new
	 * entry that copies product, note and sequence from that row. Example: the newest row has "E",
	 * so blocking writes status "B" with the given occurrence or "Bloqueio". Unblocking expects
	 * "B" and writes "E" with "Desbloqueio".
	 */
	private void bloquearDesbloquearNumeroSerie(EntityFacade dwfEntityFacade, String numSerie, String ocorrencia, boolean bloquear) throws Exception {
		Collection<DynamicVO> serieGlobal = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoSerie",
				"this.DHALTER = (SELECT MAX(DHALTER) FROM TGFHSE WHERE SERIE = ?) AND this.SERIE = ? AND this.STATUS = ?", new Object[] { numSerie, numSerie, bloquear ? "E" : "B" }));

		if (serieGlobal.isEmpty()) {
			if (bloquear) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00521", new Exception("Número de série global não será bloqueado, o status atual não é:\"Em Estoque\"!"));
			}
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00520", new Exception("Número de série global não será desbloqueado, o status atual não é:\"Bloqueado\"!"));
		}
		// If several rows share the newest DHALTER with the expected status, the first one
		// returned supplies the copied fields.
		DynamicVO serieGlobalVO = serieGlobal.iterator().next();
		String status = null;
		if (bloquear) {
			status = "B";
			if (ocorrencia == null) {
				ocorrencia = "Bloqueio";
			}
		} else {
			status = "E";
			ocorrencia = "Desbloqueio";
		}
		NumeroSerieGlobalHelper.gerarHistorioSerie(serieGlobalVO.asString("SERIE"), serieGlobalVO.asBigDecimal("CODPROD"), serieGlobalVO.asBigDecimal("NUNOTA"),
				serieGlobalVO.asBigDecimal("SEQNOTA"), ocorrencia, status);
	}

	/**
	 * The bean keeps no per-call resources, because each service method closes its own sessions,
	 * so the lifecycle callbacks have nothing to release.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Changes the manufacturer serial on every SerieProduto row that exactly matches the current
	 * manufacturer serial, the serial and the product. If no row matches, nothing changes and no
	 * error is raised.
	 */
	public void trocarNumeroSerieFabricante(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String numSerieFab = XMLUtils.getAttributeAsString(params, "numSerieFab");
			String novaSerieFab = XMLUtils.getAttributeAsString(params, "novaSerieFab");
			String numSerie = XMLUtils.getAttributeAsString(params, "numSerie");
			String codProd = XMLUtils.getAttributeAsString(params, "codProd");

			Collection<PersistentLocalEntity> series = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SerieProduto",
					"this.SERIEFAB = ? AND this.SERIE = ? AND this.CODPROD = ?", new Object[] { numSerieFab, numSerie, codProd }));

			for (PersistentLocalEntity serieProdutoEntity : series) {
				DynamicVO serieProdutoVO = (DynamicVO) serieProdutoEntity.getValueObject();
				serieProdutoVO.setProperty("SERIEFAB", novaSerieFab);
				serieProdutoEntity.setValueObject((EntityVO) serieProdutoVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
