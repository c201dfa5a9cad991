/*
 * Implements the quick-sale layout services declared by ConfiguradorLayoutVendaRapidaSP. Each
 * operation opens a JapeSession, reads a required element from the request body, works through the
 * DWF EntityFacade or the LayoutCVRHelper and ConsultaIndexadaVendaRapidaHelper helpers, appends
 * any result to the response body and closes the session in finally. Layouts are LayoutVendaRapida
 * rows, and a TOP is bound to a layout through the NULAYOUTCVR column of TipoOperacao, which
 * vincularTops, desvincularTops and getTops write or query. saveConfigToken, vincularTops and
 * desvincularTops report failures through throwExceptionRollingBack, which uses the stored
 * SessionContext; the other methods use MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.ConsultaIndexadaVendaRapidaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.LayoutCVRHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguradorLayoutVendaRapidaSPBean implements SessionBean {
	private SessionContext context;

	public ConfiguradorLayoutVendaRapidaSPBean() {
	}

	/**
	 * Creates a layout and returns its key as a layout element holding NULAYOUT. DESCRICAO and
	 * MODELO are both required, even when LAYOUTVAZIO is true and the model name is not used.
	 */
	public void criarLayout(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String descricao = XMLUtils.getRequiredAttributeAsString(params, "DESCRICAO");
			String nomeModelo = XMLUtils.getRequiredAttributeAsString(params, "MODELO");
			// LAYOUTVAZIO true means an empty layout; when it is false,
			// LayoutCVRHelper.insertLayout builds the layout from the named model.
			boolean usaModelo = !XMLUtils.getAttributeAsBoolean(params, "LAYOUTVAZIO");
			BigDecimal nuLayout = null;
			if (usaModelo)
				nuLayout = LayoutCVRHelper.insertLayout(nomeModelo, descricao);
			else {
				// An empty layout starts from the entity's default values with only DESCRICAO set
				// and PADRAO 'N', so getMetadadosCVR's PADRAO = 'S' fallback does not pick it up.
				DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LayoutVendaRapida");
				vo.setProperty("DESCRICAO", descricao);
				vo.setProperty("PADRAO", "N");
				dwfFacade.createEntity("LayoutVendaRapida", (EntityVO) vo);
				// The key is read back from the same vo after createEntity, so the response
				// depends on creation having filled NULAYOUT into it.
				nuLayout = vo.asBigDecimal("NULAYOUT");
			}
			Element layoutElem = new Element("layout");
			XMLUtils.addContentElement(layoutElem, "NULAYOUT", nuLayout);
			ctx.getBodyElement().addContent(layoutElem);
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns one layout element with consulta (LAYOUT), carrinho (LAYOUT2) and configuracoes
	 * (CONFIG) sections, plus a variaveis section describing the logged-in user.
	 */
	public void getMetadadosCVR(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuLayout");
			DynamicVO layoutVO = null;
			// A missing nuLayout arrives as zero and skips the key lookup, going straight to the
			// default layout.
			if (!BigDecimalUtil.isEmpty(nuLayout)) {
				try {
					// A FinderException for an unknown key is swallowed, so the request falls back
					// to the default layout instead of failing.
					layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LayoutVendaRapida", new Object[]{nuLayout});
				} catch (FinderException localFinderException) {
				}
			}
			// Fallback is the first LayoutVendaRapida with PADRAO = 'S'; if several rows are
			// marked, which one comes first depends on the finder's order.
			if (layoutVO == null) {
				Collection<DynamicVO> layouts = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LayoutVendaRapida",
						"this.PADRAO = 'S'"));
				if (CollectionUtils.isNotEmpty(layouts))
					layoutVO = (DynamicVO) layouts.iterator().next();
			}
			Element layoutElem = new Element("layout");
			Element consultaElem = new Element("consulta");
			Element carrinhoElem = new Element("carrinho");
			Element configElem = new Element("configuracoes");
			// With neither a stored nor a default layout, the sections come from XML definitions
			// and the layout element gets no nuLayout attribute.
			if (layoutVO == null) {
				consultaElem.addContent(LayoutCVRHelper.buildLayoutFromXML("LAYOUT"));
				carrinhoElem.addContent(LayoutCVRHelper.buildLayoutFromXML("LAYOUT2"));
				configElem.addContent(LayoutCVRHelper.buildConfigFromXML("CONFIG"));
			} else {
				XMLUtils.addAttributeElement(layoutElem, "nuLayout", layoutVO.asBigDecimalOrZero("NULAYOUT"));
				consultaElem.addContent(LayoutCVRHelper.buildLayoutFromVO(layoutVO, "LAYOUT"));
				carrinhoElem.addContent(LayoutCVRHelper.buildLayoutFromVO(layoutVO, "LAYOUT2"));
				configElem.addContent(LayoutCVRHelper.buildConfigFromVO(layoutVO, "CONFIG"));
			}
			layoutElem.addContent(consultaElem);
			layoutElem.addContent(carrinhoElem);
			layoutElem.addContent(configElem);

			// User values come from the current AuthenticationInfo; the Usuario row is read only
			// for its company and default cost-centre codes.
			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			BigDecimal codUsuLogado = auth.getUserID();
			// A missing user VO or null partner yields zero, which is then published as a null
			// usuario.logado.codparc.
			BigDecimal codParcUsuLogado = auth.getUsuVO() != null
					? BigDecimalUtil.getValueOrZero(auth.getUsuVO().getCODPARC())
					: BigDecimal.ZERO;

			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[]{codUsuLogado});

			// This is a HashMap, so the order of the variavel elements in the response is not
			// fixed.
			Map<String, Object> variaveis = new HashMap();
			variaveis.put("usuario", codUsuLogado);
			variaveis.put("usuario.codparc", auth.getCodParc());
			variaveis.put("usuario.logado.codparc", codParcUsuLogado.intValue() == 0 ? null : codParcUsuLogado);
			variaveis.put("usuario.codcontato", auth.getCodContato());
			variaveis.put("usuario.vendedor", ComercialUtils.getVendedorUsuLogado(codUsuLogado));
			// A null CODEMP, and likewise a null CODCENCUSPAD below, is sent as 0 rather than
			// omitted.
			variaveis.put("usuario.empresa",
					usuarioVO.asBigDecimal("CODEMP") == null ? BigDecimal.ZERO : usuarioVO.asBigDecimal("CODEMP"));
			variaveis.put("usuario.centroresultado", usuarioVO.asBigDecimal("CODCENCUSPAD") == null ? BigDecimal.ZERO
					: usuarioVO.asBigDecimal("CODCENCUSPAD"));

			Element variaveisElem = new Element("variaveis");
			Iterator ite = variaveis.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				Element varElement = new Element("variavel");
				XMLUtils.setAttibuteValue(varElement, "nome", entry.getKey());
				// A null value, such as usuario.logado.codparc for a user whose partner is 0,
				// produces a variavel with only the nome attribute.
				if (entry.getValue() != null) {
					XMLUtils.setAttibuteValue(varElement, "valor", entry.getValue());
				}
				variaveisElem.addContent(varElement);
			}
			layoutElem.addContent(variaveisElem);

			ctx.getBodyElement().addContent(layoutElem);
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The token configuration metadata is built entirely by ConsultaIndexadaVendaRapidaHelper;
	 * this method only supplies the session and appends the result.
	 */
	public void getMetadadosConfigToken(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ConsultaIndexadaVendaRapidaHelper helperVR = new ConsultaIndexadaVendaRapidaHelper();
			ctx.getBodyElement().addContent(helperVR.getMetadadosConfigToken());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void saveConfigToken(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element config = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			ConsultaIndexadaVendaRapidaHelper helperVR = new ConsultaIndexadaVendaRapidaHelper();
			helperVR.saveConfigToken(config);
		} catch (Exception e) {
			// Unlike the read-only methods, this error passes through SPBeanUtils together with
			// the session context.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Binds each TOP listed under vinculo to the layout given in NULAYOUT. Every child element is
	 * treated as a TOP regardless of its name and must carry CODTIPOPER, and a code with no
	 * TipoOperacao row is skipped silently.
	 */
	public void vincularTops(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element vinculoElem = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "vinculo");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimal(vinculoElem, "NULAYOUT");
			Collection<Element> listTops = vinculoElem.getChildren();
			for (Element topElem : listTops) {
				BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(topElem, "CODTIPOPER");
				Collection<PersistentLocalEntity> topsEntity = dwfFacade
						.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipOper}));
				if (!topsEntity.isEmpty()) {
					PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
					DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
					// Only an unbound TOP is updated. A TOP already bound to any layout, including
					// the requested one, raises COM_E00778, which is registered with SKError and
					// ends the loop through throwExceptionRollingBack.
					if (topVO.getProperty("NULAYOUTCVR") == null) {
						topVO.setProperty("NULAYOUTCVR", nuLayout);
						topEntity.setValueObject((EntityVO) topVO);
					} else {
						throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00778",
								new IllegalStateException("A TOP \"" + topVO.getProperty("CODTIPOPER") + " - "
										+ topVO.getProperty("DESCROPER") + "\" já está vinculada ao layout \""
										+ topVO.getProperty("NULAYOUTCVR") + " - "
										+ topVO.getProperty("LayoutNota.DESCRICAO") + "\".")));
					}
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Clears NULAYOUTCVR on each TOP listed under desvinculo, whatever layout it is bound to. No
	 * layout key is read, and codes with no TipoOperacao row are skipped.
	 */
	public void desvincularTops(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element desvinculoElem = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "desvinculo");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Collection<Element> listTops = desvinculoElem.getChildren();
			for (Element topElem : listTops) {
				BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(topElem, "CODTIPOPER");
				Collection<PersistentLocalEntity> topsEntity = dwfFacade
						.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipOper}));
				if (!topsEntity.isEmpty()) {
					PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
					DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
					topVO.setProperty("NULAYOUTCVR", null);
					topEntity.setValueObject((EntityVO) topVO);
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists TOPs for the layout editor. disponiveis holds each unbound TOP with the requested
	 * TIPMOV; selecionadas is added only when NULAYOUT is given and holds the TOPs bound to that
	 * layout.
	 */
	public void getTops(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element criterio = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimal(criterio, "NULAYOUT");
			String tipMov = XMLUtils.getAttributeAsString(criterio, "TIPMOV");
			// The parameters are passed to the finder separately from the where text and fill its
			// ? placeholders in order.
			Collection<Object> params = new ArrayList();
			params.add(tipMov);
			StringBuffer where = new StringBuffer();
			where.append("this.NULAYOUTCVR IS NULL ");
			where.append(" AND this.TIPMOV = ? ");
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), params.toArray());
			Collection<DynamicVO> topsDisponiveisVO = dwfFacade.findByDynamicFinderAsVO(finder);
			Element topsDisponiveisElem = new Element("disponiveis");
			for (DynamicVO topVO : topsDisponiveisVO) {
				Element topElem = new Element("top");
				XMLUtils.addContentElement(topElem, "CODTIPOPER", topVO.getProperty("CODTIPOPER"));
				XMLUtils.addContentElement(topElem, "DESCROPER", topVO.getProperty("DESCROPER"));
				topsDisponiveisElem.addContent(topElem);
			}
			ctx.getBodyElement().addContent(topsDisponiveisElem);
			// Without NULAYOUT, the response carries only the disponiveis element.
			if (nuLayout != null) {
				params = new ArrayList();
				where = new StringBuffer();
				where.append("this.NULAYOUTCVR = ?");
				params.add(nuLayout);
				finder = new FinderWrapper("TipoOperacao", where.toString(), params.toArray());
				Collection<DynamicVO> topsSelecionadasVO = dwfFacade.findByDynamicFinderAsVO(finder);
				Element topsSelecionadasElem = new Element("selecionadas");
				for (DynamicVO topVO : topsSelecionadasVO) {
					Element topElem = new Element("top");
					XMLUtils.addContentElement(topElem, "CODTIPOPER", topVO.getProperty("CODTIPOPER"));
					XMLUtils.addContentElement(topElem, "DESCROPER", topVO.getProperty("DESCROPER"));
					topsSelecionadasElem.addContent(topElem);
				}
				ctx.getBodyElement().addContent(topsSelecionadasElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The EJB container calls this before any business method, so context is set by the time
	 * throwExceptionRollingBack needs it.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Shared failure path for the writing methods. It hands the stored context to SPBeanUtils and
	 * so depends on setSessionContext having run.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
	}
}
