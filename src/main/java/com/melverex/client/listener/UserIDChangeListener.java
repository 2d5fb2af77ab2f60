/*
 * Callback contract notified, with no arguments, that the user id changed.
 */
package com.melverex.client.listener;

public interface UserIDChangeListener {
	void onUserIDChanged();
}
