package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class AtualizaPrecoVendaCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * PRECOCALC is registered as a stand-alone column only under the same session flag that later
	 * drives the price calculation, so the column and its values appear together.
	 */
	public AtualizaPrecoVendaCrudListener() {
		if (JapeSession.getPropertyAsBoolean("mostrar.preco.calculado", false)) {
			standAloneColumns = new ArrayList<String>();
			standAloneColumns.add("PRECOCALC");
		}
	}

	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Timestamp agora = new Timestamp(System.currentTimeMillis());

			String filtroTodosProdutos = JapeSession.getPropertyAsString("filtro.todos.produtos");
			Collection<DynamicVO> records;
			if (filtroTodosProdutos != null) {
				filtroTodosProdutos = new String(Base64Impl.decode(filtroTodosProdutos));
				Element filtro = XMLUtils.buildDocumentFromString(filtroTodosProdutos).detachRootElement();

				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();

				// codigoTabela is required and is added to params first, so it binds before any
				// optional filter; the optional filters add their values in the order their
				// clauses are appended.
				BigDecimal codigoTabela = XMLUtils.getRequiredAttributeAsBigDecimal(filtro, "codigoTabela");
				params.add(codigoTabela);

				BigDecimal codigoGrupoProduto = XMLUtils.getAttributeAsBigDecimal(filtro, "grupoProduto");
				if (codigoGrupoProduto != null) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("GrupoProduto", codigoGrupoProduto)
							.getValueObject();
					// An analytic group is matched exactly. Any other group, or one whose record
					// is not found, is matched as a code range covering its subgroups.
					if ((vo != null) && ("S".equals(vo.getProperty("ANALITICO")))) {
						where.append(" AND Produto.CODGRUPOPROD = ?");
						params.add(codigoGrupoProduto);
					} else {
						where.append(" AND Produto.CODGRUPOPROD >= ? AND Produto.CODGRUPOPROD < ? ");
						BigDecimal proximoNivel = MGEUtils
								.getProximoNivel(MGEUtils.getMascaraPorParametro("mge.mascara.grupoproduto"),
										codigoGrupoProduto);
						params.add(codigoGrupoProduto);
						params.add(proximoNivel);
					}
				}

				String marca = XMLUtils.getAttributeAsString(filtro, "marca");
				if (marca != null) {
					where.append(" AND Produto.MARCA LIKE ?");
					// Wrapping the brand in % makes this a substring match rather than an equality
					// test.
					params.add("%" + marca + "%");
				}

				String ativo = XMLUtils.getAttributeAsString(filtro, "ativo");
				if (ativo != null) {
					where.append(" AND Produto.ATIVO = ?");
					params.add(ativo);
				}

				String promocao = XMLUtils.getAttributeAsString(filtro, "promocao");
				if (promocao != null) {
					where.append(" AND Produto.PROMOCAO = ?");
					params.add(promocao);
				}

				String usoProduto = XMLUtils.getAttributeAsString(filtro, "usoProduto");
				if (usoProduto != null) {
					where.append(" AND Produto.USOPROD = ?");
					params.add(usoProduto);
				}

				String from = "";

				Element personalFilterElement = filtro.getChild("personalFilter");
				if (personalFilterElement != null) {
					PersonalFilter personalFilter = PersonalFilter.buildFromXml(personalFilterElement);

					// Filters that reference Excecao fields are rejected with error COM_E00116
					// before compiling.
					if (personalFilter.getExpression().contains("Excecao.")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00116", new Exception(
								"Para a opção \"Trazer todos os produtos\" não é possível utilizar filtro personalizado com campos da tabela de Exceção"));
					}

					personalFilter.setAlias("Excecao", "Excecao");
					personalFilter.setAlias("TabelaPreco", "TabelaPreco");
					personalFilter.setAlias("NomeTabelasPreco", "NomeTabelasPreco");
					personalFilter.setAlias("LocalFinanceiro", "LocalFinanceiro");
					personalFilter.setAlias("Produto", "Produto");
					personalFilter.setAlias("GrupoProduto", "GrupoProduto");
					personalFilter.setAlias("Volume", "Volume");

					// The compiled FROM fragment gets a leading comma so it can be appended to the
					// template's table list; a null fragment becomes an empty string.
					EntityDAO.CompiledCriteria criteria = personalFilter.compile("Excecao");
					where.append(" AND ").append(criteria.getWhere());
					from = criteria.getFrom();
					from = from != null ? "," + from : "";
					params.addAll(criteria.getParams());
				}

				NativeSql sqlTodosProdutos = new NativeSql(jdbc);
				sqlTodosProdutos.loadSql(getClass(), "queTodosProdutos.sql");
				// The loaded SQL holds ${from} and ${where} markers; these replacements splice in
				// the joins and conditions built above.
				StringUtils.replaceString("${from}", from.toString(), sqlTodosProdutos.getSqlBuf(), true);
				StringUtils.replaceString("${where}", where.toString(), sqlTodosProdutos.getSqlBuf(), true);
				sqlTodosProdutos.addParameter(params);
				// The whole parameter list is bound twice in a row, so the full filter values
				// repeat in the same order a second time.
				sqlTodosProdutos.addParameter(params);

				EntityDAO daoExcecao = DataDictionaryUtils.getDao("Excecao", dwfEntityFacade);
				records = new ArrayList<DynamicVO>();
				ResultSet rset = sqlTodosProdutos.executeQuery();
				BigDecimal nuTabPadrao = ComercialUtils.getNumeroUnicoTabela(agora, codigoTabela);
				while (rset.next()) {
					BigDecimal nuTab = rset.getBigDecimal("NUTAB");
					// A NUTAB of zero falls back to the table version that ComercialUtils resolves
					// for codigoTabela at the current time.
					if (BigDecimal.ZERO.compareTo(nuTab) == 0) {
						nuTab = nuTabPadrao;
					}
					DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
					vo.setProperty("NUTAB", nuTab);
					vo.setProperty("VLRVENDA", rset.getBigDecimal("VLRVENDA"));
					vo.setProperty("TIPO", rset.getString("TIPO"));
					vo.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
					vo.setProperty("CODLOCAL", rset.getBigDecimal("CODLOCAL"));
					vo.setProperty("CONTROLE", rset.getString("CONTROLE"));
					// The row carries only key and price columns; populating the detached value
					// object fills in the rest of the Excecao fields.
					daoExcecao.populateDeattachedValueObject(vo, null, true, false, false, false);
					records.add(vo);
				}
				rset.close();
				NativeSql.releaseResources(sqlTodosProdutos);
			}
			else {
				records = new ParallelDatasetLoader().loadData(finder);
			}

			// Every record gets PRECOCALC, even when no price is computed, so the stand-alone
			// column always has a value to read.
			for (DynamicVO vo : records) {
				vo.setAceptTransientProperties(true);
				vo.setProperty("PRECOCALC", null);
			}

			if (JapeSession.getPropertyAsBoolean("mostrar.preco.calculado", false)) {
				BigDecimal codTab = JapeSession.getPropertyAsBigDecimal("CODTAB");
				if (codTab != null) {
					Timestamp data = agora;
			        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(data, codTab);
					if (nuTab != null) {
						// The table's CODTABORIG is read from TGFTAB; no procedure is prepared
						// when it is null.
						BigDecimal codTabOrig = NativeSql.getBigDecimal("CODTABORIG", "TGFTAB",
								"NUTAB = " + nuTab.longValue());
						if (codTabOrig != null) {
							boolean usaPrecoPorControle = (Boolean) MGECoreParameter
									.getParameter("com.preco.por.controle");
							boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
							// If either per-control or per-local pricing is on, the six-argument
							// procedure is used with its output in position 6. Otherwise the
							// four-argument one is used with its output in position 4.
							boolean versaoCompleta = (usaPrecoPorControle || usaPrecoPorLocal);
							CallableStatement cstmt = null;
							try {
							if (versaoCompleta) {
								cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO3(?,?,?,?,?,?)}");
								cstmt.registerOutParameter(6, Types.DOUBLE);
							}
							else {
								cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
								cstmt.registerOutParameter(4, Types.DOUBLE);
							}
							// Each procedure execution may run for at most 60 seconds.
							cstmt.setQueryTimeout(60);
							for (DynamicVO vo : records) {
								vo.setAceptTransientProperties(true);
								// When the chosen table is its own origin, no procedure is called
								// and PRECOCALC stays null.
								if (codTab.compareTo(codTabOrig) == 0) {
									vo.setProperty("PRECOCALC", null);
								}
								else {
									cstmt.clearParameters();
									BigDecimal codProd = vo.asBigDecimal("CODPROD");
									if (versaoCompleta) {
										BigDecimal codLocal = vo.asBigDecimal("CODLOCAL");
										String controle = vo.asString("CONTROLE");
										// Disabled or missing dimensions are sent as neutral
										// values. For example, with local pricing off, a record
										// with CODLOCAL 101 is priced with local 0, and control is
										// sent as a single space.
										if (!usaPrecoPorControle || (controle == null)) {
											controle = " ";
										}
										if (!usaPrecoPorLocal || (codLocal == null)) {
											codLocal = BigDecimal.ZERO;
										}
										cstmt.setBigDecimal(1, nuTab);
										cstmt.setBigDecimal(2, codProd);
										cstmt.setBigDecimal(3, codLocal);
										cstmt.setString(4, controle);
										cstmt.setTimestamp(5, data);
									}
									else {
										cstmt.setBigDecimal(1, nuTab);
										cstmt.setBigDecimal(2, codProd);
										cstmt.setTimestamp(3, data);
									}
									cstmt.execute();
									// A null output from the procedure is stored as zero.
									vo.setProperty("PRECOCALC", BigDecimalUtil
											.getValueOrZero(cstmt.getBigDecimal(versaoCompleta ? 6 : 4)));
								}
							}
							}
							finally {
								if (cstmt != null) {
									cstmt.close();
								}
							}
						}
					}
				}
			}
			return records;
		}
		finally {
			// The session is closed even when the query, the filter check or a procedure call
			// throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
