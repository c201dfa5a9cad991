package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean behind the PDV checkout. It adds an item to a note from a scanned barcode, and it
 * edits a note item or a checkout item and recalculates its discounts.
 */
public class CheckoutProdutoSPBean implements SessionBean {

    /**
     * Adds one item to the note NUNOTA, or to a new header built from the request when NUNOTA is
     * zero. It answers with the code and sequence of the note's last item.
     */
    public void incluirItemPdv(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        CACHelper cacHelper = new CACHelper();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            CACHelper.setupTxPropertiesPdv(ctx);
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");

            BigDecimal codProdP = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPRODP");
            String codbarra = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "CODBARRA"));
            BigDecimal quantidade = XMLUtils.getAttributeAsBigDecimal(params, "QUANTIDADE");

            boolean validarQtdeNegativaPDV = MGECoreParameter.getParameterAsBoolean("com.validar.qtd.negativa.pdvweb");

            // Negative quantities are refused only when this parameter is on. A zero quantity
            // passes here.
            if (validarQtdeNegativaPDV && quantidade.compareTo(BigDecimal.ZERO) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception("A quantidade negociada do produto não pode ser negativa!"));
            }
            Boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(params, "isFromPDVWeb");
            // The PDV web origin is kept in the session for the item inclusion that follows.
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", isFromPDVWeb);

            if (codbarra == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00589", new Exception("Informe o código de barras."));
            }
            boolean usaFormatacaoCodBarras = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
            // Barcodes starting with '2' may carry the product barcode and the quantity
            if (usaFormatacaoCodBarras && '2' == codbarra.charAt(0)) {
                // The barcode is parsed against the note's negotiation date when the note exists,
                // or against the current time otherwise.
                Timestamp dtNeg;
                dtNeg = TimeUtils.getNow();
                if (nunota.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                    dtNeg = cabVO.asTimestamp("DTNEG");
                }
                try {
                    LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfFacade);
                    Map<String, Object> result =   processador.parseCodigoBarras(codbarra, dtNeg);
                    // The parsed barcode and quantity override the request only when present, and
                    // the quantity only when positive. Otherwise the scanned barcode and the
                    // request QUANTIDADE stand.
                    if (StringUtils.getEmptyAsNull((String) result.get("CODBARRAS")) != null) {
                        codbarra = (String) result.get("CODBARRAS");
                    }
                    if (BigDecimalUtil.getValueOrZero((BigDecimal) result.get("QTD")).compareTo(BigDecimal.ZERO) > 0) {
                        quantidade = (BigDecimal) result.get("QTD");
                    }
                } catch (Exception malformedBarcode) {
                    MGEModelException.throwMe(malformedBarcode);
                }
            }

            DynamicVO notaVO = null;
            if (nunota.intValue() > 0) {
                notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
            } else {
                notaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            }
            // Only a zero NUNOTA fills the default header from the first "records" child. An
            // existing note keeps its stored values.
            if (BigDecimal.ZERO.compareTo(nunota) == 0) {
                Element recordsElem = XMLUtils.getRequiredChild(params, "records");
                Element notaElem = (Element) recordsElem.getChildren().iterator().next();

                ValueObjectManager manager = ValueObjectManager.getSingleton();
                EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
                manager.updateValueObject(notaVO, notaElem, dao, true);
            }

            Map infoProduto = getInfoProduto(codProdP, codbarra, notaVO, dwfFacade);
            Element itens = new Element("itens");
            Element item = new Element("item");

            // For a grid product the quantity becomes the default grid's quantity for the request
            // CONTROLE. This replaces both the request quantity and any quantity read from the
            // barcode, and falls back to 1 when that lookup gives zero or nothing.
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

            // Scale counts written decimals, not fractional value: 1.5 and 2.0 both have scale 1,
            // so either is rejected for a product whose DECQTD is 0.
            int scale = quantidade.scale();

            if (produtoVO.asInt("DECQTD") == 0 && scale >= 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "", new Exception("Produto com a quebra decimal igual a 0. Verifique a aba de medidas e estoque !"));
            }

            XMLUtils.addContentElement(item, "CODPROD", infoProduto.get("CODPROD"));
            XMLUtils.addContentElement(item, "CODVOL", infoProduto.get("CODVOL"));
            XMLUtils.addContentElement(item, "NUNOTA", nunota);
            XMLUtils.addContentElement(item, "SEQUENCIA", "");
            XMLUtils.addContentElement(item, "QTDNEG", quantidade);
            XMLUtils.addContentElement(item, "CODBARRAPDV", codbarra);

            // A CONTROLE sent in the request takes precedence over the one found for the product.
            if (XMLUtils.getAttributeAsString(params, "CONTROLE") != null) {
                XMLUtils.addContentElement(item, "CONTROLE", XMLUtils.getAttributeAsString(params, "CONTROLE"));
            } else {
                XMLUtils.addContentElement(item, "CONTROLE", infoProduto.get("CONTROLE"));
            }
            itens.addContent(item);
            XMLUtils.elementToString(itens);

            // The flag is placed in the session before the item is included so that it is present
            // during the inclusion.
            JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", Boolean.valueOf(true));
            cacHelper.incluirAlterarItem(nunota, ctx, itens, true);
            // The item is sent without a sequence, so the added line is read back as the highest
            // SEQUENCIA of the note. The same NUNOTA fills both placeholders.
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

    private Map getInfoProduto(BigDecimal codProdP, String codbarra, DynamicVO notaVO, EntityFacade dwf) throws Exception {
        Map infoProduto;
        // The literal barcode "NaN" means no barcode was read, so the product is looked up by
        // CODPRODP instead.
        if (codbarra.equals("NaN")) {
            infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(codProdP);
            infoProduto.put("CODPROD", codProdP);
        } else {
            infoProduto = CamposCalculadosItemNota.buscaInfoProdutoPelaReferencia(codbarra, true, false, notaVO.asBigDecimal("CODEMP"));
        }
        // If the product found is inactive, the first active product whose REFERENCIA equals the
        // barcode replaces it. When none exists, the inactive product's info is returned
        // unchanged.
        if (infoProduto.get("ATIVO").equals("N")) {
            FinderWrapper finderProduto = new FinderWrapper("Produto", "this.REFERENCIA = ? AND this.ATIVO = 'S'", new Object[]{codbarra});
            Collection<DynamicVO> produtos = dwf.findByDynamicFinderAsVO(finderProduto);
            if (!produtos.isEmpty() && produtos.iterator().next() != null) {
                infoProduto = CamposCalculadosItemNota.buscaReferenciaDoProduto(((DynamicVO)produtos.iterator().next()).asBigDecimal("CODPROD"));
                infoProduto.put("CODPROD", ((DynamicVO) produtos.iterator().next()).asBigDecimal("CODPROD"));
            }
        }
        return infoProduto;
    }

    /**
     * Edits a single item from the first record of the request. The item is saved in two passes: a
     * preparatory pass and then a committed one.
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

            final BigDecimal seqCki = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQCKI"));
            final BigDecimal seqIte = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "SEQUENCIA"));

            final Collection<DynamicVO> itensAtualizar = new ArrayList<DynamicVO>();
            final Collection<DynamicVO> itensAtualizarDesconto = new ArrayList<DynamicVO>();
            // A mutable holder is used because the anonymous blocks can only read final locals.
            final FinalWrapper<Boolean> alterouItemNota = new FinalWrapper();
            alterouItemNota.setWrapperReference(Boolean.valueOf( false));

            // This block only prepares changes: it merges the request into the item, converts
            // units, writes the items and computes discounts. The lists it fills are written again
            // under the real transaction below.
            hnd.execWithFakeTX(new JapeSession.TXBlock() {
                public void doWithTx()
                        throws Exception {
                    DynamicVO cabVO = CheckoutProdutoSPBean.this.criarCarregarCabecalhoVO(dwfFacade, nuNota, nuCkc);
                    ValueObjectManager manager = ValueObjectManager.getSingleton();

                    // A positive SEQUENCIA edits the note item keyed by NUNOTA and SEQUENCIA.
                    // Otherwise the checkout item keyed by NUCKC and SEQCKI is edited.
                    if (seqIte.compareTo(BigDecimal.ZERO) > 0) {
                        EntityDAO dao = dwfFacade.getDAOInstance("ItemNota");
                        DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, seqIte});
                        manager.updateValueObject(itemVO, itemElem, dao, true);

                        // Missing CONTROLE and CODLOCALORIG are defaulted to a blank and zero
                        // before the item is queued. The quantity is checked after the request
                        // values are merged, so a zero or negative QTDNEG from the client is
                        // rejected.
                        if (itemVO.getProperty("CONTROLE") == null) {
                            itemVO.setProperty("CONTROLE", " ");
                        }
                        if (itemVO.getProperty("CODLOCALORIG") == null) {
                            itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
                        }
                        if (itemVO.asDouble("QTDNEG") <= 0.0D) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00591", new Exception("Informe uma quantidade maior que zero."));
                        }
                        // Only edits to a note item set refreshCab to true in the response.
                        alterouItemNota.setWrapperReference(Boolean.valueOf( true));
                        itensAtualizar.add(itemVO);
                    } else {
                        EntityDAO dao = dwfFacade.getDAOInstance("CheckoutItem");
                        DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CheckoutItem", new Object[]{nuCkc, seqCki});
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

                    // The conversion changes the queued VOs in place and runs only in the first
                    // block, so the second block writes quantities and prices already converted,
                    // never converting them twice.
                    ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
                    for (DynamicVO itemVO : itensAtualizar) {
                        conversor.configurarPeloItemVO(itemVO);
                        if (conversor.isVolumeAlternativo()) {
                            conversor.converteCamposVo(itemVO, new String[]{"QTDNEG"}, new String[]{"VLRUNIT"}, true);
                        }
                    }

                    CheckoutProdutoSPBean.this.incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
                    if (CheckoutProdutoSPBean.this.isRecalcPrecoDesconto(cabVO)) {
                        CentralItemNota central = new CentralItemNota();
                        central.inicializaNota(cabVO);

                        BigDecimal codProd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPROD"));
                        Collection<DynamicVO> itens = CheckoutHelper.getItensCheckout(nuCkc, nuNota, codProd);

                        // Discounts are recalculated only when the header allows it and checkout
                        // items exist for the product. CODPROD missing from the record is treated
                        // as zero.
                        if (!itens.isEmpty()) {
                            itensAtualizarDesconto.addAll(CheckoutProdutoSPBean.this.calcularDesconto(dwfFacade, central, cabVO, itens, alterouItemNota));
                        }
                    }
                }
            });


            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx()
                        throws Exception {
                    JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", Boolean.valueOf(true));

                    CheckoutProdutoSPBean.this.incluirAlterarItens(dwfFacade, ctx, itensAtualizar);
                    CheckoutProdutoSPBean.this.atualizarDescontoItens(dwfFacade, nuCkc, itensAtualizarDesconto);

                    Element prodElem = new Element("row");
                    XMLUtils.addAttributeElement(prodElem, "refreshCab", alterouItemNota.getWrapperReference());

                    if (seqIte.compareTo(BigDecimal.ZERO) > 0) {
                        // When a note item was edited, the response carries the note number and
                        // item sequence under the NUCKC and SEQCKI names.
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
}
