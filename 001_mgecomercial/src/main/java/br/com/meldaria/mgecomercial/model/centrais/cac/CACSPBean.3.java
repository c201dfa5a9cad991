package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ControleEstoqueHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean for the order-entry centre. desmembrarItem splits one invoice item into one item
 * per lot given in the request.
 */
public class CACSPBean implements SessionBean
{
    /**
     * Desmembra um item da nota em um item por lote, repartindo impostos, dados de importacao,
     * estoque e vinculos com pedidos entre os novos itens.
     */
    public void desmembrarItem(ServiceContext serviceCtx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();
            // -1 removes the row cap for finders in this session, so every order link and import
            // record of the item is read.
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "SEQUENCIA");

            @SuppressWarnings("unchecked")
            Collection<Element> lotes = XMLUtils.getRequiredChild(itemElem, "LOTES").getChildren("LOTE");

            // pre-carrega registro de valores
            PersistentLocalEntity itemOriginal = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, sequencia });
            // A clone is kept as the source for every proportion, because the original entity is
            // overwritten when the first lot is saved.
            DynamicVO itemOriginalVO = ((DynamicVO) itemOriginal.getValueObject()).buildClone();
            DynamicVO produtoOriginalVO = itemOriginalVO.asDymamicVO("Produto");
            DynamicVO topVO = itemOriginalVO.asDymamicVO("CabecalhoNota.TipoOperacao");

            validaAlteracao(itemOriginalVO);

            // verifica se tem calculo de PIS
            PersistentLocalEntity pisOriginal = null;
            DynamicVO pisOriginalVO = null;
            try
            {
                // A missing record raises FinderException and leaves both variables null, which
                // means the item has no PIS.
                pisOriginal = entityFacade.findEntityByPrimaryKey("ImpostoItemNota", new Object[] { nuNota, sequencia, BigDecimal.valueOf(6), BigDecimal.valueOf(0) });

                pisOriginalVO = ((DynamicVO) pisOriginal.getValueObject()).buildClone();
            }
            catch (FinderException e)
            {
                // item sem PIS
            }

            // verifica se tem calculo de Confins
            PersistentLocalEntity cofinsOriginal = null;
            DynamicVO cofinsOriginalVO = null;
            try
            {
                cofinsOriginal = entityFacade.findEntityByPrimaryKey("ImpostoItemNota", new Object[] { nuNota, sequencia, BigDecimal.valueOf(7), BigDecimal.valueOf(0) });
                cofinsOriginalVO = ((DynamicVO) cofinsOriginal.getValueObject()).buildClone();
            }
            catch (FinderException e)
            {
                // item sem COFINS
            }

            boolean temPisDigitado;
            boolean temCofinsDigitado;

            // Only typed PIS and COFINS records are split. Otherwise the VOs stay null and are
            // never touched.
            temPisDigitado = (pisOriginalVO != null && "S".equals(pisOriginalVO.asString("DIGITADO")));
            temCofinsDigitado = (cofinsOriginalVO != null && "S".equals(cofinsOriginalVO.asString("DIGITADO")));

            boolean ehEntrada = "E".equals(topVO.asString("ATUALEST"));
            BigDecimal qtdOriginal = itemOriginalVO.asBigDecimalOrZero("QTDNEG");
            double vlrDesconto = itemOriginalVO.asBigDecimalOrZero("VLRDESC").doubleValue();
            // Verifica se a somatória das QTDNEG é igual a quantidade
            BigDecimal subtotal = BigDecimal.ZERO;
            /*
             * imposto de importacao
             */
            BigDecimal baseImpostoTGFIII = BigDecimal.ZERO;
            BigDecimal vlrDesPaduaTGFIII = BigDecimal.ZERO;
            BigDecimal vlrImpostoTGFIII = BigDecimal.ZERO;
            BigDecimal vlrIOFTGFIII = BigDecimal.ZERO;

            // Every lot quantity is checked before anything is written, so a mismatch fails
            // without changing data. compareTo ignores scale, so 10 and 10.00 count as equal.
            for (Element loteElem : lotes)
            {
                BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getRequiredAttributeAsBigDecimal(loteElem, "QTDNEG"));

                // Lot quantities are converted from the item's volume unit to the product's main
                // unit before they are summed.
                qtdNeg = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoOriginalVO, qtdNeg, itemOriginalVO.asString("CONTROLE"), itemOriginalVO.asString("CODVOL"), produtoOriginalVO.asString("CODVOL"));

                subtotal = subtotal.add(qtdNeg, BigDecimalUtil.MATH_CTX);
            }
            if (subtotal.compareTo(qtdOriginal) != 0)
            {
                throw SKError.registry(TSLevel.ERROR, "COM_E00192", new MGEModelException("A somatória da quantidade dos novos items deve ser igual à quantidade do item original. Qtd. original: " + qtdOriginal + ", Somatória: " + subtotal));
            }

            // preparando relacionamento, se houver
            Collection<DynamicVO> entradasVar = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido",
                    "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));

            CompraVendavariosPedidoInMemory cvpInMemory = null;

            boolean primeiroItem = true;

            BigDecimal saldoBaseIcmsOriginal = itemOriginalVO.asBigDecimalOrZero("BASEICMS");
            BigDecimal saldoBaseStOriginal = itemOriginalVO.asBigDecimalOrZero("BASESUBSTIT");
            BigDecimal saldoBaseIpiOriginal = itemOriginalVO.asBigDecimalOrZero("BASEIPI");
            BigDecimal saldoVlrIcmsOriginal = itemOriginalVO.asBigDecimalOrZero("VLRICMS");
            BigDecimal saldoVlrSubstitOriginal = itemOriginalVO.asBigDecimalOrZero("VLRSUBST");
            BigDecimal saldoVlrIpiOriginal = itemOriginalVO.asBigDecimalOrZero("VLRIPI");
            BigDecimal saldoVlrRepRedOriginal = itemOriginalVO.asBigDecimalOrZero("VLRREPRED");
            BigDecimal saldoBaseStSemRedOriginal = itemOriginalVO.asBigDecimalOrZero("BASESUBSTSEMRED");

            // These two may be null. A null marks that the original has no value to split.
            BigDecimal saldoBaseStAnt = itemOriginalVO.asBigDecimal("BASESUBSTITANT");
            BigDecimal saldoVlrStAnt = itemOriginalVO.asBigDecimal("VLRSUBSTANT");

            BigDecimal saldoVlrTotOriginal = itemOriginalVO.asBigDecimal("VLRTOT");
            BigDecimal saldoVlrDescOriginal = itemOriginalVO.asBigDecimal("VLRDESC");

            // Base de Calculo do ICMS Original Digitada
            BigDecimal saldoBaseIcmsSemRedOriginal = null;
            BigDecimal baseIcmsSemRedOriginal = null;

            // PIS - saldos dos impostos digitados
            BigDecimal saldoBasePisOriginal = temPisDigitado ? pisOriginalVO.asBigDecimal("BASE") : BigDecimal.ZERO;
            BigDecimal saldoValorPisOriginal = temPisDigitado ? pisOriginalVO.asBigDecimal("VALOR") : BigDecimal.ZERO;
            BigDecimal saldoCredPisOriginal = temPisDigitado ? pisOriginalVO.asBigDecimal("VLRCRED") : BigDecimal.ZERO;

            // CONFINS - saldos dos impostos digitados
            BigDecimal saldoBaseCofinsOriginal = temCofinsDigitado ? cofinsOriginalVO.asBigDecimal("BASE") : BigDecimal.ZERO;
            BigDecimal saldoValorCofinsOriginal = temCofinsDigitado ? cofinsOriginalVO.asBigDecimal("VALOR") : BigDecimal.ZERO;
            BigDecimal saldoCredCofinsOriginal = temCofinsDigitado ? cofinsOriginalVO.asBigDecimal("VLRCRED") : BigDecimal.ZERO;

            // reducao de base do ICMS e da ST
            boolean temReducaoBaseIcms = false;
            boolean temReducaoBaseSt = false;

            boolean temDeclaracaoImportacao = this.temDeclaracaoImportacao(entityFacade, itemOriginalVO);

            // A compra digitada is a purchase whose operation type has CALCICMS "D" or "B". Only
            // these get their taxes apportioned by lot.
            boolean notaCompraDigitada = (ComercialUtils.ehCompra(itemOriginalVO.asString("CabecalhoNota.TIPMOV")) && ("D".equals(topVO.asString("CALCICMS")) || "B".equals(topVO.asString("CALCICMS"))));

            if (notaCompraDigitada)
            {
                baseIcmsSemRedOriginal = this.getBaseIcmsSemReducao(itemOriginalVO, entityFacade);
                saldoBaseIcmsSemRedOriginal = baseIcmsSemRedOriginal;

                // A typed full base that is positive and differs from BASEICMS marks a reduced
                // ICMS base. The comparison is done in double.
                if (baseIcmsSemRedOriginal != null && baseIcmsSemRedOriginal.doubleValue() > 0 && baseIcmsSemRedOriginal.doubleValue() != saldoBaseIcmsOriginal.doubleValue())
                {
                    temReducaoBaseIcms = true;
                }

                if (itemOriginalVO.asDouble("BASESUBSTSEMRED") > 0 && itemOriginalVO.asDouble("BASESUBSTSEMRED") != itemOriginalVO.asDouble("BASESUBSTIT"))
                {
                    temReducaoBaseSt = true;
                }
            }
        
        
            DynamicVO notaVO = itemOriginalVO.asDymamicVO("CabecalhoNota");

            ControleEstoqueHelper.ControleEstoqueInfo controleEstoqueInfo = ControleEstoqueHelper.getControleInfo(notaVO.asBigDecimal("CODEMP"), produtoOriginalVO.asBigDecimal("CODPROD"));

            /*
             * Imposto de importacao
             */
            if (temDeclaracaoImportacao)
            {
                DynamicVO impostosImportacaoOrigItemVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ImpostosImportacao", new Object[] { itemOriginalVO.getProperty("NUNOTA"), itemOriginalVO.getProperty("SEQUENCIA") });

                baseImpostoTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("BASEIMPOSTO");
                vlrDesPaduaTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("VLRDESPADUA");
                vlrImpostoTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("VLRIMPOSTO");
                vlrIOFTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("VLRIOF");
            }

            Collection<DynamicVO> declaracoesTGFIDI = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("DeclaracaoImportacao", //
                    "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.SEQDI > 0", //
                    new Object[] { itemOriginalVO.getProperty("NUNOTA"), itemOriginalVO.getProperty("SEQUENCIA") }));

            Collection<DynamicVO> adicoesTGFIAD = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AdicoesImportacao", //
                    "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.SEQDI > 0  AND this.SEQAD > 0", //
                    new Object[] { itemOriginalVO.getProperty("NUNOTA"), itemOriginalVO.getProperty("SEQUENCIA") }));

            Iterator<Element> ite = lotes.iterator();
            while (ite.hasNext())
            {
                Element loteElem = ite.next();

                DynamicVO iteVO;
                DynamicVO pisVO = null;
                DynamicVO cofinsVO = null;

                BigDecimal qtdNeg = XMLUtils.getRequiredAttributeAsBigDecimal(loteElem, "QTDNEG");

                // Converter a qtd para a unidade principal do produto pois o estoque é controlado nela
                qtdNeg = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoOriginalVO, qtdNeg, itemOriginalVO.asString("CONTROLE"), itemOriginalVO.asString("CODVOL"), produtoOriginalVO.asString("CODVOL"));

                // Share of the original item that this lot carries. Example: original QTDNEG 10
                // and a lot of 4 give 0.4. If the original quantity is zero, the check above only
                // passes with zero lots, and dividing by zero then throws and ends in the rollback
                // below.
                BigDecimal proporcaoItem = qtdNeg.divide(qtdOriginal, BigDecimalUtil.MATH_CTX);

                // Both dates are optional attributes. The lot code is the text of the element.
                Timestamp dtValidade = (Timestamp) XMLUtils.getAttributeAsTimestamp(loteElem, "DTVAL");
                Timestamp dtFabricacao = (Timestamp) XMLUtils.getAttributeAsTimestamp(loteElem, "DTFAB");
                String lote = loteElem.getText();

                iteVO = itemOriginalVO.buildClone();

                // preparando VO de impostos
                if (temPisDigitado)
                {
                    pisVO = pisOriginalVO.buildClone();
                }
                if (temCofinsDigitado)
                {
                    cofinsVO = cofinsOriginalVO.buildClone();
                }

                // The first lot keeps the original record, its key and its references. Every later
                // lot drops key, SEQUENCIA and references so it can be created as a new row, and
                // the code reads its SEQUENCIA back after creation.
                if (!primeiroItem)
                {
                    iteVO.clearReferences();
                    iteVO.setPrimaryKey(null);
                    iteVO.setProperty("SEQUENCIA", null);
                   
                    // não deveria ser copiado
                    iteVO.setProperty("NUPROMOCAO",null);
                    // Later lots start with these quantities and the promotion cleared. The first
                    // lot keeps the values of the original.
                    iteVO.setProperty("QTDCONFERIDA",null);
					iteVO.setProperty("QTDENTREGUE",null);
					iteVO.setProperty("QTDFIXADA",null);
					iteVO.setProperty("QTDWMS",null);

                    if (temPisDigitado)
                    {
                        pisVO.clearReferences();
                        pisVO.setPrimaryKey(null);
                        pisVO.setProperty("SEQUENCIA", null);
                    }
                    if (temCofinsDigitado)
                    {
                        cofinsVO.clearReferences();
                        cofinsVO.setPrimaryKey(null);
                        cofinsVO.setProperty("SEQUENCIA", null);
                    }
                }

                iteVO.setAceptTransientProperties(true);

                iteVO.setProperty("CONTROLE", lote);
                iteVO.setProperty("QTDNEG", qtdNeg);

                if (notaCompraDigitada)
                {
                    if (primeiroItem)
                    {
                        // Removendo impostos do item original, apenas para compras digitadas
                        entityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? AND this.CODINC = 1", new Object[] { nuNota, sequencia }));
                    }
                    // Every lot except the last gets its rounded proportional share, and the last
                    // lot takes whatever is left in the saldo variables, so the split values
                    // always add up exactly to the original. Example: VLRICMS 100.00 over three
                    // equal lots gives 33.33, 33.33 and 33.34.
                    if (ite.hasNext())
                    {
                        // 1º base de calculo do ICMS
                        iteVO.setProperty("BASEICMS", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASEICMS").multiply(proporcaoItem), 2));

                        if (temReducaoBaseIcms)
                        {
                            iteVO.setProperty("BASECHEIAICMS", BigDecimalUtil.getRounded(baseIcmsSemRedOriginal.multiply(proporcaoItem), 2));

                            // The reduced base must equal the proportional BASEICMS, so it has to
                            // be set after BASEICMS.
                            iteVO.setProperty("BASEREDICMS", iteVO.asBigDecimalOrZero("BASEICMS"));

                            // saldoBaseIcmsSemRedOriginal is never null here, because
                            // temReducaoBaseIcms is only true when the typed full base is
                            // non-null.
                            saldoBaseIcmsSemRedOriginal = saldoBaseIcmsSemRedOriginal.subtract(iteVO.asBigDecimal("BASECHEIAICMS"));
                        }

                        // 1º base de calculo de substituicao
                        iteVO.setProperty("BASESUBSTIT", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASESUBSTIT").multiply(proporcaoItem), 2));

                        if (temReducaoBaseSt)
                        {
                            iteVO.setProperty("BASESUBSTSEMRED", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASESUBSTSEMRED").multiply(proporcaoItem), 2));

                            iteVO.setProperty("BASECHEIAST", iteVO.asBigDecimalOrZero("BASESUBSTSEMRED"));
                            iteVO.setProperty("BASEREDST", iteVO.asBigDecimalOrZero("BASESUBSTIT"));

                            saldoBaseStSemRedOriginal = saldoBaseStSemRedOriginal.subtract(iteVO.asBigDecimalOrZero("BASESUBSTSEMRED"));
                        }

                        // A null saldo means the original had no value, so the field is left as
                        // copied from the original.
                        if (saldoBaseStAnt != null)
                        {
                            iteVO.setProperty("BASESUBSTITANT", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASESUBSTITANT").multiply(proporcaoItem), 2));

                            saldoBaseStAnt = saldoBaseStAnt.subtract(iteVO.asBigDecimalOrZero("BASESUBSTITANT"));
                        }

                        if (saldoVlrStAnt != null)
                        {
                            iteVO.setProperty("VLRSUBSTANT", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRSUBSTANT").multiply(proporcaoItem), 2));

                            saldoVlrStAnt = saldoVlrStAnt.subtract(iteVO.asBigDecimalOrZero("VLRSUBSTANT"));
                        }

                        // base calculo IPI
                        iteVO.setProperty("BASEIPI", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASEIPI").multiply(proporcaoItem), 2));

                        // Impostos
                        iteVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRICMS").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRSUBST", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRSUBST").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRIPI").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRREPRED", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRREPRED").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRTOT", qtdNeg.multiply((itemOriginalVO.asBigDecimal("VLRUNIT"))));

                        // atualizar saldo para quando tiver mais de um lote
                        saldoBaseIcmsOriginal = saldoBaseIcmsOriginal.subtract(iteVO.asBigDecimalOrZero("BASEICMS"));
                        saldoBaseStOriginal = saldoBaseStOriginal.subtract(iteVO.asBigDecimalOrZero("BASESUBSTIT"));
                        saldoBaseIpiOriginal = saldoBaseIpiOriginal.subtract(iteVO.asBigDecimalOrZero("BASEIPI"));
                        saldoVlrIcmsOriginal = saldoVlrIcmsOriginal.subtract(iteVO.asBigDecimalOrZero("VLRICMS"));
                        saldoVlrSubstitOriginal = saldoVlrSubstitOriginal.subtract(iteVO.asBigDecimalOrZero("VLRSUBST"));
                        saldoVlrIpiOriginal = saldoVlrIpiOriginal.subtract(iteVO.asBigDecimalOrZero("VLRIPI"));
                        saldoVlrRepRedOriginal = saldoVlrRepRedOriginal.subtract(iteVO.asBigDecimalOrZero("VLRREPRED"));
                        saldoVlrTotOriginal = saldoVlrTotOriginal.subtract(iteVO.asBigDecimalOrZero("VLRTOT"));

                        /**
                         * Ajuste dos impostos digitados do PIS. Nesse caso, redefine os valores dos impostos do item a partir do proporcaoItem. Atualiza o objeto JAPE em memória e por
                         * consequência no banco
                         */

                        if (temPisDigitado)
                        {
                            pisVO.setProperty("BASE", BigDecimalUtil.getRounded(pisOriginalVO.asBigDecimalOrZero("BASE").multiply(proporcaoItem), 2));

                            pisVO.setProperty("VALOR", BigDecimalUtil.getRounded(pisOriginalVO.asBigDecimalOrZero("VALOR").multiply(proporcaoItem), 2));

                            pisVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(pisOriginalVO.asBigDecimalOrZero("VLRCRED").multiply(proporcaoItem), 2));
                            // seta base reduzida igual a base
                            pisVO.setProperty("BASERED", pisVO.asBigDecimalOrZero("BASE"));

                            // atualizar saldo para quando tiver mais de um lote
                            saldoBasePisOriginal = saldoBasePisOriginal.subtract(pisVO.asBigDecimalOrZero("BASE"));
                            saldoValorPisOriginal = saldoValorPisOriginal.subtract(pisVO.asBigDecimalOrZero("VALOR"));
                            saldoCredPisOriginal = saldoCredPisOriginal.subtract(pisVO.asBigDecimalOrZero("VLRCRED"));
                        }

                        /**
                         * Ajuste dos impostos digitados da COFINS. Nesse caso, redefine os valores dos impostos do item a partir do proporcaoItem. Atualiza o objeto JAPE em memória e por
                         * consequência no banco
                         */

                        if (temCofinsDigitado)
                        {
                            cofinsVO.setProperty("BASE", BigDecimalUtil.getRounded(cofinsOriginalVO.asBigDecimalOrZero("BASE").multiply(proporcaoItem), 2));

                            cofinsVO.setProperty("VALOR", BigDecimalUtil.getRounded(cofinsOriginalVO.asBigDecimalOrZero("VALOR").multiply(proporcaoItem), 2));

                            cofinsVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(cofinsOriginalVO.asBigDecimalOrZero("VLRCRED").multiply(proporcaoItem), 2));
                            // seta base reduzida igual a base
                            cofinsVO.setProperty("BASERED", cofinsVO.asBigDecimalOrZero("BASE"));

                            // atualizar saldo para quando tiver mais de um lote
                            saldoBaseCofinsOriginal = saldoBaseCofinsOriginal.subtract(cofinsVO.asBigDecimalOrZero("BASE"));
                            saldoValorCofinsOriginal = saldoValorCofinsOriginal.subtract(cofinsVO.asBigDecimalOrZero("VALOR"));
                            saldoCredCofinsOriginal = saldoCredCofinsOriginal.subtract(cofinsVO.asBigDecimalOrZero("VLRCRED"));
                        }
                    }
                    else
                    {
                        // 2º base de calculo do ICMS
                        iteVO.setProperty("BASEICMS", saldoBaseIcmsOriginal);

                        // 2º base de calculo de substituicao
                        iteVO.setProperty("BASESUBSTIT", saldoBaseStOriginal);

                        // base calculo IPI
                        iteVO.setProperty("BASEIPI", saldoBaseIpiOriginal);

                        // Impostos
                        iteVO.setProperty("VLRSUBST", saldoVlrSubstitOriginal);
                        iteVO.setProperty("VLRICMS", saldoVlrIcmsOriginal);
                        iteVO.setProperty("VLRIPI", saldoVlrIpiOriginal);
                        iteVO.setProperty("VLRREPRED", saldoVlrRepRedOriginal);
                        iteVO.setProperty("VLRTOT", saldoVlrTotOriginal);

                        if (temReducaoBaseIcms)
                        {
                            iteVO.setProperty("BASECHEIAICMS", saldoBaseIcmsSemRedOriginal);

                            iteVO.setProperty("BASEREDICMS", saldoBaseIcmsOriginal);
                        }

                        if (temReducaoBaseSt)
                        {
                            iteVO.setProperty("BASESUBSTSEMRED", saldoBaseStSemRedOriginal);

                            iteVO.setProperty("BASECHEIAST", saldoBaseStSemRedOriginal);

                            iteVO.setProperty("BASEREDST", saldoBaseStOriginal);
                        }

                        if (saldoBaseStAnt != null)
                        {
                            iteVO.setProperty("BASESUBSTITANT", saldoBaseStAnt);
                        }

                        if (saldoVlrStAnt != null)
                        {
                            iteVO.setProperty("VLRSUBSTANT", saldoVlrStAnt);
                        }

                        if (temPisDigitado)
                        {
                            pisVO.setProperty("BASE", saldoBasePisOriginal);
                            pisVO.setProperty("VALOR", saldoValorPisOriginal);
                            pisVO.setProperty("VLRCRED", saldoCredPisOriginal);
                            pisVO.setProperty("BASERED", pisVO.asBigDecimalOrZero("BASE")); // seta base reduzida igual a base
                        }

                        if (temCofinsDigitado)
                        {
                            cofinsVO.setProperty("BASE", saldoBaseCofinsOriginal);
                            cofinsVO.setProperty("VALOR", saldoValorCofinsOriginal);
                            cofinsVO.setProperty("VLRCRED", saldoCredCofinsOriginal);
                            cofinsVO.setProperty("BASERED", cofinsVO.asBigDecimalOrZero("BASE")); // seta base reduzida igual a base
                        }
                    }
                }
                else
                {
                    // desmembrado não tem base ICMS e IPI principal
                    iteVO.setProperty("BASEIPI", null);
                    iteVO.setProperty("BASEICMS", null);
                    if (!ite.hasNext())
                    {
                        iteVO.setProperty("VLRTOT", saldoVlrTotOriginal);
                    }
                    else
                    {
                        iteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdNeg.multiply((itemOriginalVO.asBigDecimal("VLRUNIT"))), 2));
                    }
                    saldoVlrTotOriginal = saldoVlrTotOriginal.subtract(iteVO.asBigDecimalOrZero("VLRTOT"));
                }

                if (vlrDesconto > 0)
                {
                    if (notaCompraDigitada)
                    {
                        // For compras digitadas the discount is a plain proportional share
                        // computed in double, with no rounding and no remainder kept for the last
                        // lot. Example: VLRDESC 10 with a lot of 3 out of 10 gives 3.0.
                        iteVO.setProperty("VLRDESC", BigDecimalUtil.valueOf(qtdNeg.doubleValue() * vlrDesconto / qtdOriginal.doubleValue()));
                    }
                    else
                    {
                        // Outside compras digitadas the last lot takes the discount left after the
                        // earlier rounded shares.
                        if (!ite.hasNext())
                        {
                            iteVO.setProperty("VLRDESC", saldoVlrDescOriginal);
                        }
                        else
                        {
                            iteVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(qtdNeg.doubleValue() * vlrDesconto / qtdOriginal.doubleValue()), 2));
                        }

                        saldoVlrDescOriginal = saldoVlrDescOriginal.subtract(iteVO.asBigDecimalOrZero("VLRDESC"));
                    }
                }

                /*
                 * Cria um item para o novo lote. E move referência de itemOriginal para o novo, de modo a aproveitar as referências a itemOriginal como referências ao primeiro lote.
                 */
                PersistentLocalEntity novoItem = null;
                PersistentLocalEntity novoPis = null;
                PersistentLocalEntity novoCofins = null;
                // New rows are created before the tax calculation and saved again further down
                // after it. PIS and COFINS are linked to the new item through the SEQUENCIA it was
                // given on creation.
                if (!primeiroItem)
                {
                    novoItem = entityFacade.createEntity("ItemNota", (EntityVO) iteVO);
                    iteVO = (DynamicVO) novoItem.getValueObject();
                    if (temPisDigitado)
                    {
                        pisVO.setProperty("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
                        novoPis = entityFacade.createEntity("ImpostoItemNota", (EntityVO) pisVO);
                        pisVO = (DynamicVO) novoPis.getValueObject();
                    }
                    if (temCofinsDigitado)
                    {
                        cofinsVO.setProperty("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
                        novoCofins = entityFacade.createEntity("ImpostoItemNota", (EntityVO) cofinsVO);
                        cofinsVO = (DynamicVO) novoCofins.getValueObject();
                    }
                }

                // habilita calculo
                iteVO.setAceptTransientProperties(true);
                iteVO.setProperty("CALCULARIDALIQ", "S");

                // calcular impostos
                ImpostosHelpper impostoHelper = new ImpostosHelpper();
                // Full recalculation is turned off exactly when the bases and values above were
                // split from the typed figures of the original.
                impostoHelper.setCalcularTudo(!notaCompraDigitada);
                impostoHelper.calcularImpostosItem((ItemNotaVO) iteVO.wrapInterface(ItemNotaVO.class), iteVO.asBigDecimalOrZero("CODPROD"));

                // Salva o item "principal", com referencia a itemOriginal, ou o item indicado
                if (primeiroItem)
                {
                    // The first lot overwrites the original entity in place, so anything that
                    // pointed at the original item now points at the first lot.
                    itemOriginal.setValueObject((EntityVO) iteVO);
                    if (temPisDigitado)
                    {
                        pisOriginal.setValueObject((EntityVO) pisVO);
                    }
                    if (temCofinsDigitado)
                    {
                        cofinsOriginal.setValueObject((EntityVO) cofinsVO);
                    }
                }
                else
                {
                    novoItem.setValueObject((EntityVO) iteVO);
                    if (temPisDigitado)
                    {
                        novoPis.setValueObject((EntityVO) pisVO);
                    }
                    if (temCofinsDigitado)
                    {
                        novoCofins.setValueObject((EntityVO) cofinsVO);
                    }
                }

                // Import data is split using the sequence of the row saved for this lot. The
                // original totals are passed on every lot together with the lot's share.
                if (temDeclaracaoImportacao)
                {
                    this.desmembrarDadosImportacao(primeiroItem, proporcaoItem, nuNota, iteVO.asBigDecimalOrZero("SEQUENCIA"), baseImpostoTGFIII, vlrDesPaduaTGFIII, vlrImpostoTGFIII, vlrIOFTGFIII);

                    this.desmembrarDadosDeclaracao(primeiroItem, proporcaoItem, nuNota, iteVO.asBigDecimalOrZero("SEQUENCIA"), declaracoesTGFIDI, adicoesTGFIAD);
                }

                // Looks for the own-stock row of this lot with CODPARC zero and TIPO "P", and only
                // the first row found is used.
                FinderWrapper finder = new FinderWrapper("Estoque", //
                        "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD  = ? AND this.CONTROLE = ? AND this.CODPARC  = ? AND this.TIPO = ?");
                finder.setMaxResults(-1);
                finder.setFinderArguments(new Object[] { iteVO.getProperty("CODEMP"), iteVO.getProperty("CODLOCALORIG"), iteVO.getProperty("CODPROD"), iteVO.getProperty("CONTROLE"), BigDecimal.ZERO, "P" });
                Collection<PersistentLocalEntity> estoquesEntity = entityFacade.findByDynamicFinder(finder);

                if (!estoquesEntity.isEmpty())
                {
                    PersistentLocalEntity estoqueEntity = estoquesEntity.iterator().next();
                    DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
                    boolean salvar = false;
                    // Dates on an existing stock row are updated only for entry operations, and
                    // the row is saved only if at least one date was given.
                    if (dtValidade != null && ehEntrada)
                    {
                        estoqueVO.setProperty("DTVAL", dtValidade);

                        // Informando status para o novo lote
                        if (iteVO.getProperty("STATUSLOTE") != null && iteVO.asString("STATUSLOTE") != null)
                        {
                            estoqueVO.setProperty("STATUSLOTE", iteVO.getProperty("STATUSLOTE"));
                        }

                        salvar = true;
                    }
                    if (dtFabricacao != null && ehEntrada)
                    {
                        estoqueVO.setProperty("DTFABRICACAO", dtFabricacao);
                        salvar = true;
                    }

                    if (salvar)
                    {
                        estoqueEntity.setValueObject((EntityVO) estoqueVO);
                    }
                }
                else
                {
                    // verifica se e obrigatorio informa data de validade do produto
                    if (dtValidade == null && "L".equals(controleEstoqueInfo.tipContEst) && controleEstoqueInfo.usaDataVal)
                    {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00666", new MGEModelException("Preencher o campo 'Data de Validade', pois produto marcado com 'Usa Data de Validade'."));
                    }

                    // verifica se e obrigatorio informa data de fabricacao do produto
                    if (dtFabricacao == null && "L".equals(controleEstoqueInfo.tipContEst) && controleEstoqueInfo.usaDataFab)
                    {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00667", new MGEModelException("Preencher o campo 'Data de Fabricação', pois produto marcado com 'Usa Data de Fabricação'."));
                    }

                    DynamicVO estoqueVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Estoque");
                    estoqueVO.setProperty("CODEMP", iteVO.getProperty("CODEMP"));
                    estoqueVO.setProperty("CODPROD", iteVO.getProperty("CODPROD"));
                    estoqueVO.setProperty("CODLOCAL", iteVO.getProperty("CODLOCALORIG"));
                    estoqueVO.setProperty("CONTROLE", iteVO.getProperty("CONTROLE"));

                    // Informando status para o novo lote
                    if (iteVO.getProperty("STATUSLOTE") != null && iteVO.asString("STATUSLOTE") != null)
                    {
                        estoqueVO.setProperty("STATUSLOTE", iteVO.getProperty("STATUSLOTE"));
                    }

                    if (dtValidade != null)
                    {
                        estoqueVO.setProperty("DTVAL", dtValidade);
                    }
                    if (dtFabricacao != null)
                    {
                        estoqueVO.setProperty("DTFABRICACAO", dtFabricacao);
                    }
                    entityFacade.createEntity("Estoque", (EntityVO) estoqueVO);
                }

                // Relacionar com os pedidos, se houver

                Iterator<DynamicVO> varIterator = entradasVar.iterator();
                DynamicVO varVO = varIterator.hasNext() ? varIterator.next() : null;
                while (varVO != null && qtdNeg.doubleValue() > 0)
                {
                    // The helper is built only when there is a link to distribute, and line 661
                    // processes its rows once after all lots.
                    if (cvpInMemory == null)
                    {
                        cvpInMemory = new CompraVendavariosPedidoInMemory(entityFacade, entradasVar);
                    }

                    // Links whose origin is this same invoice are rejected, and the whole split is
                    // rolled back.
                    if (varVO.asBigDecimalOrZero("NUNOTA").compareTo(varVO.asBigDecimalOrZero("NUNOTAORIG")) == 0)
                    {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00195", new Exception("Não preparado para itens referenciados pela própria nota (exemplo: Produto Acabado e suas Mat.Primas)"));
                    }

                    // Links already at zero are skipped.
                    if ((varVO.asBigDecimalOrZero("QTDATENDIDA").compareTo(BigDecimal.ZERO)) > 0)
                    {
                        if (varVO.asBigDecimalOrZero("QTDATENDIDA").compareTo(qtdNeg) <= 0)
                        {
                            // ficou com menos que a qtdOrig
                            cvpInMemory.createTGFVARInMemory(iteVO, varVO, varVO.asBigDecimalOrZero("QTDATENDIDA"));
                            qtdNeg = qtdNeg.subtract(varVO.asBigDecimalOrZero("QTDATENDIDA"));
                            varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                        }
                        else
                        {
                            // ficou com mais que a qtdOrig
                            cvpInMemory.createTGFVARInMemory(iteVO, varVO, qtdNeg);
                            varVO.setProperty("QTDATENDIDA", varVO.asBigDecimalOrZero("QTDATENDIDA").subtract(qtdNeg));
                            qtdNeg = BigDecimal.ZERO;
                        }
                    }

                    varVO = varIterator.hasNext() ? varIterator.next() : null;
                }

                primeiroItem = false;
            }

            if (cvpInMemory != null)
            {
                cvpInMemory.processTGFVAR();
            }
        }
        catch (Exception e)
        {
            // Any failure, including the validation errors above, goes through this rollback
            // helper.
            this.throwsMGEExceptionRollingBack(e);
        }
        finally
        {
            // The session is closed on every path.
            JapeSession.close(hnd);
        }
    }
}
