package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

/**
 * Service entry points. Each one opens a JapeSession and closes it in finally. Errors reach the
 * caller as MGEModelException.
 */
public class CACSPBean implements SessionBean {

    /**
     * Replaces the taxes of a note, or of one item, with copies of the taxes on the linked origin
     * items. It answers with the number of rows copied.
     */
    public void copiarImpostosNFOrigem(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            CACHelper.setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal nuNota    = XMLUtils.getAttributeAsBigDecimal(paramsElem, "NUNOTA");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "SEQUENCIA");

            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            // The note must pass this modification check before any tax row is deleted.
            ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", false, true);

            // Existing taxes of the target are deleted before copying. A SEQUENCIA of 0 clears
            // every item of the note, and any other value clears only that item. Together with the
            // NOT EXISTS below, this means the first origin copied for an item wins for each
            // CODIMP/CODINC pair.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND (? = 0 OR this.SEQUENCIA = ?)", new Object[]{
                    nuNota, sequencia, sequencia }));

            // Links where NUNOTAORIG equals NUNOTA are skipped, so a note never copies taxes from
            // itself.
            FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido",
                    "this.NUNOTA = ? AND (? = 0 OR this.SEQUENCIA = ?) AND this.NUNOTA <> this.NUNOTAORIG", new Object[]{ nuNota,
                            sequencia, sequencia }
            );
            Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVar);

            StringBuffer whereDinOrig = new StringBuffer();
            whereDinOrig.append("this.NUNOTA = ? ");
            whereDinOrig.append("AND this.SEQUENCIA = ? ");
            // Placeholder order matters: origin note and item come first, destination note and
            // item last. The params array below is built in that order.
            whereDinOrig.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
            whereDinOrig.append("                AND D2.SEQUENCIA = ? ");
            // Rows created by an earlier link in this same loop count as existing. If two origins
            // feed one destination item, a tax already copied is not copied again.
            whereDinOrig.append("                AND D2.CODIMP = this.CODIMP ");
            whereDinOrig.append("                AND D2.CODINC = this.CODINC) ");

            BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

            FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", whereDinOrig.toString());
            // -1 removes the row limit, so every origin tax of the item is read.
            finderDinOrigem.setMaxResults(-1);

            int qtdDinGeradas = 0;

            Iterator<?> iteVar = buscaTgfVar.iterator();

            while (iteVar.hasNext()) {

                DynamicVO variosPedidosVO = (DynamicVO) iteVar.next();

                // Origin keys fill the first two placeholders and destination keys the last two,
                // matching whereDinOrig.
                Object[] params = new Object[] { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
                        variosPedidosVO.asBigDecimal("SEQUENCIAORIG"), variosPedidosVO.asBigDecimal("NUNOTA"),
                        variosPedidosVO.asBigDecimal("SEQUENCIA") };

                finderDinOrigem.setFinderArguments(params);

                Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);

                Iterator<?> iteratorDin = impostosItemNota.iterator();

                while (iteratorDin.hasNext()) {
                    DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();
                    DynamicVO dinDestVO = dinOrigVO.buildClone();

                    // The key and references are cleared so createEntity inserts a new row.
                    // Keeping them would point back at the origin tax row.
                    dinDestVO.setPrimaryKey(null);
                    dinDestVO.clearReferences();

                    dinDestVO.setProperty("NUNOTA",    variosPedidosVO.asBigDecimal("NUNOTA"));
                    dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
                    dinDestVO.setProperty("CODUSU",    usuarioLogado);
                    dinDestVO.setProperty("DHALTER",   new Timestamp(System.currentTimeMillis()));

                    dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);

                    qtdDinGeradas++;
                }
            }

            // When nothing was copied, this raises an error after the delete has run. The error
            // goes through throwsMGEExceptionRollingBack instead of returning a count of zero.
            if (qtdDinGeradas > 0) {
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "qtdLinhas", qtdDinGeradas);
            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00252", new Exception("Nota de Origem não foi encontrada para copiar os" +
                        " impostos ou não há impostos na nota de origem."));
            }

        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Only codBarras is required. The other filters may be absent and are passed on as read.
     */
    public void getProdutoPorCodigoBarras(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            String codBarras  = XMLUtils.getRequiredAttributeAsString(paramsElem, "codBarras");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            Timestamp dtNeg   = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtNeg");
            String controle   = XMLUtils.getAttributeAsString(paramsElem, "controle");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");

            LancadorItensCodigoBarrasHelper helper = new LancadorItensCodigoBarrasHelper(serviceCtx);
            serviceCtx.getBodyElement().addContent(helper.getProdutoPorCodigoBarras(codBarras, codEmp, dtNeg, controle, nuNota));
        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Adds scanned items to a note, either by raising the quantity on a matching line or by
     * creating a new one, then sends all of them through CACHelper in one call.
     */
    public void salvarProdutoPorCodigoBarras(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            CACHelper.setupTxProperties(paramsElem.getChild("txProperties"));

            BigDecimal nuNota         = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
            BigDecimal codLocalDestino = XMLUtils.getAttributeAsBigDecimal(paramsElem, "localDestino");

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            boolean paramAceitaProdutoRepetido = MGECoreParameter.getParameterAsBoolean("com.aceita.produto.repetido");
            // PRODREP on the TOP overrides the global parameter only when it is set, and only "S"
            // counts as yes. A null PRODREP falls back to com.aceita.produto.repetido.
            boolean topAceitaProdutoRepetido = (topVO.getProperty("PRODREP") == null) ? paramAceitaProdutoRepetido :
                    "S".equals(topVO.asString("PRODREP"));

            Element itensElem = XMLUtils.getRequiredChild(paramsElem, "itens");
            @SuppressWarnings("unchecked")
            Collection<Element> itens = itensElem.getChildren();

            Collection<PrePersistEntityState> itensNotaProcessados = new ArrayList<PrePersistEntityState>();

            for (Element itemElem : itens) {
                // Missing CODPROD, CODLOCAL or QUANTIDADE become zero, so the finder above
                // searches with 0 and not null.
                BigDecimal codProd            = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPROD"));
                BigDecimal codLocal           = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODLOCAL"));
                String controle               = ComercialUtils.trimControleEstoque(XMLUtils.getContentChildAsString(itemElem, "CONTROLE"));
                String codVol                 = XMLUtils.getContentChildAsString(itemElem, "CODVOL");
                BigDecimal qtd                = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "QUANTIDADE"));
                String usaLocal               = XMLUtils.getContentChildAsString(itemElem, "USALOCAL");

                DynamicVO itemNotaOldVO = null;
                DynamicVO itemNotaVO = null;
                PersistentLocalEntity itemNota = null;

                Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
                        "this.NUNOTA = ? and this.CODPROD = ? and this.CODLOCALORIG = ? and this.CONTROLE = ?", new Object[] { nuNota,
                        codProd, codLocal, controle }));
                // When repeats are accepted, every scan creates a new line, even if a matching
                // line already exists.
                if (itensNota.isEmpty() || topAceitaProdutoRepetido) {
                    itemNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                    itemNotaVO.setProperty("CODPROD", codProd);
                    itemNotaVO.setProperty("CODLOCALORIG", codLocal);
                    itemNotaVO.setProperty("CONTROLE", controle);
                }
                else {
                    // If several lines match, only the first one returned gets the added quantity.
                    itemNota = itensNota.iterator().next();
                    itemNotaOldVO = (DynamicVO) itemNota.getValueObject();
                    itemNotaVO = itemNotaOldVO.buildClone();
                }
                // CODLOCALDEST is set only when USALOCAL is "S" and a non-zero destination was
                // sent. A missing destination is treated as zero.
                if (("S".equals(usaLocal)) && (BigDecimalUtil.getValueOrZero(codLocalDestino).longValue() != 0)) {
                    itemNotaVO.setProperty("CODLOCALDEST", codLocalDestino);
                }
                // Enabled before the setProperty calls below, so those properties are accepted on
                // this VO.
                itemNotaVO.setAceptTransientProperties(true);
                itemNotaVO.setProperty("NUNOTA",     nuNota);
                // An empty CODVOL is stored as null.
                itemNotaVO.setProperty("CODVOL",     StringUtils.getEmptyAsNull(codVol));
                // The scanned quantity is added to the current QTDNEG. For example, an existing
                // line with 3 and a scan of 2 ends at 5. A new line starts from its default plus
                // qtd.
                itemNotaVO.setProperty("QTDNEG",     itemNotaVO.asBigDecimalOrZero("QTDNEG").add(qtd));
                itemNotaVO.setProperty("INCLUIDOPORCODBARRA", "true");

                itensNotaProcessados.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemNotaVO, itemNotaOldVO,
                        itemNota));
            }

            // With no itens children, nothing is saved and no result is added to the body.
            if (!itensNotaProcessados.isEmpty()) {
                CACHelper cacHelper = new CACHelper();
                cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
                cacHelper.setAplicarDescontoUnidadesAlternativas(true);
                // Set before incluirAlterarItem so the call runs with this property in the session
                // context.
                JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

                BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(),
                        itensNotaProcessados, true);
                EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                CACHelper.montaResultado(dadosBarramento, itemDAO, serviceCtx);
            }

        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the EDI file for the note numbers listed under notas.
     */
    public void gerarEDI(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            // -1 lifts the finder row limit for this session, so large selections are not cut
            // short.
            hnd.setFindersMaxRows(-1);

            Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            Collection<BigDecimal> notasSelecionadas = new ArrayList<BigDecimal>();
            // Only children named "nota" are read. Other children of notas are ignored.
            for (Element notaElem : (Collection<Element>) notasElem.getChildren("nota")) {
                notasSelecionadas.add(XMLUtils.getContentAsBigDecimal(notaElem));
            }

            CACHelper cacHelper = new CACHelper();
            cacHelper.gerarArquivoEDI(notasSelecionadas, serviceCtx, true);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the price table that the note's TOP resolves for its company and project.
     */
    public void getPrecificacaoPelaTop(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(serviceCtx.getRequestBody(), "nuNota");
            DynamicVO cabVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            // A TOP without a price table returns an empty body, with no precificacaoPelaTop
            // element.
            if (!PrecificadorTopHelper.topTemTabelaDePreco(cabVo.asBigDecimal("CODTIPOPER"))) {
                return;
            }

            PrecificadorTopHelper precificador = new PrecificadorTopHelper(cabVo.asBigDecimal("CODTIPOPER"));
            precificador.setCodEmp(cabVo.asBigDecimal("CODEMP"));
            precificador.setCodProj(cabVo.asBigDecimal("CODPROJ"));

            BigDecimal codTab = precificador.getTabelaPrecoPelaTop();
            Element pptElem = new Element("precificacaoPelaTop");
            XMLUtils.addContentElement(pptElem, "codTab", codTab);

            serviceCtx.getBodyElement().addContent(pptElem);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Raises an error when this installment mode cannot be used. The payment type must allow typed
     * parcels, and settled installments must be changeable.
     */
    public void podeParcelarVariosTipTit(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd  = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            Element paramElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
            BigDecimal codTipVenda = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codTipVenda");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuNota");

            NativeSql query = new NativeSql(jdbc);
            // Any payment parcel with DIGVENDA other than 1 blocks this mode. In SQL a null
            // DIGVENDA does not match <> 1, so it does not block.
            query.appendSql("SELECT DISTINCT 1 FROM TGFPPG WHERE CODTIPVENDA = ? AND DIGVENDA <> 1");
            query.addParameter(codTipVenda);

            if (query.executeQuery().next()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00253", new IllegalStateException("Todas as parcelas do tipo de negociação devem permitir digitar data e valor" +
                        " para que este parcelamento possa ser utilizado. Campo 'Opção de Digitação' da aba Parcelas do Tipo de " +
                        "Negociação"));
            }

            query.resetSqlBuf();
            query.cleanParameters();
            query.appendSql("SELECT COUNT(1) FROM TGFFIN WHERE NUNOTA = ? AND DHBAIXA IS NOT NULL");
            query.addParameter(nuNota);

            ResultSet rs = query.executeQuery();

            // Settled installments block the change only when podeAlterarPedidoProvisionado
            // refuses the note.
            if (rs.next() && (rs.getInt(1) > 0)) {
                if (!ItemFaturadoHelper.podeAlterarPedidoProvisionado(nuNota)) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00254", new MGEModelException("Existem lançamentos baixados que não podem ser excluídos."));
                }
            }
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists rate, name, code, reduced base and value of each tax row returned by the bundled query
     * for the note.
     */
    public void getResumoImpostosNota(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            // Parameters are read before the session opens. A missing parametros element fails
            // without opening one.
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuNota  = XMLUtils.getAttributeAsBigDecimal(parametros, "NUNOTA");

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            nativeSql.loadSql(this.getClass(), "CACSPBean_queResumoImpostos.sql");
            nativeSql.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = nativeSql.executeQuery();

            Element impostos = new Element("impostos");
            while (rs.next()) {
                Element imposto = new Element("imposto");
                XMLUtils.addContentElement(imposto, "ALIQUOTA", rs.getBigDecimal("ALIQUOTA"));
                XMLUtils.addContentElement(imposto, "IMPOSTO",  rs.getString("IMPOSTO"));
                // getInt returns 0 for a null CODIMP, so such rows are sent with CODIMP 0.
                XMLUtils.addContentElement(imposto, "CODIMP",   rs.getInt("CODIMP"));
                XMLUtils.addContentElement(imposto, "BASERED",  rs.getBigDecimal("BASERED"));
                XMLUtils.addContentElement(imposto, "VALOR",    rs.getBigDecimal("VALOR"));

                impostos.addContent(imposto);
            }

            ctx.getBodyElement().addContent(impostos);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Imports serial numbers from a file uploaded earlier into the session.
     */
    public void importarNumeroSerieNotaEntrada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuNota  = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
            BigDecimal numNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "numNota");
            String chaveSessao = XMLUtils.getRequiredAttributeAsString(paramsElem, "chaveSessao");

            // The uploaded file is looked up in the parent HTTP session under chaveSessao. If
            // nothing is stored there, the user has to upload it again.
            FileItem arquivo = (FileItem) MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(chaveSessao);

            if (arquivo == null) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00255", new Exception("O arquivo que está sendo importado não foi encontrado na " +
                        "sessão, portanto, deve ser importado novamente."));
            }

            ctx.getBodyElement().addContent(CACHelper.processaImportacaoNumeroSerie(arquivo, nuNota, numNota, chaveSessao));
        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }
}
