package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {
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

			if (vlrDesdob.compareTo(BigDecimal.ZERO) > 0) {
				financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", vlrDesdob);
			}

			// "02" identifies payment by cheque
			boolean ehCheque = "02".equals(tPagNfce);

			if (ehCheque) {
				financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE"));
			}

			BigDecimal codParcTEF = obterParceiroMovimentacaoFinanceira(dwfFacade, codTipTit, tPagNfce);
			BigDecimal codParc = codParcTEF != BigDecimal.ZERO ? codParcTEF : cabCheckoutVO.asBigDecimal("CODPARC");

			financeiroRecebimentoCheckoutVO.setProperty("CODPARC", codParc);
			financeiroRecebimentoCheckoutVO.setProperty("NOSSONUM", ehCheque ? XMLUtils.getAttributeAsString(params, "NOSSONUM") : null);
			financeiroRecebimentoCheckoutVO.setProperty("VLRCHEQUE", ehCheque ? XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRCHEQUE") : BigDecimal.ZERO);
			financeiroRecebimentoCheckoutVO.setProperty("CODBARRA", ehCheque ? XMLUtils.getAttributeAsString(params, "CODBARRA") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CODBCO_CMC7", ehCheque ? XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODBCO_CMC7") : BigDecimal.ZERO);
			financeiroRecebimentoCheckoutVO.setProperty("AGENCIA_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "AGENCIA_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CONTA_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "CONTA_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CGC_CPF_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "CGC_CPF_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("NOMEEMITENTE_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "NOMEEMITENTE_CMC7") : null);
			financeiroRecebimentoCheckoutVO.setProperty("CHEQUERASTREADO_CMC7", ehCheque ? XMLUtils.getAttributeAsString(params, "CHEQUERASTREADO_CMC7") : null);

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

	public void gerarParcelamentoPOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.setupContext(ctx);
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal qtdParcelas = XMLUtils.getAttributeAsBigDecimal(params, "QTDPARCELAS");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUFIN");

			if (!isQuantidadeParcelasValida(qtdParcelas)) {
				throw new IllegalArgumentException("Quantidade de parcelas inválida: " + qtdParcelas);
			}

			DynamicVO tefBaseVO = criaTefVOporParam(params, dwfFacade);
			
			PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			DynamicVO finBaseVO = (DynamicVO)finEntity.getValueObject();
			DynamicVO tipTitVO = RecebimentoComCartaoHelper.buscarTipoTitulo(dwfFacade, tefBaseVO.asBigDecimal("TIPODOC"));
			
			boolean arredondarPrimeiraParcela = "S".equals(tipTitVO.asString("ARREDPRIMEIRAPARC"));
			
			BigDecimal vlrTransacaoPorParcela = getVlrTransacaoPorParcela(
					"S".equals(tipTitVO.asString("TRUNCPARCELA")), finBaseVO.asBigDecimal("VLRDESDOB"), qtdParcelas);
			BigDecimal vlrDif = finBaseVO.asBigDecimal("VLRDESDOB");
			
			tefBaseVO.setProperty("VLRTRANSACAO", vlrTransacaoPorParcela);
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
				dtBase = RecebimentoComCartaoHelper.calcularDtVencimento(dwfFacade, newFinVO.asBigDecimal("CODPARC"), finBaseVO.asBigDecimal("CODTIPTIT"), dtBaseDiaNaoUtil, true);
				dtBaseDiaNaoUtil = RecebimentoComCartaoHelper.calcularDtVencimento(dwfFacade, newFinVO.asBigDecimal("CODPARC"), finBaseVO.asBigDecimal("CODTIPTIT"), dtBaseDiaNaoUtil, false);
				newFinVO.setProperty("DTVENC", dtBase);
				FinanceiroUtils.calculaTaxaTipoNegociacao(newFinVO);
				
				if (i > 1) {
					if (i == qtdParcelas.intValue()) {
						if (vlrDif.doubleValue() != 0.0) {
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
					
					newFinVO.setProperty("NUFIN", null);
					newFinVO.clearReferences();
					newFinVO.setPrimaryKey(null);
					dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
				} else {
					finEntity.setValueObject((EntityVO) newFinVO);
				}
				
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

	private boolean isQuantidadeParcelasValida(BigDecimal qtdParcelas) {
		return qtdParcelas != null
				&& qtdParcelas.signum() > 0
				&& qtdParcelas.stripTrailingZeros().scale() <= 0
				&& qtdParcelas.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0;
	}

	private BigDecimal getVlrTransacaoPorParcela(boolean truncarValor, BigDecimal vlrDesdob, BigDecimal qtdParcelas) {
		return truncarValor 
				? BigDecimalUtil.truncate(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2)
				: BigDecimalUtil.getRounded(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2);
	}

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
}
