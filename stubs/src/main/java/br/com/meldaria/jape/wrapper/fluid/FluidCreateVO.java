// Stands in for the platform's br.com.meldaria.jape.wrapper.fluid.FluidCreateVO: a new row of an entity, its fields set one by one, then saved.
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class FluidCreateVO {
	private final String entityName;
	private final DynamicVO vo;

	public FluidCreateVO(String entityName) throws Exception {
		this.entityName = entityName;
		this.vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName);
	}

	public FluidCreateVO set(String field, Object value) {
		vo.setProperty(field, value);
		return this;
	}

	/** Inserts the row; the stored row comes back, its key filled in. */
	public DynamicVO save() throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().createEntity(entityName, (EntityVO) vo).getValueObject();
	}
}
