package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

/**
 * Scheduled job that runs every consolidation configuration read by the helper, inside one JDBC
 * session opened here and always released in the finally block.
 */
public class ConsolidadorGerenteOnline implements ScheduledAction {
    public static final String IGNORE_CONSOLIDADOR_JOB = "ignore.consolidador.job";

    public void onTime(ScheduledActionContext context) {
        JdbcWrapper jdbc = null;
        ConsolidadorGerenteOnlineHelper helper = null;

        try {
            // parâmetro que serve para representar que o Job não deve executar,
            // com a chave definida na constante IGNORE_CONSOLIDADOR_JOB
            if(Boolean.valueOf(System.getProperty(IGNORE_CONSOLIDADOR_JOB))) {
                return;
            }

            // se não possuí suporte não faz nada nem inicia transação
            boolean usaConsolidacao = MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados");
            // Returning here happens before any session or helper exists, so the finally block
            // closes a null wrapper and skips the truncate.
            if(!usaConsolidacao){ return; }

            // desabilita o timeout da sessão e das consultas durante a consolidação
            JapeSession.getCurrentSession().getTopMostHandle().setCanTimeout(false);
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

            // criando jdbc e helper
            JapeSession.putProperty("com.gol.consolidador.dados", Boolean.TRUE);
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            helper = new ConsolidadorGerenteOnlineHelper(jdbc);

            // lê toda as configurações cadastrais das consolidações e processa cada uma delas
            for (ConsolidadorGerenteOnlineHelper.ConfigConsolidacao config : helper.lerConfiguracoesConsolidacao()) {
                // A failure in one configuration leaves the loop, so the remaining configurations
                // are not processed in this run.
                helper.processaConfigConsolidacao(config);
            }
        } catch (Exception e) {
            // Exceptions are only printed, so the scheduler never sees the job as failed.
            e.printStackTrace();
        } finally {
            // The session is closed before the temporary table is truncated, so the truncate must
            // not depend on this wrapper being open.
            JdbcWrapper.closeSession(jdbc);
            // limpa a tabela sempre, mesmo se tiver ocorrido exceção
            if(helper!=null) {
                helper.truncateTabelaTemporaria();
            }
        }
    }
}
