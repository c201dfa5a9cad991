/*
 * Serves an offline ordering client: it reads XML request parameters, hands them to
 * PedidoOfflineHelper, and writes the result back as JSON through PedidoOfflineUtils.toJsonObject.
 * The read services return one configuration, or paged lists of discounts, partners, products and
 * negotiation types, or a row count for an entity. Each read service takes a page number and size.
 * The batch service saves one or more orders, each inside its own execWithTX block. It reports the
 * successes and failures per position instead of aborting at the first bad order. Every failure
 * escaping a service goes through MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgecomercial.model.pedidooffline.PedidoOfflineHelper;
import br.com.meldaria.mgecomercial.model.pedidooffline.PedidoOfflineUtils;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ConfigDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.DescontosDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ParceiroDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.ProdutoDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.dto.TipoNegociacaoDto;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.Page;
import br.com.meldaria.mgecomercial.model.pedidooffline.model.PedidoOfflineResult;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Session Bean implementation class PedidoOfflineSPBean
 */
public class PedidoOfflineSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    public PedidoOfflineSPBean() {
        super();
    }

    /**
     * codConfig is optional. The helper's result, possibly null, is serialized as is.
     */
    public void getConfig(ServiceContext ctx) throws MGEModelException {
        try {
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codConfig = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codConfig");
            ConfigDto config = PedidoOfflineHelper.getConfig(codConfig);

            if (config != null) {
                // The three stored filters are converted to criteria expressions before being
                // sent. This conversion only happens when a configuration was found.
                config.setProdutoExp(PedidoOfflineUtils.getCriteriaExpressionFromFilter(config.getProdutoExp()));
                config.setParceiroExp(PedidoOfflineUtils.getCriteriaExpressionFromFilter(config.getParceiroExp()));
                config.setTipoNegociacaoExp(PedidoOfflineUtils.getCriteriaExpressionFromFilter(config.getTipoNegociacaoExp()));
            }

            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(config));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    public void getDescontosPromocionais(ServiceContext ctx) throws MGEModelException {
        try {
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            // number and size are required. intValue drops any fraction, so a size of 50.9 asks
            // for pages of 50 rows.
            BigDecimal number = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "number");
            BigDecimal size = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "size");

            Page<DescontosDto> page = PedidoOfflineHelper.getDescontosPromocionais(number.intValue(), size.intValue());

            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(page));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    @SuppressWarnings("deprecation")
    public void getParceiros(ServiceContext ctx) throws MGEModelException {
        try {
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal number = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "number");
            BigDecimal size = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "size");
            // codConfig and dtAlter are optional attributes and are passed through as null when
            // absent.
            BigDecimal codConfig = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codConfig");
            Timestamp dtAlter = XMLUtils.getAttributeAsTimestamp(paramsElement, "dtAlter");

            Page<ParceiroDto> page = PedidoOfflineHelper.getParceiros(number.intValue(), size.intValue(), codConfig, dtAlter);

            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(page));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    @SuppressWarnings("deprecation")
    public void getProdutos(ServiceContext ctx) throws MGEModelException {
        try {
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal number = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "number");
            BigDecimal size = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "size");
            BigDecimal codConfig = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codConfig");
            // A codProd attribute of "10,20" becomes the list [10, 20], restricting the page to
            // those products.
            List<BigDecimal> codsProd = getAttributeCodsProd(paramsElement);

            Page<ProdutoDto> page = PedidoOfflineHelper.getProdutos(number.intValue(), size.intValue(), codConfig, codsProd);

            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(page));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    @SuppressWarnings("deprecation")
    public void getTiposNegociacao(ServiceContext ctx) throws MGEModelException {
        try {
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal number = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "number");
            BigDecimal size = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "size");
            BigDecimal codConfig = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codConfig");

            Page<TipoNegociacaoDto> page = PedidoOfflineHelper.getTiposNegociacao(number.intValue(), size.intValue(), codConfig);

            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(page));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    @SuppressWarnings({"deprecation"})
    public void getTotalLinhasEntidade(ServiceContext ctx) throws MGEModelException {
        try {
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String entityName = XMLUtils.getRequiredAttributeAsString(paramsElement, "entityName");
            // entityName is required, while the criteria expression may be absent and is passed
            // through as null.
            String criteriaExpression = XMLUtils.getAttributeAsString(paramsElement, "criteriaExpression");

            long total = PedidoOfflineHelper.getTotalLinhasEntidade(entityName, criteriaExpression);

            // The response is a single-key object, for example {"total": 42}.
            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(Collections.singletonMap("total", total)));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * A failing order is caught inside the loop, so the remaining orders still run. The outer
     * catch handles only errors outside the loop, such as unreadable input.
     */
    @SuppressWarnings("deprecation")
    public void incluirAlternarPedidosInBatch(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            // codConfig is read as an attribute of the request body itself, not of a params child
            // as in the read services.
            final BigDecimal codConfig = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codConfig");
            final List<Element> pedidos = getPedidosFromXML(ctx.getRequestBody());

            int pedidoIndex = 0;
            final List<PedidoOfflineResult> errorList = new ArrayList<PedidoOfflineResult>();
            final List<PedidoOfflineResult> successList = new ArrayList<PedidoOfflineResult>();

            for (final Element pedidoElem : pedidos) {
                try {
                    // The anonymous block cannot see the changing loop counter, so each iteration
                    // captures its own copy of the index.
                    final int finalPedidoIndex = pedidoIndex;
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            // The context is set up again inside every block, before the helper
                            // saves the order.
                            CACHelper.setupContext(ctx);
                            BigDecimal nunota = PedidoOfflineHelper.incluirAlterarPedido(pedidoElem, codConfig, ctx);
                            successList.add(new PedidoOfflineResult(finalPedidoIndex, nunota));
                        }
                    });
                } catch (Exception error) {
                    error.printStackTrace();
                    // An exception without a message, such as a NullPointerException, is reported
                    // with fixed text so the error entry is never empty.
                    String message = error.getMessage() == null ? "Erro Interno (NPE)" : error.getMessage();
                    // Indexes are zero-based positions in the request. With three orders where the
                    // second fails, the error entry has index 1.
                    errorList.add(new PedidoOfflineResult(pedidoIndex, message));
                }

                pedidoIndex++;
            }

            // The insertion order of the map keeps the JSON keys in the order success, errors,
            // totalSuccess, totalErrors. An empty list is left out entirely, while both totals are
            // always present.
            Map<String, Object> batchStatus = new LinkedHashMap<String, Object>();

            if (!successList.isEmpty()) {
                batchStatus.put("success", successList);
            }

            if (!errorList.isEmpty()) {
                batchStatus.put("errors", errorList);
            }

            // totalSuccess is derived from the counts rather than from successList. For example, 5
            // orders with 2 errors give totalSuccess 3 and totalErrors 2.
            batchStatus.put("totalSuccess", pedidos.size() - errorList.size());
            batchStatus.put("totalErrors", errorList.size());

            ctx.setJsonResponse(PedidoOfflineUtils.toJsonObject(batchStatus));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Accepts either a pedidos wrapper, whose children are all taken whatever their element names,
     * or a single required pedido child. An empty wrapper yields an empty batch with both totals
     * at zero.
     */
    private List<Element> getPedidosFromXML(Element rootElem) throws Exception {
        List<Element> pedidos = null;
        Element pedidosElem = rootElem.getChild("pedidos");

        if (pedidosElem == null) {
            pedidos = new ArrayList<Element>();
            pedidos.add(XMLUtils.getRequiredChild(rootElem, "pedido"));
        } else {
            pedidos = pedidosElem.getChildren();
        }

        return pedidos;
    }

    /**
     * Each token from split is parsed directly with the BigDecimal constructor. A token that is
     * not a valid decimal throws NumberFormatException, which fails the whole getProdutos request.
     */
    private List<BigDecimal> getAttributeCodsProd(Element paramsElement) {
        List<String> tmpCodsProd = PedidoOfflineUtils.split(XMLUtils.getAttributeAsString(paramsElement, "codProd"), ",");
        List<BigDecimal> codsProd = new ArrayList<BigDecimal>();

        if (!tmpCodsProd.isEmpty()) {
            for (String tmpCodProd : tmpCodsProd) {
                codsProd.add(new BigDecimal(tmpCodProd));
            }
        }

        return codsProd;
    }
}
