// Stands in for the platform's br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter: a CRUD screen's listener, whose hooks do nothing until overridden.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * The CRUD service calls, in order: beforeFind and loadCustomData (a null result lets the service
 * find the rows itself), beforeLoadRecord for each row, afterResult with them all; and around a
 * save, beforeInsert/afterInsert or beforeUpdate/afterUpdate; around a removal,
 * beforeDelete/afterDelete. interceptMetadata sees the screen's metadata before the service
 * answers it.
 */
public class CRUDServiceListenerAdapter {
	/** Columns the listener adds to the screen's records that no entity field holds. */
	protected List<String> standAloneColumns;

	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		return dataSetMetadata;
	}

	public void beforeFind(FinderWrapper finder) throws Exception {
	}

	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}

	public void beforeLoadRecord(DynamicVO vo) throws Exception {
	}

	public void afterResult(Collection result) throws Exception {
	}

	public void beforeInsert(DynamicVO vo) throws Exception {
	}

	public void afterInsert(DynamicVO vo) throws Exception {
	}

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}

	public void afterUpdate(DynamicVO vo) throws Exception {
	}

	public void beforeDelete(DynamicVO vo) throws Exception {
	}

	public void afterDelete(DynamicVO vo) throws Exception {
	}
}
