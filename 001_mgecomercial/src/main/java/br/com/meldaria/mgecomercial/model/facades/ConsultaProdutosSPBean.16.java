package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.carrinho.CarrinhoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ConsultaProdutosSPBean implements SessionBean {
    private SessionContext sessionContext;
    private static int precoDaVenda = 0;

    /**
     * Recalculates the flex price of one cart line against note nuNota and writes PRECOUSADO,
     * PRECOBASE, VLRACRESCDESC, PRECOBASEQTD and PRECOTOTAL back into carrinhoVO.
     */
    private void calcularFlex(BigDecimal nuNota, EntityFacade dwfEntityFacade, DynamicVO carrinhoVO,
                              DynamicVO prodVO, DynamicVO cabVO, DynamicVO topVO, ContaCorrenteFlexHelper helperFlex,
                              boolean reiniciaVlrUnit) throws Exception {

        if (helperFlex.temFlex(topVO, prodVO)) {
            //Instancia inicial para nova consulta
            CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
            params.qtdNeg = carrinhoVO.asBigDecimalOrZero("QTDPRODUTO");
            params.nuNota = carrinhoVO.asBigDecimalOrZero("NUNOTA");
            params.codProd = carrinhoVO.asBigDecimalOrZero("CODPROD");
            params.codVol = carrinhoVO.asString("CODVOL");
            params.codLocal = carrinhoVO.asBigDecimalOrZero("CODLOCAL");
            params.controle = carrinhoVO.asString("CONTROLE");
            params.codVend = cabVO.asBigDecimalOrZero("CODVEND");

            EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
            CentralItemNota cin = new CentralItemNota();

            // The note must be initialized before inicializaProduto, which prices the product in
            // that note's context.
            cin.inicializaNota(nuNota);

            ComercialUtils.PrecoUnitarioInfo pui = cin.inicializaProduto(params);
            helperFlex.setPrecoUnitarioInfo(pui);
            // The base flex price depends on the price info just set, so these two calls keep this
            // order.
            helperFlex.calculaPrecoBaseFlex();

            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("NUNOTA", carrinhoVO.getProperty("NUNOTA"));
            itemVO.setProperty("CODPROD", carrinhoVO.getProperty("CODPROD"));
            itemVO.setProperty("CODVOL", carrinhoVO.getProperty("CODVOL"));
            itemVO.setProperty("CODLOCALORIG", carrinhoVO.getProperty("CODLOCAL"));
            itemVO.setProperty("QTDNEG", carrinhoVO.getProperty("QTDPRODUTO"));
            itemVO.setProperty("CONTROLE", carrinhoVO.getProperty("CONTROLE"));
            itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
            itemVO.setProperty("VLRCUS", pui.getVlrCus());
            itemVO.setProperty("VLRUNIT", carrinhoVO.getProperty("PRECOUSADO"));
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX), 2));

            itemVO.setProperty("VLRACRESCDESC", carrinhoVO.getProperty("VLRACRESCDESC"));

            // Fills the remaining ItemNota fields from their relations without attaching the VO,
            // so nothing is persisted by this call.
            itemDAO.populateDeattachedValueObject(itemVO, null, true);

            // When reiniciaVlrUnit is true, a failed flex validation does not abort: the item
            // falls back to the product's computed unit price with zero markup or discount. When
            // false the original error propagates.
            try {
                helperFlex.calculaVlrAcresDesconto(itemVO, carrinhoVO.asDouble("VLRACRESCDESC"));
            } catch (Exception e) {
                if (!reiniciaVlrUnit) {
                    throw e;
                }

                itemVO.setProperty("VLRCUS", pui.getVlrCus());
                itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
                itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX), 2));
                itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
            }

            // Copying back into carrinhoVO is what makes the recalculated values visible to the
            // PRECOTOTAL step below and to the XML built by the caller; carrinhoVO is only changed
            // in memory here.
            carrinhoVO.setProperty("PRECOUSADO", itemVO.getProperty("VLRUNIT"));
            carrinhoVO.setProperty("PRECOBASE", itemVO.getProperty("PRECOBASE"));
            carrinhoVO.setProperty("VLRACRESCDESC", itemVO.getProperty("VLRACRESCDESC"));
            carrinhoVO.setProperty("PRECOBASEQTD", itemVO.getProperty("PRECOBASEQTD"));
        }

        // Total is price times quantity rounded to 2 places, e.g. 3.333 x 3 = 9.999 becomes 10.00.
        // This runs even when the product has no flex, using the stored PRECOUSADO.
        BigDecimal valorTotal = BigDecimalUtil.getRounded(carrinhoVO.asBigDecimalOrZero("PRECOUSADO")
                .multiply(carrinhoVO.asBigDecimalOrZero("QTDPRODUTO"), BigDecimalUtil.MATH_CTX), 2);

        // DESCTOTAL is subtracted only when the parameter is on, the discount is positive and
        // precoDaVenda is not 1; precoDaVenda is a static shared by every instance and is only
        // read in the shown code.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos")
                && carrinhoVO.asBigDecimalOrZero("DESCTOTAL").compareTo(BigDecimal.ZERO)> 0
                && precoDaVenda != 1){
            carrinhoVO.setProperty("PRECOTOTAL", valorTotal.subtract(carrinhoVO.asBigDecimalOrZero("DESCTOTAL")));
        }else {
            carrinhoVO.setProperty("PRECOTOTAL", valorTotal);
        }
    }

    /**
     * Runs the flex markup deletion check for each cart line matched by finder; any line with flex
     * and a positive VLRACRESCDESC may throw, which stops the removal in the caller.
     */
    private void validarExclusaoAcres(EntityFacade dwfFacade, BigDecimal nuNota, FinderWrapper finder) throws Exception {
        DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[]{nuNota});
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        ContaCorrenteFlexHelper helperFlex = new ContaCorrenteFlexHelper();
        helperFlex.setCabecalhoNota(cabVO);
        helperFlex.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob") && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
        helperFlex.setModoCarrinhoCompra(true);

        EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
        Collection<DynamicVO> itensCarrinho = dwfFacade.findByDynamicFinderAsVO(finder);

        for (DynamicVO carrinhoVO : itensCarrinho) {
            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",new Object[]{carrinhoVO.asBigDecimalOrZero("CODPROD")});
            if (helperFlex.temFlex(topVO, prodVO)) {
                DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
                itemVO.setProperty("NUNOTA", carrinhoVO.getProperty("NUNOTA"));
                itemVO.setProperty("CODPROD", carrinhoVO.getProperty("CODPROD"));
                itemVO.setProperty("CODVOL", carrinhoVO.getProperty("CODVOL"));
                itemVO.setProperty("CODLOCALORIG", carrinhoVO.getProperty("CODLOCAL"));
                itemVO.setProperty("QTDNEG", carrinhoVO.getProperty("QTDPRODUTO"));
                itemVO.setProperty("CONTROLE", carrinhoVO.getProperty("CONTROLE"));
                itemVO.setProperty("PRECOBASE", carrinhoVO.getProperty("PRECOBASE"));
                itemVO.setProperty("VLRCUS", carrinhoVO.getProperty("VLRCUS"));
                itemVO.setProperty("VLRUNIT", carrinhoVO.getProperty("PRECOUSADO"));
                // The stored cart values are used as is, with no price recalculation, so the check
                // sees what the cart currently holds.
                itemVO.setProperty("VLRTOT", carrinhoVO.getProperty("PRECOTOTAL"));
                itemVO.setProperty("VLRACRESCDESC", carrinhoVO.getProperty("VLRACRESCDESC"));

                itemDAO.populateDeattachedValueObject(itemVO, null, true);
                // The helper is shared across lines, so the product code is set per line before
                // validating.
                helperFlex.setCodProduto(carrinhoVO.asBigDecimal("CODPROD"));
                if (itemVO.asDouble("VLRACRESCDESC") > 0) {
                    helperFlex.validaExclusaoAcres(itemVO);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    public void getCarrinhoIniciado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "nuNota");
            boolean isNuNotaFake = XMLUtils.getAttributeAsBoolean(parametros, "isNuNotaFake");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityDAO dao = dwfEntityFacade.getDAOInstance("Carrinho");

            Collection<DynamicVO> produtosCarrinho = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("Carrinho", " this.NUNOTA = ?", new Object[]{nuNota}));

            Map<String, EntityPropertyDescriptor> campos = dao.getSQLProvider().getAllFieldsByName();
            Element produtos = new Element("produtosCarrinho");


            DynamicVO cabVO = null;
            DynamicVO topVO = null;

            // A fake note number has no header row, so the lookup is skipped to avoid a finder
            // failure.
            if (!isNuNotaFake) {
                cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        new Object[]{nuNota});
                topVO = cabVO.asDymamicVO("TipoOperacao");
            }

            for (DynamicVO carrinhoVO : produtosCarrinho) {
                ContaCorrenteFlexHelper helperFlex = null;

                if (!isNuNotaFake) {
                    helperFlex = new ContaCorrenteFlexHelper();
                    helperFlex.setCabecalhoNota(cabVO);
                    helperFlex.setCodProduto(carrinhoVO.asBigDecimal("CODPROD"));
                    helperFlex.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob") && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
                    helperFlex.setModoCarrinhoCompra(true);
                }

                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        new Object[]{carrinhoVO.asBigDecimalOrZero("CODPROD")});
                if (!isNuNotaFake) {
                    calcularFlex(nuNota, dwfEntityFacade, carrinhoVO, prodVO, cabVO, topVO, helperFlex, true);
                }

                Element produtoElement = new Element("produto");
                Element campoElemento = null;
                EntityField entityField = null;

                // Only non-null fields become elements; dates and times are formatted as day,
                // month, year and time, all other types use toString.
                for (Map.Entry<String, EntityPropertyDescriptor> entry : campos.entrySet()) {
                    campoElemento = new Element(entry.getKey());
                    entityField = entry.getValue().getField();
                    Object value = carrinhoVO.getProperty(entry.getKey());

                    if (value != null) {
                        if ("F".equals(entityField.getUserType()) || "I".equals(entityField.getUserType())) {
                            campoElemento.addContent(value.toString());
                        } else if ("D".equals(entityField.getUserType()) || "H".equals(entityField.getUserType())) {
                            campoElemento.addContent(TimeUtils.formataDDMMYYYYHHMMSS(value));
                        } else {
                            campoElemento.addContent(value.toString());
                        }
                        produtoElement.addContent(campoElemento);
                    }
                }

                // OUTRASCOLUNAS holds an XML document stored as characters, read and encoded as
                // ISO-8859-1.
                String sourceOutrasColunas = "";
                char[] sourceOutrasColunasInChar = (char[]) carrinhoVO.getProperty("OUTRASCOLUNAS");
                if (sourceOutrasColunasInChar != null) {
                    sourceOutrasColunas = StringUtils.getEmptyAsNull(new String(sourceOutrasColunasInChar));

                    SAXBuilder sax = new SAXBuilder();
                    // external entities are not resolved while parsing the stored columns
                    sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    InputSource input = new InputSource(
                            new ByteArrayInputStream(sourceOutrasColunas.getBytes("ISO-8859-1")));
                    input.setEncoding("ISO-8859-1");
                    // The root element is cloned so it can be detached from the parsed document;
                    // only its direct children are read, and a child whose name already is a
                    // Carrinho property is skipped, so stored extra columns never override the
                    // real fields written above.
                    Element produtoAll = (Element) sax.build(input).getRootElement().clone();

                    if (produtoAll != null) {
                        List<Element> allColumns = produtoAll.getChildren();

                        Iterator it = allColumns.iterator();
                        while (it.hasNext()) {
                            Element column = (Element) it.next();
                            if (!carrinhoVO.containsProperty(column.getName())) {
                                Element newColumn = new Element(column.getName());
                                try {
                                    // A column with no content makes getContent(0) throw; the
                                    // exception is swallowed so the column is still sent, empty.
                                    newColumn.addContent(column.getContent(0).getValue());
                                } catch (Exception e) {
                                    // tudo ok
                                }
                                produtoElement.addContent(newColumn);
                            }
                        }
                    }
                }

                produtos.addContent(produtoElement);
            }

            ctx.getBodyElement().addContent(produtos);
            ctx.getBodyElement().addContent(getTotalizadoresAdicionaisAtualizados(nuNota));
            // Cart totals are computed from the produto elements built above, so they include any
            // flex recalculation done in this call.
            ctx.getBodyElement().addContent(CarrinhoHelper.calcularTotaisCarrinho(produtos.getChildren("produto")).detach());

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the totalizadoresAdicionais element for a note; the session cache is cleared first so
     * totals changed earlier in the same session are reread. A missing row gives an empty element
     * instead of an error.
     */
    public Element getTotalizadoresAdicionaisAtualizados(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        dwfEntityFacade.clearSessionCache("TotalizadorAdicional");

        DynamicVO totalizadorVO = null;
        try {
            totalizadorVO = (DynamicVO) dwfEntityFacade
                    .findEntityByPrimaryKeyAsVO("TotalizadorAdicional", nuNota);
        } catch (FinderException e) {
        }

        Element totalizadores = new Element("totalizadoresAdicionais");
        if (totalizadorVO != null) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance("TotalizadorAdicional");

            EntityField entityField = null;
            Map<String, EntityPropertyDescriptor> camposAdicionais = dao.getSQLProvider().getAllFieldsAdditional();
            for (Map.Entry<String, EntityPropertyDescriptor> entry : camposAdicionais.entrySet()) {
                Element totalizador = new Element(entry.getKey());
                Object value = totalizadorVO.getProperty(entry.getKey());
                entityField = entry.getValue().getField();
                if (value != null) {
                    if ("I".equals(entityField.getUserType()) || "F".equals(entityField.getUserType())) {
                        totalizador.addContent(value.toString());
                    } else if ("D".equals(entityField.getUserType()) || "H".equals(entityField.getUserType())) {
                        totalizador.addContent(TimeUtils.formataDDMMYYYYHHMMSS(value));
                    } else {
                        totalizador.addContent(value.toString());
                    }
                }

                // Every additional field gets an element, empty when its value is null, unlike the
                // cart fields.
                totalizadores.addContent(totalizador);
            }
        }
        return totalizadores;
    }

    /**
     * Removes the cart lines whose SEQCAC values are listed, comma separated, in produtos, or
     * every line of the note when produtos is absent. A zero nuNota returns with an empty body.
     */
    public void removerItemCarrinho(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String produtos = XMLUtils.getAttributeAsString(params, "produtos");
            boolean isNuNotaFake = XMLUtils.getAttributeAsBoolean(params, "isNuNotaFake");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNota");

            if (nuNota.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            if (produtos != null) {
                Collection<BigDecimal> sequencias = StringUtils.buildTokens(produtos, ",",
                        new StringUtils.TokenBuilder() {

                            public Object buildToken(String token) {
                                // A blank token becomes null and the BigDecimal constructor then
                                // throws, so an empty entry such as "1,,2" fails the whole
                                // request.
                                return new BigDecimal(StringUtils.getEmptyAsNull(token));
                            }

                        });

                FinderWrapper finder = new FinderWrapper("Carrinho",
                        "this.NUNOTA = ? AND $IN{this.SEQCAC}IN$ inCollection[1]", new Object[]{nuNota, sequencias});
                finder.setOrderBy("VLRACRESCDESC");

                if (!isNuNotaFake) {
                    // The validation is run before any removal, so one rejected line keeps all
                    // lines in place.
                    validarExclusaoAcres(dwfFacade, nuNota, finder);
                    // A new finder is built for the removal rather than reusing the one already
                    // executed by the validation.
                    finder = new FinderWrapper("Carrinho",
                        "this.NUNOTA = ? AND $IN{this.SEQCAC}IN$ inCollection[1]", new Object[]{nuNota, sequencias});
                    finder.setOrderBy("VLRACRESCDESC");
                }
                dwfFacade.removeByCriteria(finder);
            } else {
                // Without validation, removing the whole cart also skips the markup deletion
                // check.
                dwfFacade.removeByCriteria(new FinderWrapper("Carrinho", " this.NUNOTA = ? ", nuNota));
            }

            Element totalizadores = new Element("totalizadores").addContent(getTotalizadoresAdicionaisAtualizados(nuNota).cloneContent());
            ctx.getBodyElement().addContent(totalizadores);

        } catch (Exception e) {
            // The session context is passed so the transaction is rolled back along with the
            // error.
            SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
