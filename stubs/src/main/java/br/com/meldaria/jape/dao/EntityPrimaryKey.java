// Stands in for the platform's br.com.meldaria.jape.dao.EntityPrimaryKey: the values of an entity's key, in key order.
package br.com.meldaria.jape.dao;

import java.util.Arrays;

public class EntityPrimaryKey {
	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] asArray() {
		return values.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

	public Object[] getValues() {
		return values.clone();
	}
}
