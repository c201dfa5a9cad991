// Stands in for the platform's com.meldaria.util.FinalWrapper: a holder of one value, for anonymous classes to set.
package com.meldaria.util;

public class FinalWrapper<T> {
	private T wrapperReference;

	public FinalWrapper() {
	}

	public FinalWrapper(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}
}
