package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean {
    /**
     * Realiza a confirmação de recebimento de um título existente (Financeiro)
     * @param serviceCtx o contexto que invocou o serviço contendo os parâmetros e globais
     * @exception MGEModelException
     */
    public void confirmarRecebimento(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", Boolean.valueOf(true));
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nufin");
            BigDecimal troco = XMLUtils.getAttributeAsBigDecimal(notaElem, "troco");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity financeiroPersistentEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
            DynamicVO financeiroVO = (DynamicVO) financeiroPersistentEntity.getValueObject();
            financeiroVO.setProperty("RECEBIDO", "S");
            if ((troco != null) && (troco.compareTo(BigDecimal.ZERO) > 0)) {
                // Only a positive change amount is recorded. A zero or missing troco leaves
                // TROCOPDV and the header untouched. Example: troco 2.345 is stored as 2.34,
                // because HALF_EVEN keeps the even digit 4.
                financeiroVO.setProperty("TROCOPDV", troco.setScale(2, RoundingMode.HALF_EVEN));
                DynamicVO cabVO = financeiroVO.asDymamicVO("CabecalhoNota");
                // Change accumulates on the note header across confirmations. Example: header
                // TROCO 1.50 plus troco 2.345 gives 3.845, which is saved as 3.84.
                BigDecimal trocoFinalNota = cabVO.asBigDecimal("TROCO") != null ? cabVO.asBigDecimal("TROCO").add(troco) : troco;
                cabVO.setProperty("TROCO", trocoFinalNota.setScale(2, RoundingMode.HALF_EVEN));
                PersistentLocalEntity cabPersistentEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
                cabPersistentEntity.setValueObject((EntityVO) cabVO);
            }
            // The title is saved after the header, with RECEBIDO set to "S" whether or not there
            // is change.
            financeiroPersistentEntity.setValueObject((EntityVO) financeiroVO);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Realiza a inclusão, exclusão e/ou alteração de títulos (Financeiro)
     * @param serviceCtx o contexto que invocou o serviço contendo os parâmetros e globais
     * @exception MGEModelException
     */
    public void incluirAlterarFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            boolean isParcelamentoVariosTipTit = XMLUtils.getAttributeAsBoolean(notaElem, "isParcelamentoVariosTipTit");
            JapeSession.putProperty("mgecom.cac.parcelamento.varios.tiptit", Boolean.valueOf(isParcelamentoVariosTipTit));
            boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(notaElem, "isFromPDVWeb");
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", Boolean.valueOf(isFromPDVWeb));
            boolean alterarDadosParcelas = XMLUtils.getAttributeAsBoolean(notaElem, "isAlterarDadosParcelas");
            List<?> itens = XMLUtils.getRequiredChild(notaElem, "itens").getChildren("item");
            if (XMLUtils.getAttributeAsBoolean(notaElem, "confirmandoAlteracoes")) {
                // The exclusion runs before the empty-items check, so an empty item list still
                // fails the call after the exclusion has run.
                processaExclusaoFinanceiroNotaConfirmada(XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA"), itens);
            }
            if (itens.isEmpty()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00209", new PersistenceException("Erro interno: Não foram informados itens na inclusão/alteração da entidade Financeiro."));
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO finVOParcelamento = null;
            if (isParcelamentoVariosTipTit) {
                BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(notaElem, "nufin");
                finVOParcelamento = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin).getValueObject();
                // Resolve apenas os proxies de campos do título usado como modelo das novas parcelas
                finVOParcelamento.setProperty("_$resolve_only_fieldproxies_", Boolean.valueOf(true));
                finVOParcelamento.resolveProxies();
                // Every title of the note is removed before being rebuilt, except those with
                // DESDOBDUPL 'F'. A null DESDOBDUPL counts as ' ', so those titles are removed
                // too.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND nullValue(this.DESDOBDUPL, ' ') <> 'F'", finVOParcelamento.asBigDecimal("NUNOTA")));

            }

            BigDecimal nuNota = null;
            BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
            BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
            for (Iterator<?> ite = itens.iterator(); ite.hasNext();) {
                Element itemElem = (Element) ite.next();
                List<PrePersistEntityState> finStates = new ArrayList<PrePersistEntityState>();
                if (isParcelamentoVariosTipTit) {
                    finStates.addAll(buildFinanceirosVariosTipTit(itemElem, finVOParcelamento, dwfEntityFacade));
                } else {

                    if (alterarDadosParcelas) {
                        Timestamp dtVenc = XMLUtils.getContentChildAsTimeStamp(itemElem, "DTVENC");
                        if (dtVenc != null) {
                            FinanceiroUtils.PrazoVencimento prazoVencimento = FinanceiroUtils.getPrazoVencimento(XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA"), null, dtVenc);
                            XMLUtils.addContentElement(itemElem, "PRAZO", prazoVencimento.getPrazo());
                        }
                    }
                    Timestamp dtPrazo = XMLUtils.getContentChildAsTimeStamp(itemElem, "DTPRAZO");
                    BigDecimal nufin = XMLUtils.getContentChildAsBigDecimal(itemElem, "NUFIN");
                    if ((nufin == null) && (dtPrazo != null)) {
                        // New titles (no NUFIN) never keep an incoming DTPRAZO. Only existing
                        // titles send it on.
                        XMLUtils.getChild(itemElem, "DTPRAZO").setText("");
                    }
                    PrePersistEntityState finState = CACHelper.buildPrePersistState(itemElem, "Financeiro");
                    finStates.add(finState);
                }
                for (PrePersistEntityState finState : finStates) {
                    bRegras.executeBefore(finState);
                    if (finState.isNew()) {
                        PersistentLocalEntity entity = dwfEntityFacade.createEntity(finState.getDao().getEntityName(), (EntityVO) finState.getNewVO());
                        finState.setEntity(entity);
                    } else {
                        finState.getEntity().setValueObject((EntityVO) finState.getNewVO());
                    }
                    bRegras.executeAfter(finState);
                    bRegras.getDadosBarramento().addPKEnvolvida((EntityPrimaryKey) finState.getEntity().getPrimaryKey());
                    // Only the NUNOTA of the first persisted title is kept. It is the one later
                    // passed to validaValoresFinanceiro.
                    if (nuNota == null) {
                        DynamicVO vo = (DynamicVO) finState.getEntity().getValueObject();
                        nuNota = vo.asBigDecimal("NUNOTA");
                    }
                    // Bus data is merged and then reset for each state, so each primary key is
                    // gathered exactly once into the combined result.
                    dadosBarramento.addDadosBarramento(bRegras.getDadosBarramento());
                    bRegras.reset();

                    // CMC7 do título
                    Element requestBodyElement = serviceCtx.getRequestBody();
                    // A missing CODBCO_CMC7 reads as zero, which skips the CMC7 step.
                    BigDecimal banco = XMLUtils.getAttributeAsBigDecimalOrZero(requestBodyElement.getChild("nota"), "CODBCO_CMC7");
                    DynamicVO finVO = finState.getNewVO();

                    // Só processa o CMC7 quando há banco informado e o tipo de título tem TPAGNFCE = 02
                    JapeWrapper tituloDAO = JapeFactory.dao("TipoTitulo");
                    DynamicVO titulo = tituloDAO.findByPK(new Object[] { finVO.asBigDecimal("CODTIPTIT") });

                    if (banco.compareTo(BigDecimal.ZERO) > 0 &&
                            finVO.asBigDecimal("NUFIN").compareTo(BigDecimal.ZERO) > 0 &&
                            "02".equals(titulo.asString("TPAGNFCE"))) {
                        cmc7(dwfEntityFacade, requestBodyElement, banco, finVO);
                    }
                }

            }
            validaValoresFinanceiro(nuNota);
            CACHelper.montaResultado(dadosBarramento, dwfEntityFacade.getDAOInstance("Financeiro"), serviceCtx);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Expands one item into one or more new titles of type CODTIPTIT, cloned from defaultFinVO.
     * defaultFinVO is changed in place, so values written here carry over to the next item that
     * uses the same template.
     */
    private List<PrePersistEntityState> buildFinanceirosVariosTipTit(Element financeiroElem, DynamicVO defaultFinVO, EntityFacade dwfEntityFacade) throws Exception {

        List<PrePersistEntityState> finStates = new ArrayList<PrePersistEntityState>();

        // dados informados no item
        BigDecimal codTipTit = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "CODTIPTIT");
        BigDecimal qtdParcelas = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "QTDPARCELAS");
        BigDecimal prazoEntreParcelas = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "PRAZOPARCELAS");
        BigDecimal vlrDesdob = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "VLRDESDOB");
        Timestamp dtVenc = XMLUtils.getContentChildAsTimeStamp(financeiroElem, "DTVENC");

        DynamicVO cabVO = defaultFinVO.asDymamicVO("CabecalhoNota");
        DynamicVO tipNegVO = cabVO.asDymamicVO("TipoNegociacao");
        DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
        DynamicVO tiptitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("TipoTitulo", codTipTit).getValueObject();

        EntityDAO daoFinanceiro = DataDictionaryUtils.getDao("Financeiro", dwfEntityFacade);
        // Copies the item's XML fields onto the template before it is cloned for each parcel.
        ValueObjectManager.getSingleton().updateValueObject(defaultFinVO, financeiroElem, daoFinanceiro);

        dtVenc = ComercialUtils.dataInicialParaCalcularPrazo(tipNegVO, parcVO, dtVenc);
        // prazoEntrada decides whether the first or only parcel is also moved by vctSegunda. Later
        // parcels are always moved.
        boolean prazoEntrada = TimeUtils.getDifference(dtVenc, ComercialUtils.dataBaseVencimento(cabVO), false) > 0;
        if (qtdParcelas.intValue() > 1) {

            BigDecimal vlrParcela;
            if (CentralFinanceiro.isTruncarParcelas(cabVO) || tiptitVO.asBoolean("TRUNCPARCELA")) {
                // Example: 100.00 in 3 parcels gives 33.33 each, truncated or rounded alike.
                // 200.00 in 3 gives 66.66 truncated or 66.67 rounded.
                vlrParcela = BigDecimalUtil.truncate(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2);
            } else {
                vlrParcela = BigDecimalUtil.getRounded(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2);
            }

            // This is the remainder the parcels miss. Example: 100.00 - 3 × 33.33 = 0.01, and
            // 200.00 - 3 × 66.67 = -0.01. It can be negative when rounding goes up.
            BigDecimal vlrErro = vlrDesdob.subtract(vlrParcela.multiply(qtdParcelas, BigDecimalUtil.MATH_CTX));

            Calendar cal = new GregorianCalendar();
            // Várias parcelas
            for (int i = 0; i < qtdParcelas.intValue(); i++) {
                // The calendar restarts from dtVenc on every pass, so offsets are measured from
                // the first due date and do not pile up. Example: an interval of 30 and i = 2
                // gives dtVenc + 60 days.
                cal.setTimeInMillis(dtVenc.getTime());
                int prazo = prazoEntreParcelas.intValue() * i;
                if (prazo > 0) {
                    if ((tipNegVO.asBoolean("FIXAVENC")) && (prazoEntreParcelas.intValue() == 30)) {
                        // Calendar field 2 is MONTH. With FIXAVENC and a 30-day interval, parcels
                        // fall on the same day of each following month rather than every 30 days.
                        cal.add(2, i);
                    } else {
                        // Calendar field 5 is DAY_OF_MONTH, so the offset is counted in days.
                        cal.add(5, prazo);
                    }
                }

                // DTPRAZO keeps the raw computed date. Only DTVENC receives the vctSegunda
                // adjustment below.
                defaultFinVO.setProperty("DTPRAZO", new Timestamp(cal.getTimeInMillis()));
                defaultFinVO.setProperty("RECEBIDO", null);

                // The first parcel (prazo 0) is only moved when prazoEntrada is set.
                if (prazo > 0 || (i == 0 && prazoEntrada)) {
                    cal.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(cal.getTimeInMillis()), cabVO, parcVO.asBigDecimal("CODPARC")).getTime());
                }

                Timestamp proxVenc = new Timestamp(cal.getTimeInMillis());
                PrePersistEntityState finState = novoFinanceiroParcelamentoVariosTipTit(dwfEntityFacade, defaultFinVO, codTipTit, vlrParcela, proxVenc);
                finStates.add(finState);
            }

            if (vlrErro.doubleValue() != 0.0D) {
                // The remainder goes to the last parcel, unless the note or title type asks for
                // rounding on the first one. Example: 33.33 + 0.01 gives 33.34 on the chosen
                // parcel.
                DynamicVO erroFinVO = ((PrePersistEntityState) finStates.get(!CentralFinanceiro.isArredondarPrimeiraParcela(cabVO) && (!tiptitVO.asBoolean("ARREDPRIMEIRAPARC")) ? finStates.size() - 1 : 0)).getNewVO();
                erroFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(erroFinVO.asBigDecimal("VLRDESDOB").add(vlrErro), 2));

            }
        } else {
            // A single parcel carries the full VLRDESDOB with no split and no remainder.
            defaultFinVO.setProperty("DTPRAZO", dtVenc);
            if (prazoEntrada) {
                dtVenc = ComercialUtils.vctSegunda(dtVenc, cabVO, parcVO.asBigDecimal("CODPARC"));
            }
            PrePersistEntityState finState = novoFinanceiroParcelamentoVariosTipTit(dwfEntityFacade, defaultFinVO, codTipTit, vlrDesdob, dtVenc);
            finStates.add(finState);
        }

        return finStates;
    }

    /**
     * Builds a new title from a clone, so each parcel gets its own values even though defaultFinVO
     * keeps changing between calls.
     */
    private PrePersistEntityState novoFinanceiroParcelamentoVariosTipTit(EntityFacade dwfEntityFacade, DynamicVO defaultFinVO, BigDecimal codTipTit, BigDecimal vlrDesdob, Timestamp dtVenc) throws Exception {
        DynamicVO finVO = defaultFinVO.buildClone();
        // Clearing the key, NUFIN and SEQUENCIA makes the clone persist as a new record instead of
        // overwriting the template.
        finVO.setPrimaryKey(null);
        finVO.clearReferences();

        finVO.setProperty("NUFIN", null);
        finVO.setProperty("RECEBIDO", null);

        finVO.setProperty("CODTIPTIT", codTipTit);
        finVO.setProperty("VLRDESDOB", vlrDesdob);
        finVO.setProperty("DTVENC", dtVenc);
        finVO.setProperty("DHBAIXA", null);
        finVO.setProperty("DHTIPOPERBAIXA", null);
        finVO.setProperty("SEQUENCIA", null);

        // These amounts are zeroed so the clone carries none of the template's settled, tax or
        // interest values. Only VLRDESDOB is set.
        String[] camposAResetar = { "VLRALIBERAR", "VLRATUAL", "VLRBAIXA", "VLRCESSAO", "VLRCHEQUE", "VLRDESC", "VLRDESCEMBUT", "VLRFATCARTAO", "VLRICMS", "VLRINSS", "VLRIRF", "VLRISS", "VLRJURO", "VLRJUROCALC", "VLRJUROEMBUT", "VLRJUROLIB", "VLRJURONEGOC", "VLRLIQUIDO", "VLRMOEDA", "VLRMOEDABAIXA", "VLRMULTA", "VLRMULTACALC", "VLRMULTAEMBUT", "VLRMULTALIB", "VLRMULTANEGOC", "VLRPROV", "VLRTOTALCALC", "VLRTROCO", "VLRVARCAMBIAL", "VLRVENDOR" };

        for (String campo : camposAResetar) {
            finVO.setProperty(campo, BigDecimal.ZERO);
        }

        return PrePersistEntityState.build(dwfEntityFacade, "Financeiro", finVO, null);
    }

    /**
     * Realiza inclusão e/ou alteração de itens de uma nota (ItemNota)
     * @param serviceCtx o contexto que invocou o serviço contendo os parâmetros e globais
     * @exception MGEModelException
     */
    public void incluirAlterarItemNota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
            Boolean isAlteracaoMoedaCabecalho = Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "ALTERACAOMOEDA"));
            Boolean isFromPDVWeb = Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "isFromPDVWeb"));
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", isFromPDVWeb);
            verificaSeTemOPCriadaParaItemNotaEvent(nuNota, serviceCtx);
            boolean limparCarrinho = XMLUtils.getAttributeAsBoolean(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "LIMPARCARRINHO");
            boolean consultaProdutos = XMLUtils.getAttributeAsBoolean(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "consultaProdutos");
            // The cart and extra totals are cleared only for a positive NUNOTA. A zero NUNOTA is
            // skipped even when LIMPARCARRINHO is set.
            if ((limparCarrinho) && (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) > 0)) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                dwfFacade.removeByCriteria(new FinderWrapper("Carrinho", " this.NUNOTA = ? ", nuNota));
                dwfFacade.removeByCriteria(new FinderWrapper("TotalizadorAdicional", " this.NUNOTA = ? ", nuNota));
            }
            CACHelper cacHelper = new CACHelper();
            cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
            JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
            JapeSession.putProperty("verifica.prod.substituto.quando.faltar.estoque.central", Boolean.TRUE);
            JapeSession.putProperty("verifica.prod.alternativo.quando.faltar.estoque.central", Boolean.TRUE);
            JapeSession.putProperty("inclusao.via.consulta.produtos", consultaProdutos);
            // The lock key joins this method with NUNOTA, so item changes to the same note under
            // this key go through the helper one at a time.
            cacHelper.lockResource(nuNota, "br.com.meldaria.mgecomercial.model.centrais.cac.CACSPBean.incluirAlterarItemNota.nunota");

            // Aplica o desconto também às unidades alternativas
            cacHelper.setAplicarDescontoUnidadesAlternativas(true);

            try {
                cacHelper.incluirAlterarItemNota(serviceCtx);
            } catch (Exception e) {
                // During a currency change on the header, the error text goes to the client as an
                // event and the service is cancelled. Any other failure is rethrown unchanged.
                if (isAlteracaoMoedaCabecalho.booleanValue()) {
                    Element elem = new Element("msgAviso");
                    elem.setText(StringUtils.getNullAsEmpty(e.getMessage()));
                    serviceCtx.addClientEvent("br.com.meldaria.central.alteracao.moeda.cabecalho", elem);
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00687", new ServiceCanceledException());
                }
                throw e;
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);

        } finally {
            JapeSession.close(hnd);
        }
    }

}
