// Stand-in support, no platform class of its own: the data layer's PersistentLocalEntity, a stored row of an entity.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/** setValueObject saves the row, remove deletes it. */
public class StoredEntity implements PersistentLocalEntity {
	private final String entityName;
	private DynamicVO vo;
	private DynamicVO stored;

	public StoredEntity(String entityName, DynamicVO vo) {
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

	public void remove() throws RemoveException {
		try {
			EntityStore.delete(entityName, stored);
		} catch (RemoveException e) {
			throw e;
		} catch (Exception e) {
			throw (RemoveException) new RemoveException(e.getMessage()).initCause(e);
		}
	}

	public Object getPrimaryKey() {
		return stored.getPrimaryKey();
	}

	/**
	 * This stub answers null, where an EJB local object gives its local home interface.
	 */
	public EJBLocalHome getEJBLocalHome() {
		return null;
	}

	public boolean isIdentical(EJBLocalObject other) {
		return other != null && getPrimaryKey().equals(other.getPrimaryKey());
	}
}
