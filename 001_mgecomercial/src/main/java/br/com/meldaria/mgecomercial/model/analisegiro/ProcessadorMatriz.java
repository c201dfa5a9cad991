/*
 * Builds the turnover analysis matrix for one report code by running a fixed chain of database
 * procedures inside a single long transaction. A caller first invokes prepararFiltros, which turns
 * the user's saved personalized filters into literal SQL WHERE fragments kept in instance fields
 * and returns an optional warning text. Then run, as a Runnable background job, reads those fields
 * and does the work in order: it deletes the report's previous TGFGIR rows, calls the turnover
 * procedure once per period, optionally adds products without turnover, then computes totals and
 * the purchase suggestion, and optionally converts to purchase units. MatrizLocker is told when
 * the job starts and finishes, and progress and result messages go to the current
 * BackgroundProcess.
 */
package br.com.meldaria.mgecomercial.model.analisegiro;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.utils.MatrizAnaliseGiroConfigUtil.MatrizGiroConf;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.mgecomercial.model.utils.MatrizLocker;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil.FilterInfo;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the report configuration plus the filter fragments that prepararFiltros computes and run
 * passes to the procedures, so the same instance must be used for both calls, in that order.
 */
public class ProcessadorMatriz implements Runnable {
	public static final String BG_PROCESS_TYPE = "MatrizAnaliseGiro";
	private MatrizGiroConf matrizConf;
	/**
	 * Copied from the configuration at construction and used as the key for the delete, the locker
	 * calls and every procedure.
	 */
	private BigDecimal codRel;
	/**
	 * Either the never-true condition " 1 > 2 ", the user's filter with TIPMOV appended if needed,
	 * or the default of purchase orders in the last 180 days.
	 */
	private String filtroPedidoCompraPendente;
	private String filtroPedidoVendaPendente;
	private String filtroComGiro;
	private String filtroQtdEstoque;
	/**
	 * Product filter for the no-turnover procedure, using alias PRO1, with the stock filter joined
	 * on using alias EST1; set only when products without turnover are included.
	 */
	private String filtroProduto;
	private String filtroSemGiroSemEstoque;
	/**
	 * Passed to JapeSession as its global ID when run opens its own session.
	 */
	private String globalId;

	public ProcessadorMatriz(MatrizGiroConf conf, String gid) {
		this.matrizConf = conf;
		this.codRel = conf.getCodRel();
		this.globalId = gid;
	}

	/**
	 * Returns null when no TIPMOV criterion had to be added, which includes the case where pending
	 * orders are disregarded and the case where the defaults are used. Otherwise it returns a
	 * warning naming which filter was changed.
	 */
	public String prepararFiltros(EntityFacade dwfFacade) throws Exception {
		// getWhere returns null when no filter is configured under this key, so both fields may
		// stay null and are passed as null to the procedure.
		filtroComGiro = getWhere(getFiltro(dwfFacade, matrizConf, "filtroComGiro"));
		filtroQtdEstoque = getWhere(getFiltro(dwfFacade, matrizConf, "filtroQtdEstoque"));
		if ("S".equals(matrizConf.getIncluirSemGiro())) {
			EntityDAO.CompiledCriteria semGiro = getFiltro(dwfFacade, matrizConf, "filtroSemGiro");
			// Uses the raw WHERE text without getWhere's alias replacement, because these filters
			// are rewritten to the PRO1 alias just below.
			filtroProduto = getBasicWhere(semGiro) != null ? getBasicWhere(semGiro).toString() : null;
			EntityDAO.CompiledCriteria semGiroSemEstoque = getFiltro(dwfFacade, matrizConf, "filtroSemGiroSemEstoque");
			filtroSemGiroSemEstoque = getBasicWhere(semGiroSemEstoque) != null ? getBasicWhere(semGiroSemEstoque).toString() : null;
			/**
			 * Ajusta os nomes de tabela dos filtros de produto e estoque
			 * para os apelidos usados na consulta.
			 */
			if (filtroProduto != null) {
				// replaceAll treats the first argument as a regex, and every occurrence of the
				// text TGFPRO becomes PRO1.
				filtroProduto = filtroProduto.replaceAll("TGFPRO", "PRO1");
			}
			if (filtroQtdEstoque != null) {
				// Joins the stock filter onto the product filter; for example "PRO1.ATIVO = 'S'"
				// and "EST.ESTOQUE > 0" become "PRO1.ATIVO = 'S' AND  ( EST1.ESTOQUE > 0 ) ".
				// filtroQtdEstoque itself keeps the EST alias for the turnover procedure.
				filtroProduto = filtroProduto == null ? "" : (filtroProduto + " AND ");
				filtroProduto = filtroProduto + " ( " + filtroQtdEstoque.replaceAll("EST\\.", "EST1.") + " ) ";
			}
			if (filtroSemGiroSemEstoque != null) {
				filtroSemGiroSemEstoque = filtroSemGiroSemEstoque.replaceAll("TGFPRO", "PRO1");
			}
		}
		/**
		 * Indicam se o sistema precisou acrescentar o critério de tipo de
		 * movimento aos filtros de pedidos pendentes.
		 */
		boolean tipMovPedVendaAdicionado = false;
		boolean tipMovPedCompraAdicionado = false;
		// " 1 > 2 " is always false, so the suggestion procedure matches no pending purchase or
		// sales order.
		if ("S".equals(matrizConf.getDesconsiderarPedidosCompraVenda())) {
			/** Todos as condições abaixo geram falso neste critério */
			filtroPedidoCompraPendente = " 1 > 2 ";
			filtroPedidoVendaPendente = " 1 > 2 ";
		} else {
			// The JDBC wrapper is opened here only to read the dialect for the default date
			// condition, and it is closed in the finally block.
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				EntityDAO.CompiledCriteria pedCpa = getFiltro(dwfFacade, matrizConf, "filtroPedidoCompraPendente");
				if (pedCpa != null) {
					// A non-null FROM means the filter needs tables beyond the item, header and
					// company aliases mapped in getFilterInfo, so it is rejected with error
					// COM_E00318.
					if (pedCpa.getFrom() != null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00318", new IllegalStateException(
								"Filtro ainda não implementado. Para o filtro de Pedidos de Compra pendentes só podem ser usados campos das tabelas de \"Item de pedido (TGFITE)\", \"Pedido (TGFCAB)\" e \"Empresa (TSIEMP)\"."));
					}
					filtroPedidoCompraPendente = getWhere(pedCpa);
					// This is a case-sensitive search of the text. Any occurrence of TIPMOV, even
					// in an unrelated place, stops the append. For example "CAB.CODEMP = 1"
					// becomes "(CAB.CODEMP = 1) AND CAB.TIPMOV = 'O'".
					if (filtroPedidoCompraPendente.indexOf("TIPMOV") < 0) {
						filtroPedidoCompraPendente = "(" + filtroPedidoCompraPendente + ") AND CAB.TIPMOV = 'O'";
						tipMovPedCompraAdicionado = true;
					}
				}
				// When no filter is configured, the default is purchase orders ('O') negotiated in
				// the last 180 days. Dialect 0 gets SYSDATE and every other dialect gets
				// GETDATE().
				if (filtroPedidoCompraPendente == null) {
					filtroPedidoCompraPendente = "CAB.TIPMOV = 'O'";
					if (jdbc.getDialect() == 0) {
						filtroPedidoCompraPendente = filtroPedidoCompraPendente + " AND CAB.DTNEG > SYSDATE -180";
					} else {
						filtroPedidoCompraPendente = filtroPedidoCompraPendente + " AND CAB.DTNEG > GETDATE() -180";
					}
				}
				// Sales side, with the same rules as the purchase side, but it uses TIPMOV 'P' and
				// error COM_E00319.
				EntityDAO.CompiledCriteria pedVda = getFiltro(dwfFacade, matrizConf, "filtroPedidoVendaPendente");
				if (pedVda != null) {
					if (pedVda.getFrom() != null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00319", new IllegalStateException(
								"Filtro ainda não implementado. Para o filtro de Pedidos de Venda pendentes só podem ser usados campos das tabelas de \"Item de pedido (TGFITE)\", \"Pedido (TGFCAB)\" e \"Empresa (TSIEMP)\"."));
					}
					filtroPedidoVendaPendente = getWhere(pedVda);
					if (filtroPedidoVendaPendente.indexOf("TIPMOV") < 0) {
						filtroPedidoVendaPendente = "(" + filtroPedidoVendaPendente + ") AND CAB.TIPMOV = 'P'";
						tipMovPedVendaAdicionado = true;
					}
				}
				if (filtroPedidoVendaPendente == null) {
					filtroPedidoVendaPendente = "CAB.TIPMOV = 'P'";
					if (jdbc.getDialect() == 0) {
						filtroPedidoVendaPendente = filtroPedidoVendaPendente + " AND CAB.DTNEG > SYSDATE -180";
					} else {
						filtroPedidoVendaPendente = filtroPedidoVendaPendente + " AND CAB.DTNEG > GETDATE() -180";
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		// Cria a mensagem amigável
		String msg = null;
		// Picks one of three texts: both filters changed, only the purchase filter changed, or
		// only the sales filter changed.
		if (tipMovPedCompraAdicionado || tipMovPedVendaAdicionado) {
			/**
			 * Não houve critério de tipo de movimento nos filtros,
			 * por isso geramos um aviso na Matriz
			 */
			if (tipMovPedCompraAdicionado) {
				if (tipMovPedVendaAdicionado) {
					msg = "Os filtros para pedidos pendentes parecem não verificar o tipo de movimento. Para evitar informações incorretas o sistema adicionou o critério TIPMOV= 'O' (para compra) e TIPMOV= 'P' (para venda). Se esses critérios não são adequados você deve considerar o tipo de movimento em seus filtros.";
				} else {
					msg = "O filtro para pedido de compras pendentes parece não verificar o tipo de movimento. Para evitar informações incorretas o sistema só considerou \"Pedido de compra\"  (TIPMOV= 'O'). Se esse critério não é adequado você deve considerar o tipo de movimento em seu filtro.";
				}
			} else {
				msg = "O filtro para pedido de vendas pendentes parece não verificar o tipo de movimento. Para evitar informações incorretas o sistema só considerou \"Pedido de venda\"  (TIPMOV= 'P'). Se esse critério não é adequado você deve considerar o tipo de movimento em seu filtro.";
			}
		}
		return msg;
	}

	@Override
	public void run() {
		JapeSession.SessionHandle hnd = null;
		try {
			// When true, each stage writes its start, filter and elapsed-milliseconds lines to
			// standard output.
			final boolean printLog = MGECoreParameter.getParameterAsBoolean("mgecom.log.consolidacao.giro");
			TXManagerUtil.lookup().setTransactionTimeout(43200); //12 horas
			JapeSession.OpenProperties op = new JapeSession.OpenProperties();
			// Opens a fresh session bound to the global ID given at construction.
			op.setGlobalID(globalId);
			hnd = JapeSession.open(op);
			hnd.setCanTimeout(false);
			// All stages run in one transaction, so an exception from any stage leaves the block
			// and reaches the outer catch.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						long timeIniMatriz = System.currentTimeMillis();
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						
						// Paired with matrizFinished in the outer finally, which runs even when
						// the checks below throw.
						MatrizLocker.matrizStarted(codRel);

						StringBuffer whereBuf = new StringBuffer();
						// Looks for active schedules of type 'MAT' (a null ATIVO counts as
						// active). When there are several, only the first one the finder returns
						// is checked.
						whereBuf.append(" this.TIPOAGE = ? AND (this.ATIVO IS NULL OR this.ATIVO = 'S') ");
						Collection<DynamicVO> agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
								"AgendamentoTarefa",
								whereBuf.toString(),
								new Object[]{"MAT"}));
						
						DynamicVO agendaConsolidacao = agendamentosTarefa.isEmpty() ? null : (DynamicVO)agendamentosTarefa.iterator().next();
						
						// Status "E" on the last consolidation run aborts the matrix with error
						// COM_E00321, and the stored INFO text is shown to the user.
						if (agendaConsolidacao != null && "E".equals(agendaConsolidacao.asString("STATUSULTEXEC"))) {
							StringBuilder sb = new StringBuilder();
							sb.append("Houve uma falha na Consolidação de Giro, portanto não é possível gerar a Matriz de Análise de Giro.\n\n");
							sb.append("É necessário realizar a consolidação do giro novamente, observando a resolução da causa do erro que ocorreu.\n\n");
							sb.append("Erro apresentado na última tentativa de consolidação do giro:\n");
							sb.append(agendaConsolidacao.asString("INFO"));

							throw (MatrizLocker.MatrizLockFailException) SKError.registry(TSLevel.ERROR, "COM_E00321",
									new MatrizLocker.MatrizLockFailException(sb.toString()));
						}
						
						validaConfiguracoesMatriz(matrizConf);
						
						long timeIni = System.currentTimeMillis();
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - Inicio - DELETE");
						}
						BackgroundProcess.getInstance().isCanceledProcess();
						BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Removendo registros anteriores...");
						NativeSql query = new NativeSql(jdbc);
						query.setNamedParameter("CODREL", codRel);
						// Clears this report's earlier results so the procedures start from an
						// empty set. The session cache for GiroProduto is dropped afterwards
						// because the native delete bypasses it.
						query.executeUpdate("DELETE TGFGIR WHERE CODREL = :CODREL");
						dwfFacade.clearSessionCache("GiroProduto");
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - Fim - DELETE - "
									+ (System.currentTimeMillis() - timeIni) + " ms.");
						}

						// numPeriodo is the 1-based index of the current period, sent with the
						// total period count so the procedure can place each period's figures.
						Collection<Timestamp[]> periodos = matrizConf.buildPeriodos();
						int numPeriodo = 1;

						// Holds the price table number in force today, or -1 when none is
						// configured or found.
						BigDecimal tabelaPreco = getTabelaPreco(jdbc, matrizConf);

						// Trata apresentaEmpresa
						String usarEmpresa;
						// "M" when results are shown per company and per matrix, "S" when shown
						// per company only, and "N" when company is not shown. For example,
						// ApresentaEmpresa "S" with ApresentaMatriz "N" gives "S".
						if ("S".equals(matrizConf.getApresentaEmpresa())) {
							usarEmpresa = "S".equals(matrizConf.getApresentaMatriz())
									? "M" : "S";
						} else {
							usarEmpresa = "N";
						}

						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCGIRO - Filtro com Giro: "
									+ filtroComGiro);
							System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCGIRO - Filtro qtd Estoque: "
									+ filtroQtdEstoque);
						}
						
						for (Timestamp[] periodo : periodos) {
							timeIni = System.currentTimeMillis();
							Timestamp inicio = periodo[0];
							Timestamp fim = periodo[1];
							BackgroundProcess.getInstance().isCanceledProcess();
							if (printLog) {
								System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCGIRO - Inicio - de "
										+ TimeUtils.formataDDMMYYYY(inicio) + " a " + TimeUtils.formataDDMMYYYY(fim));
							}
							BackgroundProcess.getInstance().getCurrent().info
									.setProgressMsg(String.format("Processando giro de %s a %s...", TimeUtils.formataDDMMYYYY(inicio),
											TimeUtils.formataDDMMYYYY(fim)));
							// The number of working days between the period bounds, as computed by
							// FeriadoUtil, is sent to the turnover procedure.
							int qtdDiasUteis = FeriadoUtil.getDiasUteis(inicio, fim);

							// One call per period. Arguments are added in the order the procedure
							// takes them, ending with the two filter fragments from
							// prepararFiltros.
							ProcedureCaller calculoGiro = new ProcedureCaller("SNK_MATGIRCALCGIRO");
							calculoGiro.setTimeout(-1);
							calculoGiro.addInputParameter(matrizConf.getCodRel());
							calculoGiro.addInputParameter(periodos.size());
							calculoGiro.addInputParameter(inicio);
							calculoGiro.addInputParameter(fim);
							calculoGiro.addInputParameter(qtdDiasUteis);
							calculoGiro.addInputParameter(numPeriodo);
							calculoGiro.addInputParameter(tabelaPreco);
							calculoGiro.addInputParameter(usarEmpresa);
							calculoGiro.addInputParameter(matrizConf.getApresentaLocal());
							calculoGiro.addInputParameter(matrizConf.getApresentaControle());
							calculoGiro.addInputParameter(matrizConf.getAgrupaProdAltern());
							calculoGiro.addInputParameter(matrizConf.getCusto());
							calculoGiro.addInputParameter(filtroComGiro);
							calculoGiro.addInputParameter(filtroQtdEstoque);
							calculoGiro.execute(jdbc.getConnection());

							numPeriodo++;
							if (printLog) {
								System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCGIRO - Fim - " + " de "
										+ TimeUtils.formataDDMMYYYY(inicio) + " a " + TimeUtils.formataDDMMYYYY(fim) + " "
										+ (System.currentTimeMillis() - timeIni) + " ms.");
							}
						}
						// Uses filtroProduto and filtroSemGiroSemEstoque, which prepararFiltros
						// sets only under this same IncluirSemGiro flag.
						if ("S".equals(matrizConf.getIncluirSemGiro())) {
							timeIni = System.currentTimeMillis();
							if (printLog) {
								System.out.println("Processador Matriz " + matrizConf.getCodRel()
										+ " - SNK_MATGIRCALCSEMGIRO2 - Filtro Produto: " + filtroProduto);
								System.out.println("Processador Matriz " + matrizConf.getCodRel()
										+ " - SNK_MATGIRCALCSEMGIRO2 - Filtro Sem Estoque: " + filtroSemGiroSemEstoque);
								System.out.println(
										"Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCSEMGIRO2 - Inicio");
							}
							BackgroundProcess.getInstance().isCanceledProcess();
							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Processando produtos sem giro...");
							ProcedureCaller calculoSemGiro = new ProcedureCaller("SNK_MATGIRCALCSEMGIRO2");
							calculoSemGiro.setTimeout(-1);
							calculoSemGiro.addInputParameter(matrizConf.getCodRel());
							calculoSemGiro.addInputParameter(tabelaPreco);
							calculoSemGiro.addInputParameter(usarEmpresa);
							calculoSemGiro.addInputParameter(matrizConf.getApresentaLocal());
							calculoSemGiro.addInputParameter(matrizConf.getApresentaControle());
							calculoSemGiro.addInputParameter(matrizConf.getAgrupaProdAltern());
							calculoSemGiro.addInputParameter(matrizConf.getIncluirSemEstoque());
							calculoSemGiro.addInputParameter(matrizConf.getCusto());
							calculoSemGiro.addInputParameter(filtroProduto);
							calculoSemGiro.addInputParameter(filtroSemGiroSemEstoque);
							calculoSemGiro.execute(jdbc.getConnection());
							if (printLog) {
								System.out.println("Processador Matriz " + matrizConf.getCodRel()
										+ " - SNK_MATGIRCALCSEMGIRO2 - Fim " + (System.currentTimeMillis() - timeIni) + " ms.");
							}
						}
						BackgroundProcess.getInstance().isCanceledProcess();
						BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Calculando Totais...");
						timeIni = System.currentTimeMillis();
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCTOTAIS - Inicio");
						}
						// Runs after all per-period rows exist, with the period count and the
						// detail setting.
						ProcedureCaller calculoTotais = new ProcedureCaller("SNK_MATGIRCALCTOTAIS");
						calculoTotais.setTimeout(-1);
						calculoTotais.addInputParameter(matrizConf.getCodRel());
						calculoTotais.addInputParameter(periodos.size());
						calculoTotais.addInputParameter(matrizConf.getDetalhe());
						calculoTotais.execute(jdbc.getConnection());
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel()
									+ " - SNK_MATGIRCALCTOTAIS - Fim " + (System.currentTimeMillis() - timeIni) + " ms.");
						}
						timeIni = System.currentTimeMillis();
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRCALCSUG - Inicio");
						}
						BackgroundProcess.getInstance().isCanceledProcess();
						BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando sugestão de compras...");
						// The SUG2 variant is used when pending orders are listed, and it receives
						// one extra trailing argument at the end of the list.
						ProcedureCaller sugestaoCompra = "S".equals(matrizConf.getListarPCVPend())
								? new ProcedureCaller("SNK_MATGIRCALCSUG2")
								: new ProcedureCaller("SNK_MATGIRCALCSUG");
						sugestaoCompra.setTimeout(-1);
						sugestaoCompra.addInputParameter(matrizConf.getCodRel());
						sugestaoCompra.addInputParameter(periodos.size());
						sugestaoCompra.addInputParameter(matrizConf.getDiasEstocagem());
						// The configured number of periods to disregard is overridden below when
						// there is a single period.
						BigDecimal desprezar = matrizConf.getDesprezarPeriodoGiro();
						if (periodos.size() == 1) {
							/**
							 * Com um único período nenhum período é desprezado
							 */
							desprezar = BigDecimal.ZERO;
						}
						sugestaoCompra.addInputParameter(desprezar);
						sugestaoCompra.addInputParameter(matrizConf.getPercAcrescimoSugestao());
						sugestaoCompra.addInputParameter(matrizConf.getEstMinIncluiVendaZero());
						sugestaoCompra.addInputParameter("S");
						sugestaoCompra.addInputParameter(usarEmpresa);
						sugestaoCompra.addInputParameter(matrizConf.getApresentaLocal());
						sugestaoCompra.addInputParameter(matrizConf.getApresentaControle());
						sugestaoCompra.addInputParameter(matrizConf.getAgrupaProdAltern());
						// These are the pending-order conditions built by prepararFiltros; when
						// orders are disregarded they are the never-true " 1 > 2 ".
						sugestaoCompra.addInputParameter(filtroPedidoCompraPendente);
						sugestaoCompra.addInputParameter(filtroPedidoVendaPendente);
						if ("S".equals(matrizConf.getListarPCVPend())) {
							sugestaoCompra.addInputParameter(matrizConf.getListarPCVPend());
						}
						sugestaoCompra.execute(jdbc.getConnection());
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel()
									+ " - SNK_MATGIRCALCSUG - Fim " + (System.currentTimeMillis() - timeIni) + " ms.");
						}
						// Converts quantities to purchase units only when the configuration asks
						// for it, after the suggestion has been computed.
						if ("S".equals(matrizConf.getUsaUnidadeCompra())) {
							timeIni = System.currentTimeMillis();
							if (printLog) {
								System.out.println("Processador Matriz " + matrizConf.getCodRel() + " - SNK_MATGIRVOLCPA -  Inicio");
							}
							BackgroundProcess.getInstance().isCanceledProcess();
							BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Convertendo para unidade de compras...");
							ProcedureCaller volumeCompra = new ProcedureCaller("SNK_MATGIRVOLCPA");
							volumeCompra.setTimeout(-1);
							volumeCompra.addInputParameter(matrizConf.getCodRel());
							volumeCompra.execute(jdbc.getConnection());
							if (printLog) {
								System.out.println("Processador Matriz " + matrizConf.getCodRel()
										+ " - SNK_MATGIRVOLCPA - Fim" + (System.currentTimeMillis() - timeIni) + " ms.");
							}

						}
						if (printLog) {
							System.out.println("Processador Matriz " + matrizConf.getCodRel()
									+ " - Fim - " + (System.currentTimeMillis() - timeIniMatriz) + " ms.");
						}
						BackgroundProcess.getInstance().isCanceledProcess();
						BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");
						// This success text is set only when every stage above finished without
						// throwing.
						BackgroundProcess.getInstance().getCurrent().info.setMsgResult("Processamento efetuado com sucesso!");
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
				
				// Rejects the configuration, with error COM_E00845, when the working-days
				// lead-time parameter is on but results are not split by company. The per-company
				// detail is what tells which city's working days apply.
				private void validaConfiguracoesMatriz(MatrizGiroConf matrizConf) throws Exception {
					if(!"S".equals(matrizConf.getApresentaEmpresa())  && MGECoreParameter.getParameterAsBoolean("com.consider.dias.uteis.leadtime.analise.giro")) {
						StringBuilder sb = new StringBuilder();
						sb.append("Não foi possível gerar a Matriz de Análise de Giro.\n\n");
						sb.append("O parâmetro 'CONSDIASUTEIS - Considerar os dias úteis (Lead Time) da Anál. Giro' está ligado porém não foi selecionada a opção para 'Apresentar resultado por Empresa'\n\n");
						sb.append("Essa configuração é incoerente pois sem detalhar o resultado por empresa não é possível obter de qual cidade será extraída a informação de dias úteis.'\n\n");
						sb.append("Favor desligar o parâmetro 'CONSDIASUTEIS' ou marcar a opção 'Apresentar resultado por Empresa'.\n");
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00845", new Exception(sb.toString()));
					}
				}
			});
		} catch (Exception e) {
			// Storing the error is attempted on its own, and a failure there is swallowed so the
			// original exception is still wrapped and rethrown.
			try {
				BackgroundProcess.getInstance().setError(e);
			} catch (Exception ignored) {
			}
			RuntimeException re = (RuntimeException) SKError.registry(TSLevel.ERROR, "COM_E00320", new RuntimeException(e.getMessage()));
			// Keeps the original exception as the cause, since the new RuntimeException carries
			// only its message.
			re.initCause(e);
			throw re;
		} finally {
			// Runs on success and on failure, so the report is never left marked as started by
			// this job.
			MatrizLocker.matrizFinished(codRel);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns NUTAB of the active price table's version whose DTVIGOR is the latest not after
	 * today. For example, with one version in force since last month and one starting next week,
	 * last month's version is chosen. When no table is configured or no row matches, it returns
	 * -1.
	 */
	private BigDecimal getTabelaPreco(JdbcWrapper jdbc, MatrizGiroConf matrizConf) throws Exception {
		if (matrizConf.getTabelaPreco() != null) {
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("    TAB.NUTAB ");
			query.appendSql(" FROM ");
			query.appendSql("    TGFTAB TAB ");
			query.appendSql("    INNER JOIN TGFNTA N ON TAB.CODTAB = N.CODTAB AND N.ATIVO = 'S' ");
			query.appendSql(" WHERE ");
			query.appendSql("    TAB.CODTAB = :CODTAB AND ");
			query.appendSql("    TAB.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = TAB.CODTAB AND T2.DTVIGOR <= :HOJE) ");
			query.appendSql(" ORDER BY 1 ");
			query.setNamedParameter("CODTAB", matrizConf.getTabelaPreco());
			// The time is cleared to midnight, so a version whose DTVIGOR is today at midnight
			// still satisfies "<= :HOJE".
			query.setNamedParameter("HOJE", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
			ResultSet rs = query.executeQuery();
			if (rs.next()) {
				return rs.getBigDecimal("NUTAB");
			}
		}
		return new BigDecimal(-1);
	}

	private EntityDAO.CompiledCriteria getFiltro(EntityFacade entityFacade, MatrizGiroConf matrizConf, String chave)
			throws Exception {
		// The flag TemListaFiltros "S" chooses the list variant of PersonalizedFilterUtil;
		// anything else compiles a single filter.
		if ("S".equals(matrizConf.getTemListaFiltros())) { // eh uma lista de filtros
			return PersonalizedFilterUtil.getCompiledCriteriaFilters(entityFacade, getFilterInfo(matrizConf, chave));
		}
		// eh um filtro unico
		return PersonalizedFilterUtil.getCompiledCriteria(entityFacade, getFilterInfo(matrizConf, chave));
	}

	/**
	 * Maps each filter key to its base entity and the SQL aliases its compiled text must use, so
	 * the fragments fit the procedures' queries. A key not listed leaves the entity name null and
	 * the alias map empty.
	 */
	private FilterInfo getFilterInfo(MatrizGiroConf matrizConf, String chave) {
		String entityName = null;
		Map<String, String> aliases = new HashMap<String, String>();
		if ("filtroComGiro".equals(chave)) {
			aliases.put("TipoOperacao", "TGFTOP");
			// Produto aliase PRO
			aliases.put("Produto", "PRO");
			// GrupoProduto aliase GRU
			aliases.put("GrupoProduto", "GRU");
			// Empresa aliase EMP
			aliases.put("Empresa", "EMP");
			//Para PEM
			aliases.put("EmpresaProdutoImpostos", "PEM");
			entityName = "ConsolidacaoGiro";
		} else if ("filtroSemGiro".equals(chave)) {
			entityName = "Produto";
		} else if ("filtroSemGiroSemEstoque".equals(chave)) {
			entityName = "Produto";			
		} else if ("filtroQtdEstoque".equals(chave)) {
			entityName = "Estoque";
		} else if ("filtroPedidoCompraPendente".equals(chave)) {
			entityName = "ItemNota";
			// ItemNota aliase ITE
			aliases.put("this", "ITE");
			// CabecalhoNota aliase CAB
			aliases.put("CabecalhoNota", "CAB");
			// Empresa aliase EMP
			aliases.put("Empresa", "EMP");
		} else if ("filtroPedidoVendaPendente".equals(chave)) {
			entityName = "ItemNota";
			// ItemNota aliase ITE
			aliases.put("this", "ITE");
			// CabecalhoNota aliase CAB
			aliases.put("CabecalhoNota", "CAB");
			// Empresa aliase EMP
			aliases.put("Empresa", "EMP");
		}
		// The resource ID is built as resourceID.codRel.key, for example "R.10.filtroComGiro" for
		// resource "R", report 10 and key filtroComGiro.
		String filterResourceID = String.format("%s.%s.%s", matrizConf.getResourceID(), matrizConf.getCodRel(),
				chave);
		FilterInfo filter = new FilterInfo(entityName, filterResourceID,
				((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
		filter.setAliases(aliases);
		filter.setParamValues(matrizConf.getFilterParams(chave));
		return filter;
	}

	/**
	 * Adds alias replacement on top of getBasicWhere: TGFITE and TGFGIR1 become ITE, and TGFEST
	 * becomes EST. A null criteria gives null.
	 */
	private String getWhere(EntityDAO.CompiledCriteria criteria) throws Exception {
		StringBuffer buf = getBasicWhere(criteria);
		if (buf == null) {
			return null;
		}
		StringUtils.replaceString("TGFITE", "ITE", buf, true);
		StringUtils.replaceString("TGFEST", "EST", buf, true);
		StringUtils.replaceString("TGFGIR1", "ITE", buf, true);
		return buf.toString();
	}

	/**
	 * Inlines the criteria's bound parameters as SQL literals, replacing each "?" in order,
	 * because the result is passed to the procedures as plain text. For example, "PRO.CODPROD = ?
	 * AND PRO.DESCRPROD = ?" with 10 and "D'AGUA" becomes "PRO.CODPROD = 10.0 AND PRO.DESCRPROD =
	 * 'D''AGUA'".
	 */
	private StringBuffer getBasicWhere(EntityDAO.CompiledCriteria criteria) throws Exception {
		// 1) Sanity check
		if (criteria == null) {
			return null;
		}
		Collection<Object> params = criteria.getParams();
		StringBuffer buf = new StringBuffer();
		if (params != null && !params.isEmpty()) {
			Object p[] = params.toArray();
			int i = 0;
			String strValue;
			Object value;
			Matcher m = Pattern.compile("\\?").matcher(criteria.getWhere());
			while (m.find()) {
				value = p[i++];
				// A null parameter becomes the empty string literal ''.
				if (value == null) {
					strValue = "''";
				} else {
					// An exact BigDecimal is written through doubleValue, so 10 appears as 10.0. A
					// Timestamp is quoted after formatting with formataDDMMYYYY.
					if (value.getClass() == BigDecimal.class) {
						strValue = String.valueOf(((BigDecimal) value).doubleValue());
					} else if (value.getClass() == Timestamp.class) {
						strValue = "'" + TimeUtils.formataDDMMYYYY(value) + "'";
					} else {
						// Aspas simples são duplicadas para manter o literal SQL íntegro
						strValue = "'" + value.toString().replace("'", "''") + "'";
					}
				}
				// quoteReplacement stops "$" and "\" in a value from being read as group
				// references by appendReplacement.
				m.appendReplacement(buf, Matcher.quoteReplacement(strValue));
			}
			// Copies the text after the last "?" into the buffer.
			m.appendTail(buf);
		} else {
			// Without parameters, the WHERE text is used unchanged.
			buf.append(criteria.getWhere());
		}
		return buf;
	}

}
