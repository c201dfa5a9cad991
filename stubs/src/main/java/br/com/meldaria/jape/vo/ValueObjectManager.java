// Stands in for the platform's br.com.meldaria.jape.vo.ValueObjectManager: fills value objects from XML records.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;

import org.jdom.Element;

public class ValueObjectManager {
	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/**
	 * Each child of the record named after a field of the entity sets that property, its text read
	 * as the field's type (empty text is null). Other children are skipped and absent fields keep
	 * their values. The flags are the platform's options on fields its dictionary marks (read-only,
	 * calculated), which this dictionary does not hold.
	 */
	public void updateValueObject(DynamicVO vo, Element record, EntityDAO dao, boolean... flags) throws Exception {
		for (Object c : record.getChildren()) {
			Element child = (Element) c;
			if (dao.hasField(child.getName())) {
				vo.setProperty(child.getName(), dao.getFieldTypedValue(child.getText(), child.getName()));
			}
		}
	}

	/**
	 * The value object as a record: an element of the given name with a child per property (the
	 * value as text). keyFields, a comma list, are also set as the element's attributes.
	 */
	public Element buildElementFromValueObject(DynamicVO vo, boolean includeNulls, String name, String keyFields) throws Exception {
		Element record = new Element(name);
		for (String field : ((DynamicVOPojo) unwrap(vo)).getPropertyNames()) {
			Object value = vo.getProperty(field);
			if ((value != null || includeNulls) && !(value instanceof DynamicVO) && !(value instanceof java.util.Collection) && field.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				record.addContent(new Element(field).setText(com.meldaria.util.XMLUtils.format(value)));
			}
		}
		if (keyFields != null) {
			for (String field : keyFields.split(",")) {
				record.setAttribute(field.trim(), com.meldaria.util.XMLUtils.format(vo.getProperty(field.trim())));
			}
		}
		return record;
	}

	/** The record of only the listed fields. */
	public Element buildElementFromFieldList(DynamicVO vo, boolean includeNulls, String name, java.util.Collection<String> fields) throws Exception {
		Element record = new Element(name);
		for (String field : fields) {
			Object value = vo.getProperty(field);
			if (value != null || includeNulls) {
				record.addContent(new Element(field).setText(com.meldaria.util.XMLUtils.format(value)));
			}
		}
		return record;
	}

	/** Copies every property of source into target. */
	public void copyValueObject(DynamicVO source, DynamicVO target) throws Exception {
		for (String field : ((DynamicVOPojo) unwrap(source)).getPropertyNames()) {
			target.setProperty(field, source.getProperty(field));
		}
	}

	private static DynamicVO unwrap(DynamicVO vo) {
		if (vo instanceof DynamicVOPojo || !java.lang.reflect.Proxy.isProxyClass(vo.getClass())) {
			return vo;
		}
		DynamicVO clone = vo.buildClone();
		return clone;
	}

	/** The element's text as a value of the field's type (a number, a date and time, else text); empty text is null. */
	public Object getColumnFromElement(Element elem, br.com.meldaria.jape.metadata.EntityField field) throws Exception {
		String text = elem.getTextTrim();
		if (text.isEmpty()) {
			return null;
		}
		if (field.getType() == br.com.meldaria.jape.metadata.EntityField.NUMERO) {
			return new java.math.BigDecimal(text);
		}
		if (field.getType() == br.com.meldaria.jape.metadata.EntityField.DATA_HORA) {
			return com.meldaria.util.TimeUtils.toTimestamp(text);
		}
		return text;
	}

	public Object wrapInterface(DynamicVO vo, Class<?> type) {
		return vo.wrapInterface(type);
	}
}
