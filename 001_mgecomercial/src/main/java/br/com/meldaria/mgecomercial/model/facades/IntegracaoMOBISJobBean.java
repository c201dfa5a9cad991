/*
 * Runs the file-processing helper on a schedule, but only when a boolean parameter enables it,
 * when a distributed lock named after the helper class is free, and when enough minutes have
 * passed since the last run recorded in TSIPAR. It reads that last-run time over a raw JDBC
 * session. It then opens a low-priority Jape session and installs an authentication and service
 * context before calling the helper. After processing it writes the current time back, updating
 * the row if one was found and inserting it otherwise. The finally block releases contexts,
 * sessions and the lock on every exit path, including the early returns.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.IntegracaoMOBISHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IntegracaoMOBISJobBean implements SessionBean {

    private SessionContext ctx;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {}
    @Override
    public void ejbPassivate() throws EJBException, RemoteException {}
    @Override
    public void ejbRemove() throws EJBException, RemoteException {}
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    public void onSchedule() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        ServiceContext sctx = null;
        ResourceLock.LockHandle lockHnd = null;
        JdbcWrapper jdbc = null;
        try {
			// When the flag is false the job returns before taking the lock, so lockHnd stays null
			// and the finally block has no lock to release.
			if(!MGECoreParameter.getParameterAsBoolean("com.usa.importacao.pedido.kia")) {
				return;
			}        	
            // This is a non-blocking attempt (false) on the same lock name the manual processar
            // service uses, so the job and a user-triggered run cannot execute the helper at the
            // same time.
            lockHnd = ResourceLock.getDistributedLock(IntegracaoMOBISHelper.class.getName(), false);
            // A null handle means the lock is held elsewhere; the job logs the message and skips
            // this cycle instead of failing.
            if (lockHnd == null) {
                System.out.println("O Processamento dos arquivos Integração MOBIS já está em andamento. Aguarde nova execução do JOB.");
                return;
            }
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
			
            NativeSql queUltimaExecucao = new NativeSql(jdbc);
        	queUltimaExecucao.appendSql(" SELECT DATA FROM TSIPAR WHERE CHAVE = :CHAVE");
        	queUltimaExecucao.setNamedParameter("CHAVE", "ULTEXECINTMOBIS");
        	
        	ResultSet rsetUltimaExecucao = queUltimaExecucao.executeQuery();
			boolean existeParameterUltExec = false;
        	// No row means no run has been recorded yet; processing goes ahead and
        	// existeParameterUltExec stays false, so an INSERT is chosen afterwards.
        	if(rsetUltimaExecucao.next()) {
        		Timestamp ultExec = rsetUltimaExecucao.getTimestamp("DATA");
        		int intervaloExecucao = MGECoreParameter.getParameterAsInt("config.intervalo.integracao.mobis");
        		
        		// Example: with an interval of 30 and a last run 20 minutes ago, 20 < 30 returns
        		// without processing; at 30 minutes or more the job proceeds.
        		if(TimeUtils.getDifferenceInMinutes(TimeUtils.getNow(), ultExec)<intervaloExecucao) {
        			return;
        		}
        		existeParameterUltExec = true;
        	}
        	
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setReuseJDBCConnection(false);
            hnd.setFindersMaxRows(-1);
            
            // No user request drives the job, so it builds an authentication for "SUP" with zero
            // codes and makes it current, then registers a ServiceContext carrying it, giving code
            // called by the helper a current context.
            AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
            authInfo.makeCurrent();
            sctx = new ServiceContext(null);
            sctx.setAutentication(authInfo);
            sctx.makeCurrent();
            SPBeanUtils.setupContext(sctx);
            
            IntegracaoMOBISHelper helper = new IntegracaoMOBISHelper(dwfFacade, hnd);
            helper.processarArquivos();
           
            // The timestamp is written only after processarArquivos returns normally; if it
            // throws, the old time stays and the next schedule retries once the interval check
            // allows it.
            NativeSql sqlInsertUpdateUltExec = new NativeSql(jdbc);
            if(existeParameterUltExec) {
            	sqlInsertUpdateUltExec.appendSql(" UPDATE TSIPAR SET DATA = :DATA WHERE CHAVE = :CHAVE");
            } else {
            	sqlInsertUpdateUltExec.appendSql(" INSERT INTO TSIPAR (CHAVE, DESCRICAO, CODUSU, TIPO, DATA) VALUES(:CHAVE,:DESCR, 0, 'D', :DATA)");
            	sqlInsertUpdateUltExec.setNamedParameter("DESCR", "Ultima execução integração MOBIS");
            } 
            
            sqlInsertUpdateUltExec.setNamedParameter("CHAVE", "ULTEXECINTMOBIS");
            // The stored time is taken after processing ends, so the interval is measured from
            // completion, not from start.
            sqlInsertUpdateUltExec.setNamedParameter("DATA", TimeUtils.getNow());   
            sqlInsertUpdateUltExec.executeUpdate();
        } catch (Exception e) {
            // Any failure, including SQL errors from the TSIPAR statements, leaves as an
            // MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            // Contexts are unregistered and sessions closed before the lock is released, so
            // another run cannot take the lock while these resources are still open.
            if (sctx != null) {
                sctx.unregistry();
            }
            AuthenticationInfo.unregistry();
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

            if (lockHnd != null) {
                lockHnd.release();
            }
        }
    }
  
}
