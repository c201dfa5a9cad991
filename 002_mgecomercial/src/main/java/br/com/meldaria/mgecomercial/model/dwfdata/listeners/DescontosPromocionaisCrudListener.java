/*
 * Before a discount row is inserted, this code searches the Desconto entity for rows that have a
 * nonzero NUPROMOCAO, the same partner, product, company, location, unit, promotion type and
 * seller keys, and a date range that overlaps the new one. If a row is found and the session flag
 * for a concluded client event is unset, it adds a conflict client event with the first match's
 * start and end dates and cancels the service. getWhereValidarDesconto and
 * getParametersValidarDesconto must stay in step, because the fourteen placeholders are bound by
 * position.
 */
package br.com.meldaria.mgecomercial.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class DescontosPromocionaisCrudListener extends
		CRUDServiceListenerAdapter {

	/**
	 * Name under which the overlap event is added to the current ServiceContext, with dtInicial
	 * and dtFinal attributes.
	 */
	private final static String EVENT_DESCONTO_PROMOCIONAL_CONFLITO =
		"br.com.meldaria.mgecomercial.event.desconto.promocional.conflito";

	/**
	 * No update hook is overridden in this class, so the check is triggered here only on insert.
	 */
	public void beforeInsert(DynamicVO vo) throws Exception {
		validarDesconto(vo);
	}

	public void validarDesconto(DynamicVO descontoVO)
			throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			final EntityFacade dwfFacade = EntityFacadeFactory
					.getDWFFacade();
			List parameters = getParametersValidarDesconto(descontoVO);
			StringBuilder where = getWhereValidarDesconto();
			FinderWrapper finderDesconto = new FinderWrapper("Desconto",
					null, where.toString(), parameters.toArray());
			Collection<DynamicVO> descontos = dwfFacade
					.findByDynamicFinderAsVO(finderDesconto);
			// Only the first returned row supplies the dates sent to the client, and the finder's
			// criteria do not fix which row comes first.
			if (!descontos.isEmpty()) {
				DynamicVO currentDescontoVO = descontos.iterator().next();
				
				// Enquanto o evento de conflito nao for concluido pelo cliente, envia o evento e cancela o servico
				boolean clientEventConcluido = JapeSession.getPropertyAsBoolean("descontos.promocionais.client.event.concluido", false);
				// When the flag is true the method returns normally and the insert goes ahead
				// despite the overlap.
				if (!clientEventConcluido) {
					// Dates are shown as a two-digit day, a two-digit month and a four-digit year,
					// with the time of day dropped.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					Element eventElement = new Element("event");
					eventElement.setAttribute("dtInicial", sdf.format(currentDescontoVO.asTimestamp("DTINICIAL")));
					eventElement.setAttribute("dtFinal", sdf.format(currentDescontoVO.asTimestamp("DTFINAL")));
					ServiceContext.getCurrent().addClientEvent(EVENT_DESCONTO_PROMOCIONAL_CONFLITO, eventElement);
					throw (ServiceCanceledException) SKError
							.registry(
									TSLevel.ERROR,
									"COM_E00619",
									new ServiceCanceledException());
					
				}
			}
		} catch (Exception e) {
			// The ServiceCanceledException thrown above is also caught here, so it reaches the
			// caller through throwMe as well.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only promotions with a nonzero NUPROMOCAO count. Overlap is tested by the start of an
	 * existing promotion falling inside the new range or either end of the new range falling
	 * inside an existing one.
	 */
	private StringBuilder getWhereValidarDesconto() {
		// Example of the overlap test: an existing row from day 10 to day 20 and a new range from
		// day 15 to day 25 match on the second BETWEEN, since 15 lies inside 10..20. A new range
		// from day 5 to day 30 matches on the first BETWEEN, since 10 lies inside 5..30.
		StringBuilder where = new StringBuilder();
		where.append(" NUPROMOCAO <> 0 ");
		where.append(" AND GRUPODESCPARC = ? ");
		where.append(" AND CODPARC = ? ");
		where.append(" AND GRUPODESCPROD = ? ");
		where.append(" AND CODPROD = ? ");
		where.append(" AND CODEMP = ? ");
		where.append(" AND CODLOCAL = ? ");
		where.append(" AND CODVOL = ? ");
		where.append(" AND TIPPROMOCAO = ? ");
		where.append(" AND GRUPODESCVEND = ? ");
		where.append(" AND CODVEND = ? ");
		where.append(" AND (DTINICIAL BETWEEN ? AND ? OR ? BETWEEN DTINICIAL AND DTFINAL OR ? BETWEEN DTINICIAL AND DTFINAL) ");
		return where;
	}

	private List getParametersValidarDesconto(DynamicVO descontoVO) {
		List parameters = new ArrayList();
		// A null VO yields an empty list, which leaves all fourteen placeholders without values.
		if (descontoVO != null) {
			// A null group becomes a fixed asterisk string so that each equality test gets a
			// non-null value, because a comparison with NULL never matches.
			String grupoDescParc = (descontoVO.asString("GRUPODESCPARC") != null) ? descontoVO
					.asString("GRUPODESCPARC") : "***************";

			String grupoDescVend = (descontoVO.asString("GRUPODESCVEND") != null) ? descontoVO
					.asString("GRUPODESCVEND") : "***************";

			String grupoDescProd = (descontoVO.asString("GRUPODESCPROD") != null) ? descontoVO
					.asString("GRUPODESCPROD") : "***************";

			String tipPromocao = (descontoVO.asString("TIPPROMOCAO") != null) ? descontoVO
					.asString("TIPPROMOCAO") : "P";

			// A missing start or end defaults to the current time, so with both missing the search
			// range shrinks to the single instant now.
			Timestamp dtInicial = (descontoVO.asTimestamp("DTINICIAL") != null) ? descontoVO
					.asTimestamp("DTINICIAL")
					: TimeUtils.getNow();

			Timestamp dtFinal = (descontoVO.asTimestamp("DTFINAL") != null) ? descontoVO
					.asTimestamp("DTFINAL")
					: TimeUtils.getNow();

			String codVol = (descontoVO.asString("CODVOL") != null) ? descontoVO
					.asString("CODVOL") : "";

			parameters.add(grupoDescParc);
			// Null numeric codes are bound as zero, so they match only rows whose code is zero.
			parameters.add(BigDecimalUtil.getValueOrZero(descontoVO
					.asBigDecimal("CODPARC")));
			parameters.add(grupoDescProd);
			parameters.add(BigDecimalUtil.getValueOrZero(descontoVO
					.asBigDecimal("CODPROD")));
			parameters.add(BigDecimalUtil.getValueOrZero(descontoVO
					.asBigDecimal("CODEMP")));
			parameters.add(BigDecimalUtil.getValueOrZero(descontoVO
					.asBigDecimal("CODLOCAL")));
			parameters.add(codVol);
			parameters.add(tipPromocao);
			parameters.add(grupoDescVend);
			parameters.add(BigDecimalUtil.getValueOrZero(descontoVO
					.asBigDecimal("CODVEND")));
			// The dates are added twice: the where clause uses the range in the first BETWEEN
			// test and each of its ends in the other two.
			parameters.add(dtInicial);
			parameters.add(dtFinal);
			parameters.add(dtInicial);
			parameters.add(dtFinal);
		}
		return parameters;
	}
}
