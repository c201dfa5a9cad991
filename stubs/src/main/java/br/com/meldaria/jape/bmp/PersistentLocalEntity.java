// Stands in for the platform's br.com.meldaria.jape.bmp.PersistentLocalEntity: a stored row of an entity (the data layer's is jape.core.StoredEntity); setValueObject saves it, remove deletes it.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBLocalObject;

public interface PersistentLocalEntity extends EJBLocalObject {
	EntityVO getValueObject() throws PersistenceException;

	void setValueObject(EntityVO vo) throws Exception;
}
