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

	public Object wrapInterface(DynamicVO vo, Class<?> type) {
		return vo.wrapInterface(type);
	}

	/** Copies into the destination every property of the source that the destination has. */
	public void copyValueObject(DynamicVO source, DynamicVO dest) {
		for (java.util.Iterator it = source.iterator(); it.hasNext();) {
			VOProperty property = (VOProperty) it.next();
			if (dest.containsProperty(property.getName())) {
				dest.setProperty(property.getName(), property.getValue());
			}
		}
	}
}
