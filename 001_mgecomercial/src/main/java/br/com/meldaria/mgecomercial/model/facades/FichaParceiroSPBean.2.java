package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class FichaParceiroSPBean implements SessionBean {
    private SessionContext sessionContext;

    /**
     * Returns the user's saved quick-search configuration or, when there is none, builds and saves
     * a default listing the searchable product fields.
     */
    public void getConfigBuscaMagica(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "BuscaMagica:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);

            if (configuracao == null) {
                configuracao = new Element("configuracao");

                Element configuracaoDefault = new Element("configuracao");

                Element camposBuscaMagica = new Element("camposBuscaMagica");

                Element campoDescricao = new Element("DESCRICAO");
                campoDescricao.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoDescricao);

                Element campoCaracteristicas = new Element("CARACTERISTICAS");
                campoCaracteristicas.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoCaracteristicas);

                Element campoComplemento = new Element("COMPLEMENTO");
                campoComplemento.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoComplemento);

                Element campoReferencia = new Element("REFERENCIA");
                campoReferencia.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoReferencia);

                Element campoGrupo = new Element("GRUPO");
                campoGrupo.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoGrupo);

                Element campoLocalizacao = new Element("LOCALIZACAO");
                campoLocalizacao.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoLocalizacao);

                Element campoMarca = new Element("MARCA");
                campoMarca.setAttribute("MARCA", "S");
                camposBuscaMagica.addContent(campoMarca);

                Element campoReferenciaFornecedor = new Element("REFFORN");
                campoReferenciaFornecedor.setAttribute("REFFORN", "S");
                camposBuscaMagica.addContent(campoReferenciaFornecedor);

                Element campoCodigoProduto = new Element("CODPROD");
                campoCodigoProduto.setAttribute("CODPROD", "S");
                camposBuscaMagica.addContent(campoCodigoProduto);

                configuracaoDefault.addContent(camposBuscaMagica);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLOutputter xmlOutputer = new XMLOutputter();
                xmlOutputer.output(configuracaoDefault, out);
                out.flush();

                // The default is serialized to ISO-8859-1 text and added as text content, so it
                // reaches the client as escaped text inside "configuracao", not as child elements.
                String sourceXML = out.toString("ISO-8859-1");

                configuracao.addContent(sourceXML);

                // The text form is what gets persisted, so the next call reads it back through
                // getConfigAsXML.
                ConfigUtils.salvarConfig(codUsuLogado, identificador, sourceXML);
            }

            ctx.getBodyElement().addContent(configuracao);
        } catch (Exception e) {
            // throwMe wraps any failure, including a missing criterio or resourceID, as an
            // MGEModelException; the session is closed in every case.
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Each config getter keys the stored configuration by user and a "Prefix:resourceID"
     * identifier, so every screen resource keeps its own copy.
     */
    public void getConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "ConsultaProdutos:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);

            if (configuracao == null) {
                // The default is saved only on first use; when restaurarConfig is true,
                // getConfigAsXML decides whether the stored copy is replaced.
                configuracao = getDefaultConfigConsultaProduto();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);

            // The TOP groups are appended only when present, next to the configuration in the same
            // body.
            Element gruposTops = getGruposTops();
            if (gruposTops != null) {
                ctx.getBodyElement().addContent(gruposTops);
            }
        } catch (Exception e) {
            // Marks the container transaction for rollback so that a default saved before the
            // failure is not committed.
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    public void getConfigDadosParceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "DadosParceiro:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);

            if (configuracao == null) {
                configuracao = getDefaultConfigDadosParceiro();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);

            List<EntityPropertyDescriptor> campos = new ArrayList<EntityPropertyDescriptor>();
            // Fields of both entities go into one list, so a name that exists in both appears
            // twice, told apart only by ENTITYNAME.
            campos.addAll(EntityFacadeFactory.getDWFFacade().getDAOInstance("Parceiro").getSQLProvider().getAllFieldsByName().values());
            campos.addAll(EntityFacadeFactory.getDWFFacade().getDAOInstance("ComplementoParc").getSQLProvider().getAllFieldsByName().values());

            Element camposParceiroElem = new Element("camposParceiro");
            for (EntityPropertyDescriptor epd : campos) {
                EntityField entityField = epd.getField();
                Element campoParceiroElem = new Element("campo");
                campoParceiroElem.setAttribute("NOME", entityField.getName());
                campoParceiroElem.setAttribute("DESCRICAO", entityField.getDescription());
                // The entity name is two parents up from the field, which tells the client whether
                // the field belongs to Parceiro or ComplementoParc.
                campoParceiroElem.setAttribute("ENTITYNAME", entityField.getParentObject().getParentObject().getName());
                int sqlType = entityField.getSqlType();
                // 6, 7 and 8 are java.sql.Types FLOAT, REAL and DOUBLE; only these get
                // DECIMAL="true", which getDadosParceiro later passes to the value resolver.
                if ((sqlType == 6) || (sqlType == 7) || (sqlType == 8))
                    campoParceiroElem.setAttribute("DECIMAL", "true");
                camposParceiroElem.addContent(campoParceiroElem);
            }

            ctx.getBodyElement().addContent(camposParceiroElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    public void getConfigGiroNegociacoes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();

            boolean restaurarConfig = false;

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "GiroNegociacoes:" + resourceID;
            restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (configuracao == null) {
                configuracao = getDefaultConfigGiroNegociacoes();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);

            Element gruposTops = getGruposTops();
            if (gruposTops != null)
                ctx.getBodyElement().addContent(gruposTops);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    public void getConfigIndicadores(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterioConfig = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String identificador = XMLUtils.getRequiredAttributeAsString(criterioConfig, "identificador");
            boolean mostrarIndicadoresSistema = XMLUtils.getAttributeAsBoolean(criterioConfig, "mostrarIndicadoresSistema");
            boolean restaurarConfig = false;

            // Reads the same "criterio" child again, optionally this time; it has already been
            // required above, so the check only guards a missing element.
            Element criterio = ctx.getRequestBody().getChild("criterio");
            if (criterio != null)
                restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            // When system indicators are not requested, the saved configuration is returned as it
            // is, and a user with none gets no configuration element at all.
            if (mostrarIndicadoresSistema) {
                if (configuracao == null) {
                    configuracao = getDefaultConfigIndicadores();
                    ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
                } else {
                    // Adds the system indicators missing from the saved configuration
                    LinkedHashMap<String, Element> defaultConfig = (LinkedHashMap) ReflectUtils.buildMapFromCollection(getDefaultConfigIndicadores().getChildren(), new ReflectUtils.KeyBuilder()  {
                        public Object build(Object item) {
                            return XMLUtils.getContentAsString(((Element)item).getChild("IDENTIFICADOR"));
                        }
                    }, LinkedHashMap.class);
                    if (defaultConfig != null) {
                        for (Element indicadorConfig : (List<Element>)configuracao.getChildren()) {
                            String id = XMLUtils.getContentAsString(indicadorConfig.getChild("IDENTIFICADOR"));
                            // Removing every identifier already saved leaves only the defaults the
                            // user does not have yet; saved entries are never replaced or
                            // reordered.
                            defaultConfig.remove(id);
                        }

                        for (Element indicadorDefConfig : defaultConfig.values())
                            configuracao.addContent((Element)indicadorDefConfig.detach());
                    }
                }
            }
            // Access filtering runs on every path, including a configuration that was just saved,
            // so the stored copy may hold indicators this response leaves out.
            if (configuracao != null) {
                retiraIndicadoresProibidos(configuracao, UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade()));
                ctx.getBodyElement().addContent(configuracao);
            }
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Removes from the configuration the indicators the user's financial permissions do not allow.
     */
    private void retiraIndicadoresProibidos(Element configIndicadores, UsuarioUtil.AcessosCadastroUsuario acessos) {
        Collection<Element> indicadoresProibidos = new ArrayList<Element>();

        for (Element indicador : (List<Element>)configIndicadores.getChildren()) {
            if (!indicadorEhPermitido(acessos, XMLUtils.getRequiredContentChildAsString(indicador, "IDENTIFICADOR"))) {
                indicadoresProibidos.add(indicador);
            }
        }

        for (Element indicadorProibido : indicadoresProibidos)
            indicadorProibido.detach();
    }

    /**
     * Only the three financial indicators are gated by user access; any other identifier,
     * including one that is unknown, is allowed.
     */
    private boolean indicadorEhPermitido(UsuarioUtil.AcessosCadastroUsuario acessos, String identificador) {
        boolean permitido = true;
        if ("Identificador_TotalAReceber".equals(identificador)) {
            permitido = acessos.exibirReceitas();
        }
        else if ("Identificador_TotalAPagar".equals(identificador)) {
          permitido = acessos.exibirDespesas();
        }
        else if ("Identificador_Saldo".equals(identificador)) {
          // The balance combines receivables and payables, so it needs both permissions; a user
          // with only one of them loses it.
          permitido = acessos.exibirDespesas() && acessos.exibirReceitas();
        }
        return permitido;
    }

    /**
     * Builds the panel list from the saved configuration minus the panels this user may not see,
     * plus any allowed default panel not yet present.
     */
    public void getConfigPaineis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "Paineis:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            UsuarioUtil.AcessosCadastroUsuario acesso = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade());

            // Only the keys matter here; the null values are never read. The same map is passed to
            // the default builder, so forbidden panels are neither kept nor added back.
            Map<String, String> paineisProibidos = new HashMap<String, String>();
            if ((!acesso.exibirReceitas()) && (!acesso.exibirDespesas())) {
                paineisProibidos.put("PendenciasFinanceiras", null);
            }
            boolean usaServicoEquifax = false;
            boolean usaServicoBoaVista = false;
            // Both flags are false in this code, so ConsultaEquifax is always in the forbidden
            // set.
            if ((!usaServicoEquifax) && (!usaServicoBoaVista)) {
                paineisProibidos.put("ConsultaEquifax", null);
            }

            if (!acesso.permitirVendas()) {
                paineisProibidos.put("GiroNegociacoes", null);
            }

            if (ApplicationProfileManager.getInstance().isJivaW()) {
                paineisProibidos.put("InformacoesSobreChamadosParceiro", null);
            }
            // Unlike the other getters, the panel configuration is never saved here; defaults are
            // merged into the response on every call.
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (configuracao == null)
                configuracao = new Element("configuracao");
            Set<String> currentConfig = new HashSet<String>();
            // Iterator removal is used so the live "painel" list can shrink while it is being
            // walked; the element is also detached from its parent.
            Iterator<Element> ite = configuracao.getChildren("painel").iterator();
            while (ite.hasNext()) {
                Element e = (Element)ite.next();
                String ident = XMLUtils.getContentChildAsString(e, "IDENTIFICADOR");

                // Panels without an IDENTIFICADOR are kept as they are and never take part in the
                // comparison with the defaults.
                if (ident != null) {
                    if (paineisProibidos.containsKey(XMLUtils.getContentChildAsString(e, "IDENTIFICADOR"))) {
                        ite.remove();

                        e.detach();
                    } else {
                        currentConfig.add(ident);
                    }
                }
            }
            Element defaultConfig = getDefaultConfigPaineis(paineisProibidos);
            // Adds, as clones, only the default panels whose identifier is not already configured,
            // so saved panels keep their order and new ones go at the end.
            for (Element e : (List<Element>)defaultConfig.getChildren("painel")) {
                String ident = XMLUtils.getContentChildAsString(e, "IDENTIFICADOR");
                if ((ident != null) && (!currentConfig.contains(ident))) {
                    configuracao.addContent((Element)e.clone());
                }
            }
            ctx.getBodyElement().addContent(configuracao);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    public void getConfigPendenciasFinanceiras(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            boolean restaurarConfig = false;

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            if (criterio != null) {
                restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");
            }
            String identificador = "PendenciasFinanceiras:" + resourceID;

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (configuracao == null) {
                configuracao = getDefaultConfigPendenciasFinanceiras();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the configured visible fields of one partner, with their values, and its active
     * contacts.
     */
    public void getDadosParceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");

            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            // The lookup takes no restore flag, and the default is not saved here, so only
            // getConfigDadosParceiro persists this configuration.
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, "DadosParceiro:" + resourceID);

            if (configuracao == null) {
                configuracao = getDefaultConfigDadosParceiro();
            }

            Element parceiroElem = new Element("parceiro");

            DynamicVO parceiroVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
            DynamicVO parceiroGruEconomicVO = null;
            // The economic group partner is optional; if its code points at no record, the
            // FinderException is ignored and the value is resolved against a null VO.
            if (parceiroVO.getProperty("CODPARCGRUECONOMICO") != null) {
                try {
                    parceiroGruEconomicVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", (Object)parceiroVO.getProperty("CODPARCGRUECONOMICO"));
                } catch (FinderException e) {
                }
            }
            // Requires the configuration to have a camposVisiveis child; without it, this call
            // fails with a NullPointerException that is rethrown below.
            List<Element> camposConfigElem = configuracao.getChild("camposVisiveis").getChildren();

            Element camposElem = new Element("campos");

            FieldValueResolver resolver = new FieldValueResolver();
            for (Element campoConfigElem : camposConfigElem) {
                // Each configured field is cloned so that adding the value does not change the
                // configuration tree that was loaded.
                Element campoElem = (Element)campoConfigElem.clone();

                String nomeCampo = XMLUtils.getRequiredAttributeAsString(campoElem, "NOME");

                String entityName = XMLUtils.getAttributeAsString(campoElem, "ENTITYNAME");

                // Configurations that were saved without ENTITYNAME are treated as Parceiro
                // fields.
                if (entityName == null) {
                    entityName = "Parceiro";
                }

                // CODPARCGRUECONOMICO is resolved on the group partner's record, not on the
                // partner being shown.
                if ("CODPARCGRUECONOMICO".equals(nomeCampo))
                    campoElem.addContent(resolver.getFieldValue(entityName, nomeCampo, parceiroGruEconomicVO, XMLUtils.getAttributeAsBoolean(campoElem, "DECIMAL")));
                else {
                    campoElem.addContent(resolver.getFieldValue(entityName, nomeCampo, parceiroVO, XMLUtils.getAttributeAsBoolean(campoElem, "DECIMAL")));
                }

                camposElem.addContent(campoElem);
            }

            parceiroElem.addContent(camposElem);

            // Only active contacts of this partner are listed; the partner itself must exist, or
            // the primary-key lookup above throws.
            Collection<DynamicVO> contatosVOs = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "this.ATIVO = 'S' AND this.CODPARC = ?", new Object[] { codParc }));

            Element contatosElem = new Element("contatos");

            for (DynamicVO contatoVO : contatosVOs) {
                Element contatoElem = new Element("contato");
                XMLUtils.addContentElement(contatoElem, "CODCONTATO", (Object)contatoVO.getProperty("CODCONTATO"));
                XMLUtils.addContentElement(contatoElem, "NOMECONTATO", (Object)contatoVO.getProperty("NOMECONTATO"));
                XMLUtils.addContentElement(contatoElem, "TELEFONE", (Object)contatoVO.getProperty("TELEFONE"));
                XMLUtils.addContentElement(contatoElem, "EMAIL", (Object)contatoVO.getProperty("EMAIL"));
                contatosElem.addContent(contatoElem);
            }

            parceiroElem.addContent(contatosElem);

            ctx.getBodyElement().addContent(parceiroElem);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }
}
