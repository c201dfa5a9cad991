/*
 * Records, previews, reads and settles flex balance advance rows for salespeople, stored in the
 * AdiantamentoSaldoFlex entity. All rows of one operation share a NUADIANT drawn from a counter
 * and differ by SEQUENCIA. Each public method opens a Jape session and a JDBC session, reads an
 * XML request from the ServiceContext, and closes both in finally.
 * gerarParcelasAdiantamentoSaldoFlex only builds installment rows into the response;
 * confirmarParcelasAdiantamentoSaldoFlex persists rows sent back in that shape; getAdiantamento
 * reads an advance back. The three methods that write entities mark the container transaction for
 * rollback on failure through throwExceptionRollingBack.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AjustedeSaldoFlexdeVendedoresSPBean implements SessionBean {

	/**
	 * Precision of 64 digits with HALF_UP, used only to divide the advance by the installment
	 * count before rounding to 2 decimals.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Stored by setSessionContext and used only to mark the transaction rollback-only.
	 */
	private SessionContext context;

	/**
	 * Reads ajusteSaldo (formaDesconto, dtCredito and a vendedores list) and writes rows at once.
	 * Each salesperson yields zero, one or two rows, all under one NUADIANT.
	 */
	public void gerarAdiantamentoSaldoFlex(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element ajusteElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "ajusteSaldo");
			String formaDesconto = XMLUtils.getRequiredAttributeAsString(ajusteElem, "formaDesconto");
			Timestamp dtCredito = XMLUtils.getRequiredAttributeAsTimestamp(ajusteElem, "dtCredito");
			List<Element> vendedoresList = XMLUtils.getRequiredChild(ajusteElem, "vendedores").getChildren();

			// Starts at -1 so the first inserted row gets 0. It grows only when a row is inserted,
			// so sequences stay contiguous across all salespeople.
			int sequencia = -1;
			// One number for the whole batch, not one per salesperson.
			BigDecimal nuAdiant = ComercialUtils.pegaCodigoTGFNUM("NUADIANT", "AdiantamentoSaldoFlex", "TGFASA");
			for (Element vendedorElem : vendedoresList) {
				AdiantamentoSaldoFlex adiantamento = new AdiantamentoSaldoFlex();
				adiantamento.codVend = XMLUtils.getRequiredAttributeAsBigDecimal(vendedorElem, "CODVEND");
				adiantamento.apelido = XMLUtils.getRequiredAttributeAsString(vendedorElem, "APELIDO");
				adiantamento.saldoDisp = XMLUtils.getRequiredAttributeAsBigDecimal(vendedorElem, "SALDODISP");
				adiantamento.saldoNovo = XMLUtils.getRequiredAttributeAsBigDecimal(vendedorElem, "SALDONOVO");
				adiantamento.diferenca = XMLUtils.getRequiredAttributeAsBigDecimal(vendedorElem, "DIFERENCA");
				adiantamento.nuAdiant = nuAdiant;
				// Starts as the informed difference; insereAdiantamentoFlex stores its absolute
				// value, so direction lives only in sinal.
				adiantamento.valor = adiantamento.diferenca;
				// Compared as doubles. SALDODISP 100 with SALDONOVO 80 gives sinal -1; SALDONOVO
				// 120 gives +1. Equal balances also give -1.
				if (adiantamento.saldoNovo.doubleValue() <= adiantamento.saldoDisp.doubleValue()) {
					adiantamento.sinal = new BigDecimal(-1);
				} else {
					adiantamento.sinal = BigDecimal.ONE;
				}
				adiantamento.dtCredDeb = dtCredito;
				adiantamento.observacao = "Lançamento Saldo Flex - Descontar";

				// Values other than "S" and "N" insert nothing for any salesperson.
				if ("S".equals(formaDesconto)) {
					// Read inside the loop, so dtDebito is required only in "S" mode with at least
					// one salesperson, even when balances are equal.
					Timestamp dtDebito = XMLUtils.getRequiredAttributeAsTimestamp(ajusteElem, "dtDebito");

					// Equal balances produce no adjustment row in this mode.
					if (adiantamento.saldoDisp.doubleValue() != adiantamento.saldoNovo.doubleValue()) {
						sequencia++;
						adiantamento.sequencia = BigDecimal.valueOf(sequencia);
						insereAdiantamentoFlex(dwfEntityFacade, adiantamento);
					}

					// Second row debits the new balance on dtDebito. Example: SALDODISP 100,
					// SALDONOVO 30, DIFERENCA -70 gives row n (sinal -1, 70, dtCredito) and row
					// n+1 (sinal -1, 30, dtDebito). The holder is reused; the first insert has
					// already copied its values.
					if ((adiantamento.saldoDisp.doubleValue() != adiantamento.saldoNovo.doubleValue())
							&& (adiantamento.saldoNovo.doubleValue() != 0)) {
						adiantamento.valor = adiantamento.saldoNovo;
						adiantamento.sinal = new BigDecimal(-1);
						adiantamento.dtCredDeb = dtDebito;

						sequencia++;
						adiantamento.sequencia = BigDecimal.valueOf(sequencia);
						insereAdiantamentoFlex(dwfEntityFacade, adiantamento);
					}

				} else if ("N".equals(formaDesconto)) {
					// One row per salesperson even when balances are equal, signed by the
					// comparison above.
					adiantamento.observacao = "Lançamento Saldo Flex - Não Descontar";
					sequencia++;
					adiantamento.sequencia = BigDecimal.valueOf(sequencia);
					insereAdiantamentoFlex(dwfEntityFacade, adiantamento);
				}
			}

		} catch (Exception e) {
			// Rolls back every row inserted earlier in the batch.
			throwExceptionRollingBack(e);
		} finally {
			// Runs on success and failure alike; the JDBC session is closed before the Jape
			// session opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds installment rows into the response without persisting them. Sequence 0 is the credit
	 * of the whole amount on dtCredito; later sequences are the debit installments.
	 */
	public void gerarParcelasAdiantamentoSaldoFlex(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element adiantamentoSaldoEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "adiantamentoSaldo");
			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoSaldoEl, "codvend");
			BigDecimal vlrAdiantamento = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoSaldoEl,
					"vlrAdiantamento");
			// Numeric here: 1 keeps only the credit row; 2 may move debits to another salesperson.
			int formaDesconto = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoSaldoEl, "formaDesconto").intValue();
			Timestamp dtCredito = XMLUtils.getRequiredAttributeAsTimestamp(adiantamentoSaldoEl, "dtCredito");
			Timestamp dtDebito = XMLUtils.getRequiredAttributeAsTimestamp(adiantamentoSaldoEl, "dtDebito");
			int parcela = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoSaldoEl, "parcela").intValue();
			int intDias = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoSaldoEl, "intDias").intValue();
			String observacao = XMLUtils.getAttributeAsString(adiantamentoSaldoEl, "observacao");

			int sequencia = -1;
			BigDecimal nuAdiant = ComercialUtils.pegaCodigoTGFNUM("NUADIANT", "AdiantamentoSaldoFlex", "TGFASA");
			SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

			Element adiantamentosEl = new Element("adiantamentos");

			Timestamp datParcela = dtDebito;
			// Example: 100 over 3 installments gives 33.333… rounded to 33.33 per row. A parcela
			// of 0 makes divide throw ArithmeticException.
			BigDecimal vlrParcela = BigDecimalUtil.getRounded(vlrAdiantamento.divide(BigDecimal.valueOf(parcela), mathContext), 2);

			// The sequence-0 pass does not decrement parcela, so the loop emits parcela + 1 rows
			// unless formaDesconto is 1. A negative parcela emits none.
			while (parcela > 0) {
				sequencia++;
				Element adiantamentoEl = new Element("adiantamento");
				adiantamentoEl.setAttribute("NUADIANT", nuAdiant.toString());
				adiantamentoEl.setAttribute("SEQUENCIA", BigDecimal.valueOf(sequencia).toString());
				adiantamentoEl.setAttribute("CODVEND", codVend.toString());
				adiantamentoEl.setAttribute("CODUSU", usuarioLogado.toString());
				adiantamentoEl.setAttribute("DTALTER", dataFormat.format(new Timestamp(System.currentTimeMillis())));
				adiantamentoEl.setAttribute("PENDENTE", "S");

				if (sequencia == 0) {
					adiantamentoEl.setAttribute("SINAL", BigDecimal.ONE.toString());
					adiantamentoEl.setAttribute("DTADIAN", TimeUtils.formataDDMMYYYY(dtCredito));
					adiantamentoEl.setAttribute("VALOR", BigDecimalUtil.toCurrency(vlrAdiantamento));
					adiantamentoEl.setAttribute("OBSERVACAO", StringUtils.getNullAsEmpty(observacao));
					
					if (formaDesconto == 1) {
						// Added here because break skips the add after the if.
						adiantamentosEl.addContent(adiantamentoEl);
						break;
					}
				} else {
					// Read on every installment and cast to BigDecimal. When it is above 0 and
					// formaDesconto is 2, debits go to that salesperson instead of codvend.
					BigDecimal paramCodVendAcumRetencao = (BigDecimal) MGECoreParameter.getParameter("codigo.vendedor.acumulara.vlrretencao");
					if (paramCodVendAcumRetencao.intValue() > 0 && formaDesconto == 2) {
						adiantamentoEl.setAttribute("CODVEND", paramCodVendAcumRetencao.toString());
					}
					adiantamentoEl.setAttribute("SINAL", new BigDecimal(-1).toString());
					adiantamentoEl.setAttribute("DTADIAN", TimeUtils.formataDDMMYYYY(datParcela));
					adiantamentoEl.setAttribute("VALOR", BigDecimalUtil.toCurrency(vlrParcela));
					// The first debit falls on dtDebito, each later one intDias days after it.
					// Example: intDias 30 places debits 0, 30 and 60 days after dtDebito.
					datParcela = new Timestamp(TimeUtils.add(datParcela.getTime(), intDias, Calendar.DATE));
					parcela--;
				}
				adiantamentosEl.addContent(adiantamentoEl);
			}
			ctx.getBodyElement().addContent(adiantamentosEl);
		} catch (Exception e) {
			// No entity is written here, so the failure is wrapped without marking rollback.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void getAdiantamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element adiantamentoSaldoEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "adiantamentoSaldo");
			BigDecimal nuadiant = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoSaldoEl, "nuadiant");

			Collection<DynamicVO> adiantamentos = (Collection<DynamicVO>) dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("AdiantamentoSaldoFlex", "this.NUADIANT = ?", nuadiant));

			Element adiantamentoSaldo = new Element("adiantamentoSaldo");
			Element adiantamentosEl = new Element("adiantamentos");

			SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Iterator<DynamicVO> ite = adiantamentos.iterator();
			while (ite.hasNext()) {
				DynamicVO adiantamentoSaldoFlexVO = (DynamicVO) ite.next();
				Element adiantamentoEl = new Element("adiantamento");
				adiantamentoEl.setAttribute("NUADIANT", adiantamentoSaldoFlexVO.asBigDecimal("NUADIANT").toString());
				adiantamentoEl.setAttribute("SEQUENCIA", adiantamentoSaldoFlexVO.asBigDecimal("SEQUENCIA").toString());
				adiantamentoEl.setAttribute("CODVEND", adiantamentoSaldoFlexVO.asBigDecimal("CODVEND").toString());
				adiantamentoEl.setAttribute("CODUSU", adiantamentoSaldoFlexVO.asBigDecimal("CODUSU").toString());
				adiantamentoEl.setAttribute("DTALTER", dataFormat.format(adiantamentoSaldoFlexVO.asTimestamp("DTALTER")));
				adiantamentoEl.setAttribute("DTADIAN", TimeUtils.formataDDMMYYYY(adiantamentoSaldoFlexVO.asTimestamp("DTADIAN")));
				adiantamentoEl.setAttribute("PENDENTE", adiantamentoSaldoFlexVO.asString("PENDENTE"));
				adiantamentoEl.setAttribute("SINAL", adiantamentoSaldoFlexVO.asBigDecimal("SINAL").toString());
				adiantamentoEl.setAttribute("DTADIAN", TimeUtils.formataDDMMYYYY(adiantamentoSaldoFlexVO.asTimestamp("DTADIAN")));
				adiantamentoEl.setAttribute("VALOR", BigDecimalUtil.toCurrency(adiantamentoSaldoFlexVO.asBigDecimal("VALOR")));
				adiantamentoEl.setAttribute("OBSERVACAO", StringUtils.getNullAsEmpty(adiantamentoSaldoFlexVO.asString("OBSERVACAO")));
				adiantamentosEl.addContent(adiantamentoEl);
			}
			adiantamentoSaldo.addContent(adiantamentosEl);

			NativeSql sql = new NativeSql(jdbc);
			// The query receives NUADIANT as a named parameter.
			sql.loadSql(this.getClass(), "AjustedeSaldoFlexdeVendedoresSPBean_queDadosAdiant.sql");
			sql.setNamedParameter("NUADIANT", nuadiant);

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				adiantamentoSaldo.setAttribute("valor", BigDecimalUtil.toCurrency(rs.getBigDecimal("VLTOT")));
				adiantamentoSaldo.setAttribute("dtCredito", TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTADIANTAMENTO")));
				adiantamentoSaldo.setAttribute("dtDebito", TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTPARCELA")));
				// A null QTDPARCELAS is reported as "0".
				adiantamentoSaldo.setAttribute("parcelas", rs.getBigDecimal("QTDPARCELAS") == null? "0" : rs.getBigDecimal("QTDPARCELAS").toString());
				// getInt gives 0 for SQL NULL; the absolute value keeps the interval positive.
				adiantamentoSaldo.setAttribute("intervalo", String.valueOf(Math.abs(rs.getInt("DIAS"))));
				adiantamentoSaldo.setAttribute("observacao", StringUtils.getNullAsEmpty(rs.getString("OBSERVACAO")));
			}

			ctx.getBodyElement().addContent(adiantamentoSaldo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void confirmarParcelasAdiantamentoSaldoFlex(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			List<Element> adiantamentosList = XMLUtils.getRequiredChild(ctx.getRequestBody(), "adiantamentosSaldo")
					.getChildren();
			for (Element adiantamentoEl : adiantamentosList) {

				DynamicVO adiantamentoSaldoFlexVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AdiantamentoSaldoFlex");
				adiantamentoSaldoFlexVO.setProperty("NUADIANT", XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoEl, "NUADIANT"));
				adiantamentoSaldoFlexVO.setProperty("SEQUENCIA", XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoEl, "SEQUENCIA"));
				adiantamentoSaldoFlexVO.setProperty("CODVEND", XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoEl, "CODVEND"));
				adiantamentoSaldoFlexVO.setProperty("SINAL", XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoEl, "SINAL"));
				adiantamentoSaldoFlexVO.setProperty("DTADIAN", XMLUtils.getRequiredAttributeAsTimestamp(adiantamentoEl, "DTADIAN"));
				adiantamentoSaldoFlexVO.setProperty("VALOR", XMLUtils.getRequiredAttributeAsBigDecimal(adiantamentoEl, "VALOR"));
				adiantamentoSaldoFlexVO.setProperty("DTALTER", XMLUtils.getRequiredAttributeAsTimestamp(adiantamentoEl, "DTALTER"));
				adiantamentoSaldoFlexVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				adiantamentoSaldoFlexVO.setProperty("PENDENTE", XMLUtils.getRequiredAttributeAsString(adiantamentoEl, "PENDENTE"));
				adiantamentoSaldoFlexVO.setProperty("OBSERVACAO", XMLUtils.getAttributeAsString(adiantamentoEl, "OBSERVACAO"));

				dwfEntityFacade.createEntity("AdiantamentoSaldoFlex", (EntityVO) adiantamentoSaldoFlexVO);
			}

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Mutable holder for one salesperson's row; in "S" mode the same instance feeds both inserts.
	 */
	private class AdiantamentoSaldoFlex {
		BigDecimal codVend;
		String apelido;
		BigDecimal saldoDisp;
		BigDecimal saldoNovo;
		BigDecimal diferenca;
		BigDecimal nuAdiant;
		BigDecimal sequencia;
		BigDecimal sinal;
		BigDecimal valor;
		Timestamp dtCredDeb;
		String observacao;
	}

	@SuppressWarnings("unchecked")
	public void atualizarParcelasPendentes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Timestamp dtAdiantamento = XMLUtils.getRequiredAttributeAsTimestamp(paramElem, "dtAdiantamento");
			
			Collection<PersistentLocalEntity> adiantamentos = (Collection<PersistentLocalEntity>) dwfEntityFacade
			.findByDynamicFinder(new FinderWrapper("AdiantamentoSaldoFlex", "this.DTADIAN = ? AND this.PENDENTE = 'S'", dtAdiantamento));
			
			Iterator<PersistentLocalEntity> ite = adiantamentos.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity adiantamentoSaldoFlex = (PersistentLocalEntity) ite.next();
				DynamicVO adiantamentoSaldoFlexVO = (DynamicVO) adiantamentoSaldoFlex.getValueObject();
				adiantamentoSaldoFlexVO.setProperty("PENDENTE", "N");
				// Writing the value object back through the entity is what persists the change.
				adiantamentoSaldoFlex.setValueObject((EntityVO) adiantamentoSaldoFlexVO);
			}
			
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the holder into a new entity with DTALTER set to now, CODUSU set to the current user
	 * and PENDENTE set to "S".
	 */
	private void insereAdiantamentoFlex(EntityFacade dwfEntityFacade, AdiantamentoSaldoFlex adiantamento)
			throws Exception {
		DynamicVO adiantamentoSaldoFlexVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AdiantamentoSaldoFlex");
		adiantamentoSaldoFlexVO.setProperty("NUADIANT", adiantamento.nuAdiant);
		adiantamentoSaldoFlexVO.setProperty("SEQUENCIA", adiantamento.sequencia);
		adiantamentoSaldoFlexVO.setProperty("CODVEND", adiantamento.codVend);
		adiantamentoSaldoFlexVO.setProperty("SINAL", adiantamento.sinal);
		adiantamentoSaldoFlexVO.setProperty("DTADIAN", adiantamento.dtCredDeb);
		// Goes through double, e.g. -70 becomes 70.0.
		adiantamentoSaldoFlexVO.setProperty("VALOR", BigDecimal.valueOf(Math.abs(adiantamento.valor.doubleValue())));
		adiantamentoSaldoFlexVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		adiantamentoSaldoFlexVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		adiantamentoSaldoFlexVO.setProperty("PENDENTE", "S");
		adiantamentoSaldoFlexVO.setProperty("OBSERVACAO", adiantamento.observacao);
		dwfEntityFacade.createEntity("AdiantamentoSaldoFlex", (EntityVO) adiantamentoSaldoFlexVO);
	}

	/**
	 * Marks rollback before rethrowing; it needs setSessionContext to have run, or context is
	 * null.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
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
		// Required by throwExceptionRollingBack.
		context = ctx;
	}

}
