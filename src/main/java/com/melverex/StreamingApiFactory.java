package com.melverex;

import android.content.Context;

import com.melverex.service.ServiceConfig;

public class StreamingApiFactory {

	/**
	 * Shared process-wide instance; null until init succeeds.
	 */
	private static StreamingApi sInstance = null;

	public final static String PREFS_FILE = "streaming_api.prefs";
	public final static String PREFS_KEY_BASE_URL = "BASE_URL";
	public final static String PREFS_KEY_PRODUCT_CODE = "PRODUCT_CODE";

    /**
     * init api once, using the base url and product code from ServiceConfig
     */
	public static synchronized StreamingApi init(Context context)
			throws Exception {

		// Later calls return the first instance, ignoring the context passed in.
		if (sInstance != null) {
			return sInstance;
		} else {
			// init()--> base and product from config
			sInstance = new StreamingApiImplV2(context,
					ServiceConfig.getBaseUrl(context),
					ServiceConfig.getProductCode(context));
			return sInstance;
		}

	}


    /**
     * Returns null if init has not yet been called successfully.
     */
    public static synchronized StreamingApi getInstance() {
        return sInstance;
    }

}
