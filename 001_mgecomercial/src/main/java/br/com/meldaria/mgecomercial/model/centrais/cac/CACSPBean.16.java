package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoFrete;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.regras.ValidacoesFinanceiro;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session Bean para o CAC.
 */
public class CACSPBean implements SessionBean {

    private SessionContext context;

    /**
     * Seta as configurações de parceiro no body do XML de retorno do método
     *
     * @throws MGEModelException
     */
    public void sugerirConfiguracoesParceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODPARC");
            String tipMov = XMLUtils.getRequiredAttributeAsString(notaElem, "TIPMOV");
            String iSSRetido = XMLUtils.getAttributeAsString(notaElem, "ISSRETIDO");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element configuracoes = new Element("configuracoes");

            // A CODPARC of zero means no partner, so only the request's ISSRETIDO can reach the
            // response. The test uses intValue, so a fractional code below one also counts as
            // zero.
            if (codParc.intValue() != 0) {
                DynamicVO parceiroVO = null;
                try {
                    // A partner code that is not found becomes an error registered as COM_E00216.
                    // The outer catch then rethrows it as MGEModelException.
                    parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
                } catch (FinderException e) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00216", new IllegalArgumentException("Parceiro não encontrado: " + codParc));
                }
                // When a partner is given, the partner's RETEMISS always replaces the ISSRETIDO
                // sent in the request. If RETEMISS is null, ISSRETIDO becomes null and the
                // attribute is left out below.
                if (iSSRetido == null || !iSSRetido.equals(parceiroVO.asString("RETEMISS"))) {
                    iSSRetido = parceiroVO.asString("RETEMISS");
                }

                BigDecimal codTipVenda = BigDecimal.ZERO;

                DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");
                if (cplParcVO != null) {
                    if (cplParcVO.asInt("CODPARCTRANSP") != 0) {
                        XMLUtils.setAttibuteValue(configuracoes, "CODPARCTRANSP", cplParcVO.getProperty("CODPARCTRANSP"));
                    }

                    // A purchase takes the suggested negotiation type for entries, and any other
                    // movement takes the one for exits. A zero suggestion keeps CODTIPVENDA at
                    // zero.
                    if (ComercialUtils.ehCompra(tipMov)) {
                        if (cplParcVO.asInt("SUGTIPNEGENTR") != 0) {
                            codTipVenda = cplParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
                        }
                    } else {
                        if (cplParcVO.asInt("SUGTIPNEGSAID") != 0) {
                            codTipVenda = cplParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
                        }
                    }
                }

                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                // DHALTER is empty when no negotiation type is suggested. Otherwise it holds that
                // type's change time in the same dd/MM/yyyy HH:mm:ss format used elsewhere in this
                // bean.
                String dhalter = codTipVenda.intValue() == 0 ? "" : df.format(ComercialUtils.getTipoNegociacao(codTipVenda).asTimestamp("DHALTER"));
                configuracoes.setAttribute("CODTIPVENDA", codTipVenda.toString());
                configuracoes.setAttribute("DHALTER", dhalter);

                // The seller is read only when CODVEND is non-zero, thanks to short-circuit
                // evaluation. A seller with TIPVEND "C" is reported as zero, just like having no
                // seller.
                if ((parceiroVO.asInt("CODVEND") == 0) || "C".equals(parceiroVO.asDymamicVO("Vendedor").asString("TIPVEND"))) {
                    configuracoes.setAttribute("CODVEND", String.valueOf(BigDecimal.ZERO));
                } else {
                    configuracoes.setAttribute("CODVEND", String.valueOf(parceiroVO.asInt("CODVEND")));
                }

                configuracoes.setAttribute("CODEXEC", String.valueOf(parceiroVO.asInt("CODASSESSOR")));

                // This is a substring test on "O-C-E", so TIPMOV values O, C and E all match here.
                if ("O-C-E".indexOf(tipMov) > -1) {
                    // Null partner fields are sent as empty strings, so these five attributes are
                    // always present for O, C and E.
                    configuracoes.setAttribute("MODELONFDES", parceiroVO.asString("MODELONFDES") == null ? "" : parceiroVO.asString("MODELONFDES"));
                    configuracoes.setAttribute("SERIENFDES", parceiroVO.asString("SERIENFDES") == null ? "" : parceiroVO.asString("SERIENFDES"));
                    configuracoes.setAttribute("NATUREZAOPERDES", parceiroVO.asString("NATUREZAOPERDES") == null ? "" : parceiroVO.asString("NATUREZAOPERDES"));
                    configuracoes.setAttribute("SITESPECIALRESP", parceiroVO.asString("SITESPECIALRESP") == null ? "" : parceiroVO.asString("SITESPECIALRESP"));
                    configuracoes.setAttribute("MOTNAORETERISSQN", parceiroVO.asString("MOTNAORETERISSQN") == null ? "" : parceiroVO.asString("MOTNAORETERISSQN"));
                }
            }

            if (iSSRetido != null) {
                configuracoes.setAttribute("ISSRETIDO", iSSRetido);
            }

            // The configuracoes element is always appended, even when it carries no attributes.
            serviceCtx.getBodyElement().addContent(configuracoes);

        } catch (Exception e) {
            // Every failure, including the registered errors above, reaches the caller as
            // MGEModelException, and the session is closed in finally.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Retorna se o parceiro possui pedidos pendentes negociados nos últimos dias informados.
     *
     * @throws MGEModelException
     */
    public void verificarPedidosPendentesParceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "codParc");
            int diasPdiasParaExibirPedParc = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "diasParaExibirPedParc").intValue();

            // The window spans from today minus N days up to today, and both ends are inclusive in
            // the finder. For N = 30 the start is 30 days before dtFim. A negative N puts the
            // start after the end, so nothing matches.
            Timestamp dtFim = new Timestamp(TimeUtils.getToday());
            // 5 = Calendar.DATE (unidade em dias)
            Timestamp dtInicio = new Timestamp(TimeUtils.add(dtFim.getTime(), -diasPdiasParaExibirPedParc, 5));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Only pending orders (TIPMOV 'P', PENDENTE 'S') of the partner, negotiated within the
            // window, are counted.
            FinderWrapper finder = new FinderWrapper("CabecalhoNota",
                    "this.TIPMOV = 'P' AND this.PENDENTE = 'S' AND this.CODPARC = ? " +
                            " AND this.DTNEG >= ? AND this.DTNEG <= ?",
                    new Object[]{codParc,dtInicio,dtFim});

            Collection<DynamicVO> cabVOs = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Element pedidosPendentesElem = new Element("pedidosPendentes");
            // Only the existence of a row matters, but every matching header is still loaded,
            // because the finder row limit was set to -1.
            if (!cabVOs.isEmpty()) {
                pedidosPendentesElem.setAttribute("possuiPedidosPendentes", "S");
            } else {
                pedidosPendentesElem.setAttribute("possuiPedidosPendentes", "N");
            }

            serviceCtx.getBodyElement().addContent(pedidosPendentesElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Método que retorna a empresa preferencial do parceiro
     */
    public void sugerirEmpresaUsandoPreferenciaParceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codParc");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC = ?", new Object[]{codParc});
            dwfEntityFacade.findByDynamicFinderAsVO(finder);
            DynamicVO parceiro = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);

            Element empresaPreferencialElem = new Element("empresaPreferencial");

            // When the partner has no preferred company, the element is still appended without
            // attributes.
            if (parceiro != null && parceiro.asBigDecimal("CODEMPPREF") != null) {
                empresaPreferencialElem.setAttribute("CODEMPPREF", parceiro.asBigDecimal("CODEMPPREF").toString());
            }

            serviceCtx.getBodyElement().addContent(empresaPreferencialElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Método que retorna o parceiro amarrado ao veículo para preenchimento automatico do cabeçalho.
     *
     * @throws MGEModelException
     */

    public void sugerirParceiroDoVeiculo(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "codVeiculo");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);

            // The parceiro element is added only when the vehicle has a partner, so its absence
            // means there is nothing to suggest.
            if (veiculoVO.asBigDecimal("CODPARC") != null) {
                Element parceiroElem = new Element("parceiro");
                XMLUtils.addAttributeElement(parceiroElem, "codParc", veiculoVO.asBigDecimal("CODPARC"));
                serviceCtx.getBodyElement().addContent(parceiroElem);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Serviço que retorna as configurações das telas da central de financeiro
     * para uma determinada NUNOTA.
     * <p>
     * XML de entrada:
     * <RequestBody>
     * <NOTA NUNOTA=""/>
     * </RequestBody>
     * <p>
     * XML de saída:
     * <telas>
     * <fixaVcto fixaVcto="" abrir="" dataBaseVcto=""/>
     * </telas>
     *
     * @throws MGEModelException
     */
    public void telasParcelasFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element nota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(nota, "NUNOTA");
            CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
            centralFinanceiro.inicializaNota(nuNota);
            Element retorno = new Element("telas");
            Element fixaVcto = new Element("fixaVcto");
            fixaVcto.setAttribute("fixaVcto", String.valueOf(centralFinanceiro.fixarPrimeiroVcto()));
            fixaVcto.setAttribute("abrir", String.valueOf(centralFinanceiro.abrirPopupTiposNegociacao()));

            Timestamp dataBaseVcto = centralFinanceiro.dataBaseVencimento();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            XMLUtils.setAttibuteValue(fixaVcto, "dataBaseVcto", df.format(dataBaseVcto));
            retorno.addContent(fixaVcto);
            serviceCtx.getBodyElement().addContent(retorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Serviço que efetua o rateio do frete nos itens da nota
     */
    public void calcularFreteNota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
            String tipoCalculoStr = XMLUtils.getRequiredAttributeAsString(notaElem, "TIPOCALCULO");

            final CalculoFrete.TipoCalculo tipoCalculo;
            // TIPOCALCULO is matched ignoring case, with F for formula and M for manual. Any other
            // value is registered as COM_E00217.
            if ("F".equalsIgnoreCase(tipoCalculoStr)) {
                tipoCalculo = CalculoFrete.TipoCalculo.FORMULA;
            } else if ("M".equalsIgnoreCase(tipoCalculoStr)) {
                tipoCalculo = CalculoFrete.TipoCalculo.MANUAL;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00217", new Exception("Tipo de cálculo inválido: " + tipoCalculoStr));
            }

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // The manual mode checks run before the transaction opens, so a missing load order or
            // a load order not set to MANUAL_PESO fails before anything is written.
            if (tipoCalculo == CalculoFrete.TipoCalculo.MANUAL) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                if (cabVO.asBigDecimalOrZero("ORDEMCARGA").intValue() == 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00218", new Exception("A Ordem de Carga deve ser informada para o cálculo de frete com valor manual."));
                }
                DynamicVO ordemCargaVO = cabVO.asDymamicVO("OrdemCarga");
                if (ordemCargaVO.asBigDecimalOrZero("TIPCALCFRETE").intValue() != CalculoFrete.TipoCalculoFrete.MANUAL_PESO.intValue()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00219", new Exception("A Ordem de Carga não está configurada com o " +
                            "tipo de cálculo: Valor Manual / Rateio por Peso."));
                }
            }

            // These values are copied into final locals because the anonymous transaction block
            // can only capture effectively final variables.
            final BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            final ServiceContext ctx = serviceCtx;

            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        CalculoFrete calcFrete = new CalculoFrete(jdbc, codUsuLogado);
                        // The freight is always apportioned by weight, and only the calculation
                        // type varies.
                        calcFrete.calcularFrete(nuNota, CalculoFrete.TipoRateio.PESO, tipoCalculo);
                    } catch (CalculoFrete.DistanciaNaoCadastradaException e) {
                        Element eventElement = new Element("event");
                        if (e.codParcOrig != null && e.codParcDest != null) {
                            XMLUtils.setAttibuteValue(eventElement, "CODORIG", e.codParcOrig);
                            XMLUtils.setAttibuteValue(eventElement, "CODDEST", e.codParcDest);

                            setDescriptionAttibute(eventElement, "DESCORIG", "Parceiro", e.codParcOrig, "NOMEPARC");
                            setDescriptionAttibute(eventElement, "DESCDEST", "Parceiro", e.codParcDest, "NOMEPARC");
                        } else if (e.codCidOrig != null && e.codCidDest != null) {
                            XMLUtils.setAttibuteValue(eventElement, "CODORIG", e.codCidOrig);
                            XMLUtils.setAttibuteValue(eventElement, "CODDEST", e.codCidDest);

                            setDescriptionAttibute(eventElement, "DESCORIG", "Cidade", e.codCidOrig, "NOMECID");
                            setDescriptionAttibute(eventElement, "DESCDEST", "Cidade", e.codCidDest, "NOMECID");
                        } else {
                            MGEModelException.throwMe(e);
                        }
                        ctx.addClientEvent("br.com.meldaria.mgecomercial.event.cadastrarDistancia", eventElement);
                        // Throwing after the client event is queued ends the transaction block
                        // with an error, so the event still reaches the client while the outer
                        // catch reports the cancellation as an MGEModelException.
                        throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                    } finally {
                        // The JDBC session is closed on every path, including the cancellation
                        // thrown above.
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Keeps the financial rows whose NUFIN appears in the received list and removes every other
     * row of the note. Rows with DESDOBDUPL 'F' are never touched. An empty list is rejected, and
     * an NUFIN element with no content is ignored, though a missing NUFIN child raises an error.
     */
    private void processaExclusaoFinanceiroNotaConfirmada(BigDecimal nuNota, Collection<?> financeiroElements) throws Exception {
        if (financeiroElements.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00220", new Exception("Número inválido de parcelas do financeiro."));
        }

        Collection<BigDecimal> financeirosDisponiveis = new HashSet<BigDecimal>();

        Iterator<?> ite = financeiroElements.iterator();
        while (ite.hasNext()) {
            Element finElement = (Element) ite.next();
            BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(finElement, "NUFIN"));

            if (nuFin != null) {
                financeirosDisponiveis.add(nuFin);
            }
        }

        ValidacoesFinanceiro validacoesFinanceiro = new ValidacoesFinanceiro();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'F')", new Object[]{nuNota}));
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});

        Iterator<?> ite1 = financeiros.iterator();
        while (ite1.hasNext()) {
            DynamicVO finVO = (DynamicVO) ite1.next();
            // Remove apenas os financeiros que não constam na lista recebida

            if (financeirosDisponiveis.contains(finVO.asBigDecimal("NUFIN"))) {
                continue;
            }

            // Validation runs for each row just before its removal. If one fails midway, removals
            // already made stay unless the surrounding transaction rolls back.
            validacoesFinanceiro.validarExclusaoFinanceiro(finVO, cabVO, topVO, usuVO);

            dwfEntityFacade.removeEntity("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
        }
    }

    /**
     * The container transaction is marked rollback-only before the exception is raised, so no work
     * done in the bean call is committed.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    private void validaValoresFinanceiro(BigDecimal nuNota) throws Exception {
        CACHelper.validaValoresFinanceiro(nuNota);
    }

    private class ValoresCabecalhoNota {
        BigDecimal baseICMS;
        BigDecimal baseICMSFrete;
        BigDecimal baseIPI;
        BigDecimal baseIRF;
        BigDecimal baseISS;
        BigDecimal iCMSFrete;
        BigDecimal nuNota;
        BigDecimal percDesc;
        BigDecimal vlrAnteriorCampo;
        BigDecimal vlrDescServ;
        BigDecimal vlrDescTot;
        BigDecimal vlrDestaque;
        BigDecimal vlrEntrada;
        BigDecimal vlrFrete;
        BigDecimal vlrICMS;
        BigDecimal vlrIPI;
        BigDecimal vlrIRF;
        BigDecimal vlrISS;
        BigDecimal vlrJuro;
        BigDecimal vlrNota;
        BigDecimal vlrSeg;
        String tipMov;
    }
}
