package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.SelecaoDocumentoSPBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;
import org.jdom.Element;

/**
 * Service operations for interest calculation over totals, simulation of payment
 * forms, reversal of financial entries, invoicing, export of CF-e files and
 * batch CF-e generation, together with a small helper inner class.
 */
public class CheckoutProdutoSPBean implements SessionBean {

	/**
	 * Reads TXJUROS, DTNEG, CODTIPVENDA and the ITENS installments, and answers with a single
	 * taxaSobreTotal element.
	 */
	public void calculaTaxaJurosSobreTotal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwf = null;

		try {
			hnd = JapeSession.open();
			dwf = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal txJuros = XMLUtils.getRequiredContentChildAsBigDecimal(params, "TXJUROS");
			Timestamp dtNeg = XMLUtils.getRequiredContentChildAsTimeStamp(params, "DTNEG");
			BigDecimal codTipVenda = XMLUtils.getRequiredContentChildAsBigDecimal(params, "CODTIPVENDA");

			Element financeirosXml = XMLUtils.getRequiredChild(params, "ITENS");

			Collection<DynamicVO> financeirosColl = new ArrayList<DynamicVO>();
			for (Object financeiroObj : financeirosXml.getChildren()) {
				Element financeiroXml = (Element) financeiroObj;
				DynamicVO financeiroVO = (DynamicVO) dwf.getDefaultValueObjectInstance("Financeiro");
				financeiroVO.setProperty("VLRDESDOB", XMLUtils.getRequiredContentChildAsBigDecimal(financeiroXml, "VLRDESDOB"));
				// DTVENC_TIME arrives as epoch milliseconds, not as a formatted date.
				financeiroVO.setProperty("DTVENC", new Timestamp(Long.parseLong(XMLUtils.getRequiredContentChildAsString(financeiroXml, "DTVENC_TIME"))));

				financeirosColl.add(financeiroVO);
			}

			FinderWrapper fw = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[]{codTipVenda});
			fw.setOrderBy("DHALTER DESC");

			Collection<DynamicVO> negociacoesColl = dwf.findByDynamicFinderAsVO(fw);
			// Ordering by DHALTER DESC makes the first row the latest version of the negotiation
			// type. An empty result makes next() throw, which reaches the caller as an
			// MGEModelException.
			DynamicVO negociacaoVO = negociacoesColl.iterator().next();
			BigDecimal taxaSobreTotal = calculaTaxaJurosSobreTotal(financeirosColl, dtNeg, txJuros, negociacaoVO);
			Element taxaSobreTotalElement = new Element("taxaSobreTotal");
			XMLUtils.setText(taxaSobreTotalElement, taxaSobreTotal);
			ctx.getBodyElement().addContent(taxaSobreTotalElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Takes the expected interest over the given installments and expresses it as a fraction of
	 * their combined value.
	 */
	private BigDecimal calculaTaxaJurosSobreTotal(Collection<DynamicVO> financeirosColl, Timestamp dtNeg, BigDecimal txJuros, DynamicVO tpvVO) throws Exception {
		BigDecimal vlrJuros = BigDecimal.ZERO;
		BigDecimal vlrTotal = BigDecimal.ZERO;
		for (DynamicVO finVO : financeirosColl) {
			// Only installments due after DTNEG accrue interest, but every installment still
			// counts toward the total below, so installments due on or before DTNEG dilute the
			// ratio.
			if ((finVO.asTimestamp("DTVENC").getTime()) > dtNeg.getTime()) {
				vlrJuros = vlrJuros.add(calculaValorJuros(finVO.asBigDecimal("VLRDESDOB"), txJuros, finVO.asTimestamp("DTVENC"), dtNeg, tpvVO));
			}
			vlrTotal = vlrTotal.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
		}

		// Result is total interest divided by the sum of all VLRDESDOB, as a double ratio. For
		// example, items 100 and 200 with 6 of interest give 6 / 300 = 0.02. A zero total returns
		// zero instead of dividing.
		return vlrTotal.doubleValue() == 0D ? BigDecimal.ZERO : BigDecimal.valueOf(vlrJuros.doubleValue() / vlrTotal.doubleValue());
	}

	private BigDecimal calculaValorJuros(BigDecimal valor, BigDecimal txJuro, Timestamp dtVenc, Timestamp dtNeg, DynamicVO tpvVO) throws Exception {
		valor = BigDecimalUtil.getValueOrZero(valor);
		txJuro = BigDecimalUtil.getValueOrZero(txJuro);
		double valorLiquido;
		// When the negotiation type sets TIPOJURSIM, the monthly rate is divided by 30 and applied
		// over the days between DTVENC and DTNEG. The flag passed is true only for "S". Otherwise
		// the rate is a flat percentage, for example 200 at 3 gives 6.
		if (tpvVO.getProperty("TIPOJURSIM") != null) {
			int diasDeAtraso = TimeUtils.getDifference(dtVenc, dtNeg);
			valorLiquido = CalculoJuros.calculaJuros(valor.doubleValue(), diasDeAtraso,
					(txJuro.doubleValue() / 30D), ("S".equals(tpvVO.asString("TIPOJURSIM"))));
		} else {
			valorLiquido = valor.doubleValue() * (txJuro.doubleValue() / 100d);
		}
		return BigDecimal.valueOf(valorLiquido);
	}

	/**
	 * Saves one SimulacaoFormaPagamento row per item, switches the note to the chosen negotiation
	 * type and rebuilds its financial entries from the simulated total.
	 */
	public void criarCabecalhoSimulacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSession.putProperty("Cabecalho.selecionando.simulacao.forma.pgto", Boolean.TRUE);
			Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			BigDecimal codTipVenda = XMLUtils.getAttributeAsBigDecimal(notaElement, "CODTIPVENDA");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElement, "NUNOTA");
			Element ItensSimulacao = XMLUtils.getRequiredChild(notaElement, "ITENS");


			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO oldCabVO = (DynamicVO) cabEntity.getValueObject();

			// A confirmed note ("L") may only be changed when its TOP allows changes after
			// confirmation.
			if ("L".equals(oldCabVO.asString("STATUSNOTA")) && !ComercialUtils.permiteAlteracaoNotaConfirmada(oldCabVO)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00647",
						new Exception("A TOP não permite a alteração da nota/pedido após a confirmação."));
			}

			final String SIMULACAO_FORMA_PAGAMENTO = "SimulacaoFormaPagamento";
			BigDecimal totalSimulacoes = BigDecimal.ZERO;
			for (Object itemSimulacaoObj : ItensSimulacao.getChildren()) {
				Element itemSimulacaoXml = (Element) itemSimulacaoObj;
				DynamicVO simulacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(SIMULACAO_FORMA_PAGAMENTO);
				BigDecimal valorLiquido = XMLUtils.getRequiredContentChildAsBigDecimal(itemSimulacaoXml, "VALORLIQUIDO");

				totalSimulacoes = totalSimulacoes.add(valorLiquido);

				simulacaoVO.setProperty("VALORLIQUIDO", valorLiquido);
				simulacaoVO.setProperty("VALOR", XMLUtils.getRequiredContentChildAsBigDecimal(itemSimulacaoXml, "VALOR"));
				simulacaoVO.setProperty("TAXAJURO", XMLUtils.getRequiredContentChildAsBigDecimal(itemSimulacaoXml, "TAXAJURO"));
				simulacaoVO.setProperty("PARCELA", XMLUtils.getRequiredContentChildAsBigDecimal(itemSimulacaoXml, "PARCELA"));
				simulacaoVO.setProperty("NUNOTA", XMLUtils.getRequiredContentChildAsBigDecimal(itemSimulacaoXml, "NUNOTA"));
				simulacaoVO.setProperty("DTVENC", XMLUtils.getRequiredContentChildAsTimeStamp(itemSimulacaoXml, "DTVENC"));
				simulacaoVO.setProperty("CODTIPVENDA", XMLUtils.getRequiredContentChildAsBigDecimal(itemSimulacaoXml, "CODTIPVENDA"));
				dwfEntityFacade.saveEntity(SIMULACAO_FORMA_PAGAMENTO, (EntityVO) simulacaoVO);
			}

			// The clone is edited so that oldCabVO keeps the previous state, which
			// alteraTipoNegociacao and CentralFinanceiro compare against.
			DynamicVO newCabVO = oldCabVO.buildClone();
			newCabVO.setProperty("TipoNegociacao", tpvVO);
			newCabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			newCabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));

			cabEntity.setValueObject((EntityVO) newCabVO);

			// Re-reads the header so the following steps see the values as the entity stored them.
			newCabVO = (DynamicVO) cabEntity.getValueObject();

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();

			centralCabecalhoNota.inicializaNota(newCabVO);
			centralCabecalhoNota.alteraTipoNegociacao(newCabVO, oldCabVO, false, true);

			// VLRNOTA becomes the sum of the simulated VALORLIQUIDO values before the financial
			// check, so the entries are rebuilt on that total.
			newCabVO.setProperty("VLRNOTA", totalSimulacoes);

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();

			centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
			centralFinanceiro.checarFinanceiro();

			cabEntity.setValueObject((EntityVO) newCabVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Only the CentralCompraVenda flag is removed here, even when an exception was thrown.
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses a financial entry: it is marked as not received, and its change is taken off the
	 * note's change.
	 */
	public void estornaFinanceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nufin = XMLUtils.getRequiredContentChildAsBigDecimal(params, "nufin");
			PersistentLocalEntity financeiroPersistentEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nufin);
			DynamicVO financeiroVO = (DynamicVO) financeiroPersistentEntity.getValueObject();

			//Atualiza o troco do financeiro
			BigDecimal trocoPdvFinanceiroEstronado = financeiroVO.asBigDecimal("TROCOPDV");
			financeiroVO.setProperty("RECEBIDO", "N");
			financeiroVO.setProperty("TROCOPDV", BigDecimal.ZERO);

			//Atualiza o valor do troco da nota
			PersistentLocalEntity cabPersistentEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", financeiroVO.asBigDecimal("NUNOTA"));
			DynamicVO cabVO = (DynamicVO) cabPersistentEntity.getValueObject();
			// A null or non-positive TROCO on the note is left untouched. Otherwise, for example,
			// 10.00 minus 3.50 is stored as 6.50, rounded half-even to two places.
			if (cabVO.asBigDecimal("TROCO") != null && cabVO.asBigDecimal("TROCO").compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal newTrocoNota = cabVO.asBigDecimal("TROCO").subtract(trocoPdvFinanceiroEstronado);
				cabVO.setProperty("TROCO", newTrocoNota.setScale(2, RoundingMode.HALF_EVEN));
			}

			//Atualiza as entidades;
			financeiroPersistentEntity.setValueObject((EntityVO) financeiroVO);
			cabPersistentEntity.setValueObject((EntityVO) cabVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Invoices through SelecaoDocumentoSPBean and then flags the generated note with
	 * NOTAPORPEDIDOPDV = "S".
	 */
	public void faturar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(notas, "isFromPDVWeb");
			// Tells downstream invoicing whether the request came from the web PDV.
			JapeSession.putProperty("mgecom.cac.origem.pdv.web", isFromPDVWeb);
			new SelecaoDocumentoSPBean().faturar(ctx);
			// The new note number is read from the response body that
			// SelecaoDocumentoSPBean.faturar has just written.
			final String newNunota = XMLUtils.getContentAsString(ctx.getBodyElement().getChild("notas").getChild("nota"));
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity cabPersistentEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", newNunota);
					DynamicVO cabVO = (DynamicVO) cabPersistentEntity.getValueObject();
					cabVO.setProperty("NOTAPORPEDIDOPDV", "S");
					cabPersistentEntity.setValueObject((EntityVO) cabVO);
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the stored ArquivoNFe XML of the note into a session file that the caller retrieves
	 * under chaveSessaoArquivo.
	 */
	public void exportarArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String chaveSessaoArquivo = XMLUtils.getAttributeAsString(element, "chaveSessaoArquivo");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(element, "nuNota");

			// The temporary file is only removed when the JVM exits.
			File arquivo = File.createTempFile("enviarDadosVenda", ".xml", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
			DynamicVO nfeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nuNota);
			String arquivoImpressao = nfeVO.asString("XML");
			BufferedWriter bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
			bufWriteArquivo.write(arquivoImpressao);
			bufWriteArquivo.flush();
			bufWriteArquivo.close();
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			byte[] arquivoBytes = new byte[(int) arquivo.length()];
			FileInputStream fileInputStream = new FileInputStream(arquivo);
			fileInputStream.read(arquivoBytes);
			fileInputStream.close();
			// The name joins the "cfe_mod_59" prefix and the current date as yyyyMMdd, with no
			// separator.
			String nomeArquivo = "cfe_mod_59" + TimeUtils.getNow("yyyyMMdd") + ".xml";
			// Stored in the parent HTTP session so that the key stays reachable from the calling
			// screen.
			session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(nomeArquivo, null, arquivoBytes));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Issues a CF-e for the note, confirming it first when it is not yet confirmed.
	 */
	public void gerarLoteCfe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(element, "nuNota");
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			// Only documents of model 59 may be sent as CF-e.
			if (topVO.asBigDecimalOrZero("CODMODDOC").intValue() != 59) {
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR, null, new MGEModelException("Esta venda Não é uma CF-e para emissão"));
			}
			// An unconfirmed note is confirmed here and gets STATUSCFE "N" before sending. An
			// already confirmed note goes straight to sending.
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				CACHelper cacHelper = new CACHelper();
				JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
				cacHelper.processarConfirmacao(nuNota);
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// Reloaded inside the transaction to pick up the state left by the
						// confirmation.
						DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
						notaVO.setProperty("STATUSCFE", "N");
						dwfEntityFacade.saveEntity("CabecalhoNota", (EntityVO) notaVO);
					}
				});
			}
			CACSPBean.requisitarEnviarDadosVenda(nuNota, dwfEntityFacade);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	private class DescontoQuantidade {
		private BigDecimal qtdNeg;
		private BigDecimal vlrUnit;
		private BigDecimal precoBase;
		private BigDecimal percDesc;
		private BigDecimal nuPromocao;
	}
}
