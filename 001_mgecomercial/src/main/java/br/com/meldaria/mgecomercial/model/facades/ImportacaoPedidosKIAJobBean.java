/*
 * Scheduled job that runs an order import under a distributed lock and skips runs that come sooner
 * than a configured interval after the last recorded one. onSchedule checks an enabling parameter,
 * takes the lock and reads the last run time from a TSIPAR row. It then sets up a system user in
 * the JapeSession context and calls ImportacaoPedidosKIAHelper.importarPedidos. After a successful
 * import it inserts or updates that TSIPAR row with the current time, and finally closes the
 * session and connection and releases the lock.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ImportacaoPedidosKIAJobBean implements SessionBean {
    private SessionContext ctx;

    public void ejbActivate() throws EJBException, RemoteException {

    }

    public void ejbPassivate() throws EJBException, RemoteException {

    }

    public void ejbRemove() throws EJBException, RemoteException {

    }

    /**
     * Each early return (job disabled, lock busy, interval not elapsed) leaves the last-run marker
     * untouched. The marker is written only after importarPedidos returns without error, so a
     * failed import is attempted again on the next schedule.
     */
    public void onSchedule() throws Exception {
        JapeSession.SessionHandle hnd = null;
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResourceLock.LockHandle lockHnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setReuseJDBCConnection(false);

            // Parameter com.usa.importacao.pedido.kia turns the job off entirely; it is checked
            // before the lock, so a disabled job never contends for it.
            if (!(MGECoreParameter.getParameterAsBoolean("com.usa.importacao.pedido.kia")))
                return;


            // Lock is named after the helper class; a null handle means another run holds it, and
            // this run ends with only a console message.
            lockHnd = ResourceLock.getDistributedLock("br.com.meldaria.mgecomercial.model.facades.ImportacaoPedidosKIAHelper", false);
            if (lockHnd == null) {
                System.out.println("O Processamento dos arquivos dos concessionários já está em andamento. Aguarde nova execução do JOB.");
                return;
            }

            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql queUltimaExecucao = new NativeSql(jdbc);
            queUltimaExecucao.appendSql(" SELECT DATA FROM TSIPAR WHERE CHAVE = :CHAVE");
            queUltimaExecucao.setNamedParameter("CHAVE", "ULTEXECIMPKIA");
            ResultSet rsetUltimaExecucao = queUltimaExecucao.executeQuery();

            boolean existeParameterUltExec = false;

            if (rsetUltimaExecucao.next()) {
                Timestamp ultExec = rsetUltimaExecucao.getTimestamp("DATA");

                int intervaloExecucao = MGECoreParameter.getParameterAsInt("config.intervalo.importador.pedidos.kia");

                // Run is skipped while fewer minutes than the configured interval have passed,
                // e.g. with an interval of 30, a last run 20 minutes ago returns here, while 30 or
                // more minutes proceeds.
                if (TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), ultExec) < intervaloExecucao)
                    return;

                // Records that the marker row exists so the final statement is an UPDATE; with no
                // row the job runs at once and INSERTs it.
                existeParameterUltExec = true;
            }

            // Import runs as user SUP, with zero for both BigDecimal arguments and
            // Integer.MAX_VALUE for the last; makeCurrent is called before the user record is
            // loaded by that user id.
            AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
            authInfo.makeCurrent();
            UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);

            // These context properties give the helper a logged-in user, that user's company (zero
            // when the record has none), the current timestamp and today's date.
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
            JapeSessionContext.putProperty("emp_usu_logado", BigDecimalUtil.getValueOrZero(usuVO.getCODEMP()));
            JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
            JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
            JapeSessionContext.putProperty("usuarioVO", usuVO);
            JapeSessionContext.putProperty("authInfo", authInfo);

            ImportacaoPedidosKIAHelper impPedKIA = new ImportacaoPedidosKIAHelper(dwfFacade, hnd);
            impPedKIA.importarPedidos();

            NativeSql sqlInsertUpdateUltExec = new NativeSql(jdbc);

            // The insert branch also sets a description, user 0 and type 'D'; both branches then
            // bind CHAVE to the same key and DATA to the current time.
            if (existeParameterUltExec) {
                sqlInsertUpdateUltExec.appendSql(" UPDATE TSIPAR SET DATA = :DATA WHERE CHAVE = :CHAVE");
            } else {
                sqlInsertUpdateUltExec.appendSql(" INSERT INTO TSIPAR (CHAVE, DESCRICAO, CODUSU, TIPO, DATA) VALUES(:CHAVE,:DESCR, 0, 'D', :DATA)");
                sqlInsertUpdateUltExec.setNamedParameter("DESCR", "Ultima execução importador pedido kia");
            }
            sqlInsertUpdateUltExec.setNamedParameter("CHAVE", "ULTEXECIMPKIA");
            sqlInsertUpdateUltExec.setNamedParameter("DATA", TimeUtils.getNow());
            sqlInsertUpdateUltExec.executeUpdate();

        } catch (Exception e) {
            // Any failure, including one from importarPedidos, surfaces as MGEModelException;
            // finally still closes the session and connection and releases the lock only if it was
            // acquired.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            if (lockHnd != null)
                lockHnd.release();
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }
}
