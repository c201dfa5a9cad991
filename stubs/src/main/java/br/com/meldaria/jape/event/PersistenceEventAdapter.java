// Stands in for the platform's br.com.meldaria.jape.event.PersistenceEventAdapter: a persistence listener whose hooks do nothing until overridden.
package br.com.meldaria.jape.event;

public class PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}
}
