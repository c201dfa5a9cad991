package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	private SessionContext sessionContext;

	public void getConfigBasicaConsultaProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element configReq = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = XMLUtils.getRequiredAttributeAsString(configReq, "resourceID");
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, "OrdenacaoCfg:" + resourceID);		
			Element configuracao = new Element("configuracao");
			
			XMLUtils.setAttibuteValue(configuracao, "usaLocal", ((Boolean)MGECoreParameter.getParameter("com.utiliza.local")?"S":"N"));
			XMLUtils.setAttibuteValue(configuracao, "usaControle", ((Boolean)MGECoreParameter.getParameter("com.utiliza.controle")?"S":"N"));
			XMLUtils.setAttibuteValue(configuracao, "usaPrecoLocal", ((Boolean)MGECoreParameter.getParameter("com.preco.por.local")?"S":"N"));
			XMLUtils.setAttibuteValue(configuracao, "usaPrecoControle", ((Boolean)MGECoreParameter.getParameter("com.preco.por.controle")?"S":"N"));

			// Series fields are hidden when the user's CONTACESSO string contains "4" anywhere,
			// not only as a whole token.
			XMLUtils.setAttibuteValue(configuracao, "inibeSerie", buscaContAcesso().contains("4")?"S":"N");
			
			Element configConsProd = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, false);
			// Attributes and children of the product config are cloned into configuracao. An
			// attribute with the same name as one set above replaces it, so these values win over
			// the usaLocal and similar flags.
			Collection<Attribute> configConsProdAttribs = configConsProd.getAttributes();
			for (Attribute attrib : configConsProdAttribs) {
				configuracao.setAttribute((Attribute)attrib.clone());
			}
			configuracao.addContent(configConsProd.cloneContent());
			
			
			// Panel-result attributes are copied after the product config, so on a name clash they
			// override it.
			Element configConsPanRes = processarConfigPainelResultado(codUsuLogado, resourceID);
			Collection<Attribute> configConsPanResAttribs = configConsPanRes.getAttributes();
			for (Attribute attrib : configConsPanResAttribs) {
				configuracao.setAttribute((Attribute)attrib.clone());
			}
			configuracao.addContent(configConsPanRes.cloneContent());
			
			// The ordering element is attached directly rather than cloned; it must not already
			// have a parent.
			if (ordenacao != null)
				configuracao.addContent(ordenacao);
			// The price-context panel is added only when the table-type parameter is set.
			BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");
			if (tipoTabPrecos != null) {
				configuracao.addContent(getConfigPanContextoPreco(tipoTabPrecos, codUsuLogado));
			}

			TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
			// The marker is emitted only for an active token configuration; otherwise the element
			// is absent rather than false.
			if (tokenProduto != null && tokenProduto.isAtivo()) {
				Element usaConfiguracaoAvancada = new Element("usaConfiguracaoAvancadaToken");
				usaConfiguracaoAvancada.setText("true");
				configuracao.addContent(usaConfiguracaoAvancada);
			}

			ctx.getBodyElement().addContent(configuracao);
		} catch (Exception e) {
			// Any failure is rethrown through SPBeanUtils together with the session context so the
			// bean's transaction is rolled back. The finally block always closes the Jape session,
			// even on error.
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private String buscaContAcesso() throws Exception {
		DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
		
		// A null CONTACESSO becomes an empty string, so the contains check above sees no "4" and
		// does not hide series fields.
		return StringUtils.getNullAsEmpty(usuVO.asString("CONTACESSO"));
	}
	
	public void getConfigBuscaAvancada(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean usaBuscaPorToken = XMLUtils.getAttributeAsBoolean(criterio, "usaBuscaToken");
			
			if(usaBuscaPorToken) {
				// Token and non-token advanced-search configs are stored under different prefixes,
				// so each keeps its own saved state for the same resourceID.
				String resourceID = "BuscaAvancTokenCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);				
				
				// With no saved token config, a fixed default is returned carrying tipoBuscaToken
				// 0 and buscaCodProdToken false.
				if(config == null) {
					Document doc = XMLUtils.buildDocumentFromString("<buscaAvancada resourceID=\"br.com.meldaria.com.cons.consultaProdutos\" usaBuscaToken=\"true\"><tipoBuscaToken>0</tipoBuscaToken><buscaCodProdToken>false</buscaCodProdToken></buscaAvancada>");
					config = doc.detachRootElement();
				}
				
				ctx.getBodyElement().addContent(config);
			} else {
				String resourceID = "BuscaAvancCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
				ctx.getBodyElement().addContent(loadConfigBuscaAvancada(resourceID, codUsuLogado));
			}
		} catch (Exception e) {
			// Unlike the other service methods, errors here go through MGEModelException.throwMe
			// without the session context, so no explicit rollback is requested.
			MGEModelException.throwMe(e);
		} finally {			
			JapeSession.close(hnd);
		}
	}

	private Element loadConfigBuscaAvancada(String resourceId , BigDecimal codUsuLogado) throws Exception {
		Map<String, Element> savedFieldByName = null;
		Element buscaAvancada = ConfigUtils.getConfigAsXML(codUsuLogado, resourceId);
				
		// The global parameter is the default; a USAR_BUSCA_CONTENDO attribute on the user's saved
		// config overrides it. If neither gives a value, toString below fails on null.
		Boolean usarBuscaContendo = MGECoreParameter.getParameterAsBoolean("consulta.produto.busca.contendo");
		
		if (buscaAvancada != null) {
			// Saved children are keyed by element name, which buildCampoBuscaAvancada matches
			// against field names; with duplicate names the map decides which one is kept.
			savedFieldByName = ReflectUtils.buildMapFromCollection(buscaAvancada.getChildren(), new ReflectUtils.KeyBuilder() {
				@Override
				public Object build(Object item) {
					return ((Element)item).getName();
				}
			});
			
			Attribute att = buscaAvancada.getAttribute("USAR_BUSCA_CONTENDO");
			
			if(att != null) {
				usarBuscaContendo = att.getBooleanValue();
			}

		}			
		Element buscaElement = new Element("buscaAvancada");
		
		Attribute usaBuscaContendoAtt = new Attribute("USAR_BUSCA_CONTENDO",usarBuscaContendo.toString());
		
		buscaElement.setAttribute(usaBuscaContendoAtt);
		
		boolean buscaPelaChave = (buscaAvancada != null)?XMLUtils.getAttributeAsBoolean(buscaAvancada, "BUSCA_PELA_CHAVE"):false;
		XMLUtils.addAttributeElement(buscaElement, "BUSCA_PELA_CHAVE", buscaPelaChave);
		
		boolean buscaPalavraInteira =  (buscaAvancada != null)?XMLUtils.getAttributeAsBoolean(buscaAvancada, "BUSCA_PALAVRA_INTEIRA"):false;
		XMLUtils.addAttributeElement(buscaElement, "BUSCA_PALAVRA_INTEIRA", buscaPalavraInteira);
				
		EntityDAO produtoDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
		EntityDAO grupoDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("GrupoProduto");
		EntityDAO codigoBarrasDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("CodigoBarras");
		EntityDAO relacionamentoParceiroProdutoDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("RelacionamentoParceiroProduto");
		
		Map<String, EntityPropertyDescriptor> produtoFieldsByName = produtoDao.getSQLProvider().getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> grupoFieldsByName = grupoDao.getSQLProvider().getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> codigoBarrasByCodBarras = codigoBarrasDao.getSQLProvider().getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> produtoEquivalenteByCodProParc = relacionamentoParceiroProdutoDao.getSQLProvider().getAllFieldsByName();
		
		// The fixed fields are emitted in this order before the additional Produto fields, so the
		// client receives them first. Group, barcode and equivalent-product fields take explicit
		// labels instead of the field description.
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("CODPROD"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("DESCRPROD"), "TGFPRO", savedFieldByName));    	
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("CARACTERISTICAS"), "TGFPRO", savedFieldByName));    	
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("COMPLDESC"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("REFERENCIA"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(grupoFieldsByName.get("DESCRGRUPOPROD"), "TGFGRU", "Grupo", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("LOCALIZACAO"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("REFFORN"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoFieldsByName.get("MARCA"), "TGFPRO", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(codigoBarrasByCodBarras.get("CODBARRA"), "TGFBAR", "C\u00f3digo de Barras", savedFieldByName));
		buscaElement.addContent(buildCampoBuscaAvancada(produtoEquivalenteByCodProParc.get("CODPROPARC"), "TGFPAP", "Prod. Equivalente", savedFieldByName));
		
		Iterator ite = produtoFieldsByName.entrySet().iterator();
		
		while(ite.hasNext()) {
			Map.Entry<String, EntityPropertyDescriptor> entry = (Map.Entry<String, EntityPropertyDescriptor>)ite.next();
			
			EntityPropertyDescriptor epd = entry.getValue();
			
			EntityField field = epd.getField();
						
			// Only persistent fields whose user type is I, F or S and whose properties mark them
			// "adicional" = "S" are offered beyond the fixed list. The check is a substring test
			// against "I-F-S", so a user type of "-" or a multi-letter value such as "I-F" would
			// also pass.
			if (!field.isTransient() && "I-F-S".indexOf(field.getUserType()) > -1) {
				// The user object is cast to a Map without a null check; every field reaching this
				// line must carry one.
				Map fieldProperties = (Map) field.getUserObject();
				if ("S".equals(fieldProperties.get("adicional"))) {
					buscaElement.addContent(buildCampoBuscaAvancada(epd, "TGFPRO", savedFieldByName));
				}				
			}
			
		}
					
		return buscaElement;
	}
	
	private Element buildCampoBuscaAvancada(EntityPropertyDescriptor epd, String tableName, Map<String, Element> savedFieldByName) throws MGEModelException {
		return buildCampoBuscaAvancada(epd, tableName, epd.getField().getDescription(), savedFieldByName);
	}
	
	private Element buildCampoBuscaAvancada(EntityPropertyDescriptor epd, String tableName, String description, Map<String, Element> savedFieldByName) throws MGEModelException {
		EntityField field = epd.getField();
		String id = field.getName();    	
		Element campoElem = new Element(id);
		campoElem.setAttribute("LABEL", description);
		String pesquisar = "N";
		// A field the user never saved, or any field when no config exists, defaults to PESQUISAR
		// = "N".
		if (savedFieldByName != null && savedFieldByName.containsKey(id)) {
			pesquisar = XMLUtils.getAttributeAsString(savedFieldByName.get(id), "PESQUISAR");
		}
		campoElem.setAttribute("PESQUISAR", pesquisar);

		String type = field.getUserType();
		if ("S".equals(type)) {
			DBColumnMetadata cmd = epd.getColumnMetadata();
			// String columns wider than 255 are reported as type "T" so the client can treat them
			// as long text; a missing column metadata keeps "S".
			if (cmd != null && cmd.getColumnSize() > 255) {
				type = "T";
			} 	              	
		}

		campoElem.setAttribute("TIPO", type);

		campoElem.setAttribute("TABELA", tableName);
		
		return campoElem;
	}

	public void getConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
	    try {hnd = JapeSession.open();
	      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
	      String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
	      boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");
	      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

	      Element configuracao = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, restaurarConfig);
	      XMLUtils.setAttibuteValue(configuracao, "inibeSerie", buscaContAcesso().contains("4")?"S":"N");
	      
	      // A contact code on the authentication marks a B2B session, and the client is told
	      // through the b2bMode attribute.
	      if (((AuthenticationInfo)ctx.getAutentication()).getCodContato() != null) {
	        configuracao.setAttribute("b2bMode", "true");
	      }

	      BigDecimal tipoTabPrecos = (BigDecimal)ParameterUtils.getParameter("os.tipo.tabela.preco");
	      if (tipoTabPrecos != null) {
	        configuracao.addContent(getConfigPanContextoPreco(tipoTabPrecos, codUsuLogado));
	      }

	      TokenProdutoHelper.TokenProduto tokenProduto = TokenProdutoHelper.getConfigToken();
	      if ((tokenProduto != null) && (tokenProduto.isAtivo())) {
	        Element usaConfiguracaoAvancada = new Element("usaConfiguracaoAvancadaToken");
	        usaConfiguracaoAvancada.setText("true");
	        configuracao.addContent(usaConfiguracaoAvancada);
	      }

	      ctx.getBodyElement().addContent(configuracao);
	    } catch (Exception e) {
	      SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
	    } finally {
	      JapeSession.close(hnd);
	    }
	}

	public void getConfigPainelResultado(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
	    try {hnd = JapeSession.open();
	      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
	      String resourceID = "PanResultCfg:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
	      boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");
	      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

	      Element configPainelResultado = null;

	      // A user id of exactly zero takes its own path: restoring blanks the saved config with
	      // an empty string and returns nothing, so the default panel is sent; other users pass
	      // restaurarConfig to the three-argument lookup instead.
	      if (codUsuLogado != null && codUsuLogado.signum() == 0) {
	        if (restaurarConfig) {
	          ConfigUtils.salvarConfig(codUsuLogado, resourceID, "");
	        } else {
	          configPainelResultado = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
	        }
	      } else {
	        configPainelResultado = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID, restaurarConfig);
	      }

	      if (configPainelResultado != null) {
	        List precos = configPainelResultado.getChildren("precos");
	        Iterator ite = precos.iterator();
	        while (ite.hasNext()) {
	          Element precosEl = (Element)ite.next();
	          List preco = precosEl.getChildren("preco");
	          Iterator ite2 = preco.iterator();
	          while (ite2.hasNext()) {
	            Element precoEl = (Element)ite2.next();

	            BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(precoEl, "TABESPECIFICA");
	            // Saved price entries that lack CODTABPRECO get one added, so every preco element
	            // leaves here with that child. When TABESPECIFICA is absent or names no
	            // TabelaPreco row, the added element is empty rather than missing.
	            if (precoEl.getChild("CODTABPRECO") == null)
	            {
	              DynamicVO tabPrecoVO = null;
	              if (nuTab != null) {
	                tabPrecoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
	              }

	              Element codTabElem = new Element("CODTABPRECO");
	              if (tabPrecoVO != null) {
	                // A TabelaPreco row with a null CODTAB yields "0" here, not an empty element.
	                String codTab = BigDecimalUtil.getValueOrZero(tabPrecoVO.asBigDecimal("CODTAB")).toString();
	                codTabElem.addContent(codTab);
	              }
	              precoEl.addContent(codTabElem);
	            }
	          }
	        }

	        // The saved config is returned with CODTABPRECO entries filled in; when nothing is
	        // saved or it was just cleared, the default panel is sent instead.
	        ctx.getBodyElement().addContent(configPainelResultado);
	      } else {
	        ctx.getBodyElement().addContent(getConfigPainelResultadoDefault());
	      }
	    } catch (Exception e) {
	      SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
	    } finally {
	      JapeSession.close(hnd);
	    }
	}
	
	public void getConfigPainelResultadoProcessada(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
	    try {hnd = JapeSession.open();
	      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
	      String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
	      BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

	      ctx.getBodyElement().addContent(processarConfigPainelResultado(codUsuLogado, resourceID));
	    } catch (Exception e) {
	      SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
	    } finally {
	      JapeSession.close(hnd);
	    }
	}

	
}
