/*
 * Callback contract for reporting a Facebook-related error to an implementer.
 */
package com.melverex.client.listener;

public interface FBErrorHandlingListener {
	public void onFBError();
}
