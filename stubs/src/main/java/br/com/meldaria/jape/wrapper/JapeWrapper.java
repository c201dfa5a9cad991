// Stands in for the platform's br.com.meldaria.jape.wrapper.JapeWrapper: an entity's rows through the fluid API.
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

/** Where clauses name the entity's columns, as this.COLUMN or bare, with ? parameters. */
public class JapeWrapper {
	private final String entityName;

	public JapeWrapper(String entityName) {
		this.entityName = entityName;
	}

	public FluidCreateVO create() throws Exception {
		return new FluidCreateVO(entityName);
	}

	public DynamicVO findByPK(Object... key) throws Exception {
		return EntityStore.findByKey(entityName, key);
	}

	@SuppressWarnings("unchecked")
	public Collection<DynamicVO> find(String where, Object... params) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(entityName, where, params));
	}

	/** The first row found, or null. */
	public DynamicVO findOne(String where, Object... params) throws Exception {
		Collection<DynamicVO> found = find(where, params);
		return found.isEmpty() ? null : found.iterator().next();
	}

	public FluidUpdateVO prepareToUpdateByPK(Object... key) throws Exception {
		return new FluidUpdateVO(entityName, key);
	}
}
