/*
 * Serves the checkout and PDV web screens. Each service method reads its input from the XML
 * request body of a ServiceContext and appends its answer to the response body. A sale line can be
 * a checkout item under a checkout header or an item of a stored note. The item services first
 * compute prices inside execWithFakeTX and collect the changed VOs in lists, then write those
 * lists inside execWithTX. Quantity-promotion prices are recomputed per product over all of that
 * product's lines by getDescontoQuantidade and calcularDesconto. Other services record receipts
 * and card installments, cash-register movements, PIX charges, payment-form simulations and
 * fiscal-device requests.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.utils.SatUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.nfe.GeradorXmlCFe;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import java.util.Map;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import java.util.Iterator;
import java.util.List;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import javax.ejb.FinderException;
import br.com.meldaria.ws.ServiceCanceledException;
import java.util.HashMap;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.mgecomercial.model.utils.CheckoutUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import java.sql.SQLException;
import org.jdom.Attribute;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.snkpixclient.PIXService;
import br.com.meldaria.snkpixclient.dto.Calendario;
import br.com.meldaria.snkpixclient.dto.Cobranca;
import br.com.meldaria.snkpixclient.dto.Pagador;
import br.com.meldaria.snkpixclient.dto.PagamentoPix;
import br.com.meldaria.snkpixclient.dto.QRCodePIX;
import br.com.meldaria.snkpixclient.dto.Transacao;
import br.com.meldaria.snkpixclient.dto.Valor;
import br.com.meldaria.snkpixclient.enums.Banco;
import br.com.meldaria.snkpixclient.enums.StatusCobranca;
import java.util.Date;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.mgecomercial.model.facades.SelecaoDocumentoSPBean;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modulemgr.MGESession;
import com.meldaria.util.SessionFile;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.RoundingMode;
import javax.servlet.http.HttpSession;

/**
 * The bean keeps no per-request state: the only instance field is the container's SessionContext.
 * Every service opens and closes its own resources inside the method. Anonymous TXBlock classes
 * reach back into the bean's private helpers through CheckoutProdutoSPBean.this, so those helpers
 * must stay instance methods.
 */
public class CheckoutProdutoSPBean implements SessionBean {

	/**
	 * Name of the client event that asks the client for a product weight. registrarPesoClientEvent
	 * writes the same text inline, so renaming the event means changing both places.
	 */
	private static final String OBTER_PESO_EVENT = "br.com.meldaria.checkout.obter.peso";
	/**
	 * Item fields shared between checkout items and note items. buildItemNota copies them into a
	 * note-item VO, calcularValoresItemCheckout copies the recalculated values back, and
	 * recalcularValores returns only these fields to the client. A field left out of this list is
	 * not carried into the central's calculation, is not copied back into a checkout line, and is
	 * not shown to the client after a recalculation.
	 */
	private static Collection<String> UPDATE_PROPERTIES = Arrays.asList("NUTAB", "QTDNEG", "CODLOCALORIG", "CODVOL", "CODPROD", "CONTROLE", "VLRDESC", "VLRTOT", "VLRUNIT", "PERCDESC", "PRECOBASE", "NUPROMOCAO");
	/**
	 * Title-type codes kept as strings. The receipt services below compare the same literal values
	 * "02", "03" and "04" inline against TPAGNFCE.
	 */
	private static final String TIPTIT_DINHEIRO = "01";
	private static final String TIPTIT_CHEQUE = "02";
	private static final String TIPTIT_CREDITO = "03";
	private static final String TIPTIT_DEBITO = "04";

	/**
	 * Assigned by the container through setSessionContext. throwsMGEExceptionRollingBack uses it
	 * to mark the container transaction rollback-only. Inside the service methods, the
	 * ServiceContext parameter also named ctx shadows this field.
	 */
	private SessionContext ctx;

	/**
	 * The passivation, activation and removal callbacks have nothing to save or release, because
	 * the bean holds nothing beyond the session context.
	 */
	@Override public void ejbActivate() throws EJBException, RemoteException {}

	@Override public void ejbPassivate() throws EJBException, RemoteException {}

	@Override public void ejbRemove() throws EJBException, RemoteException {}

	@Override public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing, so entity-facade work done
	 * earlier in the same container transaction is not committed. Services that call only
	 * MGEModelException.throwMe do not set this mark. Their earlier writes therefore depend on how
	 * the caller handles the exception.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Returns the credit/debit compensation notice for a stored note, or for a checkout that has
	 * no note yet. With a NUNOTA, the stored header is passed to CompensacaoDevolucaoHelper.
	 * Without one, a header VO is built in memory from the checkout and is never saved. The notice
	 * text and value are returned as the msgCompensacao and vlrCompensacao attributes of an info
	 * element.
	 */
	public void verificarCompensacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			DynamicVO cabVO = null;
			if (!BigDecimalUtil.isNullOrZero(nuNota)) {
				cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nuNota });
			} else {
				DynamicVO checkoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[]{ nuCkc });
				// A header built from a checkout needs a TOP and a partner, because the in-memory
				// VO built below takes its TIPMOV and its references from them. Each missing value
				// stops the request with its own registered error code.
				if (BigDecimalUtil.isEmpty(checkoutVO.asBigDecimal("CODTIPOPER"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00734", new Exception("Nenhum Tipo de Operao foi definido. Para continuar com o recebimento defina o Tipo de Operao."));
				}
				if (BigDecimalUtil.isEmpty(checkoutVO.asBigDecimal("CODPARC"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00735", new Exception("Nenhum Parceiro foi definido. Para continuar com o recebimento defina o Parceiro."));
				}
				DynamicVO tipoOperacaoVO = ComercialUtils.getTipoOperacao(checkoutVO.asBigDecimal("CODTIPOPER"));
				DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{ checkoutVO.getProperty("CODPARC") });
				// Only status A, partner, company, TOP, TIPMOV and the TipoOperacao and Parceiro
				// references are set on this unsaved header. Every other field the compensation
				// helper reads keeps the entity's default value.
				cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
				cabVO.setProperty("STATUSNOTA", "A");
				cabVO.setProperty("CODPARC", checkoutVO.getProperty("CODPARC"));
				cabVO.setProperty("CODEMP", checkoutVO.getProperty("CODEMP"));
				cabVO.setProperty("CODTIPOPER", checkoutVO.getProperty("CODTIPOPER"));
				cabVO.setProperty("TIPMOV", tipoOperacaoVO.getProperty("TIPMOV"));
				cabVO.setProperty("TipoOperacao", tipoOperacaoVO);
				cabVO.setProperty("Parceiro", parceiroVO);
			}
			CompensacaoDevolucaoHelper.AvisoCreditoDebito aviso = CompensacaoDevolucaoHelper.getAvisoCompensacao(cabVO);
			Element infoElem = new Element("info");
			XMLUtils.setAttibuteValue(infoElem, "msgCompensacao", aviso.getAviso());
			XMLUtils.setAttibuteValue(infoElem, "vlrCompensacao", aviso.getVlrCompensacao());
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the current user's checkouts for one layout, one checkout element per checkout, with
	 * totals aggregated from its items. The query starts from the item table and inner-joins the
	 * header, so a checkout header that has no items does not appear in the list.
	 */
	public void getCheckoutsEmAndamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuLayout = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuLayout");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			Element checkoutsElem = new Element("checkouts");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			NativeSql queCheckout = null;
			try {
				queCheckout = new NativeSql(jdbc);
				queCheckout.appendSql("SELECT ");
				queCheckout.appendSql("    I.NUCKC, C.CODPARC, C.CODTIPVENDA, C.CODEMP, C.CODTIPOPER, C.CODCENCUS, C.CODNAT, C.CPFCNPJADQUIRENTE");
				// MAX(DHALTER) gives the time of the latest item change. QTDPROD counts item rows,
				// not units: a single line of 5 units counts once. VLRTOT adds up the line totals.
				queCheckout.appendSql("   ,MAX(I.DHALTER) DHALTER");
				queCheckout.appendSql("   ,COUNT(I.CODPROD) AS QTDPROD");
				queCheckout.appendSql("   ,SUM(I.VLRTOT) AS VLRTOT");
				queCheckout.appendSql(" FROM TGFCKI I");
				queCheckout.appendSql("    INNER JOIN TGFCKC C ON(C.NUCKC = I.NUCKC)");
				queCheckout.appendSql(" WHERE");
				queCheckout.appendSql("    C.CODUSU = :CODUSU");
				queCheckout.appendSql("    AND NULAYOUT = :NULAYOUT");
				queCheckout.appendSql(" GROUP BY");
				queCheckout.appendSql("    I.NUCKC, C.CODPARC, C.CODTIPVENDA, C.CODEMP, C.CODTIPOPER, C.CODCENCUS, C.CODNAT, C.CPFCNPJADQUIRENTE");
				// The user filter comes from the authenticated session, not from the request, so a
				// client can list only its own checkouts.
				queCheckout.setNamedParameter("CODUSU", codUsu);
				queCheckout.setNamedParameter("NULAYOUT", nuLayout);

				ResultSet rs = null;
				try {
					rs = queCheckout.executeQuery();
					while (rs.next()) {
						Element checkoutElem = new Element("checkout");
						XMLUtils.addContentElement(checkoutElem, "NUCKC", rs.getBigDecimal("NUCKC"));
						XMLUtils.addContentElement(checkoutElem, "CODPARC", rs.getBigDecimal("CODPARC"));
						XMLUtils.addContentElement(checkoutElem, "CODTIPVENDA", rs.getBigDecimal("CODTIPVENDA"));
						XMLUtils.addContentElement(checkoutElem, "CODEMP", rs.getBigDecimal("CODEMP"));
						XMLUtils.addContentElement(checkoutElem, "CODTIPOPER", rs.getBigDecimal("CODTIPOPER"));
						XMLUtils.addContentElement(checkoutElem, "CODCENCUS", rs.getBigDecimal("CODCENCUS"));
						XMLUtils.addContentElement(checkoutElem, "CODNAT", rs.getBigDecimal("CODNAT"));
						XMLUtils.addContentElement(checkoutElem, "CPFCNPJADQUIRENTE", rs.getString("CPFCNPJADQUIRENTE"));
						// Dates are sent as text in the day/month/year hour:minute:second pattern
						// built above, not as timestamps. The client must parse that pattern.
						XMLUtils.addContentElement(checkoutElem, "DHALTER", sdf.format(rs.getTimestamp("DHALTER")));
						XMLUtils.addContentElement(checkoutElem, "QTDPROD", rs.getBigDecimal("QTDPROD"));
						XMLUtils.addContentElement(checkoutElem, "VLRTOT", rs.getBigDecimal("VLRTOT"));
						checkoutsElem.addContent(checkoutElem);
					}
				} finally {
					// The result set and the statement are closed in nested finally blocks before
					// the outer finally closes the JDBC session and the JapeSession, so each
					// resource is released even when the loop fails.
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queCheckout);
			}
			ctx.getBodyElement().addContent(checkoutsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * PDV variant of verificarCompensacao. The header always comes from a stored note, and the TOP
	 * and the partner are checked on it. The notice is cleared when the note is an NF-e and the
	 * company's state appears in the mgecom.lista.uf.nfe.async parameter.
	 */
	public void verificarCompensacaoPdv(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			DynamicVO cabVO = null;
			// Only a nonzero NUNOTA loads a header, and the TOP and partner checks apply only to
			// that loaded header.
			if (!BigDecimalUtil.isEmpty(nuNota)) {
				cabVO = (DynamicVO)  dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nuNota });
				if (BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODTIPOPER"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00736", new Exception("Nenhum Tipo de Operao foi definido. Para continuar com o recebimento defina o Tipo de Operao."));
				}
				if (BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODPARC"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00737", new Exception("Nenhum Parceiro foi definido. Para continuar com o recebimento defina o Parceiro."));
				}
			}
			CompensacaoDevolucaoHelper.AvisoCreditoDebito aviso = CompensacaoDevolucaoHelper.getAvisoCompensacao(cabVO);
			// Remove o aviso
			// de credito/debito de alguns estados APENAS para NF-e
			String ufsAssinc = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfe.async"));
			// The company's state is read through the header's reference chain
			// Empresa.Cidade.UnidadeFederativa.UF and trimmed before it is compared.
			String ufEmpresa = StringUtils.trim(cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
			// Example: the parameter "SP, RJ" is split on commas and each part is trimmed; a
			// company state of "RJ" contains "RJ", so the notice is cleared. The test is a
			// substring check, and the loop continues after a match. Clearing the notice a second
			// time changes nothing.
			if (ufsAssinc != null && ComercialUtils.ehNFE(cabVO)) {
				String [] vs = ufsAssinc.split(",");
				for (String uf : vs) {
					String ufParamAssinc = StringUtils.trim(uf);
					if (ufEmpresa.contains(ufParamAssinc)) {
						aviso.limpaAviso();
					}
				}
			}
			Element infoElem = new Element("info");
			XMLUtils.setAttibuteValue(infoElem, "msgCompensacao", aviso.getAviso());
			XMLUtils.setAttibuteValue(infoElem, "vlrCompensacao", aviso.getVlrCompensacao());
			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Re-saves a checkout after its header data changed. It re-initializes and recomputes every
	 * line against the current header, recomputes quantity promotions per product, and optionally
	 * saves the note header sent in records. The response holds refreshCab and nuCheckout.
	 * refreshCab is true when the note header was saved or a note line changed. nuCheckout is the
	 * number of the new header when NUCKC was zero.
	 */
	public void reprocessarCheckout(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Sets up the CAC context from the request before any item or header work, as the
			// other item services do.
			CACHelper.setupContext(ctx);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			// salvarNota needs both the salvarCabecalho flag and a positive NUNOTA. With NUNOTA 0
			// there is no stored note header to update.
			boolean salvarNota = XMLUtils.getAttributeAsBoolean(params, "salvarCabecalho") && nuNota.compareTo(BigDecimal.ZERO) > 0;

			Collection<DynamicVO> itensAtualizar = new ArrayList<DynamicVO>();
			Collection<DynamicVO> itensAtualizarDesconto = new ArrayList<DynamicVO>();
			// Kept in a wrapper because the anonymous TXBlock sets it and can capture only
			// effectively final locals. calcularDesconto sets it to true when it reprices a line
			// that already belongs to the note.
			final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper<Boolean>();
			alterouItemNota.setWrapperReference(false);
			
			// With NUCKC 0 there are no stored lines to recompute. Only the execWithTX block runs,
			// and its criarAtualizarCheckout call creates the header.
			if (nuCkc.compareTo(BigDecimal.ZERO) > 0) {
				hnd.execWithFakeTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// The header steps also run here so that the line recalculation below
						// reads the updated checkout header and, when salvarNota is set, the saved
						// note header. The execWithTX block repeats them and writes the lists
						// collected here.
						criarAtualizarCheckout(dwfFacade, params, null, true);
						if (salvarNota) {
							salvarCabecalho(dwfFacade, params, nuNota);
						}
						DynamicVO cabVO = null;
						// If the header cannot be loaded or built, cabVO stays null and the lines
						// are collected exactly as stored, without recalculation.
						// criarCarregarCabecalhoVO throws, for example, when the checkout lacks
						// company, TOP, negotiation type or partner.
						try {
							// When NUNOTA is 0, this call builds a note header from the checkout
							// and inserts it, so the central has a NUNOTA to price against.
							cabVO = criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);
						} catch (Exception ignored) {
						}
						// Every stored line of the checkout is loaded. Each one is collected for
						// the write, recalculated or not.
						Collection<DynamicVO> itensCheckout = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CheckoutItem", "this.NUCKC = ?", new Object[]{ nuCkc }));
						if (cabVO == null) {
							for (DynamicVO itemCheckoutVO : itensCheckout) {
								itensAtualizar.add(itemCheckoutVO);
							}
						} else {
							// One central serves every line of this checkout. It is initialized
							// once with the header so that each recalculation prices against the
							// same note.
							CentralItemNota central = new CentralItemNota();
							central.inicializaNota(cabVO);
							// Distinct product codes of the checkout, so promotions are recomputed
							// once per product rather than once per line.
							Set<BigDecimal> produtos = new HashSet<BigDecimal>();
							for (DynamicVO itemCheckoutVO : itensCheckout) {
								// The VO must accept transient properties before
								// CALCULAVALORESCENTRAL and IGNOREDESCPROMOQTD are set on it.
								// calcularValoresItemCheckout then forwards CALCULAVALORESCENTRAL
								// to the note-item VO.
								itemCheckoutVO.setAceptTransientProperties(true);
								// Re-initializes unit price, table, base price, promotion, local
								// and control from the header as it is now, before the quantity
								// recalculation uses those values.
								inicializarProduto(dwfFacade, cabVO, itemCheckoutVO);
								itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");
								itemCheckoutVO.setProperty("IGNOREDESCPROMOQTD", "S");
								// The recalculation is keyed on QTDNEG, the same field incluirItem
								// uses after setting a quantity, so each line is priced for its
								// current quantity under the new header.
								calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, "QTDNEG");
								itensAtualizar.add(itemCheckoutVO);
								produtos.add(itemCheckoutVO.asBigDecimal("CODPROD"));
							}
							for (BigDecimal codProd : produtos) {
								// Reads the lines of this product by checkout number, note number
								// and product code. These are the lines whose quantities
								// getDescontoQuantidade adds up into a single total.
								Collection<DynamicVO> itens = CheckoutHelper.getItensCheckout(nuCkc, nuNota, codProd);
								if (!itens.isEmpty()) {
									itensAtualizarDesconto.addAll(calcularDesconto(dwfFacade, central, cabVO, itens, alterouItemNota));
								}
							}
						}
					}
				});
			}
			// Starts as the requested NUCKC and is replaced by the NUCKC read from the VO that
			// criarAtualizarCheckout returns inside the transaction.
			final FinalWrapper<BigDecimal> nuChecktout = new FinalWrapper<BigDecimal>();
			nuChecktout.setWrapperReference(nuCkc);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// Runs again inside the real transaction, so the header update, or the header
					// creation when NUCKC is zero, is part of what this request writes.
					DynamicVO checkoutVO = criarAtualizarCheckout(dwfFacade, params, null, true);
					nuChecktout.setWrapperReference(checkoutVO.asBigDecimal("NUCKC"));
					if (salvarNota) {
						salvarCabecalho(dwfFacade, params, nuNota);
					}
					// The recalculated lines are written first and the promotion values after
					// them. atualizarDescontoItens loads each line by its key, so the lines must
					// already be stored.
					incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
					atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);
				}
			});

			Element result = new Element("result");
			// refreshCab tells the client to reload the note header. That is needed after a header
			// save or when a note line's prices changed.
			XMLUtils.addAttributeElement(result, "refreshCab", (salvarNota || alterouItemNota.getWrapperReference()));
			XMLUtils.addAttributeElement(result, "nuCheckout", nuChecktout.getWrapperReference());
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Relays a command to the fiscal device through SatUtils' web connection and returns the
	 * device's answer. DADOSENVIO must be a JSON object holding string fields comando and modelo
	 * and an object field dadosMensagem. The reply's status decides which reply field is returned
	 * as resposta.
	 */
	public void conectaWebConection(ServiceContext ctx) throws MGEModelException {
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String dadosEnvio = XMLUtils.getAttributeAsString(params, "DADOSENVIO");
			JsonObject jsDados = new JsonParser().parse(dadosEnvio).getAsJsonObject();
			String comando = jsDados.get("comando").getAsString();
			String modelo = jsDados.get("modelo").getAsString();
			JsonObject dadosMensagem = jsDados.get("dadosMensagem").getAsJsonObject();
			JsonObject retornoSat = SatUtils.requestEquipFiscalByHttpWebconnection(comando, dadosMensagem, modelo);
			String statusRetornoSAT = retornoSat.get("status").getAsString();
			Element xmlWithRetornoSat = new Element("retornoSat");
			xmlWithRetornoSat.setAttribute("status", statusRetornoSAT);
			// Status "1" returns the device's retorno field; any other status returns its
			// errorMessage text.
			xmlWithRetornoSat.setAttribute("resposta",
					"1".equals(statusRetornoSAT) ? retornoSat.get("retorno").getAsString() : retornoSat.get("errorMessage").getAsString());
			ctx.getBodyElement().addContent(xmlWithRetornoSat);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}


    /**
     * Cancels a CF-e through the SAT linked to the current user and records the outcome on the
     * note. The access key is "CFe" followed by the note's CHAVENFE, and it stays empty when
     * NUNOTA is 0. The device call happens before execWithTX, and the transaction only stores the
     * device's answer.
     */
    public void cancelarUltimaVendaSAT(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");

            String chaveNfe = "";
            JsonObject dadosMensagem = new JsonObject();

            if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
                DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                // The note's ArquivoNFe reference supplies the CHAVENFE that forms the access key.
                DynamicVO arquivoNfeVO = cabVO.asDymamicVO("ArquivoNFe");
                if (arquivoNfeVO.asString("CHAVENFE").isEmpty() && arquivoNfeVO.asString("CHAVENFE") == null) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00870", new IllegalArgumentException("O usuário não possui um SAT vinculado"));
                }
                chaveNfe = "CFe" + arquivoNfeVO.asString("CHAVENFE");
            }

            DynamicVO usuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
            String modeloSat = "";
            // A user whose CODSAT is zero or empty has no linked SAT, and the request stops here.
            // Otherwise the linked CadastroSat record supplies the activation code, the model and
            // the data for the cancellation XML.
            if (usuVO.asBigDecimalOrZero("CODSAT").compareTo(BigDecimal.ZERO) == 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Não foi idenficidado SAT vinculado!"));
            } else {
                DynamicVO satVO = usuVO.asDymamicVO("CadastroSat");
                String codAtivacao = satVO.asString("CODATIVACAO");
                modeloSat = satVO.asString("MODELO");
                // The XML generator is built with the user's SAT record and produces the
                // cancellation document for the key and the note.
                GeradorXmlCFe geradorXmlParaCancelamentoUltimaNota = new GeradorXmlCFe(dwfFacade, satVO);
                Element xmlDadosCancelamento = geradorXmlParaCancelamentoUltimaNota.gerarXmlDeCancelamentoCfe(chaveNfe, nuNota);
                // The message sent with the command cancelamento carries the activation code, the
                // access key and the cancellation XML converted to a string.
                dadosMensagem.addProperty("codAtivacao", codAtivacao);
                dadosMensagem.addProperty("chave", chaveNfe);
                dadosMensagem.addProperty("dadosCancelamento", XMLUtils.elementToString(xmlDadosCancelamento));

                JsonObject retornoSat = SatUtils.requestEquipFiscalByHttpWebconnection("cancelamento", dadosMensagem, modeloSat);
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        String retornoRespostaSat = "";
                        String statusCfe = "";
                        // A status of 0 is handled as a failure: only the device's errorMessage is
                        // stored in RETORNOSAT, and STATUSCFE is left as it was. Any other status
                        // is handled as a success.
                        if (retornoSat.get("status").getAsInt() == 0) {
                            statusCfe = retornoSat.get("status").getAsString();
                            retornoRespostaSat = retornoSat.get("errorMessage").getAsString();
                            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            cabVO.setProperty("RETORNOSAT", retornoRespostaSat);
                            dwfFacade.saveEntity("CabecalhoNota", (EntityVO) cabVO);
                        } else {
                            statusCfe = retornoSat.get("status").getAsString();
                            retornoRespostaSat = retornoSat.get("retorno").getAsString();
                            // On success, retorno holds Base64 text. Decoding it gives the
                            // cancellation XML, stored as characters in XMLCANC of the ArquivoNFe
                            // row keyed by the note number. The response still carries the
                            // undecoded retorno.
                            String decodedXmlResposta = new String(Base64Impl.decode(retornoRespostaSat));
                            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            cabVO.setProperty("RETORNOSAT", "Cancelado com sucesso!");
                            cabVO.setProperty("STATUSCFE", "C");
                            dwfFacade.saveEntity("CabecalhoNota", (EntityVO) cabVO);
                            DynamicVO nfeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nuNota);
                            nfeVO.setProperty("XMLCANC", decodedXmlResposta.toCharArray());
                            dwfFacade.saveEntity("ArquivoNFe", (EntityVO) nfeVO);
                        }
                        // Both outcomes return the same retornoSat element, with the status and
                        // either the error text or the Base64 answer.
                        Element xmlWithRetornoSat = new Element("retornoSat");
                        xmlWithRetornoSat.setAttribute("status", statusCfe);
                        xmlWithRetornoSat.setAttribute("resposta", retornoRespostaSat);
                        ctx.getBodyElement().addContent(xmlWithRetornoSat);
                    }
                });

            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Adds one line to a checkout from a barcode and returns the stored row with a refreshCab
     * flag. The steps are: validate the quantity and the barcode, optionally split a barcode
     * starting with 2, resolve the product and its weight, build and price the line inside
     * execWithFakeTX, then store the line and any promotion changes inside execWithTX.
     */
    public void incluirItem(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            CACHelper.setupContext(ctx);

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
            String codBarras = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "CODBARRA"));
            BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimalOrZero(params, "QUANTIDADE");
            BigDecimal peso = XMLUtils.getAttributeAsBigDecimal(params, "peso");
            final BigDecimal codVend = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODVEND");


            // When com.validar.qtd.negativa.pdvweb is on, a negative quantity is rejected. A
            // quantity of zero passes this check.
            boolean validarQtdeNegativaPDV = MGECoreParameter.getParameterAsBoolean("com.validar.qtd.negativa.pdvweb");
            if (validarQtdeNegativaPDV && quantidade.compareTo(BigDecimal.ZERO) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception("A quantidade negociada do produto não pode ser negativa!"));
            }

            if (codBarras == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00589", new Exception("Informe o cdigo de barras."));
            }

            boolean usaFormatacaoCodBarras = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
            // When com.formatacao.codbarra.iniciando.com2 is on, a barcode whose first character
            // is 2 goes through the barcode processor. The parse is dated with the note's DTNEG,
            // or with now when there is no note. A returned CODBARRAS replaces the typed code and
            // a positive QTD replaces the quantity. An empty code or a zero quantity keeps the
            // typed value.
            if (usaFormatacaoCodBarras && '2' == codBarras.charAt(0)) {
                Timestamp dtNeg = TimeUtils.getNow();
                if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                    dtNeg = cabVO.asTimestamp("DTNEG");
                }

                try {
                    LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfFacade);
                    Map<String, Object> result = processador.parseCodigoBarras(codBarras, dtNeg);
                    if (StringUtils.getEmptyAsNull((String) result.get("CODBARRAS")) != null) {
                        codBarras = (String) result.get("CODBARRAS");
                    }

                    if (BigDecimalUtil.getValueOrZero((BigDecimal) result.get("QTD")).compareTo(BigDecimal.ZERO) > 0) {
                        quantidade = (BigDecimal) result.get("QTD");
                    }
                } catch (LancadorItensCodigoBarrasHelper.MalformedBarcode ignored) {
                    // a barcode that cannot be parsed is used as typed
                }
            }

            // The stored note is loaded only when both the checkout number and the note number are
            // positive. In every other case a default header VO is used.
            final DynamicVO notaVO = nuCkc.intValue() > 0 && nuNota.intValue() > 0 ? (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota}) : (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

            // When either number is zero, the header values come from the first child of records
            // rather than from a stored note.
            if (BigDecimal.ZERO.compareTo(nuCkc) == 0 || BigDecimal.ZERO.compareTo(nuNota) == 0) {
                Element recordsElem = XMLUtils.getRequiredChild(params, "records");
                Element notaElem = (Element) recordsElem.getChildren().iterator().next();
                ValueObjectManager manager = ValueObjectManager.getSingleton();
                EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
                manager.updateValueObject(notaVO, notaElem, dao, true);
            }


            // Looks up the product by barcode for the header's company. The keys read from the map
            // later are CODPROD, CODLOCAL, CONTROLE, CODVOL, ATIVO and TIPLANCNOTA.
            Map infoProduto = CamposCalculadosItemNota.buscaInfoProdutoPelaReferencia(codBarras, true, false, notaVO.asBigDecimal("CODEMP"));


            // The active check runs only when the map has an ATIVO entry. A map without that entry
            // lets the product through.
            if (infoProduto.containsKey("ATIVO") && !"S".equals(infoProduto.get("ATIVO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00738", new Exception("O produto " + (BigDecimal) infoProduto.get("CODPROD") + " não está ativo."));
            }

            // A request without a peso attribute may be cancelled here so the client can be asked
            // for a weight (see registrarPesoClientEvent). A positive peso replaces the quantity,
            // so peso 0.750 makes QTDNEG 0.750. A zero or negative peso leaves the quantity as
            // sent.
            if (peso == null) {
                registrarPesoClientEvent((BigDecimal) infoProduto.get("CODPROD"), codBarras);
            } else if (peso.compareTo(BigDecimal.ZERO) > 0) {
                quantidade = peso;
            }

            // Copied into final locals because the TXBlock classes below capture them, and
            // quantidade and codBarras were reassigned above.
            final BigDecimal qtdNeg = quantidade;
            final String codigoBarras = codBarras;

            // Set by calcularDesconto when it reprices a line that belongs to the note, and
            // returned to the client as refreshCab.
            final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper();
            alterouItemNota.setWrapperReference(false);

            final Collection<DynamicVO> itensAtualizar = new ArrayList();
            final Collection<DynamicVO> itensAtualizarDesconto = new ArrayList();

            // When mgecom.utiliza.local.padrao.pdv.web is on, the local found by the barcode
            // lookup is not copied to the line. inicializarProduto then starts with no local and
            // takes whichever local the central returns.
            final boolean usaLocalPdrao = MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.local.padrao.pdv.web");

            hnd.execWithFakeTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {

                    // update is false here: an existing checkout header is read but not rewritten,
                    // while a missing one (NUCKC 0) is created.
                    DynamicVO checkoutVO = CheckoutProdutoSPBean.this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);
                    // The header is looked up with the checkout number returned above, so a
                    // checkout created on the previous line is the one used.
                    final DynamicVO cabVO = CheckoutProdutoSPBean.this.criarCarregarCabecalhoVO(dwfFacade, nuNota, checkoutVO.asBigDecimal("NUCKC"));

                    // A fresh checkout-item VO keyed to the checkout, stamped with the barcode as
                    // sent after parsing and with the current time as DHALTER.
                    DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
                    itemCheckoutVO.setAceptTransientProperties(true);
                    itemCheckoutVO.setProperty("NUCKC", checkoutVO.asBigDecimal("NUCKC"));
                    itemCheckoutVO.setProperty("CODBARRA", codigoBarras);
                    itemCheckoutVO.setProperty("DHALTER", TimeUtils.getNow());
                    itemCheckoutVO.setProperty("CODPROD", infoProduto.get("CODPROD"));
                    if (!usaLocalPdrao) {
                        itemCheckoutVO.setProperty("CODLOCALORIG", infoProduto.get("CODLOCAL"));
                    }
                    itemCheckoutVO.setProperty("CONTROLE", infoProduto.get("CONTROLE"));

                    String codVol = StringUtils.getEmptyAsNull((String) infoProduto.get("CODVOL"));

                    // This central prices every recalculation of the new line against the same
                    // header.
                    final CentralItemNota central = new CentralItemNota();
                    central.inicializaNota(cabVO);

                    // Initialization runs before the quantity is set. It fills price data, local,
                    // control and, when the line has none, a unit.
                    CheckoutProdutoSPBean.this.inicializarProduto(dwfFacade, cabVO, itemCheckoutVO);

                    // When the barcode names a unit that differs from the one initialization
                    // chose, the barcode's unit wins. The line is recalculated for the unit change
                    // before the quantity is applied.
                    if (codVol != null && !codVol.equals(itemCheckoutVO.asString("CODVOL"))) {
                        itemCheckoutVO.setProperty("CODVOL", infoProduto.get("CODVOL"));
                        CheckoutProdutoSPBean.this.calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, "CODVOL");
                    }

                    itemCheckoutVO.setProperty("QTDNEG", qtdNeg);
                    itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");
                    itemCheckoutVO.setProperty("IGNOREDESCPROMOQTD", "S");
                    // Recalculates the line for its quantity. The resulting UPDATE_PROPERTIES
                    // fields are copied back into the checkout VO.
                    CheckoutProdutoSPBean.this.calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, "QTDNEG");

                    // A seller from the request is stored only when its code is positive.
                    if (codVend.compareTo(BigDecimal.ZERO) > 0) {
                        itemCheckoutVO.setProperty("CODVEND", codVend);
                    }

                    // Converts quantity and values from the alternative unit to the product's
                    // standard unit before the line is stored. incluirAlterarItens and
                    // atualizarDescontoItens convert note lines the other way before writing them.
                    UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemCheckoutVO);

                    // When TIPLANCNOTA is present and is none of Q, A or V, the stored quantity
                    // must be exactly 1. The comparison happens after the unit conversion: 1.000
                    // passes and 2 fails.
                    if (infoProduto.containsKey("TIPLANCNOTA") && !Arrays.asList("Q", "A", "V").contains(infoProduto.get("TIPLANCNOTA"))) {
                        BigDecimal qtdNegociada = itemCheckoutVO.asBigDecimal("QTDNEG");
                        if (qtdNegociada.compareTo(BigDecimal.ONE) != 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00590", new Exception("O campo 'Digitado na nota' do produto " + (BigDecimal) infoProduto.get("CODPROD") + " não permite informar quantidade diferente de 1."));
                        }
                    }

                    // The VO read back from the created entity is the one collected, so it carries
                    // the key fields the creation filled in.
                    PersistentLocalEntity itemEntity = dwfFacade.createEntity("CheckoutItem", (EntityVO) itemCheckoutVO);

                    itemCheckoutVO = (DynamicVO) itemEntity.getValueObject();

                    itensAtualizar.add(itemCheckoutVO);


                    Collection<DynamicVO> itens = new ArrayList();
                    // The new line is already stored at this point. The product's line list
                    // therefore includes it, and its quantity counts toward the combined promotion
                    // total.
                    itens.addAll(CheckoutHelper.getItensCheckout(checkoutVO.asBigDecimal("NUCKC"), nuNota, itemCheckoutVO.asBigDecimal("CODPROD")));
                    if (!itens.isEmpty()) {
                        itensAtualizarDesconto.addAll(CheckoutProdutoSPBean.this.calcularDesconto(dwfFacade, central, cabVO, itens, alterouItemNota));
                    }

                }
            });

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {

                    JdbcWrapper jdbc = null;
                    NativeSql queItem = null;
                    try {
                        jdbc = dwfFacade.getJdbcWrapper();
                        jdbc.openSession();

                        // Runs again inside the real transaction with the original params, so a
                        // request with NUCKC 0 creates its header here.
                        DynamicVO checkoutVO = CheckoutProdutoSPBean.this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);

                        CheckoutProdutoSPBean.this.incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
                        CheckoutProdutoSPBean.this.atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);

                        // Reads back the checkout's line with the highest SEQCKI, taken as the
                        // line just written. It is returned as a row element keyed by NUCKC and
                        // SEQCKI.
                        queItem = new NativeSql(jdbc);
                        queItem.setMaxRows(1);
                        queItem.appendSql("SELECT NUCKC,SEQCKI FROM TGFCKI WHERE NUCKC = ? ORDER BY SEQCKI DESC");
                        queItem.addParameter(checkoutVO.asBigDecimal("NUCKC"));

                        Collection<DynamicVO> vos = queItem.asVOCollection("CheckoutItem", "NUCKC,SEQCKI");

                        DynamicVO itemCheckoutVO = (DynamicVO) vos.iterator().next();

                        Element prodElem = ValueObjectManager.getSingleton().buildElementFromValueObject(itemCheckoutVO, true, "row", "NUCKC,SEQCKI");
                        XMLUtils.addAttributeElement(prodElem, "refreshCab", alterouItemNota.getWrapperReference());


                        ctx.getBodyElement().addContent(prodElem);

                    } finally {
                        NativeSql.releaseResources(queItem);
                        JdbcWrapper.closeSession(jdbc);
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
     * PDV web variant that adds the line directly to a note through CACHelper.incluirAlterarItem
     * instead of through a checkout. It then returns CODPROD and SEQUENCIA of the note's
     * highest-sequence item. Unlike incluirItem, a barcode starting with 2 that fails to parse
     * stops the request.
     */
    public void incluirItemPdv(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        CACHelper cacHelper = new CACHelper();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Sets the transaction properties for the PDV path instead of calling
            // CACHelper.setupContext, which the checkout services use.
            CACHelper.setupTxPropertiesPdv(ctx);
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");

            BigDecimal codProdP = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPRODP");
            String codbarra = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "CODBARRA"));
            // Read without a default, so a missing QUANTIDADE stays null.
            BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimal(params, "QUANTIDADE");

            boolean validarQtdeNegativaPDV = MGECoreParameter.getParameterAsBoolean("com.validar.qtd.negativa.pdvweb");

            if (validarQtdeNegativaPDV && quantidade.compareTo(BigDecimal.ZERO) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception("A quantidade negociada do produto não pode ser negativa!"));
            }
            Boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(params, "isFromPDVWeb");
            // Stores the client's isFromPDVWeb flag in the session under mgecom.cac.origem.pdv.web
            // before the note central runs later in this request.
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", isFromPDVWeb);

            if (codbarra == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00589", new Exception("Informe o código de barras."));
            }
            boolean usaFormatacaoCodBarras = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
            // Barcodes starting with '2' may carry the product barcode and the quantity
            if (usaFormatacaoCodBarras && '2' == codbarra.charAt(0)) {
                Timestamp dtNeg;
                dtNeg = TimeUtils.getNow();
                if (nunota.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                    dtNeg = cabVO.asTimestamp("DTNEG");
                }
                try {
                    LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfFacade);
                    Map<String, Object> result =   processador.parseCodigoBarras(codbarra, dtNeg);
                    if (StringUtils.getEmptyAsNull((String) result.get("CODBARRAS")) != null) {
                        codbarra = (String) result.get("CODBARRAS");
                    }
                    if (BigDecimalUtil.getValueOrZero((BigDecimal) result.get("QTD")).compareTo(BigDecimal.ZERO) > 0) {
                        quantidade = (BigDecimal) result.get("QTD");
                    }
                } catch (Exception malformedBarcode) {
                    // Any parsing failure is rethrown as MGEModelException, so a malformed barcode
                    // stops the request instead of being used as typed.
                    MGEModelException.throwMe(malformedBarcode);
                }
            }

            // A positive note number loads the stored header, and any other value gives a default
            // one.
            DynamicVO notaVO = null;
            if (nunota.intValue() > 0) {
                notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
            } else {
                notaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            }
            // The header record from the client is applied only when there is no stored note.
            if (BigDecimal.ZERO.compareTo(nunota) == 0) {
                Element recordsElem = XMLUtils.getRequiredChild(params, "records");
                Element notaElem = (Element) recordsElem.getChildren().iterator().next();

                ValueObjectManager manager = ValueObjectManager.getSingleton();
                EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
                manager.updateValueObject(notaVO, notaElem, dao, true);
            }

            // getInfoProduto resolves the product and, for an inactive product, may swap in an
            // active product with the same reference.
            Map infoProduto = getInfoProduto(codProdP, codbarra, notaVO, dwfFacade);
            Element itens = new Element("itens");
            Element item = new Element("item");

            // For a product with a default grade, the quantity comes from the grade for the
            // requested CONTROLE and overrides the quantity sent. A zero or missing grade quantity
            // becomes 1.
            ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(BigDecimalUtil.getBigDecimal(infoProduto.get("CODPROD")));
            ProdutoRowMetadataProvider.GradePadrao gradePadrao;
            if (grade != null && grade.getGradePadrao() != null) {
                gradePadrao = grade.getGradePadrao();
                quantidade = BigDecimalUtil.getValueOrZero(gradePadrao
                        .getQuantidadePorControle(XMLUtils.getAttributeAsString(params, "CONTROLE")));
                if (quantidade.compareTo(BigDecimal.ZERO) == 0) {
                    quantidade = BigDecimal.ONE;
                }
            }

            BigDecimal codProdInf = (BigDecimal) infoProduto.get("CODPROD");
            JapeWrapper produtoDAO = JapeFactory.dao("Produto");
            DynamicVO produtoVO = produtoDAO.findByPK(new Object[]{codProdInf});

            // The decimal check uses the scale: with DECQTD 0, quantity 2 passes, while 2.0 and
            // 2.5 fail because their scale is 1 or more.
            int scale = quantidade.scale();

            if (produtoVO.asInt("DECQTD") == 0 && scale >= 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception("Produto com a quebra decimal igual a 0. Verifique a aba de medidas e estoque !"));
            }

            // Builds the single item element the CAC helper expects: product, unit, note, an empty
            // SEQUENCIA for a new line, the quantity, and the barcode in CODBARRAPDV.
            XMLUtils.addContentElement(item, "CODPROD", infoProduto.get("CODPROD"));
            XMLUtils.addContentElement(item, "CODVOL", infoProduto.get("CODVOL"));
            XMLUtils.addContentElement(item, "NUNOTA", nunota);
            XMLUtils.addContentElement(item, "SEQUENCIA", "");
            XMLUtils.addContentElement(item, "QTDNEG", quantidade);
            XMLUtils.addContentElement(item, "CODBARRAPDV", codbarra);

            // A CONTROLE sent by the client takes precedence over the one found through the
            // barcode.
            if (XMLUtils.getAttributeAsString(params, "CONTROLE") != null) {
                XMLUtils.addContentElement(item, "CONTROLE", XMLUtils.getAttributeAsString(params, "CONTROLE"));
            } else {
                XMLUtils.addContentElement(item, "CONTROLE", infoProduto.get("CONTROLE"));
            }
            itens.addContent(item);
            XMLUtils.elementToString(itens);

            // Sets the br.com.meldaria.verifica.desconto.especial session flag before the line is
            // written, as the write blocks of alterarItem and removerItem also do.
            JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", Boolean.valueOf(true));
            cacHelper.incluirAlterarItem(nunota, ctx, itens, true);
            // The new line is taken to be the note's item with the highest SEQUENCIA. Each match
            // is returned as a produto element with CODPROD and SEQUENCIA.
            FinderWrapper finder = new FinderWrapper("ItemNota", "this.SEQUENCIA IN (SELECT MAX(SEQUENCIA) FROM TGFITE WHERE NUNOTA = ?) AND this.NUNOTA = ?", new Object[]{nunota, nunota});
            Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(finder);
            for (DynamicVO dynamicItem : itensVO) {
                Element produto = new Element("produto");
                produto.setAttribute("CODPROD", dynamicItem.asBigDecimal("CODPROD").toString());
                produto.setAttribute("SEQUENCIA", dynamicItem.asBigDecimal("SEQUENCIA").toString());
                ctx.getBodyElement().addContent(produto);
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Resolves product info for the PDV path. The barcode text "NaN" makes the lookup use CODPRODP
     * instead of a barcode. When the product found is inactive (ATIVO N), the method looks for an
     * active product whose REFERENCIA equals the barcode; if one exists its info replaces the
     * inactive one, and otherwise the inactive info is returned.
     */
    private Map getInfoProduto(BigDecimal codProdP, String codbarra, DynamicVO notaVO, EntityFacade dwf) throws Exception {
        Map infoProduto;
        if (codbarra.equals("NaN")) {
            infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(codProdP);
            // The map from buscaReferenciaDoProduto gets CODPROD added here, because
            // incluirItemPdv reads that key for the grade and product lookups.
            infoProduto.put("CODPROD", codProdP);
        } else {
            infoProduto = CamposCalculadosItemNota.buscaInfoProdutoPelaReferencia(codbarra, true, false, notaVO.asBigDecimal("CODEMP"));
        }
        if (infoProduto.get("ATIVO").equals("N")) {
            FinderWrapper finderProduto = new FinderWrapper("Produto", "this.REFERENCIA = ? AND this.ATIVO = 'S'", new Object[]{codbarra});
            Collection<DynamicVO> produtos = dwf.findByDynamicFinderAsVO(finderProduto);
            // Takes the first matching active product. The finder sets no ordering, so when
            // several match, the one picked follows the query's own order.
            if (!produtos.isEmpty() && produtos.iterator().next() != null) {
                infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(((DynamicVO)produtos.iterator().next()).asBigDecimal("CODPROD"));
                infoProduto.put("CODPROD", ((DynamicVO) produtos.iterator().next()).asBigDecimal("CODPROD"));
            }
        }
        return infoProduto;
    }

    /**
     * Edits one line from the first child of records. A positive SEQUENCIA means a line of the
     * stored note (ItemNota); otherwise the line is a checkout item keyed by NUCKC and SEQCKI. The
     * line is written in both blocks. Quantity promotions for its product are recomputed only when
     * isRecalcPrecoDesconto holds for the header.
     */
    public void alterarItem(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            CACHelper.setupContext(ctx);
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");

            Element recordsElem = XMLUtils.getRequiredChild(params, "records");
            final Element itemElem = (Element) recordsElem.getChildren().iterator().next();

            // Missing SEQCKI or SEQUENCIA values become zero, so a record without SEQUENCIA is
            // handled as a checkout line.
            final BigDecimal seqCki = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQCKI"));
            final BigDecimal seqIte = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQUENCIA"));

            final Collection<DynamicVO> itensAtualizar = new ArrayList<DynamicVO>();
            final Collection<DynamicVO> itensAtualizarDesconto = new ArrayList<DynamicVO>();
            final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper();
            alterouItemNota.setWrapperReference(Boolean.valueOf( false));

            hnd.execWithFakeTX(new JapeSession.TXBlock() {
                public void doWithTx()
                        throws Exception {
                    // With NUNOTA 0, criarCarregarCabecalhoVO builds and inserts a note header
                    // from the checkout inside this calculation block.
                    DynamicVO cabVO = CheckoutProdutoSPBean.this.criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);
                    ValueObjectManager manager = ValueObjectManager.getSingleton();

                    if (seqIte.compareTo(BigDecimal.ZERO) > 0) {
                        EntityDAO dao = dwfFacade.getDAOInstance("ItemNota");
                        DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, seqIte});
                        manager.updateValueObject(itemVO, itemElem, dao, true);

                        // A null CONTROLE becomes a single space and a null CODLOCALORIG becomes
                        // zero, so the later steps receive values instead of nulls.
                        if (itemVO.getProperty("CONTROLE") == null) {
                            itemVO.setProperty("CONTROLE", " ");
                        }
                        if (itemVO.getProperty("CODLOCALORIG") == null) {
                            itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
                        }
                        // Zero or negative quantities are rejected after the client's values are
                        // applied. The check uses the VO's double value, so 0.0001 passes.
                        if (itemVO.asDouble("QTDNEG") <= 0.0D) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00591", new Exception("Informe uma quantidade maior que zero."));
                        }
                        // Editing a note line in this method always asks the client to refresh the
                        // note header.
                        alterouItemNota.setWrapperReference(Boolean.valueOf( true));
                        itensAtualizar.add(itemVO);
                    } else {
                        EntityDAO dao = dwfFacade.getDAOInstance("CheckoutItem");
                        DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutItem", new Object[]{nuCkc, seqCki});
                        // The checkout branch calls updateValueObject without the extra true
                        // argument that the note branch passes.
                        manager.updateValueObject(itemCheckoutVO, itemElem, dao);

                        if (itemCheckoutVO.getProperty("CONTROLE") == null) {
                            itemCheckoutVO.setProperty("CONTROLE", " ");
                        }
                        if (itemCheckoutVO.getProperty("CODLOCALORIG") == null) {
                            itemCheckoutVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
                        }
                        if (itemCheckoutVO.asDouble("QTDNEG") <= 0.0D) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00591", new Exception("Informe uma quantidade maior que zero."));
                        }
                        itensAtualizar.add(itemCheckoutVO);
                    }

                    // Lines kept in an alternative unit are converted with the true direction
                    // before writing, the same direction removerItem uses just before saving.
                    ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
                    for (DynamicVO itemVO : itensAtualizar) {
                        conversor.configurarPeloItemVO(itemVO);
                        if (conversor.isVolumeAlternativo()) {
                            conversor.converteCamposVo(itemVO, new String[]{"QTDNEG"}, new String[]{"VLRUNIT"}, true);
                        }
                    }

                    // Written inside the calculation block too, so getItensCheckout below reads
                    // the product's lines after this edit. The execWithTX block repeats the write.
                    CheckoutProdutoSPBean.this.incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
                    if (CheckoutProdutoSPBean.this.isRecalcPrecoDesconto(cabVO)) {
                        CentralItemNota central = new CentralItemNota();
                        central.inicializaNota(cabVO);

                        // The product comes from CODPROD in the client's record, so a record
                        // without that field leaves codProd at zero.
                        BigDecimal codProd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPROD"));
                        Collection<DynamicVO> itens = CheckoutHelper.getItensCheckout(nuCkc, nuNota, codProd);

                        if (!itens.isEmpty()) {
                            itensAtualizarDesconto.addAll(CheckoutProdutoSPBean.this.calcularDesconto(dwfFacade, central, cabVO, itens, alterouItemNota));
                        }
                    }
                }
            });


            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx()
                        throws Exception {
                    // The special-discount session flag is set before the writes in this
                    // transaction.
                    JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", Boolean.valueOf(true));

                    CheckoutProdutoSPBean.this.incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
                    CheckoutProdutoSPBean.this.atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);

                    Element prodElem = new Element("row");
                    XMLUtils.addAttributeElement(prodElem, "refreshCab", alterouItemNota.getWrapperReference());

                    // For a note line, the note number and SEQUENCIA are returned under the NUCKC
                    // and SEQCKI tags, so the client reads the same two tags for both kinds of
                    // line.
                    if (seqIte.compareTo(BigDecimal.ZERO) > 0) {
                        XMLUtils.addContentElement(prodElem, "NUCKC", nuNota);
                        XMLUtils.addContentElement(prodElem, "SEQCKI", seqIte);
                    } else {
                        XMLUtils.addContentElement(prodElem, "NUCKC", nuCkc);
                        XMLUtils.addContentElement(prodElem, "SEQCKI", seqCki);
                    }
                    ctx.getBodyElement().addContent(prodElem);
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Removes lines in one of two ways. The first is a record element naming one line: a checkout
	 * item when SEQUENCIA is 0, a note item otherwise. The second is a barcode with a quantity
	 * that is taken from that barcode's lines in order. Afterwards, promotions are recomputed for
	 * every affected product. A checkout left without items has its header deleted, and NUCKC 0 is
	 * returned.
	 */
	public void removerItem(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			CACHelper.setupContext(ctx);

			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final Element recordsElem = XMLUtils.getChild(params, "records");
			// A missing records element selects removal by barcode. With neither records nor a
			// barcode, nothing is removed, and only the refresh and empty-checkout steps run.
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
						// qtdNeg is the amount still to remove. Example: lines of 2 and 3 units
						// with QUANTIDADE 4. The first line (2 < 4) is removed, leaving 2; the
						// second (3 > 2) is cut to 1 and kept, and the loop ends. QUANTIDADE 0
						// removes nothing, and running out of lines ends the loop with the rest
						// unremoved.
						BigDecimal qtdNeg = quantidade;
						
						ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
						
						while (qtdNeg.doubleValue() > 0) {
							if (!it.hasNext()) {
								break;
							}

							DynamicVO itemVO = it.next();
							itemVO.setAceptTransientProperties(true);
							// Every line starts as removable. Only the branch where the line holds
							// more than the remaining amount clears the flag.
							boolean remover = true;

							conversor.configurarPeloItemVO(itemVO);
							
							// Se for item de uma nota pode estar com as quantidades em volume-padrão ou volume alternativo.
							// Como aqui o sistema está trabalhando com as quantidades em volume alternativo
							// é necessário converter as quantidades para sempre usar o mesmo volume.
							if (conversor.isVolumeAlternativo()) {
								conversor.converteCamposVo(itemVO,new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, false);
								
								DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
										new Object[] { itemVO.asBigDecimalOrZero("CODPROD") });
								// After conversion, the quantity is rounded to the product's
								// DECQTD places before the comparisons below; for example 2.4999
								// with DECQTD 2 becomes 2.50.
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
								if (itemVO.asBigDecimalOrZero("SEQUENCIA").compareTo(BigDecimal.ZERO) == 0) {
									// Quando o item for do checkout
									itemVO.setProperty("IGNOREDESCPROMOQTD", "S");
									itemVO.setProperty("CALCULAVALORESCENTRAL", "S");
									// A reduced checkout line is recalculated for its new quantity
									// and, when it was converted, converted back before it is
									// collected for saving.
									calcularValoresItemCheckout(dwfFacade, central, cabVO, itemVO, "QTDNEG");
									
									if (conversor.isVolumeAlternativo()) {
										conversor.converteCamposVo(itemVO,new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, true);
									}
									itensAtualizar.add(itemVO);
								} else {
									// Quando a nota já estiver confirmada
									PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
											new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimalOrZero("SEQUENCIA") });
									// The stored note item is the base. Only QTDNEG and VLRUNIT
									// come from the reduced line, and the central recalculates the
									// rest by quantity.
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
					// refreshCab becomes true when any changed or removed line belongs to the
					// note.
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
					
					// Removal and updates also run inside the calculation block, so
					// getItensCheckout below sees only the remaining lines. The execWithTX block
					// repeats them.
					removerItens(dwfFacade, ctx, itensRemover);
					incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
					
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
					// The special-discount session flag is set before the writes in this
					// transaction, as in alterarItem.
					JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", true);
					removerItens(dwfFacade, ctx, itensRemover);
					incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
					atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);

					Element result = new Element("result");
					XMLUtils.addAttributeElement(result, "refreshCab", alterouItemNota.getWrapperReference());
					
					if (nuCkc.compareTo(BigDecimal.ZERO) > 0) {
						// When no checkout item is left, the header row is removed too, and NUCKC
						// 0 tells the client the checkout no longer exists.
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
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes the receipt titles listed in records, one NUFIN per record. Zero NUFIN values and
	 * titles already deleted earlier in this request are skipped. Titles whose TPAGNFCE is not 03
	 * or 04 are removed alone, and titles with 03 or 04 follow the rules below. Any failure marks
	 * the transaction rollback-only.
	 */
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

			// The excluiRecebimentoCartao flag decides, for a 03 or 04 title with no linked
			// AcertoFrete, whether only that title or every title of its checkout is removed.
			boolean excluiRecebimentoCartao = XMLUtils.getAttributeAsBoolean(params, "excluiRecebimentoCartao");

			Element recordsElem = XMLUtils.getChild(params, "records");

			if (recordsElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00739", new Exception("Parmetros para remoo do recebimento no encontrados"));
			}

			List<BigDecimal> financeirosRemovidos = new ArrayList<BigDecimal>();
			FinderWrapper finder;

			// financeirosRemovidos holds each NUFIN removed so far. Example: two records of one 03
			// checkout. The first record removes both titles, and the second finds its NUFIN
			// already in the list and does nothing.
			for (Iterator<Element> it = recordsElem.getChildren().iterator(); it.hasNext();) {
				Element itemElem = (Element) it.next();

				if (itemElem != null) {
					BigDecimal nufin = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "NUFIN"));
					String tPagNfce = XMLUtils.getContentChildAsString(itemElem, "TPAGNFCE");

					if (nufin.compareTo(BigDecimal.ZERO) > 0) {
						if (!financeirosRemovidos.contains(nufin)) {
							if (("03".equals(tPagNfce) || "04".equals(tPagNfce))) {
								JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", Boolean.valueOf(true));
								// Looks for AcertoFrete rows whose NUACERTO is linked to this
								// title in TGFFRE. When some are found, those rows are removed,
								// followed by the titles named by each row's NUFIN.
								finder = new FinderWrapper("AcertoFrete", "this.NUACERTO IN (SELECT NUACERTO FROM TGFFRE WHERE NUFIN = ?)", new Object[] { nufin });
								Collection<DynamicVO> acertos = dwfFacade.findByDynamicFinderAsVO(finder);
								if (!acertos.isEmpty()) {
									dwfFacade.removeByCriteria(finder);
									for (DynamicVO acerto : acertos) {
										dwfFacade.removeEntity("Financeiro", new Object[] { acerto.asBigDecimal("NUFIN") });
										financeirosRemovidos.add(acerto.asBigDecimal("NUFIN"));
									}
								} else {
									// With no linked AcertoFrete, excluiRecebimentoCartao removes
									// only this title. Otherwise every title with the same NUCKC
									// as this one is removed.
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
			throwsMGEExceptionRollingBack(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * PDV version of removerItemRecebimento without the excluiRecebimentoCartao choice. A 03 or 04
	 * title with no linked AcertoFrete is removed on its own.
	 */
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
									// The subquery returns the same NUFIN it is given, so this
									// finder matches at most that one title.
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

	/**
	 * Recalculates one line after the client changed the field named by campoAlterado, and returns
	 * only the UPDATE_PROPERTIES fields. All the work runs inside execWithFakeTX, and this method
	 * never calls execWithTX.
	 */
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
					// The client can force inicializarProduto with "S". Otherwise it may still be
					// switched on below when the local or the control changed.
					boolean inicializarProduto = "S".equals(XMLUtils.getAttributeAsString(params, "inicializarProduto"));

					BigDecimal nuCkc = XMLUtils.getContentChildAsBigDecimal(itemElem, "NUCKC");
					BigDecimal seqCki = XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQCKI");
					BigDecimal seqIte = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQUENCIA"));

					ValueObjectManager manager = ValueObjectManager.getSingleton();
					EntityDAO dao;

					// With NUNOTA 0, this builds and inserts a note header from the checkout
					// inside the fake transaction.
					DynamicVO cabVO = criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);

					// A positive SEQUENCIA means a stored note line, which is recalculated
					// directly by the note central using the field's previous value.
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
						// CALCULAVALORESCENTRAL is set before the client's values are applied, so
						// it is already in the VO that calcularValoresItemCheckout forwards.
						itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");

						manager.updateValueObject(itemCheckoutVO, itemElem, dao);

						if (!inicializarProduto) {
							if ("CODLOCALORIG".equals(campoAlterado)) {
								// Changing the local re-initializes the product when any of these
								// is on: os.tipo.tabela.preco equal to 6, price by local,
								// promotional discount by local, or local cost. Local cost applies
								// when the TOP's USARPRECOCUSTO is found in R-E-G-M-V-L-Z-S and
								// controla.custo.local is on.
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
						// The previous value travels in VLRANTERIORCAMPO, which
						// calcularValoresItemCheckout passes to the central.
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

	/**
	 * Discards a checkout by deleting all its items and then its header, by NUCKC. A NUCKC of zero
	 * is rejected with a registered error, and any failure marks rollback.
	 */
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
			// Items are deleted before their header, so no item row is left pointing at a missing
			// header.
			dwfFacade.removeByCriteria(finder);

			finder = new FinderWrapper("CheckoutCabecalho", "this.NUCKC = ?", new Object[] { nuCkc });
			dwfFacade.removeByCriteria(finder);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
    }

	/**
	 * PDV web discard: deletes the note's items, then its header, then its titles, all by NUNOTA.
	 * NUNOTA 0 is rejected, and any failure marks rollback.
	 */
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
	
	/**
	 * Tells the client which line fields are read-only for a product under the current header.
	 * CODBARRA and CODPROD are always reported read-only, and the other fields follow the
	 * central's PrecoUnitarioInfo. If any step fails, pui stays null and every other field is
	 * reported as N.
	 */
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
						// With NUNOTA 0, this builds and inserts a note header from the checkout
						// inside the fake transaction.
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
	
	/**
	 * Asks the note central for the product's initial values under the given header: unit price,
	 * percent discount, table, base price, promotion, local, control and use. It writes them into
	 * the item VO and overwrites what the VO had. The unit is filled only when the item had none
	 * and the central returned one.
	 */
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
		// The central receives the item's current unit, local and control as inputs, so values
		// already set on the line steer what it returns.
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
	
	/**
	 * Lets the note central recalculate a checkout line. It builds a note-item VO from the line's
	 * UPDATE_PROPERTIES fields, sets the header's NUNOTA, and forwards CALCULAVALORESCENTRAL and
	 * VLRANTERIORCAMPO when they are present. It then recalculates for campoAlterado and copies
	 * the same fields back. Fields the central changes outside UPDATE_PROPERTIES are not copied
	 * back.
	 */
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
			// Only fields that both VOs carry are copied back.
			if (itemNotaVO.containsProperty(campo) && itemCheckoutVO.containsProperty(campo)) {
				itemCheckoutVO.setProperty(campo, itemNotaVO.getProperty(campo));
			}
		}
	}
	
	/**
	 * Applies the client's header record to the stored note and saves it through
	 * CACHelper.incluirAlterarCabecalho. The pre-persist state is built from the merged VO; the
	 * entity's value object is not set directly.
	 */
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
	
	/**
	 * Deletes each collected line. A line with a nonzero NUNOTA is reloaded as a note item by
	 * NUNOTA and SEQUENCIA and deleted through CACHelper.excluirItemNota. Any other line is
	 * removed as a checkout item by NUCKC and SEQCKI.
	 */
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
	
	/**
	 * Persists collected lines, returning at once when there are none. Note lines go through
	 * CACHelper.incluirAlterarItem one at a time, after quantities are converted back to the
	 * alternative unit. A checkout line is updated in place when its key exists, and created
	 * otherwise.
	 */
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
				// Reverses the standard-to-alternative conversion that incluirItem applies, before
				// the note line is sent to the helper.
				UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(newItemVO);

				Element newItemElem = manager.buildElementFromValueObject(newItemVO, true, "row", null);
				PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(newItemElem, "ItemNota");

				// Each call passes a list with a single element and a null in place of the service
				// context.
				helper.incluirAlterarItem(newItemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(itemNotaState), false);
			} else {
				PersistentLocalEntity entity = null;

				// A checkout line is updated only when NUCKC and SEQCKI are both positive and the
				// row still exists. A FinderException means the row is gone, and the line is
				// created again.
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
					// Each update resets STATUS to L, clears MENSAGEM and stamps DHALTER with now,
					// as atualizarDescontoItens also does.
					oldItemVO.setProperty("STATUS", "L");
					oldItemVO.setProperty("MENSAGEM", null);
					oldItemVO.setProperty("DHALTER", TimeUtils.getNow());
					entity.setValueObject((EntityVO)oldItemVO);
				} else {
					DynamicVO newItemVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
					manager.copyValueObject(vo, newItemVO);
					// The primary key and SEQCKI are cleared so that createEntity stores a new row
					// instead of reusing the key the VO arrived with.
					newItemVO.setPrimaryKey(null);
					newItemVO.setProperty("SEQCKI", null);
					dwfFacade.createEntity("CheckoutItem", (EntityVO)newItemVO);
				}
			}
		}
	}

    /**
     * Per-key result of getDescontoQuantidade: the combined quantity that was priced, and the unit
     * price, base price, percent discount and promotion the central returned for it.
     */
    private class DescontoQuantidade {
        private BigDecimal qtdNeg;
        private BigDecimal vlrUnit;
        private BigDecimal precoBase;
        private BigDecimal percDesc;
        private BigDecimal nuPromocao;
    }

    /**
     * Writes the price fields recomputed by calcularDesconto: VLRUNIT, PRECOBASE, NUPROMOCAO,
     * PERCDESC, VLRDESC and VLRTOT. Lines with a positive NUNOTA and SEQUENCIA are note items and
     * go through CACHelper together with their old VO. Other lines are checkout items, updated
     * directly with STATUS, MENSAGEM and DHALTER reset.
     */
    private void atualizarDescontoItens(EntityFacade dwfFacade, BigDecimal nuCkc, Collection<DynamicVO> itens) throws Exception {
        if (itens.isEmpty()) {
            return;
        }

        ValueObjectManager manager = ValueObjectManager.getSingleton();
        CACHelper helper = new CACHelper();

        for (DynamicVO vo : itens) {
            if (vo.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0 && vo.containsProperty("SEQUENCIA") && vo.asBigDecimalOrZero("SEQUENCIA").compareTo(BigDecimal.ZERO) > 0) {
                PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") });
                DynamicVO oldItemVO = (DynamicVO)entity.getValueObject();
                oldItemVO.setAceptTransientProperties(true);

                oldItemVO.setProperty("VLRUNIT", vo.getProperty("VLRUNIT"));
                oldItemVO.setProperty("PRECOBASE", vo.getProperty("PRECOBASE"));
                oldItemVO.setProperty("NUPROMOCAO", vo.getProperty("NUPROMOCAO"));
                oldItemVO.setProperty("PERCDESC", vo.getProperty("PERCDESC"));
                oldItemVO.setProperty("VLRDESC", vo.getProperty("VLRDESC"));
                oldItemVO.setProperty("VLRTOT", vo.getProperty("VLRTOT"));

                // The stored note VO is converted to the alternative unit before the state is
                // built, as in incluirAlterarItens.
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(oldItemVO);
                Element newItemElem = manager.buildElementFromValueObject(oldItemVO, true, "row", null);
                PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(newItemElem, "ItemNota", oldItemVO);
                helper.incluirAlterarItem(oldItemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(itemNotaState), false);
            } else {
                PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CheckoutItem", new Object[] { vo.asBigDecimal("NUCKC"), vo.asBigDecimal("SEQCKI") });
                DynamicVO oldItemVO = (DynamicVO)entity.getValueObject();

                oldItemVO.setProperty("STATUS", "L");
                oldItemVO.setProperty("MENSAGEM", null);
                oldItemVO.setProperty("DHALTER", TimeUtils.getNow());
                oldItemVO.setProperty("VLRUNIT", vo.getProperty("VLRUNIT"));
                oldItemVO.setProperty("PRECOBASE", vo.getProperty("PRECOBASE"));
                oldItemVO.setProperty("NUPROMOCAO", vo.getProperty("NUPROMOCAO"));
                oldItemVO.setProperty("PERCDESC", vo.getProperty("PERCDESC"));
                oldItemVO.setProperty("VLRDESC", vo.getProperty("VLRDESC"));
                oldItemVO.setProperty("VLRTOT", vo.getProperty("VLRTOT"));

                entity.setValueObject((EntityVO)oldItemVO);
            }
        }
    }

    /**
     * Recomputes quantity-promotion prices for the lines of one product and returns clones of the
     * lines that need saving; the input VOs are left untouched. Prices per key come from
     * getDescontoQuantidade. A line is repriced when its key has a promotion now or the line had
     * one before, so a promotion that no longer applies is also written back.
     */
    private Collection<DynamicVO> calcularDesconto(EntityFacade dwfFacade, CentralItemNota central, DynamicVO cabVO, Collection<DynamicVO> itens, FinalWrapper<Boolean> alterouItemNota) throws Exception {

        Collection<DynamicVO> itensRecalculados = new ArrayList<DynamicVO>();
        Map<String, DescontoQuantidade> descontosPorQuantidade = getDescontoQuantidade(dwfFacade, central, cabVO, itens);

        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        // com.preco.unidade.alternativa and the VOA decimal count are read once here and used for
        // every line below.
        boolean paramPrecoUnidAlt = MGECoreParameter.getParameterAsBoolean("com.preco.unidade.alternativa");
        int paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();

        for (Iterator<DynamicVO> it = itens.iterator(); it.hasNext();) {
            DynamicVO vo = it.next();
            String chave = buildChaveDesconto(vo);
            // dq is not null here: the map was built from this same collection with the same key
            // function, so every line's key is present.
            DescontoQuantidade dq = descontosPorQuantidade.get(chave);
            // Example: a line stored with NUPROMOCAO 12 whose key now has no promotion gets
            // temDescontoAnt true and temDesconto false. It is repriced so the old promotion is
            // cleared. A line with neither is skipped.
            boolean temDesconto = BigDecimalUtil.getValueOrZero(dq.nuPromocao).compareTo(BigDecimal.ZERO) > 0;
            boolean temDescontoAnt = vo.asBigDecimalOrZero("NUPROMOCAO").compareTo(BigDecimal.ZERO) > 0;
            // items that lost a previous promotion are recalculated as well
            boolean aplicaDesconto = temDesconto || (temDescontoAnt && !temDesconto);

            if (aplicaDesconto) {
                DynamicVO newVO = vo.buildClone();
                newVO.setAceptTransientProperties(true);

                // A line already stored on the note sets alterouItemNota, which makes the caller
                // ask for a header refresh.
                if (newVO.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0 && newVO.asBigDecimalOrZero("SEQUENCIA").compareTo(BigDecimal.ZERO) > 0) {
                    alterouItemNota.setWrapperReference(true);
                }

                DynamicVO itemNotaVO = buildItemNota(dwfFacade, newVO);
                itemNotaVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
                // The line starts from its key's combined-quantity prices with zero discounts, and
                // VLRCUS set to the unit price.
                itemNotaVO.setProperty("VLRUNIT", dq.vlrUnit);
                itemNotaVO.setProperty("VLRCUS", dq.vlrUnit);
                itemNotaVO.setProperty("PRECOBASE", dq.precoBase);
                itemNotaVO.setProperty("NUPROMOCAO", dq.nuPromocao);
                itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
                itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);

                conversor.configurarPeloItemVO(itemNotaVO);
                if (conversor.isVolumeAlternativo()) {
                    DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));

                    // For an alternative unit whose MULTIPVLR is not 1, prices are scaled by it
                    // and rounded to getDecimaisVOA() places; VLRUNIT 2.50 with MULTIPVLR 12
                    // becomes 30.00. With com.preco.unidade.alternativa on, only VLRCUS is scaled
                    // and VLRUNIT copies it. Otherwise VLRUNIT, PRECOBASE and VLRCUS are each
                    // scaled.
                    if (uniAltVO.asDouble("MULTIPVLR") != 1.0D) {
                        if (paramPrecoUnidAlt) {
                            itemNotaVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemNotaVO.asDouble("VLRCUS") * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                            itemNotaVO.setProperty("VLRUNIT", itemNotaVO.asBigDecimalOrZero("VLRCUS"));
                        } else {
                            itemNotaVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemNotaVO.asDouble("VLRUNIT") * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                            itemNotaVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("PRECOBASE").multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), BigDecimalUtil.MATH_CTX), paramDecVlrVolAlt));
                            itemNotaVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemNotaVO.asDouble("VLRCUS") * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                        }
                    }

                }

                // The first recalculation, on VLRUNIT, applies the scaled price. The second, on
                // PERCDESC, applies the discount chosen just below.
                central.recalcularValores("VLRUNIT", null, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

                // The key's percentage is used when it is positive or when the key has any
                // promotion number. Otherwise the line keeps its own PERCDESC.
                if ((BigDecimalUtil.getValueOrZero(dq.percDesc).doubleValue() > 0.0D) || (dq.nuPromocao != null)) {
                    itemNotaVO.setProperty("PERCDESC", dq.percDesc);
                } else {
                    itemNotaVO.setProperty("PERCDESC", newVO.asBigDecimalOrZero("PERCDESC"));
                }

                central.recalcularValores("PERCDESC", null, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

                // Only these six fields are copied back, and atualizarDescontoItens writes exactly
                // these six.
                newVO.setProperty("VLRUNIT", itemNotaVO.getProperty("VLRUNIT"));
                newVO.setProperty("PRECOBASE", itemNotaVO.getProperty("PRECOBASE"));
                newVO.setProperty("NUPROMOCAO", itemNotaVO.getProperty("NUPROMOCAO"));
                newVO.setProperty("PERCDESC", itemNotaVO.getProperty("PERCDESC"));
                newVO.setProperty("VLRDESC", itemNotaVO.getProperty("VLRDESC"));
                newVO.setProperty("VLRTOT", itemNotaVO.getProperty("VLRTOT"));

                itensRecalculados.add(newVO);
            }
        }

        return itensRecalculados;
    }

    /**
     * Prices each distinct key at the combined quantity of all the given lines. One template
     * checkout VO is made per key and initialized with inicializarProduto. It is then turned into
     * a note item with QTDNEG set to the total and recalculated by quantity. Example: three lines
     * of 2 units give qtdTotal 6, so every key is priced as a sale of 6, not 2.
     */
    private Map<String, DescontoQuantidade> getDescontoQuantidade(EntityFacade dwfFacade, CentralItemNota centralItemNota, DynamicVO cabVO, Collection<DynamicVO> itens) throws Exception {
        BigDecimal qtdTotal = BigDecimal.ZERO;
        Boolean precoPorControle = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
        Boolean precoPorLocal = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
        Map<String, DescontoQuantidade> descontos = new HashMap<String, DescontoQuantidade>();
        Map<String, DynamicVO> itensDesconto = new HashMap<String, DynamicVO>();

        for (Iterator<DynamicVO> it = itens.iterator(); it.hasNext();) {
            DynamicVO vo = it.next();
            // qtdTotal adds up every line passed in, not only the lines of one key.
            qtdTotal = qtdTotal.add(vo.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);

            String chave = buildChaveDesconto(vo);

            if (!itensDesconto.containsKey(chave)) {
                DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
                itemCheckoutVO.setAceptTransientProperties(true);
                itemCheckoutVO.setProperty("CODPROD", vo.getProperty("CODPROD"));

                // CONTROLE and CODLOCALORIG reach the template only when price by control or price
                // by local is on. buildChaveDesconto adds them to the key whenever they are set.
                if (precoPorControle) {
                    itemCheckoutVO.setProperty("CONTROLE", vo.getProperty("CONTROLE"));
                }

                if (precoPorLocal) {
                    itemCheckoutVO.setProperty("CODLOCALORIG", vo.getProperty("CODLOCALORIG"));
                }

                itensDesconto.put(chave, itemCheckoutVO);
            }
        }

        for (Iterator<Map.Entry<String, DynamicVO>> it = itensDesconto.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DynamicVO> entry = it.next();
            String chave = entry.getKey();
            DynamicVO itemCheckoutVO = entry.getValue();
            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemCheckoutVO.asBigDecimalOrZero("CODPROD") });
            // Rounded to the product's DECQTD before pricing. The rounded value also carries over
            // to the keys that follow.
            qtdTotal = BigDecimalUtil.getRounded(qtdTotal, prodVO.asInt("DECQTD"));
            inicializarProduto(dwfFacade, cabVO, itemCheckoutVO);

            DynamicVO itemNotaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
            itemNotaVO.setAceptTransientProperties(true);
            itemNotaVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
            itemNotaVO.setProperty("CODPROD", itemCheckoutVO.getProperty("CODPROD"));
            itemNotaVO.setProperty("CODLOCALORIG", itemCheckoutVO.getProperty("CODLOCALORIG"));
            itemNotaVO.setProperty("CODVOL", itemCheckoutVO.getProperty("CODVOL"));
            itemNotaVO.setProperty("CONTROLE", itemCheckoutVO.getProperty("CONTROLE"));
            itemNotaVO.setProperty("NUTAB", itemCheckoutVO.getProperty("NUTAB"));
            itemNotaVO.setProperty("VLRUNIT", itemCheckoutVO.getProperty("VLRUNIT"));
            itemNotaVO.setProperty("PRECOBASE", itemCheckoutVO.getProperty("PRECOBASE"));
            itemNotaVO.setProperty("PERCDESC", itemCheckoutVO.getProperty("PERCDESC"));
            itemNotaVO.setProperty("NUPROMOCAO", itemCheckoutVO.getProperty("NUPROMOCAO"));
            itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
            itemNotaVO.setProperty("QTDNEG", qtdTotal);

            // The central is re-initialized with the header for each key before the recalculation.
            centralItemNota.inicializaNota(cabVO);
            centralItemNota.recalcularValores("QTDNEG", null, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

            DescontoQuantidade dq = new DescontoQuantidade();
            dq.qtdNeg = qtdTotal;
            dq.vlrUnit = itemNotaVO.asBigDecimalOrZero("VLRUNIT");
            dq.precoBase = itemNotaVO.asBigDecimalOrZero("PRECOBASE");
            dq.percDesc = itemNotaVO.asBigDecimalOrZero("PERCDESC");
            dq.nuPromocao = itemNotaVO.asBigDecimal("NUPROMOCAO");
            descontos.put(chave, dq);
        }

        return descontos;
    }

    /**
     * Builds the key by joining CODPROD, CONTROLE and CODLOCALORIG with no separator and skipping
     * nulls. Example: product 15, control A and local 100 give "15A100"; product 15 with only
     * local 100 gives "15100".
     */
    private String buildChaveDesconto(DynamicVO vo) {
        StringBuffer chaveDesconto = new StringBuffer();
        chaveDesconto.append(vo.getProperty("CODPROD"));

        if (vo.getProperty("CONTROLE") != null) {
            chaveDesconto.append(vo.getProperty("CONTROLE"));
        }

        if (vo.getProperty("CODLOCALORIG") != null) {
            chaveDesconto.append(vo.getProperty("CODLOCALORIG"));
        }

        return chaveDesconto.toString();
    }

    /**
     * Returns a new default note-item VO that accepts transient properties and carries the
     * UPDATE_PROPERTIES fields present in the given line.
     */
    private DynamicVO buildItemNota(EntityFacade dwfFacade, DynamicVO itemCheckoutVO) throws Exception {
        DynamicVO itemNotaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
        itemNotaVO.setAceptTransientProperties(true);

        for (Iterator<String> ite = UPDATE_PROPERTIES.iterator(); ite.hasNext();) {
            String campo = ite.next();

            if (itemNotaVO.containsProperty(campo) && itemCheckoutVO.containsProperty(campo)) {
                itemNotaVO.setProperty(campo, itemCheckoutVO.getProperty(campo));
            }
        }

        return itemNotaVO;
    }

    /**
     * Asks the client for a weight when two conditions hold: the client registered the
     * br.com.meldaria.checkout.obter.peso event, and the product's REGISTRARPESO is set and is not
     * N. It then adds the event with CODPROD, CODBARRA and REGISTRARPESO and cancels the request
     * with ServiceCanceledException. Otherwise it returns, and the line is added with the quantity
     * as sent.
     */
    private void registrarPesoClientEvent(BigDecimal codProd, String codBarra) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();

        if ((ctx != null) && (ctx.clientEventIsRegistered("br.com.meldaria.checkout.obter.peso"))) {
            // REGISTRARPESO is read straight from the product table with a single-column query by
            // CODPROD.
            String registrarPeso = (String) NativeSql.getColumnValue("REGISTRARPESO", "TGFPRO", "CODPROD = ?", new Object[] { codProd });

            if ((registrarPeso != null) && (!"N".equals(registrarPeso))) {
                Element produto = new Element("produto");
                XMLUtils.addContentElement(produto, "CODPROD", codProd);
                XMLUtils.addContentElement(produto, "CODBARRA", codBarra);
                XMLUtils.addContentElement(produto, "REGISTRARPESO", registrarPeso);
                ctx.addClientEvent("br.com.meldaria.checkout.obter.peso", produto);
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00593", new ServiceCanceledException());
            }
        }
    }

    /**
     * Creates or updates the checkout header from a note header. When notaVO is null, it is built
     * from the first child of records. Company, TOP, negotiation type and partner must all be set.
     * A positive NUCKC loads the existing header; NUCKC 0 creates a new one for the current user
     * and NULAYOUT. Returns the header VO.
     */
    private DynamicVO criarAtualizarCheckout(EntityFacade dwfFacade, Element params, DynamicVO notaVO, boolean update) throws Exception {
        BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
        BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimal(params, "NULAYOUT");
        PersistentLocalEntity checkoutEntity = null;
        DynamicVO checkoutVO = null;

        if (notaVO == null) {
            notaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            Element recordsElem = XMLUtils.getRequiredChild(params, "records");
            Element notaElem = (Element) recordsElem.getChildren().iterator().next();
            ValueObjectManager manager = ValueObjectManager.getSingleton();
            EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
            manager.updateValueObject(notaVO, notaElem, dao, true);
        }

        // The four checks run in this order, and each missing field stops the request with its own
        // registered error code.
        if (notaVO.getProperty("CODEMP") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00597", new Exception("Defina uma Empresa para continuar com o processo."));
        }

        if (notaVO.getProperty("CODTIPOPER") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00596", new Exception("Defina um Tipo de Operação para continuar com o processo."));
        }

        if (notaVO.getProperty("CODTIPVENDA") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00595", new Exception("Defina um Tipo de Negociação para continuar com o processo."));
        }

        if (notaVO.getProperty("CODPARC") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00594", new Exception("Defina um Parceiro para continuar com o processo."));
        }

        if (nuCkc.compareTo(BigDecimal.ZERO) > 0) {
            checkoutEntity = dwfFacade.findEntityByPrimaryKey("CheckoutCabecalho", new Object[] { nuCkc });
            checkoutVO = (DynamicVO)checkoutEntity.getValueObject();
        } else {
            checkoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutCabecalho");
            checkoutVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            checkoutVO.setProperty("NULAYOUT", nuLayout);
        }

        // Copies CODPARC, CODVEND, CODEMP, CODTIPOPER, CODTIPVENDA, CODCENCUS and CODNAT from the
        // note header, nulls included, onto a new or existing header.
        checkoutVO.setProperty("CODPARC", notaVO.getProperty("CODPARC"));
        checkoutVO.setProperty("CODVEND", notaVO.getProperty("CODVEND"));
        checkoutVO.setProperty("CODEMP", notaVO.getProperty("CODEMP"));
        checkoutVO.setProperty("CODTIPOPER", notaVO.getProperty("CODTIPOPER"));
        checkoutVO.setProperty("CODTIPVENDA", notaVO.getProperty("CODTIPVENDA"));
        checkoutVO.setProperty("CODCENCUS", notaVO.getProperty("CODCENCUS"));
        checkoutVO.setProperty("CODNAT", notaVO.getProperty("CODNAT"));

        Collection<DynamicVO> parceiros = null;

        // When the note's partner is the company's default NFC-e partner, or when no active client
        // partner has the buyer document, the document is kept on the checkout. Otherwise the
        // first matching partner, the one with the lowest CODPARC, replaces the partner copied
        // above.
        boolean ehParceiroPadraoNFCe = ehParceiroPadraoNFCe(dwfFacade, notaVO);

        if (!ehParceiroPadraoNFCe && (notaVO.getProperty("CPFCNPJADQUIRENTE") != null)) {
            FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S' and this.CLIENTE = 'S'", new Object[] { notaVO.getProperty("CPFCNPJADQUIRENTE") });
            finder.setOrderBy("this.CODPARC ASC");
            parceiros = dwfFacade.findByDynamicFinderAsVO(finder);
        }

        if ((parceiros != null) && (!parceiros.isEmpty())) {
            checkoutVO.setProperty("CODPARC", ((DynamicVO) parceiros.iterator().next()).getProperty("CODPARC"));
        } else {
            checkoutVO.setProperty("CPFCNPJADQUIRENTE", notaVO.getProperty("CPFCNPJADQUIRENTE"));
        }

        // An existing header is written only when update is true, so callers passing false leave
        // it untouched. A new header is always created.
        if (checkoutEntity != null) {
            if (update) {
                checkoutEntity.setValueObject((EntityVO)checkoutVO);
            }
        } else {
            dwfFacade.createEntity("CheckoutCabecalho", (EntityVO)checkoutVO);
        }

        return checkoutVO;
    }

    /**
     * True when the header's partner equals the company's CODPARCNFCE in EmpresaFinanceiro. Both
     * sides default to zero, so a header with no partner matches a company with no default
     * partner.
     */
    private boolean ehParceiroPadraoNFCe(EntityFacade dwfFacade, DynamicVO cabVO) throws Exception {
        boolean result = false;
        DynamicVO empVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.asBigDecimal("CODEMP")});
        if(empVO != null) {
            BigDecimal parcPadNFCe = empVO.asBigDecimalOrZero("CODPARCNFCE");
            if(cabVO.asBigDecimalOrZero("CODPARC").compareTo(parcPadNFCe) == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the stored note when NUNOTA is positive. Otherwise it builds a note from the
     * checkout header: it checks company, TOP, negotiation type and partner in that order, and
     * takes the TOP and negotiation-type versions valid now. It then generates a new NUNOTA,
     * inserts the row with the native SQL file and reloads it through the facade. Each call with
     * NUNOTA 0 that passes the checks inserts another note row.
     */
    private DynamicVO criarCarregarCabecalhoVO(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal nuCkc) throws Exception {
        if(nuNota.compareTo(BigDecimal.ZERO) > 0) {
            return (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        } else {
            DynamicVO cabCheckoutVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[]{nuCkc});
            if(cabCheckoutVO.getProperty("CODEMP") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00601", new Exception("Defina uma Empresa para continuar com o processo."));
            } else if(cabCheckoutVO.getProperty("CODTIPOPER") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00600", new Exception("Defina um Tipo de Operação para continuar com o processo."));
            } else if(cabCheckoutVO.getProperty("CODTIPVENDA") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00599", new Exception("Defina um Tipo de Negociação para continuar com o processo."));
            } else if(cabCheckoutVO.getProperty("CODPARC") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00598", new Exception("Defina um Parceiro para continuar com o processo."));
            } else {
                Timestamp now = TimeUtils.getNow();
                DynamicVO topVO = ComercialUtils.getTipoOperacao(cabCheckoutVO.asBigDecimal("CODTIPOPER"), now);
                DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(cabCheckoutVO.asBigDecimal("CODTIPVENDA"), now);
                DynamicVO cabVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
                EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
                JdbcWrapper jdbc = null;
                NativeSql insertTGFCAB = null;

                try {
                    jdbc = dwfFacade.getJdbcWrapper();
                    jdbc.openSession();
                    // The key generator fills NUNOTA in the default VO. The insert uses that
                    // number, and the reload looks it up.
                    cabDAO.runKeyGenerationTask((EntityVO)cabVO, jdbc);
                    insertTGFCAB = new NativeSql(jdbc);
                    insertTGFCAB.loadSql(CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_insertTGFCAB.sql");
                    insertTGFCAB.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
                    insertTGFCAB.setNamedParameter("CODPARC", cabCheckoutVO.asBigDecimalOrZero("CODPARC"));
                    insertTGFCAB.setNamedParameter("CODEMP", cabCheckoutVO.asBigDecimalOrZero("CODEMP"));
                    insertTGFCAB.setNamedParameter("CODEMPNEGOC", cabCheckoutVO.asBigDecimalOrZero("CODEMP"));
                    insertTGFCAB.setNamedParameter("CODVEND", cabCheckoutVO.asBigDecimalOrZero("CODVEND"));
                    insertTGFCAB.setNamedParameter("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
                    // DHTIPOPER and DHTIPVENDA take the DHALTER of the versions fetched for now,
                    // tying the note to those versions.
                    insertTGFCAB.setNamedParameter("DHTIPOPER", topVO.asTimestamp("DHALTER"));
                    insertTGFCAB.setNamedParameter("TIPMOV", topVO.asString("TIPMOV"));
                    insertTGFCAB.setNamedParameter("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
                    insertTGFCAB.setNamedParameter("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
                    // NUMNOTA starts at 0, and DTNEG and DTALTER take the same current time.
                    insertTGFCAB.setNamedParameter("NUMNOTA", BigDecimal.ZERO);
                    insertTGFCAB.setNamedParameter("DTNEG", now);
                    insertTGFCAB.setNamedParameter("DTALTER", now);
                    insertTGFCAB.executeUpdate();
                    cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabVO.asBigDecimal("NUNOTA")});
                } finally {
                    NativeSql.releaseResources(insertTGFCAB);
                    JdbcWrapper.closeSession(jdbc);
                }

                return cabVO;
            }
        }
    }

    /**
     * True when dynamic price calculation is on. Otherwise true when the header's negotiation type
     * has a DESCPROM found by indexOf in "D-Q", such as D or Q.
     */
    private boolean isRecalcPrecoDesconto(DynamicVO cabVO) throws Exception {
        if(CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
            return true;
        } else {
            DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
            return tpvVO != null && tpvVO.asString("DESCPROM") != null && "D-Q".indexOf(tpvVO.asString("DESCPROM")) > -1;
        }
    }

    // Card receipts (03/04) go to the TEF administrator partner when the parameter is enabled
    private BigDecimal obterParceiroMovimentacaoFinanceira(EntityFacade dwfFacade, BigDecimal codTipTit, String tPagNfce) throws Exception {
        boolean recebimentoCartao = "03".equals(tPagNfce) || "04".equals(tPagNfce);
        boolean paramUsaParceiroAdmFin = (Boolean)MGECoreParameter.getParameter("fin.usa.parceiro.adm.tef");
        // The title type is read even when the payment is not 03 or 04.
        DynamicVO tipTitVO = RecebimentoComCartaoHelper.buscarTitulo(dwfFacade, codTipTit);
        BigDecimal codParcTEF = tipTitVO.asBigDecimalOrZero("CODPARCTEF");
        // Returns the title type's CODPARCTEF only for a 03 or 04 payment with
        // fin.usa.parceiro.adm.tef on and a nonzero CODPARCTEF. In every other case it returns the
        // BigDecimal.ZERO instance itself, which is what the callers' reference test !=
        // BigDecimal.ZERO checks against.
        return (!recebimentoCartao || !paramUsaParceiroAdmFin || codParcTEF.signum() == 0) ? BigDecimal.ZERO : codParcTEF;
    }

    /**
     * Adds a receipt title (Financeiro) to a checkout. With NUCKC 0, the checkout is first created
     * from the stored note through criarAtualizarCheckout. The partner is the one from
     * obterParceiroMovimentacaoFinanceira when that is nonzero, and the checkout's partner
     * otherwise. Returns the new NUFIN and the checkout's NUCKC, and any failure marks rollback.
     */
    public void adicionarRecebimento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            CACHelper.setupContext(ctx);
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
            BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRDESDOB");
            BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");
            String qtdParcelas = XMLUtils.getAttributeAsString(params, "QTDPARCELAS");
            String tPagNfce = XMLUtils.getAttributeAsString(params, "TPAGNFCE");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
            DynamicVO cabCheckoutVO = null;
            if(BigDecimal.ZERO.compareTo(nuCkc) != 0) {
                cabCheckoutVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[]{nuCkc});
            } else {
                DynamicVO notaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                cabCheckoutVO = this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);
            }

            BigDecimal codParcTEF = this.obterParceiroMovimentacaoFinanceira(dwfFacade, codTipTit, tPagNfce);
            BigDecimal codParc = codParcTEF != BigDecimal.ZERO?codParcTEF:cabCheckoutVO.asBigDecimal("CODPARC");
            // Null CODNAT and CODCENCUS become 0 on the title.
            BigDecimal codNat = cabCheckoutVO.asBigDecimal("CODNAT") == null?BigDecimal.ZERO:cabCheckoutVO.asBigDecimal("CODNAT");
            BigDecimal codCenCus = cabCheckoutVO.asBigDecimal("CODCENCUS") == null?BigDecimal.ZERO:cabCheckoutVO.asBigDecimal("CODCENCUS");
            DynamicVO financeiroRecebimentoCheckoutVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");
            financeiroRecebimentoCheckoutVO.setProperty("NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
            financeiroRecebimentoCheckoutVO.setProperty("CODEMP", cabCheckoutVO.asBigDecimal("CODEMP"));
            financeiroRecebimentoCheckoutVO.setProperty("CODPARC", codParc);
            financeiroRecebimentoCheckoutVO.setProperty("CODNAT", codNat);
            financeiroRecebimentoCheckoutVO.setProperty("CODCENCUS", codCenCus);
            // Due date and negotiation date are both now. DESDOBRAMENTO holds the QTDPARCELAS text
            // as sent, with RECDESP 1 and NUMNOTA 0.
            financeiroRecebimentoCheckoutVO.setProperty("DTVENC", TimeUtils.getNow());
            financeiroRecebimentoCheckoutVO.setProperty("DTNEG", TimeUtils.getNow());
            financeiroRecebimentoCheckoutVO.setProperty("DESDOBRAMENTO", qtdParcelas);
            financeiroRecebimentoCheckoutVO.setProperty("RECDESP", BigDecimal.ONE);
            financeiroRecebimentoCheckoutVO.setProperty("NUMNOTA", BigDecimal.ZERO);
            financeiroRecebimentoCheckoutVO.setProperty("CODTIPTIT", codTipTit);
            financeiroRecebimentoCheckoutVO.setProperty("TPAGNFCE", tPagNfce);
            financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", vlrDesdob);
            // For TPAGNFCE 02, VLRCHEQUE replaces VLRDESDOB and the CMC7 fields are stored. A
            // DTCHEQUE_CMC7 date, when sent, becomes the due date.
            if("02".equals(tPagNfce)) {
                financeiroRecebimentoCheckoutVO.setProperty("NOSSONUM", XMLUtils.getAttributeAsString(params, "NOSSONUM"));
                financeiroRecebimentoCheckoutVO.setProperty("VLRCHEQUE", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
                financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
                financeiroRecebimentoCheckoutVO.setProperty("CODBARRA", XMLUtils.getAttributeAsString(params, "CODBARRA"));
                financeiroRecebimentoCheckoutVO.setProperty("CODBCO_CMC7", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODBCO_CMC7"));
                financeiroRecebimentoCheckoutVO.setProperty("AGENCIA_CMC7", XMLUtils.getAttributeAsString(params, "AGENCIA_CMC7"));
                financeiroRecebimentoCheckoutVO.setProperty("CONTA_CMC7", XMLUtils.getAttributeAsString(params, "CONTA_CMC7"));
                financeiroRecebimentoCheckoutVO.setProperty("CGC_CPF_CMC7", XMLUtils.getAttributeAsString(params, "CGC_CPF_CMC7"));
                financeiroRecebimentoCheckoutVO.setProperty("NOMEEMITENTE_CMC7", XMLUtils.getAttributeAsString(params, "NOMEEMITENTE_CMC7"));
                financeiroRecebimentoCheckoutVO.setProperty("CHEQUERASTREADO_CMC7", XMLUtils.getAttributeAsString(params, "CHEQUERASTREADO_CMC7"));
                if(XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7") != null) {
                    financeiroRecebimentoCheckoutVO.setProperty("DTVENC", XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7"));
                }
            }

            PersistentLocalEntity recebimentoEntity = dwfFacade.createEntity("Financeiro", (EntityVO)financeiroRecebimentoCheckoutVO);
            // Read back from the created entity so the generated NUFIN can be returned.
            financeiroRecebimentoCheckoutVO = (DynamicVO)recebimentoEntity.getValueObject();
            Element recElem = new Element("financeiro");
            XMLUtils.addContentElement(recElem, "NUFIN", financeiroRecebimentoCheckoutVO.asBigDecimal("NUFIN"));
            XMLUtils.addContentElement(recElem, "NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
            ctx.getBodyElement().addContent(recElem);
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * PDV variant tied to the note (NUNOTA) instead of a checkout, run in a single execWithTX.
     * ORIGEM is F when the TOP's ATUALEST is N, and E otherwise. Nothing is written to the
     * response body.
     */
    public void adicionarRecebimentoPdv(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
            final BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRDESDOB");
            final BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");
            final String qtdParcelas = XMLUtils.getAttributeAsString(params, "QTDPARCELAS");
            final String tPagNfce = XMLUtils.getAttributeAsString(params, "TPAGNFCE");
            CACHelper.setupContext(ctx);
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                    BigDecimal codParcTEF = CheckoutProdutoSPBean.this.obterParceiroMovimentacaoFinanceira(dwfFacade, codTipTit, tPagNfce);
                    BigDecimal codParc = codParcTEF != BigDecimal.ZERO?codParcTEF:cabVO.asBigDecimal("CODPARC");
                    BigDecimal codNat = cabVO.asBigDecimal("CODNAT") == null?BigDecimal.ZERO:cabVO.asBigDecimal("CODNAT");
                    BigDecimal codCencus = cabVO.asBigDecimal("CODCENCUS") == null?BigDecimal.ZERO:cabVO.asBigDecimal("CODCENCUS");
                    DynamicVO novoFinanceiroVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");
                    novoFinanceiroVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    novoFinanceiroVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
                    novoFinanceiroVO.setProperty("CODPARC", codParc);
                    novoFinanceiroVO.setProperty("CODNAT", codNat);
                    novoFinanceiroVO.setProperty("CODCENCUS", codCencus);
                    novoFinanceiroVO.setProperty("DTVENC", TimeUtils.getNow());
                    novoFinanceiroVO.setProperty("DTNEG", TimeUtils.getNow());
                    novoFinanceiroVO.setProperty("DESDOBRAMENTO", qtdParcelas);
                    novoFinanceiroVO.setProperty("RECDESP", BigDecimal.ONE);
                    novoFinanceiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
                    novoFinanceiroVO.setProperty("CODTIPTIT", codTipTit);
                    novoFinanceiroVO.setProperty("TPAGNFCE", tPagNfce);
                    novoFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);
                    DynamicVO topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
                    // The TOP is read with ComercialUtils.getTipoOperacao from the header's
                    // CODTIPOPER, and its ATUALEST decides ORIGEM.
                    if("N".equals(topVO.asString("ATUALEST"))) {
                        novoFinanceiroVO.setProperty("ORIGEM", "F");
                    } else {
                        novoFinanceiroVO.setProperty("ORIGEM", "E");
                    }

                    if("02".equals(tPagNfce)) {
                        novoFinanceiroVO.setProperty("NOSSONUM", XMLUtils.getAttributeAsString(params, "NOSSONUM"));
                        novoFinanceiroVO.setProperty("VLRCHEQUE", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
                        novoFinanceiroVO.setProperty("VLRDESDOB", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
                        novoFinanceiroVO.setProperty("CODBARRA", XMLUtils.getAttributeAsString(params, "CODBARRA"));
                        novoFinanceiroVO.setProperty("CODBCO_CMC7", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODBCO_CMC7"));
                        novoFinanceiroVO.setProperty("AGENCIA_CMC7", XMLUtils.getAttributeAsString(params, "AGENCIA_CMC7"));
                        novoFinanceiroVO.setProperty("CONTA_CMC7", XMLUtils.getAttributeAsString(params, "CONTA_CMC7"));
                        novoFinanceiroVO.setProperty("CGC_CPF_CMC7", XMLUtils.getAttributeAsString(params, "CGC_CPF_CMC7"));
                        novoFinanceiroVO.setProperty("NOMEEMITENTE_CMC7", XMLUtils.getAttributeAsString(params, "NOMEEMITENTE_CMC7"));
                        novoFinanceiroVO.setProperty("CHEQUERASTREADO_CMC7", XMLUtils.getAttributeAsString(params, "CHEQUERASTREADO_CMC7"));
                        if(XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7") != null) {
                            novoFinanceiroVO.setProperty("DTVENC", XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7"));
                        }
                    }

                    PersistentLocalEntity recebimentoEntity = dwfFacade.createEntity("Financeiro", (EntityVO)novoFinanceiroVO);
                    recebimentoEntity.setValueObject((EntityVO)novoFinanceiroVO);
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }

    }
	/**
	 * Updates an existing receipt title NUFIN: checkout link, title type, payment type, amount,
	 * partner and cheque fields. With NUCKC 0, the checkout is created from the note, as in
	 * adicionarRecebimento. Any failure marks rollback.
	 */
	public void modificarRecebimento(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			CACHelper.setupContext(ctx);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
			BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRDESDOB");
			BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");
			String tPagNfce = XMLUtils.getAttributeAsString(params, "TPAGNFCE");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUFIN");
			DynamicVO cabCheckoutVO = null;

			if (BigDecimal.ZERO.compareTo(nuCkc) != 0) {
				cabCheckoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[] { nuCkc });
			} else {
				DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				cabCheckoutVO = criarAtualizarCheckout(dwfFacade, params, notaVO, false);
			}

			if (BigDecimal.ZERO.compareTo(nuFin) != 0) {}

			PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			DynamicVO financeiroRecebimentoCheckoutVO = (DynamicVO) entity.getValueObject();

			financeiroRecebimentoCheckoutVO.setProperty("NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
			financeiroRecebimentoCheckoutVO.setProperty("CODTIPTIT", codTipTit);
			financeiroRecebimentoCheckoutVO.setProperty("TPAGNFCE", tPagNfce);

			// A zero or negative VLRDESDOB keeps the stored amount. The exception is TPAGNFCE 02,
			// whose amount is always set from VLRCHEQUE.
			if (vlrDesdob.compareTo(BigDecimal.ZERO) > 0) {
				financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", vlrDesdob);
			}

			// "02" identifies payment by cheque
			boolean ehCheque = "02".equals(tPagNfce);

			if (ehCheque) {
				financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
			}

			BigDecimal codParcTEF = obterParceiroMovimentacaoFinanceira(dwfFacade, codTipTit, tPagNfce);
			// The same partner rule as adicionarRecebimento, applied again, so changing the title
			// type or payment type can change the partner.
			BigDecimal codParc = codParcTEF != BigDecimal.ZERO ? codParcTEF : cabCheckoutVO.asBigDecimal("CODPARC");

			financeiroRecebimentoCheckoutVO.setProperty("CODPARC", codParc);
			// Any other payment type clears the cheque fields: strings become null and amounts
			// become zero.
			financeiroRecebimentoCheckoutVO.setProperty("NOSSONUM", ehCheque ? XMLUtils.getAttributeAsString(params, "NOSSONUM") : null);
			financeiroRecebimentoCheckoutVO.setProperty("VLRCHEQUE", ehCheque ? XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE") : BigDecimal.ZERO);
			financeiroRecebimentoCheckoutVO.setProperty("CODBARRA", ehCheque ? XMLUtils.getAttributeAsString(params, "CODBARRA") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CODBCO_CMC7", ehCheque ? XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODBCO_CMC7") : BigDecimal.ZERO);
			financeiroRecebimentoCheckoutVO.setProperty("AGENCIA_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "AGENCIA_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CONTA_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "CONTA_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CGC_CPF_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "CGC_CPF_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("NOMEEMITENTE_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "NOMEEMITENTE_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CHEQUERASTREADO_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "CHEQUERASTREADO_CMC7") : null);

			// A cheque keeps its stored due date unless a cheque date is sent. Any other payment
			// type gets now.
			if (ehCheque) {
				if (XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7") != null) {
					financeiroRecebimentoCheckoutVO.setProperty("DTVENC", XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7"));
				}
			} else {
				financeiroRecebimentoCheckoutVO.setProperty("DTVENC", TimeUtils.getNow());
			}

			entity.setValueObject((EntityVO) financeiroRecebimentoCheckoutVO);

			Element recElem = new Element("financeiro");

			XMLUtils.addContentElement(recElem, "NUFIN", financeiroRecebimentoCheckoutVO.asBigDecimal("NUFIN"));
			XMLUtils.addContentElement(recElem, "NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
			ctx.getBodyElement().addContent(recElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds a receipt title to a stored note (NUNOTA) with ORIGEM E. criarAtualizarCheckout runs
	 * with the note to obtain the partner, and it also creates or loads a checkout header
	 * according to NUCKC. Returns NUFIN and NUNOTA, and any failure marks rollback.
	 */
	public void adicionarTitulo(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			CACHelper.setupContext(ctx);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRDESDOB");
			BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");
			String qtdParcelas = XMLUtils.getAttributeAsString(params, "QTDPARCELAS");
			String tPagNfce = XMLUtils.getAttributeAsString(params, "TPAGNFCE");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			DynamicVO cabCheckoutVO = null;

			DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			cabCheckoutVO = criarAtualizarCheckout(dwfFacade, params, notaVO, false);

			BigDecimal codParcTEF = obterParceiroMovimentacaoFinanceira(dwfFacade, codTipTit, tPagNfce);
            BigDecimal codParc = codParcTEF != BigDecimal.ZERO ? codParcTEF : cabCheckoutVO.asBigDecimal("CODPARC");

			DynamicVO financeiroRecebimentoCheckoutVO = (DynamicVO)dwfFacade
					.getDefaultValueObjectInstance("Financeiro");
            
            financeiroRecebimentoCheckoutVO.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
			financeiroRecebimentoCheckoutVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
			financeiroRecebimentoCheckoutVO.setProperty("CODPARC", codParc);
			financeiroRecebimentoCheckoutVO.setProperty("CODNAT", notaVO.asBigDecimal("CODNAT"));
			financeiroRecebimentoCheckoutVO.setProperty("CODCENCUS", notaVO.asBigDecimal("CODCENCUS"));
			financeiroRecebimentoCheckoutVO.setProperty("DTVENC", TimeUtils.getNow());
			financeiroRecebimentoCheckoutVO.setProperty("DTNEG", TimeUtils.getNow());
			financeiroRecebimentoCheckoutVO.setProperty("DESDOBRAMENTO", qtdParcelas);
			financeiroRecebimentoCheckoutVO.setProperty("RECDESP", BigDecimal.ONE);
			financeiroRecebimentoCheckoutVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			financeiroRecebimentoCheckoutVO.setProperty("CODTIPTIT", codTipTit);
			financeiroRecebimentoCheckoutVO.setProperty("TPAGNFCE", tPagNfce);
			financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", vlrDesdob);
			financeiroRecebimentoCheckoutVO.setProperty("ORIGEM", "E");
			
			if ("02".equals(tPagNfce)) {
				financeiroRecebimentoCheckoutVO.setProperty("NOSSONUM", XMLUtils.getAttributeAsString(params, "NOSSONUM"));
				financeiroRecebimentoCheckoutVO.setProperty("VLRCHEQUE", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
				financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
				financeiroRecebimentoCheckoutVO.setProperty("CODBARRA", XMLUtils.getAttributeAsString(params, "CODBARRA"));
				financeiroRecebimentoCheckoutVO.setProperty("CODBCO_CMC7", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODBCO_CMC7"));
				financeiroRecebimentoCheckoutVO.setProperty("AGENCIA_CMC7", XMLUtils.getAttributeAsString(params, "AGENCIA_CMC7"));
				financeiroRecebimentoCheckoutVO.setProperty("CONTA_CMC7", XMLUtils.getAttributeAsString(params, "CONTA_CMC7"));
				financeiroRecebimentoCheckoutVO.setProperty("CGC_CPF_CMC7", XMLUtils.getAttributeAsString(params, "CGC_CPF_CMC7"));
				financeiroRecebimentoCheckoutVO.setProperty("NOMEEMITENTE_CMC7", XMLUtils.getAttributeAsString(params, "NOMEEMITENTE_CMC7"));
				financeiroRecebimentoCheckoutVO.setProperty("CHEQUERASTREADO_CMC7", XMLUtils.getAttributeAsString(params, "CHEQUERASTREADO_CMC7"));
				
				if (XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7") != null) {
					financeiroRecebimentoCheckoutVO.setProperty("DTVENC", XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7"));
				}
				
				// Only TPAGNFCE 02 receipts take DHBAIXA from the request.
				if (XMLUtils.getAttributeAsTimestamp(params, "DHBAIXA") != null) {
					financeiroRecebimentoCheckoutVO.setProperty("DHBAIXA", XMLUtils.getAttributeAsTimestamp(params, "DHBAIXA"));
				}
			}
			
			PersistentLocalEntity recebimentoEntity = dwfFacade.createEntity("Financeiro", (EntityVO)financeiroRecebimentoCheckoutVO);

			financeiroRecebimentoCheckoutVO = (DynamicVO)recebimentoEntity.getValueObject();

			Element recElem = new Element("financeiro");

			XMLUtils.addContentElement(recElem, "NUFIN", financeiroRecebimentoCheckoutVO.asBigDecimal("NUFIN"));
			XMLUtils.addContentElement(recElem, "NUNOTA", notaVO.asBigDecimal("NUNOTA"));
			ctx.getBodyElement().addContent(recElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Splits a card receipt title into QTDPARCELAS installments with matching TEF records. The
	 * first installment rewrites the original title, and each later one is a clone created as a
	 * new title. Every installment gets its own due date and a TEF row holding its NUFIN. A
	 * rounding remainder goes to the last installment, or to the first when the title type's
	 * ARREDPRIMEIRAPARC is S. Any failure marks rollback.
	 */
	public void gerarParcelamentoPOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.setupContext(ctx);
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal qtdParcelas = XMLUtils.getAttributeAsBigDecimal(params, "QTDPARCELAS");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUFIN");

			// QTDPARCELAS must be a positive whole number within int range, because it drives an
			// int loop.
			if (!isQuantidadeParcelasValida(qtdParcelas)) {
				throw new IllegalArgumentException("Quantidade de parcelas inválida: " + qtdParcelas);
			}

			DynamicVO tefBaseVO = criaTefVOporParam(params, dwfFacade);
			
			PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			DynamicVO finBaseVO = (DynamicVO)finEntity.getValueObject();
			// The title type comes from the TIPODOC attribute of the request and supplies
			// ARREDPRIMEIRAPARC and TRUNCPARCELA.
			DynamicVO tipTitVO = RecebimentoComCartaoHelper.buscarTipoTitulo(dwfFacade, tefBaseVO.asBigDecimal("TIPODOC"));
			
			boolean arredondarPrimeiraParcela = "S".equals(tipTitVO.asString("ARREDPRIMEIRAPARC"));
			
			// vlrDif starts at the full amount and loses one installment each iteration, so it
			// ends as the rounding remainder. Example: 100.00 in 3 rounds to 33.33 each and leaves
			// 0.01, so the last installment becomes 33.34.
			BigDecimal vlrTransacaoPorParcela = getVlrTransacaoPorParcela(
					"S".equals(tipTitVO.asString("TRUNCPARCELA")), finBaseVO.asBigDecimal("VLRDESDOB"), qtdParcelas);
			BigDecimal vlrDif = finBaseVO.asBigDecimal("VLRDESDOB");
			
			tefBaseVO.setProperty("VLRTRANSACAO", vlrTransacaoPorParcela);
			// The base title's amount becomes one installment and it is marked RECEBIDO S. Every
			// clone inherits both values.
			finBaseVO.setProperty("VLRDESDOB", vlrTransacaoPorParcela);
			finBaseVO.setProperty("RECEBIDO", "S");
			Timestamp dtBase = tefBaseVO.asTimestamp("DTTRANSACAO");
			Timestamp dtBaseDiaNaoUtil = tefBaseVO.asTimestamp("DTTRANSACAO");
			
			for (int i = 1; i <= qtdParcelas.intValue(); ++i) {
				DynamicVO newTefVO = tefBaseVO.buildClone();
				DynamicVO newFinVO = finBaseVO.buildClone();
				
				newTefVO.setProperty("DESDOBRAMENTO", BigDecimal.valueOf(i));
				newFinVO.setProperty("DESDOBRAMENTO", String.valueOf(i));
				vlrDif = vlrDif.subtract(vlrTransacaoPorParcela, BigDecimalUtil.MATH_CTX);
				// Two dates are computed per installment from the previous base. The call with
				// true becomes this installment's DTVENC. The call with false becomes the base for
				// the next installment, so the due dates chain forward from the transaction date.
				dtBase = RecebimentoComCartaoHelper.calcularDtVencimento(dwfFacade, newFinVO.asBigDecimal("CODPARC"), finBaseVO.asBigDecimal("CODTIPTIT"), dtBaseDiaNaoUtil, true);
				dtBaseDiaNaoUtil = RecebimentoComCartaoHelper.calcularDtVencimento(dwfFacade, newFinVO.asBigDecimal("CODPARC"), finBaseVO.asBigDecimal("CODTIPTIT"), dtBaseDiaNaoUtil, false);
				newFinVO.setProperty("DTVENC", dtBase);
				// Applies the negotiation-type fee calculation to each installment before it is
				// saved.
				FinanceiroUtils.calculaTaxaTipoNegociacao(newFinVO);
				
				if (i > 1) {
					if (i == qtdParcelas.intValue()) {
						if (vlrDif.doubleValue() != 0.0) {
							// Example with rounding placed on the first installment: 200.00 in 3
							// gives 66.67 each, so vlrDif ends at -0.01. The first title and its
							// TEF row, reread by the original NUFIN, become 66.66.
							if (arredondarPrimeiraParcela) {
								PersistentLocalEntity primeiraTefEntity = dwfFacade.findEntityByPrimaryKey("TEF", new Object[] { nuFin });
								tefBaseVO = (DynamicVO) primeiraTefEntity.getValueObject();
								
								PersistentLocalEntity finBaseAtualEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
								DynamicVO finBaseAtualVO = (DynamicVO) finBaseAtualEntity.getValueObject();
								
								finBaseAtualVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(tefBaseVO.asBigDecimal("VLRTRANSACAO").add(vlrDif, BigDecimalUtil.MATH_CTX), 2));
								finBaseAtualEntity.setValueObject((EntityVO) finBaseAtualVO);
								tefBaseVO.setProperty("VLRTRANSACAO", BigDecimalUtil.getRounded(tefBaseVO.asBigDecimal("VLRTRANSACAO").add(vlrDif, BigDecimalUtil.MATH_CTX), 2));
								primeiraTefEntity.setValueObject((EntityVO) tefBaseVO);
							} else {
								newFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(tefBaseVO.asBigDecimal("VLRTRANSACAO").add(vlrDif, BigDecimalUtil.MATH_CTX), 2));
								newTefVO.setProperty("VLRTRANSACAO", BigDecimalUtil.getRounded(newTefVO.asBigDecimal("VLRTRANSACAO").add(vlrDif, BigDecimalUtil.MATH_CTX), 2));
							}
						}
					}
					
					// NUFIN, the references and the primary key are cleared so the clone is
					// created as a new title. The created VO is read back so the TEF row gets the
					// new NUFIN.
					newFinVO.setProperty("NUFIN", null);
					newFinVO.clearReferences();
					newFinVO.setPrimaryKey(null);
					PersistentLocalEntity newFinEntity = dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
					newFinVO = (DynamicVO) newFinEntity.getValueObject();
				} else {
					// The first installment rewrites the original title in place.
					finEntity.setValueObject((EntityVO) newFinVO);
				}
				
				// Each TEF row is saved pointing at its own installment's title.
				newTefVO.setProperty("NUFIN",  newFinVO.asBigDecimal("NUFIN"));
				dwfFacade.saveEntity("TEF", (EntityVO) newTefVO);
			}
			
			Element recElem = new Element("financeiro");
			XMLUtils.addContentElement(recElem, "STATUS", "OK");
			ctx.getBodyElement().addContent(recElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Accepts a positive whole value up to Integer.MAX_VALUE. Example: 3 and 3.00 pass, because
	 * 3.00 strips to scale 0; 2.5 fails; 1E+1 passes as 10.
	 */
	private boolean isQuantidadeParcelasValida(BigDecimal qtdParcelas) {
		return qtdParcelas != null
				&& qtdParcelas.signum() > 0
				&& qtdParcelas.stripTrailingZeros().scale() <= 0
				&& qtdParcelas.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0;
	}

	/**
	 * Divides the title amount by the installment count and cuts the result to 2 decimals:
	 * truncated when truncarValor is set, rounded otherwise. Example: 200.00 / 3 gives 66.66
	 * truncated or 66.67 rounded.
	 */
	private BigDecimal getVlrTransacaoPorParcela(boolean truncarValor, BigDecimal vlrDesdob, BigDecimal qtdParcelas) {
		return truncarValor 
				? BigDecimalUtil.truncate(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2)
				: BigDecimalUtil.getRounded(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2);
	}

	/**
	 * Builds the base TEF VO from request attributes (NUFIN, TIPODOC, NUMDOC, NUMNSU, AUTORIZACAO,
	 * VLRTRANSACAO, DTTRANSACAO), with installment 1 and the current user. gerarParcelamentoPOS
	 * clones it once per installment.
	 */
	private DynamicVO criaTefVOporParam(Element params, EntityFacade dwfFacade) throws Exception {
		DynamicVO tefVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("TEF");
		tefVO.setProperty("NUFIN", XMLUtils.getAttributeAsBigDecimal(params, "NUFIN"));
		tefVO.setProperty("TIPODOC", XMLUtils.getAttributeAsBigDecimal(params, "TIPODOC"));
		tefVO.setProperty("NUMDOC", XMLUtils.getAttributeAsString(params, "NUMDOC"));
		tefVO.setProperty("NUMNSU", XMLUtils.getAttributeAsString(params, "NUMNSU"));
		tefVO.setProperty("AUTORIZACAO", XMLUtils.getAttributeAsString(params, "AUTORIZACAO"));
		tefVO.setProperty("VLRTRANSACAO", XMLUtils.getAttributeAsBigDecimal(params, "VLRTRANSACAO"));
		tefVO.setProperty("DESDOBRAMENTO", BigDecimal.ONE);
		tefVO.setProperty("DTTRANSACAO", XMLUtils.getAttributeAsTimestamp(params, "DTTRANSACAO"));
		tefVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

		return tefVO;
	}

	/**
	 * Copies a stored note into a checkout. The header is created or loaded through
	 * criarAtualizarCheckout, and one checkout item is created per note item, with product, unit,
	 * local, control, quantity, unit price and discounts. The product's REFERENCIA, or an empty
	 * string, serves as the barcode.
	 */
	@SuppressWarnings({ "serial", "rawtypes", "unchecked" })

	private DynamicVO criarCheckoutPorCabecalhoNota(final EntityFacade dwfFacade, final Element params,
			final BigDecimal nuNota) throws Exception {
		final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });

		final DynamicVO cabCheckoutVO = this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);

		final FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		final Collection<DynamicVO> itensNota = dwfFacade.findByDynamicFinderAsVO(finder);

		for (final DynamicVO itemNota : itensNota) {
			final DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutItem");

			itemCheckoutVO.setAceptTransientProperties(true);

			final DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { itemNota.asBigDecimal("CODPROD") });

			itemCheckoutVO.setProperty("NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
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

	/**
	 * Reports whether TEF records exist. CURRENTROW S checks the given NUFIN. Otherwise a positive
	 * NUCHECKOUT checks every 03 or 04 title of that checkout. The response carries
	 * tituloPossuiTEF (S or N) and nuFin.
	 */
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

			if ("S".equals(currentRow)) {
				tef = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", "this.NUFIN = ?", new Object[] { nufin }));
			} else if (nuCheckout != null && nuCheckout.compareTo(BigDecimal.ZERO) > 0) {
				tef = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", "this.NUFIN IN ( "
						+ "SELECT NUFIN FROM TGFFIN WHERE TPAGNFCE IN ('03', '04') " + "AND NUCKC = ? "
						+ ") ", new Object[] { nuCheckout }));
			}

			if (tef != null && tef != null && !tef.isEmpty()) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tituloPossuiTEF", "S");

				// With CURRENTROW N and a match, nuFin is replaced by the first TEF row's NUFIN.
				// Any other CURRENTROW value keeps the NUFIN that was sent.
				if ("N".equals(currentRow)) {
					nufin = tef.iterator().next().asBigDecimal("NUFIN");
				}
			} else {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tituloPossuiTEF", "N");
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuFin", nufin);
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records a cash withdrawal, supply or expense for the user's open cash register in one
	 * transaction, then prints a two-copy receipt. Withdrawal and supply each write a pair of bank
	 * movements sharing one NUMTRANSF, between the register's account and the user's account.
	 * Expense writes one bank movement plus a settled expense title. Each type also writes a
	 * cash-register movement keyed by the first movement's NUBCO.
	 */
	public void processarSangriaSuprimentoCaixaCheckout(final ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					final Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
					final BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(params, "VALOR");
					String historico = XMLUtils.getAttributeAsString(params, "HISTORICO");
					// TIPMOV is mapped to TipoMovimentoCaixa by its integer value. Only SANGRIA,
					// SUPRIMENTO and DESPESA have branches below.
					final CheckoutUtils.TipoMovimentoCaixa tipMov = CheckoutUtils.TipoMovimentoCaixa
							.toEnum(XMLUtils.getAttributeAsBigDecimalOrZero(params, "TIPMOV").intValue());

					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
					final BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPARC");
					final BigDecimal codNat = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODNAT");
					final BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");

					// The company falls back to the user's company. If that is also zero, the
					// request stops.
					if (codEmp.compareTo(BigDecimal.ZERO) <= 0) {
						codEmp = CheckoutUtils.getEmpresaUsuario();
					}

					if (codEmp.compareTo(BigDecimal.ZERO) <= 0) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00740",
								new MGEModelException(
										"Defina uma empresa no cabe\u00e7alho da nota ou no cadastro de usu\u00e1rio para continuar!"));
					}

					final DynamicVO empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

					// The open cash register of the current user supplies its account
					// (CODCTABCOINT) and its user, whose withdrawal/supply account is looked up
					// next.
					final DynamicVO caixaVO = CheckoutUtils
							.getCaixaAberto(AuthenticationInfo.getCurrent().getUserID());

					// Every movement in this request is written with document number 0.
					final BigDecimal numDoc = BigDecimal.ZERO;

					final BigDecimal codLancPag = CheckoutUtils.getCodLancBancario(dwfFacade, codEmp,
							CheckoutUtils.TipoLancamento.PAGAMENTO);
					final BigDecimal codLancRec = CheckoutUtils.getCodLancBancario(dwfFacade, codEmp,
							CheckoutUtils.TipoLancamento.RECEBIMENTO);
					final BigDecimal codContaUsuario = CheckoutUtils
							.getContaSangriaSuprimentoUsuario(caixaVO.asBigDecimal("CODUSU"));
					final BigDecimal codContaCaixa = caixaVO.asBigDecimal("CODCTABCOINT");
					// One transfer number is drawn per request and shared by the two movements of
					// a pair.
					final BigDecimal numTransf = ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario",
							"TGFMBC", "TGFMBC_TRF", BigDecimal.ONE);
					final Timestamp dtMovimento = new Timestamp(System.currentTimeMillis());
					CheckoutUtils.MovimentoBancarioParams mbcParams = null;
					DynamicVO movBancario = null;

					if (tipMov.equals(CheckoutUtils.TipoMovimentoCaixa.SANGRIA)) {
						mbcParams = new CheckoutUtils.MovimentoBancarioParams();

						if (historico == null) {
							historico = "Hist\u00f3rico Sangria";
						}

						mbcParams.setCodEmp(codEmp);
						mbcParams.setCodLancamento(codLancPag);
						mbcParams.setHistorico(historico);
						mbcParams.setCodConta(codContaCaixa);
						mbcParams.setNumDoc(numDoc);
						mbcParams.setValor(valor);
						// The register side of a withdrawal uses RECDESP -1 with the payment
						// launch code.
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

						if (movBancario != null) {
							final BigDecimal nuBco = movBancario.asBigDecimal("NUBCO");

							final CaixaHelper.CaixaParam cxParam = new CaixaHelper.CaixaParam();

							cxParam.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
							cxParam.setNroUnico(nuBco);
							// The cash-register entry mirrors the register-side movement: same
							// value, RECDESP -1, origin B, and NUBCO as both its own number and
							// its bank link.
							cxParam.setRecDesp(BigDecimal.ONE.negate());
							cxParam.setNuBco(nuBco);
							cxParam.setOrigem("B");
							cxParam.setValor(valor);

							CaixaHelper.gravarMovimentoCaixa(cxParam);
						}

						// The receipt is printed inside the transaction, after all the records are
						// written.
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
						// The expense history is prefixed with "Despesa - ".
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
						// The expense title is linked through NUBCO to the bank movement just
						// written.
						mfParams.setNuBco(movBancario.asBigDecimal("NUBCO"));

						// The expense title is created already settled, with the TOP returned by
						// getTOPBaixaDespesaUsuario as its settlement TOP.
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

	/**
	 * Creates one MovimentoBancarioPDV row from the params and returns the saved VO, whose NUBCO
	 * the callers use. The launch, pre-date, change and inclusion dates all take the movement
	 * timestamp. CONCILIADO is N, the TOP is stored with its DHALTER version, and the user is the
	 * current one.
	 */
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
		mbcFco.set("PREDATA", params.getDtMovimento());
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

	/**
	 * Creates a Financeiro title that is already settled when created. The due, negotiation,
	 * movement, change and settlement times are all now. VLRBAIXA and VLRCHEQUE equal the amount,
	 * and the settling user and company are the same as the creating ones.
	 */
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

	/**
	 * Prints the text built by CheckoutUtils.buildComprovanteSanSup as a plain-text document in
	 * two copies on the local printer named IMPRESSORATEF, tagged with the current user and the
	 * company.
	 */
	private void imprimeComprovanteSangriaSuprimento(final DynamicVO empVO, final BigDecimal valor,
			final CheckoutUtils.TipoMovimentoCaixa tipMov, final String historico, final DynamicVO caixaVO) throws Exception {
		final String comprovantes = CheckoutUtils.buildComprovanteSanSup(empVO, valor, tipMov, historico, caixaVO);
		final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		final byte[] conteudo = comprovantes.getBytes();
		final String impressora = "IMPRESSORATEF";
		final PrintManager printManager = PrintManager.getInstance();
		final PrintInfo printInfo = new PrintInfo();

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

/**
 * Looks up a barcode's TIPCONTEST, IDGRADE and CODPROD with a SQL file. CODEMP is sent as 0 unless
 * com.usa.empresa.nota.busca.estoque.codbarra is on. Only the first row is used, and when there is
 * none, an empty PRODUTO element is returned.
 */
@SuppressWarnings("serial")

	public void obterInfoControleGradeProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    NativeSql sql = null;
	    ResultSet rs = null;
	    BigDecimal codEmp = BigDecimal.ZERO;
	
	    try
	    {
	    	hnd = JapeSession.open();
	    	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        try {
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	        Element params   = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	        
	        String codBarra = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "CODBARRA"));
	        
	        if(!MGECoreParameter.getParameterAsBoolean("com.usa.empresa.nota.busca.estoque.codbarra")) {
	        	codEmp = BigDecimal.ZERO;
	        } else {
	        	codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
	        }
	        
	        sql = new NativeSql(jdbc, CheckoutProdutoSPBean.class,
	                "CheckoutProdutoSPBean_getInfoControleGradeProduto.sql");
	        sql.setNamedParameter("CODBARRA", codBarra);
	        sql.setNamedParameter("CODEMP", codEmp);
	
	        rs = sql.executeQuery();
	
	        Element item = new Element("PRODUTO");
	        
	        if (rs.next()) {
	            XMLUtils.addContentElement(item, "TIPCONTEST", rs.getString("TIPCONTEST"));
	            XMLUtils.addContentElement(item, "IDGRADE", rs.getBigDecimal("IDGRADE"));
	            XMLUtils.addContentElement(item, "CODPROD", rs.getBigDecimal("CODPROD"));
			}
	
			ctx.getBodyElement().addContent(item);		
	    } catch (Exception e) {
	          MGEModelException.throwMe(e);
	    } finally {
	        JapeSession.close(hnd);
	        NativeSql.releaseResources(sql);
	        JdbcWrapper.closeSession(jdbc);
	    }
	}

	/**
	 * Returns a grade's row attribute and column attribute with their variations. For every
	 * row-by-column pair it also returns the stock of the matching CONTROLE of the product.
	 */
	public void getAtributosVariacoesByIdGrade(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal idGrade = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "IDGRADE");
			BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODPROD");
			if (idGrade == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00742", new IllegalArgumentException("IDGRADE não informado!"));
			if (codProd == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00741", new IllegalArgumentException("CODPROD não informado!"));
			{
				NativeSql sqlAtributosVariacoes = null;
				ResultSet rsetAtributosVariacoes = null;
				sqlAtributosVariacoes = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_buscaAtributosVariacoesByIdGrade.sql");
				sqlAtributosVariacoes.setNamedParameter("IDGRADE", idGrade);
		    	rsetAtributosVariacoes = sqlAtributosVariacoes.executeQuery();
				{
					Element atributoGrade  = new Element("atributoGrade");
					Element atributoLinha  = new Element("atributoLinha");
					Element atributoColuna = new Element("atributoColuna");
					Element variacoesLinha  = new Element("variacoes");
					Element variacoesColuna = new Element("variacoes");
					{
						while (rsetAtributosVariacoes.next()) {
							// Rows with TIPO L feed the row attribute, and every other TIPO feeds
							// the column attribute.
							if (rsetAtributosVariacoes.getString("TIPO").equals("L"))
								variacoesLinha.addContent(preencherVariacoesAtributo(atributoLinha, rsetAtributosVariacoes));
							else
								variacoesColuna.addContent(preencherVariacoesAtributo(atributoColuna, rsetAtributosVariacoes));
						}
						atributoLinha.addContent(variacoesLinha);
						atributoColuna.addContent(variacoesColuna);
					}
					atributoGrade.addContent(atributoLinha);
					atributoGrade.addContent(atributoColuna);
					NativeSql sqlControleEstoque = null;
					ResultSet rsetControleEstoque = null;
					sqlControleEstoque = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_buscaControleEstoqueByCodprod.sql");
					sqlControleEstoque.setNamedParameter("CODPROD", codProd);
					rsetControleEstoque = sqlControleEstoque.executeQuery();
					{
						// Stock keyed by CONTROLE text for the product, used to look up each
						// combination built below.
						Map<String, String> estoquePorControleProd = new HashMap<>();
						while (rsetControleEstoque.next()) {
							estoquePorControleProd.put(rsetControleEstoque.getString("CONTROLE"), rsetControleEstoque.getString("ESTOQUE"));
						}
						Element controlesEstoque  = new Element("controlesEstoque");
						{
							String abreviaturaLinha  = atributoLinha.getAttributeValue("abreviatura");
							String abreviaturaColuna = atributoColuna.getAttributeValue("abreviatura");
							// Controle format: "ATB_LINHA:VAR_LINHA/ATB_COLUNA:VAR_COLUNA"
							for (Element variacaoLinha : (List<Element>) variacoesLinha.getChildren()) {
								// Example: row attribute COR with variations AZ and VM, and column
								// attribute TAM with P, build COR:AZ/TAM:P and COR:VM/TAM:P.
								String inicioControleString = abreviaturaLinha + ":" + variacaoLinha.getAttributeValue("abreviatura") + "/";
								for (Element variacaoColuna : (List<Element>) variacoesColuna.getChildren()) {
									String finalControleString = inicioControleString + abreviaturaColuna + ":" + variacaoColuna.getAttributeValue("abreviatura");
									Element controleEstoque = new Element("controleEstoque");
									controleEstoque.setAttribute(new Attribute("controle", finalControleString));
									// A combination without a stock row gets the literal text
									// "null" as its estoque.
									if (estoquePorControleProd.containsKey(finalControleString))
										controleEstoque.setAttribute(new Attribute("estoque", estoquePorControleProd.get(finalControleString)));
									else
										controleEstoque.setAttribute(new Attribute("estoque", "null"));
									controlesEstoque.addContent(controleEstoque);
								}
							}
						}
						ctx.getBodyElement().addContent(atributoGrade);
						ctx.getBodyElement().addContent(controlesEstoque);
					}
				}
			}
    	 } catch(Exception e) {
             MGEModelException.throwMe(e);
         } finally {
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
	}

	/**
	 * Names the attribute from the first row that reaches it, and later rows leave the name alone.
	 * Returns a variation element with the row's abbreviation and name.
	 */
	private Element preencherVariacoesAtributo(Element atributo, ResultSet rs) throws SQLException {
		if (atributo.getAttribute("abreviatura") == null && atributo.getAttribute("nome") == null) {
			atributo.setAttribute(new Attribute("abreviatura", rs.getString("ABVATB")));
			atributo.setAttribute(new Attribute("nome", rs.getString("NOMEATB")));
		}
		Element variacao = new Element("variacao");
		variacao.setAttribute(new Attribute("abreviatura", rs.getString("ABVVAR")));
		variacao.setAttribute(new Attribute("nome", rs.getString("NOMVAR")));
		return variacao;
	}

	/**
	 * Turns a CONTROLE text into attribute and variation names. Example: COR:AZ/TAM:P runs two
	 * lookups, (COR, AZ) and (TAM, P). The first result becomes primeiraCombinacao and every later
	 * one segundaCombinacao. A SEQUENCIA in params is echoed back.
	 */
	public void getDescricoesControle(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codprod = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODPROD");
			String controle = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody().getChild("params"), "CONTROLE");
			if (codprod == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00744", new IllegalArgumentException("CODPROD não informado!"));
			if (StringUtils.getEmptyAsNull(controle.trim()) == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00743", new IllegalArgumentException("CONTROLE não informado!"));
			{
				Element descricaoControleElement = new Element("descricaoControle");
				{
					String[] combinacoes = controle.split("/");
					for (String combinacao : combinacoes) {
						String[] atributoVariacao = combinacao.split(":"); 
						NativeSql sqlDescricoesControle = null;
						ResultSet rsetDescricoesControle = null;
						sqlDescricoesControle = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_buscaDescricoesControle.sql");
						sqlDescricoesControle.setNamedParameter("CODPROD", codprod);
						sqlDescricoesControle.setNamedParameter("ABVATB", atributoVariacao[0]);
						sqlDescricoesControle.setNamedParameter("ABVVAR", atributoVariacao[1]);
						rsetDescricoesControle = sqlDescricoesControle.executeQuery();
						{
							// Only the first row of each lookup is read.
							rsetDescricoesControle.next();
							Element combinacaoElement;
							if (descricaoControleElement.getChildren().size() == 0)
								combinacaoElement = new Element("primeiraCombinacao");
							else
								combinacaoElement = new Element("segundaCombinacao");
							combinacaoElement.setAttribute(new Attribute("atributo",  rsetDescricoesControle.getString("NOMEATB")));
							combinacaoElement.setAttribute(new Attribute("variacao",  rsetDescricoesControle.getString("NOMVAR")));
							descricaoControleElement.addContent(combinacaoElement);
						}
					}
				}
				if(ctx.getRequestBody().getChild("params").getChild("SEQUENCIA") != null) {
					descricaoControleElement.addContent(new Element("sequencia").addContent(XMLUtils.getContentChildAsString(ctx.getRequestBody().getChild("params"), "SEQUENCIA")));
				}  
				ctx.getBodyElement().addContent(descricaoControleElement);
			}
    	 } catch(Exception e) {
             MGEModelException.throwMe(e);
         } finally {
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
	}

	/**
	 * Gathers the data for closing the user's open cash register: header data, the supply and
	 * withdrawal totals, and, per sub-type, the settled amounts since the opening day.
	 */
	public void getDadosFechamentoCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queSubTipos = null;
		NativeSql queDadosCaixa = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			DynamicVO caixaVO = CheckoutUtils.getCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
			
			Element tiposElem     = new Element("tipos");
			Element dadosCaixaElem = new Element("dadosCaixa");
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			queDadosCaixa = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosFechamentoCaixa.sql");
			queDadosCaixa.setNamedParameter("NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));
			ResultSet rs = null;
			try {
				rs = queDadosCaixa.executeQuery();
				while (rs.next()) {
					XMLUtils.addContentElement(dadosCaixaElem, "DTABERTURA", sdf.format(rs.getTimestamp("DTABERTURA")));
					XMLUtils.addContentElement(dadosCaixaElem, "NUCAIXA", rs.getBigDecimal("NUCAIXA"));
					XMLUtils.addContentElement(dadosCaixaElem, "NOMEUSU", rs.getString("NOMEUSU"));
					XMLUtils.addContentElement(dadosCaixaElem, "SALDOINICIAL", rs.getBigDecimal("SALDOINICIAL"));
					if (rs.getTimestamp("DTFECHAMENTO") != null)
						XMLUtils.addContentElement(dadosCaixaElem, "DTFECHAMENTO", sdf.format(rs.getTimestamp("DTFECHAMENTO")));	
					else XMLUtils.addContentElement(dadosCaixaElem, "DTFECHAMENTO", "");
					// ISGERENTE is Y only when CONTACESSO contains both an F and a Y.
					if (rs.getString("CONTACESSO") != null && rs.getString("CONTACESSO").contains("F") && rs.getString("CONTACESSO").contains("Y"))
						XMLUtils.addContentElement(dadosCaixaElem, "ISGERENTE", "Y");	
					else XMLUtils.addContentElement(dadosCaixaElem, "ISGERENTE", "N");
				}
			
				queDadosCaixa = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getSaldoSuprimentoSangria.sql");
				queDadosCaixa.setNamedParameter("NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));

				rs = queDadosCaixa.executeQuery();
				while (rs.next()) {
					// A RECDESP of 1 is reported as the supply total, and any other value as the
					// withdrawal total.
					if (rs.getBigDecimal("RECDESP").compareTo(BigDecimal.ONE) == 0)
						XMLUtils.addContentElement(dadosCaixaElem, "VALORSUPRIMENTO", rs.getBigDecimal("SALDO"));	
					else XMLUtils.addContentElement(dadosCaixaElem, "VALORSANGRIA", rs.getBigDecimal("SALDO"));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
			
			ctx.getBodyElement().addContent(dadosCaixaElem);
			
			queSubTipos = new NativeSql(jdbc);
			// CALCULADO sums VLRDESDOB times RECDESP, so titles with RECDESP -1 subtract. Because
			// of the left joins, sub-types with no settled title still appear, with 0.
			queSubTipos.appendSql(" SELECT  OPC.VALOR, OPC.OPCAO , nullValue(SUM(VLRDESDOB * RECDESP),0) AS CALCULADO ");
			queSubTipos.appendSql(" FROM TDDCAM CAM  ");
			queSubTipos.appendSql(" INNER JOIN TDDOPC OPC  ON CAM.NUCAMPO = OPC.NUCAMPO  ");
			queSubTipos.appendSql(" LEFT JOIN TGFTIT TIT  ON TIT.SUBTIPOVENDA = OPC.VALOR "); 
			queSubTipos.appendSql(" LEFT JOIN TGFFIN FIN  ON FIN.CODTIPTIT = TIT.CODTIPTIT  AND  FIN.DHBAIXA IS NOT NULL ");
			// The opening date is sent as yyyy-MM-dd text and converted by each database's own
			// function.
			if(jdbc.isOracle()) {
				queSubTipos.appendSql(" AND FIN.CODCTABCOINT = :CODCTABCOINT AND FIN.DTNEG >= TO_DATE(:DTABERTURA, 'YYYY-MM-DD') ");
			} else {
				queSubTipos.appendSql(" AND FIN.CODCTABCOINT = :CODCTABCOINT AND FIN.DTNEG >= CONVERT(datetime, :DTABERTURA, 102) ");
			}
			queSubTipos.appendSql(" WHERE  CAM.NOMETAB = 'TGFTIT' AND CAM.NOMECAMPO = 'SUBTIPOVENDA' ");
			queSubTipos.appendSql(" GROUP BY OPC.VALOR,  OPC.OPCAO ");
			// VALOR is ordered as an integer, so 10 sorts after 2.
			queSubTipos.appendSql(" ORDER BY CAST(OPC.VALOR AS INT), OPC.OPCAO ASC ");
			queSubTipos.setNamedParameter("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// clearTime drops the time of day, so titles negotiated at any hour of the opening day
			// are counted.
			queSubTipos.setNamedParameter("DTABERTURA", dateFormat.format(TimeUtils.clearTime(caixaVO.asTimestamp("DTABERTURA"))));
			
			
			try {
				rs = queSubTipos.executeQuery();
				while (rs.next()) {
					Element subTipoElem = new Element("subTipo");
					XMLUtils.addAttributeElement(subTipoElem, "VALOR", rs.getBigDecimal("VALOR"));
					XMLUtils.addAttributeElement(subTipoElem, "OPCAO", rs.getString("OPCAO"));
					XMLUtils.addAttributeElement(subTipoElem, "CALCULADO", rs.getBigDecimal("CALCULADO"));
					tiposElem.addContent(subTipoElem);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
			ctx.getBodyElement().addContent(tiposElem);

    	 } catch(Exception e) {
             MGEModelException.throwMe(e);
         } finally {
        	 NativeSql.releaseResources(queSubTipos);
        	 NativeSql.releaseResources(queDadosCaixa);
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
	}

	/**
	 * Closes the user's open cash register by stamping DTFECHAMENTO with now. It returns, in a
	 * cupom element, the closing receipt text built from the request params and the register. Any
	 * failure marks rollback.
	 */
	public void fechamentoDeCaixaPdvWeb(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Element dadosCupomElem = new Element("cupom");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.setupContext(ctx);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) <= 0) codEmp = CheckoutUtils.getEmpresaUsuario();
			if (codEmp.compareTo(BigDecimal.ZERO) <= 0) throw(MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00745", new MGEModelException("Defina uma empresa no cabeçalho da nota ou no cadastro de usuário para continuar!"));

			DynamicVO empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

			DynamicVO caixaVO = CheckoutUtils.getCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
			caixaVO.setProperty("DTFECHAMENTO", new Timestamp(System.currentTimeMillis()));
			PersistentLocalEntity entityCaixa = dwfFacade.findEntityByPrimaryKey("ControleCaixa", new Object[]{caixaVO.getProperty("NUCAIXA")});
			entityCaixa.setValueObject((EntityVO) caixaVO);
			
			if (params == null) throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00746", new Exception("Parâmetros do fechamento de caixa não encontrados"));
			
			// The receipt text is returned to the client only; imprimeComprovanteFechamentoCaixa
			// prints a receipt the client sends back.
			String comprovante = CheckoutUtils.buildComprovanteFechamento(empVO, params, caixaVO);

			XMLUtils.addContentElement(dadosCupomElem, "COMPROVANTE", comprovante);
			ctx.getBodyElement().addContent(dadosCupomElem);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Creates a PIX charge for a company and a partner, and returns the QR image in Base64 and the
	 * txid. The company's PIX settings come from a SQL file, and the partner's person type chooses
	 * a CNPJ or CPF charge.
	 */
	public void createCobrancaPIX(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			try {
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODEMP");
			BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODPARC");
			BigDecimal vlrDesdob = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "VLRDESDOB");
			
			NativeSql sqlDadosPix = null;
			ResultSet rsetDadosPix = null;
			
			sqlDadosPix = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosPixByCodEmp.sql");
			sqlDadosPix.setNamedParameter("CODEMP", codEmp);
			rsetDadosPix = sqlDadosPix.executeQuery();
			
			String clientIdPix = null;
			String clientSecretPix = null;
			String apiKeyPix = null;
			Integer bancoPix = null;
			Banco banco = null;
			String chavePix = null;
			String urlPix = null;
			
			while(rsetDadosPix.next()) {
				urlPix = rsetDadosPix.getString("URLPIX");
				chavePix = rsetDadosPix.getString("CHAVEPIX");
				clientIdPix = rsetDadosPix.getString("CLIENTIDPIX");
				clientSecretPix = rsetDadosPix.getString("CLIENTSECRETPIX");
				apiKeyPix = rsetDadosPix.getString("APIKEYPIX");
				bancoPix = rsetDadosPix.getInt("BANCOPIX");

				// Every setting must be present on each row read, and a missing one stops the
				// request.
				if(urlPix == null || chavePix == null || clientIdPix == null || clientSecretPix == null || apiKeyPix == null || bancoPix == null) {
					throw (PersistenceException) SKError.registry(null, urlPix, new PersistenceException("Configura\u00e7\u00f5es do pix n\u00e3o informada no cadastro da empresa."));
				}
				
				if (!urlPix.startsWith("http://") && !urlPix.startsWith("https://")) {
					urlPix = "https://".concat(urlPix);
				}  
			}
			
			NativeSql sqlDadosParceiro = null;
			ResultSet rsetDadosParceiro = null;
			
			sqlDadosParceiro = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosParceiro.sql");
			sqlDadosParceiro.setNamedParameter("CODPARC", codParc);
			rsetDadosParceiro = sqlDadosParceiro.executeQuery();
			
			String nomeParc = null;
			String cgcCpf = null;
			String tipPessoa = null;
			
			while(rsetDadosParceiro.next()) {
				nomeParc = rsetDadosParceiro.getString("NOMEPARC");
				cgcCpf = rsetDadosParceiro.getString("CGC_CPF");
				tipPessoa = rsetDadosParceiro.getString("TIPPESSOA");
			}
			
			// Bank codes 1 and 341 select the two supported Banco constants, and any other code
			// leaves banco null.
			if (bancoPix == 1) {
				banco = Banco.BANCO_DO_BRASIL; 
			}else if(bancoPix == 341) { 
				banco = Banco.ITAU; 
			}
			
			PIXService pixService  = new PIXService(					
					urlPix, 
					banco, //Identifica o banco ao qual a chave pix se aplica: Banco do Brasil ou Itau;
					chavePix, //Chave pix relacionada a um tipo de conta bancária;
					clientIdPix,
					clientSecretPix,
					apiKeyPix //Token de autenticação
					);
			
			Transacao transacaoPixRetorno = null;
			// TIPPESSOA J makes a CNPJ charge and F a CPF charge. Any other value leaves the
			// result null, and no response element is added.
			if(!tipPessoa.isEmpty() && tipPessoa.equals("J")) {
				transacaoPixRetorno = pixService.registrarCobrancaCnpj(null, null, vlrDesdob,"teste pix pessoa juridica");
			}else if(!tipPessoa.isEmpty() && tipPessoa.equals("F")){
				transacaoPixRetorno = pixService.registrarCobrancaCpf(null, 	null, vlrDesdob, "teste pix pessoa fisica");
			}


			if (transacaoPixRetorno!=null) {
				Element response = new Element("response");
				
				XMLUtils.addContentElement(response, "qrcodebase64", transacaoPixRetorno.getQrCodePIX().getImagem_base64());
				XMLUtils.addContentElement(response, "pixTxId", transacaoPixRetorno.getCobranca().getTxid());
				
				ctx.getBodyElement().addContent(response);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Queries a PIX charge by txid and returns its charge, amounts, calendar, payment, payer,
	 * receipt and QR data. When the charge is CONCLUIDA and a TGFPIX row links the txid to a
	 * title, that title is marked RECEBIDO S.
	 */
	public void getCobrancaPIX(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		
		try {
			try {
				hnd = JapeSession.open();
				dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODEMP");
			String pixTxId = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody().getChild("params"), "PIXTXID");
			
			NativeSql sqlDadosPix = null;
			ResultSet rsetDadosPix = null;
			
			sqlDadosPix = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosPixByCodEmp.sql");
			sqlDadosPix.setNamedParameter("CODEMP", codEmp);
			rsetDadosPix = sqlDadosPix.executeQuery();
			 
			NativeSql sqlTgfPix = null;
			ResultSet rsetTgfPix = null;
			
			sqlTgfPix = new NativeSql(jdbc);
			sqlTgfPix.appendSql("SELECT NUFIN FROM TGFPIX WHERE IDTRANSACAO = :pixTxId");
			sqlTgfPix.setNamedParameter("pixTxId", pixTxId);
			rsetTgfPix = sqlTgfPix.executeQuery();
			
			String nuFin = null;
			
			// When several TGFPIX rows match, the last one read is kept.
			while(rsetTgfPix.next()) {
				nuFin = rsetTgfPix.getString("NUFIN");
			}
			
			String clientIdPix = null;
			String clientSecretPix = null;
			String apiKeyPix = null;
			Integer bancoPix = null;
			Banco banco = null;
			String chavePix = null;
			String urlPix = null;
			
			while(rsetDadosPix.next()) {
				chavePix = rsetDadosPix.getString("CHAVEPIX");
				urlPix = rsetDadosPix.getString("URLPIX");
				clientIdPix = rsetDadosPix.getString("CLIENTIDPIX");
				clientSecretPix = rsetDadosPix.getString("CLIENTSECRETPIX");
				apiKeyPix = rsetDadosPix.getString("APIKEYPIX");
				bancoPix = rsetDadosPix.getInt("BANCOPIX");
			}
			
			if (!urlPix.startsWith("http://") && !urlPix.startsWith("https://")) {
				urlPix = "https://".concat(urlPix);
			}
			
			if (bancoPix == 1) {
				banco = Banco.BANCO_DO_BRASIL;
			}else if (bancoPix == 341) {
				banco = Banco.ITAU;
			}
			
			PIXService pixService  = new PIXService(
					urlPix, // IP fixo ou domínio da api PIX;
					banco, //Identifica o banco ao qual a chave pix se aplica: Banco do Brasil ou Itau;
					chavePix, //Chave pix relacionada a um tipo de conta bancária;
					clientIdPix,
					clientSecretPix,
					apiKeyPix //Token de autenticação
					);
			
			Transacao transacaoPixRetorno = null;
				transacaoPixRetorno = pixService.consultaStatusTransacao(pixTxId);
			
			if (transacaoPixRetorno!=null) {
				Element response = new Element("response");
							
				Element cobranca = new Element("cobranca");
				Cobranca cobrancaPix = transacaoPixRetorno.getCobranca();
				
				XMLUtils.addContentElement(cobranca, "chave", cobrancaPix.getChave());
				XMLUtils.addContentElement(cobranca, "txid", cobrancaPix.getTxid());
				XMLUtils.addContentElement(cobranca, "revisao", cobrancaPix.getRevisao());
				XMLUtils.addContentElement(cobranca, "location", cobrancaPix.getLocation());
				XMLUtils.addContentElement(cobranca, "status", cobrancaPix.getStatus());
								
				Valor valorCobrancaPix = cobrancaPix.getValor();
				Element valor = new Element("valor");
				
				XMLUtils.addContentElement(valor, "original", valorCobrancaPix.getOriginal());
				XMLUtils.addContentElement(valor, "juros", valorCobrancaPix.getJuros());
				XMLUtils.addContentElement(valor, "multa", valorCobrancaPix.getMulta());
				XMLUtils.addContentElement(valor, "desconto", valorCobrancaPix.getDesconto());
				XMLUtils.addContentElement(valor, "porcentagemJuros", valorCobrancaPix.getPorcentagemJuros());
				XMLUtils.addContentElement(valor, "porcentagemDesconto", valorCobrancaPix.getPorcentagemDesconto());
				
				cobranca.addContent(valor);

				Calendario calendarioPix = cobrancaPix.getCalendario();
				Element calendario = new Element("calendario");
				
				XMLUtils.addContentElement(calendario, "criacao", calendarioPix.getCriacao());
				XMLUtils.addContentElement(calendario, "expiracao", calendarioPix.getExpiracao());
				
				cobranca.addContent(calendario);
				
				XMLUtils.addContentElement(cobranca, "solicitacaoPagador", cobrancaPix.getSolicitacaoPagador());
				
				PagamentoPix pagamentoPix = cobrancaPix.getPagamento();
				Element pagamento = new Element("pagamento");
				
				XMLUtils.addContentElement(pagamento, "endToEndId", pagamentoPix.getEndToEndId());
				XMLUtils.addContentElement(pagamento, "txId", pagamentoPix.getTxId());
				XMLUtils.addContentElement(pagamento, "valor", pagamentoPix.getValor());
				XMLUtils.addContentElement(pagamento, "horario", pagamentoPix.getHorario());
								
				Pagador pagadorPix = pagamentoPix.getPagador();
				Element pagador = new Element("pagador");
				
				XMLUtils.addContentElement(pagador, "nome", pagadorPix.getNome());
				XMLUtils.addContentElement(pagador, "cpf", pagadorPix.getCpf());
				XMLUtils.addContentElement(pagador, "cnpj", pagadorPix.getCnpj());
				
				pagamento.addContent(pagador);
				
				cobranca.addContent(pagamento);
				
				response.addContent(cobranca);
				
				XMLUtils.addContentElement(response, "comprovante", transacaoPixRetorno.getComprovante());
				
				QRCodePIX qrCodePix = transacaoPixRetorno.getQrCodePIX();
				Element qrCode = new Element("qrCode");
				
				XMLUtils.addContentElement(qrCode, "pix_link", qrCodePix.getPix_link());
				XMLUtils.addContentElement(qrCode, "emv", qrCodePix.getEmv());
				XMLUtils.addContentElement(qrCode, "imagem_base64", qrCodePix.getImagem_base64());

				Boolean pixConcluido = cobrancaPix.getStatus().equals(StatusCobranca.CONCLUIDA);
				
				if(nuFin != null && pixConcluido ) {
					PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFin});
					DynamicVO financeiroRecebimento = (DynamicVO)entity.getValueObject();
					financeiroRecebimento.setProperty("RECEBIDO", "S");
					entity.setValueObject((EntityVO)financeiroRecebimento);
				}
						
				response.addContent(qrCode);
				
				ctx.getBodyElement().addContent(response);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists orders that can be brought into the PDV: orders with TIPMOV P, status L and PENDENTE
	 * not N, or sales with series PV and APROVADO S. Notes matched by the conference subquery are
	 * excluded. BUSCA, trimmed and lowercased, matches partner name, seller nickname or NUNOTA as
	 * a substring, and a missing BUSCA lists everything. Results come newest first.
	 */
	public void getPedidosDav(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			String busca = XMLUtils.getAttributeAsString(ctx.getRequestBody().getChild("params"), "BUSCA");
			String ParamComple = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mgecore.busca.pedido.pdv"));
			
			NativeSql sql = null;
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT PAR.NOMEPARC, PAR.CGC_CPF ,VEN.APELIDO ,CAB.CODEMP ,CAB.NUNOTA  ,CAB.NUMNOTA ,CAB.SERIENOTA ,CAB.CODTIPVENDA, ");
			sql.appendSql(" CAB.DTNEG ,CAB.VLRNOTA ,CAB.VLRDESCTOT ,CAB.CODPARC ,CAB.CODVEND ,CAB.NOTASCF ,CAB.APROVADO ,CAB.TIPMOV ");
			sql.appendSql(" FROM TGFCAB CAB, TGFTOP TPO, TGFPAR PAR, TGFVEN VEN ");
			sql.appendSql(" WHERE COALESCE(CAB.FINALIZADOFOX,'N')='N' AND CAB.CODVEND = VEN.CODVEND AND CAB.CODPARC = PAR.CODPARC ");
			sql.appendSql(" AND CAB.CODTIPOPER = TPO.CODTIPOPER AND TPO.DHALTER = CAB.DHTIPOPER ");
			sql.appendSql(" AND ((CAB.TIPMOV = 'P' AND STATUSNOTA = 'L' AND CAB.PENDENTE <> 'N') OR (CAB.TIPMOV = 'V' AND SERIENOTA = 'PV' AND APROVADO = 'S')) ");
			sql.appendSql(" AND (\t(\tlower(PAR.NOMEPARC) LIKE concatstr(concatstr('%', :BUSCA),'%') OR \tlower(VEN.APELIDO) LIKE concatstr(concatstr('%', :BUSCA),'%') ");
			sql.appendSql(" OR \tCAB.NUNOTA LIKE concatstr(concatstr('%', :BUSCA),'%') )\tOR :BUSCA IS NULL ) ");
			sql.appendSql(" AND CAB.NUNOTA NOT IN (SELECT DISTINCT CAB.NUNOTA FROM TGFCAB CAB ");
			sql.appendSql(" INNER JOIN TGFTOP TPR ON CAB.CODTIPOPER = TPR.CODTIPOPER LEFT JOIN TGFCON2 CON ON CAB.NUCONFATUAL = CON.NUCONF ");
			sql.appendSql(" WHERE (TPR.EXIGECONF = 'S' AND COALESCE(CAB.LIBCONF, 'N')='N' AND COALESCE(CON.STATUS, '')='') ");
			sql.appendSql(" OR ( TPR.EXIGECONF = 'S' AND CAB.LIBCONF = 'S' AND COALESCE(CON.STATUS, '')='') ");
			sql.appendSql(" OR ( TPR.EXIGECONF = 'S' AND CAB.LIBCONF = 'S' AND CON.STATUS <> 'F')) ");

			// The mgecore.busca.pedido.pdv parameter, when set, is appended after AND as an extra
			// SQL condition.
			if(!ParamComple.equals("")) {
				sql.appendSql(" AND "+ ParamComple );
			}
			
			sql.appendSql(" ORDER BY CAB.DTNEG DESC, CAB.NUNOTA DESC  ");
			
			sql.setNamedParameter("BUSCA", (busca!=null?busca.trim().toLowerCase():null) );
			
			Element pedidos = new Element("pedidos");
			
			ResultSet rset = sql.executeQuery();			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			while(rset.next()) {
				Element pedido = new Element("pedido");
				XMLUtils.addContentElement(pedido,"NOMEPARC",rset.getString("NOMEPARC"));
				XMLUtils.addContentElement(pedido,"CGC_CPF",rset.getString("CGC_CPF"));
				XMLUtils.addContentElement(pedido,"APELIDO",rset.getString("APELIDO"));
				XMLUtils.addContentElement(pedido,"CODEMP",rset.getBigDecimal("CODEMP"));
				XMLUtils.addContentElement(pedido,"NUNOTA",rset.getBigDecimal("NUNOTA"));
				XMLUtils.addContentElement(pedido,"NUMNOTA",rset.getBigDecimal("NUMNOTA"));
				XMLUtils.addContentElement(pedido,"SERIENOTA",rset.getString("SERIENOTA"));
				XMLUtils.addContentElement(pedido,"CODTIPVENDA",rset.getBigDecimal("CODTIPVENDA"));
				XMLUtils.addContentElement(pedido,"DTNEG",sdf.format(new Date(rset.getTimestamp("DTNEG").getTime())));				
				// Values are scaled to two decimals, rounding half-even. 12.5 becomes 12.50 and
				// 12.345 becomes 12.34.
				XMLUtils.addContentElement(pedido,"VLRNOTA",rset.getBigDecimal("VLRNOTA").setScale(2, RoundingMode.HALF_EVEN));
				XMLUtils.addContentElement(pedido,"VLRDESCTOT",rset.getBigDecimal("VLRDESCTOT").setScale(2, RoundingMode.HALF_EVEN));
				XMLUtils.addContentElement(pedido,"CODPARC",rset.getBigDecimal("CODPARC"));
				XMLUtils.addContentElement(pedido,"CODVEND",rset.getBigDecimal("CODVEND"));
				XMLUtils.addContentElement(pedido,"NOTASCF",rset.getString("NOTASCF"));
				XMLUtils.addContentElement(pedido,"APROVADO",rset.getString("APROVADO"));
				XMLUtils.addContentElement(pedido,"TIPMOV",rset.getString("TIPMOV"));
				
				pedidos.addContent(pedido);
			}

			ctx.getBodyElement().addContent(pedidos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Turns a DAV order into a new note under the destination TOP (CODTIPOPERDESTINO) of the
	 * order's TOP. It creates the header with partner, company, seller, amount, negotiation type,
	 * NUMNOTA and INDPRESNFCE 1, then clones each item and each title onto the new NUNOTA. Returns
	 * the new NUNOTA. A TOP without a destination stops the request.
	 */
	public void importacaoDavPdvWeb(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");

            DynamicVO davVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

            DynamicVO notaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

            Collection<DynamicVO> itemCollectionVO = new ArrayList<DynamicVO>();

            // The TOP is read at the version stored on the order (DHTIPOPER).
            DynamicVO topVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{
                davVO.asBigDecimal("CODTIPOPER"), davVO.asTimestamp("DHTIPOPER")
            });

            if (topVO.asInt("CODTIPOPERDESTINO") > 0) {

                notaVO.setProperty("CODPARC", davVO.asBigDecimal("CODPARC"));
                notaVO.setProperty("CODEMP", davVO.asBigDecimal("CODEMP"));
                notaVO.setProperty("CODVEND", davVO.asBigDecimal("CODVEND"));
                notaVO.setProperty("VLRNOTA", davVO.asBigDecimal("VLRNOTA"));
                notaVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPERDESTINO"));
                notaVO.setProperty("INDPRESNFCE", BigDecimal.ONE.toString());
                notaVO.setProperty("CODTIPVENDA", davVO.asBigDecimal("CODTIPVENDA"));
                notaVO.setProperty("NUMNOTA", davVO.asBigDecimal("NUMNOTA"));

                PersistentLocalEntity notaEntity = dwfFacade.createEntity("CabecalhoNota", (EntityVO) notaVO);
                notaVO = (DynamicVO) notaEntity.getValueObject();

                itemCollectionVO.addAll(dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{
                    nuNota
                })));

                for (DynamicVO itemNotaVO : itemCollectionVO) {
                    DynamicVO newitemNotaVO = itemNotaVO.buildClone();

                    newitemNotaVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                    // Cloned items carry ATUALESTOQUE -1.
                    newitemNotaVO.setProperty("ATUALESTOQUE", BigDecimal.ONE.negate());

                    dwfFacade.createEntity("ItemNota", (EntityVO) newitemNotaVO);
                }

                Collection<DynamicVO> finCollectionVO = new ArrayList<DynamicVO>();

                FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{
                    nuNota
                });

                finCollectionVO.addAll(dwfFacade.findByDynamicFinderAsVO(finder));

                if (!finCollectionVO.isEmpty()) {

                    for (DynamicVO financeiroVOItem : finCollectionVO) {
                        DynamicVO newFinanceiroVO = financeiroVOItem.buildClone();

                        newFinanceiroVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                        // NUFIN is cleared so that each cloned title is stored as a new record.
                        newFinanceiroVO.setProperty("NUFIN", null);

                        dwfFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO);
                    }
                }

            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00861", new IllegalStateException("TOP de faturamento não informada na TOP de Pedido!"));
            }

            Element response = new Element("response");

            XMLUtils.addAttributeElement(response, "NUNOTA", notaVO.asBigDecimal("NUNOTA"));

            ctx.getBodyElement().addContent(response);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
	
	/**
	 * Prints the PIX receipt text from COMPROVANTEPIX in two copies on the printer IMPRESSORATEF,
	 * for the current user and CODEMP.
	 */
	public static void impressaoComprovantePIX(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
	    try {
	        hnd = JapeSession.open();
	        BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODEMP");
	        String comprovantePIX = XMLUtils.getContentChildAsString(ctx.getRequestBody().getChild("params"), "COMPROVANTEPIX");
	        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
	        byte[] conteudo = comprovantePIX.getBytes();
	        String impressora = "IMPRESSORATEF";
	        PrintManager printManager = PrintManager.getInstance();
	        PrintInfo printInfo = new PrintInfo();
	        printInfo.setCopies(2);
	        printInfo.setDocument(conteudo);
	        printInfo.setDocTaste(DocTaste.TEXT);
	        printInfo.setDocType(DocType.OUTRO);
	        printInfo.setLocalPrinterName(impressora);
	        printInfo.setJobDescription("COMPROVANTE RECEBIMENTO PIX");
	        printInfo.setUserId(authInfo.getUserID());
	        printInfo.setUserName(authInfo.getName());
	        printInfo.setCodEmp(codEmp);
	        printManager.print(printInfo);
	       
	    }catch (Exception e) {
	        MGEModelException.throwMe(e);
	    } finally {
	        JapeSession.close(hnd);
	    }
	}
	
	/**
	 * Prints the cash-closing receipt text sent in COMPROVANTE the same way. Unlike the other
	 * services, errors are not wrapped and propagate as the declared Exception.
	 */
	public static void imprimeComprovanteFechamentoCaixa(ServiceContext ctx) throws Exception
	{
         JapeSession.SessionHandle hnd = null;
        
         try
             {   
                 hnd = JapeSession.open();
                 
                 Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
                 
                 String comprovantes = XMLUtils.getAttributeAsString(params, "COMPROVANTE");
                 
                 BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
                 
                 AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
                 
                 byte[] conteudo = comprovantes.getBytes();
                 String impressora = "IMPRESSORATEF";
                 PrintManager printManager = PrintManager.getInstance();
                 PrintInfo printInfo = new PrintInfo();
                 printInfo.setCopies(2);
                 printInfo.setDocument(conteudo);
                 printInfo.setDocTaste(DocTaste.TEXT);
                 printInfo.setDocType(DocType.OUTRO);
                 printInfo.setLocalPrinterName(impressora);
                 printInfo.setJobDescription("COMPROVANTE FECHAMENTO DE CAIXA");
                 printInfo.setUserId(authInfo.getUserID());
                 printInfo.setUserName(authInfo.getName());
                 printInfo.setCodEmp(codEmp);
                 printManager.print(printInfo);
             }
         finally
             {
                 JapeSession.close(hnd);
             }
     }
	/**
	 * Obtém as séries habilitadas para venda de uma empresa, baseado nas definições de série dos números únicos (TGFNUM) 
	 * 
	 * @param ctx contexto com o código da empresa (CODEMP)
	 *            
	 * @return XML com as séries encontradas, se houver.      
	 */
	public void getSeriesVendaPorEmpresa(ServiceContext ctx) throws MGEModelException {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 NativeSql sqlTgfNum = null;
		 ResultSet rsTgfNum = null;
		try 
		{
			hnd = JapeSession.open();

			 
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	 		 
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			

	        jdbc=EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTgfNum = new NativeSql(jdbc);
			
			// Series of the VENDA numbering rows with CODMODDOC 65 for the company. Each one
			// becomes a SERIE child, and a company with none gets an empty series element.
			sqlTgfNum.appendSql("SELECT SERIE FROM TGFNUM WHERE CODEMP = :CODEMP AND ARQUIVO = 'VENDA' AND CODMODDOC = 65"); 
			
			sqlTgfNum.setNamedParameter("CODEMP", codEmp);
			rsTgfNum = sqlTgfNum.executeQuery();
			
			Element series = new Element("series");
			
			while (rsTgfNum.next())
			{
				XMLUtils.addContentElement(series, "SERIE", rsTgfNum.getString("SERIE"));
			}
			
			ctx.getBodyElement().addContent(series);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			if (sqlTgfNum != null) {
				NativeSql.releaseResources(sqlTgfNum);
			}
			
			if (rsTgfNum != null) {
				try {
				    rsTgfNum.close();
				} catch (Exception ex) {
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}
	}
	
	/**
	 * Obtém as informações adicionais como NCM, Marca... para os produtos necessários
	 * 
	 * @param ctx contexto com os códigos dos produtos separados por vírgula (CODPRODS)
	 *            
	 * @return XML com as informações dos produtos encontrados, se houver.      
	 */
	public void consultaInformacoesAdicionaisProdutosPopup(ServiceContext ctx) throws MGEModelException {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 NativeSql sql = null;
		 ResultSet rs = null;
		try 
		{
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc=dwfFacade.getJdbcWrapper();
	        try {
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	        String codProds = XMLUtils.getRequiredAttributeAsString(ctx.getRequestBody().getChild("params"), "CODPRODS");
			
	        sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPROD, NCM, MARCA, REFERENCIA, IDGRADE, TIPCONTEST FROM TGFPRO WHERE CODPROD = :codProd"); 
			
			Element response = new Element("entidades");
			// CODPRODS is a comma list; each code is trimmed and parsed as a number. One statement
			// is reused for every code. Codes without a product are skipped, and a non-numeric
			// code fails the whole request.
			String[] listaCodigos = codProds.split(",");
			
			for (String codigo : listaCodigos) {
				
				sql.setNamedParameter("codProd", new BigDecimal(codigo.trim()));
				rs = sql.executeQuery();

				if (rs.next()) {
					Element entidade = new Element("entidade");
					XMLUtils.addContentElement(entidade, "CODPROD", rs.getBigDecimal("CODPROD"));
					XMLUtils.addContentElement(entidade, "MARCA", rs.getString("MARCA"));
					XMLUtils.addContentElement(entidade, "NCM", rs.getString("NCM"));
					XMLUtils.addContentElement(entidade, "REFERENCIA", rs.getString("REFERENCIA"));
					XMLUtils.addContentElement(entidade, "IDGRADE", rs.getBigDecimal("IDGRADE"));
					XMLUtils.addContentElement(entidade, "TIPCONTEST", rs.getString("TIPCONTEST"));
					response.addContent(entidade);
				}
			}
			ctx.getBodyElement().addContent(response);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
			}

			if (rs != null) {
				try {
				    rs.close();
				} catch (Exception ex) {
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}
	}
	
	/**
	 * Returns the note's titles ordered by due date, copied into a new list.
	 */
	private Collection<DynamicVO> checarFinanceiroSimulacao(DynamicVO cabVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{
		    cabVO.getProperty("NUNOTA")
		});
		finder.setOrderBy("this.DTVENC");
		Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator<?> ite = fins.iterator();
		while (ite.hasNext()) {
			DynamicVO finVO = (DynamicVO) ite.next();
			financeiros.add(finVO);
		}
		return financeiros;
	}
	
	/**
	 * Simulates the installments a negotiation type would produce for a note without keeping any
	 * change. The type is applied to a clone of the header, and the financial central generates
	 * titles inside a transaction that is then cancelled. Those titles become parcela elements
	 * with due date, amount, title type, edit permission and net value with interest. The response
	 * also carries the payment-form name, the interest flags and rate, the average term and the
	 * note's initial value.
	 */
	public void geraSimulacaoFormaPagamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		                
	        // The CentralCompraVenda context property stays set for the whole request and is
	        // removed in finally.
	        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
 
			Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "NOTA");
			
			BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "NUNOTA");			
			BigDecimal codTipVenda = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "CODTIPVENDA");
			
			final FinderWrapper fwSimulacoes = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{nuNota});
			
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			
			Element parcelas = new Element("parcelas");
			
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
			
			XMLUtils.setAttibuteValue(parcelas, "formaPagamento", tpvVO.getProperty("CODTIPVENDA") + " - " + tpvVO.asString("DESCRTIPVENDA"));
			// Any TIPOJURSIM value sets utilizaTxJurosMensal, and only C sets
			// utilizaTxJurosComposto.
			XMLUtils.setAttibuteValue(parcelas, "utilizaTxJurosMensal", tpvVO.getProperty("TIPOJURSIM") != null);
			XMLUtils.setAttibuteValue(parcelas, "utilizaTxJurosComposto", "C".equals(tpvVO.asString("TIPOJURSIM")));

	    	DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
	    	Collection<DynamicVO> financeiros = null;
	    	
			Collection<ComercialUtils.DadosParcela> dadosParcelas = new ArrayList<ComercialUtils.DadosParcela>();
			
			// Obtem a nota que sera usada na simulacao
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota}); 
			final DynamicVO oldCabVO = (DynamicVO) cabEntity.getValueObject();
			
            BigDecimal txJuro = tpvVO.asBigDecimalOrZero("TAXAJURSIM");
            XMLUtils.setAttibuteValue(parcelas, "txJuro", txJuro);

	        financeiros = new ArrayList<DynamicVO>();
            // finCollection refers to the same list as financeiros, so the titles the TXBlock adds
            // are visible after the block.
            final Collection<DynamicVO> finCollection = financeiros;
				
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					// Stored simulations of the note are removed first. The cancellation at the
					// end of the block undoes this removal together with the header change.
					dwfEntityFacade.removeByCriteria(fwSimulacoes);
					
					DynamicVO newCabVO = oldCabVO.buildClone();
					newCabVO.setProperty("TipoNegociacao", tpvVO);
					newCabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
					newCabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
					cabEntity.setValueObject((EntityVO) newCabVO);
					newCabVO = (DynamicVO) cabEntity.getValueObject();
					
					// Aplica o novo tipo de negociacao na nota
		    		CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			 		centralCabecalhoNota.inicializaNota(newCabVO);
			 		centralCabecalhoNota.alteraTipoNegociacao(newCabVO, oldCabVO, false, true);
			 		// Iniciar a central de financeiro
					CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
					centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
					finCollection.addAll(centralFinanceiro.checarFinanceiro(true));
                    // adicionando o valor inicial da nota ao Body
                    BigDecimal vlrNotaInicial = (BigDecimal) JapeSession.getPropertyAsBigDecimal("br.com.meldaria.pdvweb.imposto.helper.vlrnota");
                    // Uses the session value br.com.meldaria.pdvweb.imposto.helper.vlrnota when it
                    // is set, and the header's VLRNOTA otherwise.
                    Element valorInicialNotaElement = new Element("VLR_INICIAL_NOTA").addContent(vlrNotaInicial==null?newCabVO.asBigDecimal("VLRNOTA") .toString():vlrNotaInicial.toString());
                    ctx.getBodyElement().addContent(valorInicialNotaElement);
					throw SKError.registry(TSLevel.ERROR, "COM_E00862", new JapeSession.CanceledTransactionException()); // desfaz as alteracoes feitas para a simulacao
				}

			});
			
            // Interest-over-total rate of the simulated titles; see the private
            // calculaTaxaJurosSobreTotal.
            final BigDecimal txSobreTotal = calculaTaxaJurosSobreTotal(financeiros, oldCabVO.asTimestamp("DTNEG"), txJuro, tpvVO);
            
			FinderWrapper finderParcelasPagamento = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{ codTipVenda });
			finderParcelasPagamento.setOrderBy("SEQUENCIA");
			List<DynamicVO> parcelasPagamentoColl = (List) dwfEntityFacade.findByDynamicFinderAsVO(finderParcelasPagamento);			
			
			boolean temEntrada=false;
			if (!parcelasPagamentoColl.isEmpty()) {
				DynamicVO ppgVO = parcelasPagamentoColl.iterator().next();
				// A first payment installment with PRAZO 0 marks the simulation as having a down
				// payment. It is shown as ENTRADA S on the title whose SEQUENCIA is 1.
				if ((ppgVO.getProperty("PRAZO") != null) && (ppgVO.asInt("PRAZO")==0)) {
					temEntrada=true;
				}	
			}
			// Parcelas do tipo de negociacao indexadas pela sequencia
			
			Map<BigDecimal,DynamicVO> parcelasPagamentoMapBySequencia = new HashMap<BigDecimal, DynamicVO>();
			for (DynamicVO parcelaPagamentoVO : parcelasPagamentoColl) {
				parcelasPagamentoMapBySequencia.put(parcelaPagamentoVO.asBigDecimal("SEQUENCIA"), parcelaPagamentoVO);
			}
			
			for (DynamicVO finVO : financeiros) {
				
				 // Each title is matched to its payment installment by SEQUENCIA, and that
				 // installment's default title type (CODTIPTITPAD) is then loaded.
				 DynamicVO parcelaPagamentoVO =  parcelasPagamentoMapBySequencia.get(finVO.asBigDecimal("SEQUENCIA"));
				 //obtendo o VO do tipo de titulo da parcela para utilizar o campo ALTERASIMULTPV e saber se permite ou nao a edicao
				 
				 ComercialUtils.DadosParcela dados = new ComercialUtils.DadosParcela();
				 dados.valor=finVO.asBigDecimal("VLRDESDOB");
				 dados.dtVenc=finVO.asTimestamp("DTVENC");
				 dadosParcelas.add(dados);
				 
					JapeWrapper tipoTituloDAO = JapeFactory.dao("TipoTitulo"); 
					DynamicVO tipoTituloVO =  tipoTituloDAO.findByPK(new Object[]{parcelaPagamentoVO.asBigDecimal("CODTIPTITPAD")});
					
					Element parcela = new Element("parcela");
					
					XMLUtils.addContentElement(parcela, "ENTRADA",temEntrada && (finVO.asBigDecimal("SEQUENCIA").compareTo(BigDecimal.ONE) == 0)?"S":"N");
					
					XMLUtils.addContentElement(parcela, "DTVENC", df.format(finVO.asTimestamp("DTVENC")));
					
					XMLUtils.addContentElement(parcela, "CODTIPVENDA", codTipVenda);
			
					XMLUtils.addContentElement(parcela, "NUNOTA", (Object) finVO.getProperty("NUNOTA"));
					XMLUtils.addContentElement(parcela, "VALOR",  (Object) finVO.getProperty("VLRDESDOB"));
					XMLUtils.addContentElement(parcela, "PRAZO",  finVO.asBigDecimal("PRAZO"));
					XMLUtils.addContentElement(parcela, "PARCELA", parcelaPagamentoVO.asBigDecimal("SEQUENCIA"));
					XMLUtils.addContentElement(parcela, "CODTIPTIT", tipoTituloVO.asBigDecimal("CODTIPTIT"));
					XMLUtils.addContentElement(parcela, "DESCRTIPTIT", tipoTituloVO.asString("DESCRTIPTIT"));
					
					if (tipoTituloVO.getProperty("ALTERASIMULTPV") == null){ 
						// parcela não permite altera codigo do tipo de titulo
						XMLUtils.addContentElement(parcela, "EDITAVEL", "N");
					} 					
					else {   
						// When ALTERASIMULTPV is set, title type 0 is editable, and a positive
						// type is editable only when ALTERASIMULTPV is S in either case.
						if (tipoTituloVO.asBigDecimal("CODTIPTIT").compareTo(BigDecimal.ZERO) == 0){  
						   XMLUtils.addContentElement(parcela, "EDITAVEL", "S");
						}
						if (tipoTituloVO.asBigDecimal("CODTIPTIT").compareTo(BigDecimal.ZERO) > 0){  
							XMLUtils.addContentElement(parcela, "EDITAVEL", tipoTituloVO.asString("ALTERASIMULTPV").equalsIgnoreCase("S")?"S":"N");
						}  
					}
					
					// The net value is the installment plus its share of interest, rounded to 2.
					// Example: 100.00 with rate 0.01 gives 101.00.
					XMLUtils.addContentElement(parcela, "VALORLIQUIDO", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(txSobreTotal)), 2));
					// DIGITAVALOR is true when the installment's DIGVENDA is found by indexOf in
					// "1-3-5", such as 1, 3 or 5.
					XMLUtils.addContentElement(parcela, "DIGITAVALOR", Boolean.valueOf("1-3-5".indexOf(parcelaPagamentoVO.asString("DIGVENDA")) > -1));
					
					parcelas.addContent(parcela);
				}
			
 
			// The average term is computed from the value and due date of every simulated title,
			// in due-date order as returned.
			XMLUtils.setAttibuteValue(parcelas, "prazoMedio", ComercialUtils.prazoMedio(cabVO, dadosParcelas));			
			ctx.getBodyElement().addContent(parcelas);
 
        } catch (Exception e) {
        	 MGEModelException.throwMe(e); 
        } finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");			 
            JapeSession.close(hnd);
            
        }
	}

	/*
 * Service operations for interest calculation over totals, simulation of payment
 * forms, reversal of financial entries, invoicing, export of CF-e files and
 * batch CF-e generation, together with a small helper inner class.
 */

	public void calculaTaxaJurosSobreTotal(ServiceContext ctx) throws MGEModelException {
		// Service form of the interest-over-total rate. It builds title VOs from ITENS, with
		// VLRDESDOB and DTVENC_TIME given in epoch milliseconds, takes the latest version of the
		// negotiation type, and returns the rate as the text of taxaSobreTotal.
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
				financeiroVO.setProperty("DTVENC", new Timestamp(Long.parseLong(XMLUtils.getRequiredContentChildAsString(financeiroXml, "DTVENC_TIME"))));

				financeirosColl.add(financeiroVO);
			}

			FinderWrapper fw = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[]{codTipVenda});
			fw.setOrderBy("DHALTER DESC");

			Collection<DynamicVO> negociacoesColl = dwf.findByDynamicFinderAsVO(fw);
			// DHALTER DESC puts the latest version first.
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
	 * Ratio of interest to total. Only titles due after dtNeg accrue interest, but every title
	 * counts in the total. Example: two titles of 100.00, one due later with interest 2.00, give 2
	 * / 200 = 0.01. A zero total gives 0. The division is done in double.
	 */
	private BigDecimal calculaTaxaJurosSobreTotal(Collection<DynamicVO> financeirosColl, Timestamp dtNeg, BigDecimal txJuros, DynamicVO tpvVO) throws Exception {
		BigDecimal vlrJuros = BigDecimal.ZERO;
		BigDecimal vlrTotal = BigDecimal.ZERO;
		for (DynamicVO finVO : financeirosColl) {
			if ((finVO.asTimestamp("DTVENC").getTime()) > dtNeg.getTime()) {
				vlrJuros = vlrJuros.add(calculaValorJuros(finVO.asBigDecimal("VLRDESDOB"), txJuros, finVO.asTimestamp("DTVENC"), dtNeg, tpvVO));
			}
			vlrTotal = vlrTotal.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
		}

		return vlrTotal.doubleValue() == 0D ? BigDecimal.ZERO : BigDecimal.valueOf(vlrJuros.doubleValue() / vlrTotal.doubleValue());
	}

	/**
	 * Interest for one title. When TIPOJURSIM is set, CalculoJuros.calculaJuros receives the
	 * amount, TimeUtils.getDifference(dtVenc, dtNeg), the rate divided by 30, and whether
	 * TIPOJURSIM is S. When it is not set, the rate is a flat percentage: 200.00 at 1.5 gives
	 * 3.00. A null amount or rate counts as zero.
	 */
	private BigDecimal calculaValorJuros(BigDecimal valor, BigDecimal txJuro, Timestamp dtVenc, Timestamp dtNeg, DynamicVO tpvVO) throws Exception {
		valor = BigDecimalUtil.getValueOrZero(valor);
		txJuro = BigDecimalUtil.getValueOrZero(txJuro);
		double valorLiquido;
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
	 * Saves a chosen simulation. Each ITENS row is stored as a SimulacaoFormaPagamento record, the
	 * negotiation type is applied to the note, VLRNOTA is set to the sum of the rows'
	 * VALORLIQUIDO, and the titles are regenerated. A confirmed note (STATUSNOTA L) is refused
	 * when its TOP does not allow changes after confirmation.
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

			DynamicVO newCabVO = oldCabVO.buildClone();
			newCabVO.setProperty("TipoNegociacao", tpvVO);
			newCabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			newCabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));

			cabEntity.setValueObject((EntityVO) newCabVO);

			newCabVO = (DynamicVO) cabEntity.getValueObject();

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();

			centralCabecalhoNota.inicializaNota(newCabVO);
			centralCabecalhoNota.alteraTipoNegociacao(newCabVO, oldCabVO, false, true);

			// Example: rows of 101.00 and 101.00 set VLRNOTA to 202.00 before the financial
			// central regenerates the titles.
			newCabVO.setProperty("VLRNOTA", totalSimulacoes);

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();

			centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
			centralFinanceiro.checarFinanceiro();

			cabEntity.setValueObject((EntityVO) newCabVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses a PDV receipt. The title becomes RECEBIDO N with TROCOPDV 0. When the note's TROCO
	 * is positive, it is reduced by the title's previous change. Example: note TROCO 5.00 and
	 * title change 2.50 leave 2.50, scaled to 2 decimals half-even.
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
	 * Invoices through SelecaoDocumentoSPBean.faturar with the PDV origin flag set. It then reads
	 * the new note number from the first nota element that service wrote into the response, and
	 * marks that note NOTAPORPEDIDOPDV S.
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
			JapeSession.putProperty("mgecom.cac.origem.pdv.web", isFromPDVWeb);
			new SelecaoDocumentoSPBean().faturar(ctx);
			// Depends on the delegated service writing notas/nota with the new NUNOTA as its text.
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
	 * Stores the note's XML in the parent HTTP session as a downloadable file under the client's
	 * chaveSessaoArquivo key. The XML passes through a temporary file marked delete-on-exit and is
	 * read back into bytes. The file is named cfe_mod_59 followed by the current date in yyyyMMdd
	 * and .xml.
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
			String nomeArquivo = "cfe_mod_59" + TimeUtils.getNow("yyyyMMdd") + ".xml";
			session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(nomeArquivo, null, arquivoBytes));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends a CF-e sale to the device. The note's TOP must have CODMODDOC 59. A note not yet
	 * confirmed (STATUSNOTA not L) is confirmed first with the PDV origin flag, and its STATUSCFE
	 * is then set to N in a transaction. Finally CACSPBean.requisitarEnviarDadosVenda is called
	 * for the note.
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
			if (topVO.asBigDecimalOrZero("CODMODDOC").intValue() != 59) {
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR, null, new MGEModelException("Esta venda Não é uma CF-e para emissão"));
			}
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				CACHelper cacHelper = new CACHelper();
				JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
				cacHelper.processarConfirmacao(nuNota);
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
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
}
