package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.GradeProdutoHelper;
import br.com.meldaria.modelcore.comercial.regras.ExtensoesGarantia;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

    private SessionContext sessionContext;

    public Element gerarMetaDadosCarrinhoElementosAdicionais(String elementName, String entityName, String camposTipoFarolString)
            throws Exception {

        Set<String> camposTipoFarol = StringUtils.buildTokensAsSet(StringUtils.getNullAsEmpty(camposTipoFarolString), "\n",
                new StringUtils.TokenBuilder() {
                    @Override
                    public Object buildToken(String token) {
                        return token;
                    }
                });
        List<EntityPropertyDescriptor> campos = new ArrayList<>();
        campos.addAll(EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName).getSQLProvider().getAllFieldsByName().values());

        Element camposElement = new Element(elementName);

        Map fieldInfo;
        for(EntityPropertyDescriptor epd : campos) {
            EntityField field = epd.getField();
            fieldInfo = (Map) epd.getField().getUserObject();
            if ("S".equals(fieldInfo.get("adicional"))) {
                Element campo = new Element(field.getName());
                XMLUtils.addContentElement(campo, "ID", field.getName());
                XMLUtils.addContentElement(campo, "DESCRICAO", XMLUtils.getStringOrEmpty(field.getDescription()));
                XMLUtils.addContentElement(campo, "TYPE", field.getUserType());

                FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, field.getName());
                Collection<FieldOption> opts = fm.getOptions();

                if (CollectionUtils.isNotEmpty(opts)) {
                    Element options = new Element("OPTIONS");
                    Element opt = null;
                    for(FieldOption fo : opts) {
                        opt = new Element(fo.getDescription());
                        opt.addContent(fo.getValue());
                        options.addContent(opt);
                    }
                    campo.addContent(options);
                }
                Element farolElement = new Element("FAROL");

                String farol = "N";
                if(camposTipoFarol.contains(field.getName())) {
                    farol = "S";
                }

                farolElement.addContent(farol);
                campo.addContent(farolElement);
                camposElement.addContent(campo);
            }
        }

        return camposElement;
    }


    public void salvarConfigBuscaAvancada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Element buscaAvancada = null;
        String resourceID = null;
        try {
            hnd = JapeSession.open();
            buscaAvancada = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "buscaAvancada").clone();
            resourceID = null;
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            boolean usaBuscaPorToken = XMLUtils.getAttributeAsBoolean(buscaAvancada, "usaBuscaToken");
            if(usaBuscaPorToken) {
                resourceID = "BuscaAvancTokenCfg:" + XMLUtils.getRequiredAttributeAsString(buscaAvancada, "resourceID");
            } else {
                resourceID = "BuscaAvancCfg:" + XMLUtils.getRequiredAttributeAsString(buscaAvancada, "resourceID");
            }

            ConfigUtils.salvarConfig(codUsuLogado, resourceID, buscaAvancada);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }



    public void salvarConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = "ConsProdCfg:"
                    + XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "source"));
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            ConfigUtils.salvarConfig(codUsuLogado, resourceID, sourceConfig);
            getConfigConsultaProdutos(ctx);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }




    public void salvarConfigPainelResultado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "source"));
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            ConfigUtils.salvarConfig(codUsuLogado, "PanResultCfg:" + resourceID, sourceConfig);
            ctx.getBodyElement().addContent(processarConfigPainelResultado(codUsuLogado, resourceID));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }



    public void salvarEstadoComponente(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element componenteToSave = XMLUtils.getRequiredChild(ctx.getRequestBody(), "componente");
            String resourceID = XMLUtils.getRequiredAttributeAsString(componenteToSave, "resourceID");
            String identificador = XMLUtils.getRequiredAttributeAsString(componenteToSave, "id");
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            Element estadoConsulta = ConfigUtils.getConfigAsXML(codUsuLogado, "EstadoConsProdCfg:" + resourceID);
            if (estadoConsulta == null) {
                estadoConsulta = new Element("estadoConsulta");
            }
            Element componente = estadoConsulta.getChild(identificador);
            if (componente == null) {
                componente = new Element(identificador);
                estadoConsulta.addContent(componente);
            }

            Collection<Element> estadosCompToSave = componenteToSave.getChildren();
            componente.removeContent();
            for (Element estadoCompToSave : estadosCompToSave) {
                componente.removeChildren(estadoCompToSave.getName());
                componente.addContent((Element) estadoCompToSave.clone());
            }
            ConfigUtils.salvarConfig(codUsuLogado, "EstadoConsProdCfg:" + resourceID, estadoConsulta);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void getExtensoesGarantiaPorProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProd");
            BigDecimal preco = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrPreco");
            NativeSql nativeSQL = new NativeSql(jdbcWrapper);
            nativeSQL.loadSql(ExtensoesGarantia.class, "queGarantia.sql");
            nativeSQL.setNamedParameter("CODPROD", codProd);
            nativeSQL.setNamedParameter("VALOR", preco);
            ResultSet rs = nativeSQL.executeQuery();

            Element extensoesGarantiaElem = new Element("extensoesGarantia");
            while (rs.next()) {
                Element extensaoGarantiaElem = new Element("extensaoGarantia");
                XMLUtils.setAttibuteValue(extensaoGarantiaElem, "CODPLANO", rs.getBigDecimal("CODPLANO"));
                XMLUtils.setAttibuteValue(extensaoGarantiaElem, "NOMEPLANO", rs.getString("NOMEPLANO"));
                XMLUtils.setAttibuteValue(extensaoGarantiaElem, "PRECO", rs.getBigDecimal("PRECO"));
                extensoesGarantiaElem.addContent(extensaoGarantiaElem);
            }

            ctx.getBodyElement().addContent(extensoesGarantiaElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }



    public void incluirAlterarCarrinho(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            Element produtos = XMLUtils.getChild(parametros, "produtos");
            boolean isNuNotaFake = XMLUtils.getAttributeAsBoolean(parametros, "isNuNotaFake");
            if(produtos != null) {
                produtos = (Element) produtos.detach();
            } else {
                produtos = new Element("produtos");
                produtos.addContent(XMLUtils.getRequiredChild(parametros, "produto").detach());
            }

            Boolean inclusaoModeloGradeProduto = XMLUtils.getAttributeAsBoolean(parametros, "inclusaoModeloGradeProduto");
            Boolean inserindo = XMLUtils.getAttributeAsBoolean(parametros, "inserindo");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "nuNota");
            BigDecimal percDesc = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "percDesc");
            Double valorPromocional = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "valorPromocional").doubleValue();



            if (nuNota.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Iterator it = produtos.getChildren().iterator();
            while( it.hasNext() ) {
                Element produto = (Element)it.next();
                if(inclusaoModeloGradeProduto) {
                    inserindo = true;
                    BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(produto, "CODPROD");
                    String controle = XMLUtils.getContentChildAsString(produto, "CONTROLE");

                    boolean removerProduto = "S".equals(XMLUtils.getContentChildAsString(produto, "REMOVERPRODUTOCAR"));
                    if(removerProduto) {
                        it.remove();
                    }

                    dwfFacade.removeByCriteria(new FinderWrapper("Carrinho", "this.CODPROD = ? AND this.CONTROLE = ?",
                            new Object[] { codProd, controle }));
                }

                incluirAlterarCarrinho(produto, nuNota, inserindo, isNuNotaFake, percDesc, valorPromocional);
            }

            ctx.getBodyElement().addContent(produtos);
            Element totalizadores = new Element("totalizadores").addContent(this.getTotalizadoresAdicionaisAtualizados(nuNota).cloneContent());
            ctx.getBodyElement().addContent(totalizadores);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }




    public void incluirAlterarCarrinho(Element produto, BigDecimal nuNota, boolean inserindo,
            BigDecimal percDesc, Double valorPromocional) throws Exception{
        incluirAlterarCarrinho(produto, nuNota, inserindo, false, percDesc, valorPromocional);
    }

    public void incluirAlterarCarrinho(Element produto, BigDecimal nuNota, boolean inserindo, boolean isNuNotaFake,
        BigDecimal percDesc, Double valorPromocional) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("Carrinho");
        DynamicVO carrinhoVO = null;
        PersistentLocalEntity persistentCarrinho = null;
        if (inserindo) {
            carrinhoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Carrinho");
            carrinhoVO.setProperty("NUNOTA", nuNota);
        } else {
            persistentCarrinho = dwfEntityFacade.findEntityByPrimaryKey("Carrinho",new Object[]{nuNota,XMLUtils.getContentChildAsBigDecimal(produto, "SEQCAC")});
            carrinhoVO = (DynamicVO)persistentCarrinho.getValueObject();
        }

        for (Object field : produto.getChildren()) {
            Element fieldElem = (Element)field;
            String fieldName = fieldElem.getName();
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get(fieldName);
            if (epd != null) {
                EntityField entityField = epd.getField();
                if (entityField != null && carrinhoVO.containsProperty(fieldName)) {
                    carrinhoVO.setProperty(fieldName, ValueObjectManager.getSingleton().getColumnFromElement(fieldElem, entityField));
                }
            }
        }

        DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{carrinhoVO.asBigDecimalOrZero("CODPROD")});
        DynamicVO cabVO = null;
        DynamicVO topVO = null;

            if (MGECoreParameter.getParameterAsBoolean("com.consulta.produto.simular.desconto") && percDesc.compareTo(new BigDecimal(0.0)) > 0) {
                if (produto.getChild("PRECOUSADO") != null) {
                    carrinhoVO.setProperty("PRECOUSADO", new BigDecimal(produto.getChild("PRECOUSADO").getText()));
                }
                if (produto.getChild("DESCTOTAL") == null) {
                    XMLUtils.addContentElement(produto, "DESCTOTAL", Integer.valueOf(0));
                }

                if (MGECoreParameter.getParameterAsBoolean("com.aplicar.simulacao.desconto.carrinho.itens.nota")) {
                    carrinhoVO.setProperty("DESCTOTAL", BigDecimalUtil.getRounded(new BigDecimal(produto.getChild("DESCTOTAL").getText()), 2));
                } else if (produto.getChild("Perc_PROMO") != null  && valorPromocional > 0.0 && !produto.getChild("Perc_PROMO").getText().isEmpty()) {
                    BigDecimal descPromo = new BigDecimal(produto.getChild("Perc_PROMO").getText());

                    if (descPromo.compareTo(new BigDecimal(0.0)) != 0) {
                        BigDecimal vlrDescPromo = BigDecimalUtil.getRounded(((carrinhoVO.asBigDecimalOrZero("PRECOUSADO")).multiply((descPromo.divide(new BigDecimal(100))))).multiply(carrinhoVO.asBigDecimalOrZero("QTDPRODUTO")), 2);
                        carrinhoVO.setProperty("DESCTOTAL", vlrDescPromo);
                        produto.getChild("DESCTOTAL").setText(carrinhoVO.asBigDecimalOrZero("DESCTOTAL").toString());
                    }
                } else {
                    carrinhoVO.setProperty("DESCTOTAL", BigDecimal.ZERO);
                    produto.getChild("DESCTOTAL").setText(BigDecimal.ZERO.toString());
                }

                if (produto.getChild("PRECOTOTAL") != null) {
                    carrinhoVO.setProperty("PRECOTOTAL", new BigDecimal(produto.getChild("PRECOTOTAL").getText()));
                }
            }


        if (!isNuNotaFake) {
            cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            topVO = cabVO.asDymamicVO("TipoOperacao");
            ContaCorrenteFlexHelper helperFlex = new ContaCorrenteFlexHelper();
            helperFlex.setCabecalhoNota(cabVO);
            helperFlex.setCodProduto(carrinhoVO.asBigDecimal("CODPROD"));
            helperFlex.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob") && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
            helperFlex.setModoCarrinhoCompra(true);
            this.calcularFlex(nuNota, dwfEntityFacade, carrinhoVO, prodVO, cabVO, topVO, helperFlex);
        }

        DynamicVO totalizadorVO = null;

        try {
            totalizadorVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TotalizadorAdicional", nuNota);
        } catch (FinderException e) {
            if (totalizadorVO == null) {
                totalizadorVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("TotalizadorAdicional");
                totalizadorVO.setProperty("NUNOTA", nuNota);
                dwfEntityFacade.createEntity("TotalizadorAdicional", (EntityVO) totalizadorVO);
            }
        }

        carrinhoVO.setProperty("OUTRASCOLUNAS", XMLUtils.getXMLString(produto, "ISO-8859-1").toCharArray());
        Map<String, EntityPropertyDescriptor> camposCarrinho = dao.getSQLProvider().getAllFieldsByName();
        if (inserindo) {
            dwfEntityFacade.createEntity("Carrinho", (EntityVO) carrinhoVO);

            for (Map.Entry<String, EntityPropertyDescriptor> campo : camposCarrinho.entrySet()) {
                if (produto.getChild(campo.getKey()) == null) {
                    Element element = new Element(campo.getKey());
                    element.addContent(carrinhoVO.getProperty(campo.getKey()) != null ? carrinhoVO.getProperty(campo.getKey()).toString() : "");
                    produto.addContent(element);
                }
            }
        } else {
            persistentCarrinho.setValueObject((EntityVO) carrinhoVO);
            Element campoAdicionalElement = null;
            EntityField entityField = null;

            for (Map.Entry<String, EntityPropertyDescriptor> entry : camposCarrinho.entrySet()) {
                campoAdicionalElement = produto.getChild(entry.getKey());
                if (campoAdicionalElement == null) {
                    campoAdicionalElement = new Element(entry.getKey());
                    produto.addContent(campoAdicionalElement);
                }

                entityField = entry.getValue().getField();
                Object value = carrinhoVO.getProperty(entry.getKey());
                if (value != null) {
                    if (!"I".equals(entityField.getUserType()) && !"F".equals(entityField.getUserType())) {
                        if (!"D".equals(entityField.getUserType()) && !"H".equals(entityField.getUserType())) {
                            campoAdicionalElement.setText(value.toString());
                        } else {
                            campoAdicionalElement.setText(TimeUtils.formataDDMMYYYYHHMMSS(value));
                        }
                    } else {
                        campoAdicionalElement.setText(value.toString());
                    }
                }
            }
        }

        if (cabVO != null) {
            String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), carrinhoVO.asBigDecimal("CODPROD"));
            if ("G".equals(tipoControleEstoque)) {
                DynamicVO iteVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                iteVO.setProperty("CONTROLE", carrinhoVO.getProperty("CONTROLE"));
                iteVO.setProperty("QTDNEG", carrinhoVO.getProperty("QTDPRODUTO"));
                iteVO.setProperty("CODPROD", carrinhoVO.getProperty("CODPROD"));
                GradeProdutoHelper.validarGradePadrao(iteVO, cabVO);
            }
        }
    }

    private void calcularFlex(BigDecimal nuNota, EntityFacade dwfEntityFacade, DynamicVO carrinhoVO, DynamicVO prodVO, DynamicVO cabVO, DynamicVO topVO, ContaCorrenteFlexHelper helperFlex) throws Exception {
        calcularFlex(nuNota, dwfEntityFacade, carrinhoVO, prodVO, cabVO, topVO,helperFlex,false);
    }
}
