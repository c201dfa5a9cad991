/*
 * Builds the financial titles (TGFFIN rows) of a commercial note. checkFinanceiro stores the note
 * and its operation type in fields. It then either splits the value into a fixed number of
 * installments spaced 30 days apart (gerarFinSemPPG) or creates one title per TGFPPG row of the
 * negotiation type, valued by percentage or formula (gerarFinanceiroPelaPPG). Both paths first
 * delete the note's titles, fill each new one from the note header, PPG defaults and a
 * bank-account cascade, insert it through the DWF facade, and end with a correction pass: tax
 * redistribution or rounding adjustment.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.TipoNegociacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds per-note state in fields (notaVO, topVO, tipoVendaVO, provisao, recDesp and the group
 * totals of arredondamento), so an instance works on one note at a time. checkFinanceiro must run
 * before the generation methods, which read notaVO and the topVO field without setting them.
 */
public class FinanceiroHelpper {
	

	private static final String AVISTA = "1";
	private static final String FRETE_INCLUSO = "S";
	private static final String FRETE_EXTRA_NOTA = "N";
	private static final String IPI_INCLUSO = "I";
	private static final String IPI_EXTRA_NOTA = "N";

	private static final char TIPO_EMP_CONSTANTE = 'C';
	private static final char TIPO_EMP_NEGOCIACAO = 'N';
	private static final char TIPO_EMP_EMPRESA = 'E';
	private static final char TIPO_EMP_CONSTANTE_EXCLUSIVA = 'X';

	private static final char TIPO_PARC_CONSTANTE = 'C';
	private static final char TIPO_PARC_DIGITA = 'D';
	private static final char TIPO_PARC_NOTA = 'N';
	private static final char TIPO_PARC_TRASPORTADORA = 'T';
	private static final char TIPO_PARC_VENDEDOR = 'V';
	private static final char TIPO_PARC_FINANCEIRA = 'F';
	private static final char TIPO_PARC_CONSTANTE_EXCLUSIVA = 'X';

	private static final String NOMINAL_AO_FORNECEDOR = "A";
	private static final String AGRUPAR_NOMINAL_AO_FORNECEDOR = "B";
	private static final String NOMINAL_AO_BANCO_PGTO = "C";
	private static final String AGRUPAR_NOMINAL_AO_BANCO_PGTO = "D";
	private static final String NAO_NOMINAL = "E";
	private static final String AGRUPAR_NAO_NOMINAL = "F";
	private static final String NOMINAL_AO_HISTORICO = "G";
	private static final String AGRUPAR_NOMINAL_AO_HISTORICO = "H";
	private static final String SEM_EMITIR_CHEQUE = "I";
	private static final String NOMINAL_A_EMPRESA = "J";
	private static final String AGRUPAR_NOMINAL_A_EMPRESA = "K";
	
	private static final int APARTIR_DO_DIA = 0;
	private static final int FORA_SEMANA = 1;
	private static final int FORA_DEZENA = 2;
	private static final int FORA_QUINZENA = 3;
	private static final int FORA_MES = 4;

	private TipoNegociacaoVO tipoVendaVO;
	private CabecalhoNotaVO notaVO;
	/**
	 * strFORMULA, strTIPOEMP, strTIPOPAR, intCODEMP and intCODPARC, with vlrFormula, totDesdob and
	 * totVendor below, describe the current group of arredondamento: guardaQuebra fills them from
	 * a group's first row and quebra compares each next row against them.
	 */
	private String strFORMULA = "";
	private String strTIPOEMP = "";
	private String strTIPOPAR = "";
	private TipoOperacaoVO topVO;
	private boolean booGerarImpostosNoFinanceiro;

	private boolean booTaxaBoletaIncluso, booTaxaNaNota, booTemFunrural;
	private boolean booTransfVenc;
	private boolean provisao;

	private double totDesdob = 0.0;
	private double totVendor = 0.0;
	private double vlrFormula = 0.0;
	private int fDtPAtuCust;
	private int intCODEMP = 0;
	private int intCODPARC = 0;
	private int intContaPadraoFin;
	/**
	 * Read once at construction; getDataBaseVct treats 0 as "use the negotiation date" and any
	 * other value as "use the billing date when the note has one".
	 */
	private int intDtCalcVenc = ((BigDecimal) MGECoreParameter.getParameter("com.data.base.faturamento")).intValue();
	private int intNatDevolucao;
	private int recDesp;

	/**
	 * Every parameter is cast straight to Boolean or BigDecimal, so a parameter stored with
	 * another type makes construction fail with a ClassCastException.
	 */
	public FinanceiroHelpper() throws Exception {
		booTransfVenc = ((Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
		booGerarImpostosNoFinanceiro = ((Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro"))
				.booleanValue();
		booTemFunrural = ((Boolean) MGECoreParameter.getParameter("com.calcular.funrural.noinss")).booleanValue();

		intNatDevolucao = (((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"))).intValue();
		intContaPadraoFin = (((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro"))).intValue();
		booTaxaNaNota = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();
		booTaxaBoletaIncluso = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue();

		/*
		 * -- Define qual data será usada para a data/hora do movimento: com 0 ou 1
		 * -- monta a partir da data e hora do movimento, com qualquer outro valor
		 * -- usa a data do movimento.
		 */
		fDtPAtuCust = ((java.math.BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
	}

	/**
	 * Prepares a title for the fixed-installment path in three steps: header fields from the note,
	 * classification defaults from the current PPG row (zeros when hasTGFPPG is false), then the
	 * bank account. It does not go through antesInserirFin, so the due-date, exclusive-account,
	 * fee and per-title tax steps of the PPG path do not run here.
	 */
	public void antesInserirFinParcelas(FinanceiroVO finVO, ResultSet rsTGFPPG, boolean hasTGFPPG) throws Exception {

		// Must come first, because inicializaCODCTABCOINT compares the account's company with the
		// CODEMP set here.
		igualaFinComCab(finVO, rsTGFPPG, hasTGFPPG);
		ppgToFin(finVO, rsTGFPPG, hasTGFPPG);
		inicializaCODCTABCOINT(finVO, rsTGFPPG, hasTGFPPG);
	}

	/**
	 * Entry point: stores the note and wraps its TOP, then reads the negotiation type version in
	 * force at the note's DHTIPVENDA. A non-zero NROPARCELAS selects the fixed-installment path
	 * with the note value minus interest; otherwise the PPG path runs. DtPrimeiraParcela and
	 * ValorEntrada feed only the first path, dtFixaVencto only the second.
	 */
	public void checkFinanceiro(CabecalhoNotaVO pnotaVO, Timestamp DtPrimeiraParcela, double ValorEntrada,
			Timestamp dtFixaVencto) throws Exception {
		notaVO = pnotaVO;
		topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
		ResultSet rsTGFTPV = selTGFTPV();
		Timestamp datDtBase = (notaVO.getDTFATUR() == null ? notaVO.getDTNEG() : notaVO.getDTFATUR());

		// Each generation path deletes the note's entries on its own.

		rsTGFTPV.next();
		// Precondition: a TGFTPV version must exist at or before DHTIPVENDA, since its first row
		// is read here.
		int nroParcelas = rsTGFTPV.getInt("NROPARCELAS");
		if (nroParcelas != 0) {
			// Cálculo do Valor a Parcelar
			double vlrAux = 0.0;
			// Interest is removed here and passed separately, and gerarFinSemPPG adds it back, so
			// the amount split is VLRNOTA minus the entry. For example, a note of 1100 with
			// interest 100 and entry 100 gives 1000 - 100 + 100 = 1000 to split.
			vlrAux = notaVO.getVLRNOTA().doubleValue() - notaVO.getVLRJURO().doubleValue();
			gerarFinSemPPG(notaVO.getCODTIPVENDA().intValue(), nroParcelas, DtPrimeiraParcela, vlrAux, ValorEntrada,
					notaVO.getVLRJURO().doubleValue());
		} else {
			gerarFinanceiroPelaPPG(dtFixaVencto);
		}
	}

	/**
	 * Creates an optional entry title plus NroParcelas installments of equal value, the last
	 * absorbing the rounding remainder. Due dates are 30 days apart and kept on the first
	 * installment's day of month. Returns without doing anything when DtPrimeiraParcela is null.
	 */
	public void gerarFinSemPPG(int CodTipVenda, int NroParcelas, Timestamp DtPrimeiraParcela, double ValorNota,
			double ValorEntrada, double VlrJuro) throws Exception {

		if (DtPrimeiraParcela == null) {
			return;
		}

		JdbcWrapper jdbcWrapper = null;
		// provisao and recDesp must be set before any title is built, because igualaFinComCab
		// copies them into PROVISAO, RECDESP and TIPMARCCHEQ; recDesp here comes from the topVO
		// field set by checkFinanceiro.
		provisao = buscaProvisao(false);
		recDesp = topVO.getATUALFIN().intValue();
		/* CARREGAR TOP */
		Collection tops = null;
		// Picks the TOP row with the latest DHALTER for the note's CODTIPOPER; an empty result
		// aborts with COM_E00522 before anything is deleted.
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
				"this.DHALTER = (select max(top.dhalter) from tgftop top where top.codtipoper = this.CODTIPOPER AND this.CODTIPOPER = ?)",
				new Object[] { notaVO.getCODTIPOPER() });
		tops = (Collection) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);
		if (tops.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00522",
					new IllegalArgumentException("TOP número " + notaVO.getCODTIPOPER() + " não encontrada na base de dados"));
		}

		// This local shadows the topVO field and serves only the existence check; recDesp above
		// was read from the field.
		TipoOperacaoVO topVO = (TipoOperacaoVO) tops.iterator().next();
		if (topVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00523", new IllegalStateException("Top não foi informada."));
		}

		/* CARREGAR TIPO NEGOCIACAO */
		Collection tipVendas = null;
		// Same latest-DHALTER lookup for the negotiation type; the result is kept in tipoVendaVO,
		// whose EMITEBOLETA inicializaCODCTABCOINT reads later.
		FinderWrapper finderTipVenda = new FinderWrapper("TipoNegociacao",
				"this.DHALTER = (select max(tiv.dhalter) from tgftpv tiv where tiv.codtipvenda = this.CODTIPVENDA AND this.CODTIPVENDA = ?)",
				new Object[] { notaVO.getCODTIPVENDA() });
		tipVendas = (Collection) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTipVenda,
				TipoNegociacaoVO.class);
		if (tipVendas.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00524",
					new IllegalArgumentException(
							"Tipo Venda número " + notaVO.getCODTIPVENDA() + " não encontrada na base de dados"));
		}

		tipoVendaVO = (TipoNegociacaoVO) tipVendas.iterator().next();
		if (tipoVendaVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00525",
					new IllegalStateException("Tipo de negociação não foi informado."));
		}

		// Both guards run before excluirFinanceiros, so a rejected note keeps its existing titles.
		if (notaVO.getVLRNOTA().doubleValue() == 0.0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00526", new IllegalStateException("Valor da nota não pode ser ZERO para gerar financeiro."));
		}

		if (notaVO.getVLRVENDOR().doubleValue() > 0.0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00527", new IllegalStateException("Não preparado p/trabalhar com Vendor."));
		}

		double curValorParcela = 0, curValorAParcelar = ValorNota - ValorEntrada + VlrJuro;
		// Worked example: 1000 split over 3 gives 333.33 per installment; after two installments
		// 1000 - 666.66 = 333.34 remains, and that goes to the last one.
		curValorParcela = BigDecimalUtil.getRounded(curValorAParcelar / NroParcelas, 2).doubleValue();

		// Only this call removes the note's entries, including the kinds kept by the PPG-based
		// delete.
		excluirFinanceiros(false);

		// The cursor starts before the first row; the entry title below is built with hasTGFPPG
		// false, so it gets the note partner and zero classification defaults.
		ResultSet rsTGFPPG = selTGFPPG();

		// Paga a Entrada
		if (ValorEntrada > 0.0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro"))
					.wrapInterface(FinanceiroVO.class);

			// The entry takes desdobramento 1 and falls due on the negotiation date, so the
			// installments start numbering at 2.
			finVO.setDESDOBRAMENTO("1");
			finVO.setVLRDESDOB(BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(ValorEntrada), 2));
			finVO.setDTVENC(notaVO.getDTNEG());

			antesInserirFinParcelas(finVO, rsTGFPPG, false);
			dwfEntityFacade.createEntity("Financeiro", finVO);
		}
		boolean hasTGFPPG = true;
		BigDecimal CodParc = BigDecimalUtil.valueOf(0L);
		// Moves to the last PPG row. Every installment then reads partner, classification defaults
		// and account from that single row, and CodParc from it drives the holiday lookups in
		// fVctSegunda. With no PPG rows, hasTGFPPG is false and CodParc stays 0.
		if (rsTGFPPG.next()) {
			rsTGFPPG.last();
			CodParc = getCodParc(rsTGFPPG.getString("TIPOPAR"), rsTGFPPG);
		} else {
			hasTGFPPG = false;
		}
		

		Timestamp dtBaseVct = DtPrimeiraParcela, dtVencAux = null;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtBaseVct.getTime());

		// intDiaFixo is the day of month of the first due date; later installments are put back on
		// that day where the month allows.
		int intDiaFixo = cal.get(Calendar.DATE);
		int mesAnt = 0, mesAux = 0, desdob = 0;

		// Cria o restante das parcelas
		for (int i = 1; i <= NroParcelas; i++) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro"))
					.wrapInterface(FinanceiroVO.class);

			// Numbering is 1..N without an entry and 2..N+1 with one, since the entry took 1.
			desdob = ValorEntrada == 0.0 ? i : i + 1;
			finVO.setDESDOBRAMENTO("" + desdob);

			// The last installment takes what is left of curValorAParcelar instead of the rounded
			// share, so the installments add up exactly to the amount split.
			if (i == NroParcelas) {
				finVO.setVLRDESDOB(BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(curValorAParcelar), 2));
			} else {
				finVO.setVLRDESDOB(BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(curValorParcela), 2));
				curValorAParcelar -= curValorParcela;
			}

			dtVencAux = DtPrimeiraParcela;
			// From the second installment on, the date is the first due date plus 30×(i-1) days,
			// then corrected against the previous installment's month (mesAnt) and the fixed day.
			if (i > 1) {
				cal.setTimeInMillis(dtBaseVct.getTime());
				cal.add(Calendar.DATE, (30 * (i - 1)));
				dtVencAux = new Timestamp(cal.getTimeInMillis());

				// Example in a non-leap year: the first due date is day 31 of month 1, so
				// intDiaFixo is 31 and mesAnt is 1. Installment 2 lands 30 days later on day 2 of
				// month 3. This branch takes off 5 days, giving day 25 of month 2, and the
				// fixed-day step below is skipped.
				if ((mesAnt == 1) && ((cal.get(Calendar.MONTH) + 1) == 3)) {
					cal.add(Calendar.DATE, -5);
					dtVencAux = new Timestamp(cal.getTimeInMillis());
				} else {
					// When the 30-day step stays in the previous installment's month, the date
					// moves to the first day of the next month, so this installment does not share
					// that month.
					if (mesAnt == (cal.get(Calendar.MONTH) + 1)) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						cal.add(Calendar.DATE, 1);
						dtVencAux = new Timestamp(cal.getTimeInMillis());
					}

					mesAux = cal.get(Calendar.MONTH) + 1;
					// Continuing the example, installment 3 lands 60 days after the start, on day
					// 1 of month 4. Month 4 differs from mesAnt 2, and intDiaFixo 31 sends the
					// date to the month end, day 30. A fixed day of 29 or 30 in month 2 also goes
					// to the month end.
					if (((mesAux == 2) && (intDiaFixo > 28)) || (intDiaFixo == 31)) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						dtVencAux = new Timestamp(cal.getTimeInMillis());
					} else {
						// Otherwise the date is rebuilt on intDiaFixo in the computed month and
						// year; for example, fixed day 10 and a computed date on day 9 gives day
						// 10 of that month.
						GregorianCalendar data = new GregorianCalendar(cal.get(Calendar.YEAR), mesAux - 1, intDiaFixo);
						dtVencAux = new Timestamp(data.getTimeInMillis());
					}
				}

			}
			// mesAnt is taken from cal, which in the fixed-day branch still holds the unadjusted
			// date rather than dtVencAux; both are in the same month.
			mesAnt = cal.get(Calendar.MONTH) + 1;

			// Applied to every installment, the first included, with the partner resolved from the
			// last PPG row.
			dtVencAux = fVctSegunda(dtVencAux, CodParc);

			finVO.setDTVENC(dtVencAux);

			antesInserirFinParcelas(finVO, rsTGFPPG, hasTGFPPG);
			dwfEntityFacade.createEntity("Financeiro", finVO);

		}
		// Only this path redistributes taxes over the saved titles; the PPG path prorates them per
		// title in antesInserirFin when the same parameter is on.
		if (booGerarImpostosNoFinanceiro) {
			recalcularImpostosNoFinanceiro(false);
		}
	}

	/**
	 * Generates titles from the TGFPPG rows of the note's negotiation type. After validating the
	 * TOP, the negotiation type and the note value, it deletes the note's titles except the
	 * DESDOBDUPL kinds M, V, F, K and T. It then builds either a single-date set (SUBTIPOVENDA
	 * "1") or a term-based set, and finally lets arredondamento push each group's rounding
	 * difference onto its last title.
	 */
	public void gerarFinanceiroPelaPPG(Timestamp dtFixaVencto) throws Exception {

		Collection tops = null;
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
				"this.DHALTER = (select max(top.dhalter) from tgftop top where top.codtipoper = this.CODTIPOPER AND this.CODTIPOPER = ?)",
				new Object[] { notaVO.getCODTIPOPER() });
		tops = (Collection) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);
		if (tops.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00528",
					new IllegalArgumentException("TOP número " + notaVO.getCODTIPOPER() + " não encontrada na base de dados"));
		}

		TipoOperacaoVO topVO = (TipoOperacaoVO) tops.iterator().next();
		if (topVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00529", new IllegalStateException("Top não foi informada."));
		}

		Collection tipVendas = null;
		FinderWrapper finderTipVenda = new FinderWrapper("TipoNegociacao",
				"this.DHALTER = (select max(tiv.dhalter) from tgftpv tiv where tiv.codtipvenda = this.CODTIPVENDA AND this.CODTIPVENDA = ?)",
				new Object[] { notaVO.getCODTIPVENDA() });
		tipVendas = (Collection) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTipVenda,
				TipoNegociacaoVO.class);
		if (tipVendas.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00530",
					new IllegalArgumentException(
							"Tipo Venda número " + notaVO.getCODTIPVENDA() + " não encontrada na base de dados"));
		}

		tipoVendaVO = (TipoNegociacaoVO) tipVendas.iterator().next();
		if (tipoVendaVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00531",
					new IllegalStateException("Tipo de negociação não foi informado."));
		}

		// Negotiation types with a fixed installment count belong to gerarFinSemPPG; a null or 0
		// count passes.
		if ((tipoVendaVO.getNROPARCELAS() != null) && (tipoVendaVO.getNROPARCELAS().intValue() != 0)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00532",
					new IllegalStateException("O Sistema não está preparado para gerar financeiro com tipo de negociação que possui o campo número de parcelas diferente de zero."));
		}

		if (notaVO.getVLRNOTA().doubleValue() == 0.0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00533",
					new IllegalStateException("Valor da nota não pode ser ZERO para gerar financeiro."));
		}

		// Here the delete comes before buscaProvisao and recDesp; both values only need to exist
		// before the first title is built.
		excluirFinanceiros(true);
		provisao = buscaProvisao(false);
		recDesp = topVO.getATUALFIN().intValue();

		// The single-date path uses this date directly as the due date; the term path only
		// compares it with DTNEG.
		Timestamp dataBaseVct = getDataBaseVct();

		if ("1".equals(tipoVendaVO.getSUBTIPOVENDA())) {
			gerarParcelaAVista(dataBaseVct);
		} else {
			gerarParcelasAPrazo(notaVO.getDTNEG(), dataBaseVct, dtFixaVencto);
		}
		// Runs after all inserts because it reads the saved titles back from TGFFIN and corrects
		// their values.
		arredondamento(notaVO.getVLRNOTA().doubleValue(), notaVO.getVLRVENDOR().doubleValue());

	}

	/**
	 * Final checks and derived values for each PPG-path title just before insertion. In order:
	 * exclusive-account check, due-date rule, cost centre, nature and project fallbacks, card
	 * discount, minimum-boleta fee and, when enabled, the prorated retained taxes. Throws
	 * COM_E00534 or COM_E00535 when the first two checks fail.
	 */
	private void antesInserirFin(FinanceiroVO finVO) throws Exception {

		if ((finVO.getVLRVENDOR() == null) || (finVO.getVLRVENDOR().doubleValue() < 0.0)) {
			finVO.setVLRVENDOR(BigDecimalUtil.valueOf(0L));
		}
		// The account row is read once; hasRegister guards every later TSICTA read, so an unknown
		// account means no exclusivity check, no minimum value and no fee.
		ResultSet rsTSICTA = selTSICTA(finVO.getCODCTABCOINT());
		boolean hasRegister = rsTSICTA.next();

		if (hasRegister) {
			// An account flagged EXCLUSIVA "S" may only be used by its own company; mesmoCodigo
			// compares by value, so 1 and 1.00 count as the same company.
			if ("S".equals(rsTSICTA.getString("EXCLUSIVA"))
					&& !mesmoCodigo(rsTSICTA.getBigDecimal("CODEMP"), finVO.getCODEMP())) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00534", new IllegalStateException("Conta exclusiva de outra empresa."));
			}
		}

		// A due date before the negotiation date is tolerated only when three conditions hold: a
		// movement type found in "C-O", a due date equal to DTFATUR and SUBTIPOVENDA "1". The date
		// is then reset to the negotiation day with the time cleared. Any other earlier date
		// aborts.
		if (finVO.getDTVENC().getTime() < finVO.getDTNEG().getTime()) {
			if (("C-O".indexOf(notaVO.getTIPMOV()) <= -1)
					|| (finVO.getDTVENC().getTime() != notaVO.getDTFATUR().getTime())
					|| !"1".equals(tipoVendaVO.getSUBTIPOVENDA())) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00535",
						new IllegalStateException("A data de vencimento deve ser maior ou igual a data de negociação."));
			} else {
				finVO.setDTVENC(new Timestamp(TimeUtils.clearTime(finVO.getDTNEG().getTime())));
			}
		}

		// Cost centre order: first the seller's default centre, when a seller is set and the title
		// has none; then the note's centre if the title still has 0.
		if ((finVO.getCODVEND().intValue() > 0) && (finVO.getCODCENCUS().intValue() == 0)) {
			finVO.setCODCENCUS(pegarCentroCustoPadraoVendedor(finVO.getCODVEND()));
		}

		if (finVO.getCODCENCUS().intValue() == 0) {
			finVO.setCODCENCUS(notaVO.getCODCENCUS());
		}

		if ((finVO.getCODNAT() == null) || (finVO.getCODNAT().intValue() == 0)) {
			// Exceptions raised while copying the note's nature are ignored, leaving CODNAT as it
			// was; the project below is handled the same way.
			try {
				finVO.setCODNAT(notaVO.getCODNAT());
			} catch (Exception exception) {
			}
		}

		if ((finVO.getCODPROJ() == null) || (finVO.getCODPROJ().intValue() == 0)) {
			try {
				finVO.setCODPROJ(notaVO.getCODPROJ());
			} catch (Exception exception) {
			}
		}

		// DTVENCINIC keeps the due date as finally decided above, including the reset to the
		// negotiation day.
		finVO.setDTALTER(new Timestamp(System.currentTimeMillis()));
		finVO.setDTVENCINIC(finVO.getDTVENC());
		// Precondition: CODTIPTIT must match a TGFTIT row. Its card rate gives CARTAODESC; for a
		// 200.00 installment and CARTAOTAXA 2.5 that is 200 × 0.025 = 5.00.
		ResultSet rsTGFTIT = selTGFTIT(finVO);
		rsTGFTIT.next();
		finVO.setCARTAODESC(BigDecimalUtil.getRounded(
				BigDecimalUtil
						.valueOf(
								(finVO.getVLRDESDOB().doubleValue() * (rsTGFTIT.getDouble("CARTAOTAXA") / 100.0D))),
				2));

		double vlrMinBoleta = 0;
		double taxaTsicta = 0;

		if (hasRegister && rsTSICTA.getBigDecimal("VLRMINBOLETA") != null) {
			vlrMinBoleta = rsTSICTA.getDouble("VLRMINBOLETA");
		}
		if (hasRegister && rsTSICTA.getBigDecimal("TAXA") != null) {
			taxaTsicta = rsTSICTA.getDouble("TAXA");
		}

		// The fee applies when all of these hold: the fee is not charged on the note total, the
		// installment is below the account's VLRMINBOLETA, the account has a positive TAXA, and
		// RECDESP is 1 on the title or recDesp is 1. Example: with a minimum of 50.00 and TAXA
		// 3.00, an installment of 40.00 gets VLRJURO 3.00.
		if(!booTaxaNaNota
				&& (finVO.getVLRDESDOB().doubleValue() < vlrMinBoleta) && (taxaTsicta > 0)
				&& ((finVO.getRECDESP().intValue() == 1) || recDesp == 1)) {

			ResultSet rsTGFCPL = selTGFCPL(finVO);
			rsTGFCPL.next();
			// Precondition: the partner must have a TGFCPL row. ISENTOTAXAMINBOLETA "S" there
			// waives the fee; otherwise TIPJURO is "1" or "2" following
			// com.taxa.boleta.tipincluso.
			if("S".equals(rsTGFCPL.getString("ISENTOTAXAMINBOLETA"))) {
				finVO.setVLRJURO(BigDecimalUtil.valueOf(0L));				
			} else {
				String TipJuroTaxaBoleta;
				finVO.setVLRJURO(rsTSICTA.getBigDecimal("TAXA"));
				if (booTaxaBoletaIncluso) {
					TipJuroTaxaBoleta = "1";
				} else {
					TipJuroTaxaBoleta = "2";
				}
				finVO.setTIPJURO(TipJuroTaxaBoleta);
			}
         
		} else {
			finVO.setVLRJURO(BigDecimalUtil.valueOf(0L));
		}

		// INSSRETIDO follows the note's IRFRETIDO only for movement types in "O-C-E" with the
		// Funrural parameter on; IRFRETIDO is set to "S" in every case of this block.
		if (booGerarImpostosNoFinanceiro) {
			if (("O-C-E".indexOf(notaVO.getTIPMOV()) != -1) && booTemFunrural) {
				finVO.setINSSRETIDO(notaVO.getIRFRETIDO());
			} else {
				finVO.setINSSRETIDO("S");
			}

			finVO.setISSRETIDO(notaVO.getISSRETIDO());
			finVO.setIRFRETIDO("S");

			// Each tax is prorated by the installment's share of the note value plus retained
			// taxes. Example: a note of 900 with retained INSS 100 and no ISS or IRF has a base of
			// 1000, so a 300 installment gets 0.3 × 100 = 30.00 INSS. VLRISS uses the same share
			// even when ISS is not retained. With no retained tax the share stays 0, and all three
			// values become 0.
			double INSSRetido = "S".equals(finVO.getINSSRETIDO()) ? notaVO.getVLRINSS().doubleValue() : 0.0D;
			double ISSRetido = "S".equals(finVO.getISSRETIDO()) ? notaVO.getVLRISS().doubleValue() : 0.0D;
			double curImpostos = INSSRetido + ISSRetido + notaVO.getVLRIRF().doubleValue();
			double dobPercentual = 0.0D;

			if (curImpostos != 0.0D) {
				dobPercentual = (finVO.getVLRDESDOB().doubleValue() / (notaVO.getVLRNOTA().doubleValue() + curImpostos));
			}
			finVO.setVLRINSS(BigDecimalUtil.getRounded(
					BigDecimalUtil.valueOf((notaVO.getVLRINSS().doubleValue() * dobPercentual)), 2));

			finVO.setVLRISS(BigDecimalUtil.getRounded(
					BigDecimalUtil.valueOf((notaVO.getVLRISS().doubleValue() * dobPercentual)), 2));

			finVO.setVLRIRF(BigDecimalUtil.getRounded(
					BigDecimalUtil.valueOf((notaVO.getVLRIRF().doubleValue() * dobPercentual)), 2));
		}

		finVO.setVLRMOEDA(notaVO.getVLRMOEDA());

	}

	// Compara dois códigos pelo valor, aceitando nulos
	private static boolean mesmoCodigo(BigDecimal codigo1, BigDecimal codigo2) {
		// Two nulls count as equal and a single null as different; otherwise compareTo ignores
		// scale.
		if (codigo1 == null || codigo2 == null) {
			return codigo1 == codigo2;
		}
		return codigo1.compareTo(codigo2) == 0;
	}

	/**
	 * Rounding pass for the PPG path. It reads the note's titles joined to their PPG rows and
	 * groups them by formula, company type, company, partner type and partner. When a group's
	 * total differs from its target, it adds the difference to the group's last title. The target
	 * is the formula value for formula groups, otherwise the note value and vendor value. Returns
	 * true if any title was updated.
	 */
	private boolean arredondamento(double VlrNot, double Vendor) throws Exception {
		BigDecimal vlrvendor = null;
		BigDecimal vlrdesdob = null;
		int intNuFin = 0;
		boolean result = false;

		ResultSet rs = null;
		JdbcWrapper jdbcWrapper = null;

		// This cursor is opened only to take the first PPG row's SEQUENCIA, which the query uses
		// for titles whose SEQUENCIA is null.
		ResultSet rsTGFPPG = selTGFPPG();
		rsTGFPPG.next();
		int nunota = notaVO.getNUNOTA().intValue();
		int codtipvenda = notaVO.getCODTIPVENDA().intValue();
		int sequencia = rsTGFPPG.getInt("SEQUENCIA");
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT P.TIPOEMP, P.CODEMP, P.TIPOPAR, P.CODPARC, F.DTVENC, P.FORMULA, P.PERCENTUAL, ");

			buf.append("F.NUFIN, F.VLRDESDOB, F.VLRVENDOR, P.DIGVENDA, T.CARTAOTAXA ");
			buf.append("FROM TGFFIN F, TGFPPG P, TGFTIT T ");

			buf.append("WHERE F.NUNOTA  = ? ");
			buf.append("AND P.CODTIPVENDA = ? ");
			// Formula titles carry a negative SEQUENCIA (see gerarNovoFinanceiro), so ABS matches
			// them back to their PPG row.
			buf.append(
					"AND ((F.SEQUENCIA IS NOT NULL AND P.SEQUENCIA = ABS(F.SEQUENCIA)) OR (F.SEQUENCIA IS NULL AND P.SEQUENCIA = ?)) ");
			buf.append("AND (F.DESDOBDUPL is null or F.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
			buf.append("AND F.CODTIPTIT = T.CODTIPTIT ");
			// Column 6 is P.FORMULA; ordering by it and then the type and code columns makes each
			// group's rows arrive together for quebra.
			buf.append("ORDER BY 6,1, 2, 3, 4, 5");

			PreparedStatement ps =  jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setInt(1, nunota);
			ps.setInt(2, codtipvenda);
			ps.setInt(3, sequencia);
			rs = ps.executeQuery();
			boolean hasRegister = rs.next();

			// The first row opens the first group.
			guardaQuebra(rs);
			while (hasRegister) {
				intNuFin = rs.getInt("NuFin");
				if (rs.getBigDecimal("VLRDESDOB") != null)
					totDesdob += rs.getBigDecimal("VLRDESDOB").doubleValue();
				// Vendor is summed only for groups without a formula, since only those are
				// compared with the vendor target.
				if ((strFORMULA == null || "".equals(strFORMULA)) && rs.getBigDecimal("VLRVENDOR") != null)
					totVendor += rs.getBigDecimal("VLRVENDOR").doubleValue();
				// At a break this holds the rate of the group's last title, which updateTGFFIN
				// uses to recompute CARTAODESC.
				BigDecimal taxa = rs.getBigDecimal("CARTAOTAXA") == null ? BigDecimalUtil.valueOf(0L)
						: rs.getBigDecimal("CARTAOTAXA");
				hasRegister = rs.next();
				// quebra looks at the next row, or at its absence, so the totals and intNuFin
				// checked here belong to the group that just ended.
				if (quebra(hasRegister, rs)) {
					if (strFORMULA != null && !"".equals(strFORMULA)) {
						if (com.meldaria.util.BigDecimalUtil.getRounded(totDesdob, 2) != com.meldaria.util.BigDecimalUtil
								.getRounded(vlrFormula, 2)) {
							// Example: a CHEQUE group worth 100.00 whose titles sum to 99.99 gets
							// +0.01 on its last NUFIN.
							updateTGFFIN(com.meldaria.util.BigDecimalUtil.getRounded(vlrFormula - totDesdob, 2), taxa,
									com.meldaria.util.BigDecimalUtil.valueOf(0L), com.meldaria.util.BigDecimalUtil
											.valueOf(intNuFin));
							result = true;
						}
					} else if (com.meldaria.util.BigDecimalUtil.getRounded(totVendor, 2) != com.meldaria.util.BigDecimalUtil
							.getRounded(Vendor, 2)
							|| com.meldaria.util.BigDecimalUtil.getRounded(totDesdob, 2) != com.meldaria.util.BigDecimalUtil
									.getRounded(VlrNot, 2)) {
						// Without a formula the targets are the full note and vendor values; three
						// titles of 33.33 on a 100.00 note get +0.01 on the last one, and the
						// vendor difference is 0.00.
						vlrdesdob = com.meldaria.util.BigDecimalUtil
								.getRounded(BigDecimalUtil.valueOf(VlrNot - totDesdob), 2);
						vlrvendor = com.meldaria.util.BigDecimalUtil
								.getRounded(BigDecimalUtil.valueOf(Vendor - totVendor), 2);
						taxa = com.meldaria.util.BigDecimalUtil.getRounded(taxa, 2);
						updateTGFFIN(vlrdesdob, taxa,
								com.meldaria.util.BigDecimalUtil.getRounded(vlrvendor, 2), com.meldaria.util.BigDecimalUtil
										.valueOf(intNuFin));
						result = true;
					}
					guardaQuebra(rs);
				}

			}
			rs.close();
			jdbcWrapper.closeSession();
		}

		catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		return result;
	}

	/**
	 * Returns the bank of the account in com.conta.padrao.financeiro, or 0 when that parameter is
	 * 0 or the account has no row.
	 */
	private BigDecimal buscaCodBcoPadrao() throws Exception {
		BigDecimal result = BigDecimalUtil.valueOf(0L);
		if (intContaPadraoFin != 0) {
			ResultSet rsTSICTA = selTSICTA(BigDecimalUtil.valueOf(intContaPadraoFin));
			if (rsTSICTA.next())
				result = rsTSICTA.getBigDecimal("CODBCO");
		}
		return result;
	}

	/**
	 * Returns the partner's country, state and city codes, reached through its city and that
	 * city's state; the caller reads the first row.
	 */
	private ResultSet buscaParametros(BigDecimal Parceiro) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT ");

			buf.append("UFS.CODUF AS ESTADO, ");
			buf.append("UFS.CODPAIS AS PAIS, ");
			buf.append("CID.CODCID AS CIDADE ");

			buf.append("FROM ");

			buf.append("TSIUFS UFS, ");
			buf.append("TSICID CID, ");
			buf.append("TGFPAR PAR ");

			buf.append("WHERE PAR.CODPARC = ? AND ");
			buf.append(" PAR.CODCID = CID.CODCID  AND ");
			buf.append(" CID.UF = UFS.CODUF  ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, Parceiro);
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Treats a title as a provision when the TOP's TIPATUALFIN is "P". Outside copies, it also
	 * does so for movement types in "V-C" whose note status is not "L". Both callers pass false.
	 */
	private boolean buscaProvisao(boolean booCopia) {
		boolean result;
		if ("P".equals(topVO.getTIPATUALFIN())) {
			result = true;
		} else if ((!booCopia) && ("V-C".indexOf(notaVO.getTIPMOV()) != -1)
				&& (!"L".equals(notaVO.getSTATUSNOTA()))) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * A formula containing any of / + - * ( ) { } counts as an expression; getValorFormula reads
	 * only plain names as note properties and raises COM_E00536 for expressions.
	 */
	private static boolean ehExpressao(String str) {
		boolean result = false;
		if ((str.indexOf("/") > -1) || (str.indexOf("+") > -1) || (str.indexOf("-") > -1)
				|| (str.indexOf("*") > -1) || (str.indexOf("(") > -1) || (str.indexOf(")") > -1)
				|| (str.indexOf("{") > -1) || (str.indexOf("}") > -1)) {
			result = true;
		}
		return result;
	}

	/**
	 * True when TSIFER has a row for that exact date and RECORRENTE flag that belongs to the given
	 * country, state or city, or that has NACIONAL "I"; fVctSegunda passes a year-1900 date with
	 * "S" for recurring holidays.
	 */
	private boolean ehFeriado(Timestamp datVencimento, BigDecimal Pais, BigDecimal Estado, BigDecimal Cidade,
			String Recorrente) {
		JdbcWrapper jdbcWrapper = null;

		boolean result = false;
		ResultSet rs = null;

		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT * FROM TSIFER FER ");
			buf.append("WHERE FER.DTFERIADO =  ? ");
			buf.append("AND FER.RECORRENTE =  ? ");
			buf.append("AND (FER.CODPAIS =  ? ");
			buf.append("OR FER.CODUF =  ? ");
			buf.append("OR FER.CODCID =  ? ");
			buf.append("OR FER.NACIONAL = 'I')");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setTimestamp(1, datVencimento);
			ps.setString(2, Recorrente);
			ps.setBigDecimal(3, Pais);
			ps.setBigDecimal(4, Estado);
			ps.setBigDecimal(5, Cidade);
			rs = ps.executeQuery();
			if (rs.next()) {
				result = true;
			}
			rs.close();
			jdbcWrapper.closeSession();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return result;
	}

	/**
	 * temBaixaProvisao refuses the change when the note has any negative-NUFIN row. Otherwise the
	 * note's positive-NUFIN titles are deleted. With excluirBaseadoPPG true, the DESDOBDUPL kinds
	 * M, V, F, K and T are kept. NUNOTA <> 0 stops a note numbered 0 from matching.
	 */
	private void excluirFinanceiros(boolean excluirBaseadoPPG) throws Exception {
		ComercialUtils.validarNotaConfirmada(notaVO.getNUNOTA());
		temBaixaProvisao();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("DELETE FROM TGFFIN ");
			buf.append("WHERE NUNOTA = ? ");
			buf.append("AND NUNOTA <> 0 ");
			buf.append("AND NUFIN > 0 ");

			if (excluirBaseadoPPG) {
				buf.append("AND (DESDOBDUPL is null or DESDOBDUPL NOT IN('M','V','F','K','T'))");
			}
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, notaVO.getNUNOTA());
			ps.executeUpdate();
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Moves a due date off weekends and holidays when com.transf.venc.fimsemfer is on; otherwise
	 * it returns DtVenc unchanged. Weekends are skipped only when DtVenc is not the same Timestamp
	 * object as the note's DTNEG and the movement type is not "D". A non-recurring holiday, and
	 * then a recurring one, restarts the search from the day after DtVenc by recursion, reapplying
	 * the weekend shift. The recursion stops at the first date that is neither.
	 */
	private Timestamp fVctSegunda(Timestamp DtVenc, BigDecimal intParceiro) throws Exception {
		Timestamp datRecorrente = null;
		BigDecimal Pais = null;
		BigDecimal Estado = null;
		BigDecimal Cidade = null;

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(DtVenc.getTime());
		Timestamp result = DtVenc;
		if (booTransfVenc) {

			// Busca país, estado e cidade do parceiro
			ResultSet rs = buscaParametros(intParceiro);
			// Precondition: the first row must exist, so the partner needs a city linked to a
			// state.
			rs.next();
			Pais = rs.getBigDecimal("PAIS");
			Estado = rs.getBigDecimal("ESTADO");
			Cidade = rs.getBigDecimal("CIDADE");

			if (notaVO.getDTNEG() != DtVenc && !"D".equals(notaVO.getTIPMOV())) {
				result = new Timestamp(TimeUtils.weekendFoward(cal.getTimeInMillis()));
			}

			if (ehFeriado(result, Pais, Estado, Cidade, "N")) {
				cal.add(Calendar.DATE, 1);
				result = fVctSegunda(new Timestamp(cal.getTimeInMillis()), intParceiro);

			} else {
				cal.setTimeInMillis(result.getTime());
				int Dia = cal.get(Calendar.DATE);
				int Mes = cal.get(Calendar.MONTH) + 1;
				// Feriados recorrentes são consultados com o dia e mês no ano 1900
				if ((Mes == 2) && (Dia == 29)) {
					// Day 29 of month 2 is looked up as day 28 because 1900 is not a leap year,
					// and a lenient GregorianCalendar would roll day 29 into month 3.
					GregorianCalendar dataux = new GregorianCalendar(1900, Mes - 1, 28);
					datRecorrente = new Timestamp(dataux.getTimeInMillis());

				} else {
					GregorianCalendar dataux = new GregorianCalendar(1900, Mes - 1, Dia);
					datRecorrente = new Timestamp(dataux.getTimeInMillis());
				}
				if (ehFeriado(new Timestamp(datRecorrente.getTime()), Pais, Estado, Cidade, "S")) {
					cal.add(Calendar.DATE, 1);
					result = fVctSegunda(new Timestamp(cal.getTimeInMillis()), intParceiro);
				}
			}
		}
		return result;
	}

	/**
	 * Fills a PPG-path title: header fields, then classification either copied from an existing
	 * title of the note or taken from the PPG row, then the bank account, SEQUENCIA and value. A
	 * formula row gets a negative SEQUENCIA and formula × PERCENTUAL/100. Other rows get a
	 * positive SEQUENCIA, note value × PERCENTUAL/100 and vendor × PERCENTUAL/100; a 1000 note at
	 * 25% gives 250.00.
	 */
	private FinanceiroVO gerarNovoFinanceiro(ResultSet rsTGFPPG, FinanceiroVO finVO, boolean hasTGFPPG)
			throws Exception {
		igualaFinComCab(finVO, rsTGFPPG, hasTGFPPG);

		// selPesqFin selects the same rows the PPG-path delete removes, so anything found here was
		// written after that delete, such as titles created earlier in the current loop.
		ResultSet rsPesqFin = selPesqFin();
		boolean hasRegister = rsPesqFin.next();

		// For a PPG row with a non-zero SEQUENCIA, the scan stops at the first title with the same
		// absolute SEQUENCIA or runs off the end.
		if (hasRegister && rsTGFPPG.getInt("SEQUENCIA") != 0) {
			boolean achou = false;
			while (hasRegister && !achou) {
				if (Math.abs(rsPesqFin.getInt("SEQUENCIA")) == Math.abs(rsTGFPPG.getInt("SEQUENCIA"))) {
					achou = true;
				} else {
					hasRegister = rsPesqFin.next();
				}
			}
		}

		// Copying happens only when the title found has a different absolute SEQUENCIA. After the
		// scan above, that means the PPG row has SEQUENCIA 0 and the first title does not. A
		// match, or no title at all, falls back to ppgToFin.
		if (hasRegister && (Math.abs(rsPesqFin.getInt("SEQUENCIA")) != Math.abs(rsTGFPPG.getInt("SEQUENCIA")))) {

			finVO.setCODNAT(rsPesqFin.getBigDecimal("CODNAT"));
			finVO.setCODCENCUS(rsPesqFin.getBigDecimal("CODCENCUS"));
			finVO.setCODPROJ(rsPesqFin.getBigDecimal("CODPROJ"));
			finVO.setCODTIPTIT(rsPesqFin.getBigDecimal("CODTIPTIT"));
			finVO.setCODBCO(rsPesqFin.getBigDecimal("CODBCO"));
			finVO.setHISTORICO(rsPesqFin.getString("HISTORICO"));

			// The account is copied only when non-zero; otherwise inicializaCODCTABCOINT below
			// chooses one.
			if (rsPesqFin.getBigDecimal("CODCTABCOINT").intValue() != 0) {
				finVO.setCODCTABCOINT(rsPesqFin.getBigDecimal("CODCTABCOINT"));
				hasRegister = rsPesqFin.next();
			}

		} else {
			ppgToFin(finVO, rsTGFPPG, hasTGFPPG);
		}

		inicializaCODCTABCOINT(finVO, rsTGFPPG, hasTGFPPG);

		if ((rsTGFPPG.getString("FORMULA") != null) && (!"".equals(rsTGFPPG.getString("FORMULA")))) {
			finVO.setSEQUENCIA(BigDecimalUtil.valueOf(Math.abs(rsTGFPPG.getInt("SEQUENCIA")) * -1));
			finVO.setVLRDESDOB(BigDecimalUtil.getRounded((getValorFormula(rsTGFPPG.getString("FORMULA"))
					* (rsTGFPPG.getBigDecimal("PERCENTUAL").doubleValue() / 100.0D)), 2));
		} else {
			finVO.setSEQUENCIA(BigDecimalUtil.valueOf(Math.abs(rsTGFPPG.getInt("SEQUENCIA"))));
			finVO.setVLRDESDOB(BigDecimalUtil.getRounded((notaVO.getVLRNOTA().doubleValue()
					* (rsTGFPPG.getBigDecimal("PERCENTUAL").doubleValue() / 100.0D)), 2));
			finVO.setVLRVENDOR(BigDecimalUtil.getRounded((notaVO.getVLRVENDOR().doubleValue()
					* (rsTGFPPG.getBigDecimal("PERCENTUAL").doubleValue() / 100.0D)), 2));
		}
		return finVO;
	}

	/**
	 * Creates one title per qualifying PPG row, all due on the base date with the time cleared. A
	 * row qualifies when its company and partner resolve to non-null and it has no formula or a
	 * formula worth non-zero. The map is written with the running counter before each insert, so
	 * DESDOBRAMENTO runs 0, 1, 2 across all qualifying rows, whatever their company.
	 */
	private void gerarParcelaAVista(Timestamp dataBaseVct) throws Exception {
		Map desdobEmpresa = new HashMap();
		BigDecimal desdob = BigDecimalUtil.ZERO_VALUE;

		ResultSet rsTGFPPG = selTGFPPG();
		boolean hasTGFPPG = false;
		while (rsTGFPPG.next()) {
			hasTGFPPG = true;

			BigDecimal codEmp = getCodEmp(rsTGFPPG.getString("TIPOEMP"), rsTGFPPG);
			BigDecimal codParc = getCodParc(rsTGFPPG.getString("TIPOPAR"), rsTGFPPG);

			// verifica se códgio de empresa e parceiro é null e
			// se existe uma fórmula e caso exista verifica se o que retorna é 0ou não
			if ((codEmp != null) && (codParc != null)
					&& ((rsTGFPPG.getString("FORMULA") == null) || ("".equals(rsTGFPPG.getString("FORMULA")))
							|| (getValorFormula(rsTGFPPG.getString("FORMULA")) != 0.0D))) {
				desdobEmpresa.put(codEmp, desdob);
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				FinanceiroVO finVO = ((FinanceiroVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro"))
						.wrapInterface(FinanceiroVO.class));
				finVO = gerarNovoFinanceiro(rsTGFPPG, finVO, hasTGFPPG);
				finVO.setDESDOBRAMENTO(desdob.toString());
				finVO.setDTVENC(new Timestamp(TimeUtils.clearTime(dataBaseVct.getTime())));
				antesInserirFin(finVO);
				dwfEntityFacade.createEntity("Financeiro", finVO);
				desdob = (BigDecimal) desdobEmpresa.get(codEmp);
				desdob = BigDecimalUtil.valueOf(desdob.intValue() + 1);
				desdobEmpresa.put(codEmp, desdob);
			}
		}
		rsTGFPPG.close();
	}

	/**
	 * Creates one title per qualifying PPG row, by the same rule as the single-date path. Each is
	 * due PRAZO days after a start date derived from DTNEG and BASEPRAZO. Numbering is kept per
	 * company in desdobEmpresa. Rows arrive in PRAZO order, which the mesAnt month checks depend
	 * on.
	 */
	private void gerarParcelasAPrazo(Timestamp dtNeg, Timestamp dataBase, Timestamp dtFixaVencto) throws Exception {
		Map desdobEmpresa = new HashMap();
		// True when getDataBaseVct returned the note's DTNEG object itself; it lets a zero-term
		// first title fall due on the negotiation day below.
		boolean booVctNegoc = dtNeg == dataBase;
		// The start date comes from DTNEG, not from dataBase.
		Timestamp dataBaseVct = getDataInicialCalculoPrazo(dtNeg, tipoVendaVO.getBASEPRAZO());
		int mesAnt = 0;
		int mesAux = 0;
		int diaFixo = 0;

		ResultSet rsTGFPPG = selTGFPPG();
		boolean hasTGFPPG = false;
		while (rsTGFPPG.next()) {
			hasTGFPPG = true;

			// obtém o código da empresa conforme o tipo de empresa da parcela
			BigDecimal codEmp = getCodEmp(rsTGFPPG.getString("TIPOEMP"), rsTGFPPG);
			// obtém o código do parceiro conforme o tipo de parceiro da parcela
			BigDecimal codParc = getCodParc(rsTGFPPG.getString("TIPOPAR"), rsTGFPPG);

			// verifica se códgio de empresa e parceiro é null e
			// se existe uma fórmula e caso exista verifica se o que retorna é 0 ou não
			if ((codEmp != null) && (codParc != null)
					&& ((rsTGFPPG.getString("FORMULA") == null) || ("".equals(rsTGFPPG.getString("FORMULA")))
							|| (getValorFormula(rsTGFPPG.getString("FORMULA")) != 0.0D))) {
				// A company's first title gets number 0 when its first qualifying row has PRAZO 0,
				// and 1 otherwise; terms 0, 30, 60 give 0, 1, 2, and terms 30, 60 give 1, 2.
				if (desdobEmpresa.get(codEmp) == null) {
					// verifica se o campo prazo está com valor '0'. Caso esteja inicia-se o desdob com 0, caso tenha um número que corresponde há alguma data, o desdob inicia-se com 1
					if (rsTGFPPG.getBigDecimal("PRAZO").intValue() == 0) {
						desdobEmpresa.put(codEmp, BigDecimalUtil.ZERO_VALUE);						
					} else {
						desdobEmpresa.put(codEmp, BigDecimalUtil.valueOf(1L));
					}
				}
				
				// Pega o valor de desdob do mapa
				BigDecimal desdob = (BigDecimal) desdobEmpresa.get(codEmp);

				//cria a entidade financeiro que vai receber as infos que serão inseridas no financeiro
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				FinanceiroVO finVO = ((FinanceiroVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro"))
						.wrapInterface(FinanceiroVO.class));

				// preenche o financeiro com os dados da parcela atual
				finVO = gerarNovoFinanceiro(rsTGFPPG, finVO, hasTGFPPG);
				// The TROCO formula also sets the title's HISTORICO to TROCO.
				if ("TROCO".equals(rsTGFPPG.getString("FORMULA"))) {
					finVO.setHISTORICO("TROCO");
				}
				finVO.setDESDOBRAMENTO(desdob.toString());

				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dataBaseVct.getTime());
				cal.add(Calendar.DATE, rsTGFPPG.getBigDecimal("PRAZO").intValue());
				Timestamp dataVct = new Timestamp(cal.getTimeInMillis());

				// With FIXAVENC "S", a company's title number 1 falls on dtFixaVencto, and the
				// start date moves back by its PRAZO so later terms keep their spacing. Example in
				// a non-leap year: a fixed date on day 10 of month 3 with PRAZO 30 gives a start
				// on day 8 of month 2. A next PRAZO of 60 then lands on day 9 of month 4, which
				// the fixed-day step turns into day 10.
				if ((desdob.intValue() == 1) && ("S".equals(tipoVendaVO.getFIXAVENC()))) {
					dataBaseVct = dtFixaVencto;
					dataVct = dataBaseVct;
					cal.setTimeInMillis(dataBaseVct.getTime());
					diaFixo = cal.get(Calendar.DATE);
					cal.add(Calendar.DATE, rsTGFPPG.getBigDecimal("PRAZO").intValue() * -1);
					dataBaseVct = new Timestamp(cal.getTimeInMillis());
				}

				// Same month corrections as the fixed-installment path: month 1 followed by month
				// 3 loses 5 days, and staying in the previous title's month moves to the next
				// month's first day. Unlike gerarFinSemPPG, the date is then always put on
				// diaFixo, or on the month end for day 31 or a day over 28 in month 2.
				if ((rsTGFPPG.getBigDecimal("PRAZO").intValue() > 0)
						&& ("S".equals(tipoVendaVO.getFIXAVENC()))) {
					cal.setTimeInMillis(dataVct.getTime());

					if ((mesAnt == 1) && ((cal.get(Calendar.MONTH) + 1) == 3)) {
						cal.add(Calendar.DATE, -5);
						dataVct = new Timestamp(cal.getTimeInMillis());
					} else if (mesAnt == (cal.get(Calendar.MONTH) + 1)) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						cal.add(Calendar.DATE, 1);
						dataVct = new Timestamp(cal.getTimeInMillis());
					}

					cal.setTimeInMillis(dataVct.getTime());
					mesAux = cal.get(Calendar.MONTH) + 1;
					if (((mesAux == 2) && (diaFixo > 28)) || (diaFixo == 31)) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						dataVct = new Timestamp(cal.getTimeInMillis());
					} else {
						GregorianCalendar data = new GregorianCalendar(cal.get(Calendar.YEAR), mesAux - 1, diaFixo);
						dataVct = new Timestamp(data.getTimeInMillis());
					}
					// mesAnt is read from cal, which in the fixed-day branch still holds dataVct
					// before the day was set; the month is the same.
					mesAnt = cal.get(Calendar.MONTH) + 1;
				}

				// ajusta o vencimento para o próximo dia útil
				if (rsTGFPPG.getBigDecimal("PRAZO").intValue() > 0) {
					// Zero-term titles are not moved off weekends or holidays.
					dataVct = fVctSegunda(dataVct, notaVO.getCODPARC());
				}

				// A company's zero-term first title holds the ZERO_VALUE constant itself, so this
				// identity test picks it out; with a DTNEG-based start it falls due on the
				// negotiation day.
				if ((desdob == BigDecimalUtil.ZERO_VALUE) && (booVctNegoc)) {
					finVO.setDTVENC(new Timestamp(TimeUtils.clearTime(notaVO.getDTNEG().getTime())));
				} else {
					finVO.setDTVENC(new Timestamp(TimeUtils.clearTime(dataVct.getTime())));
				}
				antesInserirFin(finVO);
				dwfEntityFacade.createEntity("Financeiro", finVO);
				// The counter advances only for inserted titles; rows that fail the qualifying
				// test leave it unchanged.
				BigDecimal value = (BigDecimal) desdobEmpresa.get(codEmp);
				desdobEmpresa.put(codEmp, BigDecimalUtil.valueOf(value.intValue() + 1));
			}
		}

	}

	/**
	 * Resolves a PPG row's company from the first byte of TIPOEMP, which must not be null. One
	 * case takes the row's CODEMP unless it is 0 (then the note's). Others take the note's CODEMP
	 * or the note's CODEMPNEGOC. One keeps the row's CODEMP only when it equals the note's,
	 * returning null otherwise. Unlisted types and an empty type use the note company. A null
	 * result makes both generation loops skip the row.
	 */
	private BigDecimal getCodEmp(String tipo, ResultSet rs) throws Exception {
		BigDecimal result = null;
		// The switch runs on the first character of a non-empty type. An empty type uses the note
		// company.
		if (!tipo.equals("")) {
			switch (tipo.getBytes()[0]) {
			case 67:
				if (rs.getBigDecimal("CODEMP").intValue() != 0) {
					result = rs.getBigDecimal("CODEMP");
				} else {
					result = notaVO.getCODEMP();
				}
				break;
			case 69:
				result = notaVO.getCODEMP();
				break;
			case 78:
				result = notaVO.getCODEMPNEGOC();
				break;
			case 88:
				if (notaVO.getCODEMP().intValue() == rs.getBigDecimal("CODEMP").intValue()) {
					result = rs.getBigDecimal("CODEMP");
				}
				break;
			default:
				result = notaVO.getCODEMP();
			}
		} else
			result = notaVO.getCODEMP();
		return result;
	}

	/**
	 * Resolves a PPG row's partner from the first byte of TIPOPAR, which must not be null. The
	 * cases take the row's CODPARC unless 0, or the CODPARC of the FinanceiraVO loaded for the
	 * negotiation type's CODTCF. Others take the note's CODPARC, the note's CODPARCTRANSP, or the
	 * CODPARC of the note's CODVEND seller. The last keeps the row's CODPARC only when it equals
	 * the note's. The CODPARCTRANSP and seller cases return null when the code is 0, which skips
	 * the row in the generation loops.
	 */
	private BigDecimal getCodParc(String tipo, ResultSet rs) throws Exception {
		BigDecimal result = null;
		// Same as getCodEmp: an empty type resolves to the note partner.
		if (!tipo.equals("")) {
			switch (tipo.getBytes()[0]) {
			case 67:
				if (rs.getBigDecimal("CODPARC").intValue() != 0) {
					result = rs.getBigDecimal("CODPARC");
				} else {
					result = notaVO.getCODPARC();
				}
				break;
			case 70:
				FinanceiraVO financeiraVO = ComercialUtils.loadFinanceiraVO(tipoVendaVO.getCODTCF());
				result = financeiraVO.getCODPARC();
				break;
			case 78:
				result = notaVO.getCODPARC();
				break;
			case 84:
				if (notaVO.getCODPARCTRANSP().intValue() != 0) {
					result = notaVO.getCODPARCTRANSP();
				}
				break;
			case 86:
				if (notaVO.getCODVEND().intValue() != 0) {
					VendedorVO vendedorVO = ComercialUtils.loadVendedorVO(notaVO.getCODVEND());
					if (vendedorVO.getCODPARC().intValue() != 0) {
						result = vendedorVO.getCODPARC();
					}
				}
				break;
			case 88:
				if (notaVO.getCODPARC().intValue() == rs.getBigDecimal("CODPARC").intValue()) {
					result = rs.getBigDecimal("CODPARC");
				}
				break;
			default:
				result = notaVO.getCODPARC();
			}
		} else
			result = notaVO.getCODPARC();
		return result;
	}

	/**
	 * For movement types found in "C-O" the billing date wins whenever the note has one; otherwise
	 * the parameter and the presence of DTFATUR decide between DTFATUR and DTNEG.
	 */
	private Timestamp getDataBaseVct() throws Exception {
		Timestamp result = null;
		if (("C-O".indexOf(notaVO.getTIPMOV()) != -1) && (notaVO.getDTFATUR() != null)) {
			result = notaVO.getDTFATUR();
		} else if ((intDtCalcVenc == 0) || (notaVO.getDTFATUR() == null)) {
			result = notaVO.getDTNEG();
		} else {
			result = notaVO.getDTFATUR();
		}
		return result;
	}

	/**
	 * With com.data.para.atualizar.custo at 0 or 1, the result is parsed from "dd/MM/yyyy " plus
	 * HRMOV's text; day 5 of month 3 gives the prefix 05/03/ followed by the year. Any other value
	 * returns DTMOV as it is.
	 */
	private Timestamp getDataHoraMovimento() throws Exception {
		Timestamp result = null;
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(notaVO.getDTMOV().getTime());
		int ano = calendar.get(Calendar.YEAR);
		int mes = calendar.get(Calendar.MONTH) + 1;
		int dia = calendar.get(Calendar.DAY_OF_MONTH);
		String data = StringUtils.padl(new Integer(dia), 2, '0') + "/"
				+ StringUtils.padl(new Integer(mes), 2, '0') + "/" + ano;
		String horas = notaVO.getHRMOV().toString();
		if ((fDtPAtuCust == 0) || (fDtPAtuCust == 1)) {
			result = TimeUtils.buildTimestamp(data + " " + horas);

		} else {
			result = notaVO.getDTMOV();
		}
		return result;
	}

	/**
	 * Start date for terms by BASEPRAZO. 0 keeps the date. 1 moves to the next Monday (DAY_OF_WEEK
	 * 2 is Calendar.MONDAY), at least one day ahead. 2 moves to day 10, day 20 or the month end,
	 * whichever comes first. 3 moves to day 15 or the month end. 4 moves to the month end.
	 * Example: day 12 with base 2 becomes day 20, while day 31 with base 2 or 3 stays. Other
	 * values keep the date.
	 */
	private Timestamp getDataInicialCalculoPrazo(Timestamp dataBase, BigDecimal basePrazo) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dataBase.getTime());
		int dia;
		switch (basePrazo.intValue()) {
		case 0:
			break;
		case 1:
			cal.add(Calendar.DATE, 1);
			while (cal.get(Calendar.DAY_OF_WEEK) != 2) {
				cal.add(Calendar.DATE, 1);
			}
			break;
		case 2:
			dia = cal.get(Calendar.DATE);
			if (dia <= 10) {
				cal.add(Calendar.DATE, 10 - dia);
			} else if (dia <= 20) {
				cal.add(Calendar.DATE, 20 - dia);
			} else if (dia < 31) {
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			}
			break;
		case 3:
			dia = cal.get(Calendar.DATE);
			if (dia <= 15) {
				cal.add(Calendar.DATE, 15 - dia);
			} else if (dia < 31) {
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			}
			break;
		case 4:
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Evaluates a PPG formula against the note. CHEQUE is VLRNOTA + VLROUTROS, and TROCO is
	 * VLROUTROS. VLRFRETEEXTRA and VLREMBEXTRA return VLRFRETE or VLREMB only when TIPFRETE is not
	 * "S" or TIPIPIEMB is not "I". ENTRADAFINANCEIRA and FINANCEIRA read the note's
	 * FinanciamentoVO. Any other plain name is read as a BigDecimal property of the note. Null or
	 * empty gives 0; an expression, or a name without a value, raises COM_E00536.
	 */
	private double getValorFormula(String formula) throws Exception {
		double result = 0.0D;
		if ((formula != null) && (!"".equals(formula))) {
			if ("CHEQUE".equals(formula)) {
				result = notaVO.getVLRNOTA().doubleValue() + notaVO.getVLROUTROS().doubleValue();
			} else if ("TROCO".equals(formula)) {
				result = notaVO.getVLROUTROS().doubleValue();
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				if (!"S".equals(notaVO.getTIPFRETE()) && (notaVO.getVLRFRETE() != null)) {
					result = notaVO.getVLRFRETE().doubleValue();
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				if (!"I".equals(notaVO.getTIPIPIEMB()) && (notaVO.getVLREMB() != null)) {
					result = notaVO.getVLREMB().doubleValue();
				}
			} else if ("ENTRADAFINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(notaVO.getNUNOTA());
				result = financiamentoVO.getVLRENTRADA().doubleValue();
			} else if ("FINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(notaVO.getNUNOTA());
				result = financiamentoVO.getVLRFINANCIADO().doubleValue();
			} else if ((!ehExpressao(formula)) && (((DynamicVO) notaVO).getProperty(formula) != null)) {
				result = ((java.math.BigDecimal) ((DynamicVO) notaVO).getProperty(formula)).doubleValue();
			} else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00536",
						new IllegalStateException("Sistema não preparado para resolver fórmula: " + formula + " de tipo de negociação."));
			}
		}
		return result;
	}

	/**
	 * Opens a group at the current row: keeps its keys, evaluates its formula once and resets both
	 * totals.
	 */
	private void guardaQuebra(ResultSet rs) throws Exception {
		strTIPOEMP = rs.getString("TIPOEMP");
		strTIPOPAR = rs.getString("TIPOPAR");
		intCODEMP = rs.getInt("CODEMP");
		intCODPARC = rs.getInt("CODPARC");
		strFORMULA = rs.getString("FORMULA");
		// A null formula yields 0 without calling getValorFormula.
		vlrFormula = strFORMULA == null ? 0.0D : getValorFormula(rs.getString("FORMULA"));
		totDesdob = 0.0D;
		totVendor = 0.0D;
	}

	/**
	 * Copies the note header into a title and sets the flags derived from provisao and recDesp, so
	 * both fields must already be set. The partner comes from the PPG row unless there is no row
	 * or TIPOPAR is "D". RECDESP keeps recDesp only for notes with status "L" or provision titles,
	 * otherwise 0. TIPMARCCHEQ is "A" unless recDesp is 1 or the movement type is "D".
	 */
	private void igualaFinComCab(FinanceiroVO finVO, ResultSet rsTGFPPG, boolean hasTGFPPG) throws Exception {
		finVO.setNUNOTA(notaVO.getNUNOTA());
		finVO.setCODEMP(notaVO.getCODEMP());
		finVO.setNUMNOTA(notaVO.getNUMNOTA());
		finVO.setSERIENOTA(notaVO.getSERIENOTA());
		finVO.setDTNEG(notaVO.getDTNEG());
		if (notaVO.getDTENTSAI() != null) {
			finVO.setDTENTSAI(notaVO.getDTENTSAI());
		}
		finVO.setDHMOV(getDataHoraMovimento());
		if ((hasTGFPPG) && (!"D".equals(rsTGFPPG.getString("TIPOPAR")))) {
			finVO.setCODPARC(getCodParc(rsTGFPPG.getString("TIPOPAR"), rsTGFPPG));
		} else {
			finVO.setCODPARC(notaVO.getCODPARC());
		}
		finVO.setCODTIPOPER(notaVO.getCODTIPOPER());
		finVO.setDHTIPOPER(notaVO.getDHTIPOPER());
		finVO.setCODVEND(notaVO.getCODVEND());
		finVO.setCODMOEDA(notaVO.getCODMOEDA());
		finVO.setVLRMOEDA(notaVO.getVLRMOEDA());

		if (finVO.getCODEMP().intValue() == notaVO.getCODEMP().intValue()) {
			finVO.setORDEMCARGA(notaVO.getORDEMCARGA());
		}
		finVO.setNUMCONTRATO(notaVO.getNUMCONTRATO());

		if ((recDesp != 1) && (!"D".equals(notaVO.getTIPMOV()))) {
			finVO.setTIPMARCCHEQ("A");
		} else {
			finVO.setTIPMARCCHEQ("I");
		}

		finVO.setCODUSU(notaVO.getCODUSU());
		finVO.setPROVISAO(provisao ? "S" : "N");
		if (("L".equals(notaVO.getSTATUSNOTA())) || (provisao)) {
			finVO.setRECDESP(BigDecimalUtil.valueOf(recDesp));
		} else {
			finVO.setRECDESP(BigDecimalUtil.ZERO_VALUE);
		}
		finVO.setORIGEM("E");
		// For movement type "4" the note's nature, cost centre and project are used, and ppgToFin
		// leaves them in place because it skips that type.
		if ("4".equals(notaVO.getTIPMOV())) {
			finVO.setCODNAT(notaVO.getCODNAT());
			finVO.setCODCENCUS(notaVO.getCODCENCUS());
			finVO.setCODPROJ(notaVO.getCODPROJ());
		}
	}

	/**
	 * Picks the title's internal bank account in a cascade, stopping at the first step that yields
	 * one. The steps are: the account already on the title unless exclusive to another company;
	 * the PPG row's account; the parameter default account with its bank; the note partner's
	 * account (zeroed if exclusive to another company); and finally a TSICTA search by company or
	 * by bank that matches the negotiation type's EMITEBOLETA.
	 */
	private void inicializaCODCTABCOINT(FinanceiroVO finVO, ResultSet rsTGFPPG, boolean hasTGFPPG) throws Exception {
		ResultSet rsTSICTA = null;
		BigDecimal intCodBcoPadrao = buscaCodBcoPadrao();
		if ((finVO.getCODCTABCOINT() != null) && (finVO.getCODCTABCOINT().intValue() != 0)) {
			rsTSICTA = selTSICTA(finVO.getCODCTABCOINT());
			rsTSICTA.next();
			// An exclusive account of another company is dropped together with its bank, so the
			// cascade below looks again.
			if ("S".equals(rsTSICTA.getString("EXCLUSIVA"))) {
				if (finVO.getCODEMP().intValue() != rsTSICTA.getInt("CODEMP")) {
					finVO.setCODCTABCOINT(null);
					finVO.setCODBCO(null);
				}
			}
			rsTSICTA.close();
		}
		if ((finVO.getCODCTABCOINT() == null) || (finVO.getCODCTABCOINT().intValue() == 0)) {
			if ((hasTGFPPG) && (rsTGFPPG.getInt("CODCTABCOINT") != 0)) {
				BigDecimal codCtaBcoInt = hasTGFPPG ? rsTGFPPG.getBigDecimal("CODCTABCOINT")
						: BigDecimalUtil.valueOf(0L);
				finVO.setCODCTABCOINT(codCtaBcoInt);
			} else if (intContaPadraoFin != 0) {
				finVO.setCODCTABCOINT(BigDecimalUtil.valueOf(intContaPadraoFin));
				finVO.setCODBCO(intCodBcoPadrao);
			} else {
				// Precondition: the note partner must have a TGFPAR row, since its first row is
				// read directly.
				ResultSet rsTGFPAR = selTGFPAR();
				rsTGFPAR.next();
				rsTSICTA = selTSICTA(rsTGFPAR.getBigDecimal("CODCTABCOINT"));
				rsTSICTA.next();

				if (rsTGFPAR.getBigDecimal("CODCTABCOINT") != null) {
					finVO.setCODCTABCOINT(rsTGFPAR.getBigDecimal("CODCTABCOINT"));
					finVO.setCODBCO(rsTSICTA.getBigDecimal("CODBCO"));
					if (!mesmoCodigo(finVO.getCODEMP(), rsTSICTA.getBigDecimal("CODEMP"))) {
						if ("S".equals(rsTSICTA.getString("EXCLUSIVA"))) {
							finVO.setCODCTABCOINT(BigDecimalUtil.valueOf(0L));
						}
					}
				}
				rsTSICTA.close();
				if ((finVO.getCODCTABCOINT() == null) || (finVO.getCODCTABCOINT().intValue() == 0)) {
					// Without a bank, the company's exclusive accounts are searched, ordered by
					// ATIVA descending. With a bank, that bank's accounts flagged CTADEFEMIBOL for
					// this company or shared are searched. Either way the first row is used, and
					// nothing changes when none is found.
					if (finVO.getCODBCO().intValue() == 0) {
						ResultSet rsTSICTAEMP = selTSICTAEMP(finVO.getCODEMP(), tipoVendaVO.getEMITEBOLETA());
						boolean hasRegister = rsTSICTAEMP.next();
						if (hasRegister) {
							finVO.setCODCTABCOINT(rsTSICTAEMP.getBigDecimal("CODCTABCOINT"));
							finVO.setCODBCO(rsTSICTAEMP.getBigDecimal("CODBCO"));
						}
						rsTSICTAEMP.close();
					} else {
						ResultSet rsTSICTAPAD = selTSICTAPAD(finVO.getCODBCO(), finVO.getCODEMP(),
								tipoVendaVO.getEMITEBOLETA());
						boolean hasRegister = rsTSICTAPAD.next();
						if (hasRegister) {
							finVO.setCODCTABCOINT(rsTSICTAPAD.getBigDecimal("CODCTABCOINT"));
							finVO.setCODBCO(rsTSICTAPAD.getBigDecimal("CODBCO"));
						}
						rsTSICTAPAD.close();
					}
				}
			}
		}
	}

	/**
	 * Returns the seller's CODCENCUSPAD from TGFVEN, or 0 when the seller has no row.
	 */
	private BigDecimal pegarCentroCustoPadraoVendedor(BigDecimal CodVendedor) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		BigDecimal result = BigDecimalUtil.valueOf(0L);
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT CODCENCUSPAD ");
			buf.append("FROM TGFVEN ");
			buf.append("WHERE CODVEND = ? ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, CodVendedor);
			rs = ps.executeQuery();
			if (rs.next())
				result = rs.getBigDecimal("CODCENCUSPAD");
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return result;
	}

	/**
	 * Fills the classification from the PPG row's *PAD columns, or 0 for all of them without a
	 * row. Movement type "4" is left untouched. Type "D" gets the com.natureza.padrao.devvendas
	 * nature when that parameter is non-zero.
	 */
	private void ppgToFin(FinanceiroVO finVO, ResultSet rsTGFPPG, boolean hasTGFPPG) throws Exception {
		if (!"4".equals(notaVO.getTIPMOV())) {
			BigDecimal codNat = !hasTGFPPG ? BigDecimalUtil.valueOf(0L) : rsTGFPPG.getBigDecimal("CODNATPAD");
			BigDecimal codCencus = !hasTGFPPG ? BigDecimalUtil.valueOf(0L) : rsTGFPPG.getBigDecimal("CODCENCUSPAD");
			BigDecimal codProj = !hasTGFPPG ? BigDecimalUtil.valueOf(0L) : rsTGFPPG.getBigDecimal("CODPROJPAD");
			BigDecimal codTipTit = !hasTGFPPG ? BigDecimalUtil.valueOf(0L) : rsTGFPPG.getBigDecimal("CODTIPTITPAD");
			BigDecimal codBco = !hasTGFPPG ? BigDecimalUtil.valueOf(0L) : rsTGFPPG.getBigDecimal("CODBCOPAD");
			finVO.setCODNAT(codNat);
			finVO.setCODCENCUS(codCencus);
			finVO.setCODPROJ(codProj);
			finVO.setCODTIPTIT(codTipTit);
			finVO.setCODBCO(codBco);

			if (("D".equals(notaVO.getTIPMOV())) && (intNatDevolucao != 0)) {
				finVO.setCODNAT(BigDecimalUtil.valueOf(intNatDevolucao));
			}
		}
	}

	/**
	 * Tells whether the next row starts a new group. It is true past the end, or when formula,
	 * company type, partner type, company or partner differs from the stored keys; a null formula
	 * counts as empty on both sides.
	 */
	private boolean quebra(boolean hasRegister, ResultSet rs) throws Exception {
		boolean result = false;
		if (!hasRegister) {
			result = true;
		} else {
			strFORMULA = strFORMULA == null ? "" : strFORMULA;

			String campoFormula = rs.getString("FORMULA") == null ? "" : rs.getString("FORMULA");
			result = (!strTIPOEMP.equals(rs.getString("TIPOEMP"))) || (!strTIPOPAR.equals(rs.getString("TIPOPAR")))
					|| (intCODEMP != rs.getInt("CODEMP")) || (intCODPARC != rs.getInt("CODPARC"))
					|| (!strFORMULA.equals(campoFormula)) || (!hasRegister);
			// Linha com a mesma fórmula e sem empresa e parceiro definidos não quebra o grupo
			if ((result) && (strFORMULA.equals(rs.getString("FORMULA"))) && (rs.getString("TIPOEMP") == null)
					&& (rs.getString("TIPOPAR") == null) && (rs.getBigDecimal("CODEMP") == null)
					&& (rs.getBigDecimal("CODPARC") == null)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Redistributes the note's INSS, ISS and IRF over all its titles in proportion to VLRDESDOB,
	 * with the last title taking the remainder so each sum matches the note. Example: a note of
	 * 900 with retained INSS 100 and three titles of 300 gives shares of 0.3, so 30 and 30, then
	 * 100 - 60 = 40 on the last. Rows are locked with FOR UPDATE and written through the cursor.
	 */
	private void recalcularImpostosNoFinanceiro(boolean booAjustarIndividual) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		String strINSSRetido = null;
		ResultSet rs = null;
		StringBuffer buf = new StringBuffer("SELECT VLRINSS, VLRISS, VLRIRF, ");
		buf.append("INSSRETIDO, ISSRETIDO, IRFRETIDO, VLRDESDOB ");
		buf.append("FROM TGFFIN ");
		buf.append("WHERE NUNOTA = ? FOR UPDATE");

		jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();
		try {
		// The two extra arguments are passed to the wrapper; the loop below needs a cursor that
		// can update rows and step back with previous().
		PreparedStatement preparedStatement = jdbcWrapper.getPreparedStatement(buf.toString(), 1004, 1008);
		preparedStatement.setBigDecimal(1, this.notaVO.getNUNOTA());
		rs = preparedStatement.executeQuery();
		boolean hasRegister = rs.next();

		if (hasRegister) {

			// Same retention flags as antesInserirFin uses per title.
			if (("O-C-E".indexOf(notaVO.getTIPMOV()) != -1) && booTemFunrural) {
				strINSSRetido = notaVO.getIRFRETIDO();
			} else {
				strINSSRetido = "S";
			}
			String strISSRetido = notaVO.getISSRETIDO();
			String strIRFRetido = "S";

			double curVLRINSS = notaVO.getVLRINSS().doubleValue();
			double curVLRISS = notaVO.getVLRISS().doubleValue();
			double curVLRIRF = notaVO.getVLRIRF().doubleValue();
			double curImpostos = (("S".equals(strINSSRetido) ? curVLRINSS : 0.0D)
					+ ("S".equals(strISSRetido) ? curVLRISS : 0.0D) + curVLRIRF);
			double curVLRNOTA = notaVO.getVLRNOTA().doubleValue() + curImpostos;
			double curSomaVLRINSS = 0.0D;
			double curSomaVLRISS = 0.0D;
			double curSomaVLRIRF = 0.0D;
			double dobPercentual = 0.0D;
			while (hasRegister) {
				if (curImpostos != 0.0D)
					dobPercentual = (rs.getBigDecimal("VLRDESDOB").doubleValue() / curVLRNOTA);
				else {
					dobPercentual = 0.0D;
				}
				rs.updateString("INSSRETIDO", strINSSRetido);
				rs.updateString("ISSRETIDO", strISSRetido);
				rs.updateString("IRFRETIDO", strIRFRetido);

				rs.updateBigDecimal("VLRINSS", BigDecimalUtil.getRounded(curVLRINSS * dobPercentual, 2));
				rs.updateBigDecimal("VLRISS", BigDecimalUtil.getRounded(curVLRISS * dobPercentual, 2));
				rs.updateBigDecimal("VLRIRF", BigDecimalUtil.getRounded(curVLRIRF * dobPercentual, 2));
				rs.updateRow();

				curSomaVLRINSS += rs.getBigDecimal("VLRINSS").doubleValue();
				curSomaVLRISS += rs.getBigDecimal("VLRISS").doubleValue();
				curSomaVLRIRF += rs.getBigDecimal("VLRIRF").doubleValue();

				hasRegister = rs.next();
			}
			// After the loop the cursor is past the end; previous() returns to the last title,
			// whose own share is taken out of the sums before it receives the remainder.
			if (!hasRegister) {
				rs.previous();
				curSomaVLRINSS -= rs.getBigDecimal("VLRINSS").doubleValue();
				curSomaVLRISS -= rs.getBigDecimal("VLRISS").doubleValue();
				curSomaVLRIRF -= rs.getBigDecimal("VLRIRF").doubleValue();

				rs.updateString("INSSRETIDO", strINSSRetido);
				rs.updateString("ISSRETIDO", strISSRetido);
				rs.updateString("IRFRETIDO", strIRFRetido);

				rs.updateBigDecimal("VLRINSS", BigDecimalUtil.getRounded(curVLRINSS - curSomaVLRINSS, 2));
				rs.updateBigDecimal("VLRISS", BigDecimalUtil.getRounded(curVLRISS - curSomaVLRISS, 2));
				rs.updateBigDecimal("VLRIRF", BigDecimalUtil.getRounded(curVLRIRF - curSomaVLRIRF, 2));
				rs.updateRow();
			}

		}

		} finally {
			if (rs != null)
				rs.close();
			jdbcWrapper.closeSession();
		}
	}

	/**
	 * Returns the note's titles with positive NUFIN outside the DESDOBDUPL kinds M, V, F, K and T,
	 * ordered by due date, DESDOBRAMENTO and SEQUENCIA. VLRBAIXADO is the VLRDESDOB of the row
	 * whose NUFIN is the negative of this one.
	 */
	private ResultSet selPesqFin() {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer(
					"SELECT F1.*, (SELECT VLRDESDOB FROM TGFFIN F2 WHERE F2.NUFIN = (F1.NUFIN * -1)) AS VLRBAIXADO ");
			buf.append("FROM TGFFIN F1 ");
			buf.append("WHERE NUNOTA = ? ");
			buf.append("AND NUFIN > 0 ");
			buf.append("AND (DESDOBDUPL IS NULL OR DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T')) ");
			buf.append("ORDER BY DTVENC, DESDOBRAMENTO, SEQUENCIA");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, notaVO.getNUNOTA());
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}
	
	/**
	 * Reads the complement row of the title's partner; antesInserirFin uses its
	 * ISENTOTAXAMINBOLETA.
	 */
	private ResultSet selTGFCPL(FinanceiroVO finVO) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;

		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT DIAPAG, ISENTOTAXAMINBOLETA ");
			buf.append("FROM TGFCPL ");
			buf.append("WHERE CODPARC = ? ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, finVO.getCODPARC());
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Reads the note partner's TGFPAR row; inicializaCODCTABCOINT uses its CODCTABCOINT.
	 */
	private ResultSet selTGFPAR() {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;

		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT CODCTABCOINT, PRAZOPAG  ");
			buf.append("FROM TGFPAR ");
			buf.append("WHERE CODPARC = ? ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, notaVO.getCODPARC());
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Returns the PPG rows of the note's negotiation type ordered by PRAZO, then company type,
	 * company, partner type and partner. This order sets the DESDOBRAMENTO numbering, the month
	 * checks in gerarParcelasAPrazo, and which row gerarFinSemPPG treats as last.
	 */
	private ResultSet selTGFPPG() {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT * FROM TGFPPG PPG ");
			buf.append("WHERE PPG.CODTIPVENDA =  ? ");
			buf.append("ORDER BY PRAZO, TIPOEMP, CODEMP, TIPOPAR, CODPARC ");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, notaVO.getCODTIPVENDA());
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}

		return rs;
	}

	/**
	 * Reads the card rate of the title's CODTIPTIT.
	 */
	private ResultSet selTGFTIT(FinanceiroVO finVO) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer("SELECT TIT.CARTAOTAXA ");
			buf.append("FROM TGFTIT TIT ");
			buf.append("WHERE TIT.CODTIPTIT = ? ");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, finVO.getCODTIPTIT());
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Returns the version of the negotiation type in force at the note's DHTIPVENDA: the row with
	 * the greatest DHALTER not after it.
	 */
	private ResultSet selTGFTPV() {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT T1.DHALTER, T1.TIPJURO ");
			buf.append(", T1.TIPTAXA, T1.TAXAJURO ");
			buf.append(", T1.EMITEBOLETA ");
			buf.append(", T1.NUNOTA, T1.GRUPOAUTOR ");
			buf.append(", T1.VALPRAZOCLIENTE, T1.SUBTIPOVENDA ");
			buf.append(", T1.VENDAMIN, T1.VENDAMAX ");
			buf.append(", T1.DESCMAX, T1.COMISSAO ");
			buf.append(", T1.PRAZOMEDMAX, T1.PRAZOMAX ");
			buf.append(", T1.PODECONSUMIDOR, T1.CODFORMDESCMAX ");
			buf.append(", T1.LUCROMIN, T1.DESCPROM ");
			buf.append(", T1.PERCMINENTRADA, T1.NROPARCELAS, T1.PRAZOMAXPRIPARC ");
			buf.append(", T1.CODFORMDESCMAXITENS ");
			buf.append("FROM TGFTPV T1 ");
			buf.append("WHERE T1.CODTIPVENDA = ? ");
			buf.append(" AND T1.DHALTER = (SELECT MAX(T2.DHALTER) ");
			buf.append("FROM TGFTPV T2 ");
			buf.append("WHERE T2.CODTIPVENDA = ? ");
			buf.append("AND T2.DHALTER <= ? ");
			buf.append(")");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, notaVO.getCODTIPVENDA());
			ps.setBigDecimal(2, notaVO.getCODTIPVENDA());
			ps.setTimestamp(3, notaVO.getDHTIPVENDA());
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Reads the bank, exclusivity flag, owning company, minimum boleta value and fee of one
	 * internal account.
	 */
	private ResultSet selTSICTA(BigDecimal CODCTABCOINT) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;

		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT CODBCO, EXCLUSIVA, CODEMP, VLRMINBOLETA, TAXA  ");
			buf.append("FROM TSICTA ");
			buf.append("WHERE CODCTABCOINT = ? ");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, CODCTABCOINT);
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	private ResultSet selTSICTAEMP(BigDecimal CODEMP, String EMITEBOLETA) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT CODCTABCOINT, CODBCO, ATIVA ");
			buf.append("FROM TSICTA ");
			buf.append("WHERE CODEMP = ? ");
			buf.append("AND EXCLUSIVA = 'S' ");
			buf.append("AND EMITEBOLETA = ? ");
			buf.append("ORDER BY ATIVA DESC, 1 ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, CODEMP);
			ps.setString(2, EMITEBOLETA);
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Only accounts with CTADEFEMIBOL "S" pass the filter, so the ordering in effect ranks
	 * exclusive accounts before shared ones.
	 */
	private ResultSet selTSICTAPAD(BigDecimal CODBCO, BigDecimal CODEMP, String EMITEBOLETA) {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT CODCTABCOINT, CODBCO, CTADEFEMIBOL, EXCLUSIVA ");
			buf.append("FROM TSICTA ");
			buf.append("WHERE CODBCO = ? ");
			buf.append("AND CTADEFEMIBOL = 'S' ");
			buf.append("AND (CODEMP = ? OR EXCLUSIVA = 'N') ");
			buf.append("AND EMITEBOLETA = ? ");
			buf.append("ORDER BY CTADEFEMIBOL DESC, EXCLUSIVA DESC ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, CODBCO);
			ps.setBigDecimal(2, CODEMP);
			ps.setString(3, EMITEBOLETA);
			rs = ps.executeQuery();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
		return rs;
	}

	/**
	 * Raises COM_E00537 when any title of the note has a negative NUFIN; excluirFinanceiros calls
	 * it before deleting.
	 */
	private void temBaixaProvisao() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT COUNT(1) as QTDE ");
			buf.append("FROM TGFFIN ");
			buf.append("WHERE NUNOTA = ? ");
			buf.append("AND NUFIN < 0 ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, notaVO.getNUNOTA());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				if ((rs.getBigDecimal("QTDE") != null) && (rs.getInt("QTDE") > 0)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00537",
							new IllegalStateException("Financeiro não pode ser modificado. Já tem provisão baixada."));
				}
			}
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Adds a difference to a title's VLRDESDOB and VLRVENDOR and recomputes CARTAODESC from the
	 * new value. In standard SQL every SET expression reads the old row, hence VLRDESDOB + ? in
	 * the CARTAODESC formula. For example, 33.33 + 0.01 at rate 3 gives ROUND(33.34 × 3 / 100, 2)
	 * = 1.00.
	 */
	private void updateTGFFIN(BigDecimal vlrdesdob, BigDecimal taxa, BigDecimal vlrvendor, BigDecimal nufin) {
		JdbcWrapper jdbcWrapper = null;
		try {
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer buf = new StringBuffer("UPDATE TGFFIN ");
			buf.append("SET CARTAODESC = ROUND(((VLRDESDOB + ?) * ?) / 100,2)");
			buf.append(", VLRDESDOB = VLRDESDOB +  ? ");
			buf.append(", VLRVENDOR = VLRVENDOR +  ? ");
			buf.append("WHERE NUFIN = ? ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, vlrdesdob);
			ps.setBigDecimal(2, taxa);
			ps.setBigDecimal(3, vlrdesdob);
			ps.setBigDecimal(4, vlrvendor);
			ps.setBigDecimal(5, nufin);

			ps.executeUpdate();
		} catch (Exception e) {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		;
	}
	
	/**
	 * Looks up Repasse rows that reference the title's NUFIN as NUFINREC, NUFINDESP or NUFINORIG,
	 * iterating a map that holds that single NUFIN.
	 */
	public boolean validarExclusaoBPO(DynamicVO voFin) {
		
		JdbcWrapper jdbcWrapper = null;
		
	    try {      
	      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	      jdbcWrapper = entityFacade.getJdbcWrapper();
	      jdbcWrapper.openSession();
	      
	      BigDecimal nufinFromVO = voFin.asBigDecimal("NUFIN");

	      Map<BigDecimal, DynamicVO> nufins = new HashMap<BigDecimal, DynamicVO>();
	      nufins.put(nufinFromVO, null);
	      
	      Iterator<?> ite = nufins.entrySet().iterator();
	      
	      while(ite.hasNext()) {
	        BigDecimal nufin = (BigDecimal) ((Map.Entry<?, ?>) ite.next()).getKey();
	         
	        FinderWrapper finder = new FinderWrapper("Repasse", "this.NUFINREC = ? OR this.NUFINDESP = ? OR this.NUFINORIG = ?", new Object[]{nufin, nufin, nufin});
	         
	        entityFacade.findByDynamicFinder(finder);
	        }
	      }catch(Exception e) {
	        if (jdbcWrapper != null) jdbcWrapper.closeSession(); 
	      }      
	     return false;
	}
}
