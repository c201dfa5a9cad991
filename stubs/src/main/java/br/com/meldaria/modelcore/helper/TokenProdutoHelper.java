// Stands in for the platform's br.com.meldaria.modelcore.helper.TokenProdutoHelper: the core's tokenized product search (plain stand-in).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * The token configuration (the fields whose terms are indexed, by entity, with their relevance) is
 * read and built for real; the index itself is not here, so searches never use it
 * (isUsaTokenizacao is false) and the SQL builders add nothing.
 */
public class TokenProdutoHelper {

	public static class CampoToken {
		private final String nome;
		private final String tabela;
		private final int relevancia;

		public CampoToken(String nome, String tabela, int relevancia) {
			this.nome = nome;
			this.tabela = tabela;
			this.relevancia = relevancia;
		}

		public String getNome() {
			return nome;
		}

		public String getTabela() {
			return tabela;
		}

		public int getRelevancia() {
			return relevancia;
		}
	}

	public static class TokenProduto {
		private final Map<String, Collection<CampoToken>> campos = new LinkedHashMap<String, Collection<CampoToken>>();
		private boolean ativo = true;

		/** The fields by entity. */
		public Map<String, Collection<CampoToken>> getCampos() {
			return campos;
		}

		public boolean isAtivo() {
			return ativo;
		}

		private void add(String entidade, CampoToken campo) {
			Collection<CampoToken> list = campos.get(entidade);
			if (list == null) {
				list = new ArrayList<CampoToken>();
				campos.put(entidade, list);
			}
			list.add(campo);
		}
	}

	/**
	 * The configuration sent by the screen: {@code <config><colunasSelecionadas><coluna name=".."
	 * entityPath=".." relevancia=".."/>}; without relevancia the first column weighs most.
	 */
	public static TokenProduto buildTokenProduto(Element config) throws Exception {
		TokenProduto tp = new TokenProduto();
		Element selecionadas = config.getChild("colunasSelecionadas");
		List<?> colunas = selecionadas == null ? new ArrayList<Object>() : selecionadas.getChildren("coluna");
		for (int i = 0; i < colunas.size(); i++) {
			Element coluna = (Element) colunas.get(i);
			String entidade = coluna.getAttributeValue("entityPath");
			String relevancia = coluna.getAttributeValue("relevancia");
			tp.add(entidade, new CampoToken(coluna.getAttributeValue("name"), EntityCatalog.getTable(entidade), relevancia == null ? colunas.size() - i : Integer.parseInt(relevancia)));
		}
		return tp;
	}

	/** The quick sale's saved configuration (ConfiguracaoTokenProdutoVR 0 and its fields), or null when there is none. */
	public static TokenProduto getConfigTokenVR() throws Exception {
		DynamicVO configVO = br.com.meldaria.jape.core.EntityStore.findByKey("ConfiguracaoTokenProdutoVR", BigDecimal.ZERO);
		if (configVO == null) {
			return null;
		}
		TokenProduto tp = new TokenProduto();
		tp.ativo = "S".equals(configVO.asString("ATIVO"));
		FinderWrapper finder = new FinderWrapper("CamposTokenProdutoVR", "this.CODCFG = ?", new Object[] { BigDecimal.ZERO });
		finder.setOrderBy("this.RELEVANCIA DESC");
		for (Object o : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder)) {
			DynamicVO vo = (DynamicVO) o;
			tp.add(vo.asString("ENTIDADE"), new CampoToken(vo.asString("CAMPO"), vo.asString("TABELA"), vo.asInt("RELEVANCIA")));
		}
		return tp;
	}

	/** The product consult's configuration: not here. */
	public static TokenProduto getConfigToken() throws Exception {
		return null;
	}

	/** Whether searches go through the token index: no index here. */
	public static boolean isUsaTokenizacao() throws Exception {
		return false;
	}

	public static void buildRelevanciaToken(NativeSql sql, String valorBusca, TokenProduto tokenProduto, BigDecimal codUsu, String configConsultaID, boolean buscaPorCodProd) throws Exception {
	}

	public static void buildWhereToken(NativeSql sql, String valorBusca, TokenProduto tokenProduto, BigDecimal codUsu, String configConsultaID, boolean buscaPorCodProd) throws Exception {
	}

	public static void buildRelevanciaToken(NativeSql sql, String valorBusca, TokenProduto tokenProduto, BigDecimal codUsu, String configConsultaID) throws Exception {
	}

	public static void buildWhereToken(NativeSql sql, String valorBusca, TokenProduto tokenProduto, BigDecimal codUsu, String configConsultaID) throws Exception {
	}

	public static void buildOrderByRelevanciaToken(NativeSql sql, BigDecimal codUsu, String configConsultaID, String valorBusca) throws Exception {
	}

	public static String buildOrderByRelevanciaTokenVR(BigDecimal codUsu, String configConsultaID, String valorBusca) throws Exception {
		return null;
	}
}
