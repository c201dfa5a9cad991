package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {

    private static Collection<String> UPDATE_PROPERTIES;

    static {
        // Fields copied from a checkout item into the note item used for pricing.
        UPDATE_PROPERTIES = Arrays.asList("NUTAB", "QTDNEG", "CODLOCALORIG", "CODVOL", "CODPROD", "CONTROLE", "VLRDESC", "VLRTOT", "VLRUNIT", "PERCDESC", "PRECOBASE", "NUPROMOCAO");
    }

    private class DescontoQuantidade {
        private BigDecimal qtdNeg;
        private BigDecimal vlrUnit;
        private BigDecimal precoBase;
        private BigDecimal percDesc;
        private BigDecimal nuPromocao;
    }

    /**
     * Writes the recalculated price fields back to either the note item or the checkout item. An
     * empty collection does nothing.
     */
    private void atualizarDescontoItens(EntityFacade dwfFacade, BigDecimal nuCkc, Collection<DynamicVO> itens) throws Exception {
        if (itens.isEmpty()) {
            return;
        }

        ValueObjectManager manager = ValueObjectManager.getSingleton();
        CACHelper helper = new CACHelper();

        for (DynamicVO vo : itens) {
            // Items already on a note, with NUNOTA and SEQUENCIA both positive, are saved through
            // the note item logic. Other items only update their checkout row.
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

                // Converts to the alternative unit before the row element is built, so the
                // persisted state carries the converted values.
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(oldItemVO);
                Element newItemElem = manager.buildElementFromValueObject(oldItemVO, true, "row", null);
                PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(newItemElem, "ItemNota", oldItemVO);
                helper.incluirAlterarItem(oldItemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(itemNotaState), false);
            } else {
                PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CheckoutItem", new Object[] { vo.asBigDecimal("NUCKC"), vo.asBigDecimal("SEQCKI") });
                DynamicVO oldItemVO = (DynamicVO)entity.getValueObject();

                // A repriced checkout row is marked "L" and its previous message is cleared.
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
     * Returns clones of the items that gained or lost a promotion, carrying the recalculated price
     * fields. The input items are not modified, and items with no promotion before or after are
     * left out.
     */
    private Collection<DynamicVO> calcularDesconto(EntityFacade dwfFacade, CentralItemNota central, DynamicVO cabVO, Collection<DynamicVO> itens, FinalWrapper<Boolean> alterouItemNota) throws Exception {

        Collection<DynamicVO> itensRecalculados = new ArrayList<DynamicVO>();
        Map<String, DescontoQuantidade> descontosPorQuantidade = getDescontoQuantidade(dwfFacade, central, cabVO, itens);

        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        boolean paramPrecoUnidAlt = MGECoreParameter.getParameterAsBoolean("com.preco.unidade.alternativa");
        int paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();

        for (Iterator<DynamicVO> it = itens.iterator(); it.hasNext();) {
            DynamicVO vo = it.next();
            String chave = buildChaveDesconto(vo);
            // Never null, because getDescontoQuantidade builds its keys from these same items with
            // the same buildChaveDesconto.
            DescontoQuantidade dq = descontosPorQuantidade.get(chave);
            boolean temDesconto = BigDecimalUtil.getValueOrZero(dq.nuPromocao).compareTo(BigDecimal.ZERO) > 0;
            boolean temDescontoAnt = vo.asBigDecimalOrZero("NUPROMOCAO").compareTo(BigDecimal.ZERO) > 0;
            // items that lost a previous promotion are recalculated as well
            boolean aplicaDesconto = temDesconto || (temDescontoAnt && !temDesconto);

            if (aplicaDesconto) {
                DynamicVO newVO = vo.buildClone();
                newVO.setAceptTransientProperties(true);

                // Only ever sets the flag to true and never resets it, so the caller's value
                // accumulates over all items.
                if (newVO.containsProperty("NUNOTA") && vo.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0 && newVO.asBigDecimalOrZero("SEQUENCIA").compareTo(BigDecimal.ZERO) > 0) {
                    alterouItemNota.setWrapperReference(true);
                }

                DynamicVO itemNotaVO = buildItemNota(dwfFacade, newVO);
                itemNotaVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
                // VLRCUS starts equal to the unit price, so both can be scaled by the same
                // MULTIPVLR below.
                itemNotaVO.setProperty("VLRUNIT", dq.vlrUnit);
                itemNotaVO.setProperty("VLRCUS", dq.vlrUnit);
                itemNotaVO.setProperty("PRECOBASE", dq.precoBase);
                itemNotaVO.setProperty("NUPROMOCAO", dq.nuPromocao);
                itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
                itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);

                conversor.configurarPeloItemVO(itemNotaVO);
                if (conversor.isVolumeAlternativo()) {
                    DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));

                    // A multiplier of exactly 1 leaves prices as they are. Otherwise prices are
                    // scaled to the alternative unit, for example 2.50 × 12 with 2 decimals gives
                    // 30.00.
                    if (uniAltVO.asDouble("MULTIPVLR") != 1.0D) {
                        // With this parameter on, only VLRCUS is scaled and VLRUNIT is copied from
                        // it, so PRECOBASE stays in the standard unit.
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

                // The first recalculation runs with PERCDESC and VLRDESC at zero, so VLRTOT
                // reflects the undiscounted price. The discount is only applied by the second
                // recalculation below, so keep this order.
                central.recalcularValores("VLRUNIT", null, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

                // When a promotion exists, its percentage wins even if it is zero. Otherwise the
                // item keeps its own PERCDESC.
                if ((BigDecimalUtil.getValueOrZero(dq.percDesc).doubleValue() > 0.0D) || (dq.nuPromocao != null)) {
                    itemNotaVO.setProperty("PERCDESC", dq.percDesc);
                } else {
                    itemNotaVO.setProperty("PERCDESC", newVO.asBigDecimalOrZero("PERCDESC"));
                }

                central.recalcularValores("PERCDESC", null, itemNotaVO, cabVO.asBigDecimal("NUNOTA"));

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
     * Prices each distinct key once through the note item calculation. Each resulting value,
     * promotion and discount is stored under that key.
     */
    private Map<String, DescontoQuantidade> getDescontoQuantidade(EntityFacade dwfFacade, CentralItemNota centralItemNota, DynamicVO cabVO, Collection<DynamicVO> itens) throws Exception {
        BigDecimal qtdTotal = BigDecimal.ZERO;
        Boolean precoPorControle = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
        Boolean precoPorLocal = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
        Map<String, DescontoQuantidade> descontos = new HashMap<String, DescontoQuantidade>();
        Map<String, DynamicVO> itensDesconto = new HashMap<String, DynamicVO>();

        for (Iterator<DynamicVO> it = itens.iterator(); it.hasNext();) {
            DynamicVO vo = it.next();
            qtdTotal = qtdTotal.add(vo.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);

            String chave = buildChaveDesconto(vo);

            if (!itensDesconto.containsKey(chave)) {
                DynamicVO itemCheckoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutItem");
                itemCheckoutVO.setAceptTransientProperties(true);
                itemCheckoutVO.setProperty("CODPROD", vo.getProperty("CODPROD"));

                // Lot and origin location are passed to pricing only when prices depend on them.
                // The key still includes them whenever they are present.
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
            // Every key is priced with the QTDNEG summed over all items in the collection, not
            // only the items sharing that key. The sum is rounded to this product's DECQTD, and
            // the rounded value carries into the next key.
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
     * Builds the key under which items share one quantity pricing. CONTROLE and CODLOCALORIG are
     * appended only when non-null, so an absent value never adds the text "null". Parts are joined
     * with no separator.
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
     * Copies only the fields in UPDATE_PROPERTIES that exist in both value objects. All other
     * fields keep the ItemNota defaults.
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
     * Only when the client listens for the weight event and the product's REGISTRARPESO is set and
     * not "N". In that case the event is queued and the service is cancelled with COM_E00593. A
     * null REGISTRARPESO lets processing continue.
     */
    private void registrarPesoClientEvent(BigDecimal codProd, String codBarra) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();

        if ((ctx != null) && (ctx.clientEventIsRegistered("br.com.meldaria.checkout.obter.peso"))) {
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
     * Builds or updates the checkout header from the note header. If no note VO is given, only the
     * first child of "records" is read, and an empty "records" fails on next().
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

        // Checked in this order, and the first missing field aborts with its own error code.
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

        // A positive NUCKC loads the existing checkout. Zero or an absent value starts a new one
        // owned by the current user.
        if (nuCkc.compareTo(BigDecimal.ZERO) > 0) {
            checkoutEntity = dwfFacade.findEntityByPrimaryKey("CheckoutCabecalho", new Object[] { nuCkc });
            checkoutVO = (DynamicVO)checkoutEntity.getValueObject();
        } else {
            checkoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CheckoutCabecalho");
            checkoutVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            checkoutVO.setProperty("NULAYOUT", nuLayout);
        }

        checkoutVO.setProperty("CODPARC", notaVO.getProperty("CODPARC"));
        checkoutVO.setProperty("CODVEND", notaVO.getProperty("CODVEND"));
        checkoutVO.setProperty("CODEMP", notaVO.getProperty("CODEMP"));
        checkoutVO.setProperty("CODTIPOPER", notaVO.getProperty("CODTIPOPER"));
        checkoutVO.setProperty("CODTIPVENDA", notaVO.getProperty("CODTIPVENDA"));
        checkoutVO.setProperty("CODCENCUS", notaVO.getProperty("CODCENCUS"));
        checkoutVO.setProperty("CODNAT", notaVO.getProperty("CODNAT"));

        Collection<DynamicVO> parceiros = null;

        boolean ehParceiroPadraoNFCe = ehParceiroPadraoNFCe(dwfFacade, notaVO);

        // The buyer document is looked up only for a non-default NFCe partner and when a document
        // was given.
        if (!ehParceiroPadraoNFCe && (notaVO.getProperty("CPFCNPJADQUIRENTE") != null)) {
            FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S' and this.CLIENTE = 'S'", new Object[] { notaVO.getProperty("CPFCNPJADQUIRENTE") });
            // When several active customers share the document, the lowest CODPARC is chosen.
            finder.setOrderBy("this.CODPARC ASC");
            parceiros = dwfFacade.findByDynamicFinderAsVO(finder);
        }

        // A matching customer replaces the partner. Without one, the raw document is kept on the
        // checkout instead.
        if ((parceiros != null) && (!parceiros.isEmpty())) {
            checkoutVO.setProperty("CODPARC", ((DynamicVO) parceiros.iterator().next()).getProperty("CODPARC"));
        } else {
            checkoutVO.setProperty("CPFCNPJADQUIRENTE", notaVO.getProperty("CPFCNPJADQUIRENTE"));
        }

        // An existing checkout is saved only when update is true, though the returned VO carries
        // the changes either way. A new checkout is always created.
        if (checkoutEntity != null) {
            if (update) {
                checkoutEntity.setValueObject((EntityVO)checkoutVO);
            }
        } else {
            dwfFacade.createEntity("CheckoutCabecalho", (EntityVO)checkoutVO);
        }

        return checkoutVO;
    }
}
