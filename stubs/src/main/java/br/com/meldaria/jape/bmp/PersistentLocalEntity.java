// Stands in for the platform's br.com.meldaria.jape.bmp.PersistentLocalEntity: a stored row of an entity; setValueObject saves it, remove deletes it.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistentLocalEntity {
	private final String entityName;
	private DynamicVO vo;
	private DynamicVO stored;

	public PersistentLocalEntity(String entityName, DynamicVO vo) {
		this.entityName = entityName;
		this.vo = vo;
		this.stored = vo.buildClone();
	}

	public EntityVO getValueObject() {
		return vo;
	}

	public void setValueObject(EntityVO newVO) throws Exception {
		DynamicVO old = stored;
		EntityStore.update(entityName, (DynamicVO) newVO, old);
		this.vo = (DynamicVO) newVO;
		this.stored = vo.buildClone();
	}

	public void remove() throws Exception {
		EntityStore.delete(entityName, stored);
	}

	public Object getPrimaryKey() {
		return stored.getPrimaryKey();
	}
}
