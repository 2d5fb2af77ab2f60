/*
 * Listener receiving a named stream attribute change with two integer values.
 */
package com.melverex.aacdecoder;

public interface StreamAttributeListener {
    public void onStreamAttributeChange(String name, int i, int i2);
}
