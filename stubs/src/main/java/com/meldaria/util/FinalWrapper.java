// Stands in for the platform's com.meldaria.util.FinalWrapper: a holder of a value that an inner class can change.
package com.meldaria.util;

public class FinalWrapper<T> {
	private T wrapperReference;

	public FinalWrapper() {
	}

	public FinalWrapper(T value) {
		this.wrapperReference = value;
	}

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T value) {
		this.wrapperReference = value;
	}
}
