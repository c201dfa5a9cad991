package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.XMLUtils;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.SessionBean;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConsultaProdutosSPBean implements SessionBean {

    private static final Collection<String> CAMPOS_CARACTERISTICA_PROD_DEFAULT = Arrays.asList("COMPLDESC", "GRUPODESCPROD", "MARCA", "UNIDADE", "PESOBRUTO", "PESOLIQ", "AGRUPMIN", "DESCMAX", "REFFORN");

    private static final Collection<String> OUTRAS_INFORMACOES_DEFAULT_STDHIDE = Arrays.asList("APLICACAO_PRODUTO");

    private class Estoque {
        BigDecimal id;
        Collection<BigDecimal> empresas = new ArrayList<BigDecimal>();
        Collection<BigDecimal> locais = new ArrayList<BigDecimal>();
        EntityDAO.CompiledCriteria compiledFilter;
        String descricao;
        boolean subtrairReservas;
        boolean apenasEstEmpNota;
        NativeSql sql;
        List paramsSql;
        ResultSet rsEstoques;

        public Estoque() {
        }

        public void addEmpresa(BigDecimal codEmp) {
            this.empresas.add(codEmp);
        }

        public void addLocal(BigDecimal codLocal) {
            this.locais.add(codLocal);
        }
    }

    private class Preco {
        BigDecimal id;
        BigDecimal multiplicador;
        BigDecimal tabEspecifica;
        String descrTabEspecifica;
        String descricao;
        BigDecimal codTabPreco;
        boolean mostrarPromo;
    }

    enum Tipo {

        LINK("L"), PAINEL("P"), OCULTO("N");

        private String value;

        Tipo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Builds the product query configuration for the user and resource, creating and saving
     * defaults on first use; restaurarConfig is passed through to ConfigUtils.
     */
    private Element getConfigConsultaProdutoAsXML(BigDecimal codUsuLogado, String resourceID, boolean restaurarConfig) throws Exception {
        Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsProdCfg:" + resourceID, restaurarConfig);
        Map<String, FieldMetadata> metaDataCampos = DataDictionaryUtils.getFieldsMetadataByName("Produto");
        if (configuracao == null) {
            configuracao = new Element("configuracao");
            Element caracteristicasProd = new Element("caracteristicasProd");
            caracteristicasProd.addContent(getCamposCaracteristicasDefult());
            configuracao.addContent(caracteristicasProd);
            configuracao.addContent(getOutrasInformacoesProdutoDefult());
            // A freshly built default is persisted right away, so the next load takes the else
            // branch and only refreshes descriptions.
            ConfigUtils.salvarConfig(codUsuLogado, "ConsProdCfg:" + resourceID, configuracao);
        } else {
            // Assumes a stored configuration always has caracteristicasProd/campos; a saved config
            // missing either element makes this chain throw NullPointerException before any field
            // is relabelled.
            List<Element> camposElem = configuracao.getChild("caracteristicasProd").getChild("campos").getChildren();
            for (Element campoElem : camposElem) {
                // Descriptions are refreshed on every load, so a label changed in the data
                // dictionary for Produto overrides the one stored with the user's configuration.
                FieldMetadata fieldMetaDataCampo = metaDataCampos.get(XMLUtils.getAttributeAsString(campoElem, "NOMECAMPO"));
                String descrCampo = XMLUtils.getAttributeAsString(campoElem, "DESCRICAO");
                if (fieldMetaDataCampo != null) {
                    //substitui descricao
                    XMLUtils.addAttributeElement(campoElem, "DESCRICAO", fieldMetaDataCampo.getDescription());
                } else if (descrCampo != null) {
                    //mantem descricao
                    XMLUtils.addAttributeElement(campoElem, "DESCRICAO", descrCampo);
                } else {
                    // Last fallback when the field is unknown to the dictionary and has no stored
                    // description: the field name itself becomes the label, so DESCRICAO is always
                    // set afterwards.
                    XMLUtils.addAttributeElement(campoElem, "DESCRICAO", XMLUtils.getAttributeAsString(campoElem, "NOMECAMPO"));
                }
            }
            Element outrasInfo = configuracao.getChild("outrasInfo");
            // When outrasInfo is absent the list is a detached new ArrayList, so hidden defaults
            // appended below are not written into the configuration element; only an existing
            // outrasInfo receives them.
            List<Element> outrasConfig = outrasInfo == null ? new ArrayList<Element>() : outrasInfo.getChildren("info");
            Set<String> ids = new HashSet<String>();
            String attId = null;
            for (Element itemElem : outrasConfig) {
                attId = itemElem.getAttributeValue("ID");
                ids.add(attId);
            }
            // Panels in OUTRAS_INFORMACOES_DEFAULT_STDHIDE are added as hidden ("N") only when the
            // user's config has no entry with that ID, so an existing user choice for the panel is
            // kept.
            for (String panelID : OUTRAS_INFORMACOES_DEFAULT_STDHIDE) {
                if (!ids.contains(panelID)) {
                    // Adding to the list returned by getChildren attaches the new element to
                    // outrasInfo as live JDOM content; the change is in memory only and is not
                    // saved here.
                    outrasConfig.add(buildOutrasInfElem(panelID, Tipo.OCULTO));
                }

            }
        }
        // The saved screen state is a separate configuration key and is appended after defaults
        // are resolved; it is not saved back as part of ConsProdCfg.
        Element estadoConsProd = ConfigUtils.getConfigAsXML(codUsuLogado, "EstadoConsProdCfg:" + resourceID);
        if (estadoConsProd != null) {
            configuracao.addContent(estadoConsProd);
        }
        return configuracao;
    }

    private Element getOutrasInformacoesProdutoDefult() throws Exception {
        Element outrasInfo = new Element("outrasInfo");
        // Every default panel starts visible as a link ("L"), unlike the panels forced hidden when
        // loading an existing configuration.
        for (String panelID : OUTRAS_INFORMACOES_DEFAULT) {
            outrasInfo.addContent(buildOutrasInfElem(panelID, Tipo.LINK));
        }
        return outrasInfo;
    }

    private Element buildOutrasInfElem(String panelID, Tipo tipo) {
        Element info = new Element("info");
        info.setAttribute("ID", panelID);
        info.setAttribute("TIPO", tipo.getValue());
        return info;
    }

    /**
     * Each default characteristic gets its dictionary description, or its own name when the
     * Produto dictionary does not know the field.
     */
    private Element getCamposCaracteristicasDefult() throws Exception {
        Map<String, FieldMetadata> metaDataCampos = DataDictionaryUtils.getFieldsMetadataByName("Produto");
        Element campos = new Element("campos");
        for (String nomeCampo : CAMPOS_CARACTERISTICA_PROD_DEFAULT) {
            Element campo = new Element("campo");
            campo.setAttribute("NOMECAMPO", nomeCampo);
            FieldMetadata metaDataCampo = metaDataCampos.get(nomeCampo);
            if (metaDataCampo != null) {
                campo.setAttribute("DESCRICAO", metaDataCampo.getDescription());
            } else {
                campo.setAttribute("DESCRICAO", nomeCampo);
            }
            campos.addContent(campo);
        }
        return campos;

    }

    /**
     * Stock definitions keyed by ID; a later entry with the same ID replaces an earlier one, and a
     * null configuration yields an empty map.
     */
    private Map<BigDecimal, Estoque> getConfigEstoques(Element configuracao) throws Exception {
        Element estoquesElem = null;
        if (configuracao != null) {
            estoquesElem = configuracao.getChild("estoques");
        }
        Map<BigDecimal, Estoque> estoques = new HashMap<>();
        if (estoquesElem != null) {
            List<Element> listEstoques = estoquesElem.getChildren();
            for (Element estoqueElem : listEstoques) {
                Estoque estoque = new Estoque();
                estoque.id = XMLUtils.getContentChildAsBigDecimal(estoqueElem, "ID");
                estoque.descricao = XMLUtils.getContentChildAsString(estoqueElem, "DESCRICAO");
                estoque.subtrairReservas = "S".equals(XMLUtils.getContentChildAsString(estoqueElem, "SUBRESERVAS"));
                estoque.apenasEstEmpNota = "S".equals(XMLUtils.getContentChildAsString(estoqueElem, "ESTEMPNOTA"));
                String filterExpression = XMLUtils.getContentChildAsString(estoqueElem, "FILTRO");
                if (filterExpression != null) {
                    // Filters are compiled once without bind values, so any "?" placeholder is
                    // rejected instead of being left unbound.
                    if (filterExpression.indexOf("?") > -1) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00180", new IllegalStateException("Não é possível usar variáveis nos filtros."));
                    }
                    // Stored filters encode line breaks as the literal ${nl}; they are restored
                    // before compiling so multi-line expressions keep their form.
                    filterExpression = filterExpression.replaceAll("\\$\\{nl\\}", "\n");
                    estoque.compiledFilter = EntityFacadeFactory.getDWFFacade().getDAOInstance("Estoque").buildCompiledCriteria(filterExpression);
                }
                Element locaisElem = estoqueElem.getChild("locais");
                if (locaisElem != null) {
                    List<Element> listLocais = locaisElem.getChildren();
                    for (Element localElem : listLocais) {
                        // CODLOCAL and CODEMP are required, so a local or empresa element lacking
                        // them fails the whole load rather than being skipped.
                        estoque.addLocal(XMLUtils.getRequiredContentChildAsBigDecimal(localElem, "CODLOCAL"));
                    }
                }
                Element empresasElem = estoqueElem.getChild("empresas");
                if (empresasElem != null) {
                    List<Element> listEmpresas = empresasElem.getChildren();
                    for (Element empresaElem : listEmpresas) {
                        estoque.addEmpresa(XMLUtils.getRequiredContentChildAsBigDecimal(empresaElem, "CODEMP"));
                    }
                }
                estoques.put(estoque.id, estoque);
            }
        }

        return estoques;
    }

    /**
     * Returns only rows marked EXIBIR="S", each as its visible columns in configured order; a
     * visible row without columns still yields an empty entry.
     */
    private Collection<Collection<Element>> getConfigLinhas(Element configElem) throws Exception {
        Element linhasElem = null;
        if (configElem != null) {
            linhasElem = configElem.getChild("linhas");
        }
        Collection<Collection<Element>> linhas = new ArrayList<>();
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Produto");
        Map camposTabelaProdutos = dao.getSQLProvider().getAllFieldsByName();
        if (linhasElem != null) {
            List<Element> listLinhas = linhasElem.getChildren();
            for (Element linhaElem : listLinhas) {
                boolean exibir = "S".equals(XMLUtils.getContentChildAsString(linhaElem, "EXIBIR"));
                if (exibir) {
                    Collection<Element> colunas = new ArrayList<>();
                    Element colunasElem = linhaElem.getChild("colunas");
                    if (colunasElem != null) {
                        List<Element> listColunas = colunasElem.getChildren();
                        for (Element colunaElem : listColunas) {
                            String exibirColuna = XMLUtils.getAttributeAsString(colunaElem, "EXIBIR");
                            if ("Cadastro".equals(XMLUtils.getContentChildAsString(colunaElem, "TIPO"))) {
                                String fieldName = XMLUtils.getContentChildAsString(colunaElem, "NOMECAMPO");
                                // "Cadastro" columns whose field is neither a Produto column nor a
                                // foreign-entity field are dropped silently, so configs survive
                                // removed fields.
                                if (!camposTabelaProdutos.containsKey(fieldName) && !isCampoEntidadeEstrangeira(fieldName)) {
                                    continue;
                                }
                            }
                            // A column without the EXIBIR attribute counts as visible; only an
                            // explicit value other than "S" hides it.
                            if (exibirColuna == null || "S".equals(exibirColuna)) {
                                colunas.add(colunaElem);
                            }
                        }
                    }
                    linhas.add(colunas);
                }
            }
        }
        return linhas;
    }




    private Element getConfigPainelResultadoDefault() throws Exception {
        SAXBuilder saxBuilder = new SAXBuilder();
        InputStream inputStream = this.getClass().getResourceAsStream("/br/com/meldaria/mgecomercial/model/facades/defaultPainelResultadoConsultaProdutos.xml");
        if (inputStream == null) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00181", new MGEModelException("Erro interno: Painel de Resultado padrão não foi localizado."));
        }
        Document doc = saxBuilder.build(inputStream);
        Element configElem = doc.getRootElement();
        // The root is detached from its Document so the caller can add it under another parent;
        // JDOM refuses content that still has a parent.
        configElem.detach();
        return configElem;
    }

    private Element getConfigPanContextoPreco(BigDecimal tipoTabPrecos, BigDecimal codUsuLogado) throws Exception {
        Element configPanContexto = new Element("contextoPreco");
        XMLUtils.addContentElement(configPanContexto, "TIPOTAB", tipoTabPrecos);
        // Price table types 1, 7 and 8 depend on the logged user's seller, so only these add
        // CODVEND and APELIDO to the context.
        boolean ehRegiaoVendedor = tipoTabPrecos.intValue() == 1;
        boolean ehTipoNegVendedor = tipoTabPrecos.intValue() == 7;
        boolean ehParceiroTipoNegVendedor = tipoTabPrecos.intValue() == 8;
        if (ehRegiaoVendedor || ehTipoNegVendedor || ehParceiroTipoNegVendedor) {
            BigDecimal codVendUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
            // A user without a linked seller gets only TIPOTAB, with no seller data.
            if (codVendUsuLogado != null) {
                DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", codVendUsuLogado);
                XMLUtils.addContentElement(configPanContexto, "CODVEND", codVendUsuLogado);
                XMLUtils.addContentElement(configPanContexto, "APELIDO", (Object) vendedorVO.getProperty("APELIDO"));
            }


        }
        return configPanContexto;
    }

    /**
     * Price columns keyed by ID; entries sharing an ID overwrite each other and MOSTRARPROMO
     * counts as true only for "S".
     */
    private Map<BigDecimal, Preco> getConfigPrecos(Element configuracao) {
        Element precosElem = null;
        if (configuracao != null) {
            precosElem = configuracao.getChild("precos");
        }
        Map<BigDecimal, Preco> precos = new HashMap<>();
        if (precosElem != null) {
            List<Element> listPrecos = precosElem.getChildren();
            for (Element precoElem : listPrecos) {
                Preco preco = new Preco();
                preco.id = XMLUtils.getContentChildAsBigDecimal(precoElem, "ID");
                preco.descricao = XMLUtils.getContentChildAsString(precoElem, "DESCRICAO");
                preco.descrTabEspecifica = XMLUtils.getContentChildAsString(precoElem, "DESCRTABESPECIFICA");
                preco.tabEspecifica = XMLUtils.getContentChildAsBigDecimal(precoElem, "TABESPECIFICA");
                preco.multiplicador = XMLUtils.getContentChildAsBigDecimal(precoElem, "MULTIPLICADOR");
                preco.codTabPreco = XMLUtils.getContentChildAsBigDecimal(precoElem, "CODTABPRECO");
                String mostraPromo = XMLUtils.getContentChildAsString(precoElem, "MOSTRARPROMO");
                preco.mostrarPromo = "S".equals(mostraPromo);
                precos.put(preco.id, preco);
            }
        }
        return precos;
    }

    private String getSqlDetalhesAdicionaisPrecoProduto(Element criterio, BigDecimal codUsuLogado) throws Exception {
        // RESOURCEID is required and prefixed the same way as the main configuration key, so both
        // read the same stored configuration.
        String resourceID = "ConsProdCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID");
        //Carrega SQL para detalhamento adicional do preco do produto, desde que haja configuracao para isto
        String sqlDetalhesAdicionaisProduto = null;
        Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
        if (configuracao != null) {
            Element detalhesAdicionaisPreco = configuracao.getChild("detalhesAdicionaisPreco");
            if (detalhesAdicionaisPreco != null) {
                sqlDetalhesAdicionaisProduto = XMLUtils.getAttributeAsString(detalhesAdicionaisPreco, "SQLADICIONAISPRECO");
            }
        }
        // Null when there is no configuration, no detalhesAdicionaisPreco element, or no
        // SQLADICIONAISPRECO attribute.
        return sqlDetalhesAdicionaisProduto;
    }
}
