/*
 * Runs the scheduled job that joins exchange orders with sale orders. onSchedule opens a
 * low-priority Jape session, stops early when the general parameter is off, and loads the due,
 * active tasks of type JUN. For each task, an inner config object reads the task's settings from
 * its XML. One shared JuncaoVendaTrocaHelper is given those settings and run in its own
 * transaction, and a second transaction then stamps the task's next run. After the loop, the same
 * helper sends its e-mails once, and the session is closed in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.JuncaoVendaTrocaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AgendadorJuncaoVendaTrocaJobBean implements SessionBean {

    /**
     * Task type used in the query filter and as the middle part of the AgendamentoTarefa primary
     * key in agendarProximaExecucao.
     */
    private static final String TIPO_AGENDAMENTO = "JUN";

    private SessionContext ctx;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {}

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {}

    @Override
    public void ejbRemove() throws EJBException, RemoteException {}

    /* Método acionado a partir das programações de tarefa */
    public void onSchedule() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection<DynamicVO> agendamentosTarefa = null;
        // Read once before the query, so a task is due when DHPROXEXEC is at or before this
        // instant and its last run, if any, is earlier; stamps written later in the pass use fresh
        // clock readings.
        Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setReuseJDBCConnection(false);
            // Carrega a configuração geral
            if (!MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
                return;
            }

            StringBuffer whereBuf = new StringBuffer();
            whereBuf.append(" this.TIPOAGE = ? ");
            whereBuf.append(" AND (this.ATIVO IS NULL OR this.ATIVO = 'S') "); /* Considera NULL como ativo */
            whereBuf.append(" AND (this.DHEXECUCAO IS NULL OR this.DHEXECUCAO < ?) ");
            whereBuf.append(" AND (this.DHPROXEXEC <= ? ) ");
            agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa",
                    whereBuf.toString(), new Object[] {TIPO_AGENDAMENTO, dtAtual, dtAtual}));
            // One helper serves every task: its settings are overwritten for each task, and
            // enviarEmails is called on it only once, after the loop.
            JuncaoVendaTrocaHelper juncaoHelper = new JuncaoVendaTrocaHelper();
            for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
                // Built outside the inner try, so an error while reading a task's XML is not
                // reported per task; it reaches the outer catch and ends the whole pass.
                final AgendamentoJuncaoVendaTrocaConfig config = new AgendamentoJuncaoVendaTrocaConfig(agendamentoTarefaVO);
                try {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            juncaoHelper.setDiasBuscarPedidos(config.diasBuscarPedidos);
                            juncaoHelper.setPercMaxDescTroca(config.percDescTroca);
                            juncaoHelper.setTopPedTroca(config.topPedTroca);
                            juncaoHelper.setTopPedVenda(config.topPedVenda);
                            juncaoHelper.setEmail(config.email);
                            juncaoHelper.juntarPedidosTrocaVenda();
                        }
                    });
                } catch (Exception ex) {
                    // The failure is kept to this task: it is printed and added as e-mail text for
                    // the task's address, with a fixed placeholder when the exception has no
                    // message.
                    ex.printStackTrace();
                    juncaoHelper.addEmail(config.email, "Ocorreu um erro não esperado: "
                            + (ex.getMessage() == null ? "<Sem mensagem de erro>" : ex.getMessage()));
                }
                // Runs whether or not the join succeeded, so a failing task waits for its next
                // scheduled time; since it is outside any try, an error here skips the remaining
                // tasks and the final e-mail send.
                hnd.execWithTX(new JapeSession.TXBlock() {

                    @Override
                    public void doWithTx() throws Exception {
                        config.agendarProximaExecucao();
                    }
                });
            }
            // Sending e-mails gets its own transaction, and a failure there is only printed, so it
            // does not become a model exception.
            try {
                hnd.execWithTX(new JapeSession.TXBlock() {

                    @Override
                    public void doWithTx() throws Exception {
                        juncaoHelper.enviarEmails();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Snapshot of one task's key and settings; zero defaults and a null email remain when the XML
     * config, its parametros node or its juncaoPedVendaTroca node is missing.
     */
    private class AgendamentoJuncaoVendaTrocaConfig {

        private int diasBuscarPedidos = 0;
        private BigDecimal nuAgendamento = BigDecimal.ZERO;
        private BigDecimal sequencia = BigDecimal.ZERO;
        private BigDecimal topPedVenda = BigDecimal.ZERO;
        private BigDecimal topPedTroca = BigDecimal.ZERO;
        private BigDecimal percDescTroca = BigDecimal.ZERO;
        private String email;

        public AgendamentoJuncaoVendaTrocaConfig(DynamicVO vo) throws Exception {
            carregar(vo);
        }

        public void carregar(DynamicVO vo) throws Exception {
            this.nuAgendamento = vo.asBigDecimal("NUAGENDAMENTO");
            this.sequencia = vo.asBigDecimal("SEQUENCIA");

            Element configAgendamento = AgendamentoTarefaHelper.getConfigAgendamento(vo);
            if (configAgendamento != null) {
                Element parametros = configAgendamento.getChild("parametros");
                if (parametros != null) {
                    Element juncaoPedVendaTroca = parametros.getChild("juncaoPedVendaTroca");
                    if (juncaoPedVendaTroca != null) {
                        this.topPedVenda = XMLUtils.getAttributeAsBigDecimalOrZero(juncaoPedVendaTroca, "topPedVenda");
                        this.topPedTroca = XMLUtils.getAttributeAsBigDecimalOrZero(juncaoPedVendaTroca, "topTroca");
                        // intValue drops any fraction, so 7.9 days becomes 7.
                        this.diasBuscarPedidos = XMLUtils.getAttributeAsBigDecimalOrZero(juncaoPedVendaTroca, "numDiasBuscarPedidos").intValue();
                        this.percDescTroca = XMLUtils.getAttributeAsBigDecimalOrZero(juncaoPedVendaTroca, "numPercDescTroca");
                        this.email = XMLUtils.getAttributeAsString(juncaoPedVendaTroca, "email");
                    }
                }
            }
        }

        public void agendarProximaExecucao() throws Exception {
            // Reloads the row by its full key (NUAGENDAMENTO, JUN, SEQUENCIA) inside the caller's
            // transaction instead of reusing the VO from the query.
            PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa", new Object[] {nuAgendamento, TIPO_AGENDAMENTO, sequencia});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            // Uses the clock at this point rather than dtAtual, and the next fire time is computed
            // from this same instant.
            Timestamp ultimaExecucao = new Timestamp(System.currentTimeMillis());
            Timestamp proximaExecucao = AgendamentoTarefaHelper.getProximoDisparo(vo, ultimaExecucao);
            vo.setProperty("DHEXECUCAO", ultimaExecucao);
            vo.setProperty("DHPROXEXEC", proximaExecucao);
            entity.setValueObject((EntityVO) vo);
        }

    }
}
