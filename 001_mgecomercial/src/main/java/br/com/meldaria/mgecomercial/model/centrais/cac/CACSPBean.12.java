package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean {

    /**
     * Cancels the service with COM_E00688 when the note has InstanciaItemNota rows, after sending
     * the client event. A request with ALERTAITEMTEMOPAPRESENTADO set skips the check entirely.
     */
    private void verificaSeTemOPCriadaParaItemNotaEvent(BigDecimal nuNota, ServiceContext serviceCtx) throws Exception {
        boolean alertaItemComOPCriadaApresentado = XMLUtils.getContentChildAsBoolean(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "ALERTAITEMTEMOPAPRESENTADO");
        if (!alertaItemComOPCriadaApresentado) {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> instanciaItemNotaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("InstanciaItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
            if (!instanciaItemNotaVO.isEmpty()) {
                Element itemComOPCriada = new Element("itemComOPCriada");
                itemComOPCriada.addContent(Boolean.TRUE.toString());
                serviceCtx.addClientEvent("br.com.meldaria.mgecom.verifica.existe.op.criada.para.item.nota", itemComOPCriada);
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00688", new ServiceCanceledException());
            }
        }
    }

    /**
     * Concludes a checkout in stages on one session: inclusion of the note and its financial
     * records, evaluation of the checkout summary, then confirmation and compensation for TIPREC
     * "T" or "G".
     */
    public void concluirCheckout(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            // Registered in the session before any transaction; the same object is checked with
            // temErro after the inclusion.
            final CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
            JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

            final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
            final BigDecimal troco = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "TROCO");
            final String tipRec = XMLUtils.getAttributeAsString(notaElem, "TIPREC");
            String atualizaPrecoItemPedCompra = XMLUtils.getAttributeAsString(notaElem, "atualizaPrecoItemPedCompra");
            boolean compensar = XMLUtils.getAttributeAsBoolean(notaElem, "compensar");

            // The same choice is stored twice, with opposite meaning and different types. The
            // Boolean is true when compensation is off; the String "true"/"false" is true when it
            // is on.
            JapeSession.putProperty("ignorar.compensacao.financeira", !compensar);
            JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(compensar));
            JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));

            // For TIPREC "T" the session is marked as already having financial records; they are
            // carried over from the checkout in the first transaction.
            if ("T".equals(tipRec)) {
                JapeSession.putProperty("financeiros.ja.foram.criados", true);
            }

            // The checkout items are appended to the request's nota element before the
            // transactions, so incluirNotaInterno, which receives the same request, sees them.
            notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        // Runs only for TIPREC "T" with change above zero and a checkout number
                        // present. NUCKC defaults to zero when the attribute is missing, which
                        // skips this step.
                        if ("T".equals(tipRec) && (troco.compareTo(BigDecimal.ZERO) > 0) && (nuCkc.compareTo(BigDecimal.ZERO) != 0)) {
                            alterarValorFinanceiro(nuCkc, troco);
                        }

                        incluirNotaInterno(serviceCtx);

                        if ("T".equals(tipRec)) {
                            // NUNOTA is read only after the inclusion step, not together with the
                            // other attributes above.
                            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
                            // Old financial records are deleted before the checkout's records are
                            // carried over, in the same transaction as the note inclusion.
                            CACHelper.excluirFinanceirosAntigos(nuNota);
                            transporFinanceirosParaRecebimentoTipoTitulo(nuNota, nuCkc);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
            });

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
                        // This complements the first transaction, which handled a positive TROCO
                        // with a nonzero NUCKC. Here only a NUCKC of zero is handled, whatever the
                        // sign of TROCO. With NUCKC 0 and TROCO 5, only this call runs.
                        if (("T".equals(tipRec)) && (nuCkc.compareTo(BigDecimal.ZERO) == 0)) {
                            alterarValorFinanceiroTroco(nuNota, troco);
                        }

                        // On error, only the first item whose STATUS is not "L" is returned as a
                        // row, and the block ends there. In that case checkoutConcluido is never
                        // written, so emission is skipped. If every item is "L", the body gets
                        // neither a row nor checkoutConcluido.
                        if (resumo.temErro()) {
                            Collection<DynamicVO> itens = resumo.atualizar();
                            for (DynamicVO vo : itens) {
                                if ("L".equals(vo.asString("STATUS"))) {
                                    continue;
                                }
                                Element prodElem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", "NUCKC,SEQCKI");
                                serviceCtx.getBodyElement().addContent(prodElem);
                                return;
                            }
                        } else {
                            resumo.remover();
                            XMLUtils.addContentElement(serviceCtx.getBodyElement(), "checkoutConcluido", "S");
                        }

                    } catch (Exception ex) {
                        MGEModelException.throwMe(ex);
                    }
                }

            });
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
            try {
                // Only TIPREC "T" or "G" has an emission step. A null TIPREC takes the "N" branch.
                if (!"T".equals(tipRec) && !"G".equals(tipRec)) {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "N");
                } else {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "S");
                    if ((serviceCtx.getBodyElement().getChild("checkoutConcluido") != null) && ("S".equals(serviceCtx.getBodyElement().getChild("checkoutConcluido").getValue()))) {
                        CACHelper cacHelper = new CACHelper();
                        CACHelper.setupTxProperties(notaElem.getChild("txProperties"));
                        JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota")));
                        boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
                        cacHelper.setPedidoWeb(ehPedidoWeb);
                        // Confirmation runs outside any execWithTX block; only the compensation
                        // below gets a transaction of its own.
                        final BarramentoRegra barramentoRegra = cacHelper.processarConfirmacao(nuNota, XMLUtils.getAttributeAsBoolean(notaElem, atualizaPrecoItemPedCompra));

                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                try {
                                    EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
                                    DynamicVO notaVO = (DynamicVO) dwFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                    // Compensation applies only if the note reached STATUSNOTA "L"
                                    // after confirmation.
                                    if ("L".equals(notaVO.asString("STATUSNOTA"))) {
                                        CompensacaoDevolucaoHelper compensacaoDevolucaoHelper = new CompensacaoDevolucaoHelper();
                                        compensacaoDevolucaoHelper.compensarCreditoDebito(notaVO, barramentoRegra.getDadosBarramento());
                                    }
                                } catch (Exception ex) {
                                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgCompesacao", ex.getMessage());
                                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                                }
                            }
                        });

                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "S");
                    } else {
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "nuNota", nuNota);
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                e.printStackTrace();
                // When the exception has no message, a localized text is looked up inside an open
                // JDBC session. NullPointerException gets msgErroInterno and anything else gets
                // msgSemMessagErro; a failed lookup falls back to a fixed text.
                if (StringUtils.isEmpty(msg)) {
                    JdbcWrapper jdbc = null;
                    try {

                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();

                        if (e instanceof NullPointerException) {
                            msg = I18nServerSideBundle.getString("msgErroInterno", CACSPBean.class);
                        } else {
                            msg = I18nServerSideBundle.getString("msgSemMessagErro", CACSPBean.class);
                        }

                    } catch (Exception error) {
                        msg = "Sem mensagem de erro";
                        error.printStackTrace();
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgRetorno", msg);
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "nuNota", nuNota);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Like concluirCheckout, but no note is included. validaRecebimento runs before confirmation,
     * settlement by title type runs after compensation, and an operation type with CODMODDOC 59
     * triggers an extra send.
     */
    public void finalizarPdv(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            final CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
            JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

            final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
            final BigDecimal troco = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "TROCO");
            final String tipRec = XMLUtils.getAttributeAsString(notaElem, "TIPREC");
            String atualizaPrecoItemPedCompra = XMLUtils.getAttributeAsString(notaElem, "atualizaPrecoItemPedCompra");
            // Read before any transaction, so unlike concluirCheckout the note must already be
            // identified in the request.
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
            boolean compensar = XMLUtils.getAttributeAsBoolean(notaElem, "compensar");

            JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
            JapeSession.putProperty("ignorar.compensacao.financeira", !compensar);
            JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(compensar));
            JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));

            if ("T".equals(tipRec)) {
                JapeSession.putProperty("financeiros.ja.foram.criados", true);
            }

            notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // Here the change is applied for every TIPREC "T", whatever NUCKC holds.
                    if ("T".equals(tipRec)) {
                        alterarValorFinanceiroTroco(nuNota, troco);
                    }
                    if (resumo.temErro()) {
                        Collection<DynamicVO> itens = resumo.atualizar();
                        for (DynamicVO vo : itens) {
                            if ("L".equals(vo.asString("STATUS"))) {
                                continue;
                            }

                            Element prodElem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", "NUCKC,SEQCKI");
                            serviceCtx.getBodyElement().addContent(prodElem);
                            return;
                        }
                    } else {
                        resumo.remover();
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "checkoutConcluido", "S");
                    }
                }
            });

            try {
                if (!"T".equals(tipRec) && !"G".equals(tipRec)) {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "N");
                } else {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "S");
                    if ((serviceCtx.getBodyElement().getChild("checkoutConcluido") != null) && ("S".equals(serviceCtx.getBodyElement().getChild("checkoutConcluido").getValue()))) {
                        CACHelper cacHelper = new CACHelper();
                        CACHelper.setupTxProperties(notaElem.getChild("txProperties"));
                        JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota")));
                        boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
                        cacHelper.setPedidoWeb(ehPedidoWeb);
                        // If this throws, confirmation does not run and the error ends up in
                        // msgRetorno.
                        cacHelper.validaRecebimento(nuNota, serviceCtx);
                        final BarramentoRegra barramentoRegra = cacHelper.processarConfirmacao(nuNota, XMLUtils.getAttributeAsBoolean(notaElem, atualizaPrecoItemPedCompra));

                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                try {
                                    EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
                                    DynamicVO notaVO = (DynamicVO) dwFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                    if ("L".equals(notaVO.asString("STATUSNOTA"))) {
                                        CompensacaoDevolucaoHelper compensacaoDevolucaoHelper = new CompensacaoDevolucaoHelper();
                                        compensacaoDevolucaoHelper.compensarCreditoDebito(notaVO, barramentoRegra.getDadosBarramento());
                                    }
                                } catch (Exception ex) {
                                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgCompesacao", ex.getMessage());
                                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                                }
                            }
                        });

                        // Runs after the compensation transaction, and only on the path where
                        // confirmation was reached.
                        processarBaixaPorTipoTituloAposConfirmacao(nuNota);

                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "S");
                    } else {
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                    }
                }

                // Unlike concluirCheckout, nuNota is returned on every path that reaches here,
                // including when there is no emission.
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "nuNota", nuNota);

                final EntityFacade dwFsat = EntityFacadeFactory.getDWFFacade();

                final DynamicVO notaVO = (DynamicVO) dwFsat.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

                // A missing CODMODDOC counts as zero, so only operation types with 59 take this
                // path. STATUSCFE is saved as "N" in its own transaction before the data is sent.
                if (topVO.asBigDecimalOrZero("CODMODDOC").intValue() == 59) {

                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            notaVO.setProperty("STATUSCFE", "N");
                            dwFsat.saveEntity("CabecalhoNota", (EntityVO) notaVO);
                        }
                    });

                    requisitarEnviarDadosVenda(nuNota, dwFsat);
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                e.printStackTrace();
                if (StringUtils.isEmpty(msg)) {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();

                        if (e instanceof NullPointerException) {
                            msg = I18nServerSideBundle.getString("msgErroInterno", CACSPBean.class);
                        } else {
                            msg = I18nServerSideBundle.getString("msgSemMessagErro", CACSPBean.class);
                        }

                    } catch (Exception error) {
                        msg = "Sem mensagem de erro";
                        error.printStackTrace();
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgRetorno", msg);
                // Emission may already have written emissaoConcluida as "S" before a later step
                // failed, so the existing element is overwritten with "N" instead of adding a
                // second one.
                Element emissaoConcluida = XMLUtils.getChild(serviceCtx.getBodyElement(), "emissaoConcluida");
                if (emissaoConcluida != null) {
                    XMLUtils.getChild(serviceCtx.getBodyElement(), "emissaoConcluida").setText("N");
                } else {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
