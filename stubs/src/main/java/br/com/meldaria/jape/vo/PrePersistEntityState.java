// Stands in for the platform's br.com.meldaria.jape.vo.PrePersistEntityState: the state of an entity about to be saved: its new and old value objects.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.ModifingFields;

public class PrePersistEntityState {
	private final EntityDAO dao;
	private final DynamicVO newVO;
	private final DynamicVO oldVO;
	private PersistentLocalEntity entity;
	private boolean deleting;

	public PrePersistEntityState(EntityDAO dao, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity entity) {
		this.dao = dao;
		this.newVO = newVO;
		this.oldVO = oldVO;
		this.entity = entity;
	}

	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity entity) throws Exception {
		return new PrePersistEntityState(facade.getDAOInstance(entityName), newVO, oldVO, entity);
	}

	public EntityDAO getDao() {
		return dao;
	}

	public DynamicVO getNewVO() {
		return newVO;
	}

	public DynamicVO getOldVO() {
		return oldVO;
	}

	public PersistentLocalEntity getEntity() {
		return entity;
	}

	/** The fields whose values differ between the old and the new value object. */
	public ModifingFields getModifingFields() {
		return new ModifingFields(newVO, oldVO);
	}

	public boolean isDeleting() {
		return deleting;
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** The state of a new row. */
	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO) throws Exception {
		return build(facade, entityName, newVO, null, null);
	}

	/** The state of a row changed from oldVO (null for a new row). */
	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO, DynamicVO oldVO) throws Exception {
		return build(facade, entityName, newVO, oldVO, null);
	}

	/** Whether the row is new: there is no old value object. */
	public boolean isNew() {
		return oldVO == null;
	}

	public void setEntity(PersistentLocalEntity entity) {
		this.entity = entity;
	}

	/** The modified fields are worked out when asked for, so there is nothing to redo. */
	public void reprocessModifiedFields() {
	}

	private final java.util.Map<String, Object> properties = new java.util.HashMap<String, Object>();

	/** A value carried with the state for the rules (such as the XML it was read from). */
	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
