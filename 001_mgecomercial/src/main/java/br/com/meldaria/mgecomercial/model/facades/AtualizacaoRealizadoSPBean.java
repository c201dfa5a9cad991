/*
 * Offers two service calls over the same request parameters: atualizaRealizado recomputes realized
 * goal figures and limparMetas clears them. Each opens a session, builds an
 * AtualizacaoRealizadoHelper through buildHelper and writes the helper's returned row count into
 * the response body. On any error it hands the exception and this bean's context to
 * SPBeanUtils.throwExceptionRollingBack.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoHelper;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AtualizacaoRealizadoSPBean implements SessionBean {
	/**
	 * Container context saved by setSessionContext and passed along when an error triggers the
	 * rollback.
	 */
	private SessionContext context;

	public void atualizaRealizado(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			AtualizacaoRealizadoHelper helper = buildHelper(ctx);
			int linhasAtualizadas = helper.atualizaRealizadoMetas();
			// The response carries the helper's count under linhasAtualizadas.
			XMLUtils.addContentElement(ctx.getBodyElement(), "linhasAtualizadas", linhasAtualizadas);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads meta, dataInicial, dataFinal, personalFilter, validaPeriodo and limparAntes from the
	 * params child of the request. A missing meta widens the range to codes 0 through 9999. Both
	 * dates are required, and the start may not be after the end; equal dates pass because after
	 * is strict. Example: 10/03 to 05/03 is rejected with COM_E00620, while 05/03 to 05/03 is
	 * accepted.
	 */
	private AtualizacaoRealizadoHelper buildHelper(ServiceContext ctx) throws Exception {
		Element params = (Element) ctx.getRequestBody().getChild("params");

		BigDecimal codigoMeta = XMLUtils.getContentChildAsBigDecimal(params, "meta");
		Timestamp dataInicial = XMLUtils.getContentChildAsTimeStamp(params, "dataInicial");
		Timestamp dataFinal = XMLUtils.getContentChildAsTimeStamp(params, "dataFinal");
		PersonalFilter filtro = PersonalFilter.buildFromXml(params.getChild("personalFilter"));
		boolean validaPeriodo = XMLUtils.getContentChildAsBoolean(params, "validaPeriodo");
		boolean limparAntes = XMLUtils.getContentChildAsBoolean(params, "limparAntes");

		AtualizacaoRealizadoHelper helper = new AtualizacaoRealizadoHelper();

		helper.setLimparAutomaticamente(limparAntes);

		if (codigoMeta != null) {
			helper.setCodigoMetaInicial(codigoMeta);
			helper.setCodigoMetaFinal(codigoMeta);
		} else {
			helper.setCodigoMetaInicial(BigDecimal.ZERO);
			helper.setCodigoMetaFinal(BigDecimal.valueOf(9999));
		}

		helper.setValidaPeriodo(validaPeriodo);

		if (dataInicial == null) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00622", new IllegalArgumentException("Data inicial é obrigatória!")));
		}

		if (dataFinal == null) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00621", new IllegalArgumentException("Data final é obrigatória!")));
		}

		if (dataInicial.after(dataFinal)) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00620", new IllegalArgumentException("Data inicial deve ser anterior à data final!")));
		}

		// Only checked dates reach this point; the start is replaced by the period start the
		// helper finds for it, and the end is used as given.
		helper.setDataInicial(helper.buscarPeriodoInicialMeta(dataInicial));
		helper.setDataFinal(dataFinal);
		helper.setFiltro(filtro);
		return helper;
	}

	public void limparMetas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			AtualizacaoRealizadoHelper helper = buildHelper(ctx);
			// Shares buildHelper with atualizaRealizado, so the same checks apply and the same
			// range is cleared; the count goes out as linhasRemovidas.
			int linhasRemovidas = helper.limparMetas();
			XMLUtils.addContentElement(ctx.getBodyElement(), "linhasRemovidas", linhasRemovidas);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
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
