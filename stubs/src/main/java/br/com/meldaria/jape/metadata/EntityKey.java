// Stands in for the platform's br.com.meldaria.jape.metadata.EntityKey: an entity's primary key in the data dictionary.
package br.com.meldaria.jape.metadata;

import java.util.Collection;

public class EntityKey {
	private final Collection<EntityKeyMember> members;

	public EntityKey(Collection<EntityKeyMember> members) {
		this.members = members;
	}

	public Collection<EntityKeyMember> getMembers() {
		return members;
	}
}
