// Stands in for the platform's br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader: loads a CRUD screen's rows for a finder (the platform splits the work over threads).
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.ArrayList;
import java.util.Collection;

public class ParallelDatasetLoader {
	/** The finder's rows as value objects, in one thread here. */
	@SuppressWarnings("unchecked")
	public Collection<DynamicVO> loadData(FinderWrapper finder) throws Exception {
		return new ArrayList<DynamicVO>(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder));
	}
}
