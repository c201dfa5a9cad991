// Stands in for the platform's br.com.meldaria.jape.EntityFacade: finds, creates and removes entities' rows.
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.ObjectNotFoundException;

public class EntityFacade {

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public EntityVO getDefaultValueObjectInstance(String entityName) throws Exception {
		return EntityStore.newValueObject(entityName);
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws Exception {
		DynamicVO vo = EntityStore.findByKey(entityName, key);
		if (vo == null) {
			throw new ObjectNotFoundException(entityName + " não encontrado: " + java.util.Arrays.toString(EntityStore.keyValues(key)));
		}
		return new br.com.meldaria.jape.core.StoredEntity(entityName, vo);
	}

	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object key) throws Exception {
		return (DynamicVO) findEntityByPrimaryKey(entityName, key).getValueObject();
	}

	public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
		List<PersistentLocalEntity> result = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO vo : find(finder)) {
			result.add(new br.com.meldaria.jape.core.StoredEntity(finder.getEntityName(), vo));
		}
		return result;
	}

	/** The rows as value objects; typed (vo.Entity of jape-entities.properties) where the entity has its interface. */
	public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		if (finder.isBuildExecutableSql()) {
			finder.setExecutableSqlCommand(new EntityDAO.ExecutableSQLCommand(EntityStore.selectSql(finder.getEntityName(), finder.getCustomColumns(), finder.getWhere(), finder.getValues(), finder.getOrderBy())));
		}
		String voType = br.com.meldaria.jape.core.EntityCatalog.getValueObjectType(finder.getEntityName());
		return voType == null ? find(finder) : findByDynamicFinderAsVO(finder, Class.forName(voType));
	}

	private List<DynamicVO> find(FinderWrapper finder) throws Exception {
		List<DynamicVO> found = EntityStore.find(finder.getEntityName(), finder.getWhere(), finder.getValues(), finder.getOrderBy(), Math.max(finder.getMaxResults(), 0));
		FinderWrapper.Pagination page = finder.getPagination();
		if (page != null && page.getPageSize() > 0) {
			// Only the rows of the page asked for.
			int from = Math.min(page.getPage() * page.getPageSize(), found.size());
			found = new ArrayList<DynamicVO>(found.subList(from, Math.min(from + page.getPageSize(), found.size())));
		}
		return found;
	}

	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
		br.com.meldaria.jape.vo.DynamicVOPojo stored = EntityStore.insert(entityName, (DynamicVO) vo);
		if (!(vo instanceof br.com.meldaria.jape.vo.DynamicVOPojo)) {
			// A typed value object is inserted through a copy: it takes back what the insert filled in (its new key).
			for (java.util.Map.Entry<String, Object> e : stored.getPropertyMap().entrySet()) {
				((DynamicVO) vo).setProperty(e.getKey(), e.getValue());
			}
		}
		return new br.com.meldaria.jape.core.StoredEntity(entityName, stored);
	}

	public void removeEntity(String entityName, Object key) throws Exception {
		findEntityByPrimaryKey(entityName, key).remove();
	}

	public int removeByCriteria(FinderWrapper finder) throws Exception {
		int count = 0;
		for (DynamicVO vo : find(finder)) {
			EntityStore.delete(finder.getEntityName(), vo);
			count++;
		}
		return count;
	}

	/** The stored rows of the entity that the where clause (over this.COLUMN) finds. */
	public Collection findByDynamicFilter(String entityName, String where) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, where));
	}

	public EntityDAO getDAOInstance(String entityName) {
		return new EntityDAO(entityName);
	}

	/** The rows as the typed value object interface. */
	public Collection findByDynamicFinderAsVO(FinderWrapper finder, Class<?> voType) throws Exception {
		List<Object> result = new ArrayList<Object>();
		for (DynamicVO vo : find(finder)) {
			result.add(vo.wrapInterface(voType));
		}
		return result;
	}

	/** The data source's description: its SQL dialect (0 Oracle, which H2's Oracle mode runs). */
	public DSDescriptor getDSDescriptor() {
		return new DSDescriptor();
	}

	public static class DSDescriptor {
		public int getDialect() {
			return JdbcWrapper.ORACLE_DIALECT;
		}
	}

	/** A new value object of the entity, as the typed interface. */
	public <T> T getDefaultValueObjectInstance(String entityName, Class<T> voType) throws Exception {
		return ((DynamicVO) getDefaultValueObjectInstance(entityName)).wrapInterface(voType);
	}

	/** The platform's session cache of the entity: there is none here. */
	public void clearSessionCache(String entityName) {
	}

	/** Saves the value object: updates its row when its key is stored, else inserts it. */
	public PersistentLocalEntity saveEntity(String entityName, EntityVO vo) throws Exception {
		DynamicVO stored = EntityStore.findByKey(entityName, ((DynamicVO) vo).getPrimaryKey());
		if (stored == null) {
			return createEntity(entityName, vo);
		}
		PersistentLocalEntity entity = new br.com.meldaria.jape.core.StoredEntity(entityName, stored);
		entity.setValueObject(vo);
		return entity;
	}

	/** The row as the typed value object interface. */
	public Object findEntityByPrimaryKeyAsVO(String entityName, Object key, Class<?> voType) throws Exception {
		return findEntityByPrimaryKeyAsVO(entityName, key).wrapInterface(voType);
	}
}
