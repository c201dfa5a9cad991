/*
 * Records a company's monthly gross revenue assessments and runs their processing through two
 * service calls that read a params element from the request and write a result into the response
 * body. The seeding call inserts twelve closed months of internal and external revenue before the
 * reference date, then one open month for the reference date itself. A single DadosApuracaoReceita
 * carries the running totals across those inserts, and only the open record is handed to
 * ApuracaoReceitaHelpper. Both calls share one private processing path, which picks the helper
 * steps by whether notes are already linked in TGFNARM. Each call opens its own Jape and JDBC
 * sessions, rolls back through the session context on any exception, and closes both sessions in
 * finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.ApuracaoReceitaHelpper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CentralApuracaoSPBean implements SessionBean {
	/**
	 * Set by the container through setSessionContext and passed along when a failed call must roll
	 * back.
	 */
	protected SessionContext context;

	/**
	 * Expects params with CODEMP, DTREF, FATORR and the attributes RECBRUTAINTn and RECBRUTAEXTn
	 * for n from 0 to 11, where 0 is the oldest month. It returns the number of the new open
	 * record as nroApuracao.
	 */
	public void salvarReceitaBrutaAnterior(ServiceContext ctx) throws MGEModelException {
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

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "CODEMP");
			String strDtRef = XMLUtils.getAttributeAsString(parametros, "DTREF");
			Timestamp dtRef = StringUtils.toDate(strDtRef);
			BigDecimal fatorR = XMLUtils.getAttributeAsBigDecimal(parametros, "FATORR");


			// Put on the session before any insert, so it is already set for all thirteen
			// ApuracaoReceitaMensal creations below.
			JapeSession.putProperty("br.com.meldaria.comercial.permissao.insercao.apuracao.receita.mensal", Boolean.TRUE);

			DadosApuracaoReceita dados = new DadosApuracaoReceita();
			dados.codEmp = codEmp;

			DynamicVO apuracaoReceitaMensalVO = null;
			ApuracaoReceitaHelpper helpper = null;

			int indiceVlrRecBruta = 0;

			// Runs thirteen times, oldest month first. i=12 reads index 0 and uses DTREF minus 12
			// months, and i=1 reads index 11 and uses DTREF minus 1 month. i=0 is the reference
			// month itself: its revenue is zero and index 12 is never read.
			for (int i = 12; i >= 0; i--) {
				if (i == 0) {
					dados.receitaBrutaInterna = BigDecimal.ZERO;
					dados.receitaBrutaExterna = BigDecimal.ZERO;
					dados.dtRef = dtRef;
					dados.fatorR = fatorR;

					apuracaoReceitaMensalVO = inserirApuracaoReceita(dwfFacade, dados, false);

					// Only the open reference-month record gets a helper; the closed months are
					// inserted and left as they are.
					helpper = new ApuracaoReceitaHelpper(dwfFacade, jdbc, apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), apuracaoReceitaMensalVO.asBigDecimal("CODEMP"), apuracaoReceitaMensalVO.asTimestamp("DTREF"));

					helpper.atualizarProjecaoDaReceita(true);
				} else {
					dados.receitaBrutaInterna = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, ("RECBRUTAINT" + indiceVlrRecBruta));
					dados.receitaBrutaExterna = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, ("RECBRUTAEXT" + indiceVlrRecBruta));

					int qtdMesesParaRetroagir = i * (-1);

					dados.dtRef = new Timestamp(TimeUtils.add(dtRef.getTime(), qtdMesesParaRetroagir, Calendar.MONTH));
					// Closed months are stored without a factor; only the open record carries
					// FATORR.
					dados.fatorR = null;

					inserirApuracaoReceita(dwfFacade, dados, true);
				}

				// Totals are added after the insert, so each record stores only the sum of the
				// months before it. The oldest record gets zero, the next gets RECBRUTAINT0, and
				// the open record gets the sum of all twelve.
				dados.receitaBrutaInternaAcumulada = dados.receitaBrutaInternaAcumulada.add(dados.receitaBrutaInterna);
				dados.receitaBrutaExternaAcumulada = dados.receitaBrutaExternaAcumulada.add(dados.receitaBrutaExterna);

				indiceVlrRecBruta++;
			}

			if  (helpper != null && apuracaoReceitaMensalVO != null) {
				processarApuracao(helpper, apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));

				XMLUtils.addContentElement(ctx.getBodyElement(), "nroApuracao", apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"));
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			// The JDBC session is closed before the Jape session it was opened under.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reprocesses an existing assessment identified by NUAPURACAO, CODEMP and DTREF from params,
	 * and reports the helper's outcome as processouApuracao.
	 */
	public void processarApuracao(ServiceContext ctx) throws MGEModelException {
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
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "CODEMP");
			String strDtRef = XMLUtils.getAttributeAsString(parametros, "DTREF");
			Timestamp dtRef = StringUtils.toDate(strDtRef);

			ApuracaoReceitaHelpper helpper = new ApuracaoReceitaHelpper(dwfFacade, jdbc, nroApuracao, codEmp, dtRef);

			boolean processou = processarApuracao(helpper, nroApuracao);

			XMLUtils.addContentElement(ctx.getBodyElement(), "processouApuracao", Boolean.valueOf(processou));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates one ApuracaoReceitaMensal row from the current state of dados, with status F for a
	 * closed month or A for the open one and the projected totals set to zero. The caller reads
	 * NUAPURACAO from this same object after creation.
	 */
	private DynamicVO inserirApuracaoReceita(EntityFacade dwfFacade, DadosApuracaoReceita dados, boolean isApuracaoFechada) throws Exception {
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoReceitaMensal");

		apuracaoReceitaMensalVO.setProperty("CODEMP", dados.codEmp);
		apuracaoReceitaMensalVO.setProperty("DTREF", dados.dtRef);
		apuracaoReceitaMensalVO.setProperty("STATUS", isApuracaoFechada ? "F" : "A");
		apuracaoReceitaMensalVO.setProperty("TIPOINSERCAO", "M");
		apuracaoReceitaMensalVO.setProperty("FATORR", dados.fatorR);
		apuracaoReceitaMensalVO.setProperty("ATIVO", "S");
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECMENINT", dados.receitaBrutaInterna);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECMENEXT", dados.receitaBrutaExterna);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECPROJINT", BigDecimal.ZERO);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECPROJEXT", BigDecimal.ZERO);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECACUMINT", dados.receitaBrutaInternaAcumulada);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECACUMEXT", dados.receitaBrutaExternaAcumulada);

		dwfFacade.createEntity("ApuracaoReceitaMensal", (EntityVO) apuracaoReceitaMensalVO);

		return apuracaoReceitaMensalVO;
	}

	/**
	 * With notes already linked, only the assessment step runs. Otherwise both helper steps run,
	 * notes by reference first. Because each result is stored before the OR, the second step runs
	 * even when the first returns true.
	 */
	private boolean processarApuracao(ApuracaoReceitaHelpper helpper, BigDecimal nroApuracao) throws Exception {
		boolean processou = false;

		if (existeNotasNaApuracao(nroApuracao)) {
			processou = helpper.processarApuracao();
		}
		else {
			boolean processouNotasPelaReferencia = helpper.processarNotasPelaReferencia();
			boolean processouApuracao = helpper.processarApuracao();

			processou = (processouNotasPelaReferencia ||processouApuracao);
		}

		return processou;
	}

	private boolean existeNotasNaApuracao(BigDecimal nroApuracao) throws Exception {
		// True when TGFNARM holds at least one row with this NUAPURACAO.
		return NativeSql.getBigDecimal("COUNT(1)", "TGFNARM", "NUAPURACAO = ?", new Object[] {nroApuracao}).compareTo(BigDecimal.ZERO) > 0;		
	}

	/**
	 * One mutable instance is reused on every loop pass; the two accumulators start at zero and
	 * are never reset.
	 */
	class DadosApuracaoReceita {
		BigDecimal codEmp;
		Timestamp dtRef;
		BigDecimal fatorR;
		BigDecimal receitaBrutaInterna = BigDecimal.ZERO;
		BigDecimal receitaBrutaExterna = BigDecimal.ZERO;
		BigDecimal receitaBrutaInternaAcumulada = BigDecimal.ZERO;
		BigDecimal receitaBrutaExternaAcumulada = BigDecimal.ZERO;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
