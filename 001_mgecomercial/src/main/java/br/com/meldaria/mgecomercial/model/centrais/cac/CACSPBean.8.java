package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.TipoCancelamentoNFSe;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean {

	/**
	 * Cancelar um documento
	 *	 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void cancelarNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			// Flags the session as cancelling a note before any other step runs, so code reached
			// later in this session can tell a cancellation is in progress.
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "S");
			
			CACHelper.setupContext(ctx);
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// detach() takes the element out of the request body, because a JDOM element with a
			// parent cannot be added elsewhere, and this one is later sent back as the WMS client
			// event.
			Element notasCanceladas = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "notasCanceladas").detach();
			boolean ignorarValidacoesWMS = XMLUtils.getAttributeAsBoolean(notasCanceladas, "ignorarValidacoesWMS");
			Boolean validacaoSubstituicaoNfse = XMLUtils.getAttributeAsBoolean(notasCanceladas, "validacaoSubstituicaoNfse"); 
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", validacaoSubstituicaoNfse); 
			
			CentralCabecalhoNota centralCabNota = new CentralCabecalhoNota();

			boolean validarProcessosWmsEmAndamento = XMLUtils.getAttributeAsBoolean(notasCanceladas, "validarProcessosWmsEmAndamento");

			String justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(XMLUtils.getRequiredAttributeAsString(notasCanceladas, "justificativa"));
			CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsuLogado, justificativa);

			TipoCancelamentoNFSe tipoCancelamentoNFSe = TipoCancelamentoNFSe.getTipoCancelamentoNFSe(XMLUtils.getAttributeAsString(notasCanceladas, "tipoCancelamentoNFSe"));
			// The type counts as a manual cancellation only when it is present and is not
			// VIA_WEB_SERVICE. Only then are the protocol and the city-hall cancellation date
			// read; a missing type skips both.
			boolean ehCancelamentoManualNFSe = tipoCancelamentoNFSe != null && tipoCancelamentoNFSe != TipoCancelamentoNFSe.VIA_WEB_SERVICE;
			if (ehCancelamentoManualNFSe) {
				cancelNotaCtx.setTipoCancelamentoNFSe(tipoCancelamentoNFSe);
				cancelNotaCtx.setProtocoloPrefeitura(XMLUtils.getAttributeAsString(notasCanceladas, "protocolo"));

				Timestamp dtCancelamentoPrefeitura = XMLUtils.getAttributeAsTimestamp(notasCanceladas, "dtCancelamento");
				cancelNotaCtx.setDtCancelamentoPrefeitura(dtCancelamentoPrefeitura);
			}

			Element cancelamentoAcimaPrazo = notasCanceladas.getChild("cancelamentoAcimaPrazo");
			// Any cancelamentoAcimaPrazo element, even an empty one, turns this on below, which
			// skips the remittance-package check.
			boolean podeCancelarRemessas = JapeSession.getPropertyAsBoolean("pode.cancelar.notas.remessa", false);
			if (cancelamentoAcimaPrazo != null) {
				@SuppressWarnings("unchecked")
				Iterator<Element> ite = cancelamentoAcimaPrazo.getChildren().iterator();
				while (ite.hasNext()) {
					Element nota = ite.next();

					BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(nota, "nuNota");
					String numero = XMLUtils.getAttributeAsString(nota, "numero");
					Timestamp dataHora = XMLUtils.getAttributeAsTimestamp(nota, "dataHora");

					CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocoloCancelamento = new CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia();
					protocoloCancelamento.setNumeroProtocolo(numero);
					protocoloCancelamento.setDataHoraProtocolo(dataHora);

					cancelNotaCtx.addProtocoloCancelamento(nuNota, protocoloCancelamento);
				}

				podeCancelarRemessas = true;
			}

			Collection<BigDecimal> listaNumerosNotas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasCanceladas, "nunota");

			// TreeSet keeps each remittance note once and in ascending order, even when several
			// selected packages lead to the same note.
			Collection<BigDecimal> notasRemessaCancelar = new TreeSet<BigDecimal>();
			for (BigDecimal nuNota : listaNumerosNotas) {
				/*Tratando possíveis retornos do WMS*/
				if (Boolean.getBoolean("wms.habilita.retorno.cancelamento")) {
					WmsHelper wmsHelper = new WmsHelper(codUsuLogado);
					if (!ignorarValidacoesWMS) {
						if (!wmsHelper.validaCancelamentoWMS(nuNota, validarProcessosWmsEmAndamento)) {
							ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.processo.wms.andamento", notasCanceladas);
							// Returns before anything is cancelled, even for notes that already
							// passed, and the client receives the whole request element. The
							// finally block still closes the session.
							return;
						}
					}
				}

				if (!podeCancelarRemessas && CentralCabecalhoNota.ehPacoteRemessa(nuNota)) {
					notasRemessaCancelar.addAll(centralCabNota.getNotasRemessa(nuNota));
				}
			}

			// If any selected package has remittance notes, no note is cancelled; the client gets
			// the list to decide and resend the request.
			if (!podeCancelarRemessas && !notasRemessaCancelar.isEmpty()) {
				Element notasRemessa = new Element("remessa");
				for (BigDecimal nuNota : notasRemessaCancelar) {
					Element nota = new Element("nuNota");
					nota.addContent(nuNota.toString());
					notasRemessa.addContent(nota);
				}

				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.notas.remessa", notasRemessa);
				return;
			}
			
			// These multi-selection checks run before the batch, so a rejected selection cancels
			// nothing.
			if (centralCabNota.validacaoMultiplasNotasDevolucaoWMS(listaNumerosNotas)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00203", new Exception("Foram selecionadas mais de uma nota de Devolução de Compra gerada pelo WMS. Por favor cancele uma nota por vez!"));
			}
			
			/*Tratando possíveis retornos do WMS*/
			Element recebimentoElem = notasCanceladas.getChild("recebimento");
			if (recebimentoElem != null) {
				cancelNotaCtx.setGeraRecebimentoWMS(true);
				cancelNotaCtx.setDocaRecebimentoWMS(XMLUtils.getAttributeAsBigDecimal(recebimentoElem, "doca"));
				cancelNotaCtx.setDtRecebimentoWMS(XMLUtils.getAttributeAsTimestamp(recebimentoElem, "data"));
			}
			
			if (centralCabNota.validacaoMultiplasNfcesComBaixaCaixaFechado(listaNumerosNotas)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00204", new Exception("Foram selecionadas mais de uma NFC-e com financeiro baixado em caixa fechado. Por favor cancele uma por vez!"));
			}

			Element dadosCancNfceCxFechadoElem = notasCanceladas.getChild("dadosCancNfceCxFechado");
			if (dadosCancNfceCxFechadoElem != null) {
				CentralCabecalhoNota.DadosNfceBaixaCaixaFechado dados = new CentralCabecalhoNota.DadosNfceBaixaCaixaFechado();
				dados.setNunota(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "NUNOTA"));
				dados.setVlrFin(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "VLRFINAN"));
				dados.setCodigoEmpresa(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODEMP"));
				dados.setNatureza(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODNAT"));
				dados.setCentroResultado(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODCENCUS"));
				dados.setProjeto(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODPROJ"));
				dados.setParceiro(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODPARC"));
				dados.setTipoTitulo(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODTIPTIT"));
				dados.setObservacao(XMLUtils.getContentChildAsString(dadosCancNfceCxFechadoElem, "OBSERVACAO"));
				dados.setTopDespesa(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODTIPOPER"));
				dados.setCodLanc(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODLANC"));
				dados.setGerarFinanceiroPendente(XMLUtils.getContentChildAsBoolean(dadosCancNfceCxFechadoElem, "FINANPENDENTE"));

				cancelNotaCtx.setDadosNfceBaixaCaixaFechado(dados);
			}

			// Every note goes through one batch call. The NF-e result is only filled in on
			// cancelNotaCtx after this returns.
			Element resultado = centralCabNota.cancelarNotasBatch(listaNumerosNotas, cancelNotaCtx);
			
			if (cancelNotaCtx.getResultadoCancelamentoNFe() != null) {
				ComercialNFEUtils.montaResultado(ctx, cancelNotaCtx.getResultadoCancelamentoNFe().getRelatorioServNFe());
			}

			ctx.getBodyElement().addContent(resultado);
		} catch(Exception e) {
			// Every failure, including the validation errors above, reaches the caller as
			// MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Confirma uma nota
	 * @param serviceCtx Objeto contendo o elemento nota (NUNOTA), XMLRequest, XMLResponse
	 */
	public void confirmarNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			CACHelper cacHelper = new CACHelper();
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			CACHelper.setupTxProperties(notaElem.getChild("txProperties"));

			Element nuNotaElem = XMLUtils.getRequiredChild(notaElem, "NUNOTA");
			
			// Stored in the session before confirming so that processarConfirmacao can read it.
			JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota"));
			BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem);

			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
			cacHelper.setPedidoWeb(ehPedidoWeb);

			cacHelper.processarConfirmacao(nuNota, XMLUtils.getAttributeAsBoolean(notaElem, "atualizaPrecoItemPedCompra"));
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	public void transmiteDocumento(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			CACHelper.setupTxProperties(notaElem.getChild("txProperties"));

			Element nuNotaElem = XMLUtils.getRequiredChild(notaElem, "NUNOTA");
			
			BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem);

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			
			// processarConfirmacao does not use this object. transmiteDocumento fills it, and then
			// it is passed to montaResultado along with the NF-e report.
			BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
			CACHelper cacHelper = new CACHelper();
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = cacHelper.transmiteDocumento(cabVO, dadosBarramento);

			ComercialNFEUtils.montaResultado(serviceCtx, relatorioServicosNfe, dadosBarramento);
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Seta faturamento na confirmação do Pedido/Nota de origem
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void faturaNaConfirmacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			CACHelper.setupContext(ctx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session is closed in finally before the Jape session handle.
			jdbc.openSession();
			
			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "nuNota");
			BigDecimal codTipOperDestino = XMLUtils.getAttributeAsBigDecimal(notaElem, "codTipOperDest");
			String serie = XMLUtils.getAttributeAsString(notaElem, "serie");
			String tipMov = XMLUtils.getAttributeAsString(notaElem, "tipMov");
			String tipMovDest = XMLUtils.getAttributeAsString(notaElem, "tipMovDest");
			boolean usaTopDest = XMLUtils.getAttributeAsBoolean(notaElem, "usaTopDest");
			Timestamp dtEntSai = XMLUtils.getAttributeAsTimestamp(notaElem, "dtEntSai");
			String hrEntSai = XMLUtils.getAttributeAsString(notaElem, "hrEntSai");
			Timestamp today = new Timestamp(TimeUtils.getToday());			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Timestamp dtHrEntSai = null;
			boolean ehWizardFaturamento = XMLUtils.getAttributeAsBoolean(notaElem, "ehWizardFaturamento");
			String geraSolicitacaoCompra = XMLUtils.getAttributeAsString(notaElem, "geraSolicitacaoCompra");
						
			// An entry/exit date earlier than today is rejected. A null date is allowed.
			if (dtEntSai != null && dtEntSai.compareTo(today) < 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00205", new Exception(
						String.format("Data deve ser maior ou igual a '%s' ou vazia.", TimeUtils.formataDDMMYYYY(today))));
			}
			
			if ("CF".equals(serie)) {
				Collection top = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", 
						"this.CODTIPOPER = ? ", new Object[]{codTipOperDestino}));
				// If no TOP matches codTipOperDestino, next() throws and the whole request fails.
				DynamicVO topDestinoVO = (DynamicVO)top.iterator().next();
				// With series CF, a TOP whose TIPMOV is P must have BASENUMERACAO A. TOPs of other
				// TIPMOV are not checked.
				if ("P".equals(topDestinoVO.asString("TIPMOV")) && !"A".equals(topDestinoVO.asString("BASENUMERACAO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00206", new Exception("Série \"CF\" só é permitida para TOP com base de numeração \"DAV\""));
				}				
			}
			
			// A date alone does not set dtHrEntSai; only a non-empty hour does. If the hour comes
			// without a date, the date becomes today, and that default is also passed on as
			// dtEntSai.
			if (StringUtils.getEmptyAsNull(hrEntSai) != null) {
				if (dtEntSai == null) {
					dtEntSai = today;
				}
				// Builds "dd/MM/yyyy HH:mm": hrEntSai "14:30" is appended after the formatted date
				// and parsed to the minute. An hour in another format makes parse throw.
				dtHrEntSai = new Timestamp(sdf.parse(TimeUtils.formataDDMMYYYY(dtEntSai) + " " + hrEntSai).getTime());
			}
			
			BigDecimal nuNotaFaturada	= CACHelper.faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest,dtEntSai,dtHrEntSai,true,ehWizardFaturamento);
			// When no invoice number comes back, the attribute is sent as an empty string rather
			// than left out.
			ctx.getBodyElement().setAttribute("nuNota", nuNotaFaturada == null ? "" : nuNotaFaturada.toString());
			
			/*
				Se foi pedido ('S'), gera a solicitação de compras a partir da nota de origem
				quando a TOP dessa nota estiver com "Gerar solicitação de compras" marcado.
			*/
			if ((geraSolicitacaoCompra != null) && "S".equals(geraSolicitacaoCompra)) {
				NativeSql sqlTop = null;
				
				try {
					sqlTop = new NativeSql(jdbc);
					sqlTop.appendSql(" SELECT SOLCOMPRA ");
					sqlTop.appendSql(" FROM TGFCAB CAB INNER JOIN TGFTOP T ON CAB.CODTIPOPER = T.CODTIPOPER ");
					sqlTop.appendSql(" WHERE CAB.NUNOTA = :NUNOTA AND ");
					// TGFTOP keeps several versions per CODTIPOPER; only the one with the latest
					// DHALTER is read.
					sqlTop.appendSql(" T.DHALTER = (SELECT MAX(TGFTOP.DHALTER) FROM TGFTOP WHERE TGFTOP.CODTIPOPER = T.CODTIPOPER) ");						
					sqlTop.setNamedParameter("NUNOTA", nuNota);
									
					ResultSet rset = sqlTop.executeQuery();
					
					// Only the first row is read. With no row, or SOLCOMPRA other than "S", no
					// request is generated.
					if (rset.next() && "S".equals(rset.getString("SOLCOMPRA"))) {
						BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
					    BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, true, true);
					    
					    if (numCotacao != null) {
					    	ctx.getBodyElement().setAttribute("msgCotacao", "Foi gerada a Solicitação de Compra número: " + numCotacao);
					    } else {
					    	// With no request number, the message falls back to the summary the
					    	// helper may have left in the session; if none is there, no message is
					    	// sent.
					    	if (JapeSession.getProperty("resumo.incluir.solicitacao.compra", null) != null) {
					    		ctx.getBodyElement().setAttribute("msgCotacao", JapeSession.getPropertyAsString("resumo.incluir.solicitacao.compra"));
					    	}
					    }
					}
				} finally {
					// Releases the query even when the lookup or the request generation throws.
					NativeSql.releaseResources(sqlTop);	
				}								
			}
		} catch(Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gera solicitação de compra de acordo com os parâmetros
	 *
	 * @param serviceCtx Objeto contendo nuNota
	 * @throws MGEModelException
	 */
	public void gerarSolicitacaoCompra(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			CACHelper.setupContext(serviceCtx);
			
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
			BigDecimal codComprador = XMLUtils.getAttributeAsBigDecimal(notaElem, "codComprador");
			boolean confirmando = XMLUtils.getAttributeAsBoolean(notaElem, "confirmando");
			boolean validarEstoque = XMLUtils.getAttributeAsBoolean(notaElem, "validarEstoque");
			BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
			
		    // Unlike the call in faturaNaConfirmacao, this overload also passes the buyer code,
		    // which may be null.
		    BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, codComprador, confirmando, validarEstoque);
			
		    if (numCotacao != null) {
		    	XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msg", "Foi gerada a Solicitação de Compra número: " + numCotacao);
		    }
		} catch(Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
