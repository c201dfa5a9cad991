/*
 * Computes a company's monthly revenue assessment under the Simples Nacional regime and derives
 * the tax-share (partilha) rates for the following reference month. processarNotasPelaReferencia
 * copies the reference month's notas and items into the assessment. processarApuracao then adds
 * the pending notas' revenue to the monthly and per-anexo totals, marks those notas processed,
 * refreshes the month-end projection and backs out cancelled notas. finalizarApuracao runs both
 * steps, closes the month and creates the next one with a rolling 12-month accumulated revenue. It
 * then recalculates effective rates and partilhas per anexo. All work uses the apuração number,
 * company and reference date given to the constructor.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ApuracaoReceitaHelpper {
	
	/**
	 * Facade for entity reads and writes; atualizarProjecaoDaReceita takes its own facade from
	 * EntityFacadeFactory instead of using this one.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Every NativeSql built in this class runs on this wrapper; processarNotasPelaReferencia also
	 * reads its dialect to choose between the Oracle and SQL Server sections of the query.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Key of the ApuracaoReceitaMensal record (TGFARM) and the first half of the two-part
	 * ApuracaoSimplesNacional key, whose second half is the anexo type.
	 */
	private BigDecimal nroApuracao;
	private BigDecimal codEmp;
	/**
	 * Reference month of this apuração. The next apuração is dated one month after it, and the
	 * 12-month window drops the month twelve months before it. atualizarValoresApuracao and the
	 * no-argument projection refresh also project revenue against it.
	 */
	private Timestamp dtRef;
	
	/**
	 * True only while atualizarProjecaoDaReceita(true) is running. It makes
	 * processarAlteracaoDePartilha skip moving products between anexo codes 3 and 7 and skip the
	 * Fator R partilha insert.
	 */
	private boolean primeiraInsercaoManualMesCorrente = false;
	
	/**
	 * Single-letter codes written to or compared with the ATIVO, STATUS and TIPOINSERCAO columns
	 * of the monthly record, and with the TIPORECEITA and TPMERC market columns.
	 */
	public static final String APURACAO_ATIVA = "S";
	public static final String APURACAO_NAO_ATIVA = "N";
	public static final String STATUS_ABERTO = "A";
	public static final String STATUS_FECHADO = "F";
	/**
	 * Nota status in the assessment tables. executeUpdate binds it as a BigDecimal, while the
	 * other queries bind the int directly.
	 */
	public static final int STATUS_NOTA_PENDENTE = 0;
	public static final int STATUS_NOTA_PROCESSADA = 1;
	public static final String TIPO_MERCADO_INTERNO = "I";
	public static final String TIPO_MERCADO_EXTERNO = "E";
	public static final String TIPO_INSERCAO_AUTOMATICA = "A";
	public static final String TIPO_INSERCAO_MANUAL = "M";
	/**
	 * validarLimiteReferencia rejects accumulated revenue only when it is strictly above this
	 * value, so exactly 4,800,000 is still accepted.
	 */
	public static final BigDecimal VLR_LIMITE_CALCULO_ALIQUOTA = BigDecimal.valueOf(4800000);
	/**
	 * A FATORR of at least this value selects anexo code 3 in processarAlteracaoDePartilha.
	 * Anything lower, including a null FATORR read as zero, selects code 7, which getNomeAnexo
	 * names Anexo V.
	 */
	public static final BigDecimal VLR_LIMITE_FATOR_R = BigDecimal.valueOf(0.28);
	public static final String RESOURCE_ID_ESTADO = "br.com.meldaria.com.mov.centralapuracao_estado";
	
	/**
	 * processarAliquotaEspecial uses this set when an anexo 3 effective rate is above the first
	 * constant. The ISS value is subtracted from the nominal rate, and the other values replace
	 * the table's percentages.
	 */
	public static final BigDecimal ALIQ_EFET_LIM_ANEXO_III_FAIXA_V = BigDecimal.valueOf(14.92537);
	public static final BigDecimal ALIQ_ESP_IRPJ_ANEXO_III_FAIXA_V = BigDecimal.valueOf(6.02);
	public static final BigDecimal ALIQ_ESP_CSLL_ANEXO_III_FAIXA_V = BigDecimal.valueOf(5.26);
	public static final BigDecimal ALIQ_ESP_COFINS_ANEXO_III_FAIXA_V = BigDecimal.valueOf(19.28);
	public static final BigDecimal ALIQ_ESP_PISPASEP_ANEXO_III_FAIXA_V = BigDecimal.valueOf(4.18);
	public static final BigDecimal ALIQ_ESP_CPP_ANEXO_III_FAIXA_V = BigDecimal.valueOf(65.26);
	public static final BigDecimal ALIQ_ESP_ISS_ANEXO_III_FAIXA_V = BigDecimal.valueOf(5);
	
	/**
	 * processarAliquotaEspecial uses this set for anexo 4 in the same way. It has no CPP entry, so
	 * the CPP percentage read from the faixa table is kept.
	 */
	public static final BigDecimal ALIQ_EFET_LIM_ANEXO_IV_FAIXA_V = BigDecimal.valueOf(12.5);
	public static final BigDecimal ALIQ_ESP_IRPJ_ANEXO_IV_FAIXA_V = BigDecimal.valueOf(31.33);
	public static final BigDecimal ALIQ_ESP_CSLL_ANEXO_IV_FAIXA_V = BigDecimal.valueOf(32.00);
	public static final BigDecimal ALIQ_ESP_COFINS_ANEXO_IV_FAIXA_V = BigDecimal.valueOf(30.13);
	public static final BigDecimal ALIQ_ESP_PISPASEP_ANEXO_IV_FAIXA_V = BigDecimal.valueOf(6.54);
	public static final BigDecimal ALIQ_ESP_ISS_ANEXO_IV_FAIXA_V = BigDecimal.valueOf(5);
	
	/**
	 * 64-digit HALF_UP context for the divisions in this class. It is public, static and not
	 * final, so replacing it affects every instance.
	 */
	public static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Only stores the collaborators and keys; no query runs until one of the public methods is
	 * called.
	 */
	public ApuracaoReceitaHelpper(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal nroApuracao, BigDecimal codEmp, Timestamp dtRef) {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
		this.nroApuracao = nroApuracao;
		this.codEmp = codEmp;
		this.dtRef = dtRef;
	}
	
	/**
	 * A null nota means every pending nota of this apuração is processed.
	 */
	public boolean processarApuracao() throws Exception {
		return processarApuracao(null);
	}
	
	/**
	 * Returns true when pending notas were processed or when cancelled notas were discarded, and
	 * false when neither happened.
	 */
	public boolean processarApuracao(BigDecimal nuNota) throws Exception {
		boolean processou = false;
		String where = "";
		Object[] objParams = null;
		if(nuNota != null) {
			where = "NUAPURACAO = ? AND NUNOTA = ? AND STATUS = ?";
			objParams = new Object[] { this.nroApuracao, nuNota, STATUS_NOTA_PENDENTE };
		} else {
			where = "NUAPURACAO = ? AND STATUS = ?";
			objParams = new Object[] { this.nroApuracao, STATUS_NOTA_PENDENTE };
		}
		// With a nuNota, only that nota's pending rows are counted, so an already processed nota
		// gives zero and goes straight to the cancelled-nota check.
		BigDecimal qtdNotasPendentes = NativeSql.getBigDecimal("COUNT(1)", "TGFNARM", where, objParams);
		if(qtdNotasPendentes.compareTo(BigDecimal.ZERO) > 0) {
			// The revenue update and the per-anexo query both filter on the pending status, so
			// they must run before the status update below; otherwise the notas would already be
			// marked processed and contribute nothing.
			apurarReceita(nuNota, STATUS_NOTA_PENDENTE);
			apurarReceitaPorAnexo(nuNota);
			atualizarStatusNotaApuracaoReceita(nuNota, STATUS_NOTA_PROCESSADA);
			// The projection is recalculated from the monthly totals that apurarReceita just
			// changed.
			atualizarProjecaoDaReceita();
			// Runs even after processing, but its result is not needed here because processou is
			// already true.
			descartarNotasCanceladas();
			processou = true;
		} else {
			// With nothing pending, the return value depends only on whether any cancelled nota
			// was backed out.
			processou = descartarNotasCanceladas();
		}
		
		return processou;
	}
	
	private void apurarReceita(BigDecimal nuNota, int status) throws SQLException, Exception {
		// Binds the pending status, so the revenue update only considers notas not yet processed.
		this.executeUpdate(nuNota, "queUpdateApuracaoReceita.sql", status);
	}
	
	/**
	 * Shared by the revenue update and the status update. Both bind NUAPURACAO and STATUS and
	 * differ only in the SQL resource loaded.
	 */
	private void executeUpdate(BigDecimal nuNota, String queryName, int status) throws Exception {
		NativeSql queUpdateApuracaoReceita = null;
		try {
			queUpdateApuracaoReceita = new NativeSql(this.jdbc);
			queUpdateApuracaoReceita.loadSql(this.getClass(), queryName);
			queUpdateApuracaoReceita.setNamedParameter("NUAPURACAO", this.nroApuracao);
			queUpdateApuracaoReceita.setNamedParameter("STATUS", BigDecimal.valueOf(status));
			// With a nota, the APURAR_POR_NOTA section is kept (its comment markers removed) and
			// NUNOTA is bound. Without one, the section is removed, so no NUNOTA parameter is
			// needed.
			if(nuNota != null) {
				queUpdateApuracaoReceita.removeSQLComment("APURAR_POR_NOTA");
				queUpdateApuracaoReceita.setNamedParameter("NUNOTA", nuNota);
			} else {
				queUpdateApuracaoReceita.removeSQLBlock("APURAR_POR_NOTA");
			}
			queUpdateApuracaoReceita.executeUpdate();
		} finally {
			// Runs even when loading or execution throws, so the statement is released on every
			// path.
			NativeSql.releaseResources(queUpdateApuracaoReceita);
		}
	}
	
	/**
	 * Adds each anexo's pending revenue to its ApuracaoSimplesNacional row, creating the row when
	 * none exists, and recomputes that row's projection.
	 */
	private void apurarReceitaPorAnexo(BigDecimal nuNota) throws Exception {
		NativeSql queReceitasPorAnexo = null;
		ResultSet rsetReceitaPorAnexo = null;
		try {
			queReceitasPorAnexo = new NativeSql(this.jdbc);
			queReceitasPorAnexo.loadSql(this.getClass(), "queReceitasPorAnexo.sql");
			queReceitasPorAnexo.setNamedParameter("NUAPURACAO", this.nroApuracao);
			queReceitasPorAnexo.setNamedParameter("STATUS", STATUS_NOTA_PENDENTE);
			if(nuNota != null) {
				queReceitasPorAnexo.removeSQLComment("APURAR_POR_NOTA");
				queReceitasPorAnexo.setNamedParameter("NUNOTA", nuNota);
			} else {
				queReceitasPorAnexo.removeSQLBlock("APURAR_POR_NOTA");
			}
			// The reference date is read from this apuração's TGFARM record rather than from the
			// field, and is used for every projection in the loop.
			Timestamp dtRef = NativeSql.getTimestamp("DTREF", "TGFARM", "NUAPURACAO = ?", new Object[] { this.nroApuracao });
			rsetReceitaPorAnexo = queReceitasPorAnexo.executeQuery();
			// Each row carries one TIPOSN with the internal and external revenue of the selected
			// pending notas.
			while(rsetReceitaPorAnexo.next()) {
				DynamicVO apuracaoSimplesNacionalVO = null;
				try {
					PersistentLocalEntity apuracaoSimplesNacionalEntity = this.dwfFacade.findEntityByPrimaryKey("ApuracaoSimplesNacional", new Object[] { this.nroApuracao, rsetReceitaPorAnexo.getBigDecimal("TIPOSN") });
					apuracaoSimplesNacionalVO = (DynamicVO) apuracaoSimplesNacionalEntity.getValueObject();
					// An existing row accumulates. For example, a stored 1000.00 internal total
					// plus a row value of 250.00 becomes 1250.00, and its projection is then
					// recomputed from 1250.00.
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECMENINT", apuracaoSimplesNacionalVO.asBigDecimalOrZero("VLRTOTRECMENINT").add(rsetReceitaPorAnexo.getBigDecimal("VLRTOTRECINT")));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECMENEXT", apuracaoSimplesNacionalVO.asBigDecimalOrZero("VLRTOTRECMENEXT").add(rsetReceitaPorAnexo.getBigDecimal("VLRTOTRECEXT")));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECPROJINT", getProjecaoReceitaMes(dtRef, apuracaoSimplesNacionalVO.asBigDecimal("VLRTOTRECMENINT")));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECPROJEXT", getProjecaoReceitaMes(dtRef, apuracaoSimplesNacionalVO.asBigDecimal("VLRTOTRECMENEXT")));
					apuracaoSimplesNacionalEntity.setValueObject((EntityVO) apuracaoSimplesNacionalVO);
				} catch(FinderException e) {
					apuracaoSimplesNacionalVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ApuracaoSimplesNacional");
					apuracaoSimplesNacionalVO.setProperty("NUAPURACAO", nroApuracao);
					apuracaoSimplesNacionalVO.setProperty("TIPOANEXO", rsetReceitaPorAnexo.getBigDecimal("TIPOSN"));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECMENINT", rsetReceitaPorAnexo.getBigDecimal("VLRTOTRECINT"));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECMENEXT", rsetReceitaPorAnexo.getBigDecimal("VLRTOTRECEXT"));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECPROJINT", getProjecaoReceitaMes(dtRef, apuracaoSimplesNacionalVO.asBigDecimal("VLRTOTRECMENINT")));
					apuracaoSimplesNacionalVO.setProperty("VLRTOTRECPROJEXT", getProjecaoReceitaMes(dtRef, apuracaoSimplesNacionalVO.asBigDecimal("VLRTOTRECMENEXT")));
					this.dwfFacade.createEntity("ApuracaoSimplesNacional", (EntityVO) apuracaoSimplesNacionalVO);
				}
			}
		} finally {
			NativeSql.releaseResources(queReceitasPorAnexo);
			// The result set is closed after the statement's resources are released, on both
			// success and failure.
			JdbcUtils.closeResultSet(rsetReceitaPorAnexo);
		}
	}
	
	/**
	 * Binds STATUS_NOTA_PROCESSADA when called from processarApuracao, moving the selected notas
	 * out of the pending state.
	 */
	private void atualizarStatusNotaApuracaoReceita(BigDecimal nuNota, int status) throws Exception {
		this.executeUpdate(nuNota, "queUpdateStatusNotaApuracaoReceita.sql", status);
	}
	
	/**
	 * Refreshes only the monthly projection and never runs the partilha recalculation.
	 */
	public void atualizarProjecaoDaReceita() throws Exception {
		atualizarProjecaoDaReceita(false);
	}
	
	/**
	 * Rewrites the monthly record's projected totals. When atualizarPartilha is true, it also
	 * recalculates partilhas against the previous month's record, but only for a manual, active,
	 * open record of the current month.
	 */
	public void atualizarProjecaoDaReceita(boolean atualizarPartilha) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity apuracaoReceitaMensalEntity = dwfFacade.findEntityByPrimaryKey("ApuracaoReceitaMensal", new Object[] { nroApuracao });
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) apuracaoReceitaMensalEntity.getValueObject();
		// Null monthly totals are read as zero, which getProjecaoReceitaMes turns into a zero
		// projection.
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECPROJINT", getProjecaoReceitaMes(dtRef, apuracaoReceitaMensalVO.asBigDecimalOrZero("VLRTOTRECMENINT")));
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECPROJEXT", getProjecaoReceitaMes(dtRef, apuracaoReceitaMensalVO.asBigDecimalOrZero("VLRTOTRECMENEXT")));
		apuracaoReceitaMensalEntity.setValueObject((EntityVO) apuracaoReceitaMensalVO);
		if(atualizarPartilha) {
			try {
				// The flag is set before any lookup and cleared in finally, so an exception cannot
				// leave later processarAlteracaoDePartilha calls skipping the anexo switch.
				this.primeiraInsercaoManualMesCorrente = true;
				Timestamp dataApuracao = apuracaoReceitaMensalVO.asTimestamp("DTREF");
				boolean apuracaoManual = TIPO_INSERCAO_MANUAL.equals(apuracaoReceitaMensalVO.asString("TIPOINSERCAO"));
				boolean apuracaoAtiva = apuracaoReceitaMensalVO.asBoolean("ATIVO");
				boolean apuracaoAberta = STATUS_ABERTO.equals(apuracaoReceitaMensalVO.asString("STATUS"));
				// Start of the current month with the time cleared. The record's DTREF must equal
				// it exactly, so a DTREF carrying a time of day does not count as the current
				// month.
				Timestamp dataApuracaCorrente = new Timestamp(TimeUtils.clearTime(TimeUtils.getMonthStart(TimeUtils.getNow().getTime())));
				boolean apuracaoDoMesCorrente = dataApuracao.compareTo(dataApuracaCorrente) == 0;
				if(apuracaoManual && apuracaoAtiva && apuracaoAberta && apuracaoDoMesCorrente) {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					// The previous month's record for the same company is looked up one month
					// before DTREF. When none exists, no partilha is recalculated.
					Timestamp dataApuracaoMesAnterior = new Timestamp(TimeUtils.add(dataApuracao.getTime(), -1, Calendar.MONTH));
					final Collection<DynamicVO> apuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ApuracaoReceitaMensal",
							"this.DTREF = ? AND this.CODEMP = ?", new Object[] { dataApuracaoMesAnterior, apuracaoReceitaMensalVO.asBigDecimal("CODEMP") }));
					DynamicVO apuracaoReceitaMensalAnteriorVO = null;
					if(apuracoes != null && !apuracoes.isEmpty()) {
						// Only the first record returned is used, even if more than one matches
						// the date and company.
						apuracaoReceitaMensalAnteriorVO = (DynamicVO) apuracoes.iterator().next();
						processarAlteracaoDePartilha(apuracaoReceitaMensalAnteriorVO, apuracaoReceitaMensalVO);
					}
				}
			} finally {
				this.primeiraInsercaoManualMesCorrente = false;		
			}
		}
	}
	
	/**
	 * Scales revenue booked so far to a full month. Revenue of zero or less gives ZERO.
	 */
	public BigDecimal getProjecaoReceitaMes(Timestamp dtRef, BigDecimal receitaBruta) throws Exception {
		BigDecimal receitaBrutaProjetada = BigDecimal.ZERO;
		if(receitaBruta.compareTo(BigDecimal.ZERO) > 0) {
			final Timestamp now = TimeUtils.getNow();
			// Divisor defaults to today's day of the month.
			BigDecimal diaCorrente = BigDecimal.valueOf(TimeUtils.getValueFieldTimestamp(now, Calendar.DATE));
			// When the reference month is not the current month, the divisor becomes the value
			// from TimeUtils.getLastDayOfMonth(dtRef) instead of today's day.
			if(TimeUtils.getValueFieldTimestamp(now, Calendar.MONTH) != TimeUtils.getValueFieldTimestamp(dtRef, Calendar.MONTH)) {
				diaCorrente = BigDecimal.valueOf(TimeUtils.getLastDayOfMonth(dtRef));
			}
			// Multiplier is the day of the month of the last date of dtRef's monthly period.
			BigDecimal qtdDiasMes = BigDecimal.valueOf(TimeUtils.getValueFieldTimestamp(TimeUtils.getFinalPeriodo(dtRef, TimeUtils.TipoPeriodo.MES), Calendar.DATE));
			// For example, 10000.00 of revenue on day 10 of a 30-day month gives 10000 × 30 / 10 =
			// 30000.00, rounded to 2 places.
			receitaBrutaProjetada = BigDecimalUtil.getRounded(receitaBruta.multiply(qtdDiasMes).divide(diaCorrente, mathCtx), 2);
		}
		return receitaBrutaProjetada;
	}
	
	/**
	 * Returns true when at least one cancelled nota was found and backed out, and false when the
	 * query returns no rows.
	 */
	private boolean descartarNotasCanceladas() throws Exception {
		boolean descartou = false;
		NativeSql queNotasApuracaoCanceladas = null;
		ResultSet rsetNotasApuracaoCanceladas = null;
		try {
			queNotasApuracaoCanceladas = new NativeSql(this.jdbc);
			queNotasApuracaoCanceladas.loadSql(this.getClass(), "queNotasApuracaoCanceladas.sql");
			queNotasApuracaoCanceladas.setNamedParameter("NUAPURACAO", this.nroApuracao);
			rsetNotasApuracaoCanceladas = queNotasApuracaoCanceladas.executeQuery();
			BigDecimal vlrTotRecIntCancelada = BigDecimal.ZERO;
			BigDecimal vlrTotRecExcCancelada = BigDecimal.ZERO;
			while(rsetNotasApuracaoCanceladas.next()) {
				// Each row is subtracted from its own anexo row first.
				atualizarReceitaPorAnexoPorNotaCancelada(rsetNotasApuracaoCanceladas);
				// The same values are summed so the monthly record can be reduced once after the
				// loop.
				vlrTotRecIntCancelada = vlrTotRecIntCancelada.add(rsetNotasApuracaoCanceladas.getBigDecimal("VLRTOTRECINT"));
				vlrTotRecExcCancelada = vlrTotRecExcCancelada.add(rsetNotasApuracaoCanceladas.getBigDecimal("VLRTOTRECEXT"));
				descartou = true;
			}
			// The totals are subtracted before deletarNotasCanceladas removes the notas. With no
			// rows, nothing is updated or deleted.
			if(descartou) {
				atualizarReceitaPorNotaCancelada(vlrTotRecIntCancelada, vlrTotRecExcCancelada);
				deletarNotasCanceladas();
			}
		} finally {
			NativeSql.releaseResources(queNotasApuracaoCanceladas);
			JdbcUtils.closeResultSet(rsetNotasApuracaoCanceladas);
		}
		
		return descartou;
	}
	
	/**
	 * No FinderException handler here, so a cancelled nota whose anexo row does not exist makes
	 * the whole discard fail.
	 */
	private void atualizarReceitaPorAnexoPorNotaCancelada(ResultSet rsetNotasApuracaoCanceladas) throws Exception {
		final PersistentLocalEntity apuracaoSimplesNacionalEntity = this.dwfFacade.findEntityByPrimaryKey("ApuracaoSimplesNacional", new Object[] { this.nroApuracao, rsetNotasApuracaoCanceladas.getBigDecimal("TIPOSN") });
		final DynamicVO apuracaoSimplesNacionalVO = (DynamicVO) apuracaoSimplesNacionalEntity.getValueObject();
		atualizarValoresApuracao(apuracaoSimplesNacionalVO, rsetNotasApuracaoCanceladas.getBigDecimal("VLRTOTRECINT"), rsetNotasApuracaoCanceladas.getBigDecimal("VLRTOTRECEXT"));
		apuracaoSimplesNacionalEntity.setValueObject((EntityVO) apuracaoSimplesNacionalVO);
	}
	
	/**
	 * Subtracts cancelled revenue and recomputes both projections against this.dtRef. For example,
	 * 1250.00 internal minus 250.00 cancelled leaves 1000.00, and the projection is recalculated
	 * from 1000.00.
	 */
	private void atualizarValoresApuracao(DynamicVO apuracaoVO, BigDecimal vlrTotalRecIntCancelada, BigDecimal vlrTotalRecExtCancelada) throws SQLException, Exception {
		apuracaoVO.setProperty("VLRTOTRECMENINT", apuracaoVO.asBigDecimalOrZero("VLRTOTRECMENINT").subtract(vlrTotalRecIntCancelada));
		apuracaoVO.setProperty("VLRTOTRECMENEXT", apuracaoVO.asBigDecimalOrZero("VLRTOTRECMENEXT").subtract(vlrTotalRecExtCancelada));
		apuracaoVO.setProperty("VLRTOTRECPROJINT", getProjecaoReceitaMes(this.dtRef, apuracaoVO.asBigDecimal("VLRTOTRECMENINT")));
		apuracaoVO.setProperty("VLRTOTRECPROJEXT", getProjecaoReceitaMes(this.dtRef, apuracaoVO.asBigDecimal("VLRTOTRECMENEXT")));
	}
	
	/**
	 * Applies the summed cancelled revenue to the monthly record in one write.
	 */
	private void atualizarReceitaPorNotaCancelada(BigDecimal vlrTotRecIntCancelada,BigDecimal vlrTotRecExtCancelada) throws Exception {
		PersistentLocalEntity apuracaoReceitaApuracaoEntity = this.dwfFacade.findEntityByPrimaryKey("ApuracaoReceitaMensal", new Object[] { this.nroApuracao });
		DynamicVO apuracaoReceitaMensalVO = (DynamicVO) apuracaoReceitaApuracaoEntity.getValueObject();
		atualizarValoresApuracao(apuracaoReceitaMensalVO, vlrTotRecIntCancelada, vlrTotRecExtCancelada);
		apuracaoReceitaApuracaoEntity.setValueObject((EntityVO) apuracaoReceitaMensalVO);
	}
	
	/**
	 * Removes the cancelled notas of this apuração only; the other apurações are untouched.
	 */
	private void deletarNotasCanceladas() throws Exception {
		NativeSql queDeleteNotasCanceladas = null;
		try {
			queDeleteNotasCanceladas = new NativeSql(this.jdbc);
			queDeleteNotasCanceladas.loadSql(this.getClass(), "queDeleteNotasCanceladas.sql");
			queDeleteNotasCanceladas.setNamedParameter("NUAPURACAO", this.nroApuracao);
			queDeleteNotasCanceladas.executeUpdate();
		} finally {
			NativeSql.releaseResources(queDeleteNotasCanceladas);
		}
	}
	
	/**
	 * Copies the reference month's notas and items into this apuração and assigns any rounding gap
	 * of each nota to its last item. Returns true only when at least one row was read.
	 */
	public boolean processarNotasPelaReferencia() throws Exception {
		boolean processou = false;
		NativeSql queNotasDaApuracaoPelaReferencia = null;
		ResultSet rsetNotasDaApuracaoPelaReferencia = null;
		NativeSql queInsertNotaApuracao = null;
		NativeSql queInsertItemApuracao = null;
		NativeSql queUpdateReceitaBrutaItem = null;
		try {
			queNotasDaApuracaoPelaReferencia = new NativeSql(this.jdbc);
			queNotasDaApuracaoPelaReferencia.loadSql(this.getClass(), "queNotasDaApuracaoPelaReferencia.sql");
			// Rows are fetched 200 at a time.
			queNotasDaApuracaoPelaReferencia.setFetchSize(200);
			queNotasDaApuracaoPelaReferencia.setNamedParameter("NUAPURACAO", this.nroApuracao);
			queNotasDaApuracaoPelaReferencia.setNamedParameter("CODEMP", this.codEmp);
			queNotasDaApuracaoPelaReferencia.setNamedParameter("DTREF", this.dtRef);
			// dialeto 0 = Oracle
			if(this.jdbc.getDialect() == 0) {
				queNotasDaApuracaoPelaReferencia.removeSQLComment("ORACLE");
				queNotasDaApuracaoPelaReferencia.removeSQLBlock("SQL_SERVER");
			} else {
				queNotasDaApuracaoPelaReferencia.removeSQLComment("SQL_SERVER");
				queNotasDaApuracaoPelaReferencia.removeSQLBlock("ORACLE");
			}
			rsetNotasDaApuracaoPelaReferencia = queNotasDaApuracaoPelaReferencia.executeQuery();
			// Tracks the nota, item sequence and revenue type of the previous row to detect where
			// one nota ends. Rows are expected grouped by NUNOTA; otherwise the same nota would be
			// inserted again.
			BigDecimal nuNotaAnt = null;
			BigDecimal sequenciaAnt = null;
			String tipoReceitaAnt = null;
			// Each statement is prepared once and reused for every row. Nota headers are executed
			// immediately, while items and adjustments are batched 200 at a time.
			queInsertNotaApuracao = new NativeSql(this.jdbc);
			queInsertNotaApuracao.loadSql(this.getClass(), "queInsertNotaApuracao.sql");
			queInsertNotaApuracao.setReuseStatements(true);
			queInsertItemApuracao = new NativeSql(this.jdbc);
			queInsertItemApuracao.loadSql(this.getClass(), "queInsertItemApuracao.sql");
			queInsertItemApuracao.setReuseStatements(true);
			queInsertItemApuracao.setBatchUpdateSize(200);
			queUpdateReceitaBrutaItem = new NativeSql(this.jdbc);
			queUpdateReceitaBrutaItem.loadSql(this.getClass(), "queUpdateReceitaBrutaItem.sql");
			queUpdateReceitaBrutaItem.setReuseStatements(true);
			queUpdateReceitaBrutaItem.setBatchUpdateSize(200);
			// vlrNota holds the current nota's expected revenue, and vlrNotaCalculado holds the
			// sum of its rounded item revenues.
			BigDecimal vlrNota = BigDecimal.ZERO;
			BigDecimal vlrNotaCalculado = BigDecimal.ZERO;
			while(rsetNotasDaApuracaoPelaReferencia.next()) {
				// A new NUNOTA closes the previous nota's adjustment before the new header is
				// inserted.
				if(nuNotaAnt == null || rsetNotasDaApuracaoPelaReferencia.getBigDecimal("NUNOTA").compareTo(nuNotaAnt) != 0) {
					if(nuNotaAnt != null) {
						// For example, a 100.00 nota with three items of 33.333 sums to 99.99, so
						// a difference of 0.01 goes to the last item read for that nota.
						final BigDecimal diferenca = vlrNota.subtract(vlrNotaCalculado);
						// Pending item inserts are sent before the adjustment is queued, so the
						// item rows are written before any adjustment for them can run.
						queInsertItemApuracao.flushBatchTail();
						atualizarReceitaBrutaItemNaApuracao(nuNotaAnt, sequenciaAnt, tipoReceitaAnt, diferenca,queUpdateReceitaBrutaItem);
					}
					inserirNotaNaApuracao(rsetNotasDaApuracaoPelaReferencia,queInsertNotaApuracao);
					vlrNotaCalculado = BigDecimal.ZERO;
					// With SOMASUBST set to "S", the nota value excludes VLRSUBST, where a null
					// VLRSUBST counts as zero.
					if("S".equals(rsetNotasDaApuracaoPelaReferencia.getString("SOMASUBST"))) {
						vlrNota = rsetNotasDaApuracaoPelaReferencia.getBigDecimal("VLRNOTA").subtract(BigDecimalUtil.getValueOrZero(rsetNotasDaApuracaoPelaReferencia.getBigDecimal("VLRSUBST")));
					} else {
						vlrNota = rsetNotasDaApuracaoPelaReferencia.getBigDecimal("VLRNOTA");
					}
				}
				// Item revenue is rounded to 2 places, matching the value inserirItemNaApuracao
				// stores.
				vlrNotaCalculado = vlrNotaCalculado.add(BigDecimalUtil.getRounded(rsetNotasDaApuracaoPelaReferencia.getBigDecimal("VLRTOTREC"), 2));
				inserirItemNaApuracao(rsetNotasDaApuracaoPelaReferencia,queInsertItemApuracao);
				// Remembered so the last item of this nota receives the rounding difference.
				nuNotaAnt = rsetNotasDaApuracaoPelaReferencia.getBigDecimal("NUNOTA");
				sequenciaAnt = rsetNotasDaApuracaoPelaReferencia.getBigDecimal("SEQUENCIA");
				tipoReceitaAnt = rsetNotasDaApuracaoPelaReferencia.getString("TIPORECEITA");
			}
			// The loop only closes a nota when the next one starts, so the last nota is finished
			// here, followed by both batch tails and the per-nota revenue update.
			if(nuNotaAnt != null) {
				queInsertItemApuracao.flushBatchTail();
				final BigDecimal diferenca = vlrNota.subtract(vlrNotaCalculado);
				atualizarReceitaBrutaItemNaApuracao(nuNotaAnt, sequenciaAnt, tipoReceitaAnt, diferenca,queUpdateReceitaBrutaItem);
				queUpdateReceitaBrutaItem.flushBatchTail();
				atualizarReceitaNasNotasDaApuracao();
				processou = true;
			}
		} finally {
			NativeSql.releaseResources(queNotasDaApuracaoPelaReferencia);
			JdbcUtils.closeResultSet(rsetNotasDaApuracaoPelaReferencia);
			NativeSql.releaseResources(queInsertNotaApuracao);
			NativeSql.releaseResources(queInsertItemApuracao);
			NativeSql.releaseResources(queUpdateReceitaBrutaItem);
		}
		
		return processou;
	}
	
	/**
	 * A zero difference queues nothing. Otherwise the difference goes to the internal or external
	 * column according to the item's revenue type, and the other column gets zero.
	 */
	private void atualizarReceitaBrutaItemNaApuracao(BigDecimal nuNotaAnt, BigDecimal sequenciaAnt, String tipoReceita, BigDecimal diferenca, NativeSql queUpdateReceitaBrutaItem) throws Exception {
		if(diferenca.compareTo(BigDecimal.ZERO) != 0) {
			queUpdateReceitaBrutaItem.setNamedParameter("NUAPURACAO", this.nroApuracao);
			queUpdateReceitaBrutaItem.setNamedParameter("NUNOTA", nuNotaAnt);
			queUpdateReceitaBrutaItem.setNamedParameter("SEQUENCIA", sequenciaAnt);
			if(TIPO_MERCADO_INTERNO.equals(tipoReceita)) {
				queUpdateReceitaBrutaItem.setNamedParameter("VLRTOTRECINT", diferenca);
				queUpdateReceitaBrutaItem.setNamedParameter("VLRTOTRECEXT", BigDecimal.ZERO);
			} else {
				queUpdateReceitaBrutaItem.setNamedParameter("VLRTOTRECINT", BigDecimal.ZERO);
				queUpdateReceitaBrutaItem.setNamedParameter("VLRTOTRECEXT", diferenca);
			}
			queUpdateReceitaBrutaItem.addBatch();
		}
	}
	
	/**
	 * Inserts the nota header as pending with DIGITADO "N", and binds the series after trimming
	 * it.
	 */
	private void inserirNotaNaApuracao(ResultSet rsetNotasDaReferenciaCorrente,NativeSql queInsertNotaApuracao) throws Exception {
		queInsertNotaApuracao.setNamedParameter("NUAPURACAO", this.nroApuracao);
		queInsertNotaApuracao.setNamedParameter("NUNOTA", rsetNotasDaReferenciaCorrente.getBigDecimal("NUNOTA"));
		queInsertNotaApuracao.setNamedParameter("CODEMP", rsetNotasDaReferenciaCorrente.getBigDecimal("CODEMP"));
		queInsertNotaApuracao.setNamedParameter("DTNEG", rsetNotasDaReferenciaCorrente.getTimestamp("DTNEG"));
		queInsertNotaApuracao.setNamedParameter("NUMNOTA", rsetNotasDaReferenciaCorrente.getBigDecimal("NUMNOTA"));
		queInsertNotaApuracao.setNamedParameter("SERIENOTA", StringUtils.trim(rsetNotasDaReferenciaCorrente.getString("SERIENOTA")));
		queInsertNotaApuracao.setNamedParameter("CODPARC", rsetNotasDaReferenciaCorrente.getBigDecimal("CODPARC"));
		queInsertNotaApuracao.setNamedParameter("CODTIPOPER", rsetNotasDaReferenciaCorrente.getBigDecimal("CODTIPOPER"));
		queInsertNotaApuracao.setNamedParameter("TIPMOV", rsetNotasDaReferenciaCorrente.getString("TIPMOV"));
		queInsertNotaApuracao.setNamedParameter("STATUS", STATUS_NOTA_PENDENTE);
		queInsertNotaApuracao.setNamedParameter("DIGITADO", "N");
		queInsertNotaApuracao.executeUpdate();
	}
	
	/**
	 * Queues one item. VLRTOTREC, rounded to 2 places, goes to the internal column when
	 * TIPORECEITA is "I" and to the external column otherwise.
	 */
	private void inserirItemNaApuracao(ResultSet rsetNotasDaReferenciaCorrente,NativeSql queInsertItemApuracao) throws Exception {
		queInsertItemApuracao.setNamedParameter("NUAPURACAO", this.nroApuracao);
		queInsertItemApuracao.setNamedParameter("NUNOTA", rsetNotasDaReferenciaCorrente.getBigDecimal("NUNOTA"));
		queInsertItemApuracao.setNamedParameter("SEQUENCIA", rsetNotasDaReferenciaCorrente.getBigDecimal("SEQUENCIA"));
		queInsertItemApuracao.setNamedParameter("CODPROD", rsetNotasDaReferenciaCorrente.getBigDecimal("CODPROD"));
		queInsertItemApuracao.setNamedParameter("USOPROD", rsetNotasDaReferenciaCorrente.getString("USOPROD"));
		queInsertItemApuracao.setNamedParameter("TIPOSN", rsetNotasDaReferenciaCorrente.getBigDecimal("TIPOSN"));
		queInsertItemApuracao.setNamedParameter("QTDNEG", rsetNotasDaReferenciaCorrente.getBigDecimal("QTDNEG"));
		queInsertItemApuracao.setNamedParameter("VLRUNIT", rsetNotasDaReferenciaCorrente.getBigDecimal("VLRUNIT"));
		queInsertItemApuracao.setNamedParameter("VLRTOT", rsetNotasDaReferenciaCorrente.getBigDecimal("VLRTOT"));
		queInsertItemApuracao.setNamedParameter("VLRDESC", rsetNotasDaReferenciaCorrente.getBigDecimal("VLRDESC"));
		if(TIPO_MERCADO_INTERNO.equals(rsetNotasDaReferenciaCorrente.getString("TIPORECEITA"))) {
			queInsertItemApuracao.setNamedParameter("VLRTOTRECINT",BigDecimalUtil.getRounded(rsetNotasDaReferenciaCorrente.getBigDecimal("VLRTOTREC"), 2));
			queInsertItemApuracao.setNamedParameter("VLRTOTRECEXT", BigDecimal.ZERO);
		} else {
			queInsertItemApuracao.setNamedParameter("VLRTOTRECINT", BigDecimal.ZERO);
			queInsertItemApuracao.setNamedParameter("VLRTOTRECEXT",BigDecimalUtil.getRounded(rsetNotasDaReferenciaCorrente.getBigDecimal("VLRTOTREC"), 2));
		}
		queInsertItemApuracao.addBatch();
	}
	
	/**
	 * Runs once after all items and adjustments are written, for the whole apuração.
	 */
	private void atualizarReceitaNasNotasDaApuracao() throws Exception {
		NativeSql queUpdateReceitaNasNotasDaApuracao = null;
		try {
			queUpdateReceitaNasNotasDaApuracao = new NativeSql(this.jdbc);
			queUpdateReceitaNasNotasDaApuracao.loadSql(this.getClass(), "queUpdateReceitaNasNotasDaApuracao.sql");
			queUpdateReceitaNasNotasDaApuracao.setNamedParameter("NUAPURACAO", this.nroApuracao);
			queUpdateReceitaNasNotasDaApuracao.executeUpdate();
		} finally {
			NativeSql.releaseResources(queUpdateReceitaNasNotasDaApuracao);
		}
	}
	
	/**
	 * The order matters. Notas are copied before the pending ones are processed. The month is
	 * closed and its record returned before the next month is created from it. Anexo codes are
	 * updated from configuration before partilhas are recalculated.
	 */
	public void finalizarApuracao() throws Exception {
		processarNotasPelaReferencia();
		processarApuracao();
		// The closed month's record supplies the accumulated revenue for both the next record and
		// the partilha calculation.
		final DynamicVO apuracaoReceitaMensalAnteriorVO = atualizarStatusApuracao();
		final DynamicVO apuracaoReceitaMensalVO = inserirProximaApuracao(apuracaoReceitaMensalAnteriorVO);
		atualizarAnexosDepreciados();
		processarAlteracaoDePartilha(apuracaoReceitaMensalAnteriorVO, apuracaoReceitaMensalVO);
	}
	
	/**
	 * Sets STATUS to closed and returns the same VO for later steps.
	 */
	private DynamicVO atualizarStatusApuracao()throws Exception {
		final PersistentLocalEntity apuracaoReceitaApuracaoEntity = this.dwfFacade.findEntityByPrimaryKey("ApuracaoReceitaMensal", new Object[] { this.nroApuracao });
		final DynamicVO apuracaoReceitaMensalVO = (DynamicVO) apuracaoReceitaApuracaoEntity.getValueObject();
		apuracaoReceitaMensalVO.setProperty("STATUS", STATUS_FECHADO);
		apuracaoReceitaApuracaoEntity.setValueObject((EntityVO) apuracaoReceitaMensalVO);
		return apuracaoReceitaMensalVO;
	}
	
	/**
	 * Creates the next month's open, automatic, active record with zero monthly and projected
	 * totals. FATORR and CODEMP are copied from the closed month.
	 */
	private DynamicVO inserirProximaApuracao(DynamicVO apuracaoReceitaMensalAnteriorVO) throws Exception {
		// Session flag put before createEntity, under the property name shown.
		JapeSession.putProperty("br.com.meldaria.comercial.permissao.insercao.apuracao.receita.mensal", Boolean.TRUE);
		final DynamicVO apuracaoReceitaMensalVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ApuracaoReceitaMensal");
		apuracaoReceitaMensalVO.setProperty("CODEMP", apuracaoReceitaMensalAnteriorVO.asBigDecimal("CODEMP"));
		// One month after this.dtRef.
		apuracaoReceitaMensalVO.setProperty("DTREF", new Timestamp(TimeUtils.add(this.dtRef.getTime(), 1, Calendar.MONTH)));
		apuracaoReceitaMensalVO.setProperty("STATUS", STATUS_ABERTO);
		apuracaoReceitaMensalVO.setProperty("TIPOINSERCAO", TIPO_INSERCAO_AUTOMATICA);
		apuracaoReceitaMensalVO.setProperty("FATORR", apuracaoReceitaMensalAnteriorVO.asBigDecimal("FATORR"));
		apuracaoReceitaMensalVO.setProperty("ATIVO", APURACAO_ATIVA);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECMENINT", BigDecimal.ZERO);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECMENEXT", BigDecimal.ZERO);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECPROJINT", BigDecimal.ZERO);
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECPROJEXT", BigDecimal.ZERO);
		// The accumulated totals are set on the VO before createEntity, so the record is created
		// with them.
		resolverReceitaAcumulada(apuracaoReceitaMensalAnteriorVO, apuracaoReceitaMensalVO);
		this.dwfFacade.createEntity("ApuracaoReceitaMensal", (EntityVO) apuracaoReceitaMensalVO);
		return apuracaoReceitaMensalVO;
	}
	
	/**
	 * Rolling 12-month total: previous accumulated plus the previous month, minus the month twelve
	 * months before dtRef. For example, 1,000,000 + 100,000 − 80,000 = 1,020,000. A missing old
	 * month subtracts zero.
	 */
	private void resolverReceitaAcumulada(DynamicVO apuracaoReceitaMensalAnteriorVO, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		Timestamp dtRefPrimeiroMesAcumulado = new Timestamp(TimeUtils.add(this.dtRef.getTime(), -12, Calendar.MONTH));
		BigDecimal vlrTotRecIntDaPrimeiraReferencia = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRTOTRECMENINT", "TGFARM", "CODEMP = ? AND DTREF = ?", new Object[] { this.codEmp, dtRefPrimeiroMesAcumulado }));
		BigDecimal vlrTotRecExtDaPrimeiraReferencia = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRTOTRECMENEXT", "TGFARM", "CODEMP = ? AND DTREF = ?", new Object[] { this.codEmp, dtRefPrimeiroMesAcumulado }));
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECACUMINT", apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECACUMINT").add(apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECMENINT")).subtract(vlrTotRecIntDaPrimeiraReferencia));
		apuracaoReceitaMensalVO.setProperty("VLRTOTRECACUMEXT", apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECACUMEXT").add(apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECMENEXT")).subtract(vlrTotRecExtDaPrimeiraReferencia));
	}
	
	/**
	 * Reads anexo reassignment codes from the configuration XML. When the XML, its staticFilter
	 * element or an attribute is missing, nothing changes.
	 */
	private void atualizarAnexosDepreciados() throws Exception {
		final Element rootElement = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, RESOURCE_ID_ESTADO);
		if(rootElement != null) {
			final Element staticFilter = XMLUtils.getChild(rootElement, "staticFilter");
			if(staticFilter != null) {
				// An absent attribute reads as zero, which skips the update.
				BigDecimal tipoPartilhaServAtivFisica = XMLUtils.getAttributeAsBigDecimalOrZero(staticFilter, "tipoPartilhaServicoAtivFisica");
				if(tipoPartilhaServAtivFisica.intValue() > 0) {
					// Moves products and company settings from anexo code 5 to the configured
					// code; code 6 is handled the same way below.
					atualizarAnexoProdutosServicos(5, tipoPartilhaServAtivFisica.intValue());
				}
				
				BigDecimal tipoPartilhaServAtivIntelectual = XMLUtils.getAttributeAsBigDecimalOrZero(staticFilter, "tipoPartilhaServivoAtivIntelectual");
				if(tipoPartilhaServAtivIntelectual.intValue() > 0) {
					atualizarAnexoProdutosServicos(6, tipoPartilhaServAtivIntelectual.intValue());
				}
			}
		}
	}
	
	/**
	 * Recalculates partilhas for the new month from the closed month's 12-month revenue. Rows of
	 * anexo 3 or 7 are only swapped and inserted here when the flag is clear.
	 */
	private void processarAlteracaoDePartilha(DynamicVO apuracaoReceitaMensalAnteriorVO, DynamicVO apuracaoReceitaMensalVO) throws Exception {
		// Closed month's own revenue plus its accumulated revenue, kept separately for the
		// internal and external markets.
		BigDecimal vlrRecIntAcum12Meses = apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECMENINT").add(apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECACUMINT"));
		BigDecimal vlrRecExtAcum12Meses = apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECMENEXT").add(apuracaoReceitaMensalAnteriorVO.asBigDecimalOrZero("VLRTOTRECACUMEXT"));
		// Throws before any query if either market is above the limit.
		validarLimiteReferencia(vlrRecIntAcum12Meses, TIPO_MERCADO_INTERNO);
		validarLimiteReferencia(vlrRecExtAcum12Meses, TIPO_MERCADO_EXTERNO);
		// This local dtRef is the new record's reference date, which hides the field.
		Timestamp dtRef = apuracaoReceitaMensalVO.asTimestamp("DTREF");
		NativeSql quePartilhaPorEmpresa = null;
		ResultSet rsetPartilhaPorEmpresa = null;
		try {
			quePartilhaPorEmpresa = new NativeSql(this.jdbc);
			quePartilhaPorEmpresa.loadSql(this.getClass(), "quePartilhaPorEmpresa.sql");
			quePartilhaPorEmpresa.setNamedParameter("CODEMP", this.codEmp);
			quePartilhaPorEmpresa.setNamedParameter("DTREF", dtRef);
			boolean gerouAnexoPeloFatorR = false;
			// Only one of the two anexo sections is kept in the query, chosen by FATORR.
			boolean usaAnexoIII = apuracaoReceitaMensalVO.asBigDecimalOrZero("FATORR").compareTo(VLR_LIMITE_FATOR_R) >= 0;
			if(usaAnexoIII) {
				quePartilhaPorEmpresa.removeSQLComment("USA_ANEXO_III");
				quePartilhaPorEmpresa.removeSQLBlock("USA_ANEXO_V");
			} else {
				quePartilhaPorEmpresa.removeSQLComment("USA_ANEXO_V");
				quePartilhaPorEmpresa.removeSQLBlock("USA_ANEXO_III");
			}
			rsetPartilhaPorEmpresa = quePartilhaPorEmpresa.executeQuery();
			List<Integer> listAnexosGerados = new ArrayList<Integer>();
			// Session flag put before any partilha row is created in the loop.
			JapeSession.putProperty("br.com.meldaria.comercial.validar.aliquota.pelo.tipo", Boolean.FALSE);
			while(rsetPartilhaPorEmpresa.next()) {
				String tipoMercado = rsetPartilhaPorEmpresa.getString("TPMERC");
				int tipoAnexo = rsetPartilhaPorEmpresa.getBigDecimal("TIPOSN").intValue();
				if(tipoAnexo == 3 || tipoAnexo == 7) {
					gerouAnexoPeloFatorR = true;
				}
				if(tipoMercado == null && !listAnexosGerados.contains(tipoAnexo)) {
					processarDadosDosAnexos(apuracaoReceitaMensalVO, rsetPartilhaPorEmpresa, vlrRecIntAcum12Meses, TIPO_MERCADO_INTERNO);
					processarDadosDosAnexos(apuracaoReceitaMensalVO, rsetPartilhaPorEmpresa, vlrRecExtAcum12Meses, TIPO_MERCADO_EXTERNO);
				} else if(TIPO_MERCADO_INTERNO.equals(tipoMercado)) {
					processarDadosDosAnexos(apuracaoReceitaMensalVO, rsetPartilhaPorEmpresa, vlrRecIntAcum12Meses, TIPO_MERCADO_INTERNO);
				} else if(TIPO_MERCADO_EXTERNO.equals(tipoMercado)) {
					processarDadosDosAnexos(apuracaoReceitaMensalVO, rsetPartilhaPorEmpresa, vlrRecExtAcum12Meses, TIPO_MERCADO_EXTERNO);
				}
				// Records the anexo so a later market-less row of the same anexo is skipped.
				if(!listAnexosGerados.contains(tipoAnexo)) {
					listAnexosGerados.add(tipoAnexo);
				}
			}
			boolean atualizouAnexo = false;

			// Moves products and settings between codes 7 and 3 to match the Fator R choice. A
			// Fator R partilha is inserted only when the query returned neither code and the
			// update moved something.
			if(!primeiraInsercaoManualMesCorrente) {
				if(usaAnexoIII) { 
					atualizouAnexo = atualizarAnexoProdutosServicos(7, 3);
				} else {
					atualizouAnexo = atualizarAnexoProdutosServicos(3, 7);
				}
				if(!gerouAnexoPeloFatorR && atualizouAnexo) {
					inserirPartilhaPeloFatorR(apuracaoReceitaMensalVO, usaAnexoIII? 3 : 7, vlrRecIntAcum12Meses, TIPO_MERCADO_INTERNO);
					inserirPartilhaPeloFatorR(apuracaoReceitaMensalVO, usaAnexoIII? 3 : 7, vlrRecExtAcum12Meses, TIPO_MERCADO_EXTERNO);
				}
			}
		} finally {
			NativeSql.releaseResources(quePartilhaPorEmpresa);		
			JdbcUtils.closeResultSet(rsetPartilhaPorEmpresa);
		}
	}
	
	/**
	 * Fails with COM_E00815 when accumulated revenue exceeds the limit, naming the market and
	 * company.
	 */
	private void validarLimiteReferencia(BigDecimal vlrRecAcumulada, String tipoReceita) throws Exception {
		if(vlrRecAcumulada.compareTo(VLR_LIMITE_CALCULO_ALIQUOTA) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00815", new Exception("A receita bruta " + (TIPO_MERCADO_INTERNO.equals(tipoReceita) ? "interna" : "externa") + " acumulada da empresa superou o limite de R$ 4.800.000,00 estipulado pela maior faixa dos anexos do Simples Nacional. A empresa " + 
										this.codEmp + " faturou R$ " + BigDecimalUtil.formatCurrency(vlrRecAcumulada, 2) + ", logo ela não poderá assumir o regime de Simples Nacional para a próxima referência."));
		}
	}
	
	/**
	 * Looks up the faixa for the anexo and revenue, computes the effective rate, then compares and
	 * stores the result.
	 */
	private void processarDadosDosAnexos(DynamicVO apuracaoReceitaMensalVO, ResultSet rsetPartilhaPorEmpresa, BigDecimal vlrRecAcum12Meses, String tipoMercado) throws Exception {
		DadosAnexoSimplesNacional dadosAnexo = getDadosAnexoSimplesNacional(rsetPartilhaPorEmpresa.getBigDecimal("TIPOSN"), vlrRecAcum12Meses);
		BigDecimal aliqEfetiva = getAliquotaEfetiva(dadosAnexo, vlrRecAcum12Meses);
		processarAnexo(apuracaoReceitaMensalVO, rsetPartilhaPorEmpresa, dadosAnexo, aliqEfetiva, tipoMercado);
	}
	
	/**
	 * Loads the faixa row for the anexo and accumulated revenue. Throws COM_E00816 when no row
	 * matches.
	 */
	private DadosAnexoSimplesNacional getDadosAnexoSimplesNacional(BigDecimal tipoAnexo, BigDecimal vlrRecAcum12Meses) throws Exception {
		DadosAnexoSimplesNacional dadosAnexo = null;
		NativeSql queDadosAnexoSimplesNacional = null;
		ResultSet rsetDadosAnexoSimplesNacional = null;
		try {
			queDadosAnexoSimplesNacional = new NativeSql(this.jdbc);
			queDadosAnexoSimplesNacional.loadSql(this.getClass(), "queDadosAnexoSimplesNacional.sql");
			queDadosAnexoSimplesNacional.setNamedParameter("TIPOANEXO", tipoAnexo);
			queDadosAnexoSimplesNacional.setNamedParameter("VLRRECACUM", vlrRecAcum12Meses);
			rsetDadosAnexoSimplesNacional = queDadosAnexoSimplesNacional.executeQuery();
			// Only the first row is used. All values except NUANEXO are read as zero when null.
			if(rsetDadosAnexoSimplesNacional.next()) {
				dadosAnexo = new DadosAnexoSimplesNacional();
				dadosAnexo.nuAnexo = rsetDadosAnexoSimplesNacional.getBigDecimal("NUANEXO");
				dadosAnexo.tipoAnexo = tipoAnexo;
				dadosAnexo.faixa = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("NUFAIXA"));
				dadosAnexo.limiteInferior = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("RECBRUTAINI"));
				dadosAnexo.limiteSuperior = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("RECBRUTAFIN"));
				dadosAnexo.aliquota = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("ALIQUOTA"));
				dadosAnexo.parcReduzir = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("PARCDEDUZIR"));
				dadosAnexo.aliqIRPJ = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("IRPJ"));
				dadosAnexo.aliqCSLL = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("CSLL"));
				dadosAnexo.aliqCOFINS = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("COFINS"));
				dadosAnexo.aliqPISPASEP = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("PISPASEP"));
				dadosAnexo.aliqCPP = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("CPP"));
				dadosAnexo.aliqIPI = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("IPI"));
				dadosAnexo.aliqICMS = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("ICMS"));
				dadosAnexo.aliqISS = BigDecimalUtil.getValueOrZero(rsetDadosAnexoSimplesNacional.getBigDecimal("ISS"));
			}
		} finally {
			NativeSql.releaseResources(queDadosAnexoSimplesNacional);
			JdbcUtils.closeResultSet(rsetDadosAnexoSimplesNacional);
		}
		if(dadosAnexo == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00816", new Exception("Não foi possível encontrar a faixa de valores para o " + getNomeAnexo(tipoAnexo) + ". "
										+ "Receita Acumulada: " + vlrRecAcum12Meses + ". Verifique a tela Anexos e Faixas do Simples Nacional."));
		}
		return dadosAnexo;
	}
	
	/**
	 * Returns an empty name for codes other than 1, 2, 3, 4 and 7.
	 */
	private String getNomeAnexo(BigDecimal tipoAnexo) throws Exception {
		String nomeAnexo = "";
		switch(BigDecimalUtil.getValueOrZero(tipoAnexo).intValue()) {
			case 1: nomeAnexo = "Anexo I";break;
			case 2: nomeAnexo = "Anexo II";break;
			case 3: nomeAnexo = "Anexo III";break;
			case 4: nomeAnexo = "Anexo IV";break;
			case 7: nomeAnexo = "Anexo V";break;
		}
		return nomeAnexo;
	}
	
	/**
	 * Computes (revenue × aliquota / CEM_VALUE − parcReduzir) / revenue × CEM_VALUE, rounded to 5
	 * places.
	 */
	private BigDecimal getAliquotaEfetiva(DadosAnexoSimplesNacional dadosAnexo, BigDecimal vlrRecAcum12Meses) throws Exception {
		BigDecimal aliqEfetiva = dadosAnexo.aliquota;
		// With zero or negative revenue, the nominal aliquota is returned, rounded to 5 places.
		if(vlrRecAcum12Meses.compareTo(BigDecimal.ZERO) > 0) {
			aliqEfetiva = vlrRecAcum12Meses.multiply(dadosAnexo.aliquota.divide(BigDecimalUtil.CEM_VALUE), mathCtx);
			aliqEfetiva = aliqEfetiva.subtract(dadosAnexo.parcReduzir);
			aliqEfetiva = aliqEfetiva.divide(vlrRecAcum12Meses, mathCtx);
			aliqEfetiva = aliqEfetiva.multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
		}
		return BigDecimalUtil.getRounded(aliqEfetiva, 5);
	}
	
	/**
	 * Compares the stored partilha row with the newly calculated values. Any difference inserts a
	 * new partilha for the new DTREF. The faixa and effective rate are always written to the
	 * ApuracaoSimplesNacional row.
	 */
	private void processarAnexo(DynamicVO apuracaoReceitaMensalVO, ResultSet rsetPartilhaPorEmpresa, DadosAnexoSimplesNacional dadosAnexo, BigDecimal aliqEfetiva, String tipoMercado) throws Exception {
		boolean alterou = false;
		// Computed before the switch because processarAliquotaEspecial may overwrite dadosAnexo's
		// percentages.
		final DadosAliquotasCalculadas dadosAliquotas = resolverCalculoAliquotas(dadosAnexo, aliqEfetiva);
		switch (dadosAnexo.tipoAnexo.intValue()) {
			case 1:
				// For anexo 1, the comparison covers the faixa's upper limit and the IRPJ, CSLL,
				// COFINS, PIS/PASEP, CPP and ICMS shares.
				if(houveAlteracao(rsetPartilhaPorEmpresa.getBigDecimal("VLRRECBRUTA"), dadosAnexo.limiteSuperior) 
						|| houveAlteracao(dadosAliquotas.aliqIRPJ, rsetPartilhaPorEmpresa.getBigDecimal("ALIQIRPJ"))
						|| houveAlteracao(dadosAliquotas.aliqCSLL, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCSLL"))
						|| houveAlteracao(dadosAliquotas.aliqCOFINS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCOFINS"))
						|| houveAlteracao(dadosAliquotas.aliqPISPASEP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQPISPASEP"))
						|| houveAlteracao(dadosAliquotas.aliqCPP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCPP"))
						|| houveAlteracao(dadosAliquotas.aliqICMS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQICMS"))) {
					alterou = true;
				}						
				break;
			// For anexo 2, the comparison covers the anexo 1 set plus IPI.
			case 2:
				if(houveAlteracao(rsetPartilhaPorEmpresa.getBigDecimal("VLRRECBRUTA"), dadosAnexo.limiteSuperior)
						|| houveAlteracao(dadosAliquotas.aliqIRPJ, rsetPartilhaPorEmpresa.getBigDecimal("ALIQIRPJ"))
						|| houveAlteracao(dadosAliquotas.aliqCSLL, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCSLL"))
						|| houveAlteracao(dadosAliquotas.aliqCOFINS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCOFINS"))
						|| houveAlteracao(dadosAliquotas.aliqPISPASEP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQPISPASEP"))
						|| houveAlteracao(dadosAliquotas.aliqCPP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCPP"))
						|| houveAlteracao(dadosAliquotas.aliqICMS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQICMS"))
						|| houveAlteracao(dadosAliquotas.aliqIPI, rsetPartilhaPorEmpresa.getBigDecimal("ALIQIPI"))) {
					alterou = true;
				}						
				break;
			// For codes 3 and 7, the comparison uses ISS in place of ICMS.
			case 3:
			case 7:
				if(houveAlteracao(rsetPartilhaPorEmpresa.getBigDecimal("VLRRECBRUTA"), dadosAnexo.limiteSuperior)
						|| houveAlteracao(dadosAliquotas.aliqIRPJ, rsetPartilhaPorEmpresa.getBigDecimal("ALIQIRPJ"))
						|| houveAlteracao(dadosAliquotas.aliqCSLL, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCSLL"))
						|| houveAlteracao(dadosAliquotas.aliqCOFINS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCOFINS"))
						|| houveAlteracao(dadosAliquotas.aliqPISPASEP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQPISPASEP"))
						|| houveAlteracao(dadosAliquotas.aliqCPP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCPP"))
						|| houveAlteracao(dadosAliquotas.aliqISS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQISS"))) {
					alterou = true;
				}						
				break;
			// For anexo 4, the comparison omits CPP. Codes not listed leave alterou false, so no
			// partilha is inserted.
			case 4:
				if(houveAlteracao(rsetPartilhaPorEmpresa.getBigDecimal("VLRRECBRUTA"), dadosAnexo.limiteSuperior)
						|| houveAlteracao(dadosAliquotas.aliqIRPJ, rsetPartilhaPorEmpresa.getBigDecimal("ALIQIRPJ"))
						|| houveAlteracao(dadosAliquotas.aliqCSLL, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCSLL"))
						|| houveAlteracao(dadosAliquotas.aliqCOFINS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQCOFINS"))
						|| houveAlteracao(dadosAliquotas.aliqPISPASEP, rsetPartilhaPorEmpresa.getBigDecimal("ALIQPISPASEP"))
						|| houveAlteracao(dadosAliquotas.aliqISS, rsetPartilhaPorEmpresa.getBigDecimal("ALIQISS"))) {
					alterou = true;
				}						
				break;
		}
		if(alterou) {
			inserirPartilha(dadosAnexo, dadosAliquotas, apuracaoReceitaMensalVO.asTimestamp("DTREF"), tipoMercado);
		}
		// Runs whether or not a partilha was inserted.
		inserirAnexoNaCentralApuracao(apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), dadosAnexo, aliqEfetiva, tipoMercado);
	}
	
	/**
	 * Splits the base rate into tax shares, each rounded to 5 places.
	 */
	private DadosAliquotasCalculadas resolverCalculoAliquotas(DadosAnexoSimplesNacional dadosAnexo,BigDecimal aliqEfetiva) throws Exception {
		// The base is the table's nominal aliquota, less the fixed ISS in the special case, not
		// aliqEfetiva; aliqEfetiva is only stored.
		BigDecimal aliquotaParaCalculo = processarAliquotaEspecial(dadosAnexo, aliqEfetiva);
		DadosAliquotasCalculadas dadosAliquotas = new DadosAliquotasCalculadas();
		dadosAliquotas.aliqEfetiva = aliqEfetiva;
		dadosAliquotas.aliqIRPJ = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqIRPJ).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqCSLL = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqCSLL).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqCOFINS = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqCOFINS).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqPISPASEP = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqPISPASEP).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqCPP = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqCPP).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqICMS = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqICMS).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqIPI = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqIPI).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		dadosAliquotas.aliqISS = BigDecimalUtil.getRounded(aliquotaParaCalculo.multiply(dadosAnexo.aliqISS).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 5);
		// Rounding residue between the base and the sum of the shares.
		BigDecimal diferenca = aliquotaParaCalculo.subtract(dadosAliquotas.aliqIRPJ).subtract(dadosAliquotas.aliqCSLL)
										.subtract(dadosAliquotas.aliqCOFINS).subtract(dadosAliquotas.aliqPISPASEP)
										.subtract(dadosAliquotas.aliqCPP).subtract(dadosAliquotas.aliqICMS)
										.subtract(dadosAliquotas.aliqIPI).subtract(dadosAliquotas.aliqISS);
		// The residue goes to the first non-zero share in the order IRPJ, CSLL, COFINS, PIS/PASEP,
		// CPP, ICMS, IPI, ISS. For example, shares summing to 5.99999 on a 6 base add 0.00001 to
		// IRPJ. If every share is zero, the residue is dropped.
		if(diferenca.compareTo(BigDecimal.ZERO) != 0) {
			if(dadosAliquotas.aliqIRPJ.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqIRPJ = dadosAliquotas.aliqIRPJ.add(diferenca);
			} else if(dadosAliquotas.aliqCSLL.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqCSLL = dadosAliquotas.aliqCSLL.add(diferenca);
			} else if(dadosAliquotas.aliqCOFINS.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqCOFINS = dadosAliquotas.aliqCOFINS.add(diferenca);
			} else if(dadosAliquotas.aliqPISPASEP.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqPISPASEP = dadosAliquotas.aliqPISPASEP.add(diferenca);
			} else if(dadosAliquotas.aliqCPP.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqCPP = dadosAliquotas.aliqCPP.add(diferenca);
			} else if(dadosAliquotas.aliqICMS.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqICMS = dadosAliquotas.aliqICMS.add(diferenca);
			} else if(dadosAliquotas.aliqIPI.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqIPI = dadosAliquotas.aliqIPI.add(diferenca);
			} else if(dadosAliquotas.aliqISS.compareTo(BigDecimal.ZERO) != 0) {
				dadosAliquotas.aliqISS = dadosAliquotas.aliqISS.add(diferenca);
			}
		}
		return dadosAliquotas;
	}
	
	/**
	 * For anexo 3 or 4, when the effective rate is above its limit constant, the base drops by the
	 * fixed ISS and the tax percentages are replaced by the fixed table. This mutates dadosAnexo,
	 * so later readers of that object see the replaced percentages. Anexo IV has no CPP
	 * replacement, so its CPP stays as read.
	 */
	private BigDecimal processarAliquotaEspecial(DadosAnexoSimplesNacional dadosAnexo, BigDecimal aliqEfetiva) throws Exception {
		// Other anexos, and rates at or below the limit, return the nominal aliquota unchanged.
		BigDecimal aliquotaParaCalculo = dadosAnexo.aliquota;
		int tipoAnexo = dadosAnexo.tipoAnexo.intValue();
		// Strictly greater: an effective rate equal to the limit keeps the table percentages.
		if(tipoAnexo == 3 
				&& aliqEfetiva.compareTo(ALIQ_EFET_LIM_ANEXO_III_FAIXA_V) > 0) {
			aliquotaParaCalculo = dadosAnexo.aliquota.subtract(ALIQ_ESP_ISS_ANEXO_III_FAIXA_V);
			dadosAnexo.aliqIRPJ = ALIQ_ESP_IRPJ_ANEXO_III_FAIXA_V;
			dadosAnexo.aliqCSLL = ALIQ_ESP_CSLL_ANEXO_III_FAIXA_V;
			dadosAnexo.aliqCOFINS = ALIQ_ESP_COFINS_ANEXO_III_FAIXA_V;
			dadosAnexo.aliqPISPASEP = ALIQ_ESP_PISPASEP_ANEXO_III_FAIXA_V;
			dadosAnexo.aliqCPP = ALIQ_ESP_CPP_ANEXO_III_FAIXA_V;
			dadosAnexo.aliqISS = ALIQ_ESP_ISS_ANEXO_III_FAIXA_V;
		} else if(tipoAnexo == 4
				&& aliqEfetiva.compareTo(ALIQ_EFET_LIM_ANEXO_IV_FAIXA_V) > 0) {
			aliquotaParaCalculo = dadosAnexo.aliquota.subtract(ALIQ_ESP_ISS_ANEXO_IV_FAIXA_V);
			dadosAnexo.aliqIRPJ = ALIQ_ESP_IRPJ_ANEXO_IV_FAIXA_V;
			dadosAnexo.aliqCSLL = ALIQ_ESP_CSLL_ANEXO_IV_FAIXA_V;
			dadosAnexo.aliqCOFINS = ALIQ_ESP_COFINS_ANEXO_IV_FAIXA_V;
			dadosAnexo.aliqPISPASEP = ALIQ_ESP_PISPASEP_ANEXO_IV_FAIXA_V;
			dadosAnexo.aliqISS = ALIQ_ESP_ISS_ANEXO_IV_FAIXA_V;
		}
		return aliquotaParaCalculo;
	}
	
	/**
	 * Null counts as zero, and compareTo ignores scale, so 5.0 and 5.00000 are equal.
	 */
	private boolean houveAlteracao(BigDecimal vlrOld, BigDecimal vlrNew) throws Exception {
		return BigDecimalUtil.getValueOrZero(vlrOld).compareTo(BigDecimalUtil.getValueOrZero(vlrNew)) != 0;
	}
	
	/**
	 * Creates the partilha and then links it to this company for dtRef; the link needs the new
	 * key.
	 */
	private void inserirPartilha(DadosAnexoSimplesNacional dadosAnexo, DadosAliquotasCalculadas dadosAliquotas, Timestamp dtRef, String tipoMercado) throws Exception {
		BigDecimal nuPartilha = inserirPartilhaSimplesNacional(dadosAnexo, dadosAliquotas, tipoMercado);
		inserirPartilhaPorEmpresa(nuPartilha, dtRef);
	}
	
	private BigDecimal inserirPartilhaSimplesNacional(DadosAnexoSimplesNacional dadosAnexo, DadosAliquotasCalculadas dadosAliquotasCalc, String tipoMercado) throws Exception {
		DynamicVO partilhaSNVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("PartilhaSimplesNacional");
		partilhaSNVO.setProperty("TIPOSN", dadosAnexo.tipoAnexo);
		partilhaSNVO.setProperty("VLRRECBRUTA", dadosAnexo.limiteSuperior);
		partilhaSNVO.setProperty("ALIQUOTA", dadosAnexo.aliquota);
		partilhaSNVO.setProperty("ALIQIRPJ", dadosAliquotasCalc.aliqIRPJ);
		partilhaSNVO.setProperty("ALIQCSLL", dadosAliquotasCalc.aliqCSLL);
		partilhaSNVO.setProperty("ALIQCOFINS", dadosAliquotasCalc.aliqCOFINS);
		partilhaSNVO.setProperty("ALIQPISPASEP", dadosAliquotasCalc.aliqPISPASEP);
		partilhaSNVO.setProperty("ALIQCPP", dadosAliquotasCalc.aliqCPP);
		partilhaSNVO.setProperty("ALIQICMS", dadosAliquotasCalc.aliqICMS);
		partilhaSNVO.setProperty("ALIQIPI", dadosAliquotasCalc.aliqIPI);
		partilhaSNVO.setProperty("ALIQISS", dadosAliquotasCalc.aliqISS);
		partilhaSNVO.setProperty("TIPOMERCADO", tipoMercado);
		partilhaSNVO.setProperty("NUFAIXA", dadosAnexo.faixa);
		this.dwfFacade.createEntity("PartilhaSimplesNacional", (EntityVO) partilhaSNVO);
		// The key is read back from the same VO after createEntity.
		return partilhaSNVO.asBigDecimal("NUPARTILHA");
	}
	
	private void inserirPartilhaPorEmpresa(BigDecimal nuPartilha, Timestamp dtRef) throws Exception {
		DynamicVO partilhaSNEmpVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("PartilhaSimplesNacXEmp");
		partilhaSNEmpVO.setProperty("CODEMP", this.codEmp);
		partilhaSNEmpVO.setProperty("DTREF", dtRef);
		partilhaSNEmpVO.setProperty("NUPARTILHA", nuPartilha);
		this.dwfFacade.createEntity("PartilhaSimplesNacXEmp", (EntityVO) partilhaSNEmpVO);
	}
	
	/**
	 * Updates only the market-specific faixa and effective rate, leaving the other market's values
	 * as they are.
	 */
	private void inserirAnexoNaCentralApuracao(BigDecimal nroApuracao, DadosAnexoSimplesNacional dadosAnexo, BigDecimal aliqEfetiva, String tipoMercado) throws Exception {
		DynamicVO apuracaoSimplesNacionalVO = null;
		try {
			PersistentLocalEntity apuracaoSimplesNacionalEntity = this.dwfFacade.findEntityByPrimaryKey("ApuracaoSimplesNacional", new Object[] { nroApuracao, dadosAnexo.tipoAnexo });
			apuracaoSimplesNacionalVO = (DynamicVO) apuracaoSimplesNacionalEntity.getValueObject();
			if(TIPO_MERCADO_INTERNO.equals(tipoMercado)) {
				apuracaoSimplesNacionalVO.setProperty("FAIXAMERCINT", dadosAnexo.faixa);
				apuracaoSimplesNacionalVO.setProperty("ALIQEFETIVAMERCINT", aliqEfetiva);
			} else {
				apuracaoSimplesNacionalVO.setProperty("FAIXAMERCEXT", dadosAnexo.faixa);
				apuracaoSimplesNacionalVO.setProperty("ALIQEFETIVAMERCEXT", aliqEfetiva);
			}
			apuracaoSimplesNacionalEntity.setValueObject((EntityVO) apuracaoSimplesNacionalVO);
		} catch(FinderException e) {
			apuracaoSimplesNacionalVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ApuracaoSimplesNacional");
			apuracaoSimplesNacionalVO.setProperty("NUAPURACAO", nroApuracao);
			apuracaoSimplesNacionalVO.setProperty("TIPOANEXO", dadosAnexo.tipoAnexo);
			if(TIPO_MERCADO_INTERNO.equals(tipoMercado)) {
				apuracaoSimplesNacionalVO.setProperty("FAIXAMERCINT", dadosAnexo.faixa);
				apuracaoSimplesNacionalVO.setProperty("ALIQEFETIVAMERCINT", aliqEfetiva);
			} else {
				apuracaoSimplesNacionalVO.setProperty("FAIXAMERCEXT", dadosAnexo.faixa);
				apuracaoSimplesNacionalVO.setProperty("ALIQEFETIVAMERCEXT", aliqEfetiva);
			}
			apuracaoSimplesNacionalVO.setProperty("VLRTOTRECMENINT", BigDecimal.ZERO);
			apuracaoSimplesNacionalVO.setProperty("VLRTOTRECMENEXT", BigDecimal.ZERO);
			apuracaoSimplesNacionalVO.setProperty("VLRTOTRECPROJINT", BigDecimal.ZERO);
			apuracaoSimplesNacionalVO.setProperty("VLRTOTRECPROJEXT", BigDecimal.ZERO);
			this.dwfFacade.createEntity("ApuracaoSimplesNacional", (EntityVO) apuracaoSimplesNacionalVO);
		}
	}
	
	/**
	 * Returns true when products or this company's settings had anexoOld and were moved to
	 * anexoNew.
	 */
	private boolean atualizarAnexoProdutosServicos(int anexoOld, int anexoNew) throws Exception {
		boolean atualizou = false;
		
		// The product update applies to every TGFPRO row with that code, regardless of company.
		if(NativeSql.getBigDecimal("COUNT(1)", "TGFPRO", "TIPOSN = ?", new Object[] { BigDecimal.valueOf(anexoOld) }).compareTo(BigDecimal.ZERO) > 0) {
			NativeSql queUpdateAnexoProdutoServico = null;
			try {
				queUpdateAnexoProdutoServico = new NativeSql(this.jdbc);
				queUpdateAnexoProdutoServico.appendSql("UPDATE TGFPRO ");
				queUpdateAnexoProdutoServico.appendSql("SET TIPOSN = :ANEXONEW ");
				queUpdateAnexoProdutoServico.appendSql("WHERE TIPOSN = :ANEXOOLD ");
				queUpdateAnexoProdutoServico.setNamedParameter("ANEXONEW", anexoNew);
				queUpdateAnexoProdutoServico.setNamedParameter("ANEXOOLD", anexoOld);
				queUpdateAnexoProdutoServico.executeUpdate();
			} finally {
				NativeSql.releaseResources(queUpdateAnexoProdutoServico);
			}
			atualizou = true;
		}
		// The setting update is limited to this.codEmp.
		if(NativeSql.getBigDecimal("COUNT(1)", "TGFSEM", "CODEMP = ? AND TIPOSN = ?", new Object[] { this.codEmp, BigDecimal.valueOf(anexoOld) }).compareTo(BigDecimal.ZERO) > 0) {
			NativeSql queUpdateAnexoConfigPorEmpresa = null;
			try {
				queUpdateAnexoConfigPorEmpresa = new NativeSql(this.jdbc);
				queUpdateAnexoConfigPorEmpresa.appendSql("UPDATE TGFSEM ");
				queUpdateAnexoConfigPorEmpresa.appendSql("SET TIPOSN = :ANEXONEW ");
				queUpdateAnexoConfigPorEmpresa.appendSql("WHERE CODEMP = :CODEMP ");
				queUpdateAnexoConfigPorEmpresa.appendSql("\tAND TIPOSN = :ANEXOOLD ");
				queUpdateAnexoConfigPorEmpresa.setNamedParameter("ANEXONEW", anexoNew);
				queUpdateAnexoConfigPorEmpresa.setNamedParameter("CODEMP", this.codEmp);
				queUpdateAnexoConfigPorEmpresa.setNamedParameter("ANEXOOLD", anexoOld);
				queUpdateAnexoConfigPorEmpresa.executeUpdate();
			} finally {
				NativeSql.releaseResources(queUpdateAnexoConfigPorEmpresa);
			}
			atualizou = true;
		}
		
		return atualizou;
	}
	
	/**
	 * Same steps as processarDadosDosAnexos, but always inserts the partilha instead of comparing
	 * first.
	 */
	private void inserirPartilhaPeloFatorR(DynamicVO apuracaoReceitaMensalVO, int tipoSN, BigDecimal vlrRecAcum12Meses, String tipoMercado) throws Exception {
		DadosAnexoSimplesNacional dadosAnexo = getDadosAnexoSimplesNacional(BigDecimalUtil.valueOf(tipoSN), vlrRecAcum12Meses);
		BigDecimal aliqEfetiva = getAliquotaEfetiva(dadosAnexo, vlrRecAcum12Meses);
		DadosAliquotasCalculadas dadosAliquotas = resolverCalculoAliquotas(dadosAnexo, aliqEfetiva);
		inserirPartilha(dadosAnexo, dadosAliquotas, apuracaoReceitaMensalVO.asTimestamp("DTREF"), tipoMercado);
		inserirAnexoNaCentralApuracao(apuracaoReceitaMensalVO.asBigDecimal("NUAPURACAO"), dadosAnexo, aliqEfetiva, tipoMercado);
	}
	
	/**
	 * True when this company already has a monthly record dated exactly dtRefCorrente.
	 */
	public boolean existeApuracaoNestaReferencia(Timestamp dtRefCorrente) throws Exception {
		return NativeSql.getBigDecimal("COUNT(1)", "TGFARM", "CODEMP = ? AND DTREF = ?", new Object[] { this.codEmp, dtRefCorrente }).compareTo(BigDecimal.ZERO) > 0;
	}
	
	/**
	 * One faixa row. processarAliquotaEspecial may overwrite its percentage fields.
	 */
	class DadosAnexoSimplesNacional {
		BigDecimal nuAnexo;
		BigDecimal tipoAnexo;
		BigDecimal faixa;
		BigDecimal limiteInferior;
		BigDecimal limiteSuperior;
		BigDecimal aliquota;
		BigDecimal parcReduzir;
		BigDecimal aliqIRPJ;
		BigDecimal aliqCSLL;
		BigDecimal aliqCOFINS;
		BigDecimal aliqPISPASEP;
		BigDecimal aliqCPP;
		BigDecimal aliqIPI;
		BigDecimal aliqICMS;
		BigDecimal aliqISS;
	}
	
	/**
	 * Shares default to zero so that the residue sum and the entity writes never see null.
	 */
	class DadosAliquotasCalculadas {
		BigDecimal aliqEfetiva = BigDecimal.ZERO;
		BigDecimal aliqIRPJ = BigDecimal.ZERO;
		BigDecimal aliqCSLL = BigDecimal.ZERO;
		BigDecimal aliqCOFINS = BigDecimal.ZERO;
		BigDecimal aliqPISPASEP = BigDecimal.ZERO;
		BigDecimal aliqCPP = BigDecimal.ZERO;
		BigDecimal aliqICMS = BigDecimal.ZERO;
		BigDecimal aliqIPI = BigDecimal.ZERO;
		BigDecimal aliqISS = BigDecimal.ZERO;
	}
}
