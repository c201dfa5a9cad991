/*
 * Fetches tax-burden percentages from the "ibpt" service through HubClient for the NCM codes of
 * products and writes them back to the product tables, driven by a scheduling record. processar
 * Base64-decodes the record's JSON CONFIG, resolves each configured company's token, tax ID and
 * state, and builds a SELECT of distinct NCM/CODEXNCM pairs, optionally narrowed by a saved
 * personal filter. The pairs go to the service in batches of 50, and each batch's accepted answers
 * are applied row by row in separate transactions, followed by one history row. The static filtro
 * builder carries the personal filter's WHERE fragment from buildFiltro to atualizaProduto, so a
 * build must come before the updates that belong to it.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class IBPTHelper {

	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	private static final String APP_NAME = "ibpt";
	/**
	 * Shared across calls: buildFiltro resets it and atualizaProduto reads it, so each update uses
	 * the custom filter of the most recent buildFiltro call.
	 */
	private static StringBuilder filtro = new StringBuilder();

	/**
	 * Static synchronized locks on the class, so concurrent runs cannot overwrite the shared
	 * filtro between one company's buildFiltro and its updates. The single "empresa" path and the
	 * "listaEmpresas" path can both run for the same record.
	 */
	public static synchronized void processar(DynamicVO agendamentoVO) throws Exception {
		if (agendamentoVO != null) {
			String json = converterParaJSON(agendamentoVO.asString("CONFIG"));
			AgendamentoConfig config = new Gson().fromJson(json, AgendamentoConfig.class);
			if (!BigDecimalUtil.isEmpty(config.empresa)) {
				Empresa empresa = getEmpresa(config.empresa);
				if (empresa != null) {
					List<Produto> listaProdutos = new ArrayList<Produto>();
					// Passes a null company code, so the SELECT reads TGFPRO alone and
					// responseIBPT later picks the TGFPRO update. The filter id is the one
					// combined by formatarFiltro.
					String sqlProduto = buildFiltro(formatarFiltro(config.idFiltro, agendamentoVO), null);
					listaProdutos = buscarProdutos(sqlProduto);
					if (listaProdutos.size() > 0) {
						responseIBPT(listaProdutos, empresa, null, agendamentoVO);
					}
				}
			}
			if (config.listaEmpresas.size() > 0) {
				for (int i = 0; i < config.listaEmpresas.size(); i++) {
					Empresa empresa = getEmpresa(config.listaEmpresas.get(i));
					if (empresa != null) {
						List<Produto> listaProdutos = new ArrayList<Produto>();
						// Here the raw idFiltro and the company code are used, so products come
						// through TGFPEM and updates use the CODEMP-bound TGFPEM statement.
						String sqlProduto = buildFiltro(config.idFiltro, config.listaEmpresas.get(i));
						listaProdutos = buscarProdutos(sqlProduto);
						if (listaProdutos.size() > 0) {
							responseIBPT(listaProdutos, empresa, config.listaEmpresas.get(i), agendamentoVO);
						}
					}
				}
			}
		}
	}

	/**
	 * Concatenates the filter id, the scheduling number and the schedule type with no separator;
	 * for example "F", 7 and "I" give "F7I".
	 */
	private static String formatarFiltro(String idFiltro, DynamicVO agendamentoVO) {
		StringBuilder retornoFiltroFormatado = new StringBuilder();
		retornoFiltroFormatado.append(idFiltro).append(agendamentoVO.asBigDecimal("NUAGENDAMENTO"))
				.append(agendamentoVO.asString("TIPOAGE"));
		return retornoFiltroFormatado.toString();
	}

	// Envia os produtos ao serviço em lotes de 50
	private static void responseIBPT(List<Produto> listaProdutos, Empresa empresa, BigDecimal codEmpresa,
			DynamicVO agendamentoVO) throws Exception {
		List<Produto> produtosRequisicao = new ArrayList<Produto>();
		List<ResponseIBPT> listaAtualizaProdutos = new ArrayList<ResponseIBPT>();
		Integer requisicao = 50;
		for (int j = 1; j <= listaProdutos.size(); j++) {
			produtosRequisicao.add(listaProdutos.get(j - 1));
			// A batch is flushed at each multiple of 50 or at the last product; with 120 products
			// the requests carry items 1–50, 51–100 and 101–120.
			if ((j > 0) && (j % requisicao == 0) || j == listaProdutos.size()) {
				// The copy lets produtosRequisicao be cleared right after without touching the
				// list already handed to EmpresaProduto.
				List<Produto> produtosRequisicaoAux = new ArrayList<Produto>(produtosRequisicao);
				EmpresaProduto empresaProduto = new EmpresaProduto(empresa, produtosRequisicaoAux);
				listaAtualizaProdutos.addAll(requestIBPT(empresaProduto));
				// Updates run per batch, so each batch also writes its own history row inside
				// atualizaProduto.
				atualizaProduto(listaAtualizaProdutos, codEmpresa, agendamentoVO);
				listaAtualizaProdutos.clear();
				produtosRequisicao.clear();
			}
		}
	}

	/**
	 * Opens one low-priority session without timeout and runs each response in its own
	 * transaction. The first failing transaction ends the loop, keeping earlier committed updates
	 * and skipping the rest and the history row. Outer exceptions are printed and not rethrown, so
	 * the calling batch loop goes on.
	 */
	private static Boolean atualizaProduto(List<ResponseIBPT> listRetornoIbpt, final BigDecimal codEmpresa,
			final DynamicVO agendamentoVO) throws Exception {
		Boolean retorno = Boolean.TRUE;
		final BigDecimal codEmp = codEmpresa;
		JapeSession.SessionHandle hnd = null;
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);

			for (final ResponseIBPT responseIbpt : listRetornoIbpt) {

				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						NativeSql updateProduto = null;
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							// An empty company code selects the TGFPRO update resource; otherwise
							// the TGFPEM resource is used and bound to CODEMP.
							if (BigDecimalUtil.isEmpty(codEmp)) {
								updateProduto = new NativeSql(jdbc, IBPTHelper.class, "queUpdateIbptTGFPRO.sql");
							} else {
								updateProduto = new NativeSql(jdbc, IBPTHelper.class, "queUpdateIbptTGFPEM.sql");
								updateProduto.setNamedParameter("CODEMP", codEmp);
							}
							// The shared filter is replaced by its alias-stripped form and pasted
							// over the placeholder comment in the loaded SQL. For example " AND
							// (TGFPRO.ATIVO = 'S')" becomes " AND (ATIVO = 'S')". Later responses
							// then see the already-stripped text.
							if (filtro.length() > 0) {
								String result = replaceAlias(filtro.toString());
								if (StringUtils.getEmptyAsNull(result) != null) {
									filtro = new StringBuilder(result);
								}
								StringUtils.replaceString("/*${FITRO_PERSONALIZADO}*/", filtro.toString(),
										updateProduto.getSqlBuf());
							}
							// The national, state and import percentages from the service are
							// matched to rows by the returned NCM code and EX.
							updateProduto.setNamedParameter("PERCCMTNAC", responseIbpt.Nacional);
							updateProduto.setNamedParameter("PERCCMTEST", responseIbpt.Estadual);
							updateProduto.setNamedParameter("PERCCMTIMP", responseIbpt.Importado);
							updateProduto.setNamedParameter("NCM", responseIbpt.Codigo);
							updateProduto.setNamedParameter("EX", responseIbpt.EX);
							updateProduto.executeUpdate();
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure is registered under COM_E00883 as a canceled
							// transaction, which rolls back this row's update and leaves the loop.
							throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR,
									"COM_E00883", new JapeSession.CanceledTransactionException());
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			}
			// Runs after every response of the batch is applied. dtInicio is taken here too, so
			// DHINIEXEC and DHFIMEXEC both mark the moment of recording.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						gravarHistorico(dwfFacade, agendamentoVO, TimeUtils.getNow());
					} catch (Exception e) {
						e.printStackTrace();
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR,
								"COM_E00883", new JapeSession.CanceledTransactionException());
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			return retorno;
		} finally {
			JapeSession.close(hnd);
		}

		return retorno;
	}

	/**
	 * Returns null when the last row read has neither TOKEN1 nor TOKEN2. TOKEN1 takes priority and
	 * pairs with CGC; TOKEN2 pairs with CGCMATRIZ. With no rows at all, it returns null.
	 */
	private static Empresa getEmpresa(BigDecimal codEmpresa) throws Exception {

		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql queTokenIBPT = null;
		Empresa empresa = new Empresa();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queTokenIBPT = new NativeSql(jdbc, IBPTHelper.class, "queBuscaEmpresaIBPT.sql");
			queTokenIBPT.setNamedParameter("CODEMP", codEmpresa);
			rs = queTokenIBPT.executeQuery();
			while (rs.next()) {
				if (rs.getString("TOKEN1") != null && rs.getString("TOKEN1").length() > 0) {
					empresa.setToken(rs.getString("TOKEN1"));
					empresa.setCnpj(rs.getString("CGC"));
					empresa.setUf(rs.getString("UF"));
				} else if (rs.getString("TOKEN2") != null && rs.getString("TOKEN2").length() > 0) {
					empresa.setToken(rs.getString("TOKEN2"));
					empresa.setCnpj(rs.getString("CGCMATRIZ"));
					empresa.setUf(rs.getString("UF"));
				} else {
					return null;
				}
			}
			if (empresa.getToken() == null) {
				return null;
			}
			return empresa;

		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queTokenIBPT);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs the SELECT text built by buildFiltro as-is and returns one Produto per row, in result
	 * order; an empty result gives an empty list.
	 */
	private static List<Produto> buscarProdutos(String sqlProduto) throws Exception {

		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql queProdutos = null;
		final List<Produto> produtos = new ArrayList<Produto>();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queProdutos = new NativeSql(jdbc);
			queProdutos.appendSql(sqlProduto);
			rs = queProdutos.executeQuery();
			while (rs.next()) {
				// A null CODEXNCM is sent as zero, so products without an exception code still
				// match EX = 0.
				Produto p = new Produto(rs.getString("NCM"), BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEXNCM")));
				produtos.add(p);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queProdutos);
			JdbcWrapper.closeSession(jdbc);
		}
		return produtos;
	}

	/**
	 * Creates a HistoricoIBPT entity keyed by the schedule's NUAGENDAMENTO, TIPOAGE and SEQUENCIA.
	 */
	private static void gravarHistorico(EntityFacade dwfFacade, DynamicVO agendamentoVO, Timestamp dtInicio)
			throws Exception {
		DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoIBPT");
		historicoVO.setProperty("NUAGENDAMENTO", agendamentoVO.asBigDecimal("NUAGENDAMENTO"));
		historicoVO.setProperty("TIPOAGE", agendamentoVO.asString("TIPOAGE"));
		historicoVO.setProperty("SEQUENCIA", agendamentoVO.asBigDecimal("SEQUENCIA"));
		historicoVO.setProperty("DHINIEXEC", dtInicio);
		historicoVO.setProperty("DHFIMEXEC", TimeUtils.getNow());
		dwfFacade.createEntity("HistoricoIBPT", (EntityVO) historicoVO);
	}

	/**
	 * CONFIG holds Base64 text; empty input becomes null before decoding, and the bytes are read
	 * with the platform default charset.
	 */
	private static String converterParaJSON(String config) {
		byte[] decoded = null;
		String jsonString = StringUtils.getEmptyAsNull(config);
		decoded = Base64Impl.decode(jsonString);
		jsonString = new String(decoded);
		return jsonString;
	}

	/**
	 * Resets the shared filtro first, so a run without a personal filter does not reuse the
	 * previous one. With codEmp 5 the query reads "... FROM TGFPEM INNER JOIN TGFPRO ON (...)
	 * WHERE TGFPEM.CODEMP = 5". Filter errors are printed and the base query is still returned.
	 */
	private static String buildFiltro(String idFiltro, BigDecimal codEmp) {
		filtro = new StringBuilder();
		StringBuilder filtroSQL = new StringBuilder();
		filtroSQL.append("SELECT DISTINCT TGFPRO.NCM, TGFPRO.CODEXNCM FROM ");
		if (BigDecimalUtil.isEmpty(codEmp)) {
			filtroSQL.append("TGFPRO WHERE TGFPRO.NCM IS NOT NULL");
		} else {
			filtroSQL.append("TGFPEM ");
			filtroSQL.append("INNER JOIN TGFPRO ON (TGFPEM.CODPROD = TGFPRO.CODPROD AND TGFPRO.NCM IS NOT NULL) ");
			filtroSQL.append(String.format("WHERE TGFPEM.CODEMP = %s", codEmp));
		}
		if (!StringUtils.isEmpty(idFiltro)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			try {
				getFiltroPersonalizado(idFiltro, filtroSQL, dwfFacade);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filtroSQL.toString();
	}

	/**
	 * Appends the same WHERE fragment to the query and to the shared filtro, so the SELECT and the
	 * later UPDATE narrow to the same products.
	 */
	private static void getFiltroPersonalizado(String idFiltro, StringBuilder query, EntityFacade dwfFacade)
			throws Exception {
		filtro = new StringBuilder();
		if (!StringUtils.isEmpty(idFiltro)) {
			Element filtroPersonalizado = PersonalizedFilterUtil.getSelectedsFilter(dwfFacade, idFiltro,
					BigDecimal.ZERO);
			if (filtroPersonalizado != null) {
				Element parametersElement = filtroPersonalizado.getChild("parameters");
				Collection<?> parameters = ParameterUtils.processParameters(parametersElement);
				// Only filters without parameters are applied, since no values are available here
				// to fill them; otherwise the query stays unfiltered.
				if (parameters.isEmpty()) {
					PersonalFilter personalFilter = PersonalFilter.buildFromXml(filtroPersonalizado);
					EntityDAO.CompiledCriteria criteria = personalFilter.compile("Produto");
					if (StringUtils.getEmptyAsNull(criteria.getWhere()) != null) {
						query.append(" AND (").append(criteria.getWhere()).append(")");
						filtro.append(" AND (").append(criteria.getWhere()).append(")");
					}
				}
			}
		}
	}

	/**
	 * Gson fills this from the decoded CONFIG; the constructor's empty list stays in place when
	 * the JSON omits listaEmpresas, so the company loop can still check its size.
	 */
	private static class AgendamentoConfig {
		private BigDecimal empresa;
		private List<BigDecimal> listaEmpresas;
		private String idFiltro;

		AgendamentoConfig() {
			this.listaEmpresas = new ArrayList<BigDecimal>();
		}
	}

	/**
	 * Serialized by Gson as the request body, with field names as JSON keys; the constructor
	 * copies the batch into its own list.
	 */
	private static class EmpresaProduto {
		private IBPTHelper.Empresa empresa;
		private List<IBPTHelper.Produto> listaProduto;

		public EmpresaProduto(IBPTHelper.Empresa empresa, List<Produto> listaProduto) {
			this.listaProduto = new ArrayList<IBPTHelper.Produto>();
			this.empresa = empresa;
			this.listaProduto.addAll(listaProduto);
		}
	}

	/**
	 * Filled by getEmpresa; token, tax ID and state travel to the service inside EmpresaProduto.
	 */
	private static class Empresa {
		private String cnpj;
		private String token;
		private String uf;

		public String getCnpj() {
			return this.cnpj;
		}

		public void setCnpj(String cnpj) {
			this.cnpj = cnpj;
		}

		public String getToken() {
			return this.token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getUf() {
			return this.uf;
		}

		public void setUf(String uf) {
			this.uf = uf;
		}
	}

	/**
	 * Only NCM and EX come from the database; the other fields are sent as "0" or zero.
	 */
	private static class Produto {
		private String ncm;
		private BigDecimal ex;
		private String codigoInterno;
		private String descricao;
		private String unidadeMedida;
		private BigDecimal valorUnitarioProduto;
		private String gtin;

		Produto(String ncm, BigDecimal ex) {
			this.ncm = ncm;
			this.ex = ex;
			this.codigoInterno = "0";
			this.descricao = "0";
			this.unidadeMedida = "0";
			this.valorUnitarioProduto = BigDecimal.ZERO;
			this.gtin = "0";
		}
	}

	/**
	 * Only Codigo, EX, Nacional, Estadual, Importado and produtosComErro are read by this code.
	 */
	private static class ResponseIBPT {
		private String Codigo;
		private String UF;
		private BigDecimal EX;
		private String Descricao;
		private BigDecimal Nacional;
		private BigDecimal Estadual;
		private BigDecimal Importado;
		private BigDecimal Municipal;
		private String Tipo;
		private String VigenciaInicio;
		private String VigenciaFim;
		private String Chave;
		private String Versao;
		private String Fonte;
		private BigDecimal Valor;
		private BigDecimal ValorTributoNacional;
		private BigDecimal ValorTributoEstadual;
		private BigDecimal ValorTributoImportado;
		private BigDecimal ValorTributoMunicipal;
		private List<IBPTHelper.ErroProduto> produtosComErro;
	}

	private static class ErroProduto {
		private String codigoProduto;
		private String descricao;
		private String ncm;
		private String errorMessage;
		private String httpStatusCode;
	}

	/**
	 * Removes each match of the regex "TGFPRO." so the filter's columns appear without that alias;
	 * empty or null input returns null.
	 */
	private static String replaceAlias(String expression) {
		if (StringUtils.getEmptyAsNull(expression) != null) {
			StringBuilder aux = new StringBuilder();
			aux.append(expression.replaceAll("TGFPRO.", ""));
			return aux.toString();
		}
		return null;
	}

	/**
	 * Posts one batch as JSON and returns the entries that carry no product errors. A non-200 or
	 * missing response code throws COM_E00885 with the code and body, and read or parse failures
	 * are wrapped under COM_E00886.
	 */
	private static List<ResponseIBPT> requestIBPT(EmpresaProduto empresaProduto) throws Exception {
		List<ResponseIBPT> r = new ArrayList<ResponseIBPT>();
		HubClientRequest request = new HubClientRequest();
		String requestBody = new Gson().toJson(empresaProduto);
		request.setAppKey("YOUR_APP_KEY");
		request.setAppSecret("YOUR_APP_SECRET");
		request.setApp("ibpt");
		request.setContentType(HubClientRequest.ContentType.JSON);
		request.setService("/snk/tributos/ibpt");
		request.setMethod(HubClientRequest.Methods.POST);
		request.setStringBody(requestBody);
		request.getHeaders().put("Content-Type", "application/json");
		request.getHeaders().put("charset", "utf-8");
		HubClient hc = new HubClient();
		HubClientResponse response = null;
		try {
			response = hc.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		if (response.getResponseCode() != null && 200 == response.getResponseCode().intValue()) {
			StringBuffer responseBody = new StringBuffer();
			InputStream inputStream = null;
			try {
				inputStream = response.getInputStream();
				byte[] buf = new byte[1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int length;
				// Chunks are collected as bytes and decoded once at the end, so a UTF-8 multi-byte
				// character split across two 1024-byte reads stays whole.
				while ((length = inputStream.read(buf)) > 0) {
					bytes.write(buf, 0, length);
				}
				responseBody.append(new String(bytes.toByteArray(), "utf-8"));
				JsonArray jsonArray = JsonUtils.convertStringToJsonArray(responseBody.toString());
				for (JsonElement jElem : jsonArray) {
					ResponseIBPT responseIBPT = (ResponseIBPT) JsonUtils.wrap(jElem.getAsJsonObject(),
							ResponseIBPT.class);
					// Entries listing produtosComErro are dropped, so their NCMs get no update in
					// this run.
					if (responseIBPT != null && responseIBPT.produtosComErro == null) {
						r.add(responseIBPT);
					}
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00886",
						new IllegalStateException("Falha ao ler resposta do serviço.", e));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00885", new Exception(
					"Envio falhou. [" + response.getResponseCode() + "]" + response.getStringBody()));
		}
		return r;
	}

}
