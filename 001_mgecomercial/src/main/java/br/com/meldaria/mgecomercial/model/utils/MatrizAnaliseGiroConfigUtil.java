/*
 * Stores, lists and deletes turnover analysis matrix configurations and builds each matrix's
 * periods. loadAll reads every row under the prefix for user 0 into a TreeMap ordered by code.
 * saveConfig uses that map to allot new codes and keep owners, and buildMatrizes uses it to list
 * matrices, optionally only the current user's. MatrizGiroConf turns a stored "matriz" element
 * into options, filters and periods and back, keeping only the known option attributes.
 */
package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * The turnover analysis matrices' configurations. Each matrix (CODREL) is kept as the XML of its
 * "matriz" element in the shared configurations (TSICFG, user 0) under "MatrizAnaliseGiro:CODREL".
 */
public class MatrizAnaliseGiroConfigUtil {
	/**
	 * Serves both as the exact key prefix and, with %, as the LIKE pattern in loadAll; changing it
	 * hides every matrix already stored.
	 */
	private static final String PREFIXO = "MatrizAnaliseGiro:";

	/**
	 * The columns that the matrix (TGFGIR) holds once per period, as NAME_1, NAME_2, ...
	 */
	public static final Collection<FieldMetadata> PERIOD_FIELDS = Arrays.asList(
			new FieldMetadata("QTDNEG", "F", "Qtd. Negociada"),
			new FieldMetadata("VLRTOT", "F", "Vlr. Negociado"));

	public static class FieldMetadata {
		private final String key;
		private final String type;
		private final String label;

		public FieldMetadata(String key, String type, String label) {
			this.key = key;
			this.type = type;
			this.label = label;
		}

		public String getKey() {
			return key;
		}

		public String getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Reads the one matrix stored for user 0 under the prefix plus codRel and throws
	 * IllegalArgumentException when none exists; a null codRel looks up the key ending in "null".
	 */
	public static MatrizGiroConf getConfig(EntityFacade dwfFacade, BigDecimal codRel) throws Exception {
		Element elem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, PREFIXO + codRel);
		if (elem == null) {
			throw new IllegalArgumentException("Matriz de análise de giro " + codRel + " não encontrada.");
		}
		return MatrizGiroConf.loadFromElement(elem);
	}

	/** A new matrix (no CODREL) gets the next code; the user who created it stays its owner. */
	public static void saveConfig(EntityFacade dwfFacade, MatrizGiroConf conf) throws Exception {
		TreeMap<BigDecimal, MatrizGiroConf> confs = loadAll(dwfFacade);
		if (conf.codRel == null) {
			// A new code is the largest stored code plus one, or 1 when none is stored: with codes
			// 1, 2 and 5 stored, the new matrix gets 6. The code is written into conf, so the
			// caller sees it after the call.
			conf.codRel = confs.isEmpty() ? BigDecimal.ONE : confs.lastKey().add(BigDecimal.ONE);
		}
		if (conf.codUsu == null) {
			// An edit that carries no owner keeps the stored matrix's owner, which may itself be
			// null; only a code not yet stored takes the current user.
			conf.codUsu = confs.containsKey(conf.codRel) ? confs.get(conf.codRel).codUsu : AuthenticationInfo.getCurrent().getUserID();
		}
		ConfigUtils.salvarConfig(BigDecimal.ZERO, PREFIXO + conf.codRel, conf.buildElement());
	}

	public static void removeConfig(EntityFacade dwfFacade, BigDecimal codRel) throws Exception {
		ConfigUtils.deleteConfig(dwfFacade, BigDecimal.ZERO, PREFIXO + codRel);
	}

	public static Element buildMatrizesElement(EntityFacade dwfFacade) throws Exception {
		return buildMatrizes(dwfFacade, null);
	}

	/** The matrices that the current user created. */
	public static Element buildMatrizesPorAcessoElement(EntityFacade dwfFacade) throws Exception {
		return buildMatrizes(dwfFacade, AuthenticationInfo.getCurrent().getUserID());
	}

	private static Element buildMatrizes(EntityFacade dwfFacade, BigDecimal codUsu) throws Exception {
		Element matrizes = new Element("matrizes");
		for (MatrizGiroConf conf : loadAll(dwfFacade).values()) {
			// A null codUsu means no filter; otherwise compareTo makes 1 and 1.00 the same user,
			// and a matrix without an owner counts as user 0.
			if (codUsu == null || codUsu.compareTo(BigDecimalUtil.getValueOrZero(conf.codUsu)) == 0) {
				matrizes.addContent(conf.buildElement());
			}
		}
		return matrizes;
	}

	private static TreeMap<BigDecimal, MatrizGiroConf> loadAll(EntityFacade dwfFacade) throws Exception {
		TreeMap<BigDecimal, MatrizGiroConf> confs = new TreeMap<BigDecimal, MatrizGiroConf>();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		NativeSql query = new NativeSql(jdbc);
		try {
			// CODUSU = 0 matches the user under which saveConfig stores, and the LIKE pattern
			// takes every key that starts with the prefix.
			query.appendSql("SELECT CONFIG FROM TSICFG WHERE CHAVE LIKE :PREFIXO AND CODUSU = 0");
			query.setNamedParameter("PREFIXO", PREFIXO + "%");
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				MatrizGiroConf conf = MatrizGiroConf.loadFromElement(XMLUtils.stringToElement(rs.getString("CONFIG")));
				// Keyed by the codrel inside the XML, not by the row's key: rows with the same
				// codrel leave only the last one read, and a missing codrel gives a null key,
				// which the TreeMap rejects with NullPointerException.
				confs.put(conf.codRel, conf);
			}
		} finally {
			NativeSql.releaseResources(query);
		}
		return confs;
	}

	/**
	 * One matrix: the attributes of its "matriz" element (codrel, descricao and the options by
	 * their names), its periods and the parameters of its filters ("filtro" elements by "chave").
	 */
	public static class MatrizGiroConf {
		/**
		 * Only these attribute names are copied into opcoes on load; any other attribute besides
		 * codrel, descricao and codusu is lost and not written back.
		 */
		private static final String[] OPCOES = {"resourceID", "apresentaEmpresa", "apresentaLocal", "apresentaControle",
				"apresentaMatriz", "agrupaProdAltern", "atualizaEstMinSugestaoZero", "custo",
				"desconsiderarPedidosCompraVenda", "detalhe", "estMinIncluiVendaZero", "incluirSemEstoque", "incluirSemGiro",
				"listarPCVPend", "temListaFiltros", "usaUnidadeCompra", "tabelaPreco", "desprezarPeriodoGiro",
				"diasEstocagem", "percAcrescimoSugestao", "qtdPeriodos", "tipoPeriodo", "dtFinal"};

		private BigDecimal codRel;
		private BigDecimal codUsu;
		private String descricao;
		private final Element opcoes = new Element("opcoes");
		private final List<Element> filtros = new ArrayList<Element>();
		private Collection<Timestamp[]> periodos;

		public MatrizGiroConf(BigDecimal codRel, String descricao) {
			this.codRel = codRel;
			this.descricao = descricao;
		}

		public static MatrizGiroConf loadFromElement(Element elem) throws Exception {
			MatrizGiroConf conf = new MatrizGiroConf(XMLUtils.getAttributeAsBigDecimal(elem, "codrel"), XMLUtils.getAttributeAsString(elem, "descricao"));
			conf.codUsu = XMLUtils.getAttributeAsBigDecimal(elem, "codusu");
			for (String opcao : OPCOES) {
				String value = XMLUtils.getAttributeAsString(elem, opcao);
				if (value != null && value.length() > 0) {
					// Empty values are skipped, so an empty attribute reads as absent and
					// getNumero falls back to its default.
					conf.opcoes.setAttribute(opcao, value);
				}
			}
			for (Element filtro : (List<Element>) elem.getChildren("filtro")) {
				// Copied, so that the kept filters no longer belong to the source element and
				// later changes to either one leave the other alone.
				conf.filtros.add((Element) filtro.clone());
			}
			Element periodosElem = elem.getChild("periodos");
			if (periodosElem != null) {
				conf.periodos = new ArrayList<Timestamp[]>();
				for (Element periodo : (List<Element>) periodosElem.getChildren("periodo")) {
					conf.periodos.add(new Timestamp[]{TimeUtils.buildTimestamp(periodo.getAttributeValue("ini")),
							TimeUtils.buildTimestamp(periodo.getAttributeValue("fim"))});
				}
			}
			return conf;
		}

		public Element buildElement() {
			Element elem = new Element("matriz");
			XMLUtils.setAttibuteValue(elem, "codrel", codRel);
			XMLUtils.setAttibuteValue(elem, "descricao", descricao);
			if (codUsu != null) {
				XMLUtils.setAttibuteValue(elem, "codusu", codUsu);
			}
			for (Object a : opcoes.getAttributes()) {
				org.jdom.Attribute attr = (org.jdom.Attribute) a;
				elem.setAttribute(attr.getName(), attr.getValue());
			}
			for (Element filtro : filtros) {
				// Each build adds clones, because JDOM refuses to add an element that already has
				// a parent; this also lets buildElement run more than once.
				elem.addContent((Element) filtro.clone());
			}
			if (periodos != null) {
				Element periodosElem = new Element("periodos");
				for (Timestamp[] periodo : periodos) {
					Element p = new Element("periodo");
					p.setAttribute("ini", TimeUtils.formataDDMMYYYY(periodo[0]));
					p.setAttribute("fim", TimeUtils.formataDDMMYYYY(periodo[1]));
					periodosElem.addContent(p);
				}
				elem.addContent(periodosElem);
			}
			return elem;
		}

		/**
		 * qtdPeriodos periods (1 by default) of a day (tipoPeriodo D), a week (S) or a month (M, the
		 * default) each, the last ending on dtFinal (today by default), the oldest first.
		 */
		public Collection<Timestamp[]> buildPeriodos() throws Exception {
			// Defaults to 1 period and never fewer; intValue truncates a fractional count, and a
			// non-numeric qtdPeriodos throws NumberFormatException.
			int qtd = Math.max(1, getNumero("qtdPeriodos", BigDecimal.ONE).intValue());
			String tipo = getOpcao("tipoPeriodo");
			String dtFinal = getOpcao("dtFinal");
			Timestamp fim = dtFinal == null ? TimeUtils.clearTime(TimeUtils.getNow()) : TimeUtils.buildTimestamp(dtFinal);
			Timestamp[][] lista = new Timestamp[qtd][];
			// Filled from the newest slot backwards, so each earlier period ends the day before
			// the later one starts and the oldest lands at index 0.
			for (int i = qtd - 1; i >= 0; i--) {
				Timestamp ini;
				if ("D".equals(tipo)) {
					ini = fim;
				} else if ("S".equals(tipo)) {
					ini = TimeUtils.dataAddDay(fim, -6);
				} else {
					// Any other tipoPeriodo, including none, means a month: add a day, then
					// subtract a calendar month. An end of 31/03 gives 01/04, minus a month 01/03,
					// so the period is the whole of March; an end of 15/03 gives 16/02 to 15/03.
					ini = TimeUtils.dataAdd(TimeUtils.dataAddDay(fim, 1), -1, Calendar.MONTH);
				}
				lista[i] = new Timestamp[]{ini, fim};
				// After 01/03 to 31/03, the next older period ends on 28/02, which gives 01/02 to
				// 28/02.
				fim = TimeUtils.dataAddDay(ini, -1);
			}
			// Replaces any loaded periods; the returned list is the field itself, so changing it
			// changes what getPeriodos and buildElement see.
			periodos = new ArrayList<Timestamp[]>(Arrays.asList(lista));
			return periodos;
		}

		public Collection<Timestamp[]> getPeriodos() {
			return periodos;
		}

		/** The parameters' values of the filter of the key, as its "filtro" element holds them. */
		public Element getFilterParams(String chave) {
			// Returns the first filter whose chave matches, as the stored element itself, so edits
			// to it reach the next buildElement; null when none matches, and a null chave throws
			// NullPointerException.
			for (Element filtro : filtros) {
				if (chave.equals(filtro.getAttributeValue("chave"))) {
					return filtro;
				}
			}
			return null;
		}

		private String getOpcao(String nome) {
			return opcoes.getAttributeValue(nome);
		}

		private BigDecimal getNumero(String nome, BigDecimal padrao) {
			String value = getOpcao(nome);
			return value == null ? padrao : new BigDecimal(value);
		}

		public BigDecimal getCodRel() {
			return codRel;
		}

		/**
		 * These option getters return the raw attribute text, or null when it is absent; no
		 * conversion to boolean or number is done.
		 */
		public String getResourceID() {
			return getOpcao("resourceID");
		}

		public String getApresentaEmpresa() {
			return getOpcao("apresentaEmpresa");
		}

		public String getApresentaLocal() {
			return getOpcao("apresentaLocal");
		}

		public String getApresentaControle() {
			return getOpcao("apresentaControle");
		}

		public String getApresentaMatriz() {
			return getOpcao("apresentaMatriz");
		}

		public String getAgrupaProdAltern() {
			return getOpcao("agrupaProdAltern");
		}

		public String getAtualizaEstMinSugestaoZero() {
			return getOpcao("atualizaEstMinSugestaoZero");
		}

		public String getCusto() {
			return getOpcao("custo");
		}

		public String getDesconsiderarPedidosCompraVenda() {
			return getOpcao("desconsiderarPedidosCompraVenda");
		}

		public String getDetalhe() {
			return getOpcao("detalhe");
		}

		public String getEstMinIncluiVendaZero() {
			return getOpcao("estMinIncluiVendaZero");
		}

		public String getIncluirSemEstoque() {
			return getOpcao("incluirSemEstoque");
		}

		public String getIncluirSemGiro() {
			return getOpcao("incluirSemGiro");
		}

		public String getListarPCVPend() {
			return getOpcao("listarPCVPend");
		}

		public String getTemListaFiltros() {
			return getOpcao("temListaFiltros");
		}

		public String getUsaUnidadeCompra() {
			return getOpcao("usaUnidadeCompra");
		}

		/**
		 * Unlike the other numeric options, an absent price table gives null rather than zero.
		 */
		public BigDecimal getTabelaPreco() {
			return getNumero("tabelaPreco", null);
		}

		public BigDecimal getDesprezarPeriodoGiro() {
			return getNumero("desprezarPeriodoGiro", BigDecimal.ZERO);
		}

		public BigDecimal getDiasEstocagem() {
			return getNumero("diasEstocagem", BigDecimal.ZERO);
		}

		public BigDecimal getPercAcrescimoSugestao() {
			return getNumero("percAcrescimoSugestao", BigDecimal.ZERO);
		}
	}
}
