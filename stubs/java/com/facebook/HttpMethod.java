// Stand-in for the Facebook SDK's HttpMethod (a sign-in service).
package com.facebook;

/**
 * The SDK's DELETE is missing.
 */
public enum HttpMethod {
    GET,
    POST
}
