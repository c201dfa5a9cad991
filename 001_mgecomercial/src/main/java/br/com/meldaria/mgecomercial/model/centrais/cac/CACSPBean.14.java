package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.Regra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.ProdutoGenericoListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean for the CAC service calls. Each public operation opens its own JapeSession, sets
 * the finder row limit to -1, and closes the session in finally, so no session outlives a call.
 */
public class CACSPBean implements SessionBean {
	
	/**
	 * Applies the change amount to the note's financial entry with the highest NUFIN among payment
	 * types 01 to 04. Nothing changes when no entry matches or troco is not positive. troco must
	 * not be null, since compareTo is called on it.
	 */
	private void alterarValorFinanceiroTroco(BigDecimal nuNota, BigDecimal troco) throws Exception {
		PersistentLocalEntity finEntity = null;
		DynamicVO finVO=null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		 FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.TPAGNFCE IN (01, 02, 03, 04)", new Object[] { nuNota });

	        // Descending NUFIN makes the first element the highest-numbered entry, and only that
	        // entry is adjusted.
	        finder.setOrderBy("NUFIN DESC");
	        BigDecimal vlrTotalFinanceiro = BigDecimal.ZERO;

	        Collection<?> financeiros = dwfFacade.findByDynamicFinder(finder);
	        if ((null != financeiros) && (!financeiros.isEmpty())) {

	        	finEntity= (PersistentLocalEntity)(financeiros.iterator().next());
	        	finVO=(DynamicVO)finEntity.getValueObject();

	        	// Types 01, 02, 03 and 04 all lead to the same call, so adding a type-specific
	        	// rule means changing only its own branch.
	        	if((finVO.asString("TPAGNFCE").equals("01") && troco.compareTo(BigDecimal.ZERO) > 0)) {

	        		descontandoTroco(nuNota, troco, finEntity, finVO, dwfFacade, vlrTotalFinanceiro);
	        	}else if (finVO.asString("TPAGNFCE").equals("02") && troco.compareTo(BigDecimal.ZERO) > 0){

	    			descontandoTroco(nuNota, troco, finEntity, finVO, dwfFacade, vlrTotalFinanceiro);
	    		}else if((finVO.asString("TPAGNFCE").equals("03") || finVO.asString("TPAGNFCE").equals("04")) && troco.compareTo(BigDecimal.ZERO) > 0){

	    			descontandoTroco(nuNota, troco, finEntity, finVO, dwfFacade, vlrTotalFinanceiro);
	    		}


	        }
	}

	/**
	 * Runs only when troco is strictly below VLRDESDOB. An equal or larger troco leaves both the
	 * entry and the header untouched. For example, with VLRDESDOB 100.00 and troco 15.50,
	 * VLRDESDOB becomes 84.50 and the header TROCO grows by 15.50.
	 */
	public void descontandoTroco(BigDecimal nuNota, BigDecimal troco, PersistentLocalEntity finEntity, DynamicVO finVO,
			EntityFacade dwfFacade, BigDecimal vlrTotalFinanceiro) throws Exception, PersistenceException {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if(troco.compareTo(finVO.asBigDecimal("VLRDESDOB")) < 0)
		{
		if(troco != null && troco.compareTo(BigDecimal.ZERO) > 0) {
	        // The header's TROCO must already be non-null, because add is called on it.
	        cabVO.setProperty("TROCO", cabVO.asBigDecimal("TROCO").add(troco));
	        // setScale(2) without a rounding mode throws ArithmeticException when rounding would
	        // be needed. So VLRDESDOB and the difference must not carry more than two significant
	        // decimals.
	        BigDecimal novoValor =finVO.asBigDecimal("VLRDESDOB").setScale(2).subtract(troco, BigDecimalUtil.MATH_CTX).setScale(2);

	        finVO.setProperty("VLRDESDOB", novoValor);
	        finEntity.setValueObject((EntityVO) finVO);

	        dwfFacade.saveEntity("CabecalhoNota", cabVO);
	        troco = BigDecimal.ZERO;
	        }
		}
	} 
	

    /**
     * Runs the whole include in one transaction. Any failure is rethrown as MGEModelException, and
     * nothing from the call is kept.
     */
    public void incluirNota(final ServiceContext serviceCtx)
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                	incluirNotaInterno(serviceCtx);
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Includes the notes in one transaction. Then, if confirmarPedido is set, it confirms each
     * note after that transaction has finished. A failing confirmation is recorded and does not
     * stop the others.
     */
    public void incluirConfirmarNota(final ServiceContext serviceCtx)
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            final boolean confirmar = XMLUtils.getAttributeAsBoolean(
                    serviceCtx.getRequestBody(), "confirmarPedido");
            //Mensagens de erro do processo de confirmar nota, por nota.
			final Map<BigDecimal, String> mensagemPorNota = new HashMap<BigDecimal, String>();
			// Holds the pending approval XML. It reaches the response only inside notasErro, and
			// only when some note stays unconfirmed.
			final Element avisoElement = new Element("avisos");
            // Carries the note numbers out of the anonymous transaction block, where only final
            // locals can be referenced.
            final FinalWrapper<Collection<BigDecimal>> finalWrapper = new FinalWrapper<Collection<BigDecimal>>();

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                	final BarramentoRegra.DadosBarramento dadosBarramento = incluirNotaInterno(serviceCtx);
                	if(dadosBarramento != null){
                		final Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
                		Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
                		
                		for(EntityPrimaryKey primaryKey : pksEnvolvidas){
                			// Only header keys are added to the involved keys, so a note sent
                			// without a cabecalho element is never confirmed here. The first key
                			// value is taken as NUNOTA.
                			notas.add((BigDecimal) primaryKey.getValues()[0]);
                		}
                		if (!dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
                			avisoElement.addContent(LiberacaoAlcadaHelper
                					.buildXMLLiberacoesPendentes(dadosBarramento
                							.getLiberacoesSolicitadas()));
                		}
                		
                		finalWrapper.setWrapperReference(notas);
                	}
                }
            });
            if(confirmar && CollectionUtils.isNotEmpty(finalWrapper.getWrapperReference())){
            	CACHelper cacHelper = new CACHelper();
            	//O elemento filho (nota) é montado para cada nota processada que não foi confirmada, com a mensagem de erro da confirmação.
				Element erroElem = new Element("notasErro");
            	
				for (BigDecimal nunota : finalWrapper.getWrapperReference()) {
					
					try{
                		cacHelper.processarConfirmacao(nunota);
					}catch (Exception e){
						mensagemPorNota.put(nunota, e.getMessage());
					}
					// Confirmation is judged by STATUSNOTA being L in TGFCAB, not by whether
					// processarConfirmacao threw.
					boolean confirmada = "L".equals(NativeSql.getString("STATUSNOTA","TGFCAB","NUNOTA =?",nunota));	
					if(!confirmada){
						if(!mensagemPorNota.isEmpty()){
							Element notaElem = new Element("nota");
							XMLUtils.addCDATAContentElement(notaElem, "mensagemErro", mensagemPorNota.get(nunota));
							XMLUtils.addContentElement(notaElem, "nunota", nunota);
							erroElem.addContent(notaElem);
						}
						// A JDOM element can have only one parent. The getParent check attaches
						// avisos once, even when several notes stay unconfirmed.
						if(avisoElement.getChildren().size() > 0 && avisoElement.getParent() == null){
							erroElem.addContent(avisoElement);
						}
						
					}
                		}
				
				// notasErro is added whenever confirmation ran, even if every note was confirmed
				// and it has no children.
				serviceCtx.getBodyElement().addContent(erroElem);
                
            }
            

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
        
    /**
     * Accepts either a notas list or a single nota child. For each note it saves the header, then
     * the items, then relinks the giro records. Messages, approvals, prints and header keys are
     * gathered for one result. It runs inside the caller's transaction.
     */
    public BarramentoRegra.DadosBarramento incluirNotaInterno(ServiceContext serviceCtx)
			throws Exception {

		CACHelper.setupContext(serviceCtx);

		Element notasElem = serviceCtx.getRequestBody().getChild("notas");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();

		if (notasElem != null) {
			Element regrasElement = notasElem.getChild("regras");
			if (regrasElement != null) {
				// Detached so that getChildren on notas below does not treat the regras element as
				// a note.
				regrasElement.detach();
				Map<String, Collection<Regra>> regrasPorEntidade = new HashMap<String, Collection<Regra>>();
				for (Element regra : regrasElement.getChildren("regra")) {
					String entityName = XMLUtils.getRequiredAttributeAsString(
							regra, "entityName");
					Collection<Regra> regras = regrasPorEntidade.get(entityName);
					if (regras == null) {
						regras = new ArrayList<Regra>();
						regrasPorEntidade.put(entityName, regras);
					}
					String nomeClasseRegra = XMLUtils.getRequiredContentAsString(regra);
					Class<?> classeRegra = ClasspathUtils
							.getClassFromContextClassLoader(nomeClasseRegra);
					if (classeRegra == null || !Regra.class.isAssignableFrom(classeRegra)) {
						throw new MGEModelException("Classe de regra inválida: " + nomeClasseRegra);
					}
					// The rule class needs a public no-argument constructor. An unknown or
					// non-Regra class aborts the whole include.
					regras.add((Regra) classeRegra.newInstance());
				}
				for (String entity : regrasPorEntidade.keySet()) {
					// Rules are kept per entity under REGRA_SESSAO_ plus the entity name, for
					// example REGRA_SESSAO_CabecalhoNota.
					JapeSession.putProperty("REGRA_SESSAO_" + entity,
							regrasPorEntidade.get(entity));
				}
			}
		}

		List<Element> notas;
		if (notasElem == null) {
			notas = new ArrayList<Element>();
			notas.add(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(),
					"nota"));
		} else {
			notas = notasElem.getChildren();
		}

		ProdutoGenericoListener prodGenListener = null;

		if (notasElem != null) {
			// The listener is created only for the exact value S. One instance is shared by the
			// helpers of every note.
			if ("S".equals(XMLUtils.getAttributeAsString(notasElem,
					"usaProdGenListener"))) {
				prodGenListener = new ProdutoGenericoListener();

			}
		}

		for (Element notaElem : notas) {
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem,
					"NUNOTA");

			Element cabecalhoElem = notaElem.getChild("cabecalho");

			CACHelper cacHelper = new CACHelper();
			cacHelper.setAplicarDescontoUnidadesAlternativas(true);

			if (prodGenListener != null) {
				cacHelper.addIncluirAlterarListener(prodGenListener);
			}

			if (cabecalhoElem != null) {
				BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(
						serviceCtx, cabecalhoElem);

				dadosBarramento.addMensagem(bRegrasCab.getMensagens());
				dadosBarramento.addLiberacaoSolicitada(bRegrasCab
						.getLiberacoesSolicitadas());
				dadosBarramento.addImpressaoSolicitada(bRegrasCab
						.getImpressoesSolicitadas());
				dadosBarramento.addPKEnvolvida((EntityPrimaryKey) bRegrasCab.getState()
						.getEntity().getPrimaryKey());

				// The number from the saved header replaces the NUNOTA attribute, so a new note
				// gets its number here.
				nuNota = ((DynamicVO) bRegrasCab.getState().getEntity()
						.getValueObject()).asBigDecimal("NUNOTA");
			}

			// Fails when there is neither a header nor a NUNOTA attribute, because items and giro
			// records need the number.
			if (nuNota == null)
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR,
								"COM_E00210",
								new MGEModelException(
										"Erro interno: Numero único da nota não informado."));

			// Only affects a nota element directly under the request body. This writes the
			// assigned number back into the request.
			if (serviceCtx.getRequestBody().getChild("nota") != null) {
				serviceCtx.getRequestBody().getChild("nota")
						.setAttribute("NUNOTA", nuNota.toString());
			}

			Element itensElem = notaElem.getChild("itens");
			if (itensElem != null) {

				final BarramentoRegra.DadosBarramento dadosBarramentoItens = cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensElem, true);
				dadosBarramento.addMensagem(dadosBarramentoItens.getMensagens());
				dadosBarramento.addLiberacaoSolicitada(dadosBarramentoItens.getLiberacoesSolicitadas());
				dadosBarramento.addImpressaoSolicitada(dadosBarramentoItens.getImpressoesSolicitadas());


			}

			Element analiseGiroElem = notaElem.getChild("analiseGiro");
			if (analiseGiroElem != null) {

				// Each giro record is located by the key read from its XML element and is pointed
				// at this note.
				for (Element analiseGiro : analiseGiroElem.getChildren("giro")) {
					EntityDAO daoGiro = dwfEntityFacade
							.getDAOInstance("GiroProduto");
					PersistentLocalEntity giro = dwfEntityFacade
							.findEntityByPrimaryKey("GiroProduto", daoGiro
									.getPrimaryKeyFromXMLElement(analiseGiro));
					EntityVO giroVO = (EntityVO) giro.getValueObject();
					((DynamicVO) giroVO).setProperty("NUNOTA", nuNota);
					giro.setValueObject(giroVO);
				}
			}
		}

		// The result is built once, after all notes have been processed.
		CACHelper.montaResultado(dadosBarramento, dwfEntityFacade
				.getDAOInstance("CabecalhoNota"), serviceCtx);

		return dadosBarramento;
	}
	/**
	 * Opens a JDBC session alongside the Jape session. In finally they are closed in reverse
	 * order.
	 */
	public void inicializaProdutoItemNota(final ServiceContext serviceCtx) throws MGEModelException{
		JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {

        	hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			CACHelper cacHelper = new CACHelper();
            cacHelper.inicializaProdutoItemNota(serviceCtx);
        } catch (Exception e) {
			MGEModelException.throwMe(e);
   		} finally {
	   		JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
	    }
	}

	/**
	 * An item counts as a warranty extension when a CompraVendavariosPedido row with the same
	 * NUNOTA and SEQUENCIA has NUNOTAORIG equal to that same note.
	 */
	public void itemEhExtensaoGarantia(final ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);

            Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");
            BigDecimal sequenciaServico = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQUENCIA");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NUNOTAORIG = ?");
            finder.setFinderArguments(new Object[] {nunota, sequenciaServico, nunota});
            Collection entities = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Element itemExtGarElem = new Element("itemExtGar");
            XMLUtils.addAttributeElement(itemExtGarElem, "ehExtGar", !entities.isEmpty());
            serviceCtx.getBodyElement().addContent(itemExtGarElem);
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
			JapeSession.close(hnd);
	    }
	}

	public void recalcularCustosPrecos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(ctx);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(),	"nota"), "nuNota");
			DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",nuNota);
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			
			Collection<String> msgAvisos = null;
			
			// With PRECIFICA set to A, the cost is not recalculated and only a warning is
			// returned.
			if ("A".equals(topVO.asString("PRECIFICA"))){
				msgAvisos = new ArrayList<String>();
				msgAvisos.add("TOP com o campo precifica marcado como 'Atualiza custo pelo agendador', custo não recalculado");
			}else{	
				PrecoCustoHelper precoCusto = new PrecoCustoHelper();
				msgAvisos = precoCusto.calcularCustoEntradaNota(nuNota, jdbc);
			}
				
			// calcularCustoEntradaNota must return a non-null collection, since isEmpty is called
			// on it.
			if(!msgAvisos.isEmpty()){
				Element avisosElem = new Element("avisos");
				for (String msg : msgAvisos) {
					Element msgElem = new Element("aviso");
					msgElem.addContent(msg);
					avisosElem.addContent(msgElem);
				}
				
				ctx.getBodyElement().addContent(avisosElem);
			}
			
		}catch(Exception e){
			throwsMGEExceptionRollingBack(e);
		}finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void refazerFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;

	    try {
	        hnd = JapeSession.open();
	        hnd.setFindersMaxRows(-1);
	        CACHelper.setupContext(serviceCtx);

	        Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
	        BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

	        Boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(notaElem, "isFromPDVWeb");	        
	        if (isFromPDVWeb) {
	            JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
	        }

	        CentralFinanceiro financeiro = new CentralFinanceiro();
	        financeiro.inicializaNota(nuNota);
			// Set only after inicializaNota, so initialization runs without it. It is removed in
			// finally so the flag does not remain in the context after this call.
			JapeSessionContext.putProperty("calcular.outros.impostos","false");
			financeiro.refazerFinanceiro();
	    } catch (Exception e) {
	    	throwsMGEExceptionRollingBack(e);
	    } finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
	        JapeSession.close(hnd);
	    }
	}
	
	public void restringirParceiros(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);

            BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);
            // When the user has no restricting vendors, no restricao element is added.
            if (!vendedores.isEmpty()) {
            	Element restricao = new Element("restricao");
            	for (BigDecimal vendedor : vendedores) {
            		XMLUtils.addContentElement(restricao, "vendedor", vendedor);
            	}
            	serviceCtx.getBodyElement().addContent(restricao);
            }
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
			JapeSession.close(hnd);
	    }
	}

}
