package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.mgecomercial.model.utils.CheckoutUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import javax.ejb.SessionBean;
import org.jdom.Element;

@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class CheckoutProdutoSPBean implements SessionBean {

	// Builds a checkout from an existing note: the header first, because every item copies its
	// NUCKC, then one checkout item per note item. A note with no items yields a header only.
	private DynamicVO criarCheckoutPorCabecalhoNota(final EntityFacade dwfFacade, final Element params,
			final BigDecimal nuNota) throws Exception {
		final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });

		final DynamicVO cabCheckoutVO = this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);

		final FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		final Collection<DynamicVO> itensNota = dwfFacade.findByDynamicFinderAsVO(finder);

		for (final DynamicVO itemNota : itensNota) {
			final DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutItem");

			// Lets the VO accept properties that are not plain entity columns, so the flags set
			// below can be carried along.
			itemCheckoutVO.setAceptTransientProperties(true);

			final DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { itemNota.asBigDecimal("CODPROD") });

			itemCheckoutVO.setProperty("NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
			// A product with no REFERENCIA gets an empty bar code rather than null.
			itemCheckoutVO.setProperty("CODBARRA",
					produtoVO.asString("REFERENCIA") != null ? produtoVO.asString("REFERENCIA") : "");
			itemCheckoutVO.setProperty("DHALTER", TimeUtils.getNow());
			itemCheckoutVO.setProperty("CODPROD", itemNota.asBigDecimal("CODPROD"));
			itemCheckoutVO.setProperty("CODLOCALORIG", itemNota.asBigDecimal("CODLOCALORIG"));
			itemCheckoutVO.setProperty("CONTROLE", itemNota.asString("CONTROLE"));
			itemCheckoutVO.setProperty("CODVOL", itemNota.asString("CODVOL"));
			itemCheckoutVO.setProperty("QTDNEG", itemNota.asBigDecimal("QTDNEG"));
			itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");
			itemCheckoutVO.setProperty("IGNOREDESCPROMOQTD", "S");
			itemCheckoutVO.setProperty("VLRUNIT", itemNota.asBigDecimal("VLRUNIT"));
			itemCheckoutVO.setProperty("VLRDESC", itemNota.asBigDecimal("VLRDESC"));
			itemCheckoutVO.setProperty("PERCDESC", itemNota.asBigDecimal("PERCDESC"));

			dwfFacade.createEntity("CheckoutItem", (EntityVO) itemCheckoutVO);
		}

		return cabCheckoutVO;
	}

	public void verificarSeTituloTemRegistroTEF(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(params, "NUFIN");
			final BigDecimal nuCheckout = XMLUtils.getAttributeAsBigDecimal(params, "NUCHECKOUT");

			final String currentRow = XMLUtils.getAttributeAsString(params, "CURRENTROW");

			Collection<DynamicVO> tef = null;

			// With CURRENTROW "S" the lookup is by the given NUFIN. Otherwise it is by checkout
			// number, limited to titles whose TPAGNFCE is '03' or '04'. If neither applies
			// (CURRENTROW not "S" and NUCHECKOUT missing or not above zero), tef stays null and
			// the answer is "N".
			if ("S".equals(currentRow)) {
				tef = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", "this.NUFIN = ?", new Object[] { nufin }));
			} else if (nuCheckout != null && nuCheckout.compareTo(BigDecimal.ZERO) > 0) {
				tef = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", "this.NUFIN IN ( "
						+ "SELECT NUFIN FROM TGFFIN WHERE TPAGNFCE IN ('03', '04') " + "AND NUCKC = ? "
						+ ") ", new Object[] { nuCheckout }));
			}

			if (tef != null && tef != null && !tef.isEmpty()) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tituloPossuiTEF", "S");

				// Only an explicit "N" replaces nufin with the NUFIN of the first TEF record
				// found. Any other value echoes the request's NUFIN back, even when the match came
				// from the checkout.
				if ("N".equals(currentRow)) {
					nufin = tef.iterator().next().asBigDecimal("NUFIN");
				}
			} else {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tituloPossuiTEF", "N");
			}

			// Always written, even when NUFIN was absent from the request.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuFin", nufin);
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void processarSangriaSuprimentoCaixaCheckout(final ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// Every ledger entry, the cash movement and the receipt printing run inside this one
			// transaction block. An exception from any of them, printing included, leaves the
			// block.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					final Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
					final BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(params, "VALOR");
					String historico = XMLUtils.getAttributeAsString(params, "HISTORICO");
					final CheckoutUtils.TipoMovimentoCaixa tipMov = CheckoutUtils.TipoMovimentoCaixa
							.toEnum(XMLUtils.getAttributeAsBigDecimalOrZero(params, "TIPMOV").intValue());

					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
					final BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPARC");
					final BigDecimal codNat = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODNAT");
					final BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");

					// A missing or non-positive CODEMP falls back to the user's company. If that
					// is not positive either, the request is refused.
					if (codEmp.compareTo(BigDecimal.ZERO) <= 0) {
						codEmp = CheckoutUtils.getEmpresaUsuario();
					}

					if (codEmp.compareTo(BigDecimal.ZERO) <= 0) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00740",
								new MGEModelException(
										"Defina uma empresa no cabe\u00e7alho da nota ou no cadastro de usu\u00e1rio para continuar!"));
					}

					final DynamicVO empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

					final DynamicVO caixaVO = CheckoutUtils
							.getCaixaAberto(AuthenticationInfo.getCurrent().getUserID());

					final BigDecimal numDoc = BigDecimal.ZERO;

					final BigDecimal codLancPag = CheckoutUtils.getCodLancBancario(dwfFacade, codEmp,
							CheckoutUtils.TipoLancamento.PAGAMENTO);
					final BigDecimal codLancRec = CheckoutUtils.getCodLancBancario(dwfFacade, codEmp,
							CheckoutUtils.TipoLancamento.RECEBIMENTO);
					final BigDecimal codContaUsuario = CheckoutUtils
							.getContaSangriaSuprimentoUsuario(caixaVO.asBigDecimal("CODUSU"));
					final BigDecimal codContaCaixa = caixaVO.asBigDecimal("CODCTABCOINT");
					// One transfer number and one timestamp are taken before branching, so both
					// legs of a pair share them and can be matched to each other.
					final BigDecimal numTransf = ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario",
							"TGFMBC", "TGFMBC_TRF", BigDecimal.ONE);
					final Timestamp dtMovimento = new Timestamp(System.currentTimeMillis());
					CheckoutUtils.MovimentoBancarioParams mbcParams = null;
					DynamicVO movBancario = null;

					// Withdrawal: the cash account is debited (RECDESP -1) and the user's account
					// is credited (+1) for the same value. A TIPMOV matching none of the three
					// branches records and prints nothing.
					if (tipMov.equals(CheckoutUtils.TipoMovimentoCaixa.SANGRIA)) {
						mbcParams = new CheckoutUtils.MovimentoBancarioParams();

						// Only null gets the default text; an empty string is kept as is.
						if (historico == null) {
							historico = "Hist\u00f3rico Sangria";
						}

						mbcParams.setCodEmp(codEmp);
						mbcParams.setCodLancamento(codLancPag);
						mbcParams.setHistorico(historico);
						mbcParams.setCodConta(codContaCaixa);
						mbcParams.setNumDoc(numDoc);
						mbcParams.setValor(valor);
						mbcParams.setRecDesp(BigDecimal.ONE.negate());
						mbcParams.setNumTransf(numTransf);
						mbcParams.setDtMovimento(dtMovimento);
						mbcParams.setOrigem("T");

						final DynamicVO tipoOperacao = CheckoutUtils.getTOPSangriaSuprimento(dwfFacade, codEmp);

						mbcParams.setTipoOperacao(tipoOperacao);

						movBancario = registrarMovimentoBancario(dwfFacade, mbcParams);

						// Counterpart entry: the withdrawn amount goes into the user's account
						mbcParams.setRecDesp(BigDecimal.ONE);
						mbcParams.setCodLancamento(codLancRec);
						mbcParams.setCodConta(codContaUsuario);

						registrarMovimentoBancario(dwfFacade, mbcParams);

						// The cash movement points at the first leg (the cash account entry),
						// never at the counterpart.
						if (movBancario != null) {
							final BigDecimal nuBco = movBancario.asBigDecimal("NUBCO");

							final CaixaHelper.CaixaParam cxParam = new CaixaHelper.CaixaParam();

							cxParam.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
							cxParam.setNroUnico(nuBco);
							cxParam.setRecDesp(BigDecimal.ONE.negate());
							cxParam.setNuBco(nuBco);
							cxParam.setOrigem("B");
							cxParam.setValor(valor);

							CaixaHelper.gravarMovimentoCaixa(cxParam);
						}

						imprimeComprovanteSangriaSuprimento(empVO, valor, tipMov, historico, caixaVO);
					} else if (tipMov.equals(CheckoutUtils.TipoMovimentoCaixa.SUPRIMENTO)) {
						mbcParams = new CheckoutUtils.MovimentoBancarioParams();

						if (historico == null) {
							historico = "Hist\u00f3rico Suprimento";
						}

						mbcParams.setCodEmp(codEmp);
						mbcParams.setCodLancamento(codLancRec);
						mbcParams.setHistorico(historico);
						mbcParams.setCodConta(codContaCaixa);
						mbcParams.setNumDoc(numDoc);
						mbcParams.setValor(valor);
						mbcParams.setRecDesp(BigDecimal.ONE);
						mbcParams.setNumTransf(numTransf);
						mbcParams.setDtMovimento(dtMovimento);
						mbcParams.setOrigem("T");

						final DynamicVO tipoOperacao = CheckoutUtils.getTOPSangriaSuprimento(dwfFacade, codEmp);

						mbcParams.setTipoOperacao(tipoOperacao);

						movBancario = registrarMovimentoBancario(dwfFacade, mbcParams);

						// Counterpart entry: the supplied amount leaves the user's account
						mbcParams.setRecDesp(BigDecimal.ONE.negate());
						mbcParams.setCodLancamento(codLancPag);
						mbcParams.setCodConta(codContaUsuario);

						registrarMovimentoBancario(dwfFacade, mbcParams);

						if (movBancario != null) {
							final BigDecimal nuBco = movBancario.asBigDecimal("NUBCO");

							final CaixaHelper.CaixaParam cxParam = new CaixaHelper.CaixaParam();

							cxParam.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
							cxParam.setNroUnico(nuBco);
							cxParam.setRecDesp(BigDecimal.ONE);
							cxParam.setNuBco(nuBco);
							cxParam.setOrigem("B");
							cxParam.setValor(valor);

							CaixaHelper.gravarMovimentoCaixa(cxParam);
						}

						imprimeComprovanteSangriaSuprimento(empVO, valor, tipMov, historico, caixaVO);
					} else if (tipMov.equals(CheckoutUtils.TipoMovimentoCaixa.DESPESA)) {
						mbcParams = new CheckoutUtils.MovimentoBancarioParams();

						final CheckoutUtils.MovimentoFinanceiroParams mfParams = new CheckoutUtils.MovimentoFinanceiroParams();

						mbcParams.setCodEmp(codEmp);
						mbcParams.setCodLancamento(codLancPag);
						mbcParams.setHistorico("Despesa - " + historico);
						mbcParams.setCodConta(codContaCaixa);
						mbcParams.setNumDoc(numDoc);
						mbcParams.setValor(valor);
						mbcParams.setRecDesp(BigDecimal.ONE.negate());
						mbcParams.setNumTransf(numTransf);
						mbcParams.setDtMovimento(dtMovimento);
						mbcParams.setOrigem("F");

						final DynamicVO tipoOperacao = CheckoutUtils.getTopDespesa(dwfFacade, codEmp);

						mbcParams.setTipoOperacao(tipoOperacao);

						movBancario = CheckoutProdutoSPBean.this.registrarMovimentoBancario(dwfFacade, mbcParams);

						mfParams.setCodTipOper(tipoOperacao);
						mfParams.setCodEmp(codEmp);
						// A single title with desdobramento "0" and no note number.
						mfParams.setDesdobr("0");
						mfParams.setRecDesp(BigDecimal.ONE.negate());
						mfParams.setVlr(valor);
						mfParams.setCodNat(codNat);
						mfParams.setCodParc(codParc);
						mfParams.setCodCTabCoInt(codContaCaixa);
						mfParams.setNumnota(BigDecimal.ZERO);
						mfParams.setOrigem("F");
						mfParams.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
						mfParams.setCodTipTit(codTipTit);
						mfParams.setHistorico(historico);
						// Links the financial title to the bank entry just created.
						mfParams.setNuBco(movBancario.asBigDecimal("NUBCO"));

						final DynamicVO tipoOperBaixa = CheckoutUtils.getTOPBaixaDespesaUsuario(dwfFacade);

						mfParams.setCodTipOperBaixa(tipoOperBaixa);

						CheckoutProdutoSPBean.this.registrarMovimentoFinanceiro(mfParams);

						if (movBancario != null) {
							final BigDecimal nuBco = movBancario.asBigDecimal("NUBCO");

							final CaixaHelper.CaixaParam cxParam = new CaixaHelper.CaixaParam();

							cxParam.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
							cxParam.setNroUnico(nuBco);
							cxParam.setRecDesp(BigDecimal.ONE.negate());
							cxParam.setNuBco(nuBco);
							cxParam.setOrigem("F");
							cxParam.setValor(valor);

							CaixaHelper.gravarMovimentoCaixa(cxParam);
						}

						imprimeComprovanteSangriaSuprimento(empVO, valor, tipMov, historico, caixaVO);
					}
				}
			});

		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Writes one bank movement for the current user. The operation type must be non-null, since
	// both its code and its DHALTER are read. That DHALTER is stored as DHTIPOPER, tying the entry
	// to that version of the operation type.
	private DynamicVO registrarMovimentoBancario(final EntityFacade dwfEntityFacade,
			final CheckoutUtils.MovimentoBancarioParams params) throws Exception {
		final JapeWrapper movimentoBancarioDAO = JapeFactory.dao("MovimentoBancarioPDV");
		final FluidCreateVO mbcFco = movimentoBancarioDAO.create();

		mbcFco.set("CODLANC", params.getCodLancamento());
		mbcFco.set("DTLANC", params.getDtMovimento());
		mbcFco.set("CODTIPOPER", params.getTipoOperacao().asBigDecimal("CODTIPOPER"));
		mbcFco.set("DHTIPOPER", params.getTipoOperacao().asTimestamp("DHALTER"));
		mbcFco.set("HISTORICO", params.getHistorico());
		mbcFco.set("NUMDOC", params.getNumDoc());
		mbcFco.set("VLRLANC", params.getValor());
		// Launch, pre-dated, change and inclusion dates are all the same movement timestamp.
		mbcFco.set("PREDATA", params.getDtMovimento());
		// Entries are always created unreconciled.
		mbcFco.set("CONCILIADO", "N");
		mbcFco.set("ORIGMOV", params.getOrigem());
		mbcFco.set("RECDESP", params.getRecDesp());
		mbcFco.set("DTALTER", params.getDtMovimento());
		mbcFco.set("DTINCLUSAO", params.getDtMovimento());
		mbcFco.set("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		mbcFco.set("NUMTRANSF", params.getNumTransf());
		mbcFco.set("CODCTABCOINT", params.getCodConta());

		return mbcFco.save();
	}

	// Creates a title that is born settled. Negotiation, due, movement and settlement dates are
	// all "now". VLRDESDOB, VLRBAIXA and VLRCHEQUE all carry the same value, e.g. 150.00 each.
	// Company and user are repeated as the settling company and user. Both operation types must be
	// non-null.
	private DynamicVO registrarMovimentoFinanceiro(final CheckoutUtils.MovimentoFinanceiroParams params) throws Exception {
		final JapeWrapper movimentoFinanceiroDO = JapeFactory.dao("Financeiro");
		final FluidCreateVO mfFco = movimentoFinanceiroDO.create();
		final Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
		final DynamicVO tipoOperacao = params.getCodTipOper();
		final DynamicVO tipoOperacaoBaixa = params.getCodTipOperBaixa();

		mfFco.set("CODTIPOPER", tipoOperacao.asBigDecimal("CODTIPOPER"));
		mfFco.set("DHTIPOPER", tipoOperacao.asTimestamp("DHALTER"));
		mfFco.set("CODEMP", params.getCodEmp());
		mfFco.set("CODEMPBAIXA", params.getCodEmp());
		mfFco.set("DESDOBRAMENTO", params.getDesdobr());
		mfFco.set("RECDESP", params.getRecDesp());
		mfFco.set("VLRDESDOB", params.getVlr());
		mfFco.set("CODNAT", params.getCodNat());
		mfFco.set("CODPARC", params.getCodParc());
		mfFco.set("CODCTABCOINT", params.getCodCTabCoInt());
		mfFco.set("NUMNOTA", params.getNumnota());
		mfFco.set("ORIGEM", params.getOrigem());
		mfFco.set("DTVENC", dtHoje);
		mfFco.set("DTNEG", dtHoje);
		mfFco.set("DHMOV", dtHoje);
		mfFco.set("DTALTER", dtHoje);
		mfFco.set("CODUSU", params.getCodUsu());
		mfFco.set("CODTIPTIT", params.getCodTipTit());
		mfFco.set("HISTORICO", params.getHistorico());
		mfFco.set("NUBCO", params.getNuBco());
		mfFco.set("DHBAIXA", dtHoje);
		mfFco.set("CODTIPOPERBAIXA", tipoOperacaoBaixa.asBigDecimal("CODTIPOPER"));
		mfFco.set("DHTIPOPERBAIXA", tipoOperacaoBaixa.asTimestamp("DHALTER"));
		mfFco.set("VLRBAIXA", params.getVlr());
		mfFco.set("VLRCHEQUE", params.getVlr());
		mfFco.set("CODUSUBAIXA", params.getCodUsu());

		return mfFco.save();
	}

	// Prints the receipt text on the printer named IMPRESSORATEF for the current user and the
	// movement's company.
	private void imprimeComprovanteSangriaSuprimento(final DynamicVO empVO, final BigDecimal valor,
			final CheckoutUtils.TipoMovimentoCaixa tipMov, final String historico, final DynamicVO caixaVO) throws Exception {
		final String comprovantes = CheckoutUtils.buildComprovanteSanSup(empVO, valor, tipMov, historico, caixaVO);
		final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		// Encodes with the platform default charset, so accented text depends on the server's
		// setting.
		final byte[] conteudo = comprovantes.getBytes();
		final String impressora = "IMPRESSORATEF";
		final PrintManager printManager = PrintManager.getInstance();
		final PrintInfo printInfo = new PrintInfo();

		// Two copies of every receipt.
		printInfo.setCopies(2);
		printInfo.setDocument(conteudo);
		printInfo.setDocTaste(DocTaste.TEXT);
		printInfo.setDocType(DocType.OUTRO);
		printInfo.setLocalPrinterName(impressora);
		printInfo.setJobDescription("COMPROVANTE SANGRIA/SUPRIMENTO");
		printInfo.setUserId(authInfo.getUserID());
		printInfo.setUserName(authInfo.getName());
		printInfo.setCodEmp(empVO.asBigDecimal("CODEMP"));

		printManager.print(printInfo);
	}

}
