/*
 * Processes and updates the ApuracaoReceitaMensal record identified by the NUAPURACAO request
 * attribute. Both service methods open a JapeSession and a JDBC session on the DWF facade with
 * timeouts disabled, and load the record. They then build an ApuracaoReceitaHelpper from its
 * NUAPURACAO, CODEMP and DTREF and delegate the work to it. Results are written as boolean
 * elements of the response body. Any exception is rethrown through
 * SPBeanUtils.throwExceptionRollingBack with the stored session context, and both sessions are
 * closed in finally, JDBC first.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.ApuracaoReceitaHelpper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class NotasApuracaoReceitaSPBean implements SessionBean {

	/**
	 * Set by setSessionContext and passed to throwExceptionRollingBack on the error path of both
	 * service methods.
	 */
	protected SessionContext context;
	
	/**
	 * Client event name that atualizarNotasDaReceita raises when the record's reference month is
	 * earlier than the current one and FINALIZAR was not sent.
	 */
	public static final String FINALIZAR_APURACAO_REFERENCIA_ANTERIOR = "br.com.meldaria.comercial.finalizar.apuracao.referencia.anterior";
	
	
	/**
	 * Processes the record either for a single note (PROCESSAMENTOPORNOTA true, using NUNOTA) or
	 * as a whole, and writes the helper's boolean as processouApuracao. A record whose TGFARM
	 * STATUS is "F" is rejected with COM_E00847 before anything is loaded.
	 */
	public void processarApuracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			// Disables the session timeout here and, below, the JDBC query timeout (0), so long
			// processing is not cut off.
			hnd.setCanTimeout(false);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			jdbc.setQueryTimeout(0);
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			// A missing NUAPURACAO becomes zero and is then looked up like any other key.
			BigDecimal nroApuracao = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "NUAPURACAO");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(parametros, "NUNOTA");
			boolean isProcessamentoPorNota = XMLUtils.getAttributeAsBoolean(parametros, "PROCESSAMENTOPORNOTA");
			
			// STATUS is read directly from TGFARM by SQL; any value other than "F", including null
			// for a missing row, lets processing continue.
			if ("F".equals(NativeSql.getString("STATUS", "TGFARM", "NUAPURACAO = ?", new Object[] { nroApuracao }))) {
				throw SKError.registry(TSLevel.ERROR, 
						"COM_E00847", 
						new Exception("Apuração já está fechada, não é possível processá-la."));
			}
			
			DynamicVO apuracaoReceitaMensalVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ApuracaoReceitaMensal", 
					new Object[] { nroApuracao });
			
			ApuracaoReceitaHelpper helpper = new ApuracaoReceitaHelpper(dwfFacade, jdbc, 
					apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP"), apuracaoReceitaMensalVO.asTimestamp("DTREF"));
			
			boolean processou = true;
			// NUNOTA is only used on this branch.
			if (isProcessamentoPorNota) {
				processou = helpper.processarApuracao(nuNota);
			} else {
				processou = helpper.processarApuracao();
			}
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "processouApuracao", processou);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			// The JDBC session is closed before the Jape session that was opened before it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reprocesses the notes for the record's reference, or finalises it when FINALIZAR is "S".
	 * Without FINALIZAR, notes are reprocessed if DTREF is not before the first day of the current
	 * month, or if a record already exists for the current month. Otherwise the client gets a
	 * confirmation event and the call is cancelled.
	 */
	public void atualizarNotasDaReceita(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			jdbc.setQueryTimeout(0);
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	
			BigDecimal nroApuracao = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "NUAPURACAO");
			// Any value other than "S", including a missing attribute, counts as false.
			boolean finalizar = "S".equals(XMLUtils.getAttributeAsString(parametros, "FINALIZAR"));
			
			DynamicVO apuracaoReceitaMensalVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ApuracaoReceitaMensal", 
					new Object[] { nroApuracao });
			
			// This closed check reads the loaded record rather than running an SQL lookup, and
			// raises COM_E00848.
			if ("F".equals(apuracaoReceitaMensalVO.asString("STATUS"))) {
				throw SKError.registry(TSLevel.ERROR, 
						"COM_E00848", 
						new Exception("A apuração " + nroApuracao + " já está fechada. Não é possível atualizar as notas da sua referência."));
			}
			
			ApuracaoReceitaHelpper helpper = new ApuracaoReceitaHelpper(dwfFacade, jdbc, 
					apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP"), apuracaoReceitaMensalVO.asTimestamp("DTREF"));
			
			// The current time is truncated to the start of its month, so the 17th of a month
			// becomes the 1st and DTREF is compared against the first day of the current month.
			Timestamp now = TimeUtils.getInicioPeriodo(TimeUtils.getNow(), TimeUtils.TipoPeriodo.MES);
			
			boolean atualizouNotas = false;
			
			// For example, a DTREF on the current month's first day compares as 0, so the notes
			// are updated. A DTREF from an earlier month only calls
			// existeApuracaoNestaReferencia(now) because of short-circuiting. With finalizar true,
			// this branch is never taken.
			if ( !finalizar && (TimeUtils.compareOnlyDates(apuracaoReceitaMensalVO.asTimestamp("DTREF"), now) >= 0 
					|| helpper.existeApuracaoNestaReferencia(now))) {
				// Atualiza as notas quando a referência da apuração não for anterior à atual
				// ou quando já existir apuração na referência atual
				atualizouNotas = helpper.processarNotasPelaReferencia();
			} else {
				if (!finalizar) {
					// Referência anterior: solicita ao cliente a confirmação para finalizar a apuração
					ServiceContext.getCurrent().addClientEvent(FINALIZAR_APURACAO_REFERENCIA_ANTERIOR, null);
					// The event is registered before COM_E00708 wraps a ServiceCanceledException;
					// a repeat call with FINALIZAR "S" takes the finalizarApuracao path instead.
					throw SKError.registry(TSLevel.ERROR, "COM_E00708", new ServiceCanceledException());
				} else {
					// Reached whenever FINALIZAR is "S", whatever the reference month;
					// atualizouNotas stays false.
					helpper.finalizarApuracao();
				}
			}
	
			XMLUtils.addContentElement(ctx.getBodyElement(), "atualizouNotas", atualizouNotas);
			// Echoes the request flag, which can only be true here if finalizarApuracao returned
			// without throwing.
			XMLUtils.addContentElement(ctx.getBodyElement(), "finalizouApuracao", finalizar);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
