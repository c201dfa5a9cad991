/*
 * Computes how much of each CIP tariff product production orders consume, either for one order and
 * finished product scaled by a base quantity, or per cost filter over a period and company. Both
 * paths load an order's executed activities with their finished products, production reports
 * (apontamentos) and execution intervals through reusable NativeSql queries. They then attach the
 * tariffs defined at activity and process level. Fixed tariffs are summed as index times a
 * quantity, and variable tariffs as index times the minutes of executions that overlap a time
 * window. The queries are created lazily on the first calcular call and kept in fields, so a
 * caller should get an instance from newInstance, run calcular, and finally hand the instance to
 * releaseResources. Each calcular opens its own JDBC session and closes it in a finally block.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Instances are stateful: the query fields and the two flags live as long as the helper, so one
 * instance should not be shared by concurrent calls.
 */
public class CalculadorTarifasCIPHelper {

	/**
	 * Obtained in newInstance; it supplies the JDBC wrapper for every session and all entity and
	 * finder lookups.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * The 64-digit HALF_UP context is used for the products and quotients in the single-order
	 * calcular, whose results are then converted through doubleValue, so the stored precision is
	 * that of a double.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * The six query fields stay null until inicializaQueries builds them with the JdbcWrapper
	 * passed on that first call, and they are released only by releaseResources.
	 */
	private NativeSql queBuscaInstanciaAtividades = null;
	private NativeSql queEstoqueRepositorio = null;
	private NativeSql queProdQtdNegociados = null;
	private NativeSql queQtdTarifaProcessoProdutivo = null;
	private NativeSql queOrdensExecucao = null;
	private NativeSql queBuscaNotas = null;

	/**
	 * Read once in newInstance from a session property; when true, each apontamento's whole open
	 * balance is counted instead of being capped by the remaining base quantity.
	 */
	private boolean baixarSaldoTotal;
	/**
	 * Read once from a core parameter; it switches on the System.out trace lines written by the
	 * filter-based calcular.
	 */
	private boolean paramImprimirLogCalculoApropriacao;
	// Descricoes usadas nas impressoes de log
	private Map<String, String> tipoExec = new HashMap<String, String>() {
		{
			put(TipoExecucao.PARADA, "Parada");
			put(TipoExecucao.NORMAL, "Normal");
			put(TipoExecucao.TODOS, "Todos");
		}
	};
	/**
	 * Maps TIPOINDICE codes to labels for the trace output; a code not in the map prints as null.
	 */
	private Map<String, String> tipoIndice = new HashMap<String, String>() {
		{
			put(TipoIndice.FIXO, "Fixo");
			put(TipoIndice.VARIAVEL, "Variavel");
		}
	};

	/**
	 * Private so that instances come only from newInstance, which fills the facade and both flags.
	 */
	private CalculadorTarifasCIPHelper() {
	}

	/**
	 * The property defaults to false when absent; the parameter value is taken as given, and both
	 * stay fixed for this instance's lifetime.
	 */
	public static CalculadorTarifasCIPHelper newInstance() throws Exception {
		CalculadorTarifasCIPHelper helper = new CalculadorTarifasCIPHelper();
		helper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		helper.baixarSaldoTotal = JapeSession.getPropertyAsBoolean("br.com.meldaria.apontamento.producao.ultimo.apontamento",
				false);

		helper.paramImprimirLogCalculoApropriacao = MGECoreParameter
				.getParameterAsBoolean("mge.com.producao.apropriacao.tarifascip.log");

		return helper;
	}

	/**
	 * A null helper is ignored; otherwise every query field is handed to
	 * NativeSql.releaseResources, including fields that were never initialized.
	 */
	public static void releaseResources(CalculadorTarifasCIPHelper helper) {
		if (helper != null) {
			NativeSql.releaseResources(helper.queBuscaInstanciaAtividades);
			NativeSql.releaseResources(helper.queEstoqueRepositorio);
			NativeSql.releaseResources(helper.queProdQtdNegociados);
			NativeSql.releaseResources(helper.queQtdTarifaProcessoProdutivo);
			NativeSql.releaseResources(helper.queOrdensExecucao);
			NativeSql.releaseResources(helper.queBuscaNotas);
		}
	}

	/**
	 * Each query is built only if its field is still null, so repeated calls cost nothing after
	 * the first. Statements are marked for reuse, because the same query runs many times with
	 * different named parameters. Any failure is wrapped in an IllegalStateException registered
	 * under COM_E00035; queries built before the failure stay assigned.
	 */
	private void inicializaQueries(JdbcWrapper jdbc) {
		try {
			if (queBuscaInstanciaAtividades == null) {
				queBuscaInstanciaAtividades = new NativeSql(jdbc);
				queBuscaInstanciaAtividades.loadSql(this.getClass(),
						"CalculadorTarifasCIPHelper_queBuscaInstanciaAtividades.sql");
				queBuscaInstanciaAtividades
						.setIdStatementFromCache("CalculadorTarifasCIPHelper_queBuscaInstanciaAtividades");
				queBuscaInstanciaAtividades.setReuseStatements(true);
			}

			if (queEstoqueRepositorio == null) {
				queEstoqueRepositorio = new NativeSql(jdbc);
				queEstoqueRepositorio.loadSql(this.getClass(), "CalculadorTarifasCIPHelper_queEstoqueRepositorio.sql");
				queEstoqueRepositorio.setIdStatementFromCache("CalculadorTarifasCIPHelper_queEstoqueRepositorio");
				queEstoqueRepositorio.setReuseStatements(true);
			}

			if (queProdQtdNegociados == null) {
				queProdQtdNegociados = new NativeSql(jdbc);
				queProdQtdNegociados.loadSql(this.getClass(), "CalculadorTarifasCIPHelper_queProdQtdNegociados.sql");
				queProdQtdNegociados.setIdStatementFromCache("CalculadorTarifasCIPHelper_queProdQtdNegociados");
				queProdQtdNegociados.setReuseStatements(true);
			}

			if (queQtdTarifaProcessoProdutivo == null) {
				queQtdTarifaProcessoProdutivo = new NativeSql(jdbc);
				queQtdTarifaProcessoProdutivo.loadSql(this.getClass(),
						"CalculadorTarifasCIPHelper_queQtdTarifaProcessoProdutivo.sql");
				queQtdTarifaProcessoProdutivo
						.setIdStatementFromCache("CalculadorTarifasCIPHelper_queQtdTarifaProcessoProdutivo");
				queQtdTarifaProcessoProdutivo.setReuseStatements(true);
			}

			if (queOrdensExecucao == null) {
				queOrdensExecucao = new NativeSql(jdbc);
				queOrdensExecucao.loadSql(this.getClass(), "CalculadorTarifasCIPHelper_queOrdensExecucao.sql");
				queOrdensExecucao.setIdStatementFromCache("CalculadorTarifasCIPHelper_queOrdensExecucao");
				queOrdensExecucao.setReuseStatements(true);
			}

			if (queBuscaNotas == null) {
				queBuscaNotas = new NativeSql(jdbc);
				queBuscaNotas.loadSql(this.getClass(), "CalculadorTarifasCIPHelper_queBuscaNotas.sql");
				queBuscaNotas.setIdStatementFromCache("CalculadorTarifasCIPHelper_queBuscaNotas");
				queBuscaNotas.setReuseStatements(true);
			}
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00035", new IllegalStateException(e));

		}
	}

	/**
	 * Returns the tariffs, with accumulated qtd, needed to produce qtdBase of the finished product
	 * codProdPA/controlePA in order idiProc. The order row gives the process id. If the process
	 * has no tariff at all for this PA, an empty list is returned. Otherwise the activities are
	 * loaded with synthetic apontamentos, process tariffs are merged in, and fixed and variable
	 * tariffs are summed into one entry per tariff code.
	 */
	public List<Tarifa> calcular(BigDecimal idiProc, BigDecimal codProdPA, String controlePA, BigDecimal qtdBase,
			List<BigDecimal> listaCodigoMP) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			// The session opened here is closed in the finally block even when a query or lookup
			// throws.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Must run before possuiTarifa or getAtividadesExecutadas, which use the query fields
			// directly.
			inicializaQueries(jdbc);
			DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiProc);
			BigDecimal idProc = ordemVO.asBigDecimal("IDPROC");

			// A null tariff code is passed to the query as 0, so this checks for any tariff of the
			// process or its activities for this PA.
			if (!possuiTarifa(jdbc, idProc, codProdPA, controlePA, null)) {
				return Collections.emptyList();
			}

			// Executions still open get the current time as their end, and simularApontamento true
			// gives finished activities with no apontamento a synthetic one, so time up to now is
			// counted.
			List<InstanciaAtividade> atividades = getAtividadesExecutadas(
					idProc, idiProc, codProdPA, controlePA, TimeUtils.getNow(), true);

			// Sorting uses InstanciaAtividade.compareTo, i.e. ascending idiAtv, which requires
			// every idiAtv to be non-null.
			Collections.sort(atividades);

			// This call also adds variable process tariffs into each finished product's tarifas
			// map, so it must come before the loop below reads those maps. The returned map holds
			// the fixed process tariffs that are added once at the end.
			Map<BigDecimal, Tarifa> tarifasFixoProcesso = aplicarTarifasProcesso(atividades, idProc, codProdPA, controlePA, listaCodigoMP);

			Map<BigDecimal, Tarifa> tarifasResultMap = new HashMap<BigDecimal, Tarifa>();

			for (InstanciaAtividade atividade : atividades) {
				for (ProdutoAcabado produtoAcabado : atividade.produtosAcabados) {
					for (Tarifa tarifaAtividade : produtoAcabado.tarifas.values()) {

						// A fixed tariff adds indice × qtdBase once for each activity and finished
						// product that carries it; for example indice 0.5 and qtdBase 10 add 5.
						if (TipoIndice.FIXO.equals(tarifaAtividade.tipoIndice)) {
							BigDecimal qtd = BigDecimal.valueOf(tarifaAtividade.indice.multiply(qtdBase, mathCtx).doubleValue());
							atualizarQuantidadeTarifa(tarifasResultMap, tarifaAtividade, qtd);
						} else {

							// pegamos o valor a baixar por parametro.
							BigDecimal qtdBaixaRestante = qtdBase;

							// Apontamentos are visited in (nuApo, seqApa) order. Each one's time
							// window runs from the previous apontamento's dhApo, or from the
							// activity start for the first, up to its own dhApo.
							for (Apontamento apontamento : produtoAcabado.apontamentos) {

								Timestamp dataHoraIni = null;
								Timestamp dataHoraFim = apontamento.dhApo;

								Apontamento apontamentoAnterior = produtoAcabado.apontamentos.lower(apontamento);

								if (apontamentoAnterior != null) {
									dataHoraIni = apontamentoAnterior.dhApo;
								} else {
									dataHoraIni = atividade.dhInicio;
								}

								// Only the part not yet invoiced (qtdApontada minus qtdFat) can
								// absorb the base quantity; apontamentos with no positive balance
								// are skipped.
								BigDecimal saldoParaBaixa = apontamento.qtdApontada.subtract(apontamento.qtdFat);

								if (saldoParaBaixa.doubleValue() > 0) {

									// The base quantity is spread over apontamentos in order. With
									// qtdBase 10 and balances 8 then 5, the first takes 8 (2 left)
									// and the second takes 2 (0 left), after which the loop
									// breaks.
									BigDecimal qtdFat = saldoParaBaixa.min(qtdBaixaRestante);

									// With the flag set, the whole balance is used and the
									// remaining quantity is never decremented, so the zero check
									// below can only stop the loop when qtdBase itself is zero.
									if (baixarSaldoTotal) {
										qtdFat = saldoParaBaixa;
									} else {
										// decrementa saldo baixado
										qtdBaixaRestante = qtdBaixaRestante.subtract(qtdFat);
									}

									BigDecimal qtdMinutos = atividade.getTempoExecucoesPeriodo(dataHoraIni,
											dataHoraFim, tarifaAtividade.tipoExec);

									if (qtdMinutos != null && qtdMinutos.doubleValue() > 0.0) {
										// Minutes are prorated by the share of the apontamento
										// being consumed. For example, 120 minutes with qtdFat 2
										// of qtdApontada 8 gives 30, and an indice of 0.1 then
										// adds 3.
										BigDecimal qtd = BigDecimal.valueOf(
												qtdMinutos.multiply(qtdFat, mathCtx)
													.divide(apontamento.qtdApontada, mathCtx).doubleValue());

										qtd = qtd.multiply(tarifaAtividade.indice);
										atualizarQuantidadeTarifa(tarifasResultMap, tarifaAtividade, qtd);
									}

									/*
									 * se nao exestir mais quantidade sair do loop.
									 */
									if (qtdBaixaRestante.doubleValue() == 0) {
										break;
									}
								}
							}
						}
					}
				}
			}


			// Fixed process tariffs not overridden at activity level add qtdBase × indice once
			// each, not once per activity.
			for (Tarifa tarifa : tarifasFixoProcesso.values()) { atualizarQuantidadeTarifa(tarifasResultMap, tarifa, qtdBase.multiply(tarifa.indice)); }
			// The list comes from HashMap values, so its order is unspecified.
			List<Tarifa> result = new ArrayList<CalculadorTarifasCIPHelper.Tarifa>(tarifasResultMap.values());

			return result;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds a map from cost filter code to the set of order ids (IDIPROC) linked to it in the
	 * period and company, merged with the orders found through activity executions. A null member
	 * in a set marks rows without an order. For those rows, QTDNEG is also written into the
	 * caller's map keyed by filter, and a later such row for the same filter overwrites the
	 * earlier value.
	 */
	private Map<BigDecimal, Set<BigDecimal>> getOrdensPorFiltro(JdbcWrapper jdbc, List<BigDecimal> codigoFiltros,
			TipoCusto tipoCusto,
			BigDecimal codEmp,
			Timestamp dtIniProd,
			Timestamp dtFimProd,
			HashMap<BigDecimal, BigDecimal> qtdNegociadaNotaPorFiltroSemOrdemMap) throws Exception {

		NativeSql sqlOrdensTarifa = null;

		try {
			sqlOrdensTarifa = new NativeSql(jdbc);
			// Loaded fresh on each call rather than cached, because its SQL text is edited below
			// for the cost type and filter list.
			sqlOrdensTarifa.loadSql(getClass(), "CalculadorTarifasCIPHelper_queOrdensTarifa.sql");

			String strComentario = null;
			String strInFiltro = null;
			String strCampoFiltro = null;

			// The cost type chooses the SQL comment tag, the placeholder to replace and the
			// product column that holds the filter: CODFILTRO, CODFILTROREQ or CODFILTROCTA.
			if (tipoCusto == TipoCusto.FINANCEIRO) {
				strComentario = "FINAN";
				strInFiltro = "$IN_FILTRO";
				strCampoFiltro = "PRO.CODFILTRO";
			} else if (tipoCusto == TipoCusto.REQUISICAO) {
				strComentario = "REQUIS";
				strInFiltro = "$IN_FILTROREQ";
				strCampoFiltro = "PRO.CODFILTROREQ";
			} else if (tipoCusto == TipoCusto.LANCAMENTO_CONTABIL) {
				strComentario = "LANC_CONT";
				strInFiltro = "$IN_FILTROLANC_CONT";
				strCampoFiltro = "PRO.CODFILTROCTA";
			}

			sqlOrdensTarifa.removeSQLComment(strComentario);

			// With filter codes, the placeholder becomes an AND ... IN clause on the chosen
			// column. A null or empty list replaces it with nothing, leaving the query
			// unrestricted by filter.
			if (codigoFiltros != null && !codigoFiltros.isEmpty()) {
				StringUtils.replaceString(strInFiltro,
						" AND " + SQLUtils.buildINClauseByValues(strCampoFiltro, codigoFiltros),
						sqlOrdensTarifa.getSqlBuf(), true);
			} else {
				StringUtils.replaceString(strInFiltro, "", sqlOrdensTarifa.getSqlBuf(), true);
			}

			sqlOrdensTarifa.setNamedParameter("DATINI", dtIniProd);
			sqlOrdensTarifa.setNamedParameter("DATFIM", dtFimProd);
			sqlOrdensTarifa.setNamedParameter("CODEMP", codEmp);

			Map<BigDecimal, Set<BigDecimal>> result = new HashMap<BigDecimal, Set<BigDecimal>>();

			ResultSet rsetOrdensTarifa = sqlOrdensTarifa.executeQuery();

			while (rsetOrdensTarifa.next()) {

				Set<BigDecimal> ordensPorNota = result.get(rsetOrdensTarifa.getBigDecimal("CODFILTRO"));
				if (ordensPorNota == null) {
					ordensPorNota = new HashSet<BigDecimal>();
					result.put(rsetOrdensTarifa.getBigDecimal("CODFILTRO"), ordensPorNota);
				}

				// A row without an order carries the negotiated quantity of notes that have no
				// production order; only the last such value per filter is kept.
				if (rsetOrdensTarifa.getBigDecimal("IDIPROC") == null) {

					qtdNegociadaNotaPorFiltroSemOrdemMap.put(
							rsetOrdensTarifa.getBigDecimal("CODFILTRO"),
							rsetOrdensTarifa.getBigDecimal("QTDNEG"));
				}

				// The id is added even when null, which is how the filter-based calcular later
				// recognises notes without an order.
				ordensPorNota.add(rsetOrdensTarifa.getBigDecimal("IDIPROC"));
			}
			rsetOrdensTarifa.close();

			// Orders whose process has tariffs linked to a filter and that had executions in the
			// period are merged in, so an order can be reached through notes, executions or both.
			Map<BigDecimal, Set<BigDecimal>> ordensPorExecucoesMap = getOrdensPorExecucoes(jdbc, codigoFiltros, tipoCusto,
					codEmp, dtIniProd, dtFimProd);

			for (BigDecimal codigoFiltro : ordensPorExecucoesMap.keySet()) {
				Set<BigDecimal> ordensPorExecucoes = ordensPorExecucoesMap.get(codigoFiltro);

				Set<BigDecimal> ordensPorNota = result.get(codigoFiltro);
				if (ordensPorNota == null) {
					// A filter found only through executions takes that map's set directly.
					result.put(codigoFiltro, ordensPorExecucoes);
				} else {
					ordensPorNota.addAll(ordensPorExecucoes);
				}
			}

			return result;
		} finally {
			// Released in finally; the result set itself is closed only on the normal path above.
			NativeSql.releaseResources(sqlOrdensTarifa);

		}
	}

	/**
	 * Loads the process-level tariffs for this PA and distributes them over the activities. A
	 * variable process tariff is copied into every finished product that does not already define
	 * the same code, so activity definitions win. Fixed process tariffs are returned in a separate
	 * map. That map is order-dependent: a product that has the code removes it and a later product
	 * that lacks it puts it back, so the last product visited decides.
	 */
	private Map<BigDecimal, Tarifa> aplicarTarifasProcesso(List<InstanciaAtividade> atividades, BigDecimal idProc,
			BigDecimal codProdPA, String controlePA, List<BigDecimal> listaCodigoMP) throws Exception {

		// Recuperar tarifas do processo
		Map<BigDecimal, Tarifa> tarifasProcesso = getTarifasProcesso(idProc, codProdPA, controlePA, null);

		Map<BigDecimal, Tarifa> result = new HashMap<BigDecimal, CalculadorTarifasCIPHelper.Tarifa>();

		// Aplicar tarifas do processo nas atividades executadas do processo, para fins
		// de calculo de ordem
		for (InstanciaAtividade atividade : atividades) {
			for (ProdutoAcabado produtoAcabado : atividade.produtosAcabados) {
				for (Tarifa tarifaProcesso : tarifasProcesso.values()) {

					// The same Tarifa instance is shared by every product it is copied into; later
					// sums never modify it, because they create new Tarifa objects.
					if (TipoIndice.VARIAVEL.equals(tarifaProcesso.tipoIndice)
							&& !produtoAcabado.tarifas.containsKey(tarifaProcesso.codigo)) {
						produtoAcabado.tarifas.put(
								tarifaProcesso.codigo,
								tarifaProcesso);
					}

					// A fixed process tariff is left to the returned map only when the current
					// product does not define it itself, so it is not counted twice.
					if (TipoIndice.FIXO.equals(tarifaProcesso.tipoIndice)) {
						if (produtoAcabado.tarifas.containsKey(tarifaProcesso.codigo)) {
							result.remove(tarifaProcesso.codigo);
						} else {
							result.put(tarifaProcesso.codigo, tarifaProcesso);
						}
					}

				}
			}
		}

		return result;
	}

	/**
	 * Collects every fixed tariff from all finished products of all activities, keyed by code;
	 * when several products share a code, the last one visited is kept.
	 */
	private Map<BigDecimal, Tarifa> getTarifasFixoAtividades(List<InstanciaAtividade> atividades) throws Exception {
		Map<BigDecimal, Tarifa> result = new HashMap<BigDecimal, CalculadorTarifasCIPHelper.Tarifa>();

		for (InstanciaAtividade atividade : atividades) {
			for (ProdutoAcabado produtoAcabado : atividade.produtosAcabados) {
				for (Tarifa tarifa : produtoAcabado.tarifas.values()) {
					if (TipoIndice.FIXO.equals(tarifa.tipoIndice)) {
						result.put(tarifa.codigo, tarifa);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns one FiltroTarifa per cost filter found in the period, each holding the tariffs
	 * linked to that filter with quantities summed over its orders. Notes without an order
	 * contribute their negotiated quantity. Variable tariffs add indice × minutes of overlapping
	 * executions. Fixed tariffs, and tariffs that no finished product of an order uses, add the
	 * quantity of the tariff product on the order's notes.
	 */
	public List<FiltroTarifa> calcular(List<BigDecimal> codigoFiltros,
			TipoCusto tipoCusto,
			BigDecimal codEmp,
			Timestamp dtIniProd,
			Timestamp dtFimProd) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			inicializaQueries(jdbc);

			FinderWrapper finderTarifas = null;

			// The finder's condition uses the filter column that matches the cost type; a null
			// cost type leaves the finder null.
			if (tipoCusto == TipoCusto.FINANCEIRO) {
				finderTarifas = new FinderWrapper("TarifasCIP", "this.CODFILTRO = ?");
			} else if (tipoCusto == TipoCusto.REQUISICAO) {
				finderTarifas = new FinderWrapper("TarifasCIP", "this.CODFILTROREQ = ?");
			} else if (tipoCusto == TipoCusto.LANCAMENTO_CONTABIL) {
				finderTarifas = new FinderWrapper("TarifasCIP", "this.CODFILTROCTA = ?");
			}

			List<FiltroTarifa> result = new ArrayList<CalculadorTarifasCIPHelper.FiltroTarifa>();

			// One finder instance is reused, with its argument reset for each order.
			FinderWrapper produtoAcabadoAProduzirFinder = new FinderWrapper("ProdutoAcabadoAProduzir", "this.IDIPROC = ?");

			// Filled by getOrdensPorFiltro with the negotiated quantity of notes without an order,
			// per filter.
			HashMap<BigDecimal, BigDecimal> qtdNegociadaNotaPorFiltroSemOrdemMap = new HashMap<BigDecimal, BigDecimal>();

			Map<BigDecimal, Set<BigDecimal>> ordensPorFiltro = getOrdensPorFiltro(jdbc, codigoFiltros, tipoCusto,
					codEmp, dtIniProd, dtFimProd, qtdNegociadaNotaPorFiltroSemOrdemMap);

			// The key idiProc:codProdPA:controlePA lets each order/product's activities be loaded
			// and merged with process tariffs once, then reused for every tariff and filter.
			Map<String, List<InstanciaAtividade>> atividadesPorOrdemPACache = new HashMap<String, List<InstanciaAtividade>>();
			// Per order, it holds the fixed tariffs from the process and from the activities;
			// putAll accumulates them over all products of the order.
			Map<BigDecimal, Map<BigDecimal, Tarifa>> tarifasFixoPorProcessoCache = new HashMap<BigDecimal, Map<BigDecimal, Tarifa>>();
			// Records filters whose notes-without-order quantity has already been added, so qtdNeg
			// gets it only once per filter.
			Map<BigDecimal, FiltroTarifa> filtroTarifaSemOrdemMap = new HashMap<BigDecimal, CalculadorTarifasCIPHelper.FiltroTarifa>();

			for (BigDecimal codigoFiltro : ordensPorFiltro.keySet()) {

				FiltroTarifa filtroTarifa = new FiltroTarifa();
				filtroTarifa.codigo = codigoFiltro;

				// The description comes from the Formula entity keyed by type letter and filter
				// code, and the same letter is stored in tipo.
				if (tipoCusto == TipoCusto.FINANCEIRO) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[] { "C", codigoFiltro });
					filtroTarifa.descricao = vo.asString("DESCRFORM");
					filtroTarifa.tipo = "C";
				} else if (tipoCusto == TipoCusto.REQUISICAO) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[] { "R", codigoFiltro });
					filtroTarifa.descricao = vo.asString("DESCRFORM");
					filtroTarifa.tipo = "R";
				} else if (tipoCusto == TipoCusto.LANCAMENTO_CONTABIL) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Formula", new Object[] { "L", codigoFiltro });
					filtroTarifa.descricao = vo.asString("DESCRFORM");
					filtroTarifa.tipo = "L";
				}

				// The FiltroTarifa is added to the result before it is filled and is completed
				// through this reference.
				result.add(filtroTarifa);

				// Recuperar tarifas vinculadas ao custo, para lanca-las nas ordens abaixo
				finderTarifas.setFinderArguments(new Object[] { codigoFiltro });
				Collection<DynamicVO> tarifasCIPVO = dwfEntityFacade.findByDynamicFinderAsVO(finderTarifas);

				Set<BigDecimal> ordens = ordensPorFiltro.get(codigoFiltro);

				for (DynamicVO tarifaCIPVO : tarifasCIPVO) {

					// Counts how many of the three filter columns the tariff uses. CODFILTRO and
					// CODFILTROCTA both set gives 2, and any count above 1 throws COM_E00036
					// naming the tariff product.
					int qtdUso = tarifaCIPVO.asBigDecimal("CODFILTRO") != null ? 1 : 0;
					int qtdUsoAposReq;
					if (tarifaCIPVO.asBigDecimal("CODFILTROREQ") != null) {
						qtdUso++;
						qtdUsoAposReq = qtdUso;
					} else {
						qtdUsoAposReq = qtdUso;
					}
					qtdUso = qtdUsoAposReq;

					int qtdUsoAposCta;
					if (tarifaCIPVO.asBigDecimal("CODFILTROCTA") != null) {
						qtdUso++;
						qtdUsoAposCta = qtdUso;
					} else {
						qtdUsoAposCta = qtdUso;
					}
					qtdUso = qtdUsoAposCta;

					if (qtdUso > 1) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00036", new Exception(String.format("Tarifa CIP: %s foi cadastrada com filtro para financeiro e requisi\u00e7\u00f5es e/ou lan\u00e7. cont\u00e1beis simult\u00e2neos. Usar apenas um filtro.", tarifaCIPVO.asBigDecimal("CODPROD"))));
					}

					BigDecimal codigoTarifa = tarifaCIPVO.asBigDecimal("CODPROD");

					Tarifa tarifa = new Tarifa();
					tarifa.codigo = tarifaCIPVO.asBigDecimal("CODPROD");
					tarifa.descricao = tarifaCIPVO.asString("DESCRPROD");

					// Every tariff linked to the filter gets an entry, with qtd zero, even if no
					// order adds anything to it.
					filtroTarifa.tarifas.put(codigoTarifa, tarifa);

					// Para o custo, calcular as quantidades das tarifas nas respectivas ordens (id
					// processos)
					for (BigDecimal idiProc : ordens) {

						// The null member placed by getOrdensPorFiltro stands for notes without an
						// order.
						if (idiProc == null) {

							FiltroTarifa filtro = filtroTarifaSemOrdemMap.get(filtroTarifa.codigo);

							if (filtro == null) {

								// Registering the filter here makes the block add the
								// notes-without-order quantity to qtdNeg only for the first tariff
								// that reaches it.
								filtroTarifaSemOrdemMap.put(filtroTarifa.codigo, filtroTarifa);

								BigDecimal qtdNegociadaPorNotaFiltro = qtdNegociadaNotaPorFiltroSemOrdemMap.get(codigoFiltro);
								filtroTarifa.qtdNeg = filtroTarifa.qtdNeg
										.add(BigDecimalUtil.getValueOrZero(qtdNegociadaPorNotaFiltro));
							}

							// A null order id is passed to the notes query, and the sum is added
							// to the tariff's qtd directly, so it does not also increase qtdNeg.
							BigDecimal qtd = getProdQtdNegociados(jdbc, codEmp, null, tarifa.codigo, dtIniProd, dtFimProd);

							if (paramImprimirLogCalculoApropriacao) {
								System.out.println("[CIP] Tarifa " + tarifa.codigo + ", sumQtdNegItensNotasSemOrdem " + qtd
										+ ", dataIni " + TimeUtils.formataDDMMYYYYHHMMSS(dtIniProd) +
										", dataFim " + TimeUtils.formataDDMMYYYYHHMMSS(dtFimProd)
										+ ", notas [STATUSNOTA = 'L'; TIPMOV = 'F-Producao'].");
							}

							tarifa.qtd = tarifa.qtd.add(BigDecimalUtil.getValueOrZero(qtd));

						} else {

							DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiProc);

							// Orders with status C or C2 are skipped and contribute nothing.
							if ("C".equals(ordemVO.asString("STATUSPROC")) || "C2".equals(ordemVO.asString("STATUSPROC"))) {
								continue;
							}

							BigDecimal idProc = ordemVO.asBigDecimal("IDPROC");

							produtoAcabadoAProduzirFinder.setFinderArguments(new Object[] { idiProc });
							Collection<DynamicVO> produtosAcabadosAProduzir = dwfEntityFacade
									.findByDynamicFinderAsVO(produtoAcabadoAProduzirFinder);
							// Counts this order's finished products that have no definition of the
							// current tariff, for the fallback below.
							int qtdPAsSemTarifa = 0;

							for (DynamicVO produtoAbacadoAProduzir : produtosAcabadosAProduzir) {

								BigDecimal codProdPA = produtoAbacadoAProduzir.asBigDecimal("CODPRODPA");
								String controlePA = produtoAbacadoAProduzir.asString("CONTROLEPA");

								// Unlike the single-order calcular, the check is for this specific
								// tariff code.
								if (!possuiTarifa(jdbc, idProc, codProdPA, controlePA, codigoTarifa)) {
									qtdPAsSemTarifa++;
									continue;
								}

								String chave = String.valueOf(idiProc) + ":" + codProdPA + ":" + controlePA;

								List<InstanciaAtividade> atividades = atividadesPorOrdemPACache.get(chave);

								if (atividades == null) {
									// With no default end, executions without an end keep a null
									// dhFinal and are ignored by getExecucoesPeriodo. No synthetic
									// apontamentos are created here.
									atividades = getAtividadesExecutadas(idProc, idiProc, codProdPA, controlePA, null, false);

									Collections.sort(atividades);
									atividadesPorOrdemPACache.put(chave, atividades);

									// aplicar tarifas do processo na ordem
									Map<BigDecimal, Tarifa> tarifasFixasPorProcesso = tarifasFixoPorProcessoCache.get(idiProc);

									if (tarifasFixasPorProcesso == null) {
										tarifasFixasPorProcesso = new HashMap<BigDecimal, Tarifa>();
										tarifasFixoPorProcessoCache.put(idiProc, tarifasFixasPorProcesso);
									}

									// aplicarTarifasProcesso also injects variable process tariffs
									// into the cached activities, so the search below sees them.
									tarifasFixasPorProcesso
											.putAll(aplicarTarifasProcesso(atividades, idProc, codProdPA, controlePA, null));
									tarifasFixasPorProcesso.putAll(getTarifasFixoAtividades(atividades));

									// Traces every tariff attached to each activity the first time
									// an order/product is loaded.
									if (paramImprimirLogCalculoApropriacao) {
										for (InstanciaAtividade atividade : atividades) {
											for (ProdutoAcabado produtoAcabado : atividade.produtosAcabados) {
												for (Tarifa tarifaAtv : produtoAcabado.tarifas.values()) {
													String msg = "[CIP] Ordem " + idiProc +
															", Atividade " + atividade.descricao +
															", Tarifa [codigo=" + tarifaAtv.codigo +
															", descricao=" + tarifaAtv.descricao +
															", indice=" + tarifaAtv.indice +
															", tipoIndice=" + tipoIndice.get(tarifaAtv.tipoIndice) +
															", tipoExec=" + tipoExec.get(tarifaAtv.tipoExec) + "]";
													System.out.println(msg);
												}
											}
										}
									}
								}

								// Procurar a tarifa na lista de tarifas das atividades.
								for (InstanciaAtividade atividade : atividades) {
									for (ProdutoAcabado produtoAcabado : atividade.produtosAcabados) {
										Tarifa tarifaAtividade = produtoAcabado.tarifas.get(codigoTarifa);

										// Only variable tariffs are computed per activity here;
										// fixed ones are handled further down through the
										// per-order cache.
										if (tarifaAtividade != null && TipoIndice.VARIAVEL.equals(tarifaAtividade.tipoIndice)) {

											// An activity with no execution of the tariff's type
											// overlapping the period is skipped.
											TreeSet<ExecucaoAtividade> execucoesPeriodo = atividade
													.getExecucoesPeriodo(dtIniProd, dtFimProd, tarifaAtividade.tipoExec);

											if (execucoesPeriodo == null || execucoesPeriodo.isEmpty()) {
												continue;
											}

											/*
											 *  Apos encontrar a tarifa, deve-se percorrer os apontamentos/movimentos e ver
											 *  quanto de horas o caba foi produzindo aquele PA
											 *  dataHoraIni: a data inicio do calculo
											 *  dataHoraFim: a data do ultimo apontamento/movimento, limitada ao periodo
											 */

											Timestamp dataHoraIni = dtIniProd;
											// The window starts as the whole period and may be
											// shortened to the last apontamento.
											Timestamp dataHoraFim = dtFimProd;
											TreeSet<Apontamento> apontamentos = produtoAcabado.apontamentos;

											if (apontamentos != null && !apontamentos.isEmpty()) {

												// last() is the apontamento with the highest (nuApo,
												// seqApa), which is not necessarily the latest
												// dhApo.
												Apontamento ultimoApontamento = apontamentos.last();

												// Obter o o maior(ultimo) tempo
												if (ultimoApontamento != null && atividade.dhFinal != null) {

													// Only finished activities move the end to the last
													// apontamento. An end before the period start skips
													// the activity, and an end after the period is
													// clamped; for a period of 1st–31st and a last
													// apontamento on the 10th, the window becomes
													// 1st–10th.
													dataHoraFim = ultimoApontamento.dhApo;

													if (dataHoraFim.compareTo(dtIniProd) < 0) {
														continue;
													}

													if (dataHoraFim.compareTo(dtFimProd) > 0) {
														dataHoraFim = dtFimProd;
													}
												}
											}

											BigDecimal qtdMinutos = atividade.getTempoExecucoesPeriodo(dataHoraIni, dataHoraFim,
													tarifaAtividade.tipoExec);

											if (qtdMinutos != null && qtdMinutos.doubleValue() > 0.0) {
												// FiltroTarifa.atualizarQuantidadeTarifa adds the
												// amount to both the tariff and the filter's qtdNeg.
												filtroTarifa.atualizarQuantidadeTarifa(tarifaAtividade,
														qtdMinutos.multiply(tarifaAtividade.indice));

												if (paramImprimirLogCalculoApropriacao) {
													System.out.println("[CIP] Tarifa Variavel " + codigoTarifa + ", Ordem " + idiProc +
															", Atividade " + atividade.descricao + ", qtdMinutosCalculados " + qtdMinutos + ".");
												}
											}

										}
									}
								}
							}

							// Tarifa deveria ser lancada, mas nenhum produto acabado passou pela tarifa
							// CIP
							if (produtosAcabadosAProduzir.size() > 0
									&& produtosAcabadosAProduzir.size() == qtdPAsSemTarifa) {

								// When the order has products but none of them defines the tariff,
								// the tariff's quantity on the order's notes in the period is used
								// instead.
								BigDecimal qtd = getProdQtdNegociados(jdbc, codEmp, idiProc, tarifa.codigo, dtIniProd,
										dtFimProd);

								if (qtd != null && qtd.doubleValue() > 0.0) {
									filtroTarifa.atualizarQuantidadeTarifa(tarifa, qtd);

									if (paramImprimirLogCalculoApropriacao) {
										System.out.println("[CIP] Tarifa Fixa " + tarifa.codigo + ", Ordem " + idiProc +
												", sumQtdNegItensNota " + qtd + ", Processo sem tarifa, dataIni " + TimeUtils.formataDDMMYYYYHHMMSS(dtIniProd) +
												", dataFim " + TimeUtils.formataDDMMYYYYHHMMSS(dtFimProd)
												+ ", notas [STATUSNOTA = 'L'; TIPMOV = 'F-Producao'].");
									}
								}
							}

							// A fixed tariff found for this order adds the tariff product's
							// quantity from the order's notes in the period, not indice ×
							// quantity.
							Map<BigDecimal, Tarifa> tarifasFixasPorProcesso = tarifasFixoPorProcessoCache.get(idiProc);

							if (tarifasFixasPorProcesso != null) {
								Tarifa tarifaProcesso = tarifasFixasPorProcesso.get(codigoTarifa);
								if (tarifaProcesso != null) {

									BigDecimal qtd = getProdQtdNegociados(jdbc, codEmp, idiProc, tarifaProcesso.codigo,
											dtIniProd, dtFimProd);

									if (qtd != null && qtd.doubleValue() > 0.0) {
										filtroTarifa.atualizarQuantidadeTarifa(tarifaProcesso, qtd);

										if (paramImprimirLogCalculoApropriacao) {
											System.out.println("[CIP] Tarifa Fixa " + codigoTarifa + ", Ordem " + idiProc
													+ ", sumQtdNegItensNota " + qtd +
													", dataIni " + TimeUtils.formataDDMMYYYYHHMMSS(dtIniProd) +
													", dataFim " + TimeUtils.formataDDMMYYYYHHMMSS(dtFimProd) +
													", notas [STATUSNOTA = 'L'; TIPMOV = 'F-Producao'].");
										}
									}
								}
							}
						}
					}
				}
			}

			// The session is closed in finally; the query fields stay open until releaseResources.
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sums, over the notes returned for the company, period and order, the quantity of the tariff
	 * product found by the second query. Only positive values are added, so notes with 3, 0 and 2
	 * give 5, and no notes give zero. A null idiProc is bound as a parameter, which the note query
	 * uses for notes without an order.
	 */
	private BigDecimal getProdQtdNegociados(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal idiProc, BigDecimal codigoTarifa,
			Timestamp dtIniProd, Timestamp dtFimProd) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		queBuscaNotas.setNamedParameter("DATINI", dtIniProd);
		queBuscaNotas.setNamedParameter("DATFIM", dtFimProd);
		queBuscaNotas.setNamedParameter("CODEMP", codEmp);
		queBuscaNotas.setNamedParameter("IDIPROC", idiProc);

		ResultSet rsetNotas = queBuscaNotas.executeQuery();

		while (rsetNotas.next()) {

			queProdQtdNegociados.setNamedParameter("NUNOTA", rsetNotas.getBigDecimal("NUNOTA"));
			queProdQtdNegociados.setNamedParameter("CODPROD", codigoTarifa);

			ResultSet rset = queProdQtdNegociados.executeQuery();

			// getDouble yields 0 for a SQL NULL, so null and non-positive sums are skipped before
			// getBigDecimal is read.
			if (rset.next() && rset.getDouble(1) > 0.0) {
				result = result.add(rset.getBigDecimal(1));
			}

			rset.close();
		}

		rsetNotas.close();

		return result;
	}

	/**
	 * Runs one query whose rows combine activity, apontamento and execution data, groups them by
	 * IDIATV, and builds finished products keyed by activity, product and trimmed controle. Each
	 * new product loads its activity tariffs. Activities with no apontamento get a default product
	 * for the requested PA and, when simularApontamento is set and the activity has ended, a
	 * synthetic apontamento. The returned list is unsorted.
	 */
	private List<InstanciaAtividade> getAtividadesExecutadas(BigDecimal idProc,
			BigDecimal idiProc,
			BigDecimal codProdPA,
			String controlePA,
			Timestamp dataHoraFinalPadrao,
			boolean simularApontamento) throws Exception {

		Map<BigDecimal, InstanciaAtividade> atividadesMap = new HashMap<BigDecimal, InstanciaAtividade>();
		Map<String, ProdutoAcabado> paAtividadeMap = new HashMap<String, CalculadorTarifasCIPHelper.ProdutoAcabado>();

		queBuscaInstanciaAtividades.setNamedParameter("IDIPROC", idiProc);
		queBuscaInstanciaAtividades.setNamedParameter("CODPRODPA", codProdPA);
		queBuscaInstanciaAtividades.setNamedParameter("CONTROLEPA", controlePA);

		ResultSet rsetBuscaInstanciaAtividades = queBuscaInstanciaAtividades.executeQuery();

		while (rsetBuscaInstanciaAtividades.next()) {

			// The joined rows repeat activity data, so the first row per IDIATV creates the object
			// and later rows only add children.
			InstanciaAtividade atividade = atividadesMap.get(rsetBuscaInstanciaAtividades.getBigDecimal("IDIATV"));

			if (atividade == null) {
				atividade = new InstanciaAtividade();
				atividade.idiAtv = rsetBuscaInstanciaAtividades.getBigDecimal("IDIATV");
				atividade.idEfx = rsetBuscaInstanciaAtividades.getBigDecimal("IDEFX");
				atividade.dhInicio = rsetBuscaInstanciaAtividades.getTimestamp("DHINICIO");
				atividade.dhFinal = rsetBuscaInstanciaAtividades.getTimestamp("DHFINAL");
				atividade.descricao = rsetBuscaInstanciaAtividades.getString("DESCRICAO");
				atividade.idRpa = rsetBuscaInstanciaAtividades.getBigDecimal("IDRPAOPER");

				atividadesMap.put(atividade.idiAtv, atividade);
			}

			// Rows with no NUAPO carry no apontamento and add no finished product.
			if (rsetBuscaInstanciaAtividades.getBigDecimal("NUAPO") != null) {
				String chavePaAtividade = String.valueOf(atividade.idiAtv) + ":"
						+ String.valueOf(rsetBuscaInstanciaAtividades.getBigDecimal("CODPRODPA")) + ":"
						+ ComercialUtils.trimControleEstoque(rsetBuscaInstanciaAtividades.getString("CONTROLEPA"));
				ProdutoAcabado produtoAcabado = paAtividadeMap.get(chavePaAtividade);

				if (produtoAcabado == null) {
					produtoAcabado = new ProdutoAcabado();
					produtoAcabado.codigo = rsetBuscaInstanciaAtividades.getBigDecimal("CODPRODPA");
					produtoAcabado.controle = ComercialUtils.trimControleEstoque(rsetBuscaInstanciaAtividades.getString("CONTROLEPA"));
					// Activity tariffs are loaded once per activity and product, keyed by the
					// activity's IDEFX.
					produtoAcabado.tarifas
							.putAll(getTarifasAtividade(idProc, atividade.idEfx, produtoAcabado.codigo,
									produtoAcabado.controle, null));
					paAtividadeMap.put(chavePaAtividade, produtoAcabado);
				}

				Apontamento apontamento = new Apontamento();
				apontamento.nuApo = rsetBuscaInstanciaAtividades.getBigDecimal("NUAPO");
				apontamento.dhApo = rsetBuscaInstanciaAtividades.getTimestamp("DHAPO");
				apontamento.seqApa = rsetBuscaInstanciaAtividades.getBigDecimal("SEQAPA");
				apontamento.qtdApontada = rsetBuscaInstanciaAtividades.getBigDecimal("QTDAPONTADA");
				apontamento.qtdFat = rsetBuscaInstanciaAtividades.getBigDecimal("QTDFAT");

				// The TreeSet uses nuApo and seqApa, so repeated join rows for the same
				// apontamento collapse into one, and both values must be non-null.
				produtoAcabado.apontamentos.add(apontamento);
				// Re-adding an existing product is a no-op, since the TreeSet compares codigo and
				// controle.
				atividade.produtosAcabados.add(produtoAcabado);
			}

			// An execution with no end takes dataHoraFinalPadrao, the current time in the
			// single-order calcular and null in the filter one.
			if (rsetBuscaInstanciaAtividades.getBigDecimal("ID_EXEC") != null) {
				ExecucaoAtividade execucao = new ExecucaoAtividade();
				execucao.id = rsetBuscaInstanciaAtividades.getBigDecimal("ID_EXEC");
				execucao.tipo = rsetBuscaInstanciaAtividades.getString("TIPO_EXEC");
				execucao.dhInicio = rsetBuscaInstanciaAtividades.getTimestamp("DHINICIO_EXEC");
				execucao.dhFinal = rsetBuscaInstanciaAtividades.getTimestamp("DHFINAL_EXEC") != null
						? rsetBuscaInstanciaAtividades.getTimestamp("DHFINAL_EXEC")
						: dataHoraFinalPadrao;

				atividade.execucoes.add(execucao);
			}
		}

		rsetBuscaInstanciaAtividades.close();

		// These three parameters are the same for every activity; only IDRPA is set per activity
		// below.
		queEstoqueRepositorio.setNamedParameter("IDIPROC", idiProc);
		queEstoqueRepositorio.setNamedParameter("CODPRODPA", codProdPA);
		queEstoqueRepositorio.setNamedParameter("CONTROLEPA", controlePA);

		for (InstanciaAtividade atividade : atividadesMap.values()) {

			// Only activities that had no apontamento rows reach this block.
			if (atividade.produtosAcabados.isEmpty()) {
				ProdutoAcabado produtoAcabado = new ProdutoAcabado();

				produtoAcabado = new ProdutoAcabado();
				produtoAcabado.codigo = codProdPA;
				produtoAcabado.controle = ComercialUtils.trimControleEstoque(controlePA);
				produtoAcabado.tarifas.putAll(getTarifasAtividade(idProc, atividade.idEfx, produtoAcabado.codigo,
						produtoAcabado.controle, null));

				atividade.produtosAcabados.add(produtoAcabado);

				// The synthetic apontamento is built only when simulating and the activity has a
				// final date, which becomes its dhApo.
				if (simularApontamento && atividade.dhFinal != null) {

					BigDecimal qtd = BigDecimal.ZERO;

					// A positive stock quantity in the activity's repository is preferred when
					// there is an IDRPAOPER.
					if (atividade.idRpa != null) {
						queEstoqueRepositorio.setNamedParameter("IDRPA", atividade.idRpa);

						ResultSet rsetEstoqueRepositorio = queEstoqueRepositorio.executeQuery();

						if (rsetEstoqueRepositorio.next() && rsetEstoqueRepositorio.getDouble(1) > 0.0) {
							qtd = rsetEstoqueRepositorio.getBigDecimal(1);
						}

						rsetEstoqueRepositorio.close();
					}

					// Sem produto acabado em estoque, entao verificar a quantidade a produzir na ordem
					if (qtd == null || qtd.doubleValue() == 0) {
						// Falls back to the quantity to produce for this order, product and
						// controle when no stock was found.
						DynamicVO produtoAcabadoAProduzirVO = (DynamicVO) dwfEntityFacade
								.findEntityByPrimaryKeyAsVO(
										"ProdutoAcabadoAProduzir",
										new Object[] { idiProc, produtoAcabado.codigo, produtoAcabado.controle });

						qtd = produtoAcabadoAProduzirVO.asBigDecimal("QTDPRODUZIR");
					}

					Apontamento apontamento = new Apontamento();
					// nuApo and seqApa 1 identify the synthetic apontamento, and qtdFat zero makes
					// its whole quantity available as balance.
					apontamento.nuApo = BigDecimal.ONE;
					apontamento.dhApo = atividade.dhFinal;
					apontamento.seqApa = BigDecimal.ONE;
					apontamento.qtdApontada = qtd;
					apontamento.qtdFat = BigDecimal.ZERO;

					produtoAcabado.apontamentos.add(apontamento);
				}
			}
		}

		List<InstanciaAtividade> result = new ArrayList<CalculadorTarifasCIPHelper.InstanciaAtividade>(
				atividadesMap.values());

		return result;
	}

	/**
	 * Adds qtd to the entry for tariffRef's code, first creating a copy that carries only codigo,
	 * descricao and codVol with qtd zero, so the reference tariff itself is not changed.
	 */
	private void atualizarQuantidadeTarifa(Map<BigDecimal, Tarifa> tarifasMap, Tarifa tarifaRef, BigDecimal qtd) {
		Tarifa tarifaUpd = tarifasMap.get(tarifaRef.codigo);
		if (tarifaUpd == null) {
			tarifaUpd = new Tarifa();
			tarifaUpd.codigo = tarifaRef.codigo;
			tarifaUpd.descricao = tarifaRef.descricao;
			tarifaUpd.codVol = tarifaRef.codVol;
			tarifaUpd.qtd = BigDecimal.ZERO;
			tarifasMap.put(tarifaUpd.codigo, tarifaUpd);
		}
		tarifaUpd.qtd = tarifaUpd.qtd.add(qtd);
	}

	/**
	 * Finds the tariffs defined for this process, activity effect (IDEFX) and product. A row with
	 * a blank CONTROLEPA applies to any controle. When material codes are given, they are excluded
	 * through the NOT IN clause, whose inCollection index must match the list's 0-based position
	 * in parametros (4 here). Duplicate codes keep the last row.
	 */
	private Map<BigDecimal, Tarifa> getTarifasAtividade(BigDecimal idProc, BigDecimal idefx, BigDecimal codProdPA,
			String controlePA,
			List<BigDecimal> listaCodigoMP) throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append("this.IDPROC = ? AND this.IDEFX = ? AND this.CODPRODPA = ? AND (nullValue(this.CONTROLEPA, ' ') = ' ' OR this.CONTROLEPA = ?)");

		List<Object> parametros = new ArrayList<Object>();
		parametros.add(idProc);
		parametros.add(idefx);
		parametros.add(codProdPA);
		parametros.add(controlePA);

		if (listaCodigoMP != null && !listaCodigoMP.isEmpty()) {
			sb.append(" AND NOT $IN{this.CODPRODTAR}IN$ inCollection[4]");
			parametros.add(listaCodigoMP);
		}

		Collection<DynamicVO> tarifasVO = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TarifasCIPAtividade", sb.toString(), parametros.toArray()));

		Map<BigDecimal, Tarifa> result = new HashMap<BigDecimal, CalculadorTarifasCIPHelper.Tarifa>();

		for (DynamicVO tarifaVO : tarifasVO) {

			DynamicVO produtoTarifaVO = tarifaVO.asDymamicVO("TarifasCIP");
			// A tariff row whose linked TarifasCIP product is missing stops the calculation with
			// COM_E00037.
			if (produtoTarifaVO == null) {
				lancarErroProdutoTarifaNaoEncontrado(idProc, tarifaVO);
			}

			Tarifa tarifa = new Tarifa();
			tarifa.codigo = tarifaVO.asBigDecimal("CODPRODTAR");
			tarifa.descricao = produtoTarifaVO.asString("DESCRPROD");
			tarifa.indice = tarifaVO.asBigDecimal("QTD");
			tarifa.tipoExec = tarifaVO.asString("TIPOEXEC");
			tarifa.tipoIndice = tarifaVO.asString("TIPOINDICE");
			tarifa.codVol = tarifaVO.asString("CODVOL");

			result.put(tarifa.codigo, tarifa);
		}

		return result;
	}

	/**
	 * Same as getTarifasAtividade but at process level (TarifasCIPPA), without the activity
	 * effect, so the exclusion list sits at parameter position 3.
	 */
	private Map<BigDecimal, Tarifa> getTarifasProcesso(BigDecimal idProc, BigDecimal codProdPA, String controlePA,
			List<BigDecimal> listaCodigoMP) throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append("this.IDPROC = ? AND this.CODPRODPA = ? AND (nullValue(this.CONTROLEPA, ' ') = ' ' OR this.CONTROLEPA = ?)");

		List<Object> parametros = new ArrayList<Object>();
		parametros.add(idProc);
		parametros.add(codProdPA);
		parametros.add(controlePA);

		if (listaCodigoMP != null && !listaCodigoMP.isEmpty()) {
			sb.append(" AND NOT $IN{this.CODPRODTAR}IN$ inCollection[3]");
			parametros.add(listaCodigoMP);
		}

		Collection<DynamicVO> tarifasVO = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TarifasCIPPA", sb.toString(), parametros.toArray()));

		Map<BigDecimal, Tarifa> result = new HashMap<BigDecimal, CalculadorTarifasCIPHelper.Tarifa>();

		for (DynamicVO tarifaVO : tarifasVO) {

			DynamicVO produtoTarifaVO = tarifaVO.asDymamicVO("TarifasCIP");

			if (produtoTarifaVO == null) {
				lancarErroProdutoTarifaNaoEncontrado(idProc, tarifaVO);
			}

			Tarifa tarifa = new Tarifa();
			tarifa.codigo = tarifaVO.asBigDecimal("CODPRODTAR");
			tarifa.descricao = produtoTarifaVO.asString("DESCRPROD");
			tarifa.indice = tarifaVO.asBigDecimal("QTD");
			tarifa.tipoExec = tarifaVO.asString("TIPOEXEC");
			tarifa.tipoIndice = tarifaVO.asString("TIPOINDICE");
			tarifa.codVol = tarifaVO.asString("CODVOL");

			result.put(tarifa.codigo, tarifa);
		}

		return result;
	}

	/**
	 * Builds a message naming the tariff, the PA with its controle when present, and the process
	 * code, abbreviation and version, then throws it registered as COM_E00037.
	 */
	private void lancarErroProdutoTarifaNaoEncontrado(BigDecimal idProc, DynamicVO tarifaVO) throws Exception {
		DynamicVO processoProdutivoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProcessoProdutivo",
				new Object[] { idProc });

		StringBuffer msg = new StringBuffer("Tarifa: ").append(tarifaVO.asBigDecimal("CODPRODTAR"))
				.append(", vinculada \u00e0 tarifa CIP do PA: ");
		msg.append(tarifaVO.asBigDecimal("CODPRODPA"));

		if (!StringUtils.isEmpty(tarifaVO.asString("CONTROLEPA"))) {
			msg.append(" - ").append(tarifaVO.asString("CONTROLEPA"));
		}
		msg
				.append(", no processo produtivo: ")
				.append(processoProdutivoVO.asBigDecimal("CODPRC"))
				.append(" - ")
				.append(processoProdutivoVO.asString("DESCRABREV"));
		msg.append(" - vers\u00e3o ")
				.append(processoProdutivoVO.asBigDecimal("VERSAO"));
		msg.append(", n\u00e3o existe ou foi removida. Verifique o cadastro das tarifas CIP");

		throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00037",
				new Exception(msg.toString()));
	}

	/**
	 * Codes stored in TIPOINDICE: fixed tariffs scale with a quantity, variable ones with
	 * execution minutes.
	 */
	private interface TipoIndice {
		String FIXO = "F";
		String VARIAVEL = "V";
	}

	private interface TipoExecucao {
		String TODOS = "T";
		String NORMAL = "N";
		String PARADA = "P";
	}

	/**
	 * Identity, hashing and ordering all use idiAtv, so compareTo fails on a null id.
	 */
	private class InstanciaAtividade implements Comparable<InstanciaAtividade> {

		BigDecimal idiAtv;
		BigDecimal idEfx;
		Timestamp dhInicio;
		Timestamp dhFinal;
		String descricao;
		BigDecimal idRpa;
		/**
		 * Both sets are ordered by their elements' compareTo, so duplicates by id, or by codigo
		 * and controle, collapse.
		 */
		TreeSet<ExecucaoAtividade> execucoes = new TreeSet<CalculadorTarifasCIPHelper.ExecucaoAtividade>();
		TreeSet<ProdutoAcabado> produtosAcabados = new TreeSet<CalculadorTarifasCIPHelper.ProdutoAcabado>();

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((idiAtv == null) ? 0 : idiAtv.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			InstanciaAtividade other = (InstanciaAtividade) obj;
			if (idiAtv == null) {
				if (other.idiAtv != null)
					return false;
			} else if (!idiAtv.equals(other.idiAtv))
				return false;
			return true;
		}

		@Override
		public int compareTo(InstanciaAtividade o) {
			return idiAtv.compareTo(o.idiAtv);
		}

		TreeSet<ExecucaoAtividade> getExecucoesPeriodo(Timestamp dataHoraIni, Timestamp dataHoraFim,
				String tipoExecucao) {
			TreeSet<ExecucaoAtividade> result = new TreeSet<CalculadorTarifasCIPHelper.ExecucaoAtividade>();

			for (ExecucaoAtividade execucao : this.execucoes) {

				if ((TipoExecucao.TODOS.equals(tipoExecucao) || execucao.tipo.equals(tipoExecucao))) {
					if (execucao.dhInicio != null && execucao.dhFinal != null) {

						Intervalo intervalo = intersecao(dataHoraIni, dataHoraFim, execucao.dhInicio,
								execucao.dhFinal);

						if (intervalo != null) {
							result.add(execucao);
						}
					}
				}
			}

			return result;
		}

		/**
		 * Sums the minutes of each overlap. For a window of 08:00–12:00 and executions 07:00–09:00
		 * and 10:00–11:00, it adds the overlaps 08:00–09:00 and 10:00–11:00, i.e. 120 minutes.
		 */
		BigDecimal getTempoExecucoesPeriodo(Timestamp dataHoraIni, Timestamp dataHoraFim, String tipoExecucao) {

			TreeSet<ExecucaoAtividade> execucoes = getExecucoesPeriodo(dataHoraIni, dataHoraFim, tipoExecucao);
			BigDecimal result = BigDecimal.ZERO;

			for (ExecucaoAtividade execucao : execucoes) {

				Intervalo intervalo = intersecao(dataHoraIni, dataHoraFim, execucao.dhInicio,
						execucao.dhFinal);

				if (intervalo != null) {
					result = result.add(intervalo.minutos);
				}
			}

			return result;
		}
	}

	/**
	 * Identity and ordering use the execution id only.
	 */
	private class ExecucaoAtividade implements Comparable<ExecucaoAtividade> {
		BigDecimal id;
		String tipo;
		Timestamp dhInicio;
		Timestamp dhFinal;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			ExecucaoAtividade other = (ExecucaoAtividade) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}

		@Override
		public int compareTo(ExecucaoAtividade o) {
			return id.compareTo(o.id);
		}

		@Override
		public String toString() {
			return "ExecucaoAtividade [id=" + this.id + ", tipo=" + this.tipo + ", dhInicio="
					+ this.dhInicio + ", dhFinal=" + this.dhFinal + "]";
		}
	}

	/**
	 * Identity and ordering use codigo then controle; compareTo requires both to be non-null.
	 */
	private class ProdutoAcabado implements Comparable<ProdutoAcabado> {
		BigDecimal codigo;
		String controle;
		Map<BigDecimal, Tarifa> tarifas = new HashMap<BigDecimal, Tarifa>();
		TreeSet<Apontamento> apontamentos = new TreeSet<CalculadorTarifasCIPHelper.Apontamento>();

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codigo == null) ? 0 : codigo.hashCode());
			result = prime * result + ((controle == null) ? 0 : controle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			ProdutoAcabado other = (ProdutoAcabado) obj;
			if (codigo == null) {
				if (other.codigo != null)
					return false;
			} else if (!codigo.equals(other.codigo))
				return false;
			if (controle == null) {
				if (other.controle != null)
					return false;
			} else if (!controle.equals(other.controle))
				return false;
			return true;
		}

		@Override
		public int compareTo(ProdutoAcabado o) {

			int result = (this.codigo.compareTo(o.codigo));

			if (result != 0) {
				return result;
			}

			return this.controle.compareTo(o.controle);
		}

		/**
		 * Both ends are inclusive: an apontamento exactly at dataHoraIni or dataHoraFim is kept.
		 */
		TreeSet<Apontamento> getApontamentosPeriodo(Timestamp dataHoraIni, Timestamp dataHoraFim) {
			TreeSet<Apontamento> result = new TreeSet<CalculadorTarifasCIPHelper.Apontamento>();

			for (Apontamento apontamento : this.apontamentos) {
				boolean movimentacaoDentroPeriodo = (apontamento.dhApo.after(dataHoraIni)
						|| apontamento.dhApo.equals(dataHoraIni))
						&& (apontamento.dhApo.before(dataHoraFim) || apontamento.dhApo.equals(dataHoraFim));

				if (movimentacaoDentroPeriodo) {
					result.add(apontamento);
				}
			}

			return result;
		}

		@Override
		public String toString() {
			return "ProdutoAcabado [codigo=" + this.codigo + ", controle=" + this.controle + "]";
		}
	}

	/**
	 * Identity and ordering use nuApo then seqApa; synthetic apontamentos use 1 and 1.
	 */
	private class Apontamento implements Comparable<Apontamento> {
		BigDecimal nuApo;
		Timestamp dhApo;
		BigDecimal seqApa;
		BigDecimal qtdApontada;
		BigDecimal qtdFat;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((nuApo == null) ? 0 : nuApo.hashCode());
			result = prime * result + ((seqApa == null) ? 0 : seqApa.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			Apontamento other = (Apontamento) obj;
			if (nuApo == null) {
				if (other.nuApo != null)
					return false;
			} else if (!nuApo.equals(other.nuApo))
				return false;
			if (seqApa == null) {
				if (other.seqApa != null)
					return false;
			} else if (!seqApa.equals(other.seqApa))
				return false;
			return true;
		}

		@Override
		public int compareTo(Apontamento o) {
			int result = (this.nuApo.compareTo(o.nuApo));

			if (result != 0) {
				return result;
			}

			return (this.seqApa.compareTo(o.seqApa));
		}

		@Override
		public String toString() {
			return "Apontamento [nuApo=" + this.nuApo + ", dhApo=" + this.dhApo + ", seqApa="
					+ this.seqApa + ", qtdApontada=" + this.qtdApontada + ", qtdFat=" + this.qtdFat + "]";
		}
	}

	/**
	 * indice is the multiplier from the tariff definition and qtd the accumulated result, starting
	 * at zero; equality and ordering use codigo alone.
	 */
	public class Tarifa implements Comparable<Tarifa> {
		public BigDecimal codigo;
		public String descricao;
		public BigDecimal indice;
		public String tipoIndice;
		public String tipoExec;
		public String codVol;
		public BigDecimal qtd = BigDecimal.ZERO;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codigo == null) ? 0 : codigo.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			Tarifa other = (Tarifa) obj;
			if (codigo == null) {
				if (other.codigo != null)
					return false;
			} else if (!codigo.equals(other.codigo))
				return false;
			return true;
		}

		@Override
		public int compareTo(Tarifa o) {
			return this.codigo.compareTo(o.codigo);
		}

		@Override
		public String toString() {
			return "Tarifa [codigo=" + this.codigo + ", descricao=" + this.descricao + ", indice="
					+ this.indice + ", tipoIndice=" + this.tipoIndice + ", tipoExec=" + this.tipoExec + ", codVol="
					+ this.codVol + ", qtd=" + this.qtd + "]";
		}
	}

	/**
	 * Selects which product column links a tariff to a cost filter: CODFILTRO, CODFILTROREQ or
	 * CODFILTROCTA.
	 */
	public enum TipoCusto {
		FINANCEIRO, REQUISICAO, LANCAMENTO_CONTABIL;
	}

	/**
	 * The TreeMap keeps tarifas ordered by tariff code for callers and toString.
	 */
	public class FiltroTarifa {
		public BigDecimal codigo;
		public String descricao;
		public String tipo;// Tipo da formula de custo: C-Financeiro, R-Requisicao, L-Lancamento contabil
		public BigDecimal qtdNeg;// Total da quantidade negociada no filtro
		public Map<BigDecimal, Tarifa> tarifas;

		FiltroTarifa() {
			this.tarifas = new TreeMap<BigDecimal, CalculadorTarifasCIPHelper.Tarifa>();

			this.qtdNeg = BigDecimal.ZERO;
		}

		/**
		 * Each amount goes both to the tariff entry and to qtdNeg. A new entry copies only codigo
		 * and descricao.
		 */
		void atualizarQuantidadeTarifa(Tarifa tarifaRef, BigDecimal qtd) {
			Tarifa tarifaUpd = tarifas.get(tarifaRef.codigo);
			if (tarifaUpd == null) {
				tarifaUpd = new Tarifa();
				tarifaUpd.codigo = tarifaRef.codigo;
				tarifaUpd.descricao = tarifaRef.descricao;
				tarifas.put(tarifaUpd.codigo, tarifaUpd);
			}
			tarifaUpd.qtd = tarifaUpd.qtd.add(qtd);

			this.qtdNeg = this.qtdNeg.add(qtd);
		}

		@Override
		public String toString() {
			return "FiltroTarifa [codigo=" + this.codigo + ", descricao=" + this.descricao + ", tipo=" + this.tipo
					+ ", qtdNeg=" + this.qtdNeg + ", tarifas " + tarifas + "]";
		}
	}

	/**
	 * Returns the overlap of [inicio, fim] and [outroInicio, outroFim], or null. Intervals that
	 * only touch, such as 08–10 and 10–12, give null. A zero-length interval strictly inside the
	 * other yields itself, and one on the other's bound yields null.
	 */
	private Intervalo intersecao(Timestamp inicio, Timestamp fim, Timestamp outroInicio, Timestamp outroFim) {

		boolean isZeroLength = inicio.equals(fim);

		boolean isOtherZeroLength = outroInicio.equals(outroFim);

		// handle zero length intervals (special cases)
		if (isZeroLength) {
			Timestamp point = inicio;
			if (point.equals(outroInicio) || point.equals(outroFim)) {
				return null;
			}
			if (point.after(outroInicio) && point.before(outroFim)) {
				return new Intervalo(inicio, fim);
			}
		} else if (isOtherZeroLength) {
			Timestamp point = outroInicio;
			if (point.equals(inicio) || point.equals(fim)) {
				return null;
			}
			if (point.after(inicio) && point.before(fim)) {
				return new Intervalo(outroInicio, outroFim);
			}
		}

		// check for intersection
		if (inicio.compareTo(outroInicio) <= 0 && outroInicio.before(fim) && fim.before(outroFim)) {
			// The other interval starts inside this one and ends after it, so the overlap is
			// outroInicio to fim.
			return new Intervalo(outroInicio, fim);
		} else if (outroInicio.before(inicio) && inicio.before(outroFim) && outroFim.compareTo(fim) <= 0) {
			// The other interval starts before this one and ends inside or at fim, so the overlap
			// is inicio to outroFim.
			return new Intervalo(inicio, outroFim);
		} else if (outroInicio.before(inicio) && inicio.compareTo(fim) <= 0 && fim.before(outroFim)) {
			// This interval lies strictly inside the other one and is returned whole.
			return new Intervalo(inicio, fim);
		} else if (inicio.compareTo(outroInicio) <= 0
				&& outroInicio.compareTo(outroFim) <= 0
				&& outroFim.compareTo(fim) <= 0) {
			// The other interval lies inside this one, bounds included, and is returned whole.
			return new Intervalo(outroInicio, outroFim);
		}

		return null;
	}

	/**
	 * minutos is computed once in the constructor; if TimeUtils throws, it stays zero and the
	 * overlap adds nothing.
	 */
	private class Intervalo {
		Timestamp dataInicio;
		Timestamp dataFim;
		BigDecimal minutos;

		Intervalo(Timestamp dataInicio, Timestamp dataFim) {
			this.dataInicio = dataInicio;
			this.dataFim = dataFim;
			this.minutos = BigDecimal.ZERO;

			try {
				this.minutos = BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(dataInicio, dataFim));
			} catch (Exception e) {

			}
		}

		@Override
		public String toString() {
			return "Intervalo [dataInicio=" + this.dataInicio + ", dataFim=" + this.dataFim + ", minutos="
					+ this.minutos + "]";
		}
	}

	/**
	 * True when the first row reports a positive QTDTPP or QTDTCA; no row gives false. A null
	 * tariff code is bound as 0, and getLong reads a SQL NULL as 0.
	 */
	private boolean possuiTarifa(JdbcWrapper jdbc, BigDecimal idProc, BigDecimal codProdPA, String controlePA, BigDecimal codigoTarifa) throws Exception {
		ResultSet rset = null;

		try {
			queQtdTarifaProcessoProdutivo.setNamedParameter("IDPROC", idProc);
			queQtdTarifaProcessoProdutivo.setNamedParameter("CODPRODPA", codProdPA);
			queQtdTarifaProcessoProdutivo.setNamedParameter("CONTROLEPA", controlePA);
			queQtdTarifaProcessoProdutivo.setNamedParameter("CODPRODTAR", codigoTarifa != null ? codigoTarifa : 0);

			rset = queQtdTarifaProcessoProdutivo.executeQuery();

			if (!rset.next()) {
				return false;
			}

			return rset.getLong("QTDTPP") > 0 || rset.getLong("QTDTCA") > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Lists orders with executions in the period, keeps those whose manufacturing plant belongs to
	 * codEmp, and for each order's process runs the edited tariff query. Each CODFILTRO returned
	 * gets the order added to its set. The company is checked here in Java, since the execution
	 * query receives only the dates.
	 */
	private Map<BigDecimal, Set<BigDecimal>> getOrdensPorExecucoes(JdbcWrapper jdbc, List<BigDecimal> codigoFiltros,
			TipoCusto tipoCusto,
			BigDecimal codEmp,
			Timestamp dtIniProd,
			Timestamp dtFimProd) throws Exception {

		ResultSet rsetOrdensExecucao = null;
		NativeSql queTarifaProcessoProdutivo = null;

		try {
			String strComentario = null;
			String strInFiltro = null;
			String strCampoFiltro = null;

			if (tipoCusto == TipoCusto.FINANCEIRO) {
				strComentario = "FINAN";
				strInFiltro = "$IN_FILTRO";
				strCampoFiltro = "PRO.CODFILTRO";
			} else if (tipoCusto == TipoCusto.REQUISICAO) {
				strComentario = "REQUIS";
				strInFiltro = "$IN_FILTROREQ";
				strCampoFiltro = "PRO.CODFILTROREQ";
			} else if (tipoCusto == TipoCusto.LANCAMENTO_CONTABIL) {
				strComentario = "LANC_CONT";
				strInFiltro = "$IN_FILTROLANC_CONT";
				strCampoFiltro = "PRO.CODFILTROCTA";
			}

			queTarifaProcessoProdutivo = new NativeSql(jdbc);
			queTarifaProcessoProdutivo.loadSql(getClass(),
					"CalculadorTarifasCIPHelper_queTarifaProcessoProdutivo.sql");
			// Reuse matters because this query runs once per order found.
			queTarifaProcessoProdutivo.setReuseStatements(true);
			queTarifaProcessoProdutivo.removeSQLComment(strComentario);

			if (codigoFiltros != null && !codigoFiltros.isEmpty()) {
				StringUtils.replaceString(strInFiltro,
						" AND " + SQLUtils.buildINClauseByValues(strCampoFiltro, codigoFiltros),
						queTarifaProcessoProdutivo.getSqlBuf(), true);
			} else {
				StringUtils.replaceString(strInFiltro, "", queTarifaProcessoProdutivo.getSqlBuf(), true);
			}

			Map<BigDecimal, Set<BigDecimal>> result = new HashMap<BigDecimal, Set<BigDecimal>>();

			// Recuperar todas ordens que possui o custo em uma das tarifas vinculadas
			queOrdensExecucao.setNamedParameter("DATINI", dtIniProd);
			queOrdensExecucao.setNamedParameter("DATFIM", dtFimProd);
			rsetOrdensExecucao = queOrdensExecucao.executeQuery();

			while (rsetOrdensExecucao.next()) {
				BigDecimal idiProc = rsetOrdensExecucao.getBigDecimal("IDIPROC");
				DynamicVO ordemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoInstanciaProcesso", idiProc);
				DynamicVO plantaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PlantaManufatura", ordemVO.asBigDecimal("CODPLP"));

				if (plantaVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0) {
					continue;
				}

				BigDecimal idProc = ordemVO.asBigDecimal("IDPROC");
				queTarifaProcessoProdutivo.setNamedParameter("IDPROC", idProc);

				ResultSet rsetTarifaProcessoProdutivo = queTarifaProcessoProdutivo.executeQuery();

				while (rsetTarifaProcessoProdutivo.next()) {
					Set<BigDecimal> ordens = result.get(rsetTarifaProcessoProdutivo.getBigDecimal("CODFILTRO"));

					if (ordens == null) {
						ordens = new HashSet<BigDecimal>();
						result.put(rsetTarifaProcessoProdutivo.getBigDecimal("CODFILTRO"), ordens);
					}

					ordens.add(idiProc);
				}

				rsetTarifaProcessoProdutivo.close();
			}

			rsetOrdensExecucao.close();

			return result;
		} finally {
			// The finally block covers both the outer result set and the locally built query on
			// any exit path.
			JdbcUtils.closeResultSet(rsetOrdensExecucao);
			NativeSql.releaseResources(queTarifaProcessoProdutivo);
		}
	}

}
