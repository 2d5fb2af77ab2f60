/*
 * Callback contract notified, with no arguments, that the user id was refreshed.
 */
package com.melverex.client.listener;

public interface UserIDRefreshListener {
	void onUserIDRefreshed();
}
