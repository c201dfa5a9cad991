// Stands in for the platform's br.com.meldaria.jape.event.ModifingFields: the properties that an update changes, with their old and new values.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

/** Also the map of the changed properties, each with its old and new value. */
public class ModifingFields extends java.util.LinkedHashMap<String, Object[]> {
	private static final long serialVersionUID = 1L;

	private final DynamicVO newVO;
	private final DynamicVO oldVO;

	public ModifingFields(DynamicVO newVO, DynamicVO oldVO) {
		this.newVO = newVO;
		this.oldVO = oldVO;
		if (newVO != null) {
			for (String name : ((br.com.meldaria.jape.vo.DynamicVOPojo) (newVO instanceof br.com.meldaria.jape.vo.DynamicVOPojo ? newVO : newVO.buildClone())).getPropertyNames()) {
				if (!(newVO.getProperty(name) instanceof DynamicVO) && isModifing(name)) {
					put(name, new Object[] { oldVO == null ? null : oldVO.getProperty(name), newVO.getProperty(name) });
				}
			}
		}
	}

	public boolean isModifing(String name) {
		if (oldVO == null) {
			return newVO != null && newVO.getProperty(name) != null;
		}
		Object before = oldVO.getProperty(name);
		Object after = newVO.getProperty(name);
		if (before instanceof java.math.BigDecimal && after instanceof java.math.BigDecimal) {
			return ((java.math.BigDecimal) before).compareTo((java.math.BigDecimal) after) != 0;
		}
		return before == null ? after != null : !before.equals(after);
	}

	/** Whether any of the comma separated fields changes; none when the list is null. */
	public boolean isModifingAny(String fields) {
		if (fields == null) {
			return false;
		}
		for (String name : fields.split(",")) {
			if (!name.trim().isEmpty() && isModifing(name.trim())) {
				return true;
			}
		}
		return false;
	}
}
