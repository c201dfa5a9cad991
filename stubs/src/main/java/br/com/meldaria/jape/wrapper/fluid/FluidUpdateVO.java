// Stands in for the platform's br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO: changes to a stored row of an entity, its fields set one by one, then saved.
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class FluidUpdateVO {
	private final String entityName;
	private final Object[] key;
	private final java.util.Map<String, Object> changes = new java.util.LinkedHashMap<String, Object>();

	public FluidUpdateVO(String entityName, Object[] key) {
		this.entityName = entityName;
		this.key = key;
	}

	public FluidUpdateVO set(String field, Object value) {
		changes.put(field, value);
		return this;
	}

	/** Writes the changed fields into the row found by its key. */
	public void update() throws Exception {
		PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(entityName, key);
		DynamicVO vo = (DynamicVO) entity.getValueObject();
		for (java.util.Map.Entry<String, Object> c : changes.entrySet()) {
			vo.setProperty(c.getKey(), c.getValue());
		}
		entity.setValueObject((EntityVO) vo);
	}
}
