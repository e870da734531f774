/*
 * Single-method hook through which a finished action passes its result back.
 */
package com.lordalin.tinyhope;

/**
 * Hands a result back to whoever started an action, such as a closing modal or a placed element.
 */
public interface Callback<T> {
	public void onCallback(T pValue);
}
