package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.utils.SatUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.comercial.nfe.GeradorXmlCFe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {

    /**
     * Cancels the note given by NUNOTA through the SAT linked to the current user, then records
     * the equipment's answer on the note and returns it to the client.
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

            // When NUNOTA is absent or zero, the key stays empty and the cancellation XML is built
            // with an empty key and a zero note number.
            if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
                DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                DynamicVO arquivoNfeVO = cabVO.asDymamicVO("ArquivoNFe");
                if (arquivoNfeVO.asString("CHAVENFE").isEmpty() && arquivoNfeVO.asString("CHAVENFE") == null) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00870", new IllegalArgumentException("O usuário não possui um SAT vinculado"));
                }
                chaveNfe = "CFe" + arquivoNfeVO.asString("CHAVENFE");
            }

            DynamicVO usuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
            String modeloSat = "";
            // A user without CODSAT is refused before any cancellation message is built or sent.
            if (usuVO.asBigDecimalOrZero("CODSAT").compareTo(BigDecimal.ZERO) == 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Não foi idenficidado SAT vinculado!"));
            } else {
                DynamicVO satVO = usuVO.asDymamicVO("CadastroSat");
                String codAtivacao = satVO.asString("CODATIVACAO");
                modeloSat = satVO.asString("MODELO");
                GeradorXmlCFe geradorXmlParaCancelamentoUltimaNota = new GeradorXmlCFe(dwfFacade, satVO);
                Element xmlDadosCancelamento = geradorXmlParaCancelamentoUltimaNota.gerarXmlDeCancelamentoCfe(chaveNfe, nuNota);
                dadosMensagem.addProperty("codAtivacao", codAtivacao);
                dadosMensagem.addProperty("chave", chaveNfe);
                dadosMensagem.addProperty("dadosCancelamento", XMLUtils.elementToString(xmlDadosCancelamento));

                JsonObject retornoSat = SatUtils.requestEquipFiscalByHttpWebconnection("cancelamento", dadosMensagem, modeloSat);
                // The equipment request has already been sent outside this transaction, so rolling
                // back the writes below does not undo it.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        String retornoRespostaSat = "";
                        String statusCfe = "";
                        // A status of 0 counts as a rejection: only the error message goes to
                        // RETORNOSAT and STATUSCFE is left as it was. Any other status marks the
                        // note cancelled.
                        if (retornoSat.get("status").getAsInt() == 0) {
                            statusCfe = retornoSat.get("status").getAsString();
                            retornoRespostaSat = retornoSat.get("errorMessage").getAsString();
                            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            cabVO.setProperty("RETORNOSAT", retornoRespostaSat);
                            dwfFacade.saveEntity("CabecalhoNota", (EntityVO) cabVO);
                        } else {
                            statusCfe = retornoSat.get("status").getAsString();
                            retornoRespostaSat = retornoSat.get("retorno").getAsString();
                            // "retorno" arrives Base64-encoded. The decoded text is stored as
                            // XMLCANC, but the response attribute below still carries the encoded
                            // form. Decoding uses the platform default charset.
                            String decodedXmlResposta = new String(Base64Impl.decode(retornoRespostaSat));
                            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            cabVO.setProperty("RETORNOSAT", "Cancelado com sucesso!");
                            cabVO.setProperty("STATUSCFE", "C");
                            dwfFacade.saveEntity("CabecalhoNota", (EntityVO) cabVO);
                            DynamicVO nfeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nuNota);
                            nfeVO.setProperty("XMLCANC", decodedXmlResposta.toCharArray());
                            dwfFacade.saveEntity("ArquivoNFe", (EntityVO) nfeVO);
                        }
                        // Both branches report through the same element, so the client always
                        // receives status and resposta.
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
     * Adds one scanned item to a checkout and creates the checkout and header when needed. The
     * first block builds the item and its discounts, the second writes them in a real transaction,
     * and the newest item row is returned.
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


            // Only the quantity as typed is checked here. A barcode or weight can replace it
            // below.
            boolean validarQtdeNegativaPDV = MGECoreParameter.getParameterAsBoolean("com.validar.qtd.negativa.pdvweb");
            if (validarQtdeNegativaPDV && quantidade.compareTo(BigDecimal.ZERO) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception("A quantidade negociada do produto não pode ser negativa!"));
            }

            if (codBarras == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00589", new Exception("Informe o cdigo de barras."));
            }

            boolean usaFormatacaoCodBarras = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
            // codBarras is non-null here because of the check above.
            if (usaFormatacaoCodBarras && '2' == codBarras.charAt(0)) {
                // Barcode parsing is dated by the note's DTNEG when a note exists, otherwise by
                // the current time.
                Timestamp dtNeg = TimeUtils.getNow();
                if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                    dtNeg = cabVO.asTimestamp("DTNEG");
                }

                try {
                    LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfFacade);
                    Map<String, Object> result = processador.parseCodigoBarras(codBarras, dtNeg);
                    // Parsed values replace the typed ones only when present: a non-empty
                    // CODBARRAS, and a QTD above zero.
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

            // An existing header is loaded only when both NUCKC and NUNOTA are positive. Otherwise
            // a default header is filled from the request below.
            final DynamicVO notaVO = nuCkc.intValue() > 0 && nuNota.intValue() > 0 ? (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota}) : (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

            // For a new checkout or note, "records" is required and its first child supplies the
            // header fields. An empty "records" fails here.
            if (BigDecimal.ZERO.compareTo(nuCkc) == 0 || BigDecimal.ZERO.compareTo(nuNota) == 0) {
                Element recordsElem = XMLUtils.getRequiredChild(params, "records");
                Element notaElem = (Element) recordsElem.getChildren().iterator().next();
                ValueObjectManager manager = ValueObjectManager.getSingleton();
                EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
                manager.updateValueObject(notaVO, notaElem, dao, true);
            }


            // The lookup uses the barcode after any reformatting, scoped to the header's CODEMP.
            Map infoProduto = CamposCalculadosItemNota.buscaInfoProdutoPelaReferencia(codBarras, true, false, notaVO.asBigDecimal("CODEMP"));


            if (infoProduto.containsKey("ATIVO") && !"S".equals(infoProduto.get("ATIVO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00738", new Exception("O produto " + (BigDecimal) infoProduto.get("CODPROD") + " não está ativo."));
            }

            // A missing peso registers a weight event for the client. A positive peso replaces the
            // quantity. Zero or a negative peso leaves it unchanged.
            if (peso == null) {
                registrarPesoClientEvent((BigDecimal) infoProduto.get("CODPROD"), codBarras);
            } else if (peso.compareTo(BigDecimal.ZERO) > 0) {
                quantidade = peso;
            }

            final BigDecimal qtdNeg = quantidade;
            final String codigoBarras = codBarras;

            // The flag is passed into calcularDesconto and returned to the client as refreshCab.
            final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper();
            alterouItemNota.setWrapperReference(false);

            final Collection<DynamicVO> itensAtualizar = new ArrayList();
            final Collection<DynamicVO> itensAtualizarDesconto = new ArrayList();

            final boolean usaLocalPdrao = MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.local.padrao.pdv.web");

            hnd.execWithFakeTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {

                    DynamicVO checkoutVO = CheckoutProdutoSPBean.this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);
                    final DynamicVO cabVO = CheckoutProdutoSPBean.this.criarCarregarCabecalhoVO(dwfFacade, nuNota, checkoutVO.asBigDecimal("NUCKC"));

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

                    final CentralItemNota central = new CentralItemNota();
                    central.inicializaNota(cabVO);

                    CheckoutProdutoSPBean.this.inicializarProduto(dwfFacade, cabVO, itemCheckoutVO);

                    // When the barcode's unit differs from the one set by inicializarProduto,
                    // values are recalculated for that unit before the quantity is applied.
                    if (codVol != null && !codVol.equals(itemCheckoutVO.asString("CODVOL"))) {
                        itemCheckoutVO.setProperty("CODVOL", infoProduto.get("CODVOL"));
                        CheckoutProdutoSPBean.this.calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, "CODVOL");
                    }

                    itemCheckoutVO.setProperty("QTDNEG", qtdNeg);
                    itemCheckoutVO.setProperty("CALCULAVALORESCENTRAL", "S");
                    itemCheckoutVO.setProperty("IGNOREDESCPROMOQTD", "S");
                    CheckoutProdutoSPBean.this.calcularValoresItemCheckout(dwfFacade, central, cabVO, itemCheckoutVO, "QTDNEG");

                    if (codVend.compareTo(BigDecimal.ZERO) > 0) {
                        itemCheckoutVO.setProperty("CODVEND", codVend);
                    }

                    // The conversion runs before the TIPLANCNOTA check, so that check sees the
                    // quantity in the standard unit.
                    UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemCheckoutVO);

                    // For TIPLANCNOTA other than Q, A or V the quantity must equal 1. compareTo
                    // also accepts forms such as 1.000.
                    if (infoProduto.containsKey("TIPLANCNOTA") && !Arrays.asList("Q", "A", "V").contains(infoProduto.get("TIPLANCNOTA"))) {
                        BigDecimal qtdNegociada = itemCheckoutVO.asBigDecimal("QTDNEG");
                        if (qtdNegociada.compareTo(BigDecimal.ONE) != 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00590", new Exception("O campo 'Digitado na nota' do produto " + (BigDecimal) infoProduto.get("CODPROD") + " não permite informar quantidade diferente de 1."));
                        }
                    }

                    PersistentLocalEntity itemEntity = dwfFacade.createEntity("CheckoutItem", (EntityVO) itemCheckoutVO);

                    // The value object is read back from the entity, so the collected item carries
                    // the values held after creation.
                    itemCheckoutVO = (DynamicVO) itemEntity.getValueObject();

                    itensAtualizar.add(itemCheckoutVO);


                    Collection<DynamicVO> itens = new ArrayList();
                    // Discounts are recalculated over every item of the same product in the
                    // checkout, including the one just created.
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

                        // The checkout is resolved again inside the real transaction to obtain its
                        // NUCKC for the query below.
                        DynamicVO checkoutVO = CheckoutProdutoSPBean.this.criarAtualizarCheckout(dwfFacade, params, notaVO, false);

                        CheckoutProdutoSPBean.this.incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
                        CheckoutProdutoSPBean.this.atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);

                        queItem = new NativeSql(jdbc);
                        // The item with the highest SEQCKI is taken to be the one just added. Only
                        // that row is fetched.
                        queItem.setMaxRows(1);
                        queItem.appendSql("SELECT NUCKC,SEQCKI FROM TGFCKI WHERE NUCKC = ? ORDER BY SEQCKI DESC");
                        queItem.addParameter(checkoutVO.asBigDecimal("NUCKC"));

                        Collection<DynamicVO> vos = queItem.asVOCollection("CheckoutItem", "NUCKC,SEQCKI");

                        // next() throws when the checkout has no items.
                        DynamicVO itemCheckoutVO = (DynamicVO) vos.iterator().next();

                        Element prodElem = ValueObjectManager.getSingleton().buildElementFromValueObject(itemCheckoutVO, true, "row", "NUCKC,SEQCKI");
                        XMLUtils.addAttributeElement(prodElem, "refreshCab", alterouItemNota.getWrapperReference());


                        ctx.getBodyElement().addContent(prodElem);

                    } finally {
                        // The query is released before the session is closed, on success and on
                        // failure.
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

}
