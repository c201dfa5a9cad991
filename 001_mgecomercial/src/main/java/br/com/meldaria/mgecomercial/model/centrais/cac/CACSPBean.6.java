package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean for the CAC screen services. It recalculates note header and item values from
 * request XML and returns the results as XML.
 */
public class CACSPBean implements SessionBean {

    private SessionContext context;

    /**
     * Calcula valores do cabeçalho utilizados pela tela CAC
     */
    public void calculaValoresCabecalhoNota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element cabElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
            ValoresCabecalhoNota valores = new ValoresCabecalhoNota();
            // Missing monetary attributes become zero, so calcularValores never sees null amounts.
            // TIPMOV and NUNOTA below are not defaulted and may be null.
            valores.vlrNota = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRNOTA"));
            valores.vlrSeg = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRSEG"));
            valores.vlrDestaque = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRDESTAQUE"));
            valores.vlrIRF = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRIRF"));
            valores.vlrDescServ = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRDESCSERV"));
            valores.vlrJuro = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRJURO"));
            valores.vlrDescTot = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRDESCTOT"));
            valores.percDesc = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "PERCDESC"));
            valores.vlrAnteriorCampo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRANTERIORCAMPO"));
            valores.vlrEntrada = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRENTRADA"));
            valores.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRFRETE"));

            valores.tipMov = XMLUtils.getAttributeAsString(cabElem, "TIPMOV");
            valores.nuNota = XMLUtils.getAttributeAsBigDecimal(cabElem, "NUNOTA");

            // CAMPO is required; without it the request fails and goes through the catch below.
            String campoAlterado = XMLUtils.getRequiredAttributeAsString(cabElem, "CAMPO");
            // Updates the fields of valores in place. The response is read from those fields
            // afterwards, including the tax bases and values that never came in the request.
            valores.calcularValores(campoAlterado, dwfEntityFacade);

            Element result = new Element("NOTA");
            XMLUtils.setAttibuteValue(result, "VLRNOTA", valores.vlrNota);
            XMLUtils.setAttibuteValue(result, "VLRSEG", valores.vlrSeg);
            XMLUtils.setAttibuteValue(result, "VLRDESTAQUE", valores.vlrDestaque);
            XMLUtils.setAttibuteValue(result, "VLRDESCSERV", valores.vlrDescServ);
            XMLUtils.setAttibuteValue(result, "VLRJURO", valores.vlrJuro);
            XMLUtils.setAttibuteValue(result, "VLRDESCTOT", valores.vlrDescTot);
            XMLUtils.setAttibuteValue(result, "PERCDESC", valores.percDesc);
            XMLUtils.setAttibuteValue(result, "VLRICMS", valores.vlrICMS);
            XMLUtils.setAttibuteValue(result, "BASEICMS", valores.baseICMS);
            XMLUtils.setAttibuteValue(result, "VLRIPI", valores.vlrIPI);
            XMLUtils.setAttibuteValue(result, "BASEIPI", valores.baseIPI);
            XMLUtils.setAttibuteValue(result, "VLRISS", valores.vlrISS);
            XMLUtils.setAttibuteValue(result, "BASEISS", valores.baseISS);
            XMLUtils.setAttibuteValue(result, "VLRFRETE", valores.vlrFrete);
            XMLUtils.setAttibuteValue(result, "BASEICMSFRETE", valores.baseICMSFrete);
            XMLUtils.setAttibuteValue(result, "ICMSFRETE", valores.iCMSFrete);
            XMLUtils.setAttibuteValue(result, "VLRIRF", valores.vlrIRF);
            XMLUtils.setAttibuteValue(result, "BASEIRF", valores.baseIRF);

            // The result is appended to the response body, not returned.
            serviceCtx.getBodyElement().addContent(result);
        } catch (Exception e) {
            // The exception is rethrown as MGEModelException. The finally block still closes the
            // session and marks the rollback.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            // Runs on every exit, success or failure, so the container transaction is always
            // marked for rollback. This service only computes values for the screen, and anything
            // written while calculating is discarded.
            context.setRollbackOnly();
        }
    }

    /**
     * Calcula Valores Item Nota
     */
    private Element calculaValoresItemNota(ServiceContext serviceCtx, Element itemElem) throws Exception {
        BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
        BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");
        DynamicVO itemVO = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // A missing SEQUENCIA starts from the entity defaults. USOPROD is copied from the request
        // only here; an existing item keeps its stored value.
        if (sequencia == null) { // Incluindo novo Item
            itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("USOPROD", itemElem.getAttributeValue("USOPROD"));
        } else { // Alterando item existente
            itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
        }

        // Must be enabled before the setProperty calls below, which may set names that are not
        // entity columns.
        itemVO.setAceptTransientProperties(true);
        itemVO.setProperty("NUNOTA", nuNota);
        itemVO.setProperty("CALCULAVALORESCENTRAL", XMLUtils.getAttributeAsString(itemElem, "CALCULAVALORESCENTRAL"));
        itemVO.setProperty("CODPROD", XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD"));
        itemVO.setProperty("CODVOL", XMLUtils.getRequiredAttributeAsString(itemElem, "CODVOL"));
        itemVO.setProperty("CONTROLE", itemElem.getAttributeValue("CONTROLE"));
        calculaValoresItemNotaSetCampos(itemVO, itemElem);

        String campoAlterado = XMLUtils.getRequiredAttributeAsString(itemElem, "CAMPO");
        String valorAnterior = itemElem.getAttributeValue("VLRANTERIORCAMPO");
        BigDecimal codProdPaiMP = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP");
        // A missing VLRMOEDA becomes zero rather than null before it reaches the currency
        // calculation.
        BigDecimal vlrCotacaoMoeda =XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRMOEDA");

        // Uses the NUNOTA just set from the request, so the header and the item always refer to
        // the same note.
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        // Stays null unless OPERCOMMOEDA is "S". It is only used inside blocks guarded by that
        // same test, so both tests must stay in step.
        CACHelper.DecimaisGerais dec = null;
        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
        	dec = CACHelper.DecimaisGerais.build(cabVO, itemVO);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, campoAlterado, vlrCotacaoMoeda, dec);

        	HashMap<String, BigDecimal>  valoresMoeda = new HashMap<String, BigDecimal>();
        	valoresMoeda.put("VLRCOTACAOMOEDA", vlrCotacaoMoeda);
        	valoresMoeda.put("DECIMAISVLRUNITARIO", new BigDecimal(dec.decimaisVlrUnitario));
        	// Only put into the session for currency operations, and before recalcularValores
        	// runs. The map carries the quote and the unit-price decimals under fixed key names.
        	JapeSession.putProperty("RECALCULARVALORESMOEDA",valoresMoeda);
        }

        // Read before recalcularValores changes the item. Each one is passed as the previous value
        // next to its recalculated counterpart when deriving the matching currency column.
        BigDecimal vlrDescontoAnterior = itemVO.asBigDecimalOrZero("VLRDESC");
        BigDecimal vlrUnitarioAnterior = itemVO.asBigDecimalOrZero("VLRUNIT");
        BigDecimal vlrTotalAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
        BigDecimal vlrUnitLiqAnterior = itemVO.asBigDecimalOrZero("VLRUNITLIQ");
        BigDecimal vlrTotalLiqAnterior = itemVO.asBigDecimalOrZero("VLRTOTLIQ");

        CentralItemNota centralItemNota = new CentralItemNota();
        centralItemNota.setCodProdutoPaiMP(codProdPaiMP);
        centralItemNota.setValidarQtdEntrege(true);
        centralItemNota.recalcularValores(campoAlterado, valorAnterior, itemVO, nuNota);

        if ("S".equals(topVO.asString("OPERCOMMOEDA")))
        {
        	//Recalcular campos base moeda somente quando o campo alterado não for coluna moeda.
            Collection<String> camposVlrMoeda = Arrays.asList("VLRDESCMOE", "VLRUNITMOE", "VLRTOTMOE", "VLRUNITLIQMOE", "VLRTOTLIQMOE");
            // getNullAsEmpty keeps contains from receiving null. CAMPO is already required, so a
            // missing field name fails earlier.
            if (!camposVlrMoeda.contains(StringUtils.getNullAsEmpty(campoAlterado))) {

            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRDESCMOE",
            			itemVO.asBigDecimalOrZero("VLRDESC"), vlrDescontoAnterior, itemVO.asBigDecimalOrZero("VLRDESCMOE"), dec);
            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRUNITMOE",
            			itemVO.asBigDecimalOrZero("VLRUNIT"), vlrUnitarioAnterior, itemVO.asBigDecimalOrZero("VLRUNITMOE"), dec);
            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRTOTMOE",
            			itemVO.asBigDecimalOrZero("VLRTOT"), vlrTotalAnterior, itemVO.asBigDecimalOrZero("VLRTOTMOE"), dec);

            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRUNITLIQMOE",
            			itemVO.asBigDecimalOrZero("VLRUNITLIQ"), vlrUnitLiqAnterior, itemVO.asBigDecimalOrZero("VLRUNITLIQMOE"), dec);
            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRTOTLIQMOE",
            			itemVO.asBigDecimalOrZero("VLRTOTLIQ"), vlrTotalLiqAnterior, itemVO.asBigDecimalOrZero("VLRTOTLIQMOE"), dec);
		    }
        }


        Element result = new Element("ITEM");
        XMLUtils.setAttibuteValue(result, "QTDNEG", itemVO.asBigDecimal("QTDNEG"));
        XMLUtils.setAttibuteValue(result, "VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
        XMLUtils.setAttibuteValue(result, "VLRUNITLIQ", itemVO.asBigDecimal("VLRUNITLIQ"));
        XMLUtils.setAttibuteValue(result, "VLRTOT", itemVO.asBigDecimal("VLRTOT"));
        XMLUtils.setAttibuteValue(result, "VLRTOTLIQ", itemVO.asBigDecimal("VLRTOTLIQ"));
        XMLUtils.setAttibuteValue(result, "PERCDESC", itemVO.asBigDecimal("PERCDESC"));
        XMLUtils.setAttibuteValue(result, "VLRDESC", itemVO.asBigDecimal("VLRDESC"));
        XMLUtils.setAttibuteValue(result, "PERCDESC", itemVO.asBigDecimal("PERCDESC"));
        XMLUtils.setAttibuteValue(result, "BASEICMS", itemVO.asBigDecimal("BASEICMS"));
        XMLUtils.setAttibuteValue(result, "VLRCUS", itemVO.asBigDecimal("VLRCUS"));
        XMLUtils.setAttibuteValue(result, "M3", itemVO.asBigDecimal("M3"));
        XMLUtils.setAttibuteValue(result, "QTDENTREGUE", itemVO.asBigDecimal("QTDENTREGUE"));
        XMLUtils.setAttibuteValue(result, "QTDUNIDPAD", itemVO.asBigDecimal("QTDUNIDPAD"));
        XMLUtils.setAttibuteValue(result, "VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIDPAD"));
        XMLUtils.setAttibuteValue(result, "CODEMP", itemVO.asBigDecimal("CODEMP"));
        XMLUtils.setAttibuteValue(result, "CODLOCALORIG", itemVO.asBigDecimal("CODLOCALORIG"));
        XMLUtils.setAttibuteValue(result, "CUSTO", itemVO.asBigDecimal("CUSTO"));
        XMLUtils.setAttibuteValue(result, "USOPROD", itemVO.asString("USOPROD"));
        XMLUtils.setAttibuteValue(result, "PERCDESCBONIF", itemVO.asBigDecimal("PERCDESCBONIF"));
        XMLUtils.setAttibuteValue(result, "VLRDESCBONIF", itemVO.asBigDecimal("VLRDESCBONIF"));
        XMLUtils.setAttibuteValue(result, "VLRDESCDIGITADO", itemVO.asBigDecimal("VLRDESCDIGITADO"));
        XMLUtils.setAttibuteValue(result, "PERCDESCDIGITADO", itemVO.asBigDecimal("PERCDESCDIGITADO"));
        XMLUtils.setAttibuteValue(result, "PERCDESCTGFDES", itemVO.asBigDecimal("PERCDESCTGFDES"));
        XMLUtils.setAttibuteValue(result, "PERCDESCBASE", itemVO.asBigDecimal("PERCDESCBASE"));
        XMLUtils.setAttibuteValue(result, "PRECOBASE", itemVO.asBigDecimal("PRECOBASE"));
        XMLUtils.setAttibuteValue(result, "NUPROMOCAO", itemVO.asBigDecimal("NUPROMOCAO"));
        XMLUtils.setAttibuteValue(result, "VLRVENDAPROMO", itemVO.asBigDecimal("VLRVENDAPROMO"));
        // AD_PRECO is written only when the item has that property.
        if (itemVO.containsProperty("AD_PRECO"))
            XMLUtils.setAttibuteValue(result, "AD_PRECO", itemVO.asBigDecimal("AD_PRECO"));
        XMLUtils.setAttibuteValue(result, "BASEICMS", itemVO.asBigDecimal("BASEICMS"));
        XMLUtils.setAttibuteValue(result, "ALIQICMS", itemVO.asBigDecimal("ALIQICMS"));
        XMLUtils.setAttibuteValue(result, "VLRICMS", itemVO.asBigDecimal("VLRICMS"));
        XMLUtils.setAttibuteValue(result, "BASESUBSTIT", itemVO.asBigDecimal("BASESUBSTIT"));
        XMLUtils.setAttibuteValue(result, "VLRSUBST", itemVO.asBigDecimal("VLRSUBST"));
        XMLUtils.setAttibuteValue(result, "VLRREPRED", itemVO.asBigDecimal("VLRREPRED"));
        XMLUtils.setAttibuteValue(result, "BASESTUFDEST", itemVO.asBigDecimal("BASESTUFDEST"));
        XMLUtils.setAttibuteValue(result, "VLRICMSUFDEST", itemVO.asBigDecimal("VLRICMSUFDEST"));
        XMLUtils.setAttibuteValue(result, "BASESTANT", itemVO.asBigDecimal("BASESTANT"));
        XMLUtils.setAttibuteValue(result, "CODTRIB", itemVO.asBigDecimal("CODTRIB"));
        XMLUtils.setAttibuteValue(result, "BASEIPI", itemVO.asBigDecimal("BASEIPI"));
        XMLUtils.setAttibuteValue(result, "ALIQIPI", itemVO.asBigDecimal("ALIQIPI"));
        XMLUtils.setAttibuteValue(result, "VLRIPI", itemVO.asBigDecimal("VLRIPI"));
        // The currency columns use the OrZero form, so they are sent as zero even for operations
        // without currency. The other fields may be null.
        XMLUtils.setAttibuteValue(result, "VLRDESCMOE", itemVO.asBigDecimalOrZero("VLRDESCMOE"));
        XMLUtils.setAttibuteValue(result, "VLRUNITMOE", itemVO.asBigDecimalOrZero("VLRUNITMOE"));
        XMLUtils.setAttibuteValue(result, "VLRTOTMOE", itemVO.asBigDecimalOrZero("VLRTOTMOE"));
        XMLUtils.setAttibuteValue(result, "VLRTOTLIQMOE", itemVO.asBigDecimalOrZero("VLRTOTLIQMOE"));
        XMLUtils.setAttibuteValue(result, "VLRUNITLIQMOE", itemVO.asBigDecimalOrZero("VLRUNITLIQMOE"));
        
        XMLUtils.setAttibuteValue(result, "BASEISS", itemVO.asBigDecimal("BASEISS"));
        XMLUtils.setAttibuteValue(result, "ALIQISS", itemVO.asBigDecimal("ALIQISS"));
        XMLUtils.setAttibuteValue(result, "VLRISS", itemVO.asBigDecimal("VLRISS"));

        return result;
    }
}
