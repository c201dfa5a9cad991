package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.utils.SatUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.comercial.nfe.GeradorXmlCFe;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * This bean drives fiscal equipment sends and checkout financial previews and compensation for
 * notes.
 */
public class CACSPBean implements SessionBean {
	/**
	 * This field is static, so every instance shares it. Each entry point resets it to zero before
	 * use.
	 */
	private static BigDecimal nuNotaPDV = BigDecimal.ZERO;
	public static void requisitarEnviarDadosVenda(BigDecimal nuNota, EntityFacade dwFacade) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			DynamicVO usuVO = (DynamicVO)dwFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
			DynamicVO cabVO = (DynamicVO)dwFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			
			// A note already marked A is refused before any equipment lookup or XML generation.
			if(cabVO.asString("STATUSCFE") != null && cabVO.asString("STATUSCFE").equals("A")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Nota já Aprovada."));
			}
			DynamicVO aparelhoVO = null;
			DynamicVO equipamentoFiscalVO = usuVO.asDymamicVO("CadastroEquipamentoFiscal");
			if(equipamentoFiscalVO == null && usuVO.asBigDecimalOrZero("CODEQUIP").compareTo(BigDecimal.ZERO) <= 0 ){
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Não foi identificado equipamento fiscal vinculado ao cadastro do Usuário!"));
			}
			if(equipamentoFiscalVO.asString("TIPOEQUIP").equals("SAT")) {
				aparelhoVO = (DynamicVO) dwFacade.findByDynamicFinderAsVO(new FinderWrapper("CadastroSat", "this.CODEQUIP = ?", new Object[] {equipamentoFiscalVO.asBigDecimal("CODEQUIP") })).iterator().next();
			} else if (equipamentoFiscalVO.asString("TIPOEQUIP").equals("MFE")) {
				aparelhoVO = (DynamicVO) dwFacade.findByDynamicFinderAsVO(new FinderWrapper("CadastroMfe", "this.CODEQUIP = ?", new Object[] {equipamentoFiscalVO.asBigDecimal("CODEQUIP") })).iterator().next();
			} else if(equipamentoFiscalVO.asString("TIPOEQUIP").equals("ECF")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Tipo de equipamento vinculado não é aceito para essa transação"));
			}
			
			final JsonObject dadosMensagem = new JsonObject();
			final DynamicVO finalTxAparelhoVO = aparelhoVO;
			// The first transaction builds the sale XML from the device record and marks the note
			// as sent.
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				public void doWithTx() throws Exception {
					GeradorXmlCFe geradorCfe = new GeradorXmlCFe(dwFacade, finalTxAparelhoVO);
					dadosMensagem.addProperty("dadosVenda", XMLUtils.elementToString(geradorCfe.gerarXmlNota(nuNota)));
					dadosMensagem.addProperty("codAtivacao", finalTxAparelhoVO.asString("CODATIVACAO"));
					cabVO.setProperty("STATUSCFE", "I");
					dwFacade.saveEntity("CabecalhoNota", (EntityVO)cabVO);
					
				}
			});
			// The equipment request runs between the two transactions, not inside either of them.
			JsonObject respostaEQF = SatUtils.requestEquipFiscalByHttpWebconnection("enviarDadosVenda", dadosMensagem, finalTxAparelhoVO.asString("MODELO"));
			
			
			final StringBuilder sbErro = new StringBuilder();
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				public void doWithTx() throws Exception {
					// A status of 1 stores the returned XML and marks the note A. Any other status
					// stores errorMessage and marks it E.
					if(respostaEQF.get("status").getAsInt() == 1) {
						
						Element notaRetorno = XMLUtils.stringToElement(new String(Base64Impl.decode(respostaEQF.get("retorno").getAsString())));
						
						DynamicVO nfeVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("ArquivoNFe");
						nfeVO.setProperty("NUNOTA", nuNota);
						nfeVO.setProperty("XML", XMLUtils.elementToString(notaRetorno).toCharArray());
						// The key is the infCFe Id attribute with its first three characters
						// dropped.
						nfeVO.setProperty("CHAVENFE", notaRetorno.getChild("infCFe").getAttribute("Id").getValue().substring(3));
						
						dwFacade.createEntity("ArquivoNFe", (EntityVO) nfeVO);
						
						cabVO.setProperty("STATUSCFE", "A");
						cabVO.setProperty("RETORNOEQUIPFISCAL", "Emitido com sucesso");
						
						dwFacade.saveEntity("CabecalhoNota", (EntityVO)cabVO);
						
					} else {
						String errorMessage = respostaEQF.get("errorMessage").getAsString();
						cabVO.setProperty("STATUSCFE", "E");
						cabVO.setProperty("RETORNOEQUIPFISCAL", errorMessage);
						dwFacade.saveEntity("CabecalhoNota", (EntityVO)cabVO);
						sbErro.append(errorMessage);
					}
					
				}
			});
			
			// This is raised only after the second transaction has committed, so status E and the
			// returned message stay saved even though the caller gets an exception.
			if(sbErro.toString() != null && StringUtils.isNotEmpty(sbErro.toString())) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException(sbErro.toString()));
			}
			
		}	
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			
		}
	}
	
	public void criaPreviaFinanceirosTPV(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		nuNotaPDV = BigDecimal.ZERO;
		
		try {
			CentralNotasUtil.finalizaSessao(null);
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
			JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);

			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
			final BigDecimal vlrCompensar = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "vlrCompensar");
			final Timestamp dtneg = XMLUtils.getAttributeAsTimestamp(notaElem, "DTNEG");
			final String tipRec = XMLUtils.getAttributeAsString(notaElem, "tipRec");
			final BigDecimal nuNotaCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "nuNota");
			
			// Financial compensation stays ignored unless tipRec is G, which turns it back on
			// before the second incluirNotaInterno call.
			JapeSession.putProperty("ignorar.compensacao.financeira", true);

			// The checkout items are added to the request nota element, which later note creation
			// reads through ctx.
			notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));
            final Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
 
			final BigDecimal codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));

			hnd.execWithTX(new JapeSession.TXBlock() {
	
				public void doWithTx() throws Exception {
					// Gera Nota
					if(nuNotaCkc.compareTo(BigDecimal.ZERO) <= 0) {
						incluirNotaInterno(ctx);
						nuNotaPDV = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");
					} else {
						nuNotaPDV = nuNotaCkc;
					}
					
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaPDV });
					
					if(vlrCompensar.compareTo(BigDecimal.ZERO) > 0) {
						JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", true);
						CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
						try {
							JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", true);
							helper.registrarCompensacao(cabVO, vlrCompensar);
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
						}
						
						// Only titles of the compensation credit type are collected here. Line 187
						// collects every other type. When the parameter is unset, both filters
						// compare against zero.
						financeiros.addAll(dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT = ?", new Object[] {nuNotaPDV, codTipTitCompCredito})));
					}
					
					if("G".equals(tipRec)){
						JapeSession.putProperty("ignorar.compensacao.financeira", false);
						JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(true));
						
						JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));
						
						JapeSession.putProperty("financeiros.ja.foram.criados", false);
						incluirNotaInterno(ctx);
						
						financeiros.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT <> ?", new Object[] {nuNotaPDV, codTipTitCompCredito} )));
					}
					
					// Every run of this block ends by throwing CanceledTransactionException, so
					// the note, compensation and financial records written here are not kept. Only
					// the value objects gathered into financeiros survive, and the next block
					// recreates them.
					throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
					
				}
			});
			
			if(CollectionUtils.isNotEmpty(financeiros)){
				hnd.execWithTX(new JapeSession.TXBlock() {
	
					
					public void doWithTx() throws Exception {
						ValueObjectManager manager = ValueObjectManager.getSingleton();
						
						// Each copy gets a cleared key, NUFIN and NUNOTA, and is tied to the
						// checkout through NUCKC with ORIGEM E and the request DTNEG. This lets it
						// exist without the note that was rolled back.
						for(DynamicVO financeiro : financeiros){
							DynamicVO destVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("Financeiro");
	
							manager.copyValueObject(financeiro, destVO);
	
							destVO.setPrimaryKey(null);
							destVO.clearReferences();
							
							destVO.setProperty("ORIGEM","E");
							destVO.setProperty("NUFIN", null);
							destVO.setProperty("NUNOTA", null);
							destVO.setProperty("NUCKC", nuCkc);
							destVO.setProperty("DTNEG", dtneg);
							
							dwfFacade.createEntity("Financeiro", (EntityVO) destVO);
						}
					}
				});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void criaCompensacaoCreditoPdvWeb(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		nuNotaPDV = BigDecimal.ZERO;

		try {
			CentralNotasUtil.finalizaSessao(null);
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
			JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);
	
			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
			final BigDecimal vlrCompensar = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "vlrCompensar");
			XMLUtils.getAttributeAsTimestamp(notaElem, "DTNEG");
			final String tipRec = XMLUtils.getAttributeAsString(notaElem, "tipRec");
			final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "nuNota");
			
			JapeSession.putProperty("ignorar.compensacao.financeira", true);
			JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
	
			notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));
			final BigDecimal codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));
	
			hnd.execWithTX(new JapeSession.TXBlock() {
	
				public void doWithTx() throws Exception {
					if (nuNota.compareTo(BigDecimal.ZERO) <= 0) {
						nuNotaPDV = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");
					} else {
						nuNotaPDV = nuNota;
					}

					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaPDV });
					
					BigDecimal nufinCompensacao = null;
					BigDecimal vlrDesdob = null;
					
					if (vlrCompensar.compareTo(BigDecimal.ZERO) > 0) {
						JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
						CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
						// Compensa no máximo o valor da nota
						if(vlrCompensar.compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) > 0) {
							helper.registrarCompensacao(cabVO, cabVO.asBigDecimalOrZero("VLRNOTA"));
						} else {
							helper.registrarCompensacao(cabVO, vlrCompensar);
						}

						FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT = ?", new Object[] { nuNota, codTipTitCompCredito });
						// With SEQUENCIA descending, the first record returned has the highest
						// sequence, and its NUFIN and VLRDESDOB are taken.
						finder.setOrderBy("SEQUENCIA DESC");
						Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
						
						DynamicVO financeiroCompensacaoVO = financeiros.size() > 0 ? (DynamicVO) financeiros.iterator().next() : null;
						
						if(financeiroCompensacaoVO != null) {
							nufinCompensacao =  financeiroCompensacaoVO.asBigDecimal("NUFIN");
							vlrDesdob = financeiroCompensacaoVO.asBigDecimal("VLRDESDOB");
						}
					}

					// For T, every financial record of the note that is not a compensation credit
					// is removed.
					if ("T".equals(tipRec)) {
						FinderWrapper finderFinanceiros = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT != ?", new Object[] { nuNota, codTipTitCompCredito });
						Collection<PersistentLocalEntity> financeirosToRemove = dwfFacade.findByDynamicFinder(finderFinanceiros);
						for (PersistentLocalEntity financeiroPersistent : financeirosToRemove) {
							financeiroPersistent.remove();
						}
					}

					if ("G".equals(tipRec)) {
						JapeSession.putProperty("ignorar.compensacao.financeira", false);
						JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(true));
						JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));
						JapeSession.putProperty("financeiros.ja.foram.criados", false);
						JapeSession.putProperty("mgecom.cac.origem.pdv.web", false);
						
						// vlrdesdob goes into the response only when a compensation record was
						// found. vlrCompensar must be positive for that to happen.
						if(nufinCompensacao != null){
							ctx.getBodyElement().addContent(new Element("vlrdesdob").addContent(vlrDesdob.toString()));
						}
					}
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Financial records linked to the checkout are moved to the note. NUCKC is cleared and ORIGEM
	 * is set to E.
	 */
	private void transporFinanceirosParaRecebimentoTipoTitulo(BigDecimal nuNota,
			BigDecimal nuCkc) throws Exception {
		PersistentLocalEntity finEntity = null;
		DynamicVO finVO = null;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<?> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUCKC = ?", new Object[]{nuCkc}));
		Iterator<?> ite = financeiros.iterator();
		while(ite.hasNext()){
			finEntity = (PersistentLocalEntity) ite.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("NUCKC", null);
			finVO.setProperty("ORIGEM", "E");
			finVO.setProperty("NUNOTA", nuNota);
			finEntity.setValueObject((EntityVO) finVO);
		}
		// finVO holds the last record iterated, so its CODTIPTIT goes into the context. With no
		// records, nothing is put.
		if(finVO != null){
			JapeSessionContext.putProperty("CHECKOUT_TIPO_TITULO", finVO.asBigDecimal("CODTIPTIT"));
		}
	}
	
	private void alterarValorFinanceiro(BigDecimal nuCkc, BigDecimal troco) throws Exception {
		PersistentLocalEntity finEntity = null;
		DynamicVO finVO = null;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUCKC = ? AND this.TPAGNFCE IN (01, 02)", new Object[]{nuCkc});
		// Only the record with the highest NUFIN among the matches is adjusted.
		finder.setOrderBy("NUFIN DESC");
		Collection<?> financeiros = dwfFacade.findByDynamicFinder(finder);
		if(financeiros != null && !financeiros.isEmpty()){
			finEntity = (PersistentLocalEntity) financeiros.iterator().next();
			finVO = (DynamicVO) finEntity.getValueObject();
			// The change is subtracted from the two-decimal value. For example, 50.00 minus 7.50
			// gives 42.50.
			BigDecimal novoValor = finVO.asBigDecimal("VLRDESDOB").setScale(2).subtract(troco, BigDecimalUtil.MATH_CTX);
			finVO.setProperty("VLRDESDOB", novoValor);
			finEntity.setValueObject((EntityVO) finVO);
		}
	}
	
}
