package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean
{
	/**
	 * Gera a solicitação de compra de cada nota recebida, cada uma na sua própria transação, e devolve um resumo no corpo da resposta
	 * 
	 * @param serviceCtx com o XML do cliente encapsulado
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void gerarSolicitacaoCompraEmLote(final ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element notasElem = XMLUtils.getChild(serviceCtx.getRequestBody(), "notas");
			BigDecimal codComprador = XMLUtils.getAttributeAsBigDecimal(notasElem, "codComprador");
			boolean confirmando = XMLUtils.getAttributeAsBoolean(notasElem, "confirmando");
			boolean validarEstoque = XMLUtils.getAttributeAsBoolean(notasElem, "validarEstoque");
			final BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();

			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "nuNota");
			final ResumoSolicitacaoCompra resumo = new ResumoSolicitacaoCompra();
			final String msgPadrao = "Não foi possível gerar a solicitação de compra.";
			final String finalMsg = "\n--------------------------------------------------------------------------------------------------------\n\n";
			// An empty nuNota list still produces a summary, with all three counts equal to zero.
			for (final BigDecimal nuNota : notas) {
				// Each nota runs in its own transaction, so a failure cancels only that nota's
				// work, not the notas already processed.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@SuppressWarnings("synthetic-access")
					public void doWithTx() throws Exception {
						StringBuffer msgBuffer = new StringBuffer();

						msgBuffer.append(nuNota).append(" - ");

						try {
							BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, codComprador, confirmando, validarEstoque);
							if (numCotacao == null) {
								resumo.notasNaoSolicitadasCotacao.add(nuNota);
								resumo.msgPorNota.put(nuNota, msgBuffer.append(msgPadrao).append(finalMsg).toString());
							} else {
								resumo.notasSolicitadasCotacao.add(nuNota);
								resumo.msgPorNota.put(nuNota, msgBuffer.append("Foi gerada a Solicitação de Compra número: ").append(numCotacao).append(finalMsg).toString());
							}
						} catch (ServiceCanceledException e) {
							ServiceContext ctx = ServiceContext.getCurrent();
							if (ctx != null) {
								// Clears client events raised during the cancelled attempt so they
								// do not reach the response sent for the whole batch.
								ctx.removeAllClientEvent();
							}

							// An empty or null exception message falls back to the default text,
							// so every failed nota gets a readable reason.
							String msg = StringUtils.getEmptyAsNull(e.getMessage()) != null ? e.getMessage() : msgPadrao;
							resumo.notasNaoSolicitadasCotacao.add(nuNota);
							resumo.msgPorNota.put(nuNota, msgBuffer.append(msg).append(finalMsg).toString());
							// The summary entry is written before this throw, so the per-nota
							// message survives even though this nota's transaction is cancelled.
							throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
						} catch (Exception e) {
							String msg = StringUtils.getEmptyAsNull(e.getMessage()) != null ? e.getMessage() : msgPadrao;
							resumo.notasNaoSolicitadasCotacao.add(nuNota);
							resumo.msgPorNota.put(nuNota, msgBuffer.append(msg).append(finalMsg).toString());
							throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
						}
					}
				});

			}

			Element resumoElement = new Element("resumoSolicitacoes");
			Element notaElement = new Element("nota");
			// Both sets are hash-based, so the order of the notas in the response does not follow
			// the request order.
			int totalNotasSol = resumo.notasSolicitadasCotacao.size();
			int totalNotasNaoSol = resumo.notasNaoSolicitadasCotacao.size();
			int totalNotas = totalNotasSol + totalNotasNaoSol;
			XMLUtils.addAttributeElement(resumoElement, "qtdNotasSolicitadas", totalNotasSol);
			XMLUtils.addAttributeElement(resumoElement, "qtdNotasNaoSolicitadas", totalNotasNaoSol);
			XMLUtils.addAttributeElement(resumoElement, "qtdNotas", totalNotas);

			if (totalNotasSol > 0) {
				Element solicitadas = new Element("solicitadas");
				for (BigDecimal nuNotaSolit : resumo.notasSolicitadasCotacao) {
					String msg = resumo.msgPorNota.get(nuNotaSolit);
					notaElement = XMLUtils.buildCDATAElement("nota", msg);
					XMLUtils.addAttributeElement(notaElement, "nuNota", nuNotaSolit);
					solicitadas.addContent(notaElement);
				}
				resumoElement.addContent(solicitadas);
			}

			if (totalNotasNaoSol > 0) {
				Element naoSolicitadas = new Element("naoSolicitadas");
				for (BigDecimal nuNotaNaoSoli : resumo.notasNaoSolicitadasCotacao) {
					String msg = resumo.msgPorNota.get(nuNotaNaoSoli);
					notaElement = XMLUtils.buildCDATAElement("nota", msg);
					XMLUtils.addAttributeElement(notaElement, "nuNota", nuNotaNaoSoli);
					naoSolicitadas.addContent(notaElement);
				}
				resumoElement.addContent(naoSolicitadas);
			}

			serviceCtx.getBodyElement().addContent(resumoElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Per-request tally. Because these are sets, a nuNota repeated in the request is counted once
	 * per set, and its message is overwritten by its last attempt.
	 */
	private static class ResumoSolicitacaoCompra
	{
		private Set<BigDecimal> notasSolicitadasCotacao = new HashSet<BigDecimal>();
		private Set<BigDecimal> notasNaoSolicitadasCotacao = new HashSet<BigDecimal>();
		private Map<BigDecimal, String> msgPorNota = new HashMap<BigDecimal, String>();
	}

	/**
	 * Marca os pedidos como Não Pendentes quando possível, ou seja na TGFCAB eh gravada PENDENTE='N'. Na TGFITE gravamos PENDENTE = 'N' apenas para os itens pendentes das notas
	 * que foram marcadas na TGFCAB
	 * 
	 * @param serviceCtx com o XML do cliente encapsulado
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void marcarPedidosComoNaoPendentes(final ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Pode-se passar varias notas, que deverão estar com status=CONFIRMADA
			hnd.setFindersMaxRows(-1);
			// Unlike the batch request above, this request fails when the nuNotas element is
			// absent, and each child must carry numeric content.
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nuNotas");
			Collection<Element> nuNotasElemList = params.getContent();

			// Aqui recebe o elemento nuNota
			Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			for (Element nuNotaElem : nuNotasElemList) {
				notas.add(XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem));
			}

			marcarPedidosComoNaoPendentes(hnd, serviceCtx, notas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private void marcarPedidosComoNaoPendentes(final JapeSession.SessionHandle hnd, final ServiceContext serviceCtx, final Collection<BigDecimal> notas) throws Exception
	{
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
			public void doWithTx() throws Exception {
				// The block may be re-run; resetting the context first keeps output from a failed
				// attempt out of the retry's response.
				hnd.setTxBeforeRedoAction(new Runnable() {
					public void run() {
						serviceCtx.reset();
					}
				});

				// The notas are locked before their headers are read, so concurrent changes to
				// them wait until this transaction ends.
				LockTableUtils.lockNotasBD(notas);
				JdbcWrapper jdbc = null;
				NativeSql queSelLIBERACAO = null;
				try {
					CACHelper.setupContext(serviceCtx);
					EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntity.getJdbcWrapper();
					jdbc.openSession();
					// Financial provisioning is switched to batch mode here and processed once in
					// the finally block, even if an exception escapes.
					ComercialUtils.ligaProvisaoFinBatch(jdbc);
					BigDecimal nuNota;
					PersistentLocalEntity cabEntity;
					PersistentLocalEntity iteEntity;
					DynamicVO cabVO;
					DynamicVO iteVO;

					// The list comes from the parameter, so the set of protected TOPs can change
					// without code changes.
					List topsNaoAutorizadas = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("tops.que.nao.podem.alterar.campo.pendente"));
					Collection<BigDecimal> listaNuNotasComTopsNaoAutorizadas = new ArrayList<BigDecimal>();
					queSelLIBERACAO = new NativeSql(jdbc);
					queSelLIBERACAO.setReuseStatements(true);
					queSelLIBERACAO.appendSql(" SELECT ");
					// The CASE branches are tested in order: nothing pending gives SEM PENDÊNCIA,
					// any reproved entry gives REPROVADO, any open one gives PENDENTE, otherwise
					// APROVADO. Only REPROVADO is checked below.
					queSelLIBERACAO.appendSql(" (CASE WHEN ((SELECT COUNT(LIB.NUCHAVE) FROM TSILIB LIB WHERE LIB.NUCHAVE = CAB.NUNOTA ");
					queSelLIBERACAO.appendSql("  AND LIB.TABELA IN ('TGFCAB', 'TGFITE')) = 0) AND ");
					queSelLIBERACAO.appendSql(" ((SELECT COUNT(TRA.NUMTRANSF) FROM TGMTRA TRA WHERE TRA.TIPO <> 'C' AND TRA.SINAL = 1 ");
					queSelLIBERACAO.appendSql("  AND TRA.NUNOTA = CAB.NUNOTA) = 0) THEN 'SEM PENDÊNCIA' ");
					queSelLIBERACAO.appendSql("      WHEN ((SELECT COUNT(LIB.NUCHAVE) FROM TSILIB LIB WHERE LIB.NUCHAVE = CAB.NUNOTA ");
					queSelLIBERACAO.appendSql("  AND LIB.TABELA IN ('TGFCAB', 'TGFITE') AND LIB.REPROVADO = 'S') > 0) OR  ");
					queSelLIBERACAO.appendSql(" ((SELECT COUNT(TRA.NUMTRANSF) FROM TGMTRA TRA WHERE TRA.TIPO <> 'C' AND TRA.SINAL = 1 ");
					queSelLIBERACAO.appendSql("  AND TRA.NUNOTA = CAB.NUNOTA AND TRA.STATUS = 'R') > 0) THEN 'REPROVADO' ");
					queSelLIBERACAO.appendSql("     WHEN ((SELECT COUNT(LIB.NUCHAVE) FROM TSILIB LIB WHERE LIB.NUCHAVE = CAB.NUNOTA ");
					queSelLIBERACAO.appendSql("  AND LIB.TABELA IN ('TGFCAB', 'TGFITE') ");
					queSelLIBERACAO.appendSql("  AND (LIB.DHLIB IS NULL OR LIB.VLRATUAL > LIB.VLRLIBERADO)) > 0) OR  ");
					queSelLIBERACAO.appendSql(" ((SELECT COUNT(TRA.NUMTRANSF) FROM TGMTRA TRA WHERE TRA.TIPO <> 'C' AND TRA.SINAL = 1 ");
					queSelLIBERACAO.appendSql("  AND TRA.NUNOTA = CAB.NUNOTA AND TRA.STATUS IN ('P', '1', '2', '3')) > 0) THEN 'PENDENTE' ");
					queSelLIBERACAO.appendSql("      ELSE 'APROVADO' END) AS LIBERACAO ");
					queSelLIBERACAO.appendSql(" FROM TGFCAB CAB WHERE NUNOTA = :NUNOTA ");

					Iterator<BigDecimal> ite = notas.iterator();
					while (ite.hasNext()) {
						// The statement is reused on every pass, so the previous nota's parameter
						// is cleared first.
						queSelLIBERACAO.cleanParameters();
						nuNota = (BigDecimal) ite.next();
						cabEntity = dwfEntity.findEntityByPrimaryKey("CabecalhoNota", nuNota);
						cabVO = (DynamicVO) cabEntity.getValueObject();
						// A header already marked PENDENTE='N' is skipped without running the
						// liberation query.
						if ("N".equals(cabVO.asString("PENDENTE"))) {
							continue;
						}
						queSelLIBERACAO.setNamedParameter("NUNOTA", nuNota);
						ResultSet rs = queSelLIBERACAO.executeQuery();
						rs.next();
						// With a single nota the request fails unless it is confirmed (STATUSNOTA
						// 'L') or its liberation is REPROVADO.
						if ((notas.size() == 1) && (!"L".equals(cabVO.asString("STATUSNOTA"))) && (!"REPROVADO".equals(rs.getString("LIBERACAO")))){
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00208", new IllegalStateException("A nota deve estar confirmada ou com liberação reprovada."));
						}
						// With several notas, unconfirmed ones are skipped silently instead of
						// failing. For example, with 3 notas a nota whose STATUSNOTA is 'A' stays
						// pending and no error is raised.
						if (!((notas.size() > 1) && (!"L".equals(cabVO.asString("STATUSNOTA"))))) {
							// Notas whose TOP is listed in the parameter are left unchanged and
							// are reported in the response body instead.
							if (topsNaoAutorizadas.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
								listaNuNotasComTopsNaoAutorizadas.add(nuNota);
							} else {
								cabVO.setProperty("PENDENTE", "N");
								cabEntity.setValueObject((EntityVO) cabVO);
								// Only items still marked PENDENTE='S' are loaded, so items that
								// are already closed are not written again.
								Collection<PersistentLocalEntity> iteEntities = dwfEntity.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S'", nuNota));
								for (Iterator iterator = iteEntities.iterator(); iterator.hasNext();) {
									iteEntity = (PersistentLocalEntity) iterator.next();
									iteVO = (DynamicVO) iteEntity.getValueObject();
									// In batch mode each item must also be confirmed; items that
									// are not confirmed keep PENDENTE='S'.
									if ((notas.size() > 1) && (!"L".equals(iteVO.asString("STATUSNOTA")))) {
										continue;
									}
									iteVO.setProperty("PENDENTE", "N");
									iteEntity.setValueObject((EntityVO) iteVO);
								}
								rs.close();
							}

						}
					}
					// The message is added only when at least one nota was held back by its TOP.
					if (!listaNuNotasComTopsNaoAutorizadas.isEmpty()) {
						XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgListaNunotasComTopsNaoAutorizadas", montaMsgTopsNaoAutorizadas(listaNuNotasComTopsNaoAutorizadas));
					}
				} finally {
					ComercialUtils.processaProvisaoFinBatch(jdbc);
					NativeSql.releaseResources(queSelLIBERACAO);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	}
	/**
	 * Builds the singular or plural text depending on the count. For example, notas 10 and 11 give
	 * "Os movimentos de números [ 10 - 11 ] tem Cód.TOP não permitido pelo parâmetro
	 * TOPALTPENDEN".
	 */
	private String montaMsgTopsNaoAutorizadas(Collection<BigDecimal> listaNuNotasComTopsNaoAutorizadas) {
		StringBuffer mensagem = new StringBuffer();
		if (listaNuNotasComTopsNaoAutorizadas.size() == 1) {
			mensagem.append("Movimento de número [ ");
		} else {
			mensagem.append("Os movimentos de números [ ");
		}
		Iterator iterator = listaNuNotasComTopsNaoAutorizadas.iterator();
		while (iterator.hasNext()) {
			mensagem.append(iterator.next());
			if (iterator.hasNext()) {
				mensagem.append(" - ");
			}
		}
		mensagem.append(" ] tem Cód.TOP não permitido pelo parâmetro TOPALTPENDEN");
		return mensagem.toString();
	}

	/**
	 * Remove todos as configurações de impressora sub. do usuário logado atualmente
	 */
	public void desvincularImpressorasSubstitutas(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();
			// Only resource settings whose key starts with "printer:" are removed, and only those
			// of the logged-in user.
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like 'printer:%' and this.CODUSU = ?", new Object[] { codusu }));
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ImpressoraSubstituta", "this.CODUSU = ?", new Object[] { codusu }));
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Faz a distribuicao do desconto maximo do usuario no cabecalho entre os itens
	 * 
	 * @param serviceCtx contem o envelope do XML do Cliente
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void distribuiDescontoMaximo(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
			boolean promocao = XMLUtils.getAttributeAsBoolean(notaElem, "promocao");

			PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.distribuirDescontoMaximo(promocao);

			// CentralCabecalhoNota works on this VO, so writing it back is what persists the
			// redistributed values.
			cabEntity.setValueObject((EntityVO) cabVO);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Faz a distribuição do juros e do desconto entre os produtos
	 * 
	 * @param serviceCtx contem o envelope do XML do Cliente
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void distribuiJuroDescontoEntreOsProdutos(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

			PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();

			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.distribuiJuroDescontoEntreOsProdutos();
			// As above, the header VO changed by the distribution must be written back, or the
			// change is lost.
			cabEntity.setValueObject((EntityVO) cabVO);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}	
	}
}
