package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {
	private static Collection<String> UPDATE_PROPERTIES = Arrays.asList("NUTAB", "QTDNEG", "CODLOCALORIG", "CODVOL", "CODPROD", "CONTROLE", "VLRDESC", "VLRTOT", "VLRUNIT", "PERCDESC", "PRECOBASE", "NUPROMOCAO");

	public void recalcularValores(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

					BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
					Element recordsElem = XMLUtils.getRequiredChild(params, "records");
					Element itemElem = (Element) recordsElem.getChildren().iterator().next();

					String campoAlterado = XMLUtils.getAttributeAsString(params, "campoAlterado");
					String vlrAnteriorCampo = XMLUtils.getAttributeAsString(params, "vlrAnteriorCampo");
					boolean inicializarProduto = "S".equals(XMLUtils.getAttributeAsString(params, "inicializarProduto"));

					BigDecimal nuCkc = XMLUtils.getContentChildAsBigDecimal(itemElem, "NUCKC");
					BigDecimal seqCki = XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQCKI");
					BigDecimal seqIte = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQUENCIA"));

					ValueObjectManager manager = ValueObjectManager.getSingleton();
					EntityDAO dao;

					DynamicVO cabVO = criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);

					if (seqIte.compareTo(BigDecimal.ZERO) > 0) {
						dao = dwfFacade.getDAOInstance("ItemNota");
						DynamicVO itemNotaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, seqIte});
						manager.updateValueObject(itemNotaVO, itemElem, dao);

						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.inicializaNota(cabVO);
						centralItemNota.recalcularValores(campoAlterado, vlrAnteriorCampo, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

						Element prodElem = manager.buildElementFromFieldList(itemNotaVO, true, "row", UPDATE_PROPERTIES);
						ctx.getBodyElement().addContent(prodElem);
					} else {
						dao = dwfFacade.getDAOInstance("CheckoutItem");
						DynamicVO itemCheckoutVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutItem", new Object[]{nuCkc, seqCki});
						itemCheckoutVO.setAceptTransientProperties(true);
						itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");

						manager.updateValueObject(itemCheckoutVO, itemElem, dao);

						if (!inicializarProduto) {
							if ("CODLOCALORIG".equals(campoAlterado)) {
								boolean tipTabPrecoLocal = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco") == 6;
								boolean precoPorLocal = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
								boolean descontoPromoPorLocal = MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.local");
								boolean custoLocal = false;

								if (StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.USARPRECOCUSTO")) != null) {
									custoLocal = ("R-E-G-M-V-L-Z-S".indexOf(cabVO.asString("TipoOperacao.USARPRECOCUSTO")) > -1)
											&& MGECoreParameter.getParameterAsBoolean("controla.custo.local");
								}

								inicializarProduto = custoLocal || tipTabPrecoLocal || precoPorLocal || descontoPromoPorLocal;
							} else if ("CONTROLE".equals(campoAlterado)) {
								boolean precoPorControle = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
								boolean custoControle = false;

								if (StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.USARPRECOCUSTO")) != null) {
									custoControle = ("R-E-G-M-V-L-Z-S".indexOf(cabVO.asString("TipoOperacao.USARPRECOCUSTO")) > -1)
											&& MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
								}

								inicializarProduto = custoControle || precoPorControle;
							}
						}

						if (inicializarProduto) {
							inicializarProduto(dwfFacade, cabVO, itemCheckoutVO);
						}

						CentralItemNota central = new CentralItemNota();
						itemCheckoutVO.setProperty("IGNOREDESCPROMOQTD", "S");
						if (vlrAnteriorCampo != null) itemCheckoutVO.setProperty("VLRANTERIORCAMPO", vlrAnteriorCampo);
						calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, campoAlterado);

						Element prodElem = manager.buildElementFromFieldList(itemCheckoutVO, true, "row", UPDATE_PROPERTIES);
						ctx.getBodyElement().addContent(prodElem);
					}
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void cancelar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");	

			BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimal(params, "NUCKC");
			if(nuCkc.compareTo(BigDecimal.ZERO) == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00592", (new Exception("Informe o Nro. único do checkout.")));
			}

			FinderWrapper finder;
			finder = new FinderWrapper("CheckoutItem", "this.NUCKC = ?", new Object[] { nuCkc });
			dwfFacade.removeByCriteria(finder);

			finder = new FinderWrapper("CheckoutCabecalho", "this.NUCKC = ?", new Object[] { nuCkc });
			dwfFacade.removeByCriteria(finder);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
    }

	public void cancelarNovoPdvWeb(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "NUNOTA");
			if(nuNota.compareTo(BigDecimal.ZERO) == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00592", (new Exception("Informe o Nro. único do checkout.")));
			}

			FinderWrapper finder;
			finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
			dwfFacade.removeByCriteria(finder);

			finder = new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[] { nuNota });
			dwfFacade.removeByCriteria(finder);

			finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota });
			dwfFacade.removeByCriteria(finder);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void inicializaCamposSomenteLeitura(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

					BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
					BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
					BigDecimal codProd = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROD");

					ComercialUtils.PrecoUnitarioInfo pui = null;
					try {
						DynamicVO cabVO = criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.inicializaNota(cabVO, codProd);
						pui = new ComercialUtils.PrecoUnitarioInfo(codProd);
						centralItemNota.inicializaCamposSomenteLeitura(pui);
					} catch  (Exception e) {}

					Element camposElem = new Element("campos");
					XMLUtils.addContentElement(camposElem, "CODBARRA", "S");
					XMLUtils.addContentElement(camposElem, "CODPROD", "S");
					XMLUtils.addContentElement(camposElem, "VLRDESC", ((pui != null && pui.isVlrDescReadOnly()) ? "S" : "N"));
					XMLUtils.addContentElement(camposElem, "PERCDESC", ((pui != null && pui.isPercDescReadOnly()) ? "S" : "N"));
					XMLUtils.addContentElement(camposElem, "QTDNEG", ((pui != null && pui.isQtdNegReadOnly()) ? "S" : "N"));
					XMLUtils.addContentElement(camposElem, "VLRUNIT", ((pui != null && pui.isVlrUnitReadOnly()) ? "S" : "N"));
					XMLUtils.addContentElement(camposElem, "VLRTOT", ((pui != null && pui.isVlrTotReadOnly()) ? "S" : "N"));
					XMLUtils.addContentElement(camposElem, "CODLOCALORIG", ((pui != null && pui.isCodLocalOrigReadOnly()) ? "S" : "N"));
					XMLUtils.addContentElement(camposElem, "CONTROLE", ((pui != null && pui.isControleReadOnly()) ? "S" : "N"));

					ctx.getBodyElement().addContent(camposElem);
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private void inicializarProduto(EntityFacade dwfFacade, DynamicVO cabVO, DynamicVO itemCheckoutVO) throws Exception {
		CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
		params.nuNota = cabVO.asBigDecimalOrZero("NUNOTA");
		params.codVend = cabVO.asBigDecimalOrZero("CODVEND");
		params.codProd = itemCheckoutVO.asBigDecimal("CODPROD");
		params.codVol = itemCheckoutVO.asString("CODVOL");
		params.codLocal = itemCheckoutVO.asBigDecimal("CODLOCALORIG");
		params.controle = itemCheckoutVO.asString("CONTROLE");
		params.chamadoPelaTela = true;

		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.inicializaNota(cabVO);
		ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);

		itemCheckoutVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
		itemCheckoutVO.setProperty("USOPROD", pui.getUsoProd());
		itemCheckoutVO.setProperty("VLRUNIT", pui.getVlrUnit());
		itemCheckoutVO.setProperty("PERCDESC", pui.getPercDesc());
		itemCheckoutVO.setProperty("CONTROLE", pui.getControle());
		itemCheckoutVO.setProperty("NUTAB", pui.getNuTab());
		itemCheckoutVO.setProperty("PRECOBASE", pui.getPrecoBase());
		itemCheckoutVO.setProperty("NUPROMOCAO", pui.getNuPromocao());

		if ((StringUtils.getEmptyAsNull(itemCheckoutVO.asString("CODVOL")) == null) && (StringUtils.getEmptyAsNull(pui.getCodVol()) != null)) {
			itemCheckoutVO.setProperty("CODVOL", pui.getCodVol());
		}
	}
	
	private void calcularValoresItemCheckout(EntityFacade dwfFacade, CentralItemNota central, DynamicVO cabVO, DynamicVO itemCheckoutVO, String campoAlterado) throws Exception {
		DynamicVO itemNotaVO = buildItemNota(dwfFacade, itemCheckoutVO);
		itemNotaVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
		if (itemCheckoutVO.containsProperty("CALCULAVALORESCENTRAL")) {
			itemNotaVO.setProperty("CALCULAVALORESCENTRAL", itemCheckoutVO.getProperty("CALCULAVALORESCENTRAL"));
		}
		String vlrAnterior = itemCheckoutVO.containsProperty("VLRANTERIORCAMPO") ? itemCheckoutVO.asString("VLRANTERIORCAMPO") : null;
		central.recalcularValores(campoAlterado, vlrAnterior, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

		Iterator<String> ite = UPDATE_PROPERTIES.iterator();
		String campo;
		while (ite.hasNext()) {
			campo = ite.next();
			if (itemNotaVO.containsProperty(campo) && itemCheckoutVO.containsProperty(campo)) {
				itemCheckoutVO.setProperty(campo, itemNotaVO.getProperty(campo));
			}
		}
	}
	
	private void salvarCabecalho(EntityFacade dwfFacade, Element params, BigDecimal nuNota) throws Exception {
		Element recordsElem = XMLUtils.getRequiredChild(params, "records");
		Element notaElem = (Element)recordsElem.getChildren().iterator().next();

		ValueObjectManager manager = ValueObjectManager.getSingleton();
		EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
		manager.updateValueObject(notaVO, notaElem, dao, true);

		Element newItemElem = manager.buildElementFromValueObject(notaVO, true, "row", null);
		PrePersistEntityState notaState = CACHelper.buildPrePersistState(newItemElem, "CabecalhoNota");

		CACHelper helper = new CACHelper();
		helper.incluirAlterarCabecalho(AuthenticationInfo.getCurrent(), notaState);
	}
	
	@SuppressWarnings("unchecked")
	private void removerItens(EntityFacade dwfFacade, ServiceContext ctx, Collection<DynamicVO> itens) throws Exception {
		EntityDAO itemNotaDAO = dwfFacade.getDAOInstance("ItemNota");		
		CACHelper helper = new CACHelper();

		Iterator<DynamicVO> it = itens.iterator();
		while (it.hasNext()) {
			DynamicVO vo = it.next();
			if (vo.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
				PersistentLocalEntity itemNotaEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA")});
				DynamicVO itemNotaVO = (DynamicVO)itemNotaEntity.getValueObject();

				helper.excluirItemNota(itemNotaVO, dwfFacade, itemNotaDAO, itemNotaEntity, ctx);
			} else {
				dwfFacade.removeEntity("CheckoutItem", new Object[]{vo.asBigDecimal("NUCKC"), vo.asBigDecimal("SEQCKI")});
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void incluirAlterarItens(EntityFacade dwfFacade, ServiceContext ctx, Collection<DynamicVO> itens) throws Exception {		
		if (itens.isEmpty()) return;

		EntityDAO itemCheckoutDAO = dwfFacade.getDAOInstance("CheckoutItem");
		CACHelper helper = new CACHelper();
		ValueObjectManager manager = ValueObjectManager.getSingleton();

		for (DynamicVO vo : itens) {
			if (vo.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
				DynamicVO newItemVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ItemNota");
				manager.copyValueObject(vo, newItemVO);
				UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(newItemVO);

				Element newItemElem = manager.buildElementFromValueObject(newItemVO, true, "row", null);
				PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(newItemElem, "ItemNota");

				helper.incluirAlterarItem(newItemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(itemNotaState), false);
			} else {
				PersistentLocalEntity entity = null;

				if ((vo.asBigDecimalOrZero("NUCKC").compareTo(BigDecimal.ZERO) > 0) && (vo.asBigDecimalOrZero("SEQCKI").compareTo(BigDecimal.ZERO) > 0)) {
					try {
						entity = dwfFacade.findEntityByPrimaryKey("CheckoutItem", new Object[]{vo.asBigDecimal("NUCKC"), vo.asBigDecimal("SEQCKI")});
					} catch (FinderException e) {
						entity = null;
					}
				}

				if (entity != null) {
					Element newItemElem = manager.buildElementFromValueObject(vo, true, "row", null);
					entity = dwfFacade.findEntityByPrimaryKey("CheckoutItem", new Object[]{vo.asBigDecimal("NUCKC"), vo.asBigDecimal("SEQCKI")});

					DynamicVO oldItemVO = (DynamicVO)entity.getValueObject();
					manager.updateValueObject(oldItemVO, newItemElem, itemCheckoutDAO);
					oldItemVO.setProperty("STATUS", "L");
					oldItemVO.setProperty("MENSAGEM", null);
					oldItemVO.setProperty("DHALTER", TimeUtils.getNow());
					entity.setValueObject((EntityVO)oldItemVO);
				} else {
					DynamicVO newItemVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
					manager.copyValueObject(vo, newItemVO);
					newItemVO.setPrimaryKey(null);
					newItemVO.setProperty("SEQCKI", null);
					dwfFacade.createEntity("CheckoutItem", (EntityVO)newItemVO);
				}
			}
		}
	}
}
