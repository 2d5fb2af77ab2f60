package com.melverex.rest;

/**
 * Holds the process-wide base URL and product code and hands out one shared RestClient.
 */
public class RestFactory {

    private static String mBaseUrl;
    private static String mProductCode;

    private static RestFactory sRestFactoryInstance = null;
    private static RestClient sRestClientInstance = null;

    private static boolean mIsInitialized = false;

    private RestFactory() {
    }

    private RestFactory(String baseUrl, String productCode) {
        mBaseUrl = baseUrl;
        mProductCode = productCode;
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Both values must be non-empty. Later calls pass validation but keep the first values,
     * because the existing instance is returned unchanged.
     */
    public static synchronized RestFactory initialize(String baseUrl, String productCode) {
        // Validate server url & product code
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Invalid base url");
        }
        if (productCode == null || productCode.isEmpty()) {
            throw new IllegalArgumentException("Invalid product code");
        }
        // RestFactory has been initialized
        mIsInitialized = true;
        // Return current instance if loaded
        if (sRestFactoryInstance != null) {
            return sRestFactoryInstance;
        }
        // Otherwise create it and assign the reference
        sRestFactoryInstance = new RestFactory(baseUrl, productCode);

        return sRestFactoryInstance;
    }

    /**
     * Throws until initialize has succeeded. The client is created once and never rebuilt, so
     * later setBaseUrl calls are the only way to redirect it.
     */
    public static synchronized RestClient getClientInstance() {

        if (!mIsInitialized) {
            throw new IllegalStateException("initialization required");
        }
        // Return current instance if loaded
        if (sRestClientInstance != null) {
            return sRestClientInstance;
        }
        // Create a new instance and assigned the reference
        sRestClientInstance = new RestClientImpl(mBaseUrl, mProductCode);

        return sRestClientInstance;
    }

}
