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

public class CheckoutProdutoSPBean implements SessionBean {

	private static final String OBTER_PESO_EVENT = "br.com.meldaria.checkout.obter.peso";
	private static Collection<String> UPDATE_PROPERTIES = Arrays.asList("NUTAB", "QTDNEG", "CODLOCALORIG", "CODVOL", "CODPROD", "CONTROLE", "VLRDESC", "VLRTOT", "VLRUNIT", "PERCDESC", "PRECOBASE", "NUPROMOCAO");
	private static final String TIPTIT_DINHEIRO = "01";
	private static final String TIPTIT_CHEQUE = "02";
	private static final String TIPTIT_CREDITO = "03";
	private static final String TIPTIT_DEBITO = "04";

	private SessionContext ctx;

	@Override public void ejbActivate() throws EJBException, RemoteException {}

	@Override public void ejbPassivate() throws EJBException, RemoteException {}

	@Override public void ejbRemove() throws EJBException, RemoteException {}

	@Override public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction for rollback before rethrowing, so nothing written in this
	 * call is committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public void verificarCompensacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			DynamicVO cabVO = null;
			// A given NUNOTA wins; otherwise an unsaved header is assembled from the checkout just
			// to ask for the compensation notice.
			if (!BigDecimalUtil.isNullOrZero(nuNota)) {
				cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nuNota });
			} else {
				DynamicVO checkoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[]{ nuCkc });
				// Operation type and partner are required because the notice depends on both; each
				// missing value has its own error code.
				if (BigDecimalUtil.isEmpty(checkoutVO.asBigDecimal("CODTIPOPER"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00734", new Exception("Nenhum Tipo de Operao foi definido. Para continuar com o recebimento defina o Tipo de Operao."));
				}
				if (BigDecimalUtil.isEmpty(checkoutVO.asBigDecimal("CODPARC"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00735", new Exception("Nenhum Parceiro foi definido. Para continuar com o recebimento defina o Parceiro."));
				}
				DynamicVO tipoOperacaoVO = ComercialUtils.getTipoOperacao(checkoutVO.asBigDecimal("CODTIPOPER"));
				DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{ checkoutVO.getProperty("CODPARC") });
				cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
				cabVO.setProperty("STATUSNOTA", "A");
				cabVO.setProperty("CODPARC", checkoutVO.getProperty("CODPARC"));
				cabVO.setProperty("CODEMP", checkoutVO.getProperty("CODEMP"));
				cabVO.setProperty("CODTIPOPER", checkoutVO.getProperty("CODTIPOPER"));
				cabVO.setProperty("TIPMOV", tipoOperacaoVO.getProperty("TIPMOV"));
				// The header has no stored row, so the operation type and partner are attached as
				// objects instead of being looked up by code.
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
	 * Lists the current user's checkouts for the given layout. The inner join keeps only checkouts
	 * that have at least one item.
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
				// DHALTER is the latest change among the checkout's items, not on the checkout
				// itself.
				queCheckout.appendSql("   ,MAX(I.DHALTER) DHALTER");
				// QTDPROD counts item rows, so one product on two lines counts twice and item
				// quantities are ignored.
				queCheckout.appendSql("   ,COUNT(I.CODPROD) AS QTDPROD");
				queCheckout.appendSql("   ,SUM(I.VLRTOT) AS VLRTOT");
				queCheckout.appendSql(" FROM TGFCKI I");
				queCheckout.appendSql("    INNER JOIN TGFCKC C ON(C.NUCKC = I.NUCKC)");
				queCheckout.appendSql(" WHERE");
				queCheckout.appendSql("    C.CODUSU = :CODUSU");
				queCheckout.appendSql("    AND NULAYOUT = :NULAYOUT");
				queCheckout.appendSql(" GROUP BY");
				queCheckout.appendSql("    I.NUCKC, C.CODPARC, C.CODTIPVENDA, C.CODEMP, C.CODTIPOPER, C.CODCENCUS, C.CODNAT, C.CPFCNPJADQUIRENTE");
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
						XMLUtils.addContentElement(checkoutElem, "DHALTER", sdf.format(rs.getTimestamp("DHALTER")));
						XMLUtils.addContentElement(checkoutElem, "QTDPROD", rs.getBigDecimal("QTDPROD"));
						XMLUtils.addContentElement(checkoutElem, "VLRTOT", rs.getBigDecimal("VLRTOT"));
						checkoutsElem.addContent(checkoutElem);
					}
				} finally {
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

	public void verificarCompensacaoPdv(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			DynamicVO cabVO = null;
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
			String ufEmpresa = StringUtils.trim(cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
			if (ufsAssinc != null && ComercialUtils.ehNFE(cabVO)) {
				// The parameter is a comma-separated UF list; spaces around entries are trimmed,
				// so "SP, RJ" matches like "SP,RJ".
				String [] vs = ufsAssinc.split(",");
				for (String uf : vs) {
					String ufParamAssinc = StringUtils.trim(uf);
					// This is a substring test on the company UF, not an equality test.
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

	public void reprocessarCheckout(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.setupContext(ctx);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCKC");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
			// The header is saved only when the flag is set and NUNOTA is positive; a missing
			// NUNOTA reads as zero, so the flag alone never saves it.
			boolean salvarNota = XMLUtils.getAttributeAsBoolean(params, "salvarCabecalho") && nuNota.compareTo(BigDecimal.ZERO) > 0;

			Collection<DynamicVO> itensAtualizar = new ArrayList<DynamicVO>();
			Collection<DynamicVO> itensAtualizarDesconto = new ArrayList<DynamicVO>();
			// A wrapper is used because the anonymous transaction block can only read final locals
			// but has to report this flag back.
			final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper<Boolean>();
			alterouItemNota.setWrapperReference(false);
			
			// With NUCKC zero the checkout does not exist yet, so there are no items to
			// recalculate; it is only created in the transaction below.
			if (nuCkc.compareTo(BigDecimal.ZERO) > 0) {
				// This pass only reads and computes; nothing it produces is kept except the item
				// lists and the flag collected here. The checkout and header are saved again in
				// the transaction below so the items are written together with them.
				hnd.execWithFakeTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						criarAtualizarCheckout(dwfFacade, params, null, true);
						if (salvarNota) {
							salvarCabecalho(dwfFacade, params, nuNota);
						}
						DynamicVO cabVO = null;
						// If the header cannot be built, the error is dropped and the items are
						// saved below as they stand, without recalculating values or discounts.
						try {
							cabVO = criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);
						} catch (Exception ignored) {
						}
						Collection<DynamicVO> itensCheckout = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CheckoutItem", "this.NUCKC = ?", new Object[]{ nuCkc }));
						if (cabVO == null) {
							for (DynamicVO itemCheckoutVO : itensCheckout) {
								itensAtualizar.add(itemCheckoutVO);
							}
						} else {
							CentralItemNota central = new CentralItemNota();
							central.inicializaNota(cabVO);
							Set<BigDecimal> produtos = new HashSet<BigDecimal>();
							for (DynamicVO itemCheckoutVO : itensCheckout) {
								itemCheckoutVO.setAceptTransientProperties(true);
								inicializarProduto(dwfFacade, cabVO, itemCheckoutVO);
								itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");
								itemCheckoutVO.setProperty("IGNOREDESCPROMOQTD", "S");
								calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, "QTDNEG");
								itensAtualizar.add(itemCheckoutVO);
								produtos.add(itemCheckoutVO.asBigDecimal("CODPROD"));
							}
							// Discounts are worked out once per distinct product, after every item
							// has its values, so all lines of that product are read with current
							// quantities and prices.
							for (BigDecimal codProd : produtos) {
								Collection<DynamicVO> itens = CheckoutHelper.getItensCheckout(nuCkc, nuNota, codProd);
								if (!itens.isEmpty()) {
									itensAtualizarDesconto.addAll(calcularDesconto(dwfFacade, central, cabVO, itens, alterouItemNota));
								}
							}
						}
					}
				});
			}
			final FinalWrapper<BigDecimal> nuChecktout = new FinalWrapper<BigDecimal>();
			nuChecktout.setWrapperReference(nuCkc);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO checkoutVO = criarAtualizarCheckout(dwfFacade, params, null, true);
					// The response returns the number of the saved checkout, so a checkout created
					// in this call reports its new NUCKC instead of zero.
					nuChecktout.setWrapperReference(checkoutVO.asBigDecimal("NUCKC"));
					if (salvarNota) {
						salvarCabecalho(dwfFacade, params, nuNota);
					}
					incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
					// This uses the NUCKC from the request; when it was zero the discount list is
					// empty, so the new number is not needed here.
					atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);
				}
			});

			Element result = new Element("result");
			// The client reloads the header when it was saved here or when a discount change also
			// changed a note item.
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

	public void conectaWebConection(ServiceContext ctx) throws MGEModelException {
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String dadosEnvio = XMLUtils.getAttributeAsString(params, "DADOSENVIO");
			JsonObject jsDados = new JsonParser().parse(dadosEnvio).getAsJsonObject();
			// The keys comando, modelo and dadosMensagem are required; a missing one fails here
			// and reaches the client as an MGEModelException.
			String comando = jsDados.get("comando").getAsString();
			String modelo = jsDados.get("modelo").getAsString();
			JsonObject dadosMensagem = jsDados.get("dadosMensagem").getAsJsonObject();
			JsonObject retornoSat = SatUtils.requestEquipFiscalByHttpWebconnection(comando, dadosMensagem, modelo);
			String statusRetornoSAT = retornoSat.get("status").getAsString();
			Element xmlWithRetornoSat = new Element("retornoSat");
			xmlWithRetornoSat.setAttribute("status", statusRetornoSAT);
			// Status "1" means success and carries "retorno"; any other status carries
			// "errorMessage" instead.
			xmlWithRetornoSat.setAttribute("resposta",
					"1".equals(statusRetornoSAT) ? retornoSat.get("retorno").getAsString() : retornoSat.get("errorMessage").getAsString());
			ctx.getBodyElement().addContent(xmlWithRetornoSat);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
}
