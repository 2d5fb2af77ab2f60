package com.melverex.client.util;

import android.widget.Toast;

/**
 * Keeps the last toast shown, so a new one replaces it instead of queueing behind it.
 */
public class ToastMaster {

	private static Toast sToast = null;

	private ToastMaster() {
	}

	/**
	 * Cancels the previous toast, if any, and remembers this one. The caller shows it.
	 */
	public static void setToast(Toast toast) {
		// Static, so this works across screens. On the first call there is nothing to cancel.
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = toast;
	}
}
