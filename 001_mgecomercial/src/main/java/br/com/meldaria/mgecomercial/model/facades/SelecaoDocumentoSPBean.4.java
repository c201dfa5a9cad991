package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.custommodule.CustomCallBackUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.MutualExclusion;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {

	public void faturar(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		MutualExclusion.Handle hndME = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.ignoreAllFinderListeners();
			JapeSessionContext.putProperty("usuario_logado", (((AuthenticationInfo) serviceCtx.getAutentication()).getUserID()));
			
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			CACHelper.setupTxProperties(serviceCtx);
			
			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			Element notasComMoedaElem = XMLUtils.getRequiredChild(notasElem, "notasComMoeda");
			
			BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(notasElem, "codTipOper");
			String serie = XMLUtils.getAttributeAsString(notasElem, "serie");
			String serieSeparacao = XMLUtils.getAttributeAsString(notasElem, "serieSeparacao");
			Timestamp dtFaturamento = XMLUtils.getAttributeAsTimestamp(notasElem, "dtFaturamento");
			Timestamp dtEntradaSaida = XMLUtils.getAttributeAsTimestamp(notasElem, "dtSaida");
			boolean dataValidada = XMLUtils.getAttributeAsBoolean(notasElem, "dataValidada");
			BigDecimal conta1 = XMLUtils.getAttributeAsBigDecimal(notasElem, "conta1");
			BigDecimal conta2 = XMLUtils.getAttributeAsBigDecimal(notasElem, "conta2");
			BigDecimal codParcDest = XMLUtils.getAttributeAsBigDecimal(notasElem, "CODPARCDEST");
			BigDecimal codLocalDestino = XMLUtils.getAttributeAsBigDecimal(notasElem, "codLocalDestino");
			Timestamp hrEntradaSaida = null;
			boolean ehWizardFaturamento = XMLUtils.getAttributeAsBoolean(notasElem, "ehWizardFaturamento");
			boolean nfeDevolucaoViaRecusa = XMLUtils.getAttributeAsBoolean(notasElem, "nfeDevolucaoViaRecusa");
			boolean isFaturamentoDanfeSeguranca = XMLUtils.getAttributeAsBoolean(notasElem, "isFaturamentoDanfeSeguranca");

			String dtFixaVenc = XMLUtils.getAttributeAsString(notasElem, "dtFixaVenc");
			if (dtFixaVenc != null) {
				JapeSession.putProperty("br.com.meldaria.mgefin.fixa.vencimento", dtFixaVenc);
			}

			JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web",
					XMLUtils.getAttributeAsBoolean(notasElem, "ehPedidoWeb"));
	
			// Billing waits here until it holds both the billing lock and the ICMS-update lock, so
			// only one billing or ICMS update runs at a time. The handle is released in the
			// finally block even when the request fails before this line, because it is still null
			// then.
			hndME = MutualExclusion.registryAndWait("mutual.exclusion.faturamento", "mutual.exclusion.atualizacao.icms");
			
			if (dtEntradaSaida != null) {
				hrEntradaSaida = XMLUtils.getAttributeAsTimestamp(notasElem,"hrSaida");
				if (hrEntradaSaida != null) {
					Calendar horas = new GregorianCalendar();
					horas.setTime(hrEntradaSaida);
					Calendar cal = new GregorianCalendar();
					// The date comes from dtSaida and the time from hrSaida. Only the hour and
					// minute are copied onto the cleared date, so seconds and milliseconds end up
					// zero. For example, date 2020-03-05 with time 14:37:59 gives 2020-03-05
					// 14:37:00. When hrSaida is absent, the entry/exit time is sent as null.
					cal.setTimeInMillis(TimeUtils.clearTime(dtEntradaSaida.getTime()));
					cal.set(Calendar.HOUR_OF_DAY, horas.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, horas.get(Calendar.MINUTE));
					hrEntradaSaida = new Timestamp(cal.getTimeInMillis());
				}
			}
			
			boolean umaNotaParaCada = XMLUtils.getAttributeAsBoolean(notasElem, "umaNotaParaCada");
			String tipoFaturamento = XMLUtils.getAttributeAsString(notasElem, "tipoFaturamento");			
			boolean faturarTodosItens = true;
			// If the attribute is absent, all items are billed. Reading the boolean only when the
			// attribute is present keeps a missing attribute from turning into false.
			if(XMLUtils.getAttributeAsString(notasElem, "faturarTodosItens") != null) {
				faturarTodosItens = XMLUtils.getAttributeAsBoolean(notasElem, "faturarTodosItens");
			}			
			
			List<?> notasElemList = notasElem.getChildren("nota");
			List<?> moedasElemList = notasComMoedaElem.getChildren("nota");
			
			BigDecimal valorMoeda = BigDecimal.ZERO;
			// The currency value is read only when at least one note carries a currency. Every
			// listed note is mapped to that same single value, and a repeated nunota keeps one
			// entry.
			if(!moedasElemList.isEmpty()) {
				valorMoeda = XMLUtils.getAttributeAsBigDecimal(notasComMoedaElem, "valorMoeda");
			}
			
			Collection<BigDecimal> notasSelecao = new ArrayList<>();
			Map<BigDecimal, BigDecimal> notaMoedaMap = new HashMap<>();
			Iterator<?> ite = moedasElemList.iterator();
			while (ite.hasNext()) {
				Element moeda = (Element) ite.next();
				notaMoedaMap.put(XMLUtils.getAttributeAsBigDecimal(moeda, "nunota"), valorMoeda);
			}			
			
			Map<String, BigDecimal> itensEditados = new HashMap<>();
			Iterator<?> ite1 = notasElemList.iterator();
			
			while (ite1.hasNext()) {
				Element notaElement = (Element) ite1.next();
				BigDecimal nuNota = null;
				
				// The request has two shapes. When all items are billed, the note number is the
				// element's text. Otherwise it is the NUNOTA attribute, and each item's billed
				// quantity is keyed as "note-item". For example, note 120 with item 3 gives
				// "120-3".
				if (faturarTodosItens) {
					nuNota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
					notasSelecao.add(nuNota);
				} else {
					nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "NUNOTA");
					notasSelecao.add(nuNota);
					Element itensElement = XMLUtils.getRequiredChild(notaElement, "itens");
					List<Element> listaItens = itensElement.getChildren("item");
					
					for (Element element : listaItens) {
						itensEditados.put(nuNota + "-" + XMLUtils.getContentAsBigDecimal(element),
								XMLUtils.getAttributeAsBigDecimal(element, "QTDFAT"));
					} 
				}
			}
			
			// Custom modules get the selection before any configuration is built, so changes they
			// make to these collections reach the billing call.
			CustomCallBackUtils.fire("portal.processarFaturamento.before", new Object[] { "notasSelecao",notasSelecao, "itensEditados", itensEditados });

			boolean paramFatEstPendConf = (Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");
			
			CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
			cfg.setCodParcDestino(codParcDest);
			cfg.setTipoFaturamento(tipoFaturamento);
			cfg.setCodTipOper(codTipOper);
			cfg.setCodLocalDestino(codLocalDestino);
			cfg.setUsaTopDestino(true);
			// If no billing date is sent, the current time is used.
			cfg.setDtFaturamento(dtFaturamento == null ? new Timestamp(System.currentTimeMillis()) : dtFaturamento);
			cfg.setUmaNotaPorPedido(umaNotaParaCada);
			cfg.setSerie(serie);
			cfg.setSerieSeparacao(serieSeparacao);
			cfg.setDtEntSai(dtEntradaSaida);
			cfg.setHrEntSai(hrEntradaSaida);
			cfg.setFaturamentoNormal("FaturamentoNormal".equals(tipoFaturamento));
			// A note is confirmed for direct or stock billing. Stock billing that leaves items
			// pending confirms only when the system parameter is enabled.
			cfg.setConfirmarNota(("FaturamentoDireto".equals(tipoFaturamento)) || ("FaturamentoEstoque".equals(tipoFaturamento)) 
					|| ((paramFatEstPendConf) && ("FaturamentoEstoqueDeixandoPendente".equals(tipoFaturamento))));
			cfg.setFaturaEmEstoque(("FaturamentoEstoque".equals(tipoFaturamento)) || ("FaturamentoEstoqueDeixandoPendente".equals(tipoFaturamento)));
			cfg.setDeixarItemPendente("FaturamentoEstoqueDeixandoPendente".equals(tipoFaturamento));
			// The flag is inverted: a date the client already validated is not validated again.
			cfg.setValidarData(!dataValidada);
			cfg.setEhWizardFaturamento(ehWizardFaturamento);
			cfg.setNfeDevolucaoViaRecusa(nfeDevolucaoViaRecusa);
			cfg.setFatDanfeSeguranca(isFaturamentoDanfeSeguranca);

			// Both accounts must be sent; if only one is given, neither is set.
			if ((conta1 != null) && (conta2 != null)) {
				cfg.setConta1(conta1);
				cfg.setConta2(conta2);
			}

			// Per-item quantities apply only in partial billing mode. Otherwise the whole note is
			// billed.
			if (!faturarTodosItens) {
				cfg.setQtdItensFaturamento(itensEditados);
			}

	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The payment-form simulation is checked only when exactly one note is billed and the
			// parameter is on. It looks for simulations matching that note and its current sale
			// type.
			boolean paramUsaSimFormasPgto = notasSelecao.size() == 1 && (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
			
			if (paramUsaSimFormasPgto) {
				BigDecimal nuNota = notasSelecao.iterator().next();
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
				Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] {nuNota, cabVO.asBigDecimal("CODTIPVENDA")}));
				cfg.setSincronizarSimulacaoFormaPagamento(!simulacoes.isEmpty());
			} 

			FaturamentoHelper.faturar(serviceCtx, hnd, cfg, notasSelecao, notaMoedaMap);
		} catch (Exception e) {
				MGEModelException.throwMe(e); 
		} finally {
				MutualExclusion.close(hndME);
				JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
				JapeSession.close(hnd);
		}
	}

	public void faturarLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numLote = JsonUtils.getBigDecimalOrZero(requestBody, "numLote");
			Collection<BigDecimal> documentos = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "documentos");
			JsonObject resumoFaturamento = new JsonObject();
			
			// A zero or missing lot number only produces a message in the response. Nothing is
			// queued and no exception is thrown.
			if (BigDecimal.ZERO.compareTo(numLote) == 0) {
				resumoFaturamento.addProperty("msg", "Informe o número do lote.");
			} else {
				boolean incluiu = FaturamentoGrandesVolumes.incluirFilaFaturamento(numLote, documentos);
				resumoFaturamento.addProperty("numLote", numLote);
				
				if (incluiu) {
					resumoFaturamento.addProperty("msg", "Lote registrado para processamento.");
				} else {
					// This message is shown when the lot was not added to the queue, either
					// because all its documents are already billed or because none are registered
					// for it.
					StringBuilder msg = new StringBuilder();
					msg.append("Lote NÃO registrado para processamento.");
					msg.append(" Todos os documentos do lote ").append(numLote).append(" já foram faturados");
					msg.append(" ou não existem documentos registrados para esse lote.");
					resumoFaturamento.addProperty("msg", msg.toString());
				}
			}
			
			JsonObject response = new JsonObject();
			response.add("resumoFaturamento", resumoFaturamento);
			ctx.setJsonResponse(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void getResumoLoteFaturamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numLote = JsonUtils.getBigDecimalOrZero(requestBody, "numLote");
			Collection<BigDecimal> notas = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "documentos");
			JsonObject resumoFaturamento = new JsonObject();
			
			// A query needs a lot number or at least one document; with either one, the summary
			// comes from FaturamentoGrandesVolumes.
			if (BigDecimal.ZERO.compareTo(numLote) == 0 && notas.isEmpty()) {
				resumoFaturamento.addProperty("erro", "Informe o número do lote ou uma lista de documentos para realizar a consulta.");
			} else {
				resumoFaturamento = FaturamentoGrandesVolumes.getResumoFaturamento(numLote, notas);
			}

			JsonObject response = new JsonObject();
			response.add("resumoFaturamento", resumoFaturamento);
			ctx.setJsonResponse(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}


}
