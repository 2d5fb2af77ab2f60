/*
 * Callback contract reporting success, or failure with a message, of tweeting or sharing a song or
 * an ad.
 */
package com.melverex.client.listener;

public interface SocialNetworkListener {
	public void onSongTweeted();
	public void onSongShared();
	public void onAdTweeted();
	public void onAdShared();
	public void onSongTweetedError(String msg);
	public void onSongSharedError(String msg);
	public void onAdTweetedError(String msg);
	public void onAdSharedError(String msg);
}
