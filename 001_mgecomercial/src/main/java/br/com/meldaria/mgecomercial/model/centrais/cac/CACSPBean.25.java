package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean {

    /**
     * Verifica se uma nota eh um ct-e pela tipo de operacao.
     * 
     * @throws MGEModelException
     */
    public void getIsCte(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

            Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "nuNota");

            Boolean isCte = Boolean.FALSE;
            
            // Without nuNota in the request no lookup is made and the answer is "N".
            if (nuNota != null) {
                BigDecimal codTipOper = NativeSql.getBigDecimal("CODTIPOPER", "TGFCAB", "NUNOTA = ?", 
                        new Object[] { nuNota });
    
                FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
                        new Object[] {
                        codTipOper });
                Collection c = dwf.findByDynamicFinderAsVO(finder);
                // This assumes the note's operation type exists. If the finder returns nothing,
                // next() throws and the error is reported through MGEModelException.
                DynamicVO topVO = (DynamicVO) c.iterator().next();

                isCte = CTeUtils.ehCTeNaTop(topVO);
            }
            
            Element resultElem = new Element("nota");
            resultElem.setAttribute("isCte", isCte ? "S" : "N");
            
            ctx.getBodyElement().addContent(resultElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Informa se a nota eh de venda ou de compra.
     * 
     * @throws MGEModelException
     */
    public void getTipoMovimento(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element paramElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "nuNota");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota
                    });

            String tipMov = cabVo.asString("TIPMOV");
            // Any movement type that ehVenda rejects is reported as a purchase. Exactly one of the
            // two children is emitted.
            boolean ehVenda = ComercialUtils.ehVenda(tipMov);

            Element tipMovElement = new Element("tipMov");
            if (ehVenda) {
                Element vendaElement = new Element("ehVenda");
                XMLUtils.setText(vendaElement, "S");
                tipMovElement.addContent(vendaElement);
            } else {
                Element compraElement = new Element("ehCompra");
                XMLUtils.setText(compraElement, "S");
                tipMovElement.addContent(compraElement);
            }

            serviceCtx.getBodyElement().addContent(tipMovElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public Element buildItens(BigDecimal nuNota) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
                nuNota
        });
        finder.setOrderBy("this.SEQUENCIA");
        Collection<DynamicVO> checkoutItem = dwfFacade.findByDynamicFinderAsVO(finder);

        Map<String, DynamicVO> itensAgrupados = new LinkedHashMap<String, DynamicVO>();

        ValueObjectManager manager = ValueObjectManager.getSingleton();
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        // Units are converted before the key is built, so VLRUNIT in the key and QTDNEG in the sum
        // are the converted values.
        for (DynamicVO vo : checkoutItem) {

            conversor.configurarPeloItemVO(vo);
            conversor.converteCamposVo(vo, new String[] {
                    "QTDNEG"
            }, new String[] {
                    "VLRUNIT"
            }, false);

            // Items that share product, origin location, CONTROLE, volume and unit price are
            // merged into one line. For example, "10:1:null:UN:5.00" stands for product 10 at
            // location 1 with no CONTROLE. A null CONTROLE or CODVOL appends "null", so lines
            // where both are missing fall into the same group.
            StringBuffer chave = new StringBuffer();
            chave.append(vo.asBigDecimalOrZero("CODPROD")).append(":");
            chave.append(vo.asBigDecimalOrZero("CODLOCALORIG")).append(":");
            chave.append(vo.asString("CONTROLE")).append(":");
            chave.append(vo.asString("CODVOL")).append(":");
            chave.append(vo.asBigDecimalOrZero("VLRUNIT"));

            DynamicVO voAgrupado = itensAgrupados.get(chave.toString());
            if (voAgrupado == null) {
                voAgrupado = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
                // Transient properties must be accepted before CKC_NUCKC and CKC_SEQCKI are set,
                // because they are not fields of ItemNota.
                voAgrupado.setAceptTransientProperties(true);

                manager.copyValueObject(vo, voAgrupado);
                // The LinkedHashMap keeps the groups in order of first occurrence, and the finder
                // sorts by SEQUENCIA, so the output follows the lowest sequence of each group.
                itensAgrupados.put(chave.toString(), voAgrupado);

                voAgrupado.setProperty("CKC_NUCKC", vo.asBigDecimal("NUNOTA"));
                // CKC_SEQCKI is a mutable StringBuffer, so later items can append to it in place.
                // Sequences 1, 3 and 4 in one group give "1,3,4".
                voAgrupado.setProperty("CKC_SEQCKI", new StringBuffer(String.valueOf(vo.asBigDecimal("SEQUENCIA"))));
            } else {
                // Only QTDNEG is summed. Every other field keeps the value of the first item in
                // the group.
                voAgrupado.setProperty("QTDNEG", voAgrupado.asBigDecimalOrZero("QTDNEG").add(vo.asBigDecimalOrZero("QTDNEG"),
                        BigDecimalUtil.MATH_CTX));

                ((StringBuffer) voAgrupado.getProperty("CKC_SEQCKI")).append(",").append(vo.asBigDecimal("SEQUENCIA"));
            }
        }

        Element itensElem = new Element("itens");

        XMLUtils.addAttributeElement(itensElem, "INFORMARPRECO", "true");

        for (DynamicVO vo : itensAgrupados.values()) {

            Element itemElem = new Element("item");

            // NUNOTA and SEQUENCIA are sent empty. The source note and its sequences travel only
            // in CKC_NUCKC and CKC_SEQCKI.
            XMLUtils.addContentElement(itemElem, "NUNOTA", "");
            XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
            XMLUtils.addContentElement(itemElem, "CALCULARDESCONTO", "N");
            XMLUtils.addContentElement(itemElem, "CKC_NUCKC", vo.asBigDecimalOrZero("CKC_NUCKC"));
            XMLUtils.addContentElement(itemElem, "CKC_SEQCKI", ((StringBuffer) vo.getProperty("CKC_SEQCKI")).toString());
            XMLUtils.addContentElement(itemElem, "CODPROD", vo.asBigDecimalOrZero("CODPROD"));
            XMLUtils.addContentElement(itemElem, "QTDNEG", vo.asBigDecimalOrZero("QTDNEG"));
            XMLUtils.addContentElement(itemElem, "CODLOCALORIG", vo.asBigDecimalOrZero("CODLOCALORIG"));
            XMLUtils.addContentElement(itemElem, "CONTROLE", vo.asString("CONTROLE"));
            XMLUtils.addContentElement(itemElem, "CODVOL", vo.asString("CODVOL"));
            XMLUtils.addContentElement(itemElem, "VLRUNIT", vo.asBigDecimalOrZero("VLRUNIT"));
            XMLUtils.addContentElement(itemElem, "PERCDESC", vo.asBigDecimalOrZero("PERCDESC"));
            XMLUtils.addContentElement(itemElem, "INCLUIDOPORCODBARRA", "S");

            itensElem.addContent(itemElem);
        }
        return itensElem;
    }

    /**
     * Conclui um pedido da Central de Vendas Rapidas: converte a venda rapida no
     * formato de nota, inclui e confirma o pedido e processa as liberacoes
     * solicitadas. Quando houver solicitacoes, devolve as liberacoes pendentes no
     * corpo da resposta.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void concluirVendaRapida(ServiceContext ctx) throws MGEModelException {
        // The outer session lasts the whole flow: doConcluirPedidoVR opens its own session and
        // transaction, and the approvals found there are processed afterwards in a separate
        // transaction of this session.
        JapeSession.SessionHandle hnd = null;
        final Collection<LiberacaoSolicitada> solicitacoesEncontradas = new ArrayList<LiberacaoSolicitada>();
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);// Sem limite de linhas.

            CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
            // Transforma os dados de Venda Rápida no formato padrão de Nota
            Element notaElem = centralHelper.convertVRToNota();
            // Colocando a nota convertida no corpo da requisição para que a inclusão da nota realize o processamento.
            ctx.getRequestBody().addContent(notaElem);
            // The returned list holds the approval requests that kept the order from being
            // confirmed. An empty list means the order was confirmed or was left unconfirmed by
            // the TOP.
            solicitacoesEncontradas.addAll(doConcluirPedidoVR(ctx, centralHelper));

            // Remove as liberações da resposta; quando houver solicitações elas são reconsultadas abaixo.
            ctx.getBodyElement().removeChild("liberacoes");

            // Approvals are processed and re-queried only when requests were found. Otherwise the
            // response carries no "liberacoes" element at all.
            if (!solicitacoesEncontradas.isEmpty()) {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws java.lang.Exception {

                        for (LiberacaoSolicitada lib : solicitacoesEncontradas) {
                            LiberacaoAlcadaHelper.processarLiberacao(lib);
                        }
                    }
                });

                // Informação atualizada pois novas liberações foram geradas
                Collection solicitacoesPendentes = CentralVendaRapidaHelper.getLiberacoesPendentes(XMLUtils.getAttributeAsBigDecimal(
                        ctx.getRequestBody().getChild("nota"), "nuCVR"));
                ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(solicitacoesPendentes));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * @param ctx
     * @param centralHelper
     * @return
     * @throws MGEModelException
     */
    private Collection doConcluirPedidoVR(final ServiceContext ctx, final CentralVendaRapidaHelper centralHelper) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection solicitacoesEncontradas = new ArrayList();
        try {
            hnd = JapeSession.open();
            // These session properties must be set before execWithTX so that note inclusion and
            // confirmation inside the block run under them.
            hnd.setFindersMaxRows(-1);
            // Ignora a compensação financeira
            JapeSession.putProperty("ignorar.compensacao.financeira", true);
            // Não permite compensação pela central de notas
            JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(false));
            // Ignora o parâmetro AlteraFin
            JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws java.lang.Exception {
                    Element notaElem = ctx.getRequestBody().getChild("nota");

                    // Inclusion is expected to fill the NUNOTA attribute and the VLRNOTA content
                    // of the note element, which are read right after it.
                    incluirNotaInterno(ctx);

                    BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "NUNOTA");
                    BigDecimal vlrNota = XMLUtils.getContentAsBigDecimal(notaElem.getChild("cabecalho").getChild("VLRNOTA"));

                    // This runs before confirmation and uses the NUNOTA that inclusion has just
                    // produced.
                    CentralVendaRapidaHelper.validarSolicitacoesVR(centralHelper.getNuCVR(), nuNota);

                    XMLUtils.addContentElement(ctx.getBodyElement(), "nuNota", nuNota);
                    XMLUtils.addContentElement(ctx.getBodyElement(), "tipMov", XMLUtils.getAttributeAsString(notaElem, "tipMov"));
                    XMLUtils.addContentElement(ctx.getBodyElement(), "vlrNota", vlrNota);
                    boolean nuncaIncluirConfirmada = "S".equals(XMLUtils.getAttributeAsString(notaElem, "nuncaIncluirConfirmada"));

                    // With nuncaIncluirConfirmada = "S" the note stays unconfirmed but the VR is
                    // still finalized. Approval requests are collected only on the confirming
                    // path.
                    if (nuncaIncluirConfirmada) {
                        XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "N");
                        XMLUtils.addContentElement(ctx.getBodyElement(), "msg", "O pedido não foi confirmado, de acordo com a definição da TOP.");
                        centralHelper.finalizarVR();
                    } else {
                        solicitacoesEncontradas.addAll(CentralVendaRapidaHelper.confirmarPedidoVR(notaElem, centralHelper));

                        // Ainda existem solicitacoes pendentes
                        if (!solicitacoesEncontradas.isEmpty()) {
                            XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "N");
                            // Throwing here aborts the transaction, so the VR is not finalized.
                            // The requests were already added to solicitacoesEncontradas and
                            // notaConfirmada = "N" was written before the throw.
                            throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                        }

                        XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "S");
                        centralHelper.finalizarVR();
                    }
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return solicitacoesEncontradas;
    }

    /**
     * Verifica se a nota possui vinculo com uma importacao XMLS.
     * 
     * @throws MGEModelException
     */
    public void validaNotaImportadaXMLS(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
            // The result of this finder is not read. The answer comes only from the count below.
            dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLS", "this.NUNOTA = ?", new Object[] {
                    nuNota }));

            StringBuffer query = new StringBuffer();
            query.append(" SELECT");
            query.append("\tCOUNT(*)");
            query.append(" FROM ");
            query.append("\tTGWXMLS XMLS");
            query.append(" WHERE");
            query.append("\tXMLS.NUNOTA = :NUNOTA");

            NativeSql queTotServSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            queTotServSql.appendSql(query.toString());
            queTotServSql.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = queTotServSql.executeQuery();
            boolean notaTemVinculoXMLS = false;

            // COUNT(*) always returns one row. Any value above zero means at least one XMLS import
            // references the note.
            if (rs.next()) {
                notaTemVinculoXMLS = rs.getBigDecimal(1).doubleValue() > 0;
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "notaImportada", String.valueOf(notaTemVinculoXMLS));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    public void validaItensRastreadosPorSerie(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");

            StringBuffer query = new StringBuffer();
            query.append(" SELECT");
            query.append("\tCOUNT(*)");
            query.append(" FROM ");
            query.append("\tTGFITE ITE");
            query.append(" INNER JOIN");
            query.append("  TGFPRO PRO");
            query.append(" ON ITE.CODPROD = PRO.CODPROD");
            query.append(" WHERE");
            query.append("\tITE.NUNOTA = :NUNOTA");
            // Only items whose product is flagged WMSPRODRASTSERMED = 'S' are counted. A note with
            // no items yields false.
            query.append(" AND PRO.WMSPRODRASTSERMED = 'S'");

            NativeSql queTotServSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            queTotServSql.appendSql(query.toString());
            queTotServSql.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = queTotServSql.executeQuery();
            boolean temItensRastreados = false;

            if (rs.next()) {
                temItensRastreados = rs.getBigDecimal(1).doubleValue() > 0;
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "itensRastreados", String.valueOf(temItensRastreados));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void processarBaixaPorTipoTituloAposConfirmacao(final BigDecimal nunota) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws java.lang.Exception {
                    // One settlement date and one user are used for every title of the note.
                    Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());
                    BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
                    JapeWrapper financeiroDAO = JapeFactory.dao("Financeiro");
                    Collection<DynamicVO> financeiroVOs = financeiroDAO.find("NUNOTA = ?", new Object[] {
                            nunota });
                    for (DynamicVO financeiro : financeiroVOs) {
                        JapeWrapper tipoTituloDAO = JapeFactory.dao("TipoTitulo");

                        DynamicVO tipTituloVO = tipoTituloDAO.findByPK(new Object[] { financeiro.asBigDecimal("CODTIPTIT") });

                        Boolean fastBaixa = tipTituloVO.asBoolean("FASTBAIXA");

                        // Only titles whose type has FASTBAIXA are settled. The rest are left
                        // untouched.
                        if (fastBaixa) {
                            JapeWrapper contaUsuarioDAO = JapeFactory.dao("ContaUsuario");
                            Collection<DynamicVO> contaVO = contaUsuarioDAO.find("this.CODUSU = ? AND this.CODEMP = ? ", new Object[] {
                                    codUsuLogado, financeiro.asBigDecimal("CODEMP") });
                            // The first bank account registered for the logged user in the title's
                            // company is used.
                            if (contaVO != null && contaVO.size() > 0) {
                                ((FluidUpdateVO) ((FluidUpdateVO) financeiroDAO.prepareToUpdateByPK(new Object[] {
                                        financeiro.asBigDecimal("NUFIN") }).set("PROVISAO", "N")).set("CODCTABCOINT",
                                        ((DynamicVO) contaVO.iterator().next()).asBigDecimal("CODCTABCOINT"))).update();

                                BaixaHelper baixaHelper = new BaixaHelper(financeiro.asBigDecimal("NUFIN"), codUsuLogado);

                                DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
                                DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
                                // A title without nosso número takes the rightmost 9 characters of
                                // the bank document number. For example, "0001234567890" becomes
                                // "234567890". Otherwise the title's own value is kept, even if it
                                // is empty.
                                if (StringUtils.getEmptyAsNull(financeiro.asString("NOSSONUM")) == null
                                        && dadosBancarios.getNumDocumento() != null) {
                                    dadosBaixa.setNossoNum(StringUtils.right(dadosBancarios.getNumDocumento(), 9));
                                } else {
                                    dadosBaixa.setNossoNum(financeiro.asString("NOSSONUM"));
                                }

                                baixaHelper.setDadosBaixa(dadosBaixa);
                                baixaHelper.baixar(dadosBaixa);
                            } else {
                                // A missing account stops the loop and leaves the transaction
                                // block with an error, so no further titles of the note are
                                // settled in this call.
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01361", new Exception("Usuario logado sem conta cadastrada, nota nao foi baixada automaticamente."));
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
