/*
 * Recomputes the realized quantity, revenue and expense of MetaAtual rows for the active goal
 * configurations in a code range, over a date range. atualizaRealizadoMetas can zero existing
 * realized values first. It then stores each configuration and its field setup in instance fields
 * that every private method reads, and sends commercial goals to a note-based query builder and
 * financial goals to a builder based on financial entries. gerar runs each aggregate query, plus
 * text-rewritten variants for rates and for notes, and folds every nonzero RECDESP row into a
 * matching or new MetaAtual row. Set the code range, dates, filter and flags through the setters
 * before calling; calls on one instance share these fields.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.buildPeriodo;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.buildQtdComercial;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.buildValorComercial;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.considerarProvisaoBaixada;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.criterioRateioComercial;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.criterioRateioFinanceiro;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.ehPeriodoUnico;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.getDataComercial;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.getDataFinanceiro;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.podeTerRateio;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.rateioComercial;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.rateioFinanceiro;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.rateioFinanceiroNotas;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.receitaDespesaComercial;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.receitaDespesaFinanceiro;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.somaImpostoFinanceiro;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.temCriterioRateio;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.temNivelAprovacao;
import static br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoUtil.temTopFinanceira;
import static com.meldaria.util.TimeUtils.getInicioPeriodo;
import static com.meldaria.util.TimeUtils.getNow;
import static com.meldaria.util.sql.QueryBuilder.exists;
import static com.meldaria.util.sql.QueryBuilder.exp;
import static com.meldaria.util.sql.QueryBuilder.max;
import static com.meldaria.util.sql.QueryBuilder.notExists;
import static com.meldaria.util.sql.QueryBuilder.nullValue;
import static com.meldaria.util.sql.QueryBuilder.select;
import static com.meldaria.util.sql.QueryBuilder.sum;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FileAndStreamUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils.TipoPeriodo;
import com.meldaria.util.sql.Expression;
import com.meldaria.util.sql.Query;
import com.meldaria.util.sql.QueryBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AtualizacaoRealizadoHelper {
	/**
	 * Compared with each result row's RECDESP column; any other nonzero value is booked as
	 * expense.
	 */
	private static final int RECEITA = 1;

	private BigDecimal codigoMetaInicial;
	private BigDecimal codigoMetaFinal;
	private Timestamp dataInicial;
	private Timestamp dataFinal;
	private PersonalFilter filtro;
	private AtualizacaoRealizadoUtil.ConfiguradorCampos configuracoes;
	/**
	 * Count of result rows folded into MetaAtual across all queries of one atualizaRealizadoMetas
	 * call; rows with RECDESP 0 are not counted.
	 */
	private int contador;
	/**
	 * The goal being processed, replaced on each loop pass; most private methods read it instead
	 * of taking it as an argument.
	 */
	private DynamicVO configuracaoMetaVO;
	/**
	 * When set, every goal must start exactly at dataInicial or the whole run stops with an
	 * exception.
	 */
	private boolean validaPeriodo;
	private boolean limparAutomaticamente;

	public int atualizaRealizadoMetas() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Only active configurations whose CODMETA lies in the closed range [codigoMetaInicial,
		// codigoMetaFinal] are processed.
		String where = "this.ATIVO = 'S' AND this.CODMETA >= ? AND this.CODMETA <= ?";
		FinderWrapper finder = new FinderWrapper("ConfiguracaoMeta", where,
				new Object[] { this.codigoMetaInicial, this.codigoMetaFinal });
		Collection<DynamicVO> configuracoesMetas = dwfFacade.findByDynamicFinderAsVO(finder);

		// Clearing covers the whole range before any goal is recomputed, so recomputed values are
		// added to zero and not to totals from an earlier run.
		if (limparAutomaticamente)
			limparMetas();
		// Reset here so the returned count covers only this call, not rows counted by earlier
		// calls.
		contador = 0;
		Iterator<DynamicVO> ite = configuracoesMetas.iterator();
		while (ite.hasNext()) {
			configuracaoMetaVO = ite.next();
			if (validaPeriodo)
				validarPeriodo();
			// The field configuration must be loaded for the current goal before the query
			// builders run, because they take their select, group-by and key columns from it.
			configuracoes = AtualizacaoRealizadoUtil.carregaConfiguracoesCampos(configuracaoMetaVO);
			atualizaRealizado();
		}
		return contador;
	}

	private void validarPeriodo() {
		// PERIODO is used as an index into TipoPeriodo.values(), so it must lie between zero and
		// the number of constants minus one.
		TipoPeriodo tipoPeriodo = TipoPeriodo.values()[configuracaoMetaVO.asInt("PERIODO")];
		Timestamp inicioPeriodo = getInicioPeriodo(getNow(), tipoPeriodo);
		// Exact Timestamp comparison, time part included: a dataInicial one second after the
		// period start is rejected.
		if (inicioPeriodo.compareTo(dataInicial) != 0) {
			// %3$ reuses the third argument, inicioPeriodo, for day, month and year in turn.
			String msg = "A data de início adequada ao período da meta %d - %s é '%3$td/%3$tm/%3$tY'.";
			msg = String.format(msg, configuracaoMetaVO.asInt("CODMETA"), configuracaoMetaVO.asString("DESCRMETA"),
					inicioPeriodo);
			throw new IllegalStateException(msg);
		}

	}

	private void atualizaRealizado() throws Exception {
		String tipoMeta = configuracaoMetaVO.asString("TIPMETA");
		// TIPMETA 'C' builds the query on notes and 'F' builds it on financial entries; any other
		// value, null included, raises IllegalArgumentException.
		if ("C".equals(tipoMeta)) {
			atualizarMetasComerciais();
		} else if ("F".equals(tipoMeta)) {
			atualizarMetasFinanceiras();
		} else {
			throw new IllegalArgumentException("Tipo de Meta não inválido: " + tipoMeta);
		}
	}

	/**
	 * Builds one aggregate query over released notes and their items for the current goal, runs
	 * it, then runs its rate-weighted variants and, for single-period goals whose operation types
	 * reach the financial module, a separate financial query.
	 */
	private void atualizarMetasComerciais() throws Exception {
		Query query = QueryBuilder.select(receitaDespesaComercial().as("RECDESP"));
		appendCamposSelect(query);
		// A single-period goal books everything on dataInicial through a bound "? AS DATA"; other
		// goals compute the period from the note date and group by it.
		if (ehPeriodoUnico(configuracaoMetaVO)) {
			query.select("? AS DATA");
			query.addParametro(dataInicial);
		} else {
			Expression periodo = buildPeriodo(configuracaoMetaVO);
			query.select(periodo.as("DATA"));
			query.groupBy(periodo);
		}
		query.select(buildQtdComercial(configuracaoMetaVO));

		query.select(buildValorComercial(configuracaoMetaVO));

		// Parameters are added in the same order as their "?" appear in the rendered SQL: DATA in
		// the select first, then the date range, then CODMETA.
		query.where(exp(getDataComercial(configuracaoMetaVO)).between("?", "?"));
		query.addParametro(dataInicial);
		query.addParametro(dataFinal);

		query.from("TGFCAB");
		query.where().and("TGFCAB.STATUSNOTA = 'L'");

		query.from("VGFCAB VCA");
		query.where().and("TGFCAB.NUNOTA = VCA.NUNOTA");

		query.from("TGMTME TME");
		query.where().and("TME.COMPROMISSO = 'N'");

		query.where().and("TME.CODMETA = ?");
		query.addParametro(configuracaoMetaVO.asBigDecimal("CODMETA"));

		query.from("TGFITE ITE " + MargemContribuicaoHelper.getLeftJoinImpostos());
		query.where().and("TGFCAB.NUNOTA = ITE.NUNOTA");

		query.from("TGFTOP");
		// Matching DHTIPOPER with DHALTER selects the operation-type version recorded on the note,
		// not just the operation code.
		query.where().and("TGFCAB.CODTIPOPER = TME.CODTIPOPER");
		query.where().and("TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER");
		query.where().and("TGFCAB.DHTIPOPER = TGFTOP.DHALTER");

		query.from("TGFPAR PAR");
		query.where().and("PAR.CODPARC = TGFCAB.CODPARC");

		appendInfoRegiao(query, configuracaoMetaVO);

		appendInfoVendedor(configuracaoMetaVO, query);

		if (AtualizacaoRealizadoUtil.ehMetaPorProduto(configuracaoMetaVO)) {
			query.from("TGFPRO PRO");
			query.where().and("ITE.CODPROD = PRO.CODPROD");
		}

		// With INCCOMP 'N', items whose USOPROD is 'D' do not count.
		if ("N".equals(configuracaoMetaVO.asString("INCCOMP")))
			query.where().and("ITE.USOPROD <> 'D'");

		// With an approval level, TIPMOV 'J' notes are excluded, and single-period goals also drop
		// operation types whose TIPATUALFIN is 'P' while ATUALFIN is -1.
		if (AtualizacaoRealizadoUtil.temNivelAprovacao()) {
			query.where().and("TGFCAB.TIPMOV <> 'J'");
			if (ehPeriodoUnico(configuracaoMetaVO)) {
				query.where().and(exp("TGFTOP.TIPATUALFIN <> 'P'").or("TGFTOP.ATUALFIN <> -1"));
			}
		}

		AtualizacaoRealizadoUtil.appendPersonalFilter(query, "TGFCAB", configuracaoMetaVO, filtro);

		// Zero in a TGMCFGI column acts as a wildcard: a row with CODEMP 0 matches notes of every
		// company, one with CODEMP 5 only company 5.
		if (ehPeriodoUnico(configuracaoMetaVO)) {
			query.from("TGMCFGI MI");
			query.where().and("MI.CODMETA = TME.CODMETA");
			query.where().and(exp("MI.CODEMP").in(0, "TGFCAB.CODEMP"));
			query.where().and(exp("MI.CODPARC").in(0, "TGFCAB.CODPARC"));
			query.where().and(exp("MI.CODCENCUS").in(0, "TGFCAB.CODCENCUS"));
			query.where().and(exp("MI.CODPROJ").in(0, "TGFCAB.CODPROJ"));
			// Notes with TIPMOV 'O' count only through items still marked pending.
			query.where().and(exp("TGFCAB.TIPMOV <> 'O'").or("ITE.PENDENTE = 'S'"));
		}

		appendCustoInfo(query);

		// Notes with rates are left out here; atualizaComercialComRateio adds them back weighted
		// by their rate percentages, so they are not counted twice.
		if (AtualizacaoRealizadoUtil.podeTerRateio(configuracaoMetaVO)) {
			query.where().and(notExists(rateioComercial()));
			if (AtualizacaoRealizadoUtil.temCriterioRateio()) // O rateio deve entrar no Realizado de acordo com os
																// critérios.
				query.where().and(notExists(criterioRateioComercial()));
		}

		// The receipt/expense formula is not aggregated in the select, so it must also appear in
		// the grouping.
		query.groupBy(receitaDespesaComercial().toString()); // Adiciona a fórmula da Receita e Despesa.

		if ("P".equals(configuracaoMetaVO.asString("TIPQTD")))
			query.groupBy("PRO.PESOBRUTO");

		appendCamposGroupBy(query);

		gerar(query);

		// The rate variants are rewritten from this same Query's text, so they must be built after
		// every clause has been added.
		atualizaComercialComRateio(query);

		if (ehPeriodoUnico(configuracaoMetaVO) && temTopFinanceira(configuracaoMetaVO)) {
			atualizaMetaComercialPeriodoUnico(configuracaoMetaVO);
		}
	}

	/**
	 * Select and group-by lists come from the same configuration, so each configured column is
	 * both returned and grouped; buscaMetaAtual and setMetaAtualPK later read these columns back
	 * by name.
	 */
	private void appendCamposSelect(Query query) {
		Map<Integer, String> camposSelect = configuracoes.getCamposSelect();
		for (String campo : camposSelect.values())
			query.select(campo);
	}

	private void appendCamposGroupBy(Query query) {
		Map<Integer, String> camposGroupBy = configuracoes.getCamposGroupBy();
		for (String campo : camposGroupBy.values())
			query.groupBy(campo);
	}

	private void appendInfoVendedor(DynamicVO configuracaoMetaVO, Query query) {
		String tipoValor = configuracaoMetaVO.asString("TIPVLR");

		// A substring test against "L-M": TIPVLR "L" or "M" joins a seller, "C" does not unless
		// CODGER is set.
		if (configuracaoMetaVO.asInt("CODGER") > 0 || "L-M".indexOf(tipoValor) > -1) {
			// Without item seller or executor options, the header seller is joined; otherwise the
			// item seller, the executor (alias VEX) or both.
			if (configuracaoMetaVO.asInt("VENDITEM") == 0 && configuracaoMetaVO.asInt("EXECUTANTE") == 0) {
				query.from("TGFVEN");
				query.where().and("TGFCAB.CODVEND = TGFVEN.CODVEND");
			} else {
				if (configuracaoMetaVO.asInt("VENDITEM") > 0) {
					query.from("TGFVEN");
					query.where().and("ITE.CODVEND = TGFVEN.CODVEND");
				}
				if (configuracaoMetaVO.asInt("EXECUTANTE") > 0) {
					query.from("TGFVEN VEX");
					query.where().and("ITE.CODEXEC = VEX.CODVEND");
				}
			}
		}
	}

	/**
	 * Used only for value types L and M; other types leave the query untouched.
	 */
	private void appendCustoInfo(Query query) throws Exception {
		String tipoValor = configuracaoMetaVO.asString("TIPVLR");
		if ("L".equals(tipoValor) || "M".equals(tipoValor)) {
			query.from("TGFEMP EMP");
			query.where().and("TGFCAB.CODEMP = EMP.CODEMP");

			query.from("TGFTPV");
			query.where().and("TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA").and("TGFCAB.DHTIPVENDA = TGFTPV.DHALTER");
			// The cost branch keeps only items with USOPROD 'D'.
			query.where().and("ITE.USOPROD = 'D'");
			query.from("TGFCUS CUS");
			query.where().and("ITE.CODPROD = CUS.CODPROD");

			// Picks the latest cost dated on or before the note's negotiation date: given cost
			// rows dated before and after it, the earlier row wins.
			Query subQueryCusto = QueryBuilder.select(max("CN.DTATUAL")).from("TGFCUS CN")
					.where("CN.CODPROD = ITE.CODPROD").and("CN.DTATUAL <= TGFCAB.DTNEG").end();

			// Each optional key is added to both the outer join and the subquery so they describe
			// the same cost row; adding it to only one would match several costs or none.
			if (ComercialUtils.usaControleCusto()) {
				query.where().and("ITE.CONTROLE = CUS.CONTROLE");
				subQueryCusto.and("CN.CONTROLE = ITE.CONTROLE");
			}
			if (ComercialUtils.usaLocalCusto()) {
				query.where().and("ITE.CODLOCALORIG = CUS.CODLOCAL");
				subQueryCusto.and("CN.CODLOCAL = ITE.CODLOCALORIG");
			}
			if (ComercialUtils.usaCustoPorEmpresa()) {
				query.where().and("ITE.CODEMP = CUS.CODEMP");
				subQueryCusto.and("CN.CODEMP = ITE.CODEMP");
			}
			query.and(exp("CUS.DTATUAL").equalTo(subQueryCusto.toString()));
		}
	}

	private void appendInfoRegiao(Query query, DynamicVO configuracaoMetaVO) throws Exception {
		// When region replaces a field, only TSIREG is joined; otherwise city and state are joined
		// only as deep as UF or PAIS need.
		if (AtualizacaoRealizadoUtil.ConfiguradorCampos.isRegiaoCampoSubstituto(configuracaoMetaVO)) {
			query.from("TSIREG");
			query.where().and("TSIREG.CODREG = PAR.CODREG");
		} else if (configuracaoMetaVO.asInt("REGIAO") > 0 || configuracaoMetaVO.asInt("CIDADE") > 0
				|| configuracaoMetaVO.asInt("UF") > 0 || configuracaoMetaVO.asInt("PAIS") > 0) {
			// PAIS alone still joins TSICID, because TSIUFS is reached through CID.UF.
			if (configuracaoMetaVO.asInt("UF") > 0 || configuracaoMetaVO.asInt("PAIS") > 0) {
				query.from("TSICID CID");
				query.where().and("PAR.CODCID = CID.CODCID");
			}
			if (configuracaoMetaVO.asInt("PAIS") > 0) {
				query.from("TSIUFS UFS");
				query.where().and("UFS.CODUF = CID.UF");
			}
		}
	}

	/**
	 * Reruns the finished commercial query as text with TGFRAT joined and every SUM scaled by the
	 * rate percentage, so a note excluded from the base query is split over its rate lines.
	 */
	private void atualizaComercialComRateio(Query query) throws Exception, IOException {
		StringBuffer queryRateio = new StringBuffer();
		// Works on a copy of the text; the Query object and its parameter list stay unchanged and
		// are reused for each run.
		queryRateio.append(query);

		if (AtualizacaoRealizadoUtil.podeTerRateio(configuracaoMetaVO)) {
			// Scaling example: an item worth 200 on a rate line with PERCRATEIO 25 adds 50 for
			// that line's nature, center and project.
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO / 100.00 * ", queryRateio);
			StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queryRateio);
			StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queryRateio);
			StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queryRateio);
			// The generic rename above also rewrote the TGMCFGI filters; these restore them so the
			// goal filter still uses the note's own center and project.
			if (ehPeriodoUnico(configuracaoMetaVO)) {
				StringUtils.replaceString("MI.CODCENCUS IN (0, RAT.CODCENCUS)", "MI.CODCENCUS IN (0, TGFCAB.CODCENCUS)",
						queryRateio);
				StringUtils.replaceString("MI.CODPROJ IN (0, RAT.CODPROJ)", "MI.CODPROJ IN (0, TGFCAB.CODPROJ)",
						queryRateio);
			}

			if (AtualizacaoRealizadoUtil.temCriterioRateio()) {
				StringUtils.replaceString("FROM TGFCAB", "FROM TGFRAT RAT, TGFCRI CRI, TGFCAB", queryRateio);

				// These literals are matched against the rendered text, so they act only when the
				// rendered clause is identical, parentheses and spacing included.
				String existsCriterio = "AND (NOT(EXISTS(SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)))";
				String whereAutomatico = "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFCAB.CODNAT AND CRI.CODCENCUS = TGFCAB.CODCENCUS AND CRI.CODPROJ = TGFCAB.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'";
				// Turns the exclusion of automatic criteria into a join with them, so this first
				// run books rate lines created by automatic criteria.
				StringUtils.replaceString(existsCriterio, whereAutomatico, queryRateio);

				gerar(queryRateio.toString(), query.getParametros());

				// correção para inclusão dos rateios de criterio manuais.
				StringUtils.replaceString(", TGFCRI CRI", "", queryRateio);
				// Removing the criterion join leaves the exclusion clause gone too, so the next
				// run no longer filters on criteria.
				StringUtils.replaceString(whereAutomatico, "", queryRateio);
			} else {
				StringUtils.replaceString("FROM TGFCAB", "FROM TGFRAT RAT, TGFCAB", queryRateio);
			}
			// Swaps the exclusion of notes with entry-origin rates ('E') for a join with exactly
			// those rate lines.
			StringUtils.replaceString(
					"AND (NOT(EXISTS(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = TGFCAB.NUNOTA)))",
					"AND (RAT.ORIGEM = 'E' AND TGFCAB.NUNOTA = RAT.NUFIN)", queryRateio);

			gerar(queryRateio.toString(), query.getParametros());
		}
	}

	/**
	 * For single-period goals, adds financial entries of the goal's operation types that did not
	 * come from notes (ORIGEM other than 'E'), booked on dataInicial with zero quantity, then runs
	 * its rate variants.
	 */
	private void atualizaMetaComercialPeriodoUnico(DynamicVO configuracaoMetaVO) throws Exception, IOException {
		Query queryPeriodoUnico = QueryBuilder.select(receitaDespesaFinanceiro());
		queryPeriodoUnico.select("? AS DATA", "0.00 AS QTD");
		queryPeriodoUnico.addParametro(dataInicial);
		// VALORBRUTO 'S' adds the entry's taxes to VLRDESDOB; a missing tax sum counts as 0, so an
		// entry of 100 with no taxes stays 100.
		if ("S".equals(configuracaoMetaVO.asString("VALORBRUTO"))) {
			queryPeriodoUnico.select(
					sum(exp("FIN.VLRDESDOB").add(nullValue(somaImpostoFinanceiro(), 0))).as("VALOR"));
		} else {
			queryPeriodoUnico.select(sum("FIN.VLRDESDOB").as("VALOR"));
		}
		appendInfoRegiao(queryPeriodoUnico, configuracaoMetaVO);

		if (configuracaoMetaVO.asInt("CODGER") > 0) {
			queryPeriodoUnico.from("TGFVEN");
			queryPeriodoUnico.where().and("TGFVEN.CODVEND = FIN.CODVEND");
		}

		// Product, group or brand goals reach the product through the entry's nature.
		if (configuracaoMetaVO.asInt("PRODUTO") > 0 || configuracaoMetaVO.asInt("GRUPO") > 0
				|| configuracaoMetaVO.asInt("MARCA") > 0) {
			queryPeriodoUnico.from("TGFNAT NAT");
			queryPeriodoUnico.where().and("NAT.CODNAT = FIN.CODNAT");

			queryPeriodoUnico.from("TGFPRO PRO");
			queryPeriodoUnico.where().and("NAT.CODPROD = PRO.CODPROD");
		}

		queryPeriodoUnico.from("TGFFIN FIN", "TGMTME TME", "TGMCFGI MI");
		queryPeriodoUnico.where(buildPeriodo(configuracaoMetaVO).between("?", "?"));
		queryPeriodoUnico.addParametro(dataInicial);
		queryPeriodoUnico.addParametro(dataFinal);
		queryPeriodoUnico.and("/* soFin */");
		queryPeriodoUnico.and("FIN.ORIGEM <> 'E'");
		queryPeriodoUnico.and("FIN.CODTIPOPER = TME.CODTIPOPER");
		queryPeriodoUnico.and("TME.CODMETA = ?");
		queryPeriodoUnico.addParametro(configuracaoMetaVO.asBigDecimal("CODMETA"));

		queryPeriodoUnico.and("MI.CODMETA = TME.CODMETA");
		queryPeriodoUnico.and(exp("MI.CODEMP").in(0, "FIN.CODEMP"));
		queryPeriodoUnico.and(exp("MI.CODPARC").in(0, "FIN.CODPARC"));
		queryPeriodoUnico.and(exp("MI.CODCENCUS").in(0, "FIN.CODCENCUS"));
		queryPeriodoUnico.and(exp("MI.CODPROJ").in(0, "FIN.CODPROJ"));

		Query renegociacao = select("1").from("TGFREN REN").where("REN.NUFIN = FIN.NUFIN").and("REN.NURENEGORIG = 0")
				.end();
		// Counts entries never renegotiated (NURENEG null or 0) and those with a TGFREN row whose
		// NURENEGORIG is 0.
		queryPeriodoUnico.and(exp("FIN.NURENEG IS NULL").or("FIN.NURENEG = 0").or(exists(renegociacao)));
		AtualizacaoRealizadoUtil.appendPersonalFilter(queryPeriodoUnico, "FIN", configuracaoMetaVO, filtro);

		// As in the commercial query, entries with rates are left out here and added back by the
		// weighted variant below.
		if (podeTerRateio(configuracaoMetaVO)) {
			queryPeriodoUnico.and(notExists(rateioFinanceiro()));
			if (AtualizacaoRealizadoUtil.temCriterioRateio()) // O rateio deve entrar no Realizado de acordo com os
																// critérios.
				queryPeriodoUnico.and(notExists(criterioRateioComercial()));
		}
		// The receipt/expense expression is the only grouping, since DATA and QTD are constants.
		queryPeriodoUnico.groupBy(receitaDespesaFinanceiro());
		gerar(queryPeriodoUnico);

		StringBuffer queryPeriodoUnicoRateio = new StringBuffer();
		queryPeriodoUnicoRateio.append(queryPeriodoUnico.toString());
		if (podeTerRateio(configuracaoMetaVO)) {
			// As in the other rate rewrites, the rewritten buffer is executed with the parameters
			// of the original query.
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO / 100.00 * ", queryPeriodoUnicoRateio);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queryPeriodoUnicoRateio);
			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queryPeriodoUnicoRateio);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queryPeriodoUnicoRateio);
			if (AtualizacaoRealizadoUtil.temCriterioRateio()) {
				// Matched verbatim, double space included, against the rendered FROM clause.
				StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI",
						queryPeriodoUnicoRateio);
				String existsCriterio = "AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)";
				String whereAutomatico = "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'";
				StringUtils.replaceString(existsCriterio, whereAutomatico, queryPeriodoUnicoRateio);

				gerar(queryPeriodoUnicoRateio.toString(), queryPeriodoUnico.getParametros());

				StringUtils.replaceString(", TGFCRI CRI", "", queryPeriodoUnicoRateio);
				StringUtils.replaceString(whereAutomatico, "", queryPeriodoUnicoRateio);
			} else {
				StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT ", queryPeriodoUnicoRateio);
			}

			// Replaces the exclusion of financial-origin rates ('F') with a join to those rate
			// lines.
			StringUtils.replaceString(
					"AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)",
					"AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queryPeriodoUnicoRateio);

			gerar(queryPeriodoUnicoRateio.toString(), queryPeriodoUnico.getParametros());
		}
	}

	/**
	 * Builds one aggregate query over financial entries for the current goal, runs it, runs its
	 * note-based copy from prepararReq, then up to three rate-weighted variants.
	 */
	private void atualizarMetasFinanceiras() throws Exception {
		Query query = QueryBuilder.select(receitaDespesaFinanceiro().as("RECDESP"));
		appendCamposSelect(query);
		String tipoValor = configuracaoMetaVO.asString("TIPVLR");

		// Same seller joins as appendInfoVendedor, but the header seller is taken from the
		// financial entry.
		if (configuracaoMetaVO.asInt("CODGER") > 0 || "L-M".indexOf(tipoValor) > -1) {
			if (configuracaoMetaVO.asInt("VENDITEM") == 0 && configuracaoMetaVO.asInt("EXECUTANTE") == 0) {
				query.from("TGFVEN");
				query.where().and("FIN.CODVEND = TGFVEN.CODVEND");
			} else {
				if (configuracaoMetaVO.asInt("VENDITEM") > 0) {
					query.from("TGFVEN");
					query.where().and("ITE.CODVEND = TGFVEN.CODVEND");
				}
				if (configuracaoMetaVO.asInt("EXECUTANTE") > 0) {
					query.from("TGFVEN VEX");
					query.where().and("ITE.CODEXEC = VEX.CODVEND");
				}
			}
		}

		if (ehPeriodoUnico(configuracaoMetaVO)) {
			query.select("? AS DATA");
			query.addParametro(dataInicial);
		} else {
			query.select(buildPeriodo(configuracaoMetaVO).as("DATA"));
		}

		if (ehPeriodoUnico(configuracaoMetaVO)) {
			query.from("TGMCFGI MI");
			query.where("MI.CODMETA = TME.CODMETA").and("MI.CODEMP IN (0, FIN.CODEMP)");
			query.where("MI.CODPARC IN (0, FIN.CODPARC)").and("MI.CODPROJ IN (0, FIN.CODPROJ)");
		}
		// Financial goals carry no quantity, so every row adds zero to QTDREAL.
		query.select("0.00 AS QTD");

		String tipoData = configuracaoMetaVO.asString("TIPODATA");
		if ("B".equals(tipoData)) {
			// Quando o lançamento é uma baixa, os valores são a partir do atributo
			// VLRBAIXA.
			query.select(sum("FIN.VLRBAIXA") + " AS VALOR");
		} else {
			// Gross value adds the sum of the entry's TGFIMF taxes with TIPIMP -1: VLRDESDOB 100
			// with taxes of 12 gives 112.
			if ("S".equals(configuracaoMetaVO.asString("VALORBRUTO"))) {
				Query somaImpostos = QueryBuilder.select(sum("VALOR")).from("TGFIMF I").where("I.NUFIN = FIN.NUFIN")
						.and("I.TIPIMP = -1").end();
				query.select(sum(exp("FIN.VLRDESDOB").add(nullValue(somaImpostos, 0))).as("VALOR"));
			} else {
				query.select(sum("FIN.VLRDESDOB").as("VALOR"));
			}
		}

		// The req1 and req2 markers sit inside SQL comments and do nothing here; prepararReq
		// replaces them with note-only conditions.
		query.where(exp(getDataFinanceiro(configuracaoMetaVO)).between("?", "? /* req1 */ /* req2 */"));
		query.addParametro(dataInicial);
		query.addParametro(dataFinal);

		query.from("TGFFIN FIN");
		// TIPODATA 'N' or 'L' applies the renegotiation check; any other date type keeps only
		// entries with nonzero RECDESP.
		if ("N".equals(tipoData) || "L".equals(tipoData))
		// Se a meta considera a data de Negociação ou a de Liberação, então é preciso
		// verificar se o lançamento
		// foi renegociado. Se não foi ou se for renegociação para parcela, então
		// consideraremos na meta. Se for na capa será desconsiderado.
		{
			Query renegociados = QueryBuilder.select("1").from("TGFREN REN").where("REN.NUFIN = FIN.NUFIN")
					.and("REN.NURENEGORIG = 0").end();
			query.where().and(exp("(/* SoFin */ FIN.NURENEG IS NULL OR FIN.NURENEG = 0)").or(exists(renegociados)));
		}
		// caso contrário, a meta ignora se o lançamento foi renegociado ou não.
		else
			query.where().and("/* SoFin */ FIN.RECDESP <> 0");

		// When settled provisions are not considered, provisional entries are dropped: all of them
		// with an approval level, otherwise only those already settled.
		if (!considerarProvisaoBaixada()) {
			if (temNivelAprovacao())
				// Com nível de aprovação o lançamento de baixa não entra na Meta.
				query.where().and("/* SoFin */ FIN.PROVISAO = 'N'");
			else
				query.where().and(exp("/* SoFin */ FIN.PROVISAO = 'N'").or("FIN.DHBAIXA IS NULL"));
		}

		query.from("TGFNAT");
		query.where().and("TGFNAT.CODNAT = FIN.CODNAT");

		query.from("TSICUS");
		query.where().and("TSICUS.CODCENCUS = FIN.CODCENCUS");

		query.from("TGMTME TME");
		query.where().and("TME.COMPROMISSO = 'N'");
		query.where().and("TME.CODMETA = ?");
		query.addParametro(configuracaoMetaVO.asBigDecimal("CODMETA"));
		// Settlement-date goals match the settlement operation type; other goals match the entry's
		// operation type.
		if ("B".equals(tipoData)) {
			query.where().and("FIN.CODTIPOPERBAIXA = TME.CODTIPOPER");
		} else {
			query.where().and("FIN.CODTIPOPER = TME.CODTIPOPER");
		}
		appendParceiro(query, configuracaoMetaVO);

		AtualizacaoRealizadoUtil.appendPersonalFilter(query, "FIN", configuracaoMetaVO, this.filtro);

		// Entries with financial rates, entries of notes with rates, and (with criteria) entries
		// covered by criteria are left out here and added back by the weighted variants below.
		if (podeTerRateio(configuracaoMetaVO)) {
			query.where().and(notExists(rateioFinanceiro()));
			// Caso não haja rateio o lançamento da nota deve entrar no Realizado.
			query.where().and(exp("FIN.NUNOTA IS NULL").or(notExists(rateioFinanceiroNotas())));
			if (temCriterioRateio()) // O rateio deve entrar no Realizado de acordo com os critérios.
				query.where().and(notExists(criterioRateioFinanceiro()));
		}

		// Grouping by the period expression is added even for single-period goals, whose DATA is
		// the bound dataInicial.
		query.groupBy(buildPeriodo(configuracaoMetaVO));
		query.groupBy(receitaDespesaFinanceiro());
		appendCamposGroupBy(query);

		gerar(query);
		// Same parameter list as the base query: prepararReq changes only text, so the
		// placeholders and their order must stay the same.
		gerar(prepararReq(query), query.getParametros());

		// Built from the base query's text, not from the note-based copy.
		StringBuffer queryFinanceiro = new StringBuffer();
		queryFinanceiro.append(query.toString());
		if (podeTerRateio(configuracaoMetaVO)) {

			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO / 100.00 * ", queryFinanceiro);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queryFinanceiro);
			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queryFinanceiro);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queryFinanceiro);
			// First run: rate lines created by automatic criteria, joined through TGFCRI.
			if (AtualizacaoRealizadoUtil.temCriterioRateio()) {
				StringUtils.replaceString("FROM TGFFIN FIN", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI",
						queryFinanceiro);

				String existsCriterio = "AND (NOT(EXISTS(SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)))";
				String whereAutomatico = "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'";
				StringUtils.replaceString(existsCriterio, whereAutomatico, queryFinanceiro);

				gerar(queryFinanceiro.toString(), query.getParametros());

				// correção para inclusão dos rateios de criterio manuais.
				StringUtils.replaceString(", TGFCRI CRI", "", queryFinanceiro);
				StringUtils.replaceString(whereAutomatico, "", queryFinanceiro);
			} else {
				// Without criteria only TGFRAT is added to FROM.
				StringUtils.replaceString("FROM TGFFIN FIN", "FROM TGFFIN FIN, TGFRAT RAT ", queryFinanceiro);
			}
			// Second run: entries of notes, weighted by the note's entry-origin rate lines.
			StringUtils.replaceString(
					"AND (FIN.NUNOTA IS NULL OR (NOT(EXISTS(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))))",
					"AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queryFinanceiro);

			gerar(queryFinanceiro.toString(), query.getParametros());

			// Third run: drops the note-rate join and weights entries by their own
			// financial-origin ('F') rate lines.
			StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", "", queryFinanceiro);
			StringUtils.replaceString(
					"AND (NOT(EXISTS(SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)))",
					"AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queryFinanceiro);

			gerar(queryFinanceiro.toString(), query.getParametros());
		}
	}

	/**
	 * Turns the rendered financial query into one over notes: TGFFIN becomes TGFCAB under the same
	 * alias FIN, values become VLRNOTA, every date becomes DTNEG, and filters tied to financial
	 * entries are removed.
	 */
	private String prepararReq(StringBuffer queryBuf) {
		// se meta considera data de negociação ou liberação, não pode haver restrição
		// de evento financeiro
		StringUtils.replaceString("AND (/* SoFin */ FIN.PROVISAO = 'N')", "", queryBuf);
		// Removals run before the column renames below, because the removed literals contain
		// FIN.DHBAIXA and FIN.NUFIN, which would no longer match after renaming.
		StringUtils.replaceString("AND (/* SoFin */ FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", "", queryBuf);
		StringUtils.replaceString(
				"AND ((/* SoFin */ FIN.NURENEG IS NULL OR FIN.NURENEG = 0) OR (EXISTS(SELECT 1 FROM TGFREN REN WHERE REN.NUFIN = FIN.NUFIN AND REN.NURENEGORIG = 0)))",
				"", queryBuf);
		// desconsidera o recdesp do financeiro
		StringUtils.replaceString("AND (/* SoFin */ FIN.RECDESP <> 0)", "", queryBuf);
		// Both spellings are removed, with and without parentheses, since the rendered clause may
		// take either form.
		StringUtils.replaceString("AND /* SoFin */ FIN.RECDESP <> 0", "", queryBuf);
		StringUtils.replaceString(
				"AND (FIN.NUNOTA IS NULL OR (NOT(EXISTS(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))))",
				"", queryBuf);
		// substitui o financeiro pela nota
		StringUtils.replaceString("TGFFIN", "TGFCAB", queryBuf);
		// Both value columns map to VLRNOTA, so a settlement-date goal also sums the note value.
		StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA", queryBuf);
		StringUtils.replaceString("FIN.VLRBAIXA", "VLRNOTA", queryBuf);
		// Applied after the table rename; it also rewrites FIN.NUFIN inside rate and renegotiation
		// subqueries that were not removed above.
		StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queryBuf);
		// ignora tipo de operação de baixa do financeiro
		StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queryBuf);
		StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queryBuf);
		StringUtils.replaceString("FIN.DHBAIXA", "FIN.DTNEG", queryBuf);
		// Settlement and normal operation types both map to the note's operation type.
		StringUtils.replaceString("FIN.CODTIPOPERBAIXA", "FIN.CODTIPOPER", queryBuf);

		// Notes have no RECDESP, so the receipt/expense comes from TME.RECDESP when it is 1 or -1,
		// else from TIPMOV: 'L' gives 1, 'Q' gives -1, anything else 0, and gerar skips rows with
		// 0.
		StringUtils.replaceString(
				"SELECT CASE WHEN FIN.RECDESP = 0 THEN SIGN(FIN.NURENEG) ELSE FIN.RECDESP END AS RECDESP",
				"SELECT CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END AS RECDESP",
				queryBuf);
		// Second form for the same formula where it is rendered without the SELECT prefix, as in
		// GROUP BY.
		StringUtils.replaceString("CASE WHEN FIN.RECDESP = 0 THEN SIGN(FIN.NURENEG) ELSE FIN.RECDESP END",
				"CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END",
				queryBuf);
		// Rate subqueries for financial origin now look for rate lines of note origin instead.
		StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queryBuf);

		// Filling the markers adds the note-only conditions: the operation-type version must have
		// ATUALFIN 0, and the note must be released.
		StringUtils.replaceString("/* req1 */", "AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)", queryBuf);
		StringUtils.replaceString("/* req2 */", "AND FIN.STATUSNOTA = 'L'", queryBuf);
		return queryBuf.toString();
	}

	/**
	 * Copies the Query's text into a buffer so the rewrite leaves the Query itself unchanged.
	 */
	private String prepararReq(Query query) {
		StringBuffer queryBuf = new StringBuffer();
		queryBuf.append(query.toString());
		return prepararReq(queryBuf);
	}

	/**
	 * Same region joins as appendInfoRegiao, but the partner is joined from the financial entry
	 * first.
	 */
	private void appendParceiro(Query query, DynamicVO configuracaoMetaVO) throws Exception {
		query.from("TGFPAR PAR");
		query.where().and("FIN.CODPARC = PAR.CODPARC");
		if (AtualizacaoRealizadoUtil.ConfiguradorCampos.isRegiaoCampoSubstituto(configuracaoMetaVO)) {
			query.from("TSIREG");
			query.where().and("TSIREG.CODREG = PAR.CODREG");
		} else if (configuracaoMetaVO.asInt("REGIAO") > 0 || configuracaoMetaVO.asInt("CIDADE") > 0
				|| configuracaoMetaVO.asInt("UF") > 0 || configuracaoMetaVO.asInt("PAIS") > 0) {
			if (configuracaoMetaVO.asInt("UF") > 0 || configuracaoMetaVO.asInt("PAIS") > 0) {
				query.from("TSICID CID");
				query.where().and("PAR.CODCID = CID.CODCID");
			}
			if (configuracaoMetaVO.asInt("PAIS") > 0) {
				query.from("TSIUFS UFS");
				query.where().and("CID.UF = UFS.CODUF");
			}
		}
	}

	/**
	 * Runs one SQL text with its ordered parameters and folds every result row into MetaAtual; on
	 * SQLException the text, prefixed with the goal code, is written to a local file before the
	 * exception is rethrown.
	 */
	private void gerar(String query, List<?> parametros) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.addParameter(parametros);

			ResultSet rset = sql.executeQuery();
			// Checked once per result set, by column name or label, since only some configurations
			// select an executor or executor manager.
			boolean temExecutante = buscaColuna(rset, "CODEXEC");
			boolean temGerenteExecutante = buscaColuna(rset, "GEREXEC");
			while (rset.next()) {
				int receitaDespesa = rset.getInt("RECDESP");
				// Rows with RECDESP 0 are neither booked nor counted.
				if (receitaDespesa == 0)
					continue;
				// Books the row under its own key columns first.
				incluiMetaAtual(rset);
				if (temExecutante) {
					// With an executor column the row is booked a second time, with CODVEND
					// replaced by the executor (and CODGER by its manager when present), so both
					// seller and executor get credit.
					incluiMetaAtual(rset, temExecutante, temGerenteExecutante);
				}

				// Counted once per row even when it is booked twice.
				contador++;
			}
		} catch (SQLException e) {
			query = "/* CODMETA = " + configuracaoMetaVO.asInt("CODMETA") + " */\n" + query;
			FileAndStreamUtils.writeStringToFile(query, "C:\\atualRealizadoLog.sql");
			throw e;
		} finally {
			// Runs on success and on failure, so the JDBC session opened above is always handed
			// back.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void incluiMetaAtual(ResultSet rset) throws Exception {
		incluiMetaAtual(rset, false, false);
	}

	/**
	 * Adds one result row to the MetaAtual row with the same goal, date and key fields, creating
	 * it with zeroed values when none exists, then writes it back.
	 */
	private void incluiMetaAtual(ResultSet rset, boolean temExecutante, boolean temGerenteExecutante) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity metaAtualEntity = buscaMetaAtual(rset, temExecutante, temGerenteExecutante);
		if (metaAtualEntity == null) {
			DynamicVO metaAtualVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MetaAtual");
			// The new row takes its key from the result row; for the executor pass CODVEND and
			// CODGER are then overwritten.
			setMetaAtualPK(metaAtualVO, rset);
			if (temExecutante) {
				metaAtualVO.setProperty("CODVEND", rset.getBigDecimal("CODEXEC"));
				if (temGerenteExecutante)
					metaAtualVO.setProperty("CODGER", rset.getBigDecimal("GEREXEC"));
			}
			zeraValoresMetaAtual(metaAtualVO);
			metaAtualEntity = dwfFacade.createEntity("MetaAtual", (EntityVO) metaAtualVO);
		}
		DynamicVO metaAtualVO = (DynamicVO) metaAtualEntity.getValueObject();

		int receitaDespesa = rset.getInt("RECDESP");
		// Revenue adds both QTD and VALOR: QTDREAL 10 and a row with QTD 3 gives 13.
		if (receitaDespesa == RECEITA) {
			BigDecimal qtdReal = metaAtualVO.asBigDecimalOrZero("QTDREAL");
			qtdReal = qtdReal.add(rset.getBigDecimal("QTD"));
			metaAtualVO.setProperty("QTDREAL", BigDecimalUtil.getRounded(qtdReal, 4));

			BigDecimal receitaReal = metaAtualVO.asBigDecimalOrZero("REALREC");
			receitaReal = receitaReal.add(rset.getBigDecimal("VALOR"));
			metaAtualVO.setProperty("REALREC", BigDecimalUtil.getRounded(receitaReal, 2));
		} else {
			BigDecimal qtdReal = metaAtualVO.asBigDecimalOrZero("QTDREAL");
			// Expense adds VALOR to REALDESP; its QTD is added for single-period goals and
			// subtracted otherwise: QTDREAL 10 and QTD 3 gives 13 or 7.
			if (ehPeriodoUnico(configuracaoMetaVO)) {
				qtdReal = qtdReal.add(rset.getBigDecimal("QTD"));
			} else {
				qtdReal = qtdReal.subtract(rset.getBigDecimal("QTD"));
			}
			metaAtualVO.setProperty("QTDREAL", BigDecimalUtil.getRounded(qtdReal, 4));

			BigDecimal despesaReal = metaAtualVO.asBigDecimalOrZero("REALDESP");
			despesaReal = despesaReal.add(rset.getBigDecimal("VALOR"));
			metaAtualVO.setProperty("REALDESP", BigDecimalUtil.getRounded(despesaReal, 2));
		}

		// Without this write-back the changed values stay only in the value object.
		metaAtualEntity.setValueObject((EntityVO) metaAtualVO);
	}

	/**
	 * Looks up an existing MetaAtual by goal code, reference date and each configured key column;
	 * when a product group finds nothing, retries with its ancestor groups.
	 */
	private PersistentLocalEntity buscaMetaAtual(ResultSet rset, boolean temExecutante, boolean temGerenteExecutante)
			throws Exception, SQLException {

		Map<Integer, String> camposNaoQualificados = configuracoes.getCamposNaoQualificados();
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		where.append("CODMETA = ?");
		params.add(configuracaoMetaVO.asBigDecimal("CODMETA"));

		where.append(" AND DTREF = ?");
		// DTREF comes from the row's DATA column, so rows of different periods go to different
		// MetaAtual rows.
		params.add(rset.getTimestamp("DATA"));

		// Campos como CODREG, UF ou PAIS serão sempre incluídos para não perder o
		// informação
		int posicaoCodGrupo = -1;
		// The where text and params grow in step, so each "?" gets the value at the same position.
		for (String nomeCampo : camposNaoQualificados.values()) {
			where.append(" AND ").append(converteLocal(nomeCampo)).append(" = ?");
			// In the executor pass the seller and manager values come from the executor columns
			// instead.
			if ("CODVEND".equals(nomeCampo) && temExecutante) {
				params.add(rset.getBigDecimal("CODEXEC"));
			} else if ("CODGER".equals(nomeCampo) && temGerenteExecutante) {
				params.add(rset.getBigDecimal("GEREXEC"));
			} else {
				params.add(JdbcUtils.getTypedFieldFromResultSet(nomeCampo, rset));
				if ("CODGRUPOPROD".equals(nomeCampo)) { // Não procura apenas pelo grupo de produto informado. É
														// necessário testar se aquele grupo está incluso num
														// grupo acima.
					posicaoCodGrupo = params.lastIndexOf(rset.getBigDecimal(nomeCampo));
				}
			}
		}

		// When several rows match, only the first returned is used.
		FinderWrapper finderMeta = new FinderWrapper("MetaAtual", where.toString(), params.toArray());
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> metaAtualEntities = dwfFacade.findByDynamicFinder(finderMeta);

		// verifica se o grupo de produto da meta é grupo do produto ou alguma outro
		// grupo acima.
		if (metaAtualEntities.isEmpty() && posicaoCodGrupo > 0) {
			BigDecimal codigoGrupo = rset.getBigDecimal("CODGRUPOPROD");
			DynamicVO grupoProdutoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", codigoGrupo);
			// Walks up one level per pass: a GRAU 3 group tries its parent, then that parent's
			// parent, and stops once it reaches a GRAU 1 group or finds a match.
			while (metaAtualEntities.isEmpty() && grupoProdutoVO.asInt("GRAU") > 1) {
				BigDecimal codigoProdutoPai = grupoProdutoVO.asBigDecimal("CODGRUPAI");
				// posicaoCodGrupo is never 0, since CODMETA always holds index 0 and DTREF index
				// 1.
				params.set(posicaoCodGrupo, codigoProdutoPai);
				finderMeta.setFinderArguments(params.toArray());
				metaAtualEntities = dwfFacade.findByDynamicFinder(finderMeta);
				grupoProdutoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", codigoProdutoPai);
			}
		}

		if (!metaAtualEntities.isEmpty())
			return metaAtualEntities.iterator().next();
		return null;
	}

	/**
	 * Maps result-set column names to MetaAtual column names; values are still read from the
	 * result set under the original name.
	 */
	private String converteLocal(String nomeCampo) {
		if ("CODLOCALORIG".equals(nomeCampo)) {
			nomeCampo = "CODLOCAL";
		} else if ("UF".equals(nomeCampo)) {
			nomeCampo = "CODUF";
		}
		return nomeCampo;
	}

	/**
	 * Column names are compared case-sensitively, so the alias must be rendered as CODEXEC or
	 * GEREXEC exactly.
	 */
	private boolean buscaColuna(ResultSet rset, String nomeCampo) throws SQLException {
		ResultSetMetaData metadata = rset.getMetaData();
		int numeroColunas = metadata.getColumnCount();
		for (int i = 1; i <= numeroColunas; i++) {
			if (nomeCampo.equals(metadata.getColumnName(i)))
				return true;
			if (nomeCampo.equals(metadata.getColumnLabel(i)))
				return true;
		}

		return false;
	}

	/**
	 * Forecast and realized values start at zero so later additions have a base; QTDREAL is not
	 * set here.
	 */
	private void zeraValoresMetaAtual(DynamicVO metaAtualVO) {
		metaAtualVO.setProperty("QTDPREV", BigDecimal.ZERO);
		metaAtualVO.setProperty("PREVREC", BigDecimal.ZERO);
		metaAtualVO.setProperty("PREVDESP", BigDecimal.ZERO);
		metaAtualVO.setProperty("REALREC", BigDecimal.ZERO);
		metaAtualVO.setProperty("REALDESP", BigDecimal.ZERO);
	}

	/**
	 * Sets the key that buscaMetaAtual searches on, so both must use the same columns and
	 * converteLocal mapping.
	 */
	private void setMetaAtualPK(DynamicVO metaAtualVO, ResultSet rset) throws Exception {
		metaAtualVO.setProperty("CODMETA", configuracaoMetaVO.asBigDecimal("CODMETA"));
		metaAtualVO.setProperty("DTREF", rset.getTimestamp("DATA"));

		Map<Integer, String> camposNaoQualificados = configuracoes.getCamposNaoQualificados();
		for (String nomeCampo : camposNaoQualificados.values()) {
			metaAtualVO.setProperty(converteLocal(nomeCampo),
					JdbcUtils.getTypedFieldFromResultSet(nomeCampo, rset));
		}
	}

	/**
	 * The parameter list is taken from the same Query whose text is run, keeping placeholders and
	 * values aligned.
	 */
	private void gerar(Query query) throws Exception {
		gerar(query.toString(), query.getParametros());
	}
	
	/**
	 * Zeroes the realized quantity, revenue and expense of MetaAtual rows in the code and date
	 * range that have a goal configuration, narrowed by the personal filter when one is set, and
	 * returns how many rows were zeroed.
	 */
	public int limparMetas() throws Exception
	{
		StringBuffer where = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		where.append("EXISTS (SELECT 1 FROM TGMCFG WHERE TGMCFG.CODMETA = this.CODMETA)");
		where.append(" AND (this.CODMETA >= ? AND this.CODMETA <= ?)");
		params.add(codigoMetaInicial);
		params.add(codigoMetaFinal);
		where.append(" AND this.DTREF BETWEEN ? AND ? ");
		params.add(dataInicial);
		params.add(dataFinal);
		if (filtro != null)
		{
			where.append(" AND (" + filtro.expression + ")");
			for (Object p : filtro.params) {
				params.add(p);					
			}
		}

		// The filter expression may refer to the entity as MetaAtual; the finder's where clause
		// refers to it as this.
		StringUtils.replaceString("MetaAtual", "this", where, true);

		FinderWrapper finder = new FinderWrapper("MetaAtual", where.toString(), params.toArray());
		finder.setMaxResults(-1);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> metas = dwfFacade.findByDynamicFinder(finder);

		int linhasLimpas = 0;
		// Forecast values are left as they are; only the three realized values are reset.
		for (PersistentLocalEntity metaEntity : metas) {
			DynamicVO metaVO = (DynamicVO) metaEntity.getValueObject();

			metaVO.setProperty("QTDREAL", BigDecimal.ZERO);
			metaVO.setProperty("REALREC", BigDecimal.ZERO);
			metaVO.setProperty("REALDESP", BigDecimal.ZERO);

			metaEntity.setValueObject((EntityVO) metaVO);
			linhasLimpas++;
		}
		return linhasLimpas;
	}

	public Timestamp getDataInicial() {
		return this.dataInicial;
	}

	/**
	 * Used as the lower bound of every date filter, as DTREF of single-period goals and, with
	 * period validation on, must equal the start of each goal's current period.
	 */
	public void setDataInicial(Timestamp dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Timestamp getDataFinal() {
		return this.dataFinal;
	}

	/**
	 * Upper bound, inclusive, of every date filter and of the clearing step.
	 */
	public void setDataFinal(Timestamp dataFinal) {
		this.dataFinal = dataFinal;
	}

	public PersonalFilter getFiltro() {
		return this.filtro;
	}

	/**
	 * May be null; when set, its expression and parameters narrow both the update queries and
	 * limparMetas.
	 */
	public void setFiltro(PersonalFilter filtro) {
		this.filtro = filtro;
	}

	public BigDecimal getCodigoMetaInicial() {
		return this.codigoMetaInicial;
	}

	/**
	 * Lower bound, inclusive, of the goal codes processed and cleared.
	 */
	public void setCodigoMetaInicial(BigDecimal codigoMetaInicial) {
		this.codigoMetaInicial = codigoMetaInicial;
	}

	public BigDecimal getCodigoMetaFinal() {
		return this.codigoMetaFinal;
	}

	public void setCodigoMetaFinal(BigDecimal codigoMetaFinal) {
		this.codigoMetaFinal = codigoMetaFinal;
	}

	/**
	 * When true, atualizaRealizadoMetas checks every goal's period start against dataInicial
	 * before updating it.
	 */
	public void setValidaPeriodo(boolean validaPeriodo) {
		this.validaPeriodo = validaPeriodo;
	}

	/**
	 * When true, atualizaRealizadoMetas zeroes the realized values of the range before recomputing
	 * them.
	 */
	public void setLimparAutomaticamente(boolean limparAutomaticamente) {
		this.limparAutomaticamente = limparAutomaticamente;
	}

	/**
	 * The earliest start of the period, of the active goals in the code range, that holds the
	 * date; the date itself when no goal is found.
	 */
	public Timestamp buscarPeriodoInicialMeta(Timestamp data) throws Exception {
		FinderWrapper finder = new FinderWrapper("ConfiguracaoMeta", "this.ATIVO = 'S' AND this.CODMETA >= ? AND this.CODMETA <= ?",
				new Object[] { this.codigoMetaInicial, this.codigoMetaFinal });
		// Starting from the date itself means a period start after the date can never be returned.
		Timestamp inicio = data;
		for (Object meta : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder)) {
			// As in validarPeriodo, PERIODO is taken as an index into TipoPeriodo.values().
			Timestamp inicioMeta = getInicioPeriodo(data, TipoPeriodo.values()[((DynamicVO) meta).asInt("PERIODO")]);
			if (inicioMeta.before(inicio))
				inicio = inicioMeta;
		}
		return inicio;
	}

}
