// Stands in for the platform's com.meldaria.util.FinalWrapper: a holder of one reference, for anonymous classes to read and set.
package com.meldaria.util;

public class FinalWrapper<T> {
	private T reference;

	public FinalWrapper() {
	}

	public FinalWrapper(T reference) {
		this.reference = reference;
	}

	public T getWrapperReference() {
		return reference;
	}

	public void setWrapperReference(T reference) {
		this.reference = reference;
	}
}
