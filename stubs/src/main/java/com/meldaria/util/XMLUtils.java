// Stands in for the platform's com.meldaria.util.XMLUtils: reading and building the JDOM request and response bodies.
package com.meldaria.util;

import br.com.meldaria.jape.vo.DynamicVOPojo;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Values are written as text: numbers plain, dates as dd/MM/yyyy (with " HH:mm:ss" when they have
 * a time), booleans as true/false, null as empty. Dates are read in those forms.
 */
public final class XMLUtils {
	private XMLUtils() {
	}

	/** Builds the columns of one row of buildXMLFromResultSet. */
	public abstract static class RowBuilder {
		public boolean acceptColumn(String columnName) {
			return true;
		}

		public Object formatColumn(Object value, String column) {
			return value;
		}

		public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
		}

		/** Columns whose totals the root element carries as attributes. */
		public String[] getSumColumns() {
			return null;
		}
	}

	public interface ChildIterator {
		void nextChild(Element child) throws Exception;
	}

	public static String format(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof java.util.Date) {
			return TimeUtils.formatDate(new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value.toString();
	}

	// ---- building

	public static Element addContentElement(Element parent, String name, Object value) {
		Element child = new Element(name);
		child.setText(format(value));
		parent.addContent(child);
		return child;
	}

	public static Element addCDATAContentElement(Element parent, String name, Object value) {
		Element child = buildCDATAElement(name, value == null ? "" : format(value));
		parent.addContent(child);
		return child;
	}

	public static Element buildCDATAElement(String name, String text) {
		Element element = new Element(name);
		element.addContent(new CDATA(text == null ? "" : text));
		return element;
	}

	public static Element addFormatedContentElement(Element parent, String name, Object value, boolean cdata) {
		return cdata ? addCDATAContentElement(parent, name, value) : addContentElement(parent, name, value);
	}

	public static void addAttributeElement(Element element, String name, Object value) {
		element.setAttribute(name, format(value));
	}

	public static void setAttibuteValue(Element element, String name, Object value) {
		element.setAttribute(name, format(value));
	}

	public static void setText(Element element, Object value) {
		element.setText(format(value));
	}

	public static String getStringOrEmpty(Object value) {
		return format(value);
	}

	/** An element of the object's public getters, one child each, named after the property. */
	public static Element buildXMLElementFromObject(Object object, String name) throws Exception {
		Element element = new Element(name);
		for (Method m : object.getClass().getMethods()) {
			String mName = m.getName();
			if (m.getParameterTypes().length == 0 && !Modifier.isStatic(m.getModifiers()) && mName.startsWith("get") && mName.length() > 3
					&& m.getDeclaringClass() != Object.class) {
				addContentElement(element, mName.substring(3), m.invoke(object));
			}
		}
		return element;
	}

	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs) throws Exception {
		return buildXMLFromResultSet(rootName, rowName, rs, null);
	}

	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs, RowBuilder builder) throws Exception {
		Element root = new Element(rootName);
		ResultSetMetaData md = rs.getMetaData();
		String[] sumColumns = builder == null ? null : builder.getSumColumns();
		Map<String, BigDecimal> sums = new HashMap<String, BigDecimal>();
		while (rs.next()) {
			Element row = new Element(rowName);
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String column = md.getColumnLabel(i).toUpperCase();
				if (builder != null && !builder.acceptColumn(column)) {
					continue;
				}
				Object value = br.com.meldaria.jape.core.EntityStore.readValue(rs.getObject(i));
				if (sumColumns != null && value instanceof BigDecimal && java.util.Arrays.asList(sumColumns).contains(column)) {
					BigDecimal sum = sums.get(column);
					sums.put(column, sum == null ? (BigDecimal) value : sum.add((BigDecimal) value));
				}
				addContentElement(row, column, builder == null ? value : builder.formatColumn(value, column));
			}
			if (builder != null) {
				builder.addCalculatedColumns(row, rs);
			}
			root.addContent(row);
		}
		for (Map.Entry<String, BigDecimal> e : sums.entrySet()) {
			root.setAttribute(e.getKey(), format(e.getValue()));
		}
		return root;
	}

	// ---- reading children

	public static Element getChild(Element parent, String name) {
		return parent == null ? null : parent.getChild(name);
	}

	public static Element getRequiredChild(Element parent, String name) throws Exception {
		Element child = getChild(parent, name);
		if (child == null) {
			throw new Exception("Elemento obrigatório não informado: " + name);
		}
		return child;
	}

	public static void iterateOnChildren(String name, Element parent, ChildIterator iterator) throws Exception {
		if (parent == null) {
			return;
		}
		for (Object child : new ArrayList<Object>(parent.getChildren(name))) {
			iterator.nextChild((Element) child);
		}
	}

	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name) {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		if (parent != null) {
			for (Object child : parent.getChildren(name)) {
				BigDecimal value = getContentAsBigDecimal((Element) child);
				if (value != null) {
					result.add(value);
				}
			}
		}
		return result;
	}

	public static Collection<String> getChildrenContentAsStringCollection(Element parent, String name) {
		List<String> result = new ArrayList<String>();
		if (parent != null) {
			for (Object child : parent.getChildren(name)) {
				result.add(((Element) child).getTextTrim());
			}
		}
		return result;
	}

	// ---- reading text

	public static String getContentAsString(Element element) {
		if (element == null) {
			return null;
		}
		String text = element.getText();
		return text == null ? null : text.trim();
	}

	public static String getRequiredContentAsString(Element element) throws Exception {
		String value = getContentAsString(element);
		if (value == null || value.isEmpty()) {
			throw new Exception("Conteúdo obrigatório não informado: " + (element == null ? "" : element.getName()));
		}
		return value;
	}

	public static BigDecimal getContentAsBigDecimal(Element element) {
		return toBigDecimal(getContentAsString(element));
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element element) throws Exception {
		return toBigDecimal(getRequiredContentAsString(element));
	}

	public static Timestamp getContentAsTimeStamp(Element element) {
		return TimeUtils.toTimestamp(getContentAsString(element));
	}

	public static boolean getContentAsBoolean(Element element) {
		return toBoolean(getContentAsString(element));
	}

	public static String getContentChildAsString(Element parent, String name) {
		return getContentAsString(getChild(parent, name));
	}

	public static String getRequiredContentChildAsString(Element parent, String name) {
		String value = getContentChildAsString(parent, name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("Conteúdo obrigatório não informado: " + name);
		}
		return value;
	}

	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return toBigDecimal(getContentChildAsString(parent, name));
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) throws Exception {
		return toBigDecimal(getRequiredContentChildAsString(parent, name));
	}

	public static Timestamp getContentChildAsTimeStamp(Element parent, String name) {
		return TimeUtils.toTimestamp(getContentChildAsString(parent, name));
	}

	public static Timestamp getRequiredContentChildAsTimeStamp(Element parent, String name) throws Exception {
		return TimeUtils.toTimestamp(getRequiredContentChildAsString(parent, name));
	}

	public static boolean getContentChildAsBoolean(Element parent, String name) {
		return toBoolean(getContentChildAsString(parent, name));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Enum getContentChildAsEnum(Element parent, String name, Class type) {
		String value = getContentChildAsString(parent, name);
		return value == null ? null : Enum.valueOf(type, value);
	}

	// ---- reading attributes

	public static String getAttributeAsString(Element element, String name) {
		if (element == null) {
			return null;
		}
		String value = element.getAttributeValue(name);
		return value == null || value.trim().isEmpty() ? null : value;
	}

	public static String getRequiredAttributeAsString(Element element, String name) throws Exception {
		String value = getAttributeAsString(element, name);
		if (value == null) {
			throw new Exception("Atributo obrigatório não informado: " + name);
		}
		return value;
	}

	public static BigDecimal getAttributeAsBigDecimal(Element element, String name) {
		return toBigDecimal(getAttributeAsString(element, name));
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element element, String name) {
		BigDecimal value = getAttributeAsBigDecimal(element, name);
		return value == null ? BigDecimal.ZERO : value;
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element element, String name) throws Exception {
		return toBigDecimal(getRequiredAttributeAsString(element, name));
	}

	public static boolean getAttributeAsBoolean(Element element, String name) {
		return toBoolean(getAttributeAsString(element, name));
	}

	public static Timestamp getAttributeAsTimestamp(Element element, String name) throws Exception {
		return TimeUtils.toTimestamp(getAttributeAsString(element, name));
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element element, String name) throws Exception {
		return TimeUtils.toTimestamp(getRequiredAttributeAsString(element, name));
	}

	private static BigDecimal toBigDecimal(String value) {
		return value == null ? null : DynamicVOPojo.toBigDecimal(value.replace(",", "."));
	}

	private static boolean toBoolean(String value) {
		return value != null && ("true".equalsIgnoreCase(value) || "S".equalsIgnoreCase(value));
	}

	// ---- documents and text

	public static Document buildDocumentFromString(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static Document buildDocumentFromStream(InputStream in) throws Exception {
		return new SAXBuilder().build(in);
	}

	public static Element stringToElement(String xml) throws Exception {
		return buildDocumentFromString(xml).detachRootElement();
	}

	public static String elementToString(Element element) {
		return new XMLOutputter(Format.getRawFormat()).outputString(element);
	}

	public static String getXMLString(Element element, String encoding) {
		Format format = Format.getRawFormat();
		format.setEncoding(encoding);
		return new XMLOutputter(format).outputString(element);
	}

	public static void printFromDebug(Element element) {
		// Debug output is off.
	}

	public static void setNamespaceRecursively(Element element, Namespace namespace) {
		element.setNamespace(namespace == null ? Namespace.NO_NAMESPACE : namespace);
		for (Iterator<?> it = element.getChildren().iterator(); it.hasNext();) {
			setNamespaceRecursively((Element) it.next(), namespace);
		}
	}

	/**
	 * A small XPath: steps of element names joined by "/" (child) or "//" (descendant); a leading
	 * "//" searches from the top of the element's tree, ".//" below the element.
	 */
	public static final class SimpleXPath {
		private SimpleXPath() {
		}

		public static Element selectSingleNode(Element context, String path) {
			List<Element> nodes = selectNodes(context, path);
			return nodes.isEmpty() ? null : nodes.get(0);
		}

		public static List<Element> selectNodes(Element context, String path) {
			List<Element> nodes = new ArrayList<Element>();
			String p = path;
			boolean descendant = false;
			boolean includeSelf = false;
			if (p.startsWith("//")) {
				Element top = context;
				while (top.getParentElement() != null) {
					top = top.getParentElement();
				}
				nodes.add(top);
				descendant = true;
				includeSelf = true;
				p = p.substring(2);
			} else if (p.startsWith(".//")) {
				nodes.add(context);
				descendant = true;
				p = p.substring(3);
			} else {
				nodes.add(context);
				p = p.startsWith("./") ? p.substring(2) : p;
			}
			for (String name : p.split("/", -1)) {
				if (name.isEmpty()) {
					descendant = true;
					continue;
				}
				List<Element> next = new ArrayList<Element>();
				for (Element node : nodes) {
					if (descendant) {
						collect(node, name, includeSelf, next);
					} else {
						for (Object child : node.getChildren(name)) {
							next.add((Element) child);
						}
					}
				}
				nodes = next;
				descendant = false;
				includeSelf = false;
			}
			return nodes;
		}

		/** Which of the selected elements are kept. */
		public interface Filter {
			boolean accept(Element element);
		}

		/** The first element of the path that the filter accepts, or null. */
		public static Element selectSingleNode(Element context, String path, Filter filter) {
			for (Element element : selectNodes(context, path)) {
				if (filter.accept(element)) {
					return element;
				}
			}
			return null;
		}

		private static void collect(Element node, String name, boolean includeSelf, List<Element> found) {
			if (includeSelf && node.getName().equals(name) && !found.contains(node)) {
				found.add(node);
			}
			for (Object child : node.getChildren()) {
				collect((Element) child, name, true, found);
			}
		}
	}

	/** The attribute's text; with keepBlank, a blank value (a control " ") is kept as it is instead of null. */
	public static String getAttributeAsString(Element element, String name, boolean keepBlank) {
		return keepBlank && element != null ? element.getAttributeValue(name) : getAttributeAsString(element, name);
	}

	/** A child named after the column, holding the row's value of that column. */
	public static Element addContentElement(Element parent, String column, java.sql.ResultSet rs) throws java.sql.SQLException {
		return addContentElement(parent, column, br.com.meldaria.jape.core.EntityStore.readValue(rs.getObject(column)));
	}

	/** The element as text; the encoding is the one its characters are written for. */
	public static String elementToString(Element element, String encoding) {
		return getXMLString(element, encoding);
	}

	/** A child with the value as text and the attributes. */
	public static Element addContentElement(Element parent, String name, Object value, org.jdom.Attribute[] attributes) {
		Element child = addContentElement(parent, name, value);
		for (org.jdom.Attribute a : attributes) {
			child.setAttribute((org.jdom.Attribute) a.clone());
		}
		return child;
	}
}
