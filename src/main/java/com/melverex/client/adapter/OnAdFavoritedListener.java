/*
 * Callback for reporting the id of an ad when it is favourited or unfavourited.
 */
package com.melverex.client.adapter;

public interface OnAdFavoritedListener {

	void onAdFavorited(String adId);
    void onAdUnfavorited(String adId);
}
