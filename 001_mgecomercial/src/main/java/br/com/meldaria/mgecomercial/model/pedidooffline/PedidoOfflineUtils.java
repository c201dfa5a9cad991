package br.com.meldaria.mgecomercial.model.pedidooffline;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/** The offline orders' shared pieces: paging bounds, the system parameters they read, JSON and filters. */
public final class PedidoOfflineUtils {
	/**
	 * Upper bound of a page's size, so that one request never asks for more than 500 rows.
	 */
	private static final int MAX_PAGE_SIZE = 500;

	private PedidoOfflineUtils() {
	}

	/** Pages are counted from 0. */
	public static int normalizePageNumber(int number) {
		// A negative page number becomes 0: -3 gives page 0, and 2 stays 2.
		return Math.max(number, 0);
	}

	/** A page holds at least 1 row and at most 500. */
	public static int normalizePageSize(int size) {
		// Clamped on both sides: 0 or -5 gives 1, 1000 gives 500, and 50 stays 50.
		return Math.min(Math.max(size, 1), MAX_PAGE_SIZE);
	}

	/** The object as JSON, its fields by name; nothing is an empty object. */
	public static JsonObject toJsonObject(Object object) {
		if (object == null) {
			return new JsonObject();
		}
		// Nulls are written as JSON null, so every field is present. Dates use dd/MM/yyyy
		// HH:mm:ss. Throws when the object turns into something other than a JSON object, such as
		// a string or a list.
		return new GsonBuilder().serializeNulls().setDateFormat("dd/MM/yyyy HH:mm:ss").create().toJsonTree(object).getAsJsonObject();
	}

	/** The text's parts between the separators, blanks left out. */
	public static List<String> split(String text, String separator) {
		List<String> parts = new ArrayList<String>();
		if (text != null) {
			// The separator is quoted, so it matches as literal text and not as a pattern: "a. .b"
			// split by "." gives a and b.
			for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
				if (!part.trim().isEmpty()) {
					parts.add(part.trim());
				}
			}
		}
		return parts;
	}

	/**
	 * The criteria expression of a filter kept in a configuration: the filter's "expression" (a
	 * JSON object's member or an XML element's child), or the text itself when it is the
	 * expression already; null when there is none.
	 */
	public static String getCriteriaExpressionFromFilter(String filter) throws Exception {
		String text = StringUtils.getEmptyAsNull(filter);
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.startsWith("{")) {
			// Throws when text that starts with { is not a valid JSON object.
			JsonElement expression = JsonParser.parseString(text).getAsJsonObject().get("expression");
			return expression == null || expression.isJsonNull() ? null : StringUtils.getEmptyAsNull(expression.getAsString());
		} else if (text.startsWith("<")) {
			Element elem = XMLUtils.stringToElement(text);
			// The root may itself be the expression element. Otherwise its child of that name is
			// read.
			return "expression".equals(elem.getName()) ? StringUtils.getEmptyAsNull(elem.getText()) : StringUtils.getEmptyAsNull(elem.getChildText("expression"));
		}
		return text;
	}

	/** The bank account that the titles use when their installment names none (0 when not set). */
	public static BigDecimal getParamContaPadraoFinanceiro() throws Exception {
		return BigDecimalUtil.getValueOrZero(com.meldaria.util.BigDecimalUtil.getBigDecimal(MGECoreParameter.getParameter("com.conta.padrao.financeiro")));
	}

	public static boolean getParamPrecoPorControle() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
	}

	public static boolean getParamPrecoPorLocal() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
	}

	public static boolean getParamUsaTabelaPrecoPorEmpresa() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("com.tabela.preco.por.empresa");
	}

	/** The kind of price table in use (TIPTABPRECOS): 0 the default table only. */
	public static int getParamTipoTabelaPreco() throws Exception {
		return MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
	}
}
