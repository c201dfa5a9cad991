package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.DynamicReference;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	private static final BigDecimal NU_ESTRUTURA_CLASSIFICADORES = BigDecimalUtil.valueOf(4L);

	/**
	 * Realiza a montagem da query retornando o nome dos campos de cada tabela.
	 * 
	 * @param config
	 *            : Hash contendo a estrutura da consulta.
	 */
	private String resolverCamposCadastro(final Map<String, Object> config, final String alias, final Collection<String> ignoredFields)
		throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final StringBuffer campos = new StringBuffer();
		@SuppressWarnings("unchecked")
		final Collection<Collection<Element>> linhas = (Collection<Collection<Element>>) config.get("linhas");
		if ((linhas == null) || linhas.isEmpty()) {
			// Caso não tenha sido especificado a consulta dos campos, devolve o
			// campo descrição do produto
			return ", " + alias + ".DESCRPROD";
		}

		final EntityDAO produtoDao = dwfEntityFacade.getDAOInstance("Produto");
		final Map<String, EntityReference> ligacoes = produtoDao.getEntity().getEntityReferences();
		final Map<String, EntityPropertyDescriptor> camposCalculados = produtoDao.getSQLProvider().getTransientFieldsByName();

		for (final Collection<Element> linha : linhas) {
			for (final Element coluna : linha) {
				final String tipo = XMLUtils.getContentChildAsString(coluna, "TIPO");
				if ("Cadastro".equals(tipo)) {
					final String nomeCampo = XMLUtils.getContentChildAsString(coluna, "NOMECAMPO");
					// A name such as "Parceiro_NOMEPARC" splits into the reference "Parceiro" and
					// the target column "NOMEPARC". Only parts[0] and parts[1] are used, so
					// anything after a second underscore is dropped.
					final String[] parts = nomeCampo.split("_");
					if (parts.length > 1) {
						// Tratar os campos lookup.
						if (ligacoes.containsKey(parts[0])) {
							final EntityReference ref = ligacoes.get(parts[0]);
							final StringBuffer relationCriteria = new StringBuffer();
							final String tableName = ((DynamicReference) ref).getTableName();
							final String targetField = parts[1];
							for (final ReferenceLink refLink : ref.getMembers()) {
								if (relationCriteria.length() > 0) {
									relationCriteria.append(" AND ");
								}
								relationCriteria.append(alias).append(".").append(refLink.getLocalField());
								relationCriteria.append(" = ").append(tableName).append(".").append(refLink.getTargetField());
								// The reference's extra criteria are added inside the loop, once
								// per link member, with "this." rewritten to the target table so
								// the filter applies to the subselect's table.
								if ((ref.isForceOneToOneCardinality()) && StringUtils.isNotEmpty(ref.getCriteria())) {
									relationCriteria.append(" AND (");
									relationCriteria.append(ref.getCriteria().replace("this.", tableName + "."));
									relationCriteria.append(") ");
								}
							}
							// The lookup becomes a scalar subselect aliased by the truncated field
							// name. It must return at most one row or the database query fails.
							campos.append(String.format(", (SELECT %s FROM %s WHERE %s) AS %s", targetField, tableName, relationCriteria.toString(),
								getAliasCampo(nomeCampo)));
							continue; // evitar cair na verificação abaixo
						}
					}

					// Tratar Campos Simples.
					if ((ignoredFields != null) && ignoredFields.contains(nomeCampo)) {
						continue;
					}
					final EntityPropertyDescriptor entityDescriptor = camposCalculados.get(nomeCampo);
					if (entityDescriptor != null) {
						if (entityDescriptor.isSqlExpression()) {
							// The "#type.sql#" marker is removed before the expression is embedded
							// in the SELECT list.
							final String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
							if (!sqlExpression.isEmpty()) {
								campos.append(", ").append("(").append(sqlExpression).append(") AS ").append(nomeCampo);
							} else {
								// An empty SQL expression still yields a column, as an empty
								// string, so the result set keeps the expected column name.
								campos.append(", ").append("(").append(" '' ").append(") AS ").append(nomeCampo);
							}
						} else {
							// Calculated fields that are not SQL expressions cannot be projected
							// in SQL, so they abort the whole query build with COM_E00184.
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00184", new Exception("O campo '" + nomeCampo + "' não pode ser exibido." + " Só é permitada "
								+ "a exibição de campos calculados do tipo SQL."));
						}
					} else {
						// Plain Produto columns are qualified by the given alias.
						campos.append(", ").append(alias).append(".").append(nomeCampo);
					}
				}
			}
		}

		// Each fragment begins with ", ", so the result is meant to follow an existing select-list
		// item.
		return campos.toString();
	}

	private void resolveCampoCalculadoEstoque(final EntityFacade dwfFacade, final StringBuffer sqlEstoques, final String nomeCampo, final String alias,
		final boolean ehSubSelect) throws Exception {
		final EntityDAO estoqueDao = dwfFacade.getDAOInstance("Estoque");
		final Map<String, EntityPropertyDescriptor> transientFields = estoqueDao.getSQLProvider().getTransientFieldsByName();
		// If Estoque has no transient fields, nothing is appended and the select list is left
		// unchanged.
		if ((transientFields == null) || transientFields.isEmpty()) {
			return;
		}
		final EntityPropertyDescriptor entityDescriptor = transientFields.get(nomeCampo);
		if (entityDescriptor != null) {
			if (entityDescriptor.isSqlExpression()) {
				final String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
				if (!sqlExpression.isEmpty()) {
					// In a subselect the expression itself is projected. Otherwise only the
					// alias-prefixed name is emitted, on the assumption that an inner query
					// already produced the column. The alias must carry its own trailing dot,
					// because none is added here.
					if (ehSubSelect) {
						sqlEstoques.append(", ").append("(").append(sqlExpression).append(")").append(" AS ").append(nomeCampo);
					} else {
						sqlEstoques.append(", ").append((alias != null ? alias : "")).append(nomeCampo);
					}
				} else if (ehSubSelect) {
					// In a subselect, an empty or non-SQL expression is projected as NULL so the
					// column still exists.
					sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
				} else {
					sqlEstoques.append(", ").append((alias != null ? alias : "")).append(nomeCampo);
				}
			} else if (ehSubSelect) {
				sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
			} else {
				sqlEstoques.append(", ").append((alias != null ? alias : "")).append(nomeCampo);
			}
		}
	}

	private void resolveCamposAdicionaisProdutoAlternativo(final EntityFacade dwfFacade, final StringBuffer sql, final String alias) throws Exception {
		final EntityDAO dao = dwfFacade.getDAOInstance("ProdutoAlternativo");
		final Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		final Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, EntityPropertyDescriptor> entry = it.next();
			final String fieldName = entry.getKey();
			final EntityPropertyDescriptor epd = entry.getValue();
			@SuppressWarnings("unchecked")
			final Map<String, String> fieldInfo = (Map<String, String>) epd.getField().getUserObject();
			// Only fields flagged "adicional" = "S" in their user object are added. A field whose
			// user object is null would throw here.
			if ("S".equals(fieldInfo.get("adicional"))) {
				if (epd.isSqlExpression()) {
					// The entity's table name TGFPAL inside the expression is replaced by the
					// query alias, so the expression binds to the outer row.
					final String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFPAL", alias);
					sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
				} else {
					sql.append(", ").append(alias).append(".").append(fieldName);
				}
			}
		}
	}

	private void resolveCamposAdicionaisProdutoSugerido(final EntityFacade dwfFacade, final StringBuffer sql, final String alias) throws Exception {
		final EntityDAO dao = dwfFacade.getDAOInstance("VendaCasada");
		final Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		final Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, EntityPropertyDescriptor> entry = it.next();
			final String fieldName = entry.getKey();
			final EntityPropertyDescriptor epd = entry.getValue();
			@SuppressWarnings("unchecked")
			final Map<String, String> fieldInfo = (Map<String, String>) epd.getField().getUserObject();
			if ("S".equals(fieldInfo.get("adicional"))) {
				if (epd.isSqlExpression()) {
					// This does the same for VendaCasada, replacing TGFVCS with the alias.
					final String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFVCS", alias);
					sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
				} else {
					sql.append(", ").append(alias).append(".").append(fieldName);
				}
			}
		}
	}

	/**
	 * Adiciona os campos separados por vírgula, com alias e prefixo de apelido
	 * opcionais.
	 */
	private void appendFields(final StringBuffer sql, final Collection<String> fields, final String alias, final String preFixoApelido) throws Exception {
		final Iterator<String> it = fields.iterator();
		while (it.hasNext()) {
			final String field = it.next();
			// An empty alias counts as no alias. Separators go only between items, so an empty
			// collection appends nothing.
			if (StringUtils.getEmptyAsNull(alias) != null) {
				sql.append(alias).append(".");
			}
			sql.append(field);
			if (StringUtils.getEmptyAsNull(preFixoApelido) != null) {
				sql.append(" AS ").append(preFixoApelido).append(field);
			}
			if (it.hasNext()) {
				sql.append(", ");
			}
		}
	}

	/**
	 * Trunca o nome do campo em 30 caracteres para uso como apelido.
	 */
	private String getAliasCampo(final String nomeCampo) {
		// Aliases are capped at 30 characters; a 35-character name keeps its first 30. Names that
		// collide after truncation would give duplicate aliases.
		if (StringUtils.isNotEmpty(nomeCampo) && (nomeCampo.length() > 30)) {
			return nomeCampo.substring(0, 30);
		} else {
			return nomeCampo;
		}
	}

	private BigDecimal getCodTab(final BigDecimal nuTab) throws Exception {
		if (nuTab == null) {
			return null;
		}
		final DynamicVO tabPrecoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
		// A nuTab with no TabelaPreco row leaves the VO null, so this line would throw.
		return tabPrecoVO.asBigDecimal("CODTAB");
	}

	private ComercialUtils.PrecoTabela calculaPrecoTabela(final BigDecimal codTab, final BigDecimal codProd) throws Exception {
		final ComercialUtils.PrecoTabela precoTabela = new ComercialUtils.PrecoTabela();
		// The price is taken from the table version in force today.
		final Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
		precoTabela.setNuTab(ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab));
		precoTabela.setValorVenda(ComercialUtils.obtemPreco2(precoTabela.getNuTab(), codProd, null));
		return precoTabela;
	}

	private BigDecimal calculaPreco(final BigDecimal codTab, final BigDecimal codProd) throws Exception {
		final Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
		final BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab);
		final BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, codProd, null);
		return precoTab;
	}

	/**
	 * Verifica se um determinado campo é proveniente de alguma entidade
	 * estrangeira.
	 */
	private boolean isCampoEntidadeEstrangeira(final String nomeCampo) throws Exception {
		// Uma mera validação para ajudar a não fazer consultas desnecessárias.
		if (nomeCampo.matches("\\w+\\_\\w+")) {
			// Alguns cache.
			final String cacheResultadoKey = "consulta_produtos.ehcampo_estrangeiro:" + nomeCampo;
			// The cached flag is stored per field name in the Jape session, so the TDDINS lookup
			// runs once per field per session; a false answer is cached too.
			Boolean result = (Boolean) JapeSession.getProperty(cacheResultadoKey);
			if (result == null) {
				final String cacheConsultaKey = "consulta_produtos.existe_entidade";
				NativeSql s = (NativeSql) JapeSession.getProperty(cacheConsultaKey);
				// The prepared query is rebuilt when it is absent or its connection was released,
				// because a statement cached in an earlier session cannot run on a closed
				// connection.
				if ((s == null) || (s.getConn().getConnection() == null)) {
					final JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

					s = new NativeSql(jdbc);
					s.setReuseStatements(true);
					s.appendSql("SELECT 1 FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA");

					// Garantir o cache do statement do preparedstatement da
					// dwf.
					JapeSession.putProperty(cacheConsultaKey, s);

					// Registrar um evento de que a sessão deve ser fechada.
					JapeSession.getCurrentSession().addCloseListener(new Runnable() {
						@Override
						public void run() {
							JdbcWrapper.closeSession(jdbc);
						}
					});
				}
				// Detecta como campo "CODTIPVENDA_DESCRTIPVENDA", pega o
				// "CODTIPVENDA" e procura na TDDINS.
				final String nomeEntidade = nomeCampo.substring(0, nomeCampo.indexOf("_"));
				s.setNamedParameter("NOMEINSTANCIA", nomeEntidade);

				final ResultSet rset = s.executeQuery();
				// Any row means the instance exists; the column value itself is not read.
				result = rset.next();

				JapeSession.putProperty(cacheResultadoKey, result);
				rset.close();
			}
			return result;
		} else {
			return false;
		}
	}

	private class Estoque {
		BigDecimal id;
		Collection<BigDecimal> empresas = new ArrayList<BigDecimal>();
		Collection<BigDecimal> locais = new ArrayList<BigDecimal>();
		EntityDAO.CompiledCriteria compiledFilter;
		String descricao;
		boolean subtrairReservas;
		boolean apenasEstEmpNota;
		NativeSql sql;
		List paramsSql;
		ResultSet rsEstoques;

		public Estoque() {
		}

		public void addEmpresa(final BigDecimal codEmp) {
			empresas.add(codEmp);
		}

		public void addLocal(final BigDecimal codLocal) {
			locais.add(codLocal);
		}
	}

	private class Preco {
		BigDecimal id;
		BigDecimal multiplicador;
		BigDecimal tabEspecifica;
		String descrTabEspecifica;
		String descricao;
		BigDecimal codTabPreco;
		boolean mostrarPromo;
	}

	private static class CampoAdicionalPreco {
		private String description;
		private String fieldName;
		private String fieldType;

		public CampoAdicionalPreco(final String description) {
			this.description = description;
		}
	}

	private static class ClassificadoresHelpper {
		NativeSql sql1;
		NativeSql sql2;

		public ClassificadoresHelpper(final JdbcWrapper jdbc) throws Exception {
			sql1 = new NativeSql(jdbc);
			sql1.setReuseStatements(true);
			sql1.appendSql(" SELECT");
			sql1.appendSql("\tCHAVEREGISTRO");
			sql1.appendSql(" FROM");
			sql1.appendSql("\tTGFNES");
			sql1.appendSql(" WHERE");
			sql1.appendSql("\tNUEST = ? AND");
			sql1.appendSql("\tNUNO = ?");

			sql2 = new NativeSql(jdbc);
			sql2.setReuseStatements(true);
			sql2.appendSql(" SELECT");
			sql2.appendSql("\tNUNO");
			sql2.appendSql(" FROM");
			sql2.appendSql("\tTGFNES");
			sql2.appendSql(" WHERE");
			sql2.appendSql("\tNUEST = ? AND");
			sql2.appendSql("\tNUNOPAI = ?");
		}

		public void preencheCodigos(final BigDecimal codEstClassifi, final Collection<BigDecimal> classificadores) throws Exception {
			// NUEST is always fixed to structure 4. The first query adds this node's
			// CHAVEREGISTRO, if any, and the second lists its children.
			sql1.cleanParameters();
			sql1.addParameter(NU_ESTRUTURA_CLASSIFICADORES);
			sql1.addParameter(codEstClassifi);

			ResultSet rs = sql1.executeQuery();
			if (rs.next()) {
				classificadores.add(rs.getBigDecimal(1));
			}
			rs.close();

			sql2.cleanParameters();
			sql2.addParameter(NU_ESTRUTURA_CLASSIFICADORES);
			sql2.addParameter(codEstClassifi);
			rs = sql2.executeQuery();
			// Coleta os códigos antes da recursão, que reutiliza as mesmas
			// consultas.
			Collection c = new ArrayList();
			while (rs.next()) {
				c.add(rs.getBigDecimal(1));
			}
			rs.close();

			// The recursion is depth-first, so each node's key is added before its descendants. A
			// cycle in NUNOPAI would never end.
			Iterator ite = c.iterator();
			while (ite.hasNext()) {
				preencheCodigos((BigDecimal) ite.next(), classificadores);
			}
		}
	}

	private class ProdutosCarrinho {
		BigDecimal nunota;
		BigDecimal codProd;
		String controle;
		BigDecimal qtd;
	}

	private void setWhere(final EntityDAO.CompiledCriteria compiledCriteria, final NativeSql natsql) throws Exception {
		if (compiledCriteria != null) {
			final String compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
			if (compWhere != null) {
				// The compiled WHERE is wrapped in parentheses and ANDed, so the SQL built so far
				// must already contain a WHERE clause. Its parameters are added in the same order
				// as its placeholders.
				natsql.appendSql(" AND (").appendSql(compWhere).appendSql(") ");
				natsql.addParameter(compiledCriteria.getParams());
			}
		}
	}

	enum Tipo {
		LINK("L"), PAINEL("P"), OCULTO("N");

		private String value;

		private Tipo(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Retorno com as imagens dos produtos se houver. Obs: O CODPROD deve ser
	 * informado como atributo do elemento criterio.
	 */
	@SuppressWarnings("unchecked")
	public void getImagensProduto(final ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Reusing the connection lets the DWF facade and the JDBC session share it until the
			// handle is closed in finally.
			hnd.setReuseJDBCConnection(true);

			final EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();

			final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			final BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

			final Element paths = new Element("paths");
			// The required-attribute read above either yields a value or fails, so this check is
			// defensive.
			if (codProd != null) {
				final Collection<DynamicVO> imgAlternativaVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
					new FinderWrapper("ImagemAlternativaProduto", "this.CODPROD = ? ", new Object[] { codProd }));
				for (final DynamicVO imagemVO : imgAlternativaVO) {
					final Element path = new Element("path");
					path.addContent(imagemVO.asString("NOMEARQ"));
					paths.addContent(path);
				}
			}
			// A "paths" element is always returned, and it is empty when the product has no
			// alternative images.
			ctx.getBodyElement().addContent(paths);
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static class MontaValoresProdutoParam {
		private ResultSet rs;
		private Map<String, Object> configConsulta;
		private Element produto;
		private BigDecimal parceiroUsuarioLogado;
		private BigDecimal nuNota;
		private BigDecimal qtdNeg;
		private BigDecimal codParc;
		private BigDecimal codEmp;
		private BigDecimal ultValorHistConsumo;
		private Boolean isPromocao;
		private Boolean isLiquidacao;
		private Boolean checkImagem = false;
		private Map<String, InfoEstoque> colunasDoEstoque;
	}

	private static class InfoEstoque {
		private Estoque estoque;
		private Map<BigDecimal, ColunaEstoque> produtos = new HashMap<BigDecimal, ColunaEstoque>();
	}

	/**
	 * Coluna com o estoque da linha
	 */
	private static class ColunaEstoque {
		private BigDecimal casasDecimais;
		private Element el;
	}

	private static class CamposEstoqueParam {
		EntityFacade dwfFacade;
		List<FieldMetadata> camposAdicionaisEstoque;
		boolean consGrupoSoma;
		boolean mostrarEstPorEmp;
		boolean mostrarLocal;
		boolean mostrarControle;
		boolean mostrarEstPorParc;
		boolean ehSubSelect;
		String codVol;
		String alias;
	}

	private InfoUltNota getUtimaNota(final NativeSql query, final BigDecimal codParc) throws Exception {
		return getUtimaNota(query, codParc, null, null);
	}

	/**
	 * Retorna os dados da última nota do parceiro.
	 */
	private InfoUltNota getUtimaNota(final NativeSql query, final BigDecimal codParc, final BigDecimal codProd, final String controle)
		throws Exception {
		final InfoUltNota infoUltNota = new InfoUltNota();
		// Product and lot are bound only when a product is given. The query text must then declare
		// CODPROD and CONTROLE, and VLRUNIT and QTDNEG are read only in that case.
		final boolean ultNegPorProd = !BigDecimalUtil.isEmpty(codProd);

		query.setNamedParameter("CODPARC", codParc);
		if (ultNegPorProd) {
			query.setNamedParameter("CODPROD", codProd);
			query.setNamedParameter("CONTROLE", controle);
		}

		ResultSet rsUltimaNota = null;
		try {
			rsUltimaNota = query.executeQuery();
			if (rsUltimaNota.next()) {
				infoUltNota.ultDtNeg = rsUltimaNota.getTimestamp("DTNEG");
				infoUltNota.ultNuNota = rsUltimaNota.getBigDecimal("NUNOTA");
				if (ultNegPorProd) {
					infoUltNota.ultValor = rsUltimaNota.getBigDecimal("VLRUNIT");
					infoUltNota.qtdNeg = rsUltimaNota.getBigDecimal("QTDNEG");
				}
			} else {
				// A partner with no matching note is an error rather than an empty result.
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00185", new Exception("Parceiro não tem histórico de consumo!"));
			}
		} finally {
			// The result set is closed even when the error above is thrown.
			JdbcUtils.closeResultSet(rsUltimaNota);
		}
		return infoUltNota;
	}

	private class InfoUltNota {
		BigDecimal ultNuNota;
		Timestamp ultDtNeg;
		BigDecimal ultValor;
		BigDecimal qtdNeg;
	}
}
