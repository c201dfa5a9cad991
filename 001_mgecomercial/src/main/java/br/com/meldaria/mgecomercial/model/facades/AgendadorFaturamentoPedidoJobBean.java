/*
 * Runs scheduled jobs that invoice pending sales orders and then send the resulting notes to
 * electronic authorization, either as NF-e or as NFS-e. onSchedule loads the due schedules and
 * handles each one in turn: it clears obsolete error rows, then executaAgendamento pulls matching
 * order numbers in blocks, montaLote invoices each block one order at a time, and enviaLote sends
 * the new notes in per-company batches. Each schedule ends by booking its next run and queuing a
 * summary e-mail. That e-mail reads the counters in ResultFaturamentoPedido and the
 * pedidosParaFaturar field, so both must be filled before it is sent.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class AgendadorFaturamentoPedidoJobBean extends BaseSPBean implements SessionBean {

    private static final String TIPO_AGENDAMENTO = "FPA";
    private static final String LOTE_NFE = "P";
    /**
     * Order numbers gathered over every block of the schedule now running; it is replaced at the
     * start of each executaAgendamento call and read later by the e-mail step.
     */
    private Collection<BigDecimal> pedidosParaFaturar = new ArrayList<BigDecimal>();

    /**
     * Sets up the "SUP" authentication and service context once, then processes each due schedule
     * in order: clean up, invoice, log the time taken, book the next run and e-mail the summary.
     */
    public void onSchedule() throws Exception, MGEModelException {
        JapeSession.SessionHandle hnd = null;
        ServiceContext sctx = null;
        Collection<DynamicVO> agendamentosVO = null;
        try {
            hnd = JapeSession.open();
            // The schedule list is read before the authentication context is created; only the
            // finder needs the open session.
            agendamentosVO = getAgendamentosVO();
            AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
            auth.makeCurrent();
            sctx = new ServiceContext(null);
            sctx.setAutentication(auth);
            sctx.makeCurrent();
            SPBeanUtils.setupContext(sctx);
            // The flag is stored in the session context so that code running in later sessions can
            // tell the call comes from this scheduler.
            JapeSessionContext.putProperty("agendador.faturamento.pedido", Boolean.valueOf(true));
        } finally {
            JapeSession.close(hnd);
            hnd = null;
        }

        for (DynamicVO agendamentoTarefaVO : agendamentosVO) {
            long start = System.currentTimeMillis();
            logInfo(agendamentoTarefaVO, "Inicio");
            // A new result object is used for each schedule, so the e-mail counts never carry over
            // from one schedule to the next.
            ResultFaturamentoPedido result = new ResultFaturamentoPedido();
            Element config = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
            // This must run before the orders are selected, because the selection skips any order
            // that has a TGFPEFC row.
            removerPedidosComErroObsoletos(agendamentoTarefaVO);
            executaAgendamento(agendamentoTarefaVO, result, config);
            logInfo(agendamentoTarefaVO, "Fim [ " + (System.currentTimeMillis() - start) + " ms ]");
            // The next run is booked even when invoicing failed, because executaAgendamento logs
            // the errors inside the block loop and does not rethrow them.
            agendarProximoDisparo(agendamentoTarefaVO);
            enviarNotificacaoPorEmail(agendamentoTarefaVO, config, new Timestamp(start), result);
        }
    }

    /**
     * Keeps fetching blocks until a block comes back shorter than tamanhoBloco or repeats orders
     * already seen. For example, with a block size of 50, blocks of 50 and then 20 give two
     * passes, and the loop stops after the second.
     */
    private void executaAgendamento(final DynamicVO agendamentoTarefaVO, ResultFaturamentoPedido result, final Element config) throws Exception {
        int tamanhoBloco = XMLUtils.getAttributeAsBigDecimalOrZero(config, "tamanhoBlocoAgend").intValue();
        // A missing, zero or negative tamanhoBlocoAgend attribute falls back to 50 orders per
        // block.
        tamanhoBloco = tamanhoBloco > 0 ? tamanhoBloco : 50;
        // The field gathers every block of this run, because enviarNotificacaoPorEmail and
        // getPedidosNaoFaturados read it later.
        this.pedidosParaFaturar = new ArrayList<BigDecimal>();
        Collection<BigDecimal> pedidosBloco = null;
        do {
            pedidosBloco = getPedidosAFaturar(agendamentoTarefaVO, result, config, tamanhoBloco);
            // An empty block also passes this test, since containsAll of an empty collection is
            // true, so the loop ends with nothing subtracted. A block of only orders seen before
            // is taken off the count so that those orders are not counted twice.
            if (this.pedidosParaFaturar.containsAll(pedidosBloco)) {
                result.qtdPedidosAFaturar -= pedidosBloco.size();
                break;
            }
            this.pedidosParaFaturar.addAll(pedidosBloco);
            // A failure in one block is logged here, and the loop goes on to fetch the next block.
            if (CollectionUtils.isNotEmpty(pedidosBloco)) {
                try {
                    montaLote(agendamentoTarefaVO, result, pedidosBloco, config);
                } catch (Exception e) {
                    logInfo(agendamentoTarefaVO, "Erro ao Executar faturamento de pedidos: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } while ((pedidosBloco != null) && (pedidosBloco.size() == tamanhoBloco));
    }

    /**
     * Invoices one block and, if any notes were created, groups them by company and sends them.
     * GERALOTEPARA "P" selects the NF-e query and path; any other value selects NFS-e.
     */
    private void montaLote(DynamicVO agendamentoTarefaVO, ResultFaturamentoPedido result, Collection<BigDecimal> pedidosParaFaturar, Element config) throws Exception {
        String geraLotePara = agendamentoTarefaVO.asString("GERALOTEPARA");
        BigDecimal topPadrao = XMLUtils.getAttributeAsBigDecimal(config, "codTop");
        String serie = XMLUtils.getAttributeAsString(config, "serie");

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // One configuration object is shared by every order in the block; faturarPedidos resets
        // all of its settings for each order.
        CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
        Collection<BigDecimal> notasFaturadas = faturarPedidos(dwfFacade, pedidosParaFaturar, topPadrao, serie, cfg, agendamentoTarefaVO, result);

        if ((notasFaturadas != null) && (notasFaturadas.size() > 0)) {
            JapeSession.SessionHandle hnd = null;
            Map<BigDecimal, Collection<BigDecimal>> notasPorEmpresa = new HashMap<BigDecimal, Collection<BigDecimal>>();
            try {
                hnd = JapeSession.open();
                notasPorEmpresa = getNotasPorEmpresa(dwfFacade, notasFaturadas, (LOTE_NFE.equals(geraLotePara) ? "queNfe.sql" : "queNfse.sql"));
            } finally {
                JapeSession.close(hnd);
                hnd = null;
            }
            enviaLote(agendamentoTarefaVO, result, dwfFacade, notasPorEmpresa, cfg, geraLotePara);
        }
    }

    /**
     * Each company gets its own session and its own error handling, so a failed batch for one
     * company is logged and the remaining companies are still sent.
     */
    private void enviaLote(DynamicVO agendamentoTarefaVO, ResultFaturamentoPedido result, EntityFacade dwfFacade, Map<BigDecimal, Collection<BigDecimal>> notasPorEmpresa, CentralFaturamento.ConfiguracaoFaturamento cfg, String tipoLote) throws Exception {
        for (BigDecimal codEmp : notasPorEmpresa.keySet()) {
            Collection<BigDecimal> notas = notasPorEmpresa.get(codEmp);
            if ((notas != null) && (notas.size() > 0)) {
                JapeSession.SessionHandle hnd = JapeSession.open();
                String tipo = LOTE_NFE.equals(tipoLote) ? "NF-e" : "NFS-e";
                try {
                    logInfo(agendamentoTarefaVO, String.format("Enviando lote(s) %s (s) da Empresa %s.", new Object[] { tipo, codEmp }));
                    if (LOTE_NFE.equals(tipoLote)) {
                        String sessaoNota = null;
                        try {
                            // The notes session is registered before the NF-e batch is generated
                            // and is always closed in the finally block, even when generation
                            // fails.
                            sessaoNota = CentralNotasUtil.registrarSessaoNotas(notas);
                            ServicosNFeHelper2.gerarLoteNFeVersao2(notas);
                        } finally {
                            CentralNotasUtil.finalizaSessao(sessaoNota);
                        }
                    } else {
                        NFSeHelpper nfSeHelpper = new NFSeHelpper();
                        nfSeHelpper.enviarLoteNFSe(notas);
                        // Only the NFS-e path records notes as pending authorization and adds to
                        // the pending count shown in the e-mail.
                        salvarNotasPendenteAutorizacao(agendamentoTarefaVO, dwfFacade, notas, result);
                    }
                } catch (Exception e) {
                    logInfo(agendamentoTarefaVO, String.format("Erro ao enviar lote de %s (s) da Empresa %s: ",new Object[] { tipo, codEmp }) + e.getMessage());
                    e.printStackTrace();
                } finally {
                    JapeSession.close(hnd);
                    hnd = null;
                }
            }
        }
    }

    /**
     * Inside a transaction, deletes invoicing-error rows whose order in TGFCAB is no longer
     * pending, so error rows remain only for orders that are still open. Failures are logged and
     * not rethrown.
     */
    private void removerPedidosComErroObsoletos(final DynamicVO agendamentoTarefaVO) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    NativeSql deleteTGFPEFC = new NativeSql(dwfFacade.getJdbcWrapper());
                    deleteTGFPEFC.appendSql("DELETE TGFPEFC ");
                    deleteTGFPEFC.appendSql("\tWHERE EXISTS (SELECT 1 ");
                    deleteTGFPEFC.appendSql("\t\t\t\t\tFROM TGFCAB ");
                    deleteTGFPEFC.appendSql("\t\t\t\t\tWHERE TGFPEFC.NUNOTA = TGFCAB.NUNOTA ");
                    deleteTGFPEFC.appendSql("\t\t\t\t\t\tAND PENDENTE = 'N')");
                    deleteTGFPEFC.executeUpdate();
                    // The cached PedidoErroFatConf entities are cleared because the delete ran as
                    // native SQL, outside the entity layer.
                    EntityFacadeFactory.getDWFFacade().clearSessionCache("PedidoErroFatConf");
                }
            
            });
        } catch (Exception e) {
            logInfo(agendamentoTarefaVO, "Erro ao remover pedidos com erro de faturamento ou confirmação obsoletos:  " + e.getMessage());
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Finds active schedules of type FPA whose next run time has passed and which are not manual;
     * a null ATIVO counts as active. The current time fills both parameters.
     */
    private Collection<DynamicVO> getAgendamentosVO() throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
        StringBuffer whereBuf = new StringBuffer();
        whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = 'FPA' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
        whereBuf.append(" (this.DHPROXEXEC <= ? ) AND this.TIPOEXEC <> 'M' ");
        FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());
        finder.setFinderArguments(new Object[] { dtAtual, dtAtual });
        Collection<DynamicVO> agendamentosVO = dwfFacade.findByDynamicFinderAsVO(finder);
        return agendamentosVO;
    }

    /**
     * Books the next run of this schedule inside a transaction. Errors are logged only, so one
     * scheduling failure does not stop the remaining schedules.
     */
    private void agendarProximoDisparo(final DynamicVO agendamentoTarefaVO) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    AgendamentoTarefaHelper.agendaProximoDisparo(agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"), "FPA");
                }
            });
        } catch (Exception e) {
            logInfo(agendamentoTarefaVO, "Erro ao agendar próximo disparo da confirmação de pedidos: " + e.getMessage());
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            hnd = null;
        }
    }

    /**
     * Inserts pending-authorization rows for the given NFS-e notes, then counts them for the log.
     * The counter is raised by the number of notes passed in, not by the count the query returns,
     * and only when no step throws.
     */
    private void salvarNotasPendenteAutorizacao(DynamicVO agendamentoTarefaVO, EntityFacade dwfFacade, Collection<BigDecimal> nfses, ResultFaturamentoPedido result) throws Exception {
        long start = System.currentTimeMillis();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rsQtdTGFNPA = null;
        try {
            hnd = JapeSession.open();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            NativeSql queInsertTGFNPA = new NativeSql(dwfFacade.getJdbcWrapper());
            queInsertTGFNPA.appendSql(NativeSql.loadSQLFromResource(AgendadorFaturamentoPedidoJobBean.class, "queInsertTGFNPA.sql"));
            // The NUNOTAS comment in the resource SQL is replaced by an IN clause on CAB.NUNOTA
            // built from the note numbers.
            queInsertTGFNPA.replaceSQLComment("NUNOTAS", SQLUtils.buildINClauseByValuesWithQuotes("CAB.NUNOTA", nfses));
            queInsertTGFNPA.executeUpdate();

            NativeSql queTGFNPA = new NativeSql(dwfFacade.getJdbcWrapper());
            queTGFNPA.appendSql(NativeSql.loadSQLFromResource(AgendadorFaturamentoPedidoJobBean.class, "queTGFNPA.sql"));
            queTGFNPA.replaceSQLComment("NUNOTAS", SQLUtils.buildINClauseByValuesWithQuotes("NUNOTA", nfses));
            rsQtdTGFNPA = queTGFNPA.executeQuery();
            if (rsQtdTGFNPA.next()) {
                logInfo(agendamentoTarefaVO, rsQtdTGFNPA.getBigDecimal("QTD") + " notas salvas como pendente de autorização.");
            }
            result.qtdNotasPendenteAutorizadas += nfses.size();
        } catch (Exception e) {
            logInfo(agendamentoTarefaVO, "Erro ao salvar nota pendente de autorização: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs in the finally block, so the elapsed time is logged whether the insert
            // succeeded or failed.
            logInfo(agendamentoTarefaVO, "Notas salvas como pendente de autorização [" + (System.currentTimeMillis() - start) + " ms }");
            JdbcUtils.closeResultSet(rsQtdTGFNPA);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            hnd = null;
        }
    }

    /**
     * Groups invoiced note numbers by the CODEMP returned by the chosen resource query. For
     * example, rows (1, 10), (1, 11) and (2, 12) give {1=[10, 11], 2=[12]}. Notes that the query
     * does not return fall out of every batch.
     */
    private Map<BigDecimal, Collection<BigDecimal>> getNotasPorEmpresa(EntityFacade dwfFacade, Collection<BigDecimal> notasFaturadas, String fileSQL) throws Exception {
        ResultSet rs = null;
        Map<BigDecimal, Collection<BigDecimal>> notasPorEmpresa = new HashMap<BigDecimal, Collection<BigDecimal>>();
        try {
            NativeSql queNfse = new NativeSql(dwfFacade.getJdbcWrapper());
            queNfse.appendSql(NativeSql.loadSQLFromResource(AgendadorFaturamentoPedidoJobBean.class, fileSQL));
            queNfse.replaceSQLComment("NUNOTAS", SQLUtils.buildINClauseByValuesWithQuotes("CAB.NUNOTA", notasFaturadas));
            queNfse.replaceSQLComment("NUNOTAS", SQLUtils.buildINClauseByValuesWithQuotes("CAB.NUNOTA", notasFaturadas));
            rs = queNfse.executeQuery();
            while (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                Collection<BigDecimal> notas = notasPorEmpresa.get(codEmp);
                if (notas == null) {
                    notas = new ArrayList<BigDecimal>();
                    notasPorEmpresa.put(codEmp, notas);
                }
                notas.add(rs.getBigDecimal("NUNOTA"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        return notasPorEmpresa;
    }

    /**
     * Invoices each order on its own, one session per order, with a pause after every order. It
     * returns the created note numbers in creation order with duplicates removed.
     */
    private Collection<BigDecimal> faturarPedidos(EntityFacade dwfFacade, Collection<BigDecimal> pedidosParaFaturar, BigDecimal topPadrao, String serie, CentralFaturamento.ConfiguracaoFaturamento cfg, DynamicVO agendamentoVO, ResultFaturamentoPedido result) throws Exception {
        // The default pause is 500 ms; a PAUSACONFAUTO parameter with a positive INTEIRO value
        // replaces it.
        long sleepBetweenOrders = 500L;
        long start = System.currentTimeMillis();
        JapeSession.SessionHandle hnd = null;
        ServiceContext sctx = null;
        try {
            hnd = JapeSession.open();
            FinderWrapper finderParam = new FinderWrapper("ParametroSistema", "this.CHAVE = 'PAUSACONFAUTO' AND this.INTEIRO > 0");
            Collection<?> cParam = dwfFacade.findByDynamicFinderAsVO(finderParam);
            if (!cParam.isEmpty()) {
                DynamicVO paramPausaVO = (DynamicVO) cParam.iterator().next();
                sleepBetweenOrders = paramPausaVO.asLong("INTEIRO");
            }

            // The authentication and service context are set again here because
            // FaturamentoHelper.faturarInterno receives this sctx for every order.
            AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
            auth.makeCurrent();
            sctx = new ServiceContext(null);
            sctx.setAutentication(auth);
            sctx.makeCurrent();
            SPBeanUtils.setupContext(sctx);
            JapeSessionContext.putProperty("agendador.faturamento.pedido", Boolean.valueOf(true));
        } finally {
            JapeSession.close(hnd);
        }

        Collection<BigDecimal> notasFaturadas = new LinkedHashSet<BigDecimal>();
        for (BigDecimal nunota : pedidosParaFaturar) {
            long startPedido = System.currentTimeMillis();
            hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
                DynamicVO pedidoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
                // The order's operation type may name a destination type; a null or zero value
                // falls back to the codTop from the schedule configuration.
                BigDecimal topFaturamento = pedidoVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO");
                if ((topFaturamento != null) && (topFaturamento.intValue() != 0)) {
                    cfg.setCodTipOper(topFaturamento);
                } else {
                    cfg.setCodTipOper(topPadrao);
                }

                cfg.setUsaTopDestino(true);
                cfg.setDtFaturamento(new Timestamp(System.currentTimeMillis()));
                cfg.setUmaNotaPorPedido(true);
                cfg.setSerie(serie);
                cfg.setFaturamentoNormal(true);
                cfg.setConfirmarNota(true);
                cfg.setFaturaEmEstoque(false);
                cfg.setDeixarItemPendente(false);
                cfg.setValidarData(false);
                cfg.setEhWizardFaturamento(false);
                cfg.setNfeDevolucaoViaRecusa(false);
                // The helper takes a collection, but each call passes just one order, so a failing
                // order cannot block the rest of the block.
                Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
                notas.add(nunota);
                notasFaturadas.addAll(FaturamentoHelper.faturarInterno(sctx, hnd, cfg, notas, null));
            } catch (Exception e) {
                logInfo(agendamentoVO, "Pedido " + nunota + " [" + (System.currentTimeMillis() - startPedido) + "ms ] (" + notasFaturadas.size() + " notas já criadas): " + e.getMessage());
                e.printStackTrace();
                // The failed order is written to PedidoErroFatConf, and the selection skips it
                // while it stays pending.
                gravarPedidoComErro(agendamentoVO, nunota, e.getMessage());
            } finally {
                JapeSession.close(hnd);
                hnd = null;
            }
            // The pause runs after every order, including failed ones.
            if (sleepBetweenOrders > 0L) {
                Thread.sleep(sleepBetweenOrders);
            }
        }
        result.qtdNotasCriadas += notasFaturadas.size();
        long duracao = System.currentTimeMillis() - start;
        // A zero note count divides by 1 to avoid division by zero. For example, 3 notes in 1500
        // ms log media=500ms.
        logInfo(agendamentoVO, String.format("Gerado %d nota(s). [total= %dms, media=%dms]", new Object[] { Integer.valueOf(notasFaturadas.size()), Long.valueOf(duracao), Long.valueOf(duracao / (notasFaturadas.size() > 0 ? notasFaturadas.size() : 1)) }));
        return notasFaturadas;
    }

    /**
     * Replaces any earlier error row for this order with a new one that holds the message.
     * Failures are logged and not rethrown, so the invoicing loop goes on.
     */
    private void gravarPedidoComErro(final DynamicVO agendamentoTarefaVO, final BigDecimal nunota, final String mensageError) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO pedidoErroFatConfVo = null;
                    try {
                        // If the lookup throws because no row exists, the empty catch skips the
                        // removal and the new row is still created below.
                        dwfFacade.findEntityByPrimaryKey("PedidoErroFatConf", nunota);
                        dwfFacade.removeEntity("PedidoErroFatConf", new Object[] { nunota });
                    } catch (Exception localException1) {}
                    pedidoErroFatConfVo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("PedidoErroFatConf");
                    pedidoErroFatConfVo.setProperty("NUNOTA", nunota);
                    String msgErro = "";
                    if (mensageError != null) {
                        // The message is cut to its first 200 characters; a null message is stored
                        // as an empty string.
                        if (mensageError.length() > 200) {
                            msgErro = mensageError.substring(0, 200);
                        } else {
                            msgErro = mensageError;
                        }

                    }
                    pedidoErroFatConfVo.setProperty("MSGERRO", msgErro);
                    dwfFacade.createEntity("PedidoErroFatConf", (EntityVO) pedidoErroFatConfVo);
                }
            });
        } catch (Exception e) {
            logInfo(agendamentoTarefaVO, "Erro ao salvar pedido com problema de faturamento ou confirmação. NUNOTA  " + BigDecimalUtil.getValueOrZero(nunota).toString() + ": " + e.getMessage());
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads at most tamanhoBloco order numbers from the filtered query and adds their count to the
     * result.
     */
    private Collection<BigDecimal> getPedidosAFaturar(DynamicVO agendamentoTarefaVO, ResultFaturamentoPedido result, Element config, int tamanhoBloco) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        Collection<BigDecimal> pedidosParaFaturar = new ArrayList<BigDecimal>();
        ResultSet rsPedidosParaFaturar = null;
        int qtdPedidos = 0;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            FinderWrapper finderWrapper = getFinderWrapperPedidos(agendamentoTarefaVO, config);
            // Runs the finder so that it builds the executable SQL used below
            dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            EntityDAO.ExecutableSQLCommand command = finderWrapper.getExecutableSqlCommand();
            NativeSql queryPedidos = new NativeSql(jdbc);
            queryPedidos.appendSql(command.getSqlCommand());
            // The row limit turns the query into one block; executaAgendamento compares the block
            // size with tamanhoBloco to decide whether more blocks remain.
            queryPedidos.setMaxRows(tamanhoBloco);
            long start = System.currentTimeMillis();
            rsPedidosParaFaturar = queryPedidos.executeQuery();
            while (rsPedidosParaFaturar.next()) {
                pedidosParaFaturar.add(rsPedidosParaFaturar.getBigDecimal("NUNOTA"));
            }

            qtdPedidos = pedidosParaFaturar.size();
            result.qtdPedidosAFaturar += qtdPedidos;

            logInfo(agendamentoTarefaVO, qtdPedidos + " pedidos serão faturados e confirmados [" + (System.currentTimeMillis() - start) + "ms]");
        } finally {
            JdbcUtils.closeResultSet(rsPedidosParaFaturar);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return pedidosParaFaturar;
    }
    

    /**
     * Builds the CabecalhoNota finder: a fixed test for released pending orders, then an optional
     * user filter, then a date ordering. It returns only NUNOTA and asks for executable SQL.
     */
    private FinderWrapper getFinderWrapperPedidos(DynamicVO agendamentoTarefaVO, Element config) throws Exception {
        String personalizedFilterExp = null;
        Element filterSourceElem = null;
        boolean html5 = false;

        // The per-schedule filter key joins a fixed prefix, the schedule number and its TIPOAGE,
        // and is read from TSICFG for type "F" and user "0".
        String chaveConfig = "br.com.meldaria.com.rotinas.agendFaturamentoPedido.filterAgendadorFaturamentoPedido." + agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO") + agendamentoTarefaVO.asString("TIPOAGE");
        String htmlFilter = NativeSql.getString("CONFIG", "TSICFG", "TSICFG.CHAVE = ? AND TSICFG.TIPO = ? AND TSICFG.CODUSU = ?", new Object[] { chaveConfig, "F", "0" });
        // A stored filter that mentions "expression" is parsed as XML, and every child of it is
        // applied. Otherwise the filtersource element of the schedule configuration is used, and
        // only children marked current apply.
        if ((StringUtils.getEmptyAsNull(htmlFilter) != null) && (htmlFilter.contains("expression"))) {
            char[] xmlChar = htmlFilter.toCharArray();
            if (xmlChar != null) {
                filterSourceElem = XMLUtils.buildDocumentFromString(new String(xmlChar)).getRootElement();
                html5 = true;
            }
        } else { 
            filterSourceElem = config.getChild("filtersource");

        }

        if (filterSourceElem != null) {
            List<Element> elements = filterSourceElem.getChildren();
            if (elements != null) {
                for (Element element : elements) {
                    if ((XMLUtils.getAttributeAsBoolean(element, "current")) || html5) {
                        // Expressions are wrapped and joined with AND. For example, filters a and
                        // b give " (a) AND (b) ".
                        if (personalizedFilterExp == null) {
                            personalizedFilterExp = " (";
                            personalizedFilterExp += StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(element, "expression"));
                            personalizedFilterExp += ") ";
                        } else {
                            personalizedFilterExp += "AND (";
                            personalizedFilterExp += StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(element, "expression"));
                            personalizedFilterExp += ") ";
                        }
                    }
                }
            }
        }
        StringBuffer criterioPedidoVenda = new StringBuffer();
        boolean isLoteNFe = LOTE_NFE.equals(agendamentoTarefaVO.asString("GERALOTEPARA"));
        // For NF-e, orders with any item whose USOPROD is 'S' are excluded; for NFS-e, orders with
        // any item whose USOPROD is not 'S' are excluded. Orders with a TGFPEFC error row are
        // excluded in both cases.
        String conditionServico = isLoteNFe ? "=" : "<>";
        criterioPedidoVenda.append("(this.PENDENTE = 'S' AND this.TIPMOV = 'P' AND this.STATUSNOTA = 'L' AND NOT EXISTS " + "(SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA=this.NUNOTA AND ITE.USOPROD " + conditionServico + " 'S') " + "AND NOT EXISTS (SELECT 1 FROM TGFPEFC PEFC " + "WHERE this.NUNOTA = PEFC.NUNOTA))");

        if (personalizedFilterExp != null) {
            criterioPedidoVenda.append("AND (");
            criterioPedidoVenda.append(personalizedFilterExp);
            criterioPedidoVenda.append(")");
        }

        String ordenacao = XMLUtils.getAttributeAsString(config, "ordenacao");
        // Any ordenacao value other than null or "N" sorts by DTNEG ascending; null or "N" sorts
        // newest first.
        if ((ordenacao != null) && (!"N".equals(ordenacao))) {
            ordenacao = "DTNEG";
        } else {
            ordenacao = "DTNEG DESC";
        }

        FinderWrapper finder = new FinderWrapper("CabecalhoNota", criterioPedidoVenda.toString());
        finder.setOrderBy(ordenacao);
        finder.setBuildExecutableSql(true);
        finder.setCustomColumns("NUNOTA");
        return finder;
    }

    /**
     * Returns the orders from this run's pedidosParaFaturar that are still pending, for listing in
     * the e-mail.
     */
    private Collection<BigDecimal> getPedidosNaoFaturados(DynamicVO agendamentoTarefaVO) {
        JapeSession.SessionHandle hnd = null;
        Collection<BigDecimal> pedidosNaoFaturados = new ArrayList<BigDecimal>();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            String notas = StringUtils.buildCollectionAsString(this.pedidosParaFaturar, ", ");
            StringBuffer criterioPedidoVenda = new StringBuffer();
            // This looks again at this run's orders that are still pending, which means they
            // were not invoiced. If the lookup fails, an empty list is returned and the e-mail
            // leaves out that section.
            criterioPedidoVenda.append("this.PENDENTE = 'S' AND this.TIPMOV = 'P' AND this.STATUSNOTA = 'L' AND this.NUNOTA IN (" + notas + ")");
            FinderWrapper finder = new FinderWrapper("CabecalhoNota", criterioPedidoVenda.toString());
            Collection<DynamicVO> results = dwfFacade.findByDynamicFinderAsVO(finder);
            for (Iterator<?> iterator = results.iterator(); iterator.hasNext(); ) {
                DynamicVO dynamicVO = (DynamicVO)iterator.next();
                pedidosNaoFaturados.add(dynamicVO.asBigDecimal("NUNOTA"));
            }
        } catch (Exception e) {
            logInfo(agendamentoTarefaVO, "Erro ao executar envio de e-mails do resultado do faturamento de pedido automatico: " + e.getMessage());
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            hnd = null;
        }
        return pedidosNaoFaturados;
    }

    /**
     * Inside a transaction, queues one message per address in the configured email attribute. If
     * that attribute is empty, nothing is queued. Errors are logged and not rethrown.
     */
    private void enviarNotificacaoPorEmail(final DynamicVO agendamentoTarefaVO, final Element config, final Timestamp data, final ResultFaturamentoPedido result) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    String email = XMLUtils.getAttributeAsString(config, "email");
                    String geraLotePara = agendamentoTarefaVO.asString("GERALOTEPARA");
                    if (StringUtils.getEmptyAsNull(email) != null) {
                        String tipo = AgendadorFaturamentoPedidoJobBean.LOTE_NFE.equals(geraLotePara) ? "NF-e" : "NFS-e";
                        // The subject uses the time the schedule started, formatted as dd/MM/yyyy
                        // HH:mm.
                        StringBuffer assunto = new StringBuffer("FATURAMENTO AUTOMATICO DE PEDIDOS EM: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data));
                        StringBuffer textEmail = new StringBuffer();
                        textEmail.append(result.qtdPedidosAFaturar);
                        textEmail.append(" pedido(s) encontrados para o faturamento.\n");
                        textEmail.append(result.qtdNotasCriadas);
                        textEmail.append(" nota(s) gerada(s).\n");
                        textEmail.append(result.qtdNotasPendenteAutorizadas);
                        textEmail.append(" " + tipo + "(s) pendente(s) de autorização.\n");

                        // Pending orders are only looked up when this run selected some orders,
                        // because otherwise the IN list built from the field would be empty.
                        if (CollectionUtils.isNotEmpty(pedidosParaFaturar)) {
                            Collection<BigDecimal> pedidosNaoFaturados = AgendadorFaturamentoPedidoJobBean.this.getPedidosNaoFaturados(agendamentoTarefaVO);
                            if (CollectionUtils.isNotEmpty(pedidosNaoFaturados)) {
                                String pedidos = StringUtils.buildCollectionAsString(pedidosNaoFaturados, ", ");
                                if (pedidosNaoFaturados.size() == 1) {
                                    textEmail.append(" O número único de pedido, não foi faturado: " + pedidos + ", ");
                                } else {
                                    textEmail.append(" Os números únicos de pedidos, não foram faturados: " + pedidos + ", ");
                                }
                                textEmail.append("verifique no portal.");
                            }
                        }
                        char[] msgBody = textEmail.toString().toCharArray();
                        // Addresses may be separated by commas or semicolons, so a value with two
                        // entries joined by a semicolon produces two queue rows that share the
                        // same body and subject.
                        String[] emailArr = email.split("[,;]");
                        for (String em : emailArr) {
                            MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
                            filaVO.setCODCON(BigDecimal.ZERO);
                            filaVO.setCODMSG(null);
                            filaVO.setEMAIL(em);
                            filaVO.setSTATUS("Pendente");
                            filaVO.setTIPOENVIO("E");
                            // Each queued message starts as "Pendente" with e-mail delivery and up
                            // to 3 send attempts.
                            filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                            filaVO.setMENSAGEM(msgBody);
                            filaVO.setASSUNTO(assunto.toString());
                            dwfFacade.createEntity("MSDFilaMensagem", filaVO);
                        }
                    }
                }            
            });
        } catch (Exception e) {
            logInfo(agendamentoTarefaVO, "Erro ao executar envio de e-mails do resultado do faturamento de pedido automatico: " + e.getMessage());
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            hnd = null;
        }
    }

    /**
     * Writes to standard output, prefixing each message with the schedule's DESCRICAO so that
     * lines from different schedules can be told apart.
     */
    private void logInfo(DynamicVO agVO, String msg) {
        System.out.println("[Faturamento pedido '" + agVO.asString("DESCRICAO") + "'] " + msg);
    }

    /**
     * Counters for one schedule run, filled while selecting, invoicing and sending, and read by
     * the summary e-mail.
     */
    class ResultFaturamentoPedido {
        int qtdPedidosAFaturar = 0;
        int qtdNotasCriadas = 0;
        int qtdNotasPendenteAutorizadas = 0;
        ResultFaturamentoPedido() {}
    }
}
