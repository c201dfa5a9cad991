package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {

    /**
     * This returns false when the company has no financial record. A missing CODPARCNFCE counts as
     * zero, so a header with no partner also matches: null and null compare as 0 == 0.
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
     * A positive nuNota loads that existing header. Otherwise a new header is built from checkout
     * nuCkc, which must then exist. nuNota must not be null.
     */
    private DynamicVO criarCarregarCabecalhoVO(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal nuCkc) throws Exception {
        if(nuNota.compareTo(BigDecimal.ZERO) > 0) {
            return (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        } else {
            DynamicVO cabCheckoutVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[]{nuCkc});
            // The checks run in this order and only the first missing field is reported. The
            // header needs company, operation type, negotiation type and partner.
            if(cabCheckoutVO.getProperty("CODEMP") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00601", new Exception("Defina uma Empresa para continuar com o processo."));
            } else if(cabCheckoutVO.getProperty("CODTIPOPER") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00600", new Exception("Defina um Tipo de Operação para continuar com o processo."));
            } else if(cabCheckoutVO.getProperty("CODTIPVENDA") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00599", new Exception("Defina um Tipo de Negociação para continuar com o processo."));
            } else if(cabCheckoutVO.getProperty("CODPARC") == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00598", new Exception("Defina um Parceiro para continuar com o processo."));
            } else {
                // The same instant picks the operation and negotiation type versions and stamps
                // DTNEG and DTALTER, so they agree with each other.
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
                    // The key task fills NUNOTA on cabVO before the insert. The native SQL relies
                    // on that value, and so does the reload below.
                    cabDAO.runKeyGenerationTask((EntityVO)cabVO, jdbc);
                    insertTGFCAB = new NativeSql(jdbc);
                    insertTGFCAB.loadSql(CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_insertTGFCAB.sql");
                    insertTGFCAB.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
                    insertTGFCAB.setNamedParameter("CODPARC", cabCheckoutVO.asBigDecimalOrZero("CODPARC"));
                    insertTGFCAB.setNamedParameter("CODEMP", cabCheckoutVO.asBigDecimalOrZero("CODEMP"));
                    // The negotiating company is always the checkout's own company.
                    insertTGFCAB.setNamedParameter("CODEMPNEGOC", cabCheckoutVO.asBigDecimalOrZero("CODEMP"));
                    insertTGFCAB.setNamedParameter("CODVEND", cabCheckoutVO.asBigDecimalOrZero("CODVEND"));
                    insertTGFCAB.setNamedParameter("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
                    // DHTIPOPER and DHTIPVENDA take each type's DHALTER. This ties the header to
                    // the version that was valid at 'now'.
                    insertTGFCAB.setNamedParameter("DHTIPOPER", topVO.asTimestamp("DHALTER"));
                    insertTGFCAB.setNamedParameter("TIPMOV", topVO.asString("TIPMOV"));
                    insertTGFCAB.setNamedParameter("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
                    insertTGFCAB.setNamedParameter("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
                    insertTGFCAB.setNamedParameter("NUMNOTA", BigDecimal.ZERO);
                    insertTGFCAB.setNamedParameter("DTNEG", now);
                    insertTGFCAB.setNamedParameter("DTALTER", now);
                    insertTGFCAB.executeUpdate();
                    // The row is read back so the caller gets every column the database filled in,
                    // not just the few values bound above.
                    cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabVO.asBigDecimal("NUNOTA")});
                } finally {
                    // Resources are released and the session is closed even when the insert fails.
                    // An exception still goes to the caller.
                    NativeSql.releaseResources(insertTGFCAB);
                    JdbcWrapper.closeSession(jdbc);
                }

                return cabVO;
            }
        }
    }

    /**
     * Dynamic pricing always forces a recalculation. Otherwise DESCPROM must occur inside "D-Q",
     * so "D" and "Q" both qualify.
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
        DynamicVO tipTitVO = RecebimentoComCartaoHelper.buscarTitulo(dwfFacade, codTipTit);
        BigDecimal codParcTEF = tipTitVO.asBigDecimalOrZero("CODPARCTEF");
        // The non-TEF result is the BigDecimal.ZERO constant itself. Callers test for it by
        // identity, so the returned zero has to stay that exact instance.
        return (!recebimentoCartao || !paramUsaParceiroAdmFin || codParcTEF.signum() == 0) ? BigDecimal.ZERO : codParcTEF;
    }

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
            // A non-zero NUCKC uses that checkout. Otherwise a checkout is obtained from note
            // NUNOTA through criarAtualizarCheckout.
            if(BigDecimal.ZERO.compareTo(nuCkc) != 0) {
                cabCheckoutVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutCabecalho", new Object[]{nuCkc});
            } else {
                DynamicVO notaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                cabCheckoutVO = this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);
            }

            BigDecimal codParcTEF = this.obterParceiroMovimentacaoFinanceira(dwfFacade, codTipTit, tPagNfce);
            // A TEF partner replaces the checkout partner only when the helper returned something
            // other than the ZERO constant.
            BigDecimal codParc = codParcTEF != BigDecimal.ZERO?codParcTEF:cabCheckoutVO.asBigDecimal("CODPARC");
            // A null nature or cost center is stored as zero.
            BigDecimal codNat = cabCheckoutVO.asBigDecimal("CODNAT") == null?BigDecimal.ZERO:cabCheckoutVO.asBigDecimal("CODNAT");
            BigDecimal codCenCus = cabCheckoutVO.asBigDecimal("CODCENCUS") == null?BigDecimal.ZERO:cabCheckoutVO.asBigDecimal("CODCENCUS");
            DynamicVO financeiroRecebimentoCheckoutVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");
            financeiroRecebimentoCheckoutVO.setProperty("NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
            financeiroRecebimentoCheckoutVO.setProperty("CODEMP", cabCheckoutVO.asBigDecimal("CODEMP"));
            financeiroRecebimentoCheckoutVO.setProperty("CODPARC", codParc);
            financeiroRecebimentoCheckoutVO.setProperty("CODNAT", codNat);
            financeiroRecebimentoCheckoutVO.setProperty("CODCENCUS", codCenCus);
            financeiroRecebimentoCheckoutVO.setProperty("DTVENC", TimeUtils.getNow());
            financeiroRecebimentoCheckoutVO.setProperty("DTNEG", TimeUtils.getNow());
            // DESDOBRAMENTO takes the QTDPARCELAS text exactly as sent. A missing attribute is not
            // replaced with a default.
            financeiroRecebimentoCheckoutVO.setProperty("DESDOBRAMENTO", qtdParcelas);
            // RECDESP 1 marks the title as a receipt.
            financeiroRecebimentoCheckoutVO.setProperty("RECDESP", BigDecimal.ONE);
            financeiroRecebimentoCheckoutVO.setProperty("NUMNOTA", BigDecimal.ZERO);
            financeiroRecebimentoCheckoutVO.setProperty("CODTIPTIT", codTipTit);
            financeiroRecebimentoCheckoutVO.setProperty("TPAGNFCE", tPagNfce);
            financeiroRecebimentoCheckoutVO.setProperty("VLRDESDOB", vlrDesdob);
            // For cheques (TPAGNFCE "02") the title value is VLRCHEQUE, overriding the VLRDESDOB
            // sent in the request. A missing VLRCHEQUE becomes zero.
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
                // The due date becomes the cheque date only when one is sent. Otherwise it stays
                // as now.
                if(XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7") != null) {
                    financeiroRecebimentoCheckoutVO.setProperty("DTVENC", XMLUtils.getAttributeAsTimestamp(params, "DTCHEQUE_CMC7"));
                }
            }

            PersistentLocalEntity recebimentoEntity = dwfFacade.createEntity("Financeiro", (EntityVO)financeiroRecebimentoCheckoutVO);
            // NUFIN is read from the created entity because the key is only assigned on creation.
            financeiroRecebimentoCheckoutVO = (DynamicVO)recebimentoEntity.getValueObject();
            Element recElem = new Element("financeiro");
            XMLUtils.addContentElement(recElem, "NUFIN", financeiroRecebimentoCheckoutVO.asBigDecimal("NUFIN"));
            XMLUtils.addContentElement(recElem, "NUCKC", cabCheckoutVO.asBigDecimal("NUCKC"));
            ctx.getBodyElement().addContent(recElem);
        } catch (Exception e) {
            // Every failure is routed through throwsMGEExceptionRollingBack, including validation
            // errors from reading the request.
            this.throwsMGEExceptionRollingBack(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * The PDV variant ties the title to the note (NUNOTA) instead of a checkout. It returns
     * nothing in the response body.
     */
    public void adicionarRecebimentoPdv(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Request values are read before the transaction starts. The block only does database
            // work.
            final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");
            final BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimalOrZero(params, "VLRDESDOB");
            final BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPTIT");
            final String qtdParcelas = XMLUtils.getAttributeAsString(params, "QTDPARCELAS");
            final String tPagNfce = XMLUtils.getAttributeAsString(params, "TPAGNFCE");
            CACHelper.setupContext(ctx);
            // The note lookup, partner resolution and title creation run in one transaction, so a
            // failure leaves no partial title.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // The note must exist. A missing NUNOTA reads as zero and is looked up as
                    // such.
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
                    // ORIGEM is "F" only when the operation type has ATUALEST "N". Any other
                    // value, including null, gives "E".
                    if("N".equals(topVO.asString("ATUALEST"))) {
                        novoFinanceiroVO.setProperty("ORIGEM", "F");
                    } else {
                        novoFinanceiroVO.setProperty("ORIGEM", "E");
                    }

                    // Cheque handling matches adicionarRecebimento: VLRCHEQUE replaces VLRDESDOB,
                    // and a cheque date, when sent, replaces the due date.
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

}
