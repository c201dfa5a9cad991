package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {

	public void removerItem(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			CACHelper.setupContext(ctx);

			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final Element recordsElem = XMLUtils.getChild(params, "records");
			// When records is present it must hold at least one child, and only the first child is
			// read. When records is absent, the item is located by CODBARRA instead.
			final Element itemElem = recordsElem != null ? (Element) recordsElem.getChildren().iterator().next() : null;
			final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
			final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimalOrZero(params, "QUANTIDADE");
			String codBarra = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "CODBARRA"));
			final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper<>();
			alterouItemNota.setWrapperReference(false);

			final Collection<DynamicVO> itensRemover = new ArrayList<>();
			final Collection<DynamicVO> itensAtualizar = new ArrayList<>();
			final Collection<DynamicVO> itensAtualizarDesconto = new ArrayList<>();

			// TX
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					final DynamicVO cabVO = criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);

					if (itemElem != null) {
						BigDecimal seqIte = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQUENCIA"));

						if (seqIte.compareTo(BigDecimal.ZERO) == 0) {
							BigDecimal seqCki = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQCKI"));
							DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutItem", new Object[] { nuCkc, seqCki });
							itensRemover.add(itemCheckoutVO);
						} else {
							// Quando a a remoção é feita por um item já confirmado.
							DynamicVO itemNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, seqIte });
							itensRemover.add(itemNotaVO);
						}
					} else if (codBarra != null) {
						// Quando a remoção é feita pelo código de barras
						final Collection<DynamicVO> itens = CheckoutHelper.getItensCheckout(nuCkc, nuNota, codBarra);
						final Iterator<DynamicVO> it = itens.iterator();
						final CentralItemNota central = new CentralItemNota();
						central.inicializaNota(cabVO);
						BigDecimal qtdNeg = quantidade;
						
						ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
						
						// Consumes the requested quantity across the barcode's items in the order
						// returned. For example, with QUANTIDADE 5 and items of QTDNEG 3 and 4,
						// the first is removed (2 left) and the second is cut to 2 and kept. A
						// quantity of zero or less touches nothing, and any surplus beyond the
						// items found is ignored.
						while (qtdNeg.doubleValue() > 0) {
							if (!it.hasNext()) {
								break;
							}

							DynamicVO itemVO = it.next();
							itemVO.setAceptTransientProperties(true);
							boolean remover = true;

							conversor.configurarPeloItemVO(itemVO);
							
							// Se for item de uma nota pode estar com as quantidades em volume-padrão ou volume alternativo.
							// Como aqui o sistema está trabalhando com as quantidades em volume alternativo
							// é necessário converter as quantidades para sempre usar o mesmo volume.
							if (conversor.isVolumeAlternativo()) {
								conversor.converteCamposVo(itemVO,new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, false);
								
								DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
										new Object[] { itemVO.asBigDecimalOrZero("CODPROD") });
								// After conversion the quantity is rounded to the product's DECQTD
								// decimals, so the comparisons below use the same precision the
								// product stores.
								itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("QTDNEG"), prodVO.asInt("DECQTD")));
							}

							if (itemVO.asDouble("QTDNEG") > qtdNeg.doubleValue()) {
								// Quando a quantidade  existente for maior que a removida, abate solicitada da quantidade existente
								// sem remover o item
								itemVO.setProperty("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNeg, BigDecimalUtil.MATH_CTX));
								qtdNeg = BigDecimal.ZERO;
								remover = false;
							} else if (itemVO.asDouble("QTDNEG") < qtdNeg.doubleValue()) {
								// Quando a quantidade existente for menor que a solicitada, abate apenas a quantidade existente
								// e remove o item
								qtdNeg = qtdNeg.subtract(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
							} else {
								// Quando a quantidade existente for igual a solicitada remove o item
								qtdNeg = BigDecimal.ZERO;
							}

							if (remover) {
								itensRemover.add(itemVO);
							} else {
								// SEQUENCIA zero marks an item that exists only in the checkout. A
								// positive value means it is already an ItemNota and is updated
								// through its persisted entity.
								if (itemVO.asBigDecimalOrZero("SEQUENCIA").compareTo(BigDecimal.ZERO) == 0) {
									// Quando o item for do checkout
									itemVO.setProperty("IGNOREDESCPROMOQTD", "S");
									itemVO.setProperty("CALCULAVALORESCENTRAL", "S");
									calcularValoresItemCheckout(dwfFacade, central, cabVO, itemVO, "QTDNEG");
									
									if (conversor.isVolumeAlternativo()) {
										// Reverses the earlier conversion called with false, now
										// that the values are recalculated, so the item is saved
										// in the unit it was read in.
										conversor.converteCamposVo(itemVO,new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, true);
									}
									itensAtualizar.add(itemVO);
								} else {
									// Quando a nota já estiver confirmada
									PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
											new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimalOrZero("SEQUENCIA") });
									final DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
									oldItemVO.setAceptTransientProperties(true);
									oldItemVO.setProperty("QTDNEG", itemVO.getProperty("QTDNEG"));
									oldItemVO.setProperty("VLRUNIT", itemVO.getProperty("VLRUNIT"));
									oldItemVO.setProperty("IGNOREDESCPROMOQTD", "S");
									oldItemVO.setProperty("CALCULAVALORESCENTRAL", "S");

									central.recalcularValores("QTDNEG", null, oldItemVO, cabVO.asBigDecimal("NUNOTA"));
									
									if (conversor.isVolumeAlternativo()) {
										conversor.converteCamposVo(oldItemVO,new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, true);
									}
									itensAtualizar.add(oldItemVO);
								}
							}
						}
					}

					// Exclui os itens e inclui/altera os demais
					Set<BigDecimal> produtos = new HashSet<BigDecimal>();
					for (DynamicVO vo : itensAtualizar) {
						produtos.add(vo.asBigDecimal("CODPROD"));
						if (vo.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
							alterouItemNota.setWrapperReference(true);
						}
					}
					
					for (DynamicVO vo : itensRemover) {
						produtos.add(vo.asBigDecimal("CODPROD"));
						if (vo.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
							alterouItemNota.setWrapperReference(true);
						}
					}
					
					// Applied here so that calcularDesconto reads the product's items as they are
					// after this removal.
					removerItens(dwfFacade, ctx, itensRemover);
					incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
					
					// A fresh CentralItemNota is used for the discount pass instead of the one
					// built for the barcode path, which exists only on that path.
					final CentralItemNota central = new CentralItemNota();
					central.inicializaNota(cabVO);
					
					for (BigDecimal codProd : produtos) {		
						final Collection<DynamicVO> itens = CheckoutHelper.getItensCheckout(nuCkc, nuNota, codProd);

						if (!itens.isEmpty()) {
							itensAtualizarDesconto.addAll(calcularDesconto(dwfFacade, central, cabVO, itens, alterouItemNota));
						}
					}
				}
			});

			// TX
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", true);
					// Repeats the removals and updates decided in the first block, now together
					// with the discount changes.
					removerItens(dwfFacade, ctx, itensRemover);
					incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
					atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);

					Element result = new Element("result");
					XMLUtils.addAttributeElement(result, "refreshCab", alterouItemNota.getWrapperReference());
					
					// Once the checkout has no items left, its header is deleted too. NUCKC 0 is
					// returned so the client stops referring to it.
					if (nuCkc.compareTo(BigDecimal.ZERO) > 0) {
						Collection<DynamicVO> itens = dwfFacade.findByDynamicFinder(new FinderWrapper("CheckoutItem", "this.NUCKC = ?", new Object[] { nuCkc }));
						if (itens.isEmpty()) {
							dwfFacade.removeByCriteria(new FinderWrapper("CheckoutCabecalho", "this.NUCKC = ?", new Object[] { nuCkc }));
							XMLUtils.addAttributeElement(result, "NUCKC", BigDecimal.ZERO);
						}
					}
					
					ctx.getBodyElement().addContent(result);
				}
			});
		} catch (Exception e) {
			// Any failure, including one from either block, is rethrown as MGEModelException. The
			// finally clause still closes the session.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void removerItemRecebimento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.setupContext(ctx);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			boolean excluiRecebimentoCartao = XMLUtils.getAttributeAsBoolean(params, "excluiRecebimentoCartao");

			Element recordsElem = XMLUtils.getChild(params, "records");

			if (recordsElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00739", new Exception("Parmetros para remoo do recebimento no encontrados"));
			}

			// Keeps track of every NUFIN already deleted. A record that was removed indirectly,
			// through a freight settlement or a shared NUCKC, is then skipped when it also appears
			// in the request.
			List<BigDecimal> financeirosRemovidos = new ArrayList<BigDecimal>();
			FinderWrapper finder;

			for (Iterator<Element> it = recordsElem.getChildren().iterator(); it.hasNext();) {
				Element itemElem = (Element) it.next();

				if (itemElem != null) {
					BigDecimal nufin = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "NUFIN"));
					String tPagNfce = XMLUtils.getContentChildAsString(itemElem, "TPAGNFCE");

					// Records without a positive NUFIN are ignored.
					if (nufin.compareTo(BigDecimal.ZERO) > 0) {
						if (!financeirosRemovidos.contains(nufin)) {
							// For payment types 03 and 04, freight settlements linked to the NUFIN
							// take precedence. Those settlements are removed together with each of
							// their financial records.
							if (("03".equals(tPagNfce) || "04".equals(tPagNfce))) {
								JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", Boolean.valueOf(true));
								finder = new FinderWrapper("AcertoFrete", "this.NUACERTO IN (SELECT NUACERTO FROM TGFFRE WHERE NUFIN = ?)", new Object[] { nufin });
								Collection<DynamicVO> acertos = dwfFacade.findByDynamicFinderAsVO(finder);
								if (!acertos.isEmpty()) {
									dwfFacade.removeByCriteria(finder);
									for (DynamicVO acerto : acertos) {
										dwfFacade.removeEntity("Financeiro", new Object[] { acerto.asBigDecimal("NUFIN") });
										financeirosRemovidos.add(acerto.asBigDecimal("NUFIN"));
									}
								} else {
									// When no settlement exists, excluiRecebimentoCartao limits
									// the removal to this NUFIN alone. Otherwise every financial
									// record with the same NUCKC is removed.
									if (excluiRecebimentoCartao) {
										dwfFacade.removeEntity("Financeiro", new Object[] { nufin });
										financeirosRemovidos.add(nufin);
									} else {
										finder = new FinderWrapper("Financeiro", "this.NUCKC IN (SELECT NUCKC FROM TGFFIN WHERE NUFIN = ?)", new Object[] { nufin });
										Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
										for (DynamicVO financeiro : financeiros) {
											dwfFacade.removeEntity("Financeiro", new Object[] { financeiro.asBigDecimal("NUFIN") });
											financeirosRemovidos.add(financeiro.asBigDecimal("NUFIN"));
										}
									}
								}
							} else {
								dwfFacade.removeEntity("Financeiro", new Object[] { nufin });
								financeirosRemovidos.add(nufin);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			// Failures roll back and are rethrown. The return only ends the method when nothing is
			// thrown.
			throwsMGEExceptionRollingBack(e);
			return;
		} finally {
			// The JDBC session is closed before the Jape session that provided it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void removerItemRecebimentoPdv(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			CACHelper.setupContext(ctx);

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element recordsElem = XMLUtils.getChild(params, "records");

			if (recordsElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00739", new Exception("Parmetros para remoo do recebimento no encontrados"));
			}

			List<BigDecimal> financeirosRemovidos = new ArrayList<BigDecimal>();
			FinderWrapper finder;

			for (Iterator<Element> it = recordsElem.getChildren().iterator(); it.hasNext();) {
				Element itemElem = (Element) it.next();

				if (itemElem != null) {
					BigDecimal nufin = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "NUFIN"));
					String tPagNfce = XMLUtils.getContentChildAsString(itemElem, "TPAGNFCE");

					if (nufin.compareTo(BigDecimal.ZERO) > 0) {
						if (!financeirosRemovidos.contains(nufin)) {
							if (("03".equals(tPagNfce) || "04".equals(tPagNfce))) {
								JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", Boolean.valueOf(true));
								finder = new FinderWrapper("AcertoFrete", "this.NUACERTO IN (SELECT NUACERTO FROM TGFFRE WHERE NUFIN = ?)", new Object[] { nufin });
								Collection<DynamicVO> acertos = dwfFacade.findByDynamicFinderAsVO(finder);
								if (!acertos.isEmpty()) {
									dwfFacade.removeByCriteria(finder);
									for (DynamicVO acerto : acertos) {
										dwfFacade.removeEntity("Financeiro", new Object[] { acerto.asBigDecimal("NUFIN") });
										financeirosRemovidos.add(acerto.asBigDecimal("NUFIN"));
									}
								} else {
									// Unlike removerItemRecebimento, this query matches only the
									// given NUFIN. The PDV path therefore never removes other
									// records of the same checkout and reads no
									// excluiRecebimentoCartao flag.
									finder = new FinderWrapper("Financeiro", "this.NUFIN IN (SELECT NUFIN FROM TGFFIN WHERE NUFIN = ?)", new Object[] { nufin });
									Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
									for (DynamicVO financeiro : financeiros) {
										dwfFacade.removeEntity("Financeiro", new Object[] { financeiro.asBigDecimal("NUFIN") });
										financeirosRemovidos.add(financeiro.asBigDecimal("NUFIN"));
									}
								}
							} else {
								dwfFacade.removeEntity("Financeiro", new Object[] { nufin });
								financeirosRemovidos.add(nufin);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
