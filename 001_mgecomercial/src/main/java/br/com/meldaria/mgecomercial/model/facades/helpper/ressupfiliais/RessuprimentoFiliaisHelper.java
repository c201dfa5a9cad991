/*
 * Generates stock-replenishment transfers between branch companies from a scheduled task.
 * processar reads the first active, due schedule of type "RES" and turns its JSON into a
 * ConfigRessuprimento. It loads the seasonal rows and the destinations ordered by priority, then
 * queries each destination's need and the origin company's available stock with native SQL
 * scripts. inserirDocumentoSaida pairs need with availability into one outgoing note per
 * destination, and inserirDocumentoEntrada builds the matching incoming note. Each pair is then
 * inserted and confirmed through CACHelper in its own transaction. Shortages and failures go into
 * a shared list of DetailtHistoricoFiliais, and ProdutoReposicao quantities are consumed in place
 * as items are built.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais.DocumentosRessuprimento.DocumentoEntrada;
import br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais.DocumentosRessuprimento.DocumentoSaida;
import br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais.DocumentosRessuprimento.Documentos;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

/**
 * Holds no instance state; processar and the two history writers are the only instance methods,
 * and every other step is a static helper that receives the facade, the configuration or the
 * shared history list as arguments.
 */
public class RessuprimentoFiliaisHelper {

	/**
	 * Does no setup; the declared Exception lets callers treat construction like the other facade
	 * helpers.
	 */
	public RessuprimentoFiliaisHelper() throws Exception {

	}

	/**
	 * Método principal do ressuprimento
	 * 
	 * @param dwfFacade
	 * @param jdbc
	 * @throws Exception
	 */
	public List<DetailtHistoricoFiliais> processar(EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
		// Shared history list: gerarDocumentos appends shortage and error entries to it directly,
		// and the per-document results of incluirDocumentos are appended after each pair is
		// inserted.
		List<DetailtHistoricoFiliais> detailFiliais = new ArrayList<DetailtHistoricoFiliais>();
		try {
			// A null configuration means no schedule is due, and the empty list is returned
			// without touching stock.
			ConfigRessuprimento conf = getConfigRessuprimento(dwfFacade, jdbc);
			if (conf != null) {

				// 1. Consultar necessidade de cada empresa de destino
				conf.setProdutosReposicao(getNecessidadeDestino(dwfFacade, jdbc, conf));

				// When no destination produced any rows, the availability query, the seasonal step
				// and document generation are all skipped.
				if (conf.getProdutosReposicao().size() > 0) {
					// 1.1 Aplicar valor de sazonalidade
					if (conf.getSazonsVO().size() > 0) {
						// Seasonal increases are applied to the needed quantities before
						// availability is read, so every later comparison against stock uses the
						// increased figures.
						aplicarSazonalidade(conf.getProdutosReposicao(), conf.getSazonsVO());
					}

					// 2. Obter disponibilidade de estoque convicionado ao
					// local de origem
					conf.setProdutosDisponiveis(getDisponibilidadeOrigem(dwfFacade, jdbc, conf));

					// Runs only after the available products are stored on the configuration; the
					// proportional branch of inserirDocumentoSaida later reads isProporcionalizar
					// from those same available products.
					conf.sinalizarProdDispProporc();
					// Returns one Documentos per destination that received at least one item, each
					// holding an outgoing and an incoming note.
					List<DocumentosRessuprimento.Documentos> documentos = gerarDocumentos(dwfFacade, conf, detailFiliais);
					if (documentos != null && !documentos.isEmpty()) {
						for (DocumentosRessuprimento.Documentos doc : documentos) {
							// Each pair is inserted through its own session and transaction, so
							// the outgoing and incoming notes of one destination are written
							// together.
							List<DetailtHistoricoFiliais> detailFiliais2 = incluirDocumentos(doc);
							if (detailFiliais2 != null && !detailFiliais2.isEmpty()) {
								detailFiliais.addAll(detailFiliais2);
							}
						}
					}
				}
			}
			return detailFiliais;
		} catch (Exception e) {
			// Any failure is wrapped and registered as COM_E00872; the history entries gathered so
			// far are not returned in that case because the return below is never reached.
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00872", new Exception(e));
		}
	}

	/**
	 * Método responsável por obter as configurações do ressuprimento
	 * 
	 * @param dwfFacade
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	private static ConfigRessuprimento getConfigRessuprimento(EntityFacade dwfFacade, JdbcWrapper jdbc)
			throws Exception {

		// Stays null when no schedule qualifies, which processar reads as nothing to do.
		ConfigRessuprimento conf = null;
		// 1. Obter agendamento tarefa
		DynamicVO agendTarefaVO = getAgendamentoTarefa(dwfFacade);

		// 2. Caso exista o agendamento, converter as configurações a partir do
		// json do agendamento
		if (agendTarefaVO != null) {
			// The whole replenishment setup (type, filters, origin company, local selection, stock
			// rule, note model) comes from the schedule's CONFIG text.
			conf = ConfigRessuprimento.fromJSON(agendTarefaVO.asString("CONFIG"));
			// Kept on the configuration so later steps can reach the schedule's own fields.
			conf.setAgendamentoTarefaVO(agendTarefaVO);

			// 3. Obter as sazonalidades
			conf.setSazonsVO(getSazonalidade(dwfFacade, jdbc, agendTarefaVO));

			// 4. Obter as filiais de destino
			conf.setRessupDestino(getRessupDestino(dwfFacade, agendTarefaVO));
		}
		return conf;
	}

	/**
	 * Obtem o agendamento tarefa
	 * 
	 * @param dwfFacade
	 * @return
	 * @throws Exception
	 */
	private static DynamicVO getAgendamentoTarefa(EntityFacade dwfFacade) throws Exception {
		DynamicVO agendTarefaVO = null;

		Collection<DynamicVO> agendamentosTarefa;

		StringBuffer whereBuf = new StringBuffer();

		// ATIVO defaults to 'N' when null, so schedules with no flag are excluded.
		whereBuf.append(" nullValue(this.ATIVO,'N') = 'S' AND ");
		// Only schedules of type "RES" are considered; the value is bound as the first parameter.
		whereBuf.append(" this.TIPOAGE = ? AND ");
		// A null DHULTEXEC, meaning the schedule has no end, also qualifies.
		whereBuf.append(" (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
		// A schedule qualifies only when its next execution time has already been reached.
		whereBuf.append(" (this.DHPROXEXEC <= ? ) ");

		// Both time parameters are bound to the current moment, for the end-of-schedule check and
		// the due-time check.
		agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("AgendamentoTarefa", whereBuf.toString(), new Object[] { "RES", TimeUtils.getNow(), TimeUtils.getNow() }));

		// Considera apenas o primeiro agendamento encontrado
		Iterator iterator = agendamentosTarefa.iterator();
		if (iterator.hasNext()) {
			DynamicVO vo = (DynamicVO) iterator.next();
			agendTarefaVO = vo;
		}

		return agendTarefaVO;
	}

	/**
	 * Método responsável por obter as sazonalidades cadastradas no agendamento
	 * 
	 * @param dwfFacade
	 * @param jdbc
	 * @param agendTarefaVO
	 * @return
	 * @throws Exception
	 */
	private static Collection<DynamicVO> getSazonalidade(EntityFacade dwfFacade, JdbcWrapper jdbc, DynamicVO agendTarefaVO) throws Exception {
		Collection<DynamicVO> sazonalidadesVO;
		StringBuffer whereBuf = new StringBuffer();
		// Dialect 0 uses to_char and any other dialect uses FORMAT; both compare month and day
		// only, so a period from 12-01 to 12-31 matches on 12-15 of any year.
		if (jdbc.getDialect() == 0) {
			whereBuf.append(" to_char(this.DTINIPER, 'MM-dd') <= to_char(?, 'MM-dd') AND to_char(this.DTFIMPER, 'MM-dd') >= to_char(?, 'MM-dd') AND NUAGENDAMENTOID = ? ");
		} else {
			whereBuf.append(" FORMAT(this.DTINIPER, 'MM-dd') <= FORMAT(?, 'MM-dd') AND FORMAT(this.DTFIMPER, 'MM-dd') >= FORMAT(?, 'MM-dd') AND NUAGENDAMENTOID = ? ");
		}
		// Only seasonal rows belonging to this schedule are returned, through NUAGENDAMENTOID
		// bound to the schedule's NUAGENDAMENTO.
		sazonalidadesVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("RessuprimentoSazonalidade", whereBuf.toString(),
				new Object[] { TimeUtils.getNow(), TimeUtils.getNow(), agendTarefaVO.asBigDecimal("NUAGENDAMENTO"), }));

		return sazonalidadesVO;
	}

	/**
	 * Método responsável por obter as filiais de destino
	 * 
	 * @param dwfFacade
	 * @param agendTarefaVO
	 * @return
	 * @throws Exception
	 */
	private static Collection<DynamicVO> getRessupDestino(EntityFacade dwfFacade, DynamicVO agendTarefaVO) throws Exception {
		Collection<DynamicVO> ressupDestinos;
		StringBuffer whereBuf = new StringBuffer();
		// Destinations are keyed by the schedule's three identifying fields: NUAGENDAMENTO,
		// SEQUENCIA and TIPOAGE.
		whereBuf.append(" NUAGENDAMENTO = ? AND ");
		whereBuf.append(" SEQUENCIA = ? AND ");
		whereBuf.append(" TIPOAGE = ? ");
		FinderWrapper finder = new FinderWrapper("RessuprimentoFilialDestino", whereBuf.toString(), new Object[] {
				agendTarefaVO.asBigDecimal("NUAGENDAMENTO"), agendTarefaVO.asBigDecimal("SEQUENCIA"), agendTarefaVO.asString("TIPOAGE"), });
		// Ascending PRIORIDADE order matters: getNecessidadeDestino keeps this order in a
		// LinkedHashMap, so lower numbers get their outgoing notes first and consume the shared
		// available stock first.
		finder.setOrderBy("this.PRIORIDADE ASC");
		ressupDestinos = dwfFacade.findByDynamicFinderAsVO(finder);
		return ressupDestinos;
	}

	/**
	 * Método responsável por obter estoque de destino para a realizar o
	 * ressuprimento
	 * 
	 * @param dwfFacade
	 * @param jdbc
	 * @param conf
	 * @return
	 * @throws Exception
	 */
	private Map<BigDecimal, Collection> getNecessidadeDestino(EntityFacade dwfFacade, JdbcWrapper jdbc, ConfigRessuprimento conf)
			throws Exception {
		// Keyed by CODEMPDEST; the linked map keeps the destination priority order that document
		// generation relies on.
		Map<BigDecimal, Collection> produtosReposicao = new LinkedHashMap<BigDecimal, Collection>();
		NativeSql queNecessidadeRepo = null;

		// 1. Obter as filiais de destino
		List<DynamicVO> destinos = conf.getRessupDestino();

		for (DynamicVO destino : destinos) {

			try {
				// A fresh NativeSql per destination, released in the finally block at the end of
				// each iteration even when the query fails.
				queNecessidadeRepo = new NativeSql(jdbc);
				queNecessidadeRepo.setReuseStatements(true);
				// "ESTOQUE_MIN" selects the minimum-stock script; any other type, including null,
				// selects the maximum-stock script.
				if ("ESTOQUE_MIN".equals(conf.getTipoRessuprimento())) {
					queNecessidadeRepo.loadSql(RessuprimentoFiliaisHelper.class, "queNecesEstMin.sql");
				} else {
					queNecessidadeRepo.loadSql(RessuprimentoFiliaisHelper.class, "queNecesEstMax.sql");
				}
				// The reserve flag comes from each destination row, unlike the availability query,
				// which uses the configuration-wide flag.
				queNecessidadeRepo.setNamedParameter("CONSIDRESERVA", destino.asString("CONSIDRESERVA"));
				queNecessidadeRepo.setNamedParameter("CODEMPDEST", destino.asBigDecimal("CODEMPDEST"));
				// With a destination passed, only the destination's own CODLOCAL restricts the
				// query, and only when it is non-zero.
				addFiltroLocal(queNecessidadeRepo, conf, destino);

				// A saved product filter is inlined by uncommenting the FILTRO_PRODUTO block and
				// replacing its placeholder with the "AND ..." text from getBasicWhere; an empty
				// expression leaves the block commented out.
				if (StringUtils.isNotEmpty(conf.getIdFiltroProduto())) {
					String expression = getExpressionFromPersonalizedFilter(dwfFacade, conf.getIdFiltroProduto(), "filtroProduto");
					if (StringUtils.isNotEmpty(expression)) {
						queNecessidadeRepo.removeSQLComment("FILTRO_PRODUTO");
						StringUtils.replaceString("${FILTRO_PRODUTO}", expression, queNecessidadeRepo.getSqlBuf(), true);
					}
				}
				// Same mechanism for the needed-stock filter, which is compiled against the
				// Estoque entity instead of Produto.
				if (StringUtils.isNotEmpty(conf.getIdFiltroEstNecessario())) {
					String expression = getExpressionFromPersonalizedFilter(dwfFacade, conf.getIdFiltroEstNecessario(), "filtroEstoqueNecessario");
					if (StringUtils.isNotEmpty(expression)) {
						queNecessidadeRepo.removeSQLComment("FILTRO_ESTOQUE_NECESSARIO");
						StringUtils.replaceString("${FILTRO_ESTOQUE_NECESSARIO}", expression, queNecessidadeRepo.getSqlBuf(), true);
					}
				}

				ResultSet rs = queNecessidadeRepo.executeQuery();

				// True makes buildProduto read QTDREPOSICAO as the quantity and leave the local
				// unset.
				boolean necessidadeProd = true;
				ProdutoReposicao produto = null;
				Collection<ProdutoReposicao> produtos = new LinkedList<ProdutoReposicao>();
				while (rs.next()) {
					produto = buildProduto(rs, necessidadeProd);
					produtos.add(produto);
				}

				// Destinations whose query returns no rows are left out of the map, so they never
				// get documents.
				if (produtos.size() > 0)
					// adicionar produto a mapa
					produtosReposicao.put(destino.asBigDecimal("CODEMPDEST"), produtos);

			} finally {
				NativeSql.releaseResources(queNecessidadeRepo);
			}
		}
		return produtosReposicao;

	}

	/**
	 * Walks destinations in configured order with a counter starting at 1; a destination is copied
	 * only when its PRIORIDADE equals the counter and its company has products. The products are
	 * cloned with that priority stamped on them and the counter then advances. Example: PRIORIDADE
	 * 1 and 2 with products for both gives two entries, stamped 1 and 2.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<BigDecimal, Collection> ordenarPrioridadeEmpresas(ConfigRessuprimento conf, Map<BigDecimal, Collection> produtosReposicao,
			Map<BigDecimal, Collection> produtosReposicaoOrdenado) {
		BigDecimal paridadeIni = BigDecimalUtil.valueOf(1L);
		for (DynamicVO destinoVO : conf.getRessupDestino()) {
			BigDecimal codEmpDest = destinoVO.asBigDecimal("CODEMPDEST");
			BigDecimal prioridade = destinoVO.asBigDecimal("PRIORIDADE");

			if (paridadeIni.compareTo(prioridade) == 0) {
				for (Map.Entry<BigDecimal, Collection> empresaProdutosEntryf : produtosReposicao.entrySet()) {
					if (codEmpDest.compareTo(empresaProdutosEntryf.getKey()) == 0) {

						Collection<ProdutoReposicao> prdR = empresaProdutosEntryf.getValue();
						Collection<ProdutoReposicao> produtods = new LinkedList<ProdutoReposicao>();
						ProdutoReposicao produtoReposicaos = new ProdutoReposicao();
						for (ProdutoReposicao produtoReposicao : prdR) {

							produtoReposicaos = produtoReposicao.buildClone();
							produtoReposicaos.setPrioridade(paridadeIni);
							produtods.add(produtoReposicaos);

						}

						produtosReposicaoOrdenado.put(empresaProdutosEntryf.getKey(), produtods);

						paridadeIni = paridadeIni.add(BigDecimalUtil.valueOf(1L));
					}
				}
			}
		}
		return produtosReposicaoOrdenado;
	}

	/**
	 * Turns a saved personalized filter into an inline SQL fragment; returns null when the filter
	 * or its criteria cannot be found.
	 */
	private static String getExpressionFromPersonalizedFilter(EntityFacade entityFacade, String resourceID, String chave) throws Exception {

		PersonalizedFilterUtil.FilterInfo filter = getFilterInfo(resourceID, chave);
		CompiledCriteria criteria = getFiltro(entityFacade, filter);

		StringBuffer buf = getBasicWhere(criteria);
		return buf == null ? null : buf.toString();

	}

	/**
	 * The key selects the root entity: "filtroProduto" maps to Produto and both stock keys map to
	 * Estoque. Any other key leaves the entity null, and the TGFPROD alias to E is set in every
	 * case.
	 */
	private static PersonalizedFilterUtil.FilterInfo getFilterInfo(String filterResourceID, String chave) {
		String entityName = null;
		Map<String, String> aliases = new HashMap();
		if ("filtroProduto".equals(chave)) {
			entityName = "Produto";
		} else if (("filtroEstoqueNecessario".equals(chave)) || ("filtroEstoqueDisponivel".equals(chave))) {
			entityName = "Estoque";
		}
		PersonalizedFilterUtil.FilterInfo filter = new PersonalizedFilterUtil.FilterInfo(entityName, filterResourceID, BigDecimal.ZERO);

		aliases.put("TGFPROD", "E");

		filter.setAliases(aliases);
		return filter;
	}

	/**
	 * Reads the selected filter's parameters and expression children and compiles them with the
	 * DAO of the root entity. A missing filter (ObjectNotFoundException) yields null, which
	 * callers treat as no filter.
	 */
	private static CompiledCriteria getFiltro(EntityFacade entityFacade, PersonalizedFilterUtil.FilterInfo filter) throws Exception {
		CompiledCriteria filterCriteria = null;

		try {
			Element selectedFilter = PersonalizedFilterUtil.getSelectedsFilter(entityFacade, filter.getResourceID(), BigDecimal.ZERO);
			if (selectedFilter != null) {
				Element parametersElement = selectedFilter.getChild("parameters");
				Collection parameters = ParameterUtils.processParameters(parametersElement);
				Element expressionElement = selectedFilter.getChild("expression");
				String expression = XMLUtils.getContentAsString(expressionElement);

				EntityDAO entityDao = DataDictionaryUtils.getDao(filter.getRootEntity(), entityFacade);
				filterCriteria = entityDao.buildCompiledCriteria(expression, filter.getAliases(), parameters.toArray());
			}
		} catch (ObjectNotFoundException ignored) {
		}
		return filterCriteria;
	}

	/**
	 * Inlines the criteria parameters positionally into each "?" and prefixes the text with "AND
	 * ". Null becomes '', BigDecimal its double text, Timestamp a quoted DD/MM/YYYY date, and
	 * anything else a quoted string with single quotes doubled. Example: "CODPROD = ? AND DESCR =
	 * ?" with 10 and O'X gives "AND CODPROD = 10.0 AND DESCR = 'O''X'".
	 */
	private static StringBuffer getBasicWhere(CompiledCriteria criteria) throws Exception {
		StringBuffer buf;
		if (criteria == null) {
			return null;
		}

		Collection<Object> params = criteria.getParams();
		buf = new StringBuffer();
		if ((params != null) && (!params.isEmpty())) {
			Object[] p = params.toArray();
			int i = 0;
			buf.append("AND ");
			Matcher m = Pattern.compile("\\?").matcher(criteria.getWhere());
			while (m.find()) {
				String strValue;

				// Parameters are consumed in the order the placeholders appear, so the criteria
				// must list them in that same order.
				Object value = p[(i++)];
				if (value == null) {
					strValue = "''";
				} else if (value.getClass() == BigDecimal.class) {
					strValue = String.valueOf(((BigDecimal) value).doubleValue());
				} else if (value.getClass() == Timestamp.class) {
					strValue = "'" + TimeUtils.formataDDMMYYYY(value) + "'";
				} else
					strValue = "'" + value.toString().replace("'", "''") + "'";

				// quoteReplacement keeps "$" or "\" inside a value from being read as group
				// references by appendReplacement.
				m.appendReplacement(buf, Matcher.quoteReplacement(strValue));
			}
			// Copies the text after the last placeholder; without it the end of the WHERE clause
			// would be lost.
			m.appendTail(buf);
		} else {
			// Both branches prefix the WHERE text with "AND ".
			buf.append("AND " + criteria.getWhere());
		}

		return buf;
	}

	/**
	 * Monta produto para reposição
	 * 
	 * @param rs
	 * @param necessidadeProd
	 * @return
	 * @throws SQLException
	 */
	private static ProdutoReposicao buildProduto(ResultSet rs, boolean necessidadeProd) throws SQLException {
		// Necessity rows carry no local and use QTDREPOSICAO; availability rows carry CODLOCAL and
		// use QTDDISPONIVEL, so one row is one product, control and local.
		ProdutoReposicao produto = new ProdutoReposicao();
		produto.setCodProd(rs.getBigDecimal("CODPROD"));
		produto.setCodEmp(rs.getBigDecimal("CODEMP"));
		produto.setControle(rs.getString("CONTROLE"));
		if (necessidadeProd) {
			produto.setQtdProduto(rs.getBigDecimal("QTDREPOSICAO"));
		} else {
			produto.setCodLocal(rs.getBigDecimal("CODLOCAL"));
			produto.setQtdProduto(rs.getBigDecimal("QTDDISPONIVEL"));
		}
		return produto;
	}

	/**
	 * Obtem disponibilidade do estoque de origem
	 * 
	 * @param jdbc
	 * @param conf
	 * @return
	 * @throws Exception
	 */
	private static Collection getDisponibilidadeOrigem(EntityFacade dwfFacade, JdbcWrapper jdbc, ConfigRessuprimento conf) throws Exception {
		// Availability is read only for the origin company from the configuration, across all its
		// locals unless a fixed local applies.
		Collection produtosDisponiveis = new ArrayList();

		NativeSql queDisponibilidadeRepo = null;
		try {
			queDisponibilidadeRepo = new NativeSql(jdbc);
			queDisponibilidadeRepo.setReuseStatements(true);
			queDisponibilidadeRepo.loadSql(RessuprimentoFiliaisHelper.class, "queDispEstoque.sql");
			// The configuration's reserve setting is passed to the script as "S" or "N".
			queDisponibilidadeRepo.setNamedParameter("CONSIDRESERVA", conf.isUtilizaReserva() ? "S" : "N");
			queDisponibilidadeRepo.setNamedParameter("CODEMP", conf.getCodEmp());
			// With no destination, the local filter is added only for the "FIXO" origin mode with
			// a local configured.
			addFiltroLocal(queDisponibilidadeRepo, conf, null);

			// "MAIOR_DISP" uncomments the ordering block with DESC so higher availability comes
			// first; other modes leave that block commented.
			if ("MAIOR_DISP".equals(conf.getLocalOrigemSelecionado())) {
				queDisponibilidadeRepo.removeSQLComment("ORDER_MAIOR_MENOR_DISPONIBILIDADE");
				StringUtils.replaceString("${ORDER_MAIOR_MENOR_DISPONIBILIDADE}", " DESC ", queDisponibilidadeRepo.getSqlBuf(), true);
			}

			// The product filter is reused here so both sides of the pairing see the same product
			// set.
			if (StringUtils.isNotEmpty(conf.getIdFiltroProduto())) {
				String expression = getExpressionFromPersonalizedFilter(dwfFacade, conf.getIdFiltroProduto(), "filtroProduto");
				if (StringUtils.isNotEmpty(expression)) {
					queDisponibilidadeRepo.removeSQLComment("FILTRO_PRODUTO");
					StringUtils.replaceString("${FILTRO_PRODUTO}", expression, queDisponibilidadeRepo.getSqlBuf(), true);
				}
			}
			// The available-stock filter is compiled against Estoque, like the needed-stock
			// filter.
			if (StringUtils.isNotEmpty(conf.getIdFiltroEstDisponivel())) {
				String expression = getExpressionFromPersonalizedFilter(dwfFacade, conf.getIdFiltroEstDisponivel(), "filtroEstoqueDisponivel");
				if (StringUtils.isNotEmpty(expression)) {
					queDisponibilidadeRepo.removeSQLComment("FILTRO_ESTOQUE_DISPONIVEL");
					StringUtils.replaceString("${FILTRO_ESTOQUE_DISPONIVEL}", expression, queDisponibilidadeRepo.getSqlBuf(), true);
				}
			}

			ResultSet rs = queDisponibilidadeRepo.executeQuery();

			// False makes buildProduto read CODLOCAL and QTDDISPONIVEL.
			boolean necessidadeProd = false;
			ProdutoReposicao produto = null;
			while (rs.next()) {
				produto = buildProduto(rs, necessidadeProd);
				produtosDisponiveis.add(produto);
			}

		} finally {
			NativeSql.releaseResources(queDisponibilidadeRepo);
		}

		return produtosDisponiveis;
	}

	/**
	 * The destination's own local wins when a destination is given. For the origin query a local
	 * is applied only in "FIXO" mode, and zero or null locals add no filter.
	 */
	private static void addFiltroLocal(NativeSql query, ConfigRessuprimento conf, DynamicVO destino) {
		if (destino != null) {
			if (!BigDecimalUtil.isNullOrZero(destino.asBigDecimal("CODLOCAL"))) {
				buildFiltroLocal(query, destino.asBigDecimal("CODLOCAL"));
			}
		}

		else if (("FIXO".equals(conf.getLocalOrigemSelecionado())) && (conf.getCodLocal() != null)) {
			buildFiltroLocal(query, conf.getCodLocal());
		}
	}

	/**
	 * Uncomments and fills two placeholders, one on the item's origin local (alias ITE) and one on
	 * the stock local (alias E). Example: local 101 gives " AND ITE.CODLOCALORIG = 101 " and " AND
	 * E.CODLOCAL = 101 ".
	 */
	private static void buildFiltroLocal(NativeSql query, BigDecimal codLocal) {
		String filtroLocal;
		filtroLocal = " AND ITE.CODLOCALORIG = " + codLocal.toString() + " ";
		query.removeSQLComment("FILTRO_LOCAL_ITE");
		StringUtils.replaceString("${FILTRO_LOCAL_ITE}", filtroLocal, query.getSqlBuf(), true);
		filtroLocal = " AND E.CODLOCAL = " + codLocal.toString() + " ";
		query.removeSQLComment("FILTRO_LOCAL_EST");
		StringUtils.replaceString("${FILTRO_LOCAL_EST}", filtroLocal, query.getSqlBuf(), true);
	}

	/**
	 * Each seasonal row is applied in turn to every needed product of every destination, so two
	 * active rows compound: the second increase is applied to the already increased quantity.
	 * QTDACRES defaults to zero when null.
	 */
	private static void aplicarSazonalidade(Map<BigDecimal, Collection> produtosReposicao, Collection<DynamicVO> sazonsVO) {
		if ((sazonsVO == null) || (produtosReposicao == null)) {
			return;
		}
		for (DynamicVO sazonVO : sazonsVO) {
			BigDecimal percAcrescimo;

			percAcrescimo = sazonVO.asBigDecimalOrZero("QTDACRES");

			for (Map.Entry<BigDecimal, Collection> entry : produtosReposicao.entrySet()) {
				Collection<ProdutoReposicao> produtos = entry.getValue();

				if (produtos != null) {
					for (ProdutoReposicao produto : produtos) {
						produto.setQtdProduto(RessuprimentoFiliaisUtil.aplicarPercAcrescReposicao(percAcrescimo, produto.getQtdProduto()));
					}
				}
			}
		}
	}

	/**
	 * Builds the XML layout CACHelper reads: a nota element with one cabecalho child and an itens
	 * child holding one item per VO, in list order.
	 */
	private static Element buildNotaElement(DynamicVO cab, List<DynamicVO> itens) {
		Element notaElem = new Element("nota");

		Element cabecalho = RessuprimentoFiliaisUtil.buildElement(cab, "cabecalho");
		notaElem.addContent(cabecalho);

		Element itensElem = new Element("itens");
		for (DynamicVO itemVO : itens) {
			itensElem.addContent(RessuprimentoFiliaisUtil.buildElement(itemVO, "item"));
		}
		notaElem.addContent(itensElem);
		return notaElem;
	}

	/**
	 * Inserts one outgoing/incoming pair inside a single transaction. Returns success entries plus
	 * the error entries collected along the way, or null when the pair lacks either side.
	 */
	private static List<DetailtHistoricoFiliais> incluirDocumentos(Documentos documentos) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// The wrapper lets the anonymous transaction block hand its list back to this method.
		FinalWrapper<List<DetailtHistoricoFiliais>> historicoFilialVO = new FinalWrapper<List<DetailtHistoricoFiliais>>();

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServiceContext ctx = null;
					List<DetailtHistoricoFiliais> detail = new ArrayList<DetailtHistoricoFiliais>();
					try {
						// criar o contexto de serviço
						ctx = RessuprimentoFiliaisHelper.buildServiceContext();

						// Both sides must exist; otherwise nothing is inserted and the wrapper
						// stays empty, so the method returns null, which processar skips.
						if ((documentos.getEntradas() != null) && (documentos.getSaidas() != null)) {
							List<RessuprimentoFiliaisHelper.DocumentoProcessado> docsProc = new ArrayList<RessuprimentoFiliaisHelper.DocumentoProcessado>();

							DocumentoSaida docSaida = documentos.getSaidas();

							Element saidaElem = RessuprimentoFiliaisHelper.buildNotaElement(docSaida.getCabSaida(),
									docSaida.getItensSaida());

							RessuprimentoFiliaisHelper.DocumentoProcessado docSaidaProc;
							// The outgoing note is inserted first with a zero origin company,
							// which makes doIncluirDocumentos record its failure entries as
							// outgoing.
							docSaidaProc = doIncluirDocumentos(ctx, saidaElem, BigDecimalUtil.ZERO_VALUE, detail);
							if (!docSaidaProc.isSuccess()) {
								// A failed outgoing confirmation aborts the pair, so no incoming
								// note is created without its outgoing one.
								throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00874", new Exception("Erro ao gravar documento."));
							}

							docSaidaProc.setEntrada(false);

							docsProc.add(docSaidaProc);

							DocumentoEntrada docEntrada = documentos.getEntradas();
							Element entradaElem = RessuprimentoFiliaisHelper.buildNotaElement(docEntrada.getCabEntrada(),
									docEntrada.getItensEntrada());

							RessuprimentoFiliaisHelper.DocumentoProcessado docEntradaProc;
							// The incoming note uses the outgoing note's company as origin; a
							// non-zero origin makes its failure entries count as incoming.
							docEntradaProc = doIncluirDocumentos(ctx, entradaElem, docSaida.getCabSaida().asBigDecimal("CODEMP"), detail);
							if (!docEntradaProc.isSuccess()) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00874", new Exception("Erro ao gravar documento."));
							}
							docEntradaProc.setEntrada(true);
							docsProc.add(docEntradaProc);

							// One tipo 0 entry per processed note; CODPARC, the partner set by
							// inserirCodParc, is stored as the destination company.
							for (RessuprimentoFiliaisHelper.DocumentoProcessado docProc : docsProc) {
								DynamicVO notaVO = docProc.getNotaVO();
								RessuprimentoFiliaisHelper.DetailtHistoricoFiliais detailtHistoricoFiliais = new RessuprimentoFiliaisHelper.DetailtHistoricoFiliais();
								detailtHistoricoFiliais.setTipo(Integer.valueOf(0));
								detailtHistoricoFiliais.setEntrada(docProc.isEntrada());
								detailtHistoricoFiliais.setNumeroUnico(notaVO.asBigDecimal("NUNOTA"));
								detailtHistoricoFiliais.setCodEmpOrigem(notaVO.asBigDecimal("CODEMP"));
								detailtHistoricoFiliais.setCodEmpresaDestino(notaVO.asBigDecimal("CODPARC"));
								if(docProc.isEntrada()) {
									// For the incoming note, the attended count is the number of
									// ItemNota rows, not the sum of quantities; outgoing notes
									// record zero.
									detailtHistoricoFiliais.setQtdAtendida(BigDecimalUtil.valueOf(notaVO.asCollection("ItemNota").size()));
								}else {
									detailtHistoricoFiliais.setQtdAtendida(BigDecimalUtil.ZERO_VALUE);
								}
								detailtHistoricoFiliais.setQtdNaoAtendida(BigDecimalUtil.ZERO_VALUE);
								detail.add(detailtHistoricoFiliais);
							}
							historicoFilialVO.setWrapperReference(detail);
						}
					} catch (Exception e) {
						// The entries gathered so far are stored before cancellation is signalled
						// with COM_E00873; the original exception is not attached to it.
						historicoFilialVO.setWrapperReference(detail);
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00873",
								new JapeSession.CanceledTransactionException());
					} finally {
						if (ctx != null) {
							ctx.unregistry();
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return historicoFilialVO.getWrapperReference();
	}

	/**
	 * Inserts one note through incluirNotaInterno and then confirms it with the CAC confirmation
	 * rules. Failures are turned into tipo 1 history entries; a zero codEmpOrig marks them as
	 * outgoing, any other value as incoming.
	 */
	private static DocumentoProcessado doIncluirDocumentos(ServiceContext ctx, Element notaElem, BigDecimal codEmpOrig,
			List<DetailtHistoricoFiliais> historicoFiliais) throws Exception {

		// adicionar conteúdo no elemento requestBody do contexto atual
		Element requestBody = new Element("requestBody");
		requestBody.addContent(notaElem);
		// The request body is replaced on each call, and incluirNotaInterno reads the nota element
		// from it.
		ctx.setRequestBody(requestBody);

		boolean isSuccess = true;
		String erro = "Não foi possível confirmar o pedido gerado pelo agendamento.";
		DynamicVO notaVO = incluirNotaInterno(ctx, codEmpOrig, historicoFiliais);
		// NUNOTA is read back from the attribute that incluirNotaInterno writes on the nota
		// element after the header is created.
		BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");

		BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

		Element itensElem = notaElem.getChild("itens");
		// Items are rebuilt from the XML only to describe them in failure entries.
		Collection<DynamicVO> notaItensVO = getListaItensVO(itensElem);

		try {

			// A note whose STATUSNOTA is "L" right after insertion skips the confirmation call and
			// counts as success.
			if ("L".equalsIgnoreCase(notaVO.asString("STATUSNOTA"))) {
				isSuccess = true;
			} else {
				// The confirmed state replaces notaVO, so the status check and later history
				// entries see the values after confirmation.
				PrePersistEntityState persiste = ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras);
				notaVO = persiste.getNewVO();

				// Any rule error marks failure and appends the first error's message; otherwise a
				// note still at status "A" after confirmation fails with the first rule message.
				if (!bRegras.getErros().isEmpty()) {
					erro = erro + ((bRegras.getErros() != null) ? " Motivo: " + ((Exception) bRegras.getErros().iterator().next()).getMessage() : "");
					isSuccess = false;
				} else if ("A".equalsIgnoreCase(notaVO.asString("STATUSNOTA"))) {
					erro = erro
							+ (bRegras.getMensagens() != null ? " Motivo: " + bRegras.getMensagens().iterator().next().toString() : "");
					isSuccess = false;
				}
			}
			// One failure entry per item gives per-product detail; with no parsable items a single
			// default entry is recorded instead.
			if (!isSuccess) {
				if (!notaItensVO.isEmpty()) {
					for (DynamicVO itens : notaItensVO) {
						DetailtHistoricoFiliais detailtHistoricoFiliais = new DetailtHistoricoFiliais();
						if (BigDecimalUtil.isNullOrZero(codEmpOrig)) {
							detailtHistoricoFiliais.setEntrada(false);
						} else {
							detailtHistoricoFiliais.setEntrada(true);
						}
						detailtHistoricoFiliais.setCodEmpresaDestino(notaVO.asBigDecimal("CODEMP"));
						detailtHistoricoFiliais.setCodEmpOrigem(codEmpOrig);
						detailtHistoricoFiliais.setCodProd(itens.asBigDecimal("CODPROD"));
						detailtHistoricoFiliais.setNumeroUnico(nuNota);
						detailtHistoricoFiliais.setQtdDisponivel(itens.asBigDecimal("QTDNEG"));
						detailtHistoricoFiliais.setQtdNecessaria(itens.asBigDecimal("QTDNEG"));
						detailtHistoricoFiliais.setMotivoErro(erro);
						detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
						historicoFiliais.add(detailtHistoricoFiliais);
					}
				} else {
					DetailtHistoricoFiliais detailtHistoricoFiliais = criarHistoricoDefault(codEmpOrig, BigDecimal.ZERO);
					detailtHistoricoFiliais.setMotivoErro(erro);
					detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
					historicoFiliais.add(detailtHistoricoFiliais);
				}
			}
		} catch (Exception e) {
			// Exceptions get the same per-item entries with the exception's message and are
			// rethrown, so callers never see a DocumentoProcessado for them.
			e.printStackTrace();
			erro = "Não foi possível confirmar o pedido gerado pelo agendamento. ";
			erro = erro + (e.getMessage() != null ? "Motivo: " + e.getMessage() : "");

			if (!notaItensVO.isEmpty()) {
				for (DynamicVO itens : notaItensVO) {
					DetailtHistoricoFiliais detailtHistoricoFiliais = new DetailtHistoricoFiliais();
					if (BigDecimalUtil.isNullOrZero(codEmpOrig)) {
						detailtHistoricoFiliais.setEntrada(false);
					} else {
						detailtHistoricoFiliais.setEntrada(true);
					}
					detailtHistoricoFiliais.setCodEmpOrigem(codEmpOrig);
					detailtHistoricoFiliais
							.setCodEmpresaDestino(notaVO != null ? notaVO.asBigDecimal("CODEMP") : BigDecimal.ZERO);
					detailtHistoricoFiliais.setCodProd(itens.asBigDecimal("CODPROD"));
					detailtHistoricoFiliais.setNumeroUnico(nuNota);
					detailtHistoricoFiliais.setQtdDisponivel(itens.asBigDecimal("QTDNEG"));
					detailtHistoricoFiliais.setQtdNecessaria(itens.asBigDecimal("QTDNEG"));
					detailtHistoricoFiliais.setMotivoErro(erro);
					detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
					historicoFiliais.add(detailtHistoricoFiliais);
				}
			} else {
				DetailtHistoricoFiliais detailtHistoricoFiliais = criarHistoricoDefault(codEmpOrig, BigDecimal.ZERO);
				detailtHistoricoFiliais.setMotivoErro(erro);
				detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
				historicoFiliais.add(detailtHistoricoFiliais);
			}

			throw e;
		}
		return new DocumentoProcessado(notaVO, isSuccess);
	}

	/**
	 * Only the outgoing step is called here; inserirDocumentoSaida builds the incoming note for
	 * each outgoing one itself.
	 */
	private static List<Documentos> gerarDocumentos(EntityFacade dwfFacade, ConfigRessuprimento conf,
			List<DetailtHistoricoFiliais> historicoFiliais) throws Exception {

		// 2. Inserir DocumentoSaida
		List<Documentos> documentos;
		documentos = inserirDocumentoSaida(dwfFacade, conf, historicoFiliais);

		return documentos;
	}

	/**
	 * Calcula a quantidade ainda disponível do produto no local, descontando
	 * o que já foi incluído nos itens de saída
	 * 
	 * @param itemNotas
	 * @return
	 */
	private static BigDecimal calcularItensDispo(List<DynamicVO> itemNotas, BigDecimal codlocal, BigDecimal codProd,
			List<ProdutoReposicao> prod) {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal total2 = BigDecimalUtil.ZERO_VALUE;

		for (ProdutoReposicao produtoReposicao : prod) {
			if (produtoReposicao.getCodLocal().compareTo(codlocal) == 0
					&& produtoReposicao.getCodProd().compareTo(codProd) == 0) {
				total = total.add(produtoReposicao.getQtdProduto());
			}
		}

		for (DynamicVO itemSaida : itemNotas) {
			if (itemSaida.asBigDecimal("CODLOCALORIG").compareTo(codlocal) == 0
					&& itemSaida.asBigDecimal("CODPROD").compareTo(codProd) == 0) {
				total2 = total2.add(itemSaida.asBigDecimal("QTDNEG"));
			}
		}

		return total.subtract(total2);
	}

	/**
	 * True when any entry's local differs from the first entry's; a null or empty list returns
	 * false.
	 */
	private static boolean isLocalDiferente(List<ProdutoReposicao> produtosDisponiveis) {
		boolean isDiferente = false;
		if ((produtosDisponiveis == null) || (produtosDisponiveis.isEmpty())) {
			return isDiferente;
		}
		BigDecimal localDefaund = produtosDisponiveis.get(0).getCodLocal();

		for (ProdutoReposicao produtoReposicao : produtosDisponiveis) {
			if (localDefaund.compareTo(produtoReposicao.getCodLocal()) != 0) {
				isDiferente = true;
			}
		}

		return isDiferente;
	}

	/**
	 * Monta as informações do cabeçalho da nota, e os itens do documento
	 * 
	 * @param dwfFacade
	 * @param conf
	 * @return
	 * @throws Exception
	 */
	private static List<Documentos> inserirDocumentoSaida(EntityFacade dwfFacade, ConfigRessuprimento conf,
			List<DetailtHistoricoFiliais> historicoFiliais) throws Exception {
		List<Documentos> ddGerados = new ArrayList<Documentos>();
		try {
			String estoqueDisponivel = conf.getConfigEstoqueDisponivel();
			String localOrigemSelecionado = conf.getLocalOrigemSelecionado();
			DynamicVO cabSaidaVO;
			DynamicVO itemVO;
			DynamicVO cabModVO = null;
			// The outgoing note model, the origin company and the fixed local all come from the
			// configuration.
			BigDecimal codModeloMovSaida = conf.getCodModeloMov();
			BigDecimal codEmpSaida = conf.getCodEmp();
			BigDecimal codLocalSaida = conf.getCodLocal();

			// A missing model, a failed lookup or a zero model all add a "no note model" history
			// entry and abort the whole generation; the failure goes on to the caller.
			if (!BigDecimalUtil.isNullOrZero(codModeloMovSaida)) {
				try {
					// The model number is looked up in CabecalhoNota here, while buildCabVO later
					// reads CabecalhoNotaModelo with the same number.
					cabModVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { codModeloMovSaida });
				} catch (Exception e) {
					historicoFiliais.add(criarHistoricoDefault(codEmpSaida, BigDecimal.ZERO));
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new Exception(""));
				}
			}

			if ((BigDecimalUtil.isNullOrZero(codModeloMovSaida)) || (cabModVO == null)) {
				historicoFiliais.add(criarHistoricoDefault(codEmpSaida, BigDecimal.ZERO));
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new Exception(""));
			}

			// For the proportional rule, each needed product records the first positive
			// availability found with the same product and trimmed control as its original
			// available total. The zero check keeps that first match: rows of 30 and then 20 store
			// 30.
			if (estoqueDisponivel.equals("PROPORCIONAL")) {
				for (Map.Entry<BigDecimal, Collection> empresaProdutosEntry : conf.getProdutosReposicao().entrySet()) {
					Collection<ProdutoReposicao> produtosNecess = empresaProdutosEntry.getValue();

					for (ProdutoReposicao produtoReposicao : produtosNecess) {
						for (ProdutoReposicao produtoDisp : conf.getProdutosDisponiveis()) {
							if ((produtoDisp.getQtdProduto().compareTo(BigDecimal.ZERO) > 0)
									&& (produtoReposicao.getCodProd().compareTo(produtoDisp.getCodProd()) == 0)) {
								if (ComercialUtils.trimControleEstoque(produtoReposicao.getControle())
										.equals(ComercialUtils.trimControleEstoque(produtoDisp.getControle()))) {
									if (produtoReposicao.getQtdTotProdDispOriginal().compareTo(BigDecimal.ZERO) == 0) {
										produtoReposicao.setQtdTotProdDispOriginal(produtoDisp.getQtdProduto());
									}
								}
							}
						}
					}
				}
			}

			DocumentoSaida docSaida = null;

			// The map order is the destination priority order, and a new outgoing document is
			// started for each destination.
			for (Map.Entry<BigDecimal, Collection> empresaProdutosEntry : conf.getProdutosReposicao().entrySet()) {
				docSaida = new DocumentoSaida();
				BigDecimal codEmpDest = empresaProdutosEntry.getKey();
				Collection<ProdutoReposicao> produtosNeces = empresaProdutosEntry.getValue();

				cabSaidaVO = null;

				if ((produtosNeces != null) && (produtosNeces.size() > 0)) {

					// Montar cabeçalho
					cabSaidaVO = buildCabVO(dwfFacade, codModeloMovSaida, historicoFiliais);
					fillCabNotaFields(cabSaidaVO, codEmpSaida);

					for (ProdutoReposicao produtoNeces : produtosNeces) {
						// Two totals are kept: one computed with no generated documents and one
						// that takes into account the documents already generated for earlier
						// destinations in this loop.
						produtoNeces.setQtdTotProdNecesOriginal(conf.getQtdTotNecessaria(produtoNeces, null));
						produtoNeces.setQtdTotProdNecess(conf.getQtdTotNecessaria(produtoNeces, ddGerados));

						// Only the available entries matching this needed product are considered
						// for it.
						List<ProdutoReposicao> produtosDisponiveis = conf.getProdutosDisponiveis(produtoNeces);

						// No matching availability means a tipo 1 entry and no item for this
						// product.
						if (produtosDisponiveis.isEmpty()) {
							DetailtHistoricoFiliais historicoFilial = criarHistoricoDefault(codEmpSaida, codEmpDest, produtoNeces);
							historicoFilial.setQtdNecessaria(produtoNeces.getQtdProduto());
							historicoFilial
									.setMotivoErro("Não foi possível gerar pedido para o produto  " + produtoNeces.getCodProd()
											+ ", pois não há disponibilidade de estoque para o mesmo na empresa de origem");
							historicoFilial.setTipo(Integer.valueOf(1));
							historicoFilial.setNumeroUnico(cabSaidaVO.asBigDecimal("NUNOTA"));
							historicoFiliais.add(historicoFilial);
						} else {
							boolean isLocaisDiferentes = isLocalDiferente(produtosDisponiveis);
							// Total available for the product and control across all locals, since
							// no local is passed.
							BigDecimal qtdTotProdDisp = getQtdTotalProdutos(produtosDisponiveis, produtoNeces, null);

							// When the need exceeds the total, the flagged proportional split or
							// the "PRIORIDADE" rule places partial items. Any other rule adds no
							// item for a short product. With enough stock, the item is chosen by
							// the local layout and origin mode.
							if (produtoNeces.getQtdTotProdNecess().compareTo(qtdTotProdDisp) > 0) {
								if (produtosDisponiveis.get(0).isProporcionalizar()) {
									DetailtHistoricoFiliais historicoFilial = criarHistoricoDefault(codEmpSaida, codEmpDest, produtoNeces);
									historicoFilial.setQtdNecessaria(produtoNeces.getQtdProduto());
									historicoFilial.setMotivoErro("Não foi possível atender completamente a necessidade para o produto "
											+ produtoNeces.getCodProd()
											+ ", pois não há disponibilidade de estoque para o mesmo na empresa de origem");
									historicoFilial.setTipo(Integer.valueOf(1));
									historicoFilial.setNumeroUnico(cabSaidaVO.asBigDecimal("NUNOTA"));
									historicoFiliais.add(historicoFilial);
									// Example: this destination needs 30, the original total need
									// is 60 and the original availability 40, so 30 / 60 × 40 =
									// 20, rounded to the product's DECQTD.
									BigDecimal qtdProporcional = getQtdNecessProporcional(produtoNeces,
											produtoNeces.getQtdTotProdDispOriginal(), dwfFacade);

									if (isLocaisDiferentes) {
										// Across several locals, each item takes the smaller of
										// the remaining proportional quantity and what
										// calcularItensDispo says is left at that local; the loop
										// stops once the proportional quantity reaches zero.
										for (ProdutoReposicao produtoDisp : produtosDisponiveis) {
											BigDecimal totalDispNoLocal = calcularItensDispo(docSaida.getItensSaida(),
													produtoDisp.getCodLocal(), produtoDisp.getCodProd(), produtosDisponiveis);

											itemVO = buildItemVO(produtoDisp, dwfFacade);
											itemVO.setProperty("CODLOCALORIG", produtoDisp.getCodLocal());
											itemVO.setProperty("DISP_ATENDE_NECES", "N");
											itemVO.setProperty("COD_EMP_DEST", codEmpDest);
											itemVO.setProperty("QTD_TOT_DISP", totalDispNoLocal);
											itemVO.setProperty("AGRUP_PARA_BAIXO", produtoDisp.isRealizarAgrupParaBaixo());

											if (qtdProporcional.compareTo(totalDispNoLocal) <= 0) {
												itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdProporcional);
												fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
												// After an item, the available entry is reduced by
												// QTDNEG, which may differ from the requested amount
												// once the minimum grouping is applied.
												qtdProporcional = qtdProporcional.subtract(qtdProporcional);
											} else {
												itemVO.setProperty("QTD_NEG_SEM_AGRUP", totalDispNoLocal);
												fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
												qtdProporcional = qtdProporcional.subtract(itemVO.asBigDecimal("QTDNEG"));
											}

											docSaida.getItensSaida().add(itemVO);
											produtoDisp.setQtdProduto(
													produtoDisp.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));

											// When grouping lowered the quantity below the
											// request, the local is flagged so getQtdItemAgrupMin
											// recalculates later items from it with the
											// alternative mode.
											if (itemVO.asBigDecimal("QTDNEG").compareTo(itemVO.asBigDecimal("QTD_NEG_SEM_AGRUP")) < 0) {
												produtoDisp.setRealizarAgrupParaBaixo(true);
											}

											if (qtdProporcional.compareTo(BigDecimal.ZERO) == 0) {
												break;
											}
										}
									} else {
										// With a single local the item is capped at the total
										// available; the need and available totals are stored on
										// both products for later steps.
										produtoNeces.setQtdProporcional(qtdProporcional);
										produtoNeces.setQtdTotProdDisp(qtdTotProdDisp);
										ProdutoReposicao produtoDisp = produtosDisponiveis.get(0);

										produtoDisp.setQtdTotProdDisp(qtdTotProdDisp);
										itemVO = buildItemVO(produtoDisp, dwfFacade);
										itemVO.setProperty("CODLOCALORIG", produtoDisp.getCodLocal());
										itemVO.setProperty("DISP_ATENDE_NECES", "N");
										itemVO.setProperty("COD_EMP_DEST", codEmpDest);
										itemVO.setProperty("QTD_TOT_DISP", produtoDisp.getQtdProduto());
										itemVO.setProperty("AGRUP_PARA_BAIXO", produtoDisp.isRealizarAgrupParaBaixo());

										if (qtdProporcional.compareTo(qtdTotProdDisp) <= 0) {
											itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdProporcional);
										} else {
											itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdTotProdDisp);
										}

										fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
										produtoDisp.setQtdProduto(produtoDisp.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));

										if (itemVO.asBigDecimal("QTDNEG").compareTo(itemVO.asBigDecimal("QTD_NEG_SEM_AGRUP")) > 0) {
											produtoDisp.setRealizarAgrupParaBaixo(true);
										}

										docSaida.getItensSaida().add(itemVO);
									}
								} else if (estoqueDisponivel.equals("PRIORIDADE")) {
									// Under "PRIORIDADE" each destination asks for its full need;
									// because destinations are handled in priority order and stock
									// is reduced in place, lower PRIORIDADE values are served
									// first.
									BigDecimal qtdNecessaria = produtoNeces.getQtdProduto();

									if (isLocaisDiferentes) {
										for (ProdutoReposicao produtoDisp : produtosDisponiveis) {
											BigDecimal totalDispNoLocal = calcularItensDispo(docSaida.getItensSaida(),
													produtoDisp.getCodLocal(), produtoDisp.getCodProd(), produtosDisponiveis);
											itemVO = buildItemVO(produtoDisp, dwfFacade);
											itemVO.setProperty("CODLOCALORIG", produtoDisp.getCodLocal());
											itemVO.setProperty("DISP_ATENDE_NECES", "N");
											itemVO.setProperty("COD_EMP_DEST", codEmpDest);
											itemVO.setProperty("QTD_TOT_DISP", qtdTotProdDisp);

											// The full need is compared against what is left at
											// this local; if it fits, one item covers it,
											// otherwise the local's remainder is taken and the
											// loop continues.
											if (produtoNeces.getQtdProduto().compareTo(totalDispNoLocal) <= 0) {
												itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdNecessaria);
												fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
												qtdNecessaria = qtdNecessaria.subtract(qtdNecessaria);
											} else {
												itemVO.setProperty("QTD_NEG_SEM_AGRUP", totalDispNoLocal);
												fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
												qtdNecessaria = qtdNecessaria.subtract(itemVO.asBigDecimal("QTDNEG"));
											}

											// Every item that places less than the full need adds
											// a tipo 1 shortage entry, so a need spread over two
											// locals can produce two entries.
											if (produtoNeces.getQtdProduto().compareTo(itemVO.asBigDecimal("QTDNEG")) > 0) {

												DetailtHistoricoFiliais historicoFilial = criarHistoricoDefault(codEmpSaida, codEmpDest,
														produtoNeces);
												historicoFilial.setQtdNecessaria(produtoNeces.getQtdProduto());
												historicoFilial.setMotivoErro(
														"Não foi possível atender completamente a necessidade para o produto "
																+ produtoNeces.getCodProd()
																+ ", pois não há disponibilidade de estoque para o mesmo na empresa de origem");
												historicoFilial.setTipo(Integer.valueOf(1));
												historicoFilial.setNumeroUnico(cabSaidaVO.asBigDecimal("NUNOTA"));
												historicoFiliais.add(historicoFilial);
											}

											docSaida.getItensSaida().add(itemVO);
											produtoDisp.setQtdProduto(
													produtoDisp.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));

											if (qtdNecessaria.compareTo(BigDecimal.ZERO) == 0) {
												break;
											}
										}
									} else {
										produtoNeces.setQtdTotProdDisp(qtdTotProdDisp);

										ProdutoReposicao produtoDisp = produtosDisponiveis.get(0);
										produtoDisp.setQtdTotProdDisp(qtdTotProdDisp);
										itemVO = buildItemVO(produtoDisp, dwfFacade);

										itemVO.setProperty("CODLOCALORIG", produtoDisp.getCodLocal());
										itemVO.setProperty("DISP_ATENDE_NECES", "N");
										itemVO.setProperty("COD_EMP_DEST", codEmpDest);
										itemVO.setProperty("QTD_TOT_DISP", produtoDisp.getQtdProduto());

										// Single-local case: the item asks for the need or the
										// total available, whichever is smaller, and a shortage
										// entry is added when QTDNEG ends below the need.
										if (qtdNecessaria.compareTo(qtdTotProdDisp) <= 0) {
											itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdNecessaria);
										} else {
											itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdTotProdDisp);
										}

										fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);

										if (qtdNecessaria.compareTo(itemVO.asBigDecimal("QTDNEG")) > 0) {

											DetailtHistoricoFiliais historicoFilial = criarHistoricoDefault(codEmpSaida, codEmpDest,
													produtoNeces);
											historicoFilial.setQtdNecessaria(produtoNeces.getQtdProduto());
											historicoFilial.setMotivoErro("Não foi possível atender completamente a necessidade para o produto "
													+ produtoNeces.getCodProd()
													+ ", pois não há disponibilidade de estoque para o mesmo na empresa de origem");
											historicoFilial.setTipo(Integer.valueOf(1));
											historicoFilial.setNumeroUnico(cabSaidaVO.asBigDecimal("NUNOTA"));
											historicoFiliais.add(historicoFilial);
										}

										produtoDisp.setQtdProduto(produtoDisp.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));
										docSaida.getItensSaida().add(itemVO);
									}
								}
							} else if (isLocaisDiferentes) {
								// With enough stock spread over several locals, the need is filled
								// local by local; items are marked "S" to show that availability
								// covers the need.
								BigDecimal qtdTotProdNecess = produtoNeces.getQtdProduto();
								itemVO = null;

								for (ProdutoReposicao produtoDisp : produtosDisponiveis) {
									BigDecimal totalDisp = calcularItensDispo(docSaida.getItensSaida(), produtoDisp.getCodLocal(),
											produtoDisp.getCodProd(), produtosDisponiveis);
									itemVO = buildItemVO(produtoNeces, dwfFacade);
									itemVO.setProperty("CODLOCALORIG", produtoDisp.getCodLocal());
									itemVO.setProperty("DISP_ATENDE_NECES", "S");
									itemVO.setProperty("COD_EMP_DEST", codEmpDest);
									itemVO.setProperty("QTD_TOT_DISP", totalDisp);
									itemVO.setProperty("AGRUP_PARA_BAIXO", produtoDisp.isRealizarAgrupParaBaixo());

									if (qtdTotProdNecess.compareTo(totalDisp) <= 0) {
										itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdTotProdNecess);
										fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
										docSaida.getItensSaida().add(itemVO);
										produtoDisp.setQtdProduto(produtoDisp.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));
										qtdTotProdNecess = qtdTotProdNecess.subtract(qtdTotProdNecess);
									} else if ((!BigDecimalUtil.isNullOrZero(qtdTotProdDisp))
											&& (qtdTotProdDisp.compareTo(BigDecimalUtil.ZERO_VALUE) > 0)) {
										itemVO.setProperty("QTD_NEG_SEM_AGRUP", totalDisp);

										fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
										docSaida.getItensSaida().add(itemVO);
										produtoDisp.setQtdProduto(produtoDisp.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));
										qtdTotProdNecess = qtdTotProdNecess.subtract(itemVO.asBigDecimal("QTDNEG"));
									}

									// Checks the last built item, so the grouping flag is set on
									// the local that produced it.
									if (itemVO.asBigDecimal("QTDNEG").compareTo(itemVO.asBigDecimal("QTD_NEG_SEM_AGRUP")) > 0) {
										produtoDisp.setRealizarAgrupParaBaixo(true);
									}

									if (qtdTotProdNecess.compareTo(BigDecimal.ZERO) == 0) {
										break;
									}
								}
							} else if ("FIXO".equals(localOrigemSelecionado)) {
								// In "FIXO" mode the whole need goes on one item at the configured
								// local.
								itemVO = buildItemVO(produtoNeces, dwfFacade);
								itemVO.setProperty("CODLOCALORIG", codLocalSaida);
								itemVO.setProperty("DISP_ATENDE_NECES", "S");
								itemVO.setProperty("COD_EMP_DEST", codEmpDest);
								itemVO.setProperty("QTD_TOT_DISP", qtdTotProdDisp);
								itemVO.setProperty("QTD_NEG_SEM_AGRUP", produtoNeces.getQtdProduto());
								fillItemNotaFields(dwfFacade, cabSaidaVO, itemVO);
								docSaida.getItensSaida().add(itemVO);
							} else {
								// With a single local in the other modes, items come from
								// gerarItensApartirDisponivel, which reads the stored available
								// total.
								produtoNeces.setQtdTotProdDisp(qtdTotProdDisp);

								docSaida.getItensSaida().addAll(gerarItensApartirDisponivel(dwfFacade, cabSaidaVO, produtoNeces, conf,
										codEmpDest, produtosDisponiveis));
							}
						}
					}
					// The header is attached only when at least one item was placed; a destination
					// with no items therefore yields no Documentos.
					if (docSaida.getItensSaida().size() > 0) {
						docSaida.setCabSaida(cabSaidaVO);
					}
				}

				if (docSaida.getCabSaida() != null) {
					Documentos documentos = new Documentos();
					documentos.setSaidas(docSaida);
					// The incoming note is built from this outgoing note's items; inserirCodParc
					// then cross-assigns the partners of the two companies.
					documentos.setEntradas(inserirDocumentoEntrada(dwfFacade, conf, docSaida, historicoFiliais, ddGerados));

					inserirCodParc(documentos);

					// ddGerados grows as destinations are processed and feeds the need totals of
					// later destinations.
					ddGerados.add(documentos);
				}
			}
		} catch (Exception e) {
			// The exception is printed and rethrown, so the generation stops at the first failure.
			System.out.println(e);
			throw e;
		}

		return ddGerados;
	}

	/**
	 * Adds the product and its current need and available totals to the default entry; callers
	 * usually overwrite the message and the needed quantity afterwards.
	 */
	private static RessuprimentoFiliaisHelper.DetailtHistoricoFiliais criarHistoricoDefault(BigDecimal codEmpSaida, BigDecimal codEmpEnt,
			ProdutoReposicao produtoNeces) {
		DetailtHistoricoFiliais historicoFilial = criarHistoricoDefault(codEmpSaida, codEmpEnt);
		historicoFilial.setCodProd(produtoNeces.getCodProd());
		historicoFilial.setQtdNecessaria(produtoNeces.getQtdTotProdNecess());
		historicoFilial.setQtdDisponivel(produtoNeces.getQtdTotProdDisp());
		return historicoFilial;
	}

	/**
	 * Every field starts at zero with tipo 1 and the "no note model" message, which callers
	 * replace when the failure has another reason.
	 */
	private static RessuprimentoFiliaisHelper.DetailtHistoricoFiliais criarHistoricoDefault(BigDecimal codEmpSaida, BigDecimal codEmpEnt) {
		DetailtHistoricoFiliais historicoFilial = new DetailtHistoricoFiliais();
		historicoFilial.setCodEmpOrigem(codEmpSaida);
		historicoFilial.setCodEmpresaDestino(codEmpEnt);
		historicoFilial.setCodProd(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setNumeroUnico(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setQtdNecessaria(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setQtdDisponivel(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setMotivoErro("Não foi possível incluir o pedido. Motivo: Não existe modelo de nota cadastrado.");
		historicoFilial.setTipo(Integer.valueOf(1));
		return historicoFilial;
	}

	/**
	 * Cross-assigns partners: the incoming header gets the partner linked to the outgoing company,
	 * and the outgoing header gets the partner of the incoming company. Example: outgoing company
	 * 1 and incoming company 5 give the incoming note company 1's partner and the outgoing note
	 * company 5's partner.
	 */
	private static void inserirCodParc(Documentos documento) throws Exception {
		if ((documento != null) && (documento.getEntradas() != null) && (documento.getSaidas() != null)) {
			if ((documento.getEntradas().getCabEntrada() != null) && (documento.getSaidas().getCabSaida() != null)) {
				DynamicVO entVO = documento.getEntradas().getCabEntrada();
				DynamicVO saidaVO = documento.getSaidas().getCabSaida();
				DynamicVO parceiroVO = getParceiroVO(saidaVO.asBigDecimalOrZero("CODEMP"));
				entVO.setProperty("CODPARC", parceiroVO.asBigDecimalOrZero("CODPARC"));
				documento.getEntradas().setCabEntrada(entVO);

				parceiroVO = getParceiroVO(entVO.asBigDecimalOrZero("CODEMP"));
				saidaVO.setProperty("CODPARC", parceiroVO.asBigDecimalOrZero("CODPARC"));
				documento.getSaidas().setCabSaida(saidaVO);
			}
		}
	}

	/**
	 * Merges outgoing items that share destination, product and control into one incoming item by
	 * summing QTDNEG. Example: 5 from local 1 and 4 from local 2 become one item of 9. The local
	 * is then replaced by the destination's local, and an item with no local gets a history entry
	 * instead.
	 */
	private static DocumentosRessuprimento.DocumentoEntrada inserirDocumentoEntrada(EntityFacade dwfFacade, ConfigRessuprimento conf,
			DocumentosRessuprimento.DocumentoSaida docSaida, List<DetailtHistoricoFiliais> historicoFiliais,
			List<Documentos> ddGerados) throws Exception {
		DocumentoEntrada docEntrada = new DocumentoEntrada();
		if (docSaida.getCabSaida() != null)
			try {
				List<BigDecimal> codEmpresasDestinoAtendidas = new LinkedList<BigDecimal>();
				List<DynamicVO> itensSaidaUnicos = new ArrayList<DynamicVO>();

				BigDecimal qtdNecesAtendida = BigDecimal.ZERO;
				for (DynamicVO itemSaida : docSaida.getItensSaida()) {
					// Clones keep the QTDNEG sums on the merged list from changing the outgoing
					// items.
					DynamicVO newItemVO = itemSaida.buildClone();

					if (!codEmpresasDestinoAtendidas.contains(newItemVO.asBigDecimal("COD_EMP_DEST"))) {
						codEmpresasDestinoAtendidas.add(newItemVO.asBigDecimal("COD_EMP_DEST"));
					}

					if (itensSaidaUnicos.size() == 0) {
						itensSaidaUnicos.add(newItemVO);
					} else {

						// The lookup compares against the original outgoing item; the first clone
						// kept for a key receives the added quantities.
						DynamicVO itemAdc = getItemVOFromList(itensSaidaUnicos, itemSaida);
						if (itemAdc == null) {
							itensSaidaUnicos.add(newItemVO);
						} else {
							qtdNecesAtendida = itemAdc.asBigDecimalOrZero("QTDNEG").add(itemSaida.asBigDecimalOrZero("QTDNEG"));
							itemAdc.setProperty("QTDNEG", qtdNecesAtendida);
						}
					}
				}

				if (itensSaidaUnicos.size() > 0) {
					// Every item of one outgoing note carries the same destination, so in practice
					// one configured destination matches and one incoming header is built.
					for (DynamicVO destinoVO : conf.getRessupDestino()) {
						BigDecimal codEmpDest = destinoVO.asBigDecimal("CODEMPDEST");
						if (codEmpresasDestinoAtendidas.contains(codEmpDest)) {

							// The incoming header is copied from the destination's own model
							// (CODMODDEST) and filled with the destination company.
							DynamicVO cabEntradaVO = buildCabVO(dwfFacade, destinoVO.asBigDecimal("CODMODDEST"), historicoFiliais);
							fillCabNotaFields(cabEntradaVO, codEmpDest);

							for (DynamicVO itemSaida : itensSaidaUnicos) {

								if (itemSaida.asBigDecimal("COD_EMP_DEST").compareTo(codEmpDest) == 0) {
									BigDecimal codProd = itemSaida.asBigDecimal("CODPROD");
									BigDecimal codLocalDestino = getLocalDestino(destinoVO, codProd);

									if (BigDecimalUtil.isNullOrZero(codLocalDestino)) {
										DetailtHistoricoFiliais historicoFilial = new DetailtHistoricoFiliais();
										historicoFilial.setMotivoErro(
												"Não foi possível atender pois não foi encontrado Local para fazer a movimentação");
										historicoFilial.setTipo(Integer.valueOf(1));
										historicoFilial.setCodEmpresaDestino(codEmpDest);
										// Entries for items without a local carry the
										// configuration's availability and need totals for the
										// item, not the merged quantity.
										historicoFilial.setQtdDisponivel(conf.getQtdTotDisponivel(itemSaida));
										historicoFilial.setQtdNecessaria(conf.getQtdTotNecessaria(itemSaida, ddGerados));
										historicoFilial.setCodProd(codProd);
										historicoFiliais.add(historicoFilial);
									} else {
										// The incoming item is copied from the merged outgoing
										// item; the transient helper fields are copied explicitly
										// so insertion and grouping can still read them.
										DynamicVO itemVO = RessuprimentoFiliaisUtil.createVObySource(dwfFacade, itemSaida, "ItemNota");
										itemVO.setAceptTransientProperties(true);
										itemVO.setProperty("CODLOCALORIG", codLocalDestino);
										itemVO.setProperty("DISP_ATENDE_NECES", itemSaida.asString("DISP_ATENDE_NECES"));
										itemVO.setProperty("PRIORIDADE_DEST", destinoVO.asBigDecimal("PRIORIDADE"));
										itemVO.setProperty("AGRUP_MIN", itemSaida.asBigDecimal("AGRUP_MIN"));
										itemVO.setProperty("QTD_TOT_DISP", itemSaida.asBigDecimal("QTD_TOT_DISP"));

										docEntrada.getItensEntrada().add(itemVO);
									}
								}

							}

							if (docEntrada.getItensEntrada().size() > 0) {
								docEntrada.setCabEntrada(cabEntradaVO);
							}
						}
					}
				}
			} catch (Exception e) {
				// Exceptions are printed and not rethrown, so whatever incoming note was built so
				// far is returned.
				System.out.println(e);
			}

		return docEntrada;
	}

	/**
	 * Applies the product's minimum grouping to the requested quantity with mode 4. A non-positive
	 * result falls back to the requested quantity. A result above the available total, or a local
	 * flagged by AGRUP_PARA_BAIXO, is recalculated with mode 5.
	 */
	private static BigDecimal getQtdItemAgrupMin(DynamicVO itemConsultado) {
		BigDecimal qtdTotProdDisp = itemConsultado.asBigDecimal("QTD_TOT_DISP");
		BigDecimal agrupMin = itemConsultado.asBigDecimal("AGRUP_MIN");
		BigDecimal qtdNegSemAgrup = itemConsultado.asBigDecimal("QTD_NEG_SEM_AGRUP");
		BigDecimal qtdAgrupItemConsultado;
		qtdAgrupItemConsultado = RessuprimentoFiliaisUtil.calcularAgrupMin(agrupMin, qtdNegSemAgrup, 4);

		if (qtdAgrupItemConsultado.compareTo(BigDecimal.ZERO) > 0) {
			if (itemConsultado.containsProperty("AGRUP_PARA_BAIXO")) {
				if ((qtdAgrupItemConsultado.compareTo(qtdTotProdDisp) > 0)
						|| ((Boolean) itemConsultado.getProperty("AGRUP_PARA_BAIXO"))) {
					qtdAgrupItemConsultado = RessuprimentoFiliaisUtil.calcularAgrupMin(agrupMin, qtdNegSemAgrup, 5);
				}
			} else if (qtdAgrupItemConsultado.compareTo(qtdTotProdDisp) > 0) {
				qtdAgrupItemConsultado = RessuprimentoFiliaisUtil.calcularAgrupMin(agrupMin, qtdNegSemAgrup, 5);
			}
		} else {
			qtdAgrupItemConsultado = qtdNegSemAgrup;
		}

		return qtdAgrupItemConsultado;
	}

	/**
	 * Items match on destination, product and control; the listed item's destination is read with
	 * a zero default.
	 */
	private static DynamicVO getItemVOFromList(List<DynamicVO> listVO, DynamicVO item) {
		if (listVO != null) {
			for (DynamicVO itemAdc : listVO) {
				if ((itemAdc.asBigDecimalOrZero("COD_EMP_DEST").compareTo(item.asBigDecimal("COD_EMP_DEST")) == 0) && (itemAdc
						.asBigDecimal("CODPROD").compareTo(item.asBigDecimal("CODPROD")) == 0) && (itemAdc.asString("CONTROLE").equals(item.asString("CONTROLE")))) {
					return itemAdc;
				}
			}
		}

		return null;
	}

	/**
	 * Returns zero unless both the current total need and the given availability are positive;
	 * otherwise it scales this destination's share of the original total need by the availability,
	 * then rounds to the product's DECQTD when the product is found.
	 */
	private static BigDecimal getQtdNecessProporcional(ProdutoReposicao produtoNeces, BigDecimal qtdTotalDisp, EntityFacade ent)
			throws Exception {
		BigDecimal qtdProporcional = BigDecimal.ZERO;
		if ((BigDecimalUtil.getValueOrZero(produtoNeces.getQtdTotProdNecess()).compareTo(BigDecimal.ZERO) > 0)
				&& (BigDecimalUtil.getValueOrZero(qtdTotalDisp).compareTo(BigDecimal.ZERO) > 0)) {
			qtdProporcional = produtoNeces.getQtdProduto()
					.divide(produtoNeces.getQtdTotProdNecesOriginal(), BigDecimalUtil.MATH_CTX).multiply(qtdTotalDisp);

			DynamicVO produtoVO = (DynamicVO) ent.findEntityByPrimaryKeyAsVO("Produto", produtoNeces.getCodProd());

			if (produtoVO != null) {
				qtdProporcional = BigDecimalUtil.getRounded(qtdProporcional, produtoVO.asInt("DECQTD"));
			}
		}
		return qtdProporcional;
	}

	/**
	 * Without a local, it sums the quantities of every entry whose product and control equal the
	 * consulted product's. Example: entries of 12 and 8 for product 3 with control "A" total 20,
	 * and entries with other controls are ignored. A null list gives zero.
	 */
	private static BigDecimal getQtdTotalProdutos(Collection<ProdutoReposicao> produtos, ProdutoReposicao produtoConsultado,
			BigDecimal codLocal) {
		BigDecimal qtdTotal = BigDecimal.ZERO;
		if (produtos != null) {
			for (ProdutoReposicao produto : produtos) {
				if (codLocal != null) {
					if ((BigDecimalUtil.getValueOrZero(produtoConsultado.getCodLocal()).compareTo(codLocal) == 0)
							&& (BigDecimalUtil.getValueOrZero(produtoConsultado.getCodProd()).compareTo(produto.getCodProd()) == 0)
							&& (produtoConsultado.getControle().equals(produto.getControle()))) {
						qtdTotal = qtdTotal.add(produtoConsultado.getQtdProduto());
					}
				} else if ((BigDecimalUtil.getValueOrZero(produtoConsultado.getCodProd()).compareTo(produto.getCodProd()) == 0)
						&& (produtoConsultado.getControle().equals(produto.getControle()))) {
					qtdTotal = qtdTotal.add(produto.getQtdProduto());
				}
			}
		}
		return qtdTotal != null ? qtdTotal : BigDecimal.ZERO;
	}

	/**
	 * Picks the locals for a need within a single local's availability. The list is sorted in
	 * place, highest quantity first for "MAIOR_DISP" and lowest first otherwise. If the first
	 * local covers the need, one item takes it all; otherwise each local adds an item for the
	 * smaller of its quantity and what is still missing.
	 */
	private static List gerarItensApartirDisponivel(EntityFacade dwfFacade, DynamicVO cabVO, ProdutoReposicao produtoNeces,
			ConfigRessuprimento conf, BigDecimal codEmpDest, List<ProdutoReposicao> produtosDisponiveis) throws Exception {
		List<DynamicVO> itens = new ArrayList<DynamicVO>();
		DynamicVO itemVO = null;
		if ((produtosDisponiveis != null) && (produtosDisponiveis.size() > 0)) {
			final String localOrigemSelecionado = conf.getLocalOrigemSelecionado();

			Collections.sort(produtosDisponiveis, new Comparator<ProdutoReposicao>() {
				public int compare(ProdutoReposicao prod1, ProdutoReposicao prod2) {
					if ("MAIOR_DISP".equals(localOrigemSelecionado)) {
						return prod1.getQtdProduto().compareTo(prod2.getQtdProduto()) > 0 ? -1
								: prod2.getQtdProduto().compareTo(prod1.getQtdProduto()) > 0 ? 1 : 0;
					}

					return prod2.getQtdProduto().compareTo(prod1.getQtdProduto()) > 0 ? -1
							: prod1.getQtdProduto().compareTo(prod2.getQtdProduto()) > 0 ? 1 : 0;
				}
			});

			ProdutoReposicao produtoDisponivel = (ProdutoReposicao) produtosDisponiveis.get(0);

			if ((produtoDisponivel == null) || (produtoDisponivel.getQtdProduto().compareTo(produtoNeces.getQtdProduto()) < 0)) {

				// nem o primeiro ja atende a necessidade, adiciona todos
				// os itens com o COD_LOCAL respectivo (maior/menor
				// disponibilidade)
				BigDecimal qtdNecessaria = BigDecimalUtil.isNullOrZero(produtoNeces.getQtdProporcional()) ? produtoNeces.getQtdProduto()
						: produtoNeces.getQtdProporcional();
				// Example with "MAIOR_DISP", need 50 and locals holding 30, 15 and 10: items of 30
				// and 15 take whole locals, and the third item takes the missing 5.
				BigDecimal qtdUtilizada = BigDecimal.ZERO;
				BigDecimal qtdFaltante = BigDecimal.ZERO;
				for (ProdutoReposicao produtoDisp : produtosDisponiveis) {
					qtdFaltante = qtdNecessaria.subtract(qtdUtilizada);

					if (qtdUtilizada.compareTo(qtdNecessaria) != 0) {

						itemVO = buildItemVO(produtoNeces, dwfFacade);
						itemVO.setProperty("CODLOCALORIG", produtoDisp.getCodLocal());
						itemVO.setProperty("DISP_ATENDE_NECES", "N");
						itemVO.setProperty("COD_EMP_DEST", codEmpDest);
						itemVO.setProperty("QTD_TOT_DISP", produtoNeces.getQtdTotProdDisp());
						// When a local is used up, the item is flagged for downward grouping, and
						// the running total adds the grouped QTDNEG rather than the request.
						if (qtdFaltante.compareTo(produtoDisp.getQtdProduto()) >= 0) {
							itemVO.setProperty("QTD_NEG_SEM_AGRUP", produtoDisp.getQtdProduto());
							itemVO.setProperty("AGRUP_PARA_BAIXO", true);

							fillItemNotaFields(dwfFacade, cabVO, itemVO);

							qtdUtilizada = qtdUtilizada.add(itemVO.asBigDecimal("QTDNEG"));
						} else {
							itemVO.setProperty("QTD_NEG_SEM_AGRUP", qtdFaltante);
							itemVO.setProperty("AGRUP_PARA_BAIXO", produtoDisp.isRealizarAgrupParaBaixo());

							fillItemNotaFields(dwfFacade, cabVO, itemVO);

							qtdUtilizada = qtdUtilizada.add(qtdFaltante);
						}

						if (itemVO.asBigDecimal("QTDNEG").compareTo(itemVO.asBigDecimal("QTD_NEG_SEM_AGRUP")) > 0) {
							produtoDisp.setRealizarAgrupParaBaixo(true);
						}

						itens.add(itemVO);
					}
				}

			} else {
				// produto atende a necessidade
				itemVO = buildItemVO(produtoNeces, dwfFacade);
				itemVO.setProperty("CODLOCALORIG", produtoDisponivel.getCodLocal());
				itemVO.setProperty("DISP_ATENDE_NECES", "S");
				itemVO.setProperty("COD_EMP_DEST", codEmpDest);
				itemVO.setProperty("QTD_TOT_DISP", produtoNeces.getQtdTotProdDisp());
				itemVO.setProperty("QTD_NEG_SEM_AGRUP", produtoNeces.getQtdProduto());

				fillItemNotaFields(dwfFacade, cabVO, itemVO);

				// Only this branch reduces the local's available quantity.
				produtoDisponivel.setQtdProduto(produtoDisponivel.getQtdProduto().subtract(itemVO.asBigDecimal("QTDNEG")));

				itens.add(itemVO);
			}
		}
		return itens;
	}

	/**
	 * Destination local fallback, first non-zero wins: the destination row's CODLOCAL, then
	 * EmpresaProdutoImpostos CODLOCALPAD, EmpresaFinanceiro LOCALPAD, Produto CODLOCALPADRAO, and
	 * finally the "com.local.padrao" parameter.
	 */
	private static BigDecimal getLocalDestino(DynamicVO destinoVO, BigDecimal codProd) throws Exception {
		BigDecimal codLocalDestino = destinoVO.asBigDecimal("CODLOCAL");
		if (!BigDecimalUtil.isNullOrZero(codLocalDestino)) {
			return codLocalDestino;
		}

		BigDecimal codEmpDestino = destinoVO.asBigDecimal("CODEMPDEST");
		DynamicVO produtoEmpVO = RessuprimentoFiliaisUtil.getEntityVO("EmpresaProdutoImpostos", new Object[] { codEmpDestino, codProd });
		if ((produtoEmpVO != null) && (!BigDecimalUtil.isNullOrZero(produtoEmpVO.asBigDecimal("CODLOCALPAD")))) {
			return produtoEmpVO.asBigDecimal("CODLOCALPAD");
		}

		DynamicVO empresaVO = RessuprimentoFiliaisUtil.getEntityVO("EmpresaFinanceiro", new Object[] { codEmpDestino });
		if ((empresaVO != null) && (!BigDecimalUtil.isNullOrZero(empresaVO.asBigDecimal("LOCALPAD")))) {
			return empresaVO.asBigDecimal("LOCALPAD");
		}

		DynamicVO produtoVO = RessuprimentoFiliaisUtil.getEntityVO("Produto", new Object[] { codProd });
		if ((produtoVO != null) && (!BigDecimalUtil.isNullOrZero(produtoVO.asBigDecimal("CODLOCALPADRAO")))) {
			return produtoVO.asBigDecimal("CODLOCALPADRAO");
		}

		return (BigDecimal) MGECoreParameter.getParameter("com.local.padrao");
	}

	/**
	 * Copies a CabecalhoNotaModelo into a new CabecalhoNota VO. A null or zero model number adds a
	 * default entry and raises COM_E00877, while a failed lookup adds one and raises COM_E00876.
	 */
	private static DynamicVO buildCabVO(EntityFacade dwfFacade, BigDecimal nuCabModelo, List<DetailtHistoricoFiliais> historicoFiliais)
			throws Exception {
		DynamicVO cabVO = null;
		DynamicVO cabModelo = null;
		if (!BigDecimalUtil.isNullOrZero(nuCabModelo)) {
			try {
				cabModelo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNotaModelo", new Object[] { nuCabModelo });
			} catch (Exception e) {
				historicoFiliais.add(buildDetailHistoricoDefault());
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00876", new Exception(e.getMessage()));
			}
		}

		if (BigDecimalUtil.isNullOrZero(nuCabModelo)) {
			historicoFiliais.add(buildDetailHistoricoDefault());
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00877", new Exception(""));
		}

		cabVO = RessuprimentoFiliaisUtil.createVObySource(dwfFacade, cabModelo, "CabecalhoNota");

		return cabVO;
	}

	/**
	 * All codes and quantities are zero, including the origin company, unlike
	 * criarHistoricoDefault, which records the companies.
	 */
	private static RessuprimentoFiliaisHelper.DetailtHistoricoFiliais buildDetailHistoricoDefault() {
		DetailtHistoricoFiliais historicoFilial = new DetailtHistoricoFiliais();
		historicoFilial.setCodEmpresaDestino(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setCodEmpOrigem(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setCodProd(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setNumeroUnico(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setQtdNecessaria(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setQtdDisponivel(BigDecimalUtil.ZERO_VALUE);
		historicoFilial.setMotivoErro("Não foi possível incluir o pedido. Motivo: Não existe modelo de nota cadastrado.");
		historicoFilial.setTipo(Integer.valueOf(1));
		return historicoFilial;
	}

	/**
	 * Looks up the operation type only when the header has a non-empty CODTIPOPER; otherwise
	 * returns null.
	 */
	private static DynamicVO getTipoOperVO(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = null;

		if ((cabVO != null) && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPOPER")))) {
			BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
		}
		return topVO;
	}

	/**
	 * Same pattern for the negotiation type through CODTIPVENDA.
	 */
	private static DynamicVO getTipVendaVO(DynamicVO cabVO) throws Exception {
		DynamicVO tpvVO = null;

		if ((cabVO != null) && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPVENDA")))) {
			BigDecimal codTipVenda = cabVO.asBigDecimalOrZero("CODTIPVENDA");
			tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
		}
		return tpvVO;
	}

	/**
	 * Resolves a company to its linked partner: the Empresa row's CODPARC is loaded as a Parceiro.
	 * Null results for an empty code, a company without a partner, or a FinderException.
	 */
	private static DynamicVO getParceiroVO(BigDecimal codEmp) throws Exception {
		DynamicVO parcVO = null;

		if (!BigDecimalUtil.isNullOrZero(codEmp)) {
			DynamicVO empVO = null;
			try {
				empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
				if ((empVO != null) && (!BigDecimalUtil.isNullOrZero(empVO.asBigDecimal("CODPARC")))) {
					parcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { empVO.asBigDecimal("CODPARC") });
				}
			} catch (FinderException ignored) {
			}
		}
		return parcVO;
	}

	/**
	 * Fills a copied header for the given company: today's date, zero for tax fields that are
	 * null, and the company's partner. Vendor, ISS retention, transporter and negotiation type
	 * from the partner are set only where the model left them empty.
	 */
	private static void fillCabNotaFields(DynamicVO cabVO, BigDecimal codEmp) throws Exception {

		// campos vazios da nota
		cabVO.setProperty("CODEMP", codEmp);
		cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));

		RessuprimentoFiliaisUtil.setPropertyZeroIfNull(cabVO, "BASEICMS,VLRICMS,BASEIPI,VLRIPI,"
				+ "BASEISS,VLRISS,BASESUBSTIT,VLRSUBST,NUMNOTA");

		DynamicVO parcVO = getParceiroVO(codEmp);

		if (parcVO != null) {
			cabVO.setProperty("CODPARC", parcVO.asBigDecimal("CODPARC"));
			// The partner's vendor is copied only when the header has none and that vendor's
			// TIPVEND is not "C".
			if ((cabVO.getProperty("CODVEND") == null)
					&& (!"C".equals(parcVO.asDymamicVO("Vendedor").asString("TIPVEND")))) {
				cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
			}
			if (cabVO.getProperty("ISSRETIDO") == null)
				cabVO.setProperty("ISSRETIDO", parcVO.getProperty("RETEMISS"));
			DynamicVO cplParcVO = CentralVendaRapidaHelper.getCplParceiroVO(parcVO);
			if (cplParcVO != null) {
				BigDecimal codParcTransp = cplParcVO.asBigDecimal("CODPARCTRANSP");
				if ((cabVO.getProperty("CODPARCTRANSP") == null) && (!BigDecimalUtil.isEmpty(codParcTransp))) {
					cabVO.setProperty("CODPARCTRANSP", codParcTransp);
				}
				BigDecimal codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
				if ((cabVO.getProperty("CODTIPVENDA") == null) && (!BigDecimalUtil.isEmpty(codTipVenda))) {
					DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
					if (tpvVO != null) {
						cabVO.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
						cabVO.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
					}
				}
			}
		}

		// When both operation and negotiation codes are present, updateRelacoes refreshes their
		// change timestamps and TIPMOV; fillItemNotaFields later reads TIPMOV for usage and price.
		if ((cabVO.getProperty("CODTIPOPER") != null) && (cabVO.getProperty("CODTIPVENDA") != null)) {
			updateRelacoes(cabVO);
		}
	}

	/**
	 * Overwrites codes, timestamps and TIPMOV from the current operation and negotiation rows so
	 * the header matches their latest versions.
	 */
	private static void updateRelacoes(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = getTipoOperVO(cabVO);
		DynamicVO tpvVO = getTipVendaVO(cabVO);
		if (topVO != null) {
			cabVO.setProperty("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
			cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		}
		if (tpvVO != null) {
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
	}

	/**
	 * Creates a default ItemNota with product and control only; transient properties are enabled
	 * so the helper keys such as CODLOCALORIG, QTD_NEG_SEM_AGRUP and COD_EMP_DEST can be stored on
	 * it.
	 */
	private static DynamicVO buildItemVO(ProdutoReposicao produto, EntityFacade dwfFacade) throws Exception {
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
		itemVO.setAceptTransientProperties(true);
		itemVO.setProperty("CODPROD", produto.getCodProd());
		itemVO.setProperty("CONTROLE", produto.getControle());

		RessuprimentoFiliaisUtil.setPropertyZeroIfNull(itemVO, "VLRICMS,VLRIPI,BASESUBSTIT,VLRSUBST,VLRDESC,PERCDESC,VLRACRESCDESC");
		return itemVO;
	}

	/**
	 * Order matters: AGRUP_MIN must be set before getQtdItemAgrupMin computes QTDNEG, and QTDNEG
	 * before calcularValorTotal. When the product is not found, none of these fields are set.
	 */
	private static void fillItemNotaFields(EntityFacade dwfFacade, DynamicVO cabVO, DynamicVO itemVO) throws Exception {

		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

		if (prodVO != null) {
			itemVO.setProperty("CODVOL", prodVO.getProperty("CODVOL"));
			itemVO.setProperty("USOPROD",
					ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
			itemVO.setProperty("AGRUP_MIN", prodVO.asBigDecimal("AGRUPMIN"));

			itemVO.setProperty("QTDNEG", getQtdItemAgrupMin(itemVO));

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			// When the operation's USARPRECOCUSTO code appears in this list, unit value and cost
			// come from the cost price for the origin local; otherwise from the price table.
			if ("R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {

				BigDecimal curPreco = ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"),
						cabVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
				itemVO.setProperty("VLRUNIT", curPreco);
				itemVO.setProperty("VLRCUS", curPreco);

			} else {

				// An empty CIF_FOB on the header is passed to the price lookup as "S".
				ComercialUtils.PrecoTabela precoTab = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"),
						cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"),
						itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), TimeUtils.getNow(), itemVO.asString("CONTROLE"),
						cabVO.asString("TIPMOV"), StringUtils.getEmptyAsNull(cabVO.asString("CIF_FOB")) != null ? cabVO.asString("CIF_FOB") : "S");

				itemVO.setProperty("NUTAB", precoTab.getNuTab());
				itemVO.setProperty("VLRUNIT", precoTab.getValorVenda());
				itemVO.setProperty("VLRCUS", precoTab.getValorVenda());
			}

			calcularValorTotal(cabVO, itemVO, prodVO);
		}
	}

	/**
	 * VLRTOT is VLRUNIT × QTDNEG rounded to the product's decimals, or to the alternative-volume
	 * decimals when the item's volume differs from the product's and an alternative volume exists.
	 * Example: 2.345 × 3 = 7.035, rounded to DECVLR places.
	 */
	private static void calcularValorTotal(DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),
				itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));

		boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
		boolean volumeAlternativo = (!volumeIgual) && (volAltVO != null);
		int decVlr = getCasasDecimais(volumeAlternativo, prodVO);

		itemVO.setProperty("VLRTOT",
				BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), decVlr));
	}

	/**
	 * Without an alternative volume or product, two decimal places are used.
	 */
	private static int getCasasDecimais(boolean volumeAlternativo, DynamicVO prodVO) throws Exception {
		if (volumeAlternativo) {
			return UnidadeProdutoUtils.getDecimaisVOA();
		}

		if (prodVO != null) {
			return prodVO.asInt("DECVLR");
		}
		return 2;
	}

	/**
	 * Makes both the authentication and a service context current on this thread;
	 * incluirDocumentos unregisters the context when the transaction block ends.
	 */
	private static ServiceContext buildServiceContext() {
		// Criando autenticação realizada pelo usuário SUP.
		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
				new Integer(Integer.MAX_VALUE));
		authInfo.makeCurrent();

		// Criando o contexto do serviço e inserindo informações de autenticação.
		ServiceContext ctx = new ServiceContext(null);
		ctx.setAutentication(authInfo);
		ctx.makeCurrent();
		return ctx;
	}

	/**
	 * Inserts a note header and then its items from the nota element in the request body. The
	 * header's NUNOTA is written back as an attribute for the confirmation step. Each failure adds
	 * per-item tipo 1 entries before rethrowing, and a nota without cabecalho or itens returns
	 * null without inserting.
	 */
	public static DynamicVO incluirNotaInterno(ServiceContext serviceCtx, BigDecimal codEmpOrig,
			List<DetailtHistoricoFiliais> historicoFiliais) throws Exception {

		Element notaElem = serviceCtx.getRequestBody().getChild("nota");
		if (notaElem == null) {
			// A request body without a nota element raises COM_E00887 before anything is written.
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00887", new Exception("Notas não encontradas."));
		}
		DynamicVO notaVO = null;
		BigDecimal nuNota = null;
		Element cabecalhoElem = notaElem.getChild("cabecalho");
		Element itensElem = notaElem.getChild("itens");
		BarramentoRegra bRegrasCab = null;

		if ((cabecalhoElem != null) && (itensElem != null)) {
			CACHelper cacHelper = new CACHelper();

			try {

				bRegrasCab = cacHelper.incluirAlterarCabecalho(serviceCtx, cabecalhoElem);

				// The new note's VO is taken from the entity in the rule bus state after the
				// header is saved.
				notaVO = (DynamicVO) bRegrasCab.getState().getEntity().getValueObject();

				nuNota = notaVO.asBigDecimal("NUNOTA");

			} catch (Exception e) {

				List<DynamicVO> notaItensVO = getListaItensVO(itensElem);
				if (!notaItensVO.isEmpty()) {
					for (DynamicVO itens : notaItensVO) {
						DetailtHistoricoFiliais detailtHistoricoFiliais = new DetailtHistoricoFiliais();
						detailtHistoricoFiliais.setCodEmpOrigem(codEmpOrig);
						detailtHistoricoFiliais.setCodEmpresaDestino(notaVO != null ? notaVO.asBigDecimal("CODEMP") : BigDecimal.ZERO);
						detailtHistoricoFiliais.setCodProd(itens.asBigDecimal("CODPROD"));
						detailtHistoricoFiliais.setNumeroUnico(BigDecimal.ZERO);
						detailtHistoricoFiliais.setQtdDisponivel(itens.asBigDecimal("QTDNEG"));
						detailtHistoricoFiliais.setQtdNecessaria(itens.asBigDecimal("QTDNEG"));
						detailtHistoricoFiliais.setMotivoErro("Não foi possível incluir o pedido. Motivo: " + e.getMessage());
						detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
						historicoFiliais.add(detailtHistoricoFiliais);
					}
				} else {
					DetailtHistoricoFiliais detailtHistoricoFiliais = criarHistoricoDefault(codEmpOrig, BigDecimal.ZERO);
					detailtHistoricoFiliais.setMotivoErro("Não foi possível incluir o pedido. Motivo: " + e.getMessage());
					detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
					historicoFiliais.add(detailtHistoricoFiliais);
				}
				throw e;
			}

			// Items cannot be attached without the note number, so a missing NUNOTA raises
			// COM_E00210.
			if (nuNota == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00210",
						new MGEModelException("Erro interno: Numero único da nota não informado."));
			}

			if (serviceCtx.getRequestBody().getChild("nota") != null) {
				serviceCtx.getRequestBody().getChild("nota").setAttribute("NUNOTA", nuNota.toString());
			}

			try {
				// Items are attached to the just-created header using the same request context.
				cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensElem, true);
			}

			catch (Exception e) {
				List<DynamicVO> notaItensVO = getListaItensVO(itensElem);
				if (!notaItensVO.isEmpty()) {
					for (DynamicVO item : notaItensVO) {
						DetailtHistoricoFiliais detailtHistoricoFiliais = new DetailtHistoricoFiliais();
						detailtHistoricoFiliais.setCodEmpOrigem(codEmpOrig);
						detailtHistoricoFiliais
								.setCodEmpresaDestino(notaVO != null ? notaVO.asBigDecimal("CODEMP") : BigDecimal.ZERO);
						detailtHistoricoFiliais.setCodProd(item.asBigDecimal("CODPROD"));
						detailtHistoricoFiliais.setNumeroUnico(BigDecimal.ZERO);
						detailtHistoricoFiliais.setQtdDisponivel(item.asBigDecimal("QTDNEG"));
						detailtHistoricoFiliais.setQtdNecessaria(item.asBigDecimal("QTDNEG"));
						detailtHistoricoFiliais
								.setMotivoErro("Não foi possível incluir os itens do pedido. Motivo: " + e.getMessage());
						detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
						historicoFiliais.add(detailtHistoricoFiliais);
					}
				} else {
					DetailtHistoricoFiliais detailtHistoricoFiliais = criarHistoricoDefault(codEmpOrig, BigDecimal.ZERO);
					detailtHistoricoFiliais.setMotivoErro("Não foi possível incluir os itens do pedido. Motivo: " + e.getMessage());
					detailtHistoricoFiliais.setTipo(Integer.valueOf(1));
					historicoFiliais.add(detailtHistoricoFiliais);
				}
				throw e;
			}
		}

		return notaVO;
	}

	/**
	 * Rebuilds ItemNota VOs from the item children of an itens element; any error is printed and
	 * the items parsed so far are returned.
	 */
	public static List getListaItensVO(Element itensElem) throws Exception {

		List<DynamicVO> notaItensVO = new ArrayList<DynamicVO>();

		EntityFacade dwfFacade = null;
		EntityDAO itemDAO = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			itemDAO = dwfFacade.getDAOInstance("ItemNota");

			for (Element itemElem : (List<Element>) itensElem.getChildren("item")) {
				DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
				RessuprimentoFiliaisUtil.fillVoFields(itemElem, itemVO, itemDAO);
				notaItensVO.add(itemVO);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return notaItensVO;
	}

	/**
	 * Result of one note insertion: the final note VO, whether insertion and confirmation
	 * succeeded, and whether it was the incoming side.
	 */
	public static class DocumentoProcessado {
		DynamicVO notaVO;
		boolean isSuccess;
		boolean isEntrada;

		public DocumentoProcessado(DynamicVO notaVO, boolean isSuccess) {
			this.notaVO = notaVO;
			this.isSuccess = isSuccess;
		}

		public DocumentoProcessado(DynamicVO notaVO, boolean isSuccess, boolean isEntrada) {
			this.notaVO = notaVO;
			this.isSuccess = isSuccess;
			this.isEntrada = isEntrada;
		}

		public boolean isEntrada() {
			return isEntrada;
		}

		public void setEntrada(boolean isEntrada) {
			this.isEntrada = isEntrada;
		}

		public DynamicVO getNotaVO() {
			return notaVO;
		}

		public void setNotaVO(DynamicVO notaVO) {
			this.notaVO = notaVO;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}
	}

	/**
	 * Writes one run summary in its own transaction. Nothing is written unless a non-zero
	 * NUAGENDAMENTO is present; the created VO is returned, or null when nothing was written.
	 */
	public DynamicVO gravarHistorico(HistoricoFiliais historicoFiliais) throws Exception {
		JapeSession.SessionHandle hnd = null;
		FinalWrapper<DynamicVO> historicoFilialVO = new FinalWrapper<DynamicVO>();

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServiceContext ctx = null;

					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity historicoVOs = null;
					try {

						DynamicVO historicoVO = (DynamicVO) dwfFacade
								.getDefaultValueObjectInstance("HistoricoRessuprimentoFiliais");
						if ((historicoFiliais != null) && (!BigDecimalUtil.isNullOrZero(historicoFiliais.getNuAgendamento()))) {
							historicoVO.setProperty("NUAGENDAMENTO", historicoFiliais.getNuAgendamento());
							historicoVO.setProperty("TIPOAGE", historicoFiliais.getTipoAge());
							historicoVO.setProperty("SEQUENCIA", historicoFiliais.getSequencia());
							historicoVO.setProperty("NUHISTORICO", historicoFiliais.getNuHistorico());
							historicoVO.setProperty("DHINIEXEC", historicoFiliais.getDhInicioExec());
							historicoVO.setProperty("DHFIMEXEC", historicoFiliais.getDhFimExec());
							historicoVO.setProperty("QTDDOCSSAIDA", historicoFiliais.getQtdDocSaida());
							historicoVO.setProperty("QTDDOCSENTRADA", historicoFiliais.getQtdDocEntrada());
							historicoVO.setProperty("QTDPRODATEND", historicoFiliais.getQtdProdAtendido());
							historicoVO.setProperty("QTDPRODNAOATEND", historicoFiliais.getQtdProdNaoAtendido());
							historicoVO.setProperty("ERRO", historicoFiliais.getDsErro());
							historicoVOs = dwfFacade.createEntity("HistoricoRessuprimentoFiliais", (EntityVO) historicoVO);

							historicoFilialVO.setWrapperReference((DynamicVO) historicoVOs.getValueObject());
						}
					} finally {
						if (ctx != null) {
							ctx.unregistry();
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return historicoFilialVO.getWrapperReference();
	}

	/**
	 * Writes one detail row in its own transaction. Tipo 0 goes to DetalhesProdutoRessuprimento
	 * with keys, companies and note number; any other tipo goes to DetalhesPedidoRessuprimento,
	 * which also stores product, quantities and error text. Entries built by processar carry no
	 * schedule keys, so they must be filled before this call or nothing is written.
	 */
	public void gravarHistoricoDetail(DetailtHistoricoFiliais detailtHistoricoFiliais) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServiceContext ctx = null;
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					try {
						if ((detailtHistoricoFiliais != null)
								&& (!BigDecimalUtil.isNullOrZero(detailtHistoricoFiliais.getNumeroAgendamento()))
								&& (detailtHistoricoFiliais.getTipo() != null)) {
							if (detailtHistoricoFiliais.getTipo().intValue() == 0) {
								DynamicVO historicoVO = (DynamicVO) dwfFacade
										.getDefaultValueObjectInstance("DetalhesProdutoRessuprimento");

								historicoVO.setProperty("NUAGENDAMENTO", detailtHistoricoFiliais.getNumeroAgendamento());
								historicoVO.setProperty("TIPOAGE", detailtHistoricoFiliais.getTipoAge());
								historicoVO.setProperty("SEQUENCIA", detailtHistoricoFiliais.getSequencia());
								historicoVO.setProperty("NUHISTORICO", detailtHistoricoFiliais.getNuHistorico());
								historicoVO.setProperty("NUDETALHE", detailtHistoricoFiliais.getNuDetalhe());
								historicoVO.setProperty("CODEMPORIG", detailtHistoricoFiliais.getCodEmpOrigem());
								historicoVO.setProperty("CODEMPDEST", detailtHistoricoFiliais.getCodEmpresaDestino());

								historicoVO.setProperty("NUNOTA", detailtHistoricoFiliais.getNumeroUnico());
								dwfFacade.createEntity("DetalhesProdutoRessuprimento", (EntityVO) historicoVO);
							} else {
								DynamicVO historicoVO = (DynamicVO) dwfFacade
										.getDefaultValueObjectInstance("DetalhesPedidoRessuprimento");

								historicoVO.setProperty("NUAGENDAMENTO", detailtHistoricoFiliais.getNumeroAgendamento());
								historicoVO.setProperty("TIPOAGE", detailtHistoricoFiliais.getTipoAge());
								historicoVO.setProperty("SEQUENCIA", detailtHistoricoFiliais.getSequencia());
								historicoVO.setProperty("NUHISTORICO", detailtHistoricoFiliais.getNuHistorico());
								historicoVO.setProperty("NUDETALHE", detailtHistoricoFiliais.getNuDetalhe());
								historicoVO.setProperty("CODEMPORIG", detailtHistoricoFiliais.getCodEmpOrigem());
								historicoVO.setProperty("CODEMPDEST", detailtHistoricoFiliais.getCodEmpresaDestino());
								historicoVO.setProperty("NUNOTA", detailtHistoricoFiliais.getNumeroUnico());

								historicoVO.setProperty("CODPROD", detailtHistoricoFiliais.getCodProd());
								historicoVO.setProperty("QTDNECESSARIA", detailtHistoricoFiliais.getQtdNecessaria());
								historicoVO.setProperty("QTDDISPONIVEL", detailtHistoricoFiliais.getQtdDisponivel());
								historicoVO.setProperty("MOTIVOERRO", detailtHistoricoFiliais.getMotivoErro());

								dwfFacade.createEntity("DetalhesPedidoRessuprimento", (EntityVO) historicoVO);
							}
						}
					} finally {
						if (ctx != null) {
							ctx.unregistry();
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Dados de uma execução do ressuprimento, gravados em HistoricoRessuprimentoFiliais

	public static class HistoricoFiliais {
		/**
		 * Together with tipoAge and sequencia this identifies the schedule; gravarHistorico writes
		 * nothing when it is null or zero.
		 */
		private BigDecimal nuAgendamento;
		private String tipoAge;
		private BigDecimal sequencia;
		private BigDecimal nuHistorico;
		private Timestamp dhInicioExec;
		private Timestamp dhFimExec;
		private BigDecimal qtdDocSaida;
		private BigDecimal qtdDocEntrada;
		private BigDecimal qtdProdNaoAtendido;
		private BigDecimal qtdProdAtendido;
		/**
		 * Stored in the ERRO column of the run summary.
		 */
		private String dsErro;

		public String getDsErro() {
			return dsErro;
		}

		public void setDsErro(String dsErro) {
			this.dsErro = dsErro;
		}

		public HistoricoFiliais() {
		}

		public BigDecimal getNuAgendamento() {
			return nuAgendamento;
		}

		public void setNuAgendamento(BigDecimal nuAgendamento) {
			this.nuAgendamento = nuAgendamento;
		}

		public String getTipoAge() {
			return tipoAge;
		}

		public void setTipoAge(String tipoAge) {
			this.tipoAge = tipoAge;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public BigDecimal getNuHistorico() {
			return nuHistorico;
		}

		public void setNuHistorico(BigDecimal nuHistorico) {
			this.nuHistorico = nuHistorico;
		}

		public Timestamp getDhInicioExec() {
			return dhInicioExec;
		}

		public void setDhInicioExec(Timestamp dhInicioExec) {
			this.dhInicioExec = dhInicioExec;
		}

		public Timestamp getDhFimExec() {
			return dhFimExec;
		}

		public void setDhFimExec(Timestamp dhFimExec) {
			this.dhFimExec = dhFimExec;
		}

		public BigDecimal getQtdDocSaida() {
			return qtdDocSaida;
		}

		public void setQtdDocSaida(BigDecimal qtdDocSaida) {
			this.qtdDocSaida = qtdDocSaida;
		}

		public BigDecimal getQtdDocEntrada() {
			return qtdDocEntrada;
		}

		public void setQtdDocEntrada(BigDecimal qtdDocEntrada) {
			this.qtdDocEntrada = qtdDocEntrada;
		}

		public BigDecimal getQtdProdNaoAtendido() {
			return qtdProdNaoAtendido;
		}

		public void setQtdProdNaoAtendido(BigDecimal qtdProdNaoAtendido) {
			this.qtdProdNaoAtendido = qtdProdNaoAtendido;
		}

		public BigDecimal getQtdProdAtendido() {
			return qtdProdAtendido;
		}

		public void setQtdProdAtendido(BigDecimal qtdProdAtendido) {
			this.qtdProdAtendido = qtdProdAtendido;
		}
	}

	/**
	 * One history entry. Tipo 0 records a processed note, and tipo 1 a shortage or failure with a
	 * product, quantities and a message. Only the fields read by gravarHistoricoDetail reach the
	 * database.
	 */
	public static class DetailtHistoricoFiliais {
		private BigDecimal numeroUnico;
		private Timestamp dtNegociacao;
		private String tipoMovimento;
		private BigDecimal codEmpOrigem;
		private BigDecimal nuDetalhe;
		private BigDecimal sequencia;
		private String empreesaOrigem;
		private BigDecimal codEmpresaDestino;
		private String empresaDestino;
		private BigDecimal valorNota;
		/**
		 * Must be non-zero for gravarHistoricoDetail to write the entry.
		 */
		private BigDecimal numeroAgendamento;
		private BigDecimal codProd;
		private String descProd;
		private BigDecimal qtdNecessaria;
		/**
		 * For processed incoming notes this holds the count of note items, not a sum of
		 * quantities.
		 */
		private BigDecimal qtdAtendida;
		private BigDecimal qtdNaoAtendida;
		private BigDecimal qtdDisponivel;
		/**
		 * 0 selects the document detail table and any other value the product/order detail table
		 * when saved.
		 */
		private Integer tipo;
		private BigDecimal nuHistorico;
		private String tipoAge;
		private String motivoErro;
		/**
		 * Set on processed-note and insertion-failure entries; shortage entries leave it false.
		 */
		private boolean isEntrada;

		public boolean isEntrada() {
			return isEntrada;
		}

		public void setEntrada(boolean isEntrada) {
			this.isEntrada = isEntrada;
		}

		public BigDecimal getNuHistorico() {
			return nuHistorico;
		}

		public void setNuHistorico(BigDecimal nuHistorico) {
			this.nuHistorico = nuHistorico;
		}

		public DetailtHistoricoFiliais() {
		}

		public BigDecimal getNumeroUnico() {
			return numeroUnico;
		}

		public void setNumeroUnico(BigDecimal numeroUnico) {
			this.numeroUnico = numeroUnico;
		}

		public Timestamp getDtNegociacao() {
			return dtNegociacao;
		}

		public void setDtNegociacao(Timestamp dtNegociacao) {
			this.dtNegociacao = dtNegociacao;
		}

		public String getTipoMovimento() {
			return tipoMovimento;
		}

		public void setTipoMovimento(String tipoMovimento) {
			this.tipoMovimento = tipoMovimento;
		}

		public BigDecimal getCodEmpOrigem() {
			return codEmpOrigem;
		}

		public void setCodEmpOrigem(BigDecimal codEmpOrigem) {
			this.codEmpOrigem = codEmpOrigem;
		}

		public String getEmpreesaOrigem() {
			return empreesaOrigem;
		}

		public void setEmpreesaOrigem(String empreesaOrigem) {
			this.empreesaOrigem = empreesaOrigem;
		}

		public BigDecimal getCodEmpresaDestino() {
			return codEmpresaDestino;
		}

		public void setCodEmpresaDestino(BigDecimal codEmpresaDestino) {
			this.codEmpresaDestino = codEmpresaDestino;
		}

		public String getEmpresaDestino() {
			return empresaDestino;
		}

		public void setEmpresaDestino(String empresaDestino) {
			this.empresaDestino = empresaDestino;
		}

		public BigDecimal getValorNota() {
			return valorNota;
		}

		public void setValorNota(BigDecimal valorNota) {
			this.valorNota = valorNota;
		}

		public BigDecimal getNumeroAgendamento() {
			return numeroAgendamento;
		}

		public void setNumeroAgendamento(BigDecimal numeroAgendamento) {
			this.numeroAgendamento = numeroAgendamento;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public String getDescProd() {
			return descProd;
		}

		public void setDescProd(String descProd) {
			this.descProd = descProd;
		}

		public BigDecimal getQtdNecessaria() {
			return qtdNecessaria;
		}

		public void setQtdNecessaria(BigDecimal qtdNecessaria) {
			this.qtdNecessaria = qtdNecessaria;
		}

		public BigDecimal getQtdDisponivel() {
			return qtdDisponivel;
		}

		public void setQtdDisponivel(BigDecimal qtdDisponivel) {
			this.qtdDisponivel = qtdDisponivel;
		}

		public Integer getTipo() {
			return tipo;
		}

		public void setTipo(Integer tipo) {
			this.tipo = tipo;
		}

		public BigDecimal getNuDetalhe() {
			return nuDetalhe;
		}

		public void setNuDetalhe(BigDecimal nuDetalhe) {
			this.nuDetalhe = nuDetalhe;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public String getTipoAge() {
			return tipoAge;
		}

		public void setTipoAge(String tipoAge) {
			this.tipoAge = tipoAge;
		}

		public String getMotivoErro() {
			return motivoErro;
		}

		public void setMotivoErro(String motivoErro) {
			this.motivoErro = motivoErro;
		}

		public BigDecimal getQtdAtendida() {
			return qtdAtendida;
		}

		public void setQtdAtendida(BigDecimal qtdAtendida) {
			this.qtdAtendida = qtdAtendida;
		}

		public BigDecimal getQtdNaoAtendida() {
			return qtdNaoAtendida;
		}

		public void setQtdNaoAtendida(BigDecimal qtdNaoAtendida) {
			this.qtdNaoAtendida = qtdNaoAtendida;
		}
	}
}
