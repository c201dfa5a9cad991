package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.DuplicacaoNotaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.EnvioEmailNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean for the CAC service calls. Each public method reads its XML request from the
 * ServiceContext and appends its answer to the response body. The JAPE session opened in try is
 * always closed in finally.
 */
public class CACSPBean implements SessionBean {

	public void duplicarNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // ao abrir uma sessão deve-se usar try-catch caso para que a sessão seja finalizada dentro de um finally
			hnd.setFindersMaxRows(-1); // ao abrir uma sessão de tem-se que definir para qualquer pesquisa que for realizada não haverá um número máximo de linhas de resultado
			
			CACHelper.setupContext(serviceCtx);
			Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			DuplicacaoNotaHelper.DuplicacaoParams params = parseParams(notasElement);
			// duplicarTodosItens decides whether each nota's "itens" element is read at all.
			Map<BigDecimal, Set<BigDecimal>> itensPorNotaOrigem = parseItensPorNota(notasElement, params.duplicarTodosItens);
			
			// Only notas that made it into the map are locked. Locking happens before the helper
			// is built so no other request changes them mid-duplication.
			LockTableUtils.lockNotasBD(itensPorNotaOrigem.keySet());
			
			DuplicacaoNotaHelper helper = DuplicacaoNotaHelper.buildHelper(params, itensPorNotaOrigem);
			// This property is set on the open session before duplicarNotas runs, so it is in
			// effect for the whole duplication.
			JapeSession.putProperty("br.com.meldaria.mgefin.mostrar.sugestao.venda", Boolean.FALSE);
			List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = helper.duplicarNotas();
			addDuplicacoesToResponse(serviceCtx, duplicacoes);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd); // finalizando a sessão do JAPE.
		}
	}
	
	private void addDuplicacoesToResponse(ServiceContext serviceCtx, List<DuplicacaoNotaHelper.Duplicacao> duplicacoes) {
		Element notasDuplicadasElem = new Element("notas");
		for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
			Element duplicacaoElem = duplicacaoToXml(duplicacao);
			notasDuplicadasElem.addContent(duplicacaoElem);
		}
		
		serviceCtx.getBodyElement().addContent(notasDuplicadasElem);
	}
	
	private DuplicacaoNotaHelper.DuplicacaoParams parseParams(Element notasElement) throws Exception {
		DuplicacaoNotaHelper.DuplicacaoParams params = new DuplicacaoNotaHelper.DuplicacaoParams();
		params.codigoTopDestino = XMLUtils.getRequiredAttributeAsBigDecimal(notasElement, "top");
		params.dataSaida = XMLUtils.getAttributeAsTimestamp(notasElement, "dataSaida");
		params.atualizaPreco = XMLUtils.getAttributeAsBoolean(notasElement, "atualizaPreco");
		params.serie = XMLUtils.getAttributeAsString(notasElement, "serie");
		params.duplicarTodosItens = XMLUtils.getAttributeAsBoolean(notasElement, "duplicarTodosItens");
		return params;
	}
	
	private Map<BigDecimal, Set<BigDecimal>> parseItensPorNota(Element notasElement, boolean duplicarTodos) throws Exception {
		List<Element> notasElementList = notasElement.getChildren("nota");
		Map<BigDecimal, Set<BigDecimal>> itensPorNota = new HashMap<BigDecimal, Set<BigDecimal>>();
		for (Element notaElement : notasElementList) {
			BigDecimal numeroNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "NUNOTA");
			if (duplicarTodos) {
				// A null item set means every item of the nota is duplicated.
				itensPorNota.put(numeroNota, null);
			} else {
				Set<BigDecimal> itens = getSequenciaItensParaDuplicar(notaElement);
				// A nota with no selected items is left out of the map entirely. It is then
				// neither locked nor duplicated.
				if (itens != null && itens.size() > 0) {
					itensPorNota.put(numeroNota, itens);
				}
			}
		}
		return itensPorNota;
	}
	
	private Set<BigDecimal> getSequenciaItensParaDuplicar(Element notaElement) throws Exception {
		Set<BigDecimal> itensParaDuplicar = new HashSet<BigDecimal>();

		// When items are chosen individually, every nota must carry an "itens" child or parsing
		// fails.
		Element itensElement = XMLUtils.getRequiredChild(notaElement, "itens");
		List<Element> listaItens = itensElement.getChildren("item");
		for (Element element : listaItens) {
			// Repeated item sequences collapse into one because the set holds each value once.
			itensParaDuplicar.add(XMLUtils.getContentAsBigDecimal(element));
		}

		return itensParaDuplicar;
	}
	
	private Element duplicacaoToXml(DuplicacaoNotaHelper.Duplicacao duplicacao) {
		Element duplicacaoElem = new Element("nota");
		// The response pairs each new nota with its origin and the destination movement type, one
		// "nota" element per duplication.
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", duplicacao.numeroNotaDestino);
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);
		XMLUtils.addAttributeElement(duplicacaoElem, "tipMovDestino", duplicacao.tipMovDestino);
		return duplicacaoElem;
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void enviarEmails(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // ao abrir uma sessão deve-se usar try-catch caso para que a sessão seja finalizada dentro de um finally
			hnd.setFindersMaxRows(-1); // ao abrir uma sessão de tem-se que definir para qualquer pesquisa que for realizada não haverá um número máximo de linhas de resultado
			
			Element modeloPorDestinatarios = XMLUtils.getChild(ctx.getRequestBody(), "modelo");
			EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
			
			boolean hasAnySent = true;
			
			if (modeloPorDestinatarios != null) {
				BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(modeloPorDestinatarios, "nuNota");
				Map emailsToSendByResource = EnvioEmailNotaHelper.buildEmailsToSendByResource(modeloPorDestinatarios);	
	    		envioEmail.inicializaNota(nuNota);
	    		
	    		boolean resultSent = envioEmail.enviarEmails(emailsToSendByResource);
	    		// hasAnySent ends true only when every send returned true. With no nota elements
	    		// it stays true.
	    		hasAnySent = hasAnySent && resultSent;
			} else {
				List notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");
				for (Iterator ite = notas.iterator(); ite.hasNext();) {
					envioEmail.inicializaNota(XMLUtils.getRequiredContentAsBigDecimal((Element) ite.next()));
					
					boolean resultSent = envioEmail.enviarEmails();
		    		hasAnySent = hasAnySent && resultSent;
				}
			}
			
			Element info = new Element("info");
			XMLUtils.addAttributeElement(info, "hasAnySent", String.valueOf(hasAnySent));
			
			// hasMsg is always written, either "true" or "false", so the client can rely on it
			// being present.
			if (!envioEmail.getMensagens().isEmpty()) {
				XMLUtils.addAttributeElement(info, "hasMsg", String.valueOf(true));
				Element messagesElem = new Element("messages");
				
				for (String message : envioEmail.getMensagens()) {
					Element messageElem = new Element("message");
					XMLUtils.addAttributeElement(messageElem, "value", message);
					messagesElem.addContent(messageElem);
				}
				
				info.addContent(messagesElem);
			} else {
				XMLUtils.addAttributeElement(info, "hasMsg", String.valueOf(false));
			}
			
			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd); // finalizando a sessão do JAPE.
		}
	}

	@SuppressWarnings("unchecked")
	public void montarListaParaEnvioEmails(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // ao abrir uma sessão deve-se usar try-catch caso para que a sessão seja finalizada dentro de um finally
			hnd.setFindersMaxRows(-1); // ao abrir uma sessão de tem-se que definir para qualquer pesquisa que for realizada não haverá um número máximo de linhas de resultado
			
			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Collection<BigDecimal> nuNotaCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "nota");
			// Only the first nota of the request is used to build the recipient model. An empty
			// "notas" list makes next() throw NoSuchElementException, which throwMe wraps.
			Element modeloElem = EnvioEmailNotaHelper.buildEmailsToElement(nuNotaCollection.iterator().next());
			ctx.getBodyElement().addContent(modeloElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd); // finalizando a sessão do JAPE.
		}
	}

	public void excluirFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // abrindo a sessão do JAPE
			hnd.setFindersMaxRows(-1); // não vamos limitar o número de linhas de retorno
			
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			// Only the first "item" under "itens" is used as the financial primary key.
			Element financeiroElem = XMLUtils.getRequiredChild(
					XMLUtils.getRequiredChild(notaElem, "itens"), "item");
			
			EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			EntityPrimaryKey key = itemDAO.getPrimaryKeyFromXMLElement(financeiroElem);
			CACHelper.excluirFinanceiro(serviceCtx, key);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd); // fechando a seção do JAPE
		}
	}

	public void excluirItemNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			// This check runs outside the deletion transaction and reads the same NUNOTA that is
			// locked later.
			verificaSeTemOPCriadaParaItemNotaEvent(getNota(serviceCtx), serviceCtx);
			
			excluirItemNota(hnd, serviceCtx);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void excluirItemNota(final JapeSession.SessionHandle hnd, final ServiceContext serviceCtx) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
		    public void doWithTx() throws Exception {
		    	// This block is redoable. The context is reset before each redo so a retry starts
		    	// from the request instead of whatever the failed attempt left in serviceCtx.
		    	hnd.setTxBeforeRedoAction(new Runnable() {
		    		public void run() {
		    			serviceCtx.reset();
		    		}
		    	});
		    	
		    	// The lock is taken inside the transaction and before deletion, so every redo
		    	// locks again.
		    	LockTableUtils.lockNotaBD(getNota(serviceCtx));
		    	
				CACHelper cacHelper = new CACHelper();
				cacHelper.excluirItemNota(serviceCtx);
		    }
		});
	}
	
	private BigDecimal getNota(ServiceContext ctx) throws Exception {
		Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
		Element itemElem = XMLUtils.getRequiredChild(
				XMLUtils.getRequiredChild(notaElem, "itens"), "item");
		
		// Here NUNOTA is the content of a child of the first item. getNotas instead reads it as an
		// attribute of each nota.
		return XMLUtils.getContentChildAsBigDecimal(itemElem, "NUNOTA");
	}

	public void excluirNotas(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			excluirNotas(hnd, serviceCtx);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void excluirNotas(final JapeSession.SessionHandle hnd, final ServiceContext serviceCtx) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
		    public void doWithTx() throws Exception {
		    	// Same redo rule as excluirItemNota: reset the context before each retry.
		    	hnd.setTxBeforeRedoAction(new Runnable() {
		    		public void run() {
		    			serviceCtx.reset();
		    		}
		    	});
		    	
		    	LockTableUtils.lockNotasBD(getNotas(serviceCtx));
		    	
				CACHelper cacHelper = new CACHelper();
				cacHelper.excluirNotas(serviceCtx);
		    }
		});
	}

	private Collection<BigDecimal> getNotas(ServiceContext ctx) throws Exception {
		Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>();
		
		Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		for (Element notaElem : notasElem.getChildren("nota")) {
			// NUNOTA is required on every nota. One missing attribute fails the whole deletion
			// before any lock is taken.
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
			nuNotaCollection.add(nuNota);
		}
		
		return nuNotaCollection;
	}

	public void getCamposFinanceiroSomenteLeitura(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
		
			CACHelper.setupContext(serviceCtx);
			
			Element financeiroElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "FINANCEIRO");
			
			BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(financeiroElem, "NOTA");
			BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(financeiroElem, "SEQUENCIA");
			BigDecimal codTipTit = XMLUtils.getRequiredContentChildAsBigDecimal(financeiroElem, "CODTIPTIT");
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			// The header VO is loaded by NUNOTA before CentralFinanceiro is initialized, because
			// getCamposSomenteLeitura works on that nota.
			centralFinanceiro.inicializaNota(cabVO, null);

			CentralFinanceiro.FinanceiroInfo fi = centralFinanceiro.getCamposSomenteLeitura(sequencia, codTipTit);
			
			serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(fi, "FIN"));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void getInfoCamposItemNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
			
			CACHelper cacHelper = new CACHelper();
			// The lock uses the resource name built for incluirAlterarItemNota, not one named
			// after this method.
			cacHelper.lockResource(nuNota, "br.com.meldaria.mgecomercial.model.centrais.cac.CACSPBean.incluirAlterarItemNota.nunota");
			cacHelper.getInfoCamposItemNota(serviceCtx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getInfoFinanceiroFrete(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open(); // abrindo a sessão do JAPE
			hnd.setFindersMaxRows(-1); // não vamos limitar o número de linhas de retorno
			
			CACHelper.setupContext(serviceCtx);
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper(); // sempre que utilizar o jdbcWrapper tem que abrir sessão e fechar sessão finalmente
			jdbc.openSession();
			
			Element nota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(nota, "nuNota");
			BigDecimal codParcTrans = XMLUtils.getAttributeAsBigDecimal(nota, "codParcTransp");
			Timestamp dtNeg = XMLUtils.getAttributeAsTimestamp(nota, "dtNeg");
			
			boolean possuiOrigSimulacaoFreteAut = possuiOrigemComSimulacaoAutomaticaFrete(jdbc, nuNota);
			
			Element infoElem = new Element("info");
			// When the origin uses automatic freight simulation, only this flag is returned. None
			// of the other freight attributes are written.
			if (possuiOrigSimulacaoFreteAut) {
				XMLUtils.addAttributeElement(infoElem, "possuiOrigSimulacaoFreteAut", "S");
			} else {
				ImpostosHelpper impostosHelper = new ImpostosHelpper();
				impostosHelper.carregarNota(nuNota);
				DynamicVO cabVO = impostosHelper.getNotaVO();
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				
				BigDecimal aliquotaFrete = BigDecimal.ZERO;
				ValoresCabecalhoNota valores = new ValoresCabecalhoNota();
				// The freight rate stays zero unless ICMS applies to this nota and operation type.
				if (valores.seCalcICMS(cabVO, topVO, impostosHelper)) {
					aliquotaFrete = BigDecimalUtil.getValueOrZero(impostosHelper.getInfoAliquota().aliquotaFrete);
				}
				BigDecimal vlrIrfFrete = impostosHelper.getVlrIRFFrete(codParcTrans);
				
				// Any FreteNotaFinanceiro row whose NUFIN is linked to this nota through TGFFNF
				// counts as an existing freight financial.
				Collection<?> fretesNotaFin = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FreteNotaFinanceiro", "NUFIN IN (SELECT DISTINCT NUFIN FROM TGFFNF F1 WHERE F1.NUNOTA = ?)", new Object[]{nuNota}));
				boolean temFreteNotaFin = fretesNotaFin.size() > 0;
				
				// data mínima de negociação: 30 dias antes da data informada
				Timestamp dtNegMinima = null;
				// Without dtNeg, dtNegMinima stays null and is still passed to the formatter for
				// the response.
				if (dtNeg != null) {
					dtNegMinima = new Timestamp(TimeUtils.add(dtNeg.getTime(), -30, 5));
				}
				
				boolean paramUsaSTEmbutidoPreco = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
				
				String tipoMov = cabVO.asString("TIPMOV");
				boolean showPopUpFinanceiroFrete = !temFreteNotaFin;
				// The popup is shown only when TIPMOV occurs in the string "V-C-D-T" and no
				// freight financial exists yet. When the ST-embedded-in-price parameter is on,
				// purchases ("C") are always excluded.
				if ((paramUsaSTEmbutidoPreco && "C".equals(tipoMov)) || "V-C-D-T".indexOf(tipoMov) <=  -1) {
					showPopUpFinanceiroFrete = false;
				}

				//Busca descrições das entidades Empresa e Parceiro Transportadora
				String campoDescricaoEntidadeEmpresa = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Empresa");
				String campoDescricaoEntidadeParcTransp = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Transportadora");
				
				XMLUtils.addAttributeElement(infoElem, "aliquotaFrete", aliquotaFrete);
				XMLUtils.addAttributeElement(infoElem, "vlrIrfFrete", vlrIrfFrete);
				XMLUtils.addAttributeElement(infoElem, "temFreteFinNota", String.valueOf(temFreteNotaFin));
				XMLUtils.addAttributeElement(infoElem, "dtNegMinima", TimeUtils.formataDDMMYYYY(dtNegMinima));
				XMLUtils.addAttributeElement(infoElem, "campodescemp", campoDescricaoEntidadeEmpresa);
				XMLUtils.addAttributeElement(infoElem, "campodescparc", campoDescricaoEntidadeParcTransp);
				XMLUtils.addAttributeElement(infoElem, "showMovFinanceiroFrete", showPopUpFinanceiroFrete);
			}
			
			serviceCtx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the JAPE session it depends on. jdbc is still null
			// if the failure happened before getJdbcWrapper.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd); // fechando a seção do JAPE
		}
	}
	
    public void incluirAlterarCabecalhoNota(ServiceContext serviceCtx) throws MGEModelException {
    	try {
    		CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalhoNota(serviceCtx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		}
    }
}
