/*
 * Hands out one shared RadioPlayer and one shared OnDemandPlayer per process, creating each lazily
 * on first request. Both getters are synchronized on the class, so concurrent first calls build
 * only one instance. Once an instance exists, the context, base URL and product code passed on
 * later calls are ignored.
 */
package com.melverex;

import android.content.Context;

import com.melverex.player.RadioPlayerImpl;

public final class PlayerFactory {
    private static RadioPlayer sRadioPlayerInstance = null;
    private static OnDemandPlayer sOnDemandPlayer = null;

    /**
     * Private so the class is used only through its static getters.
     */
    private PlayerFactory() {

    }

    synchronized public static RadioPlayer getRadioPlayer(Context context, String baseUrl,
                                                          String productCode) {
        if (sRadioPlayerInstance != null) {
            return sRadioPlayerInstance;
        } else {
            sRadioPlayerInstance = new RadioPlayerImpl(context, baseUrl, productCode);

            return sRadioPlayerInstance;
        }
    }

    synchronized public static OnDemandPlayer getOnDemandPlayer(Context context, String baseUrl,
                                                                String productCode) {
        if (sOnDemandPlayer != null) {
            return sOnDemandPlayer;
        } else {
            sOnDemandPlayer = new OnDemandPlayerImpl(context, baseUrl, productCode);

            return sOnDemandPlayer;
        }
    }

}
