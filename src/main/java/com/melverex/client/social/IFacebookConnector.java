/*
 * Declares the contract for a Facebook integration: login and logout, user save and sync, page
 * likes, feed fetching, wall posts, event reporting and analytics session and tagging calls. Feed
 * and like operations run asynchronously and report back through the two nested callback
 * interfaces. The int constants are passed to methods such as likePage and postToWall to tell them
 * which action or screen applies.
 */
package com.melverex.client.social;

import android.os.Bundle;

import com.melverex.client.listener.SocialNetworkListener;
import com.melverex.client.value.FacebookPost;
import com.melverex.domain.ClientEvent;
import com.melverex.domain.User;
import com.melverex.domain.type.EventTypeEnum;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IFacebookConnector {

	public final static int LIKE_AD = 0;
	public final static int LIKE_STATION = 1;
	public final static int POST_STATION_WALL=2;
	public final static int SHARE_AD = 3;
	public final static int PROFILE_SCREEN = 2;
	public final static int START_SCREEN = 1;
	
	public final static int SHARE_SONG = 4;
	
	/**
	 * Called with the posts built from a feed; both fetchFeeds and filterFeedsWithImages deliver
	 * their result through it.
	 */
	public interface OnFacebookFeedComplete {
		void onComplete(List<FacebookPost> facebookPosts);
	}
	
	/**
	 * Carries no data; it only signals that checkFBServer has finished.
	 */
	public interface OnFetchLikesComplete {
		void onComplete();
	}

	public void initialize(Bundle savedInstanceState);

	public void setupFBConnection();

	public boolean isFacebookAppinstalled();

	public void checkFBServer(final OnFetchLikesComplete listener);

	public void filterFeedsWithImages(JSONObject feed, final OnFacebookFeedComplete listener);

	public void fetchFeeds(final String categoryCode, final OnFacebookFeedComplete listener);

	public void loginDone();

	public void setDuplicateUserLoginMode(User user, int loginMode);

	public void updateUser(User user);

	public void addUser(User user);

	/**
	 * Takes an event type and an id, while the no-argument overload below takes neither, so
	 * implementations have to pick the target themselves.
	 */
	public void addEvent(EventTypeEnum eventTypeEnumLikeAd,String id);

	public void handleErrorState();

	public void logOut();

	public void addEvent();

	public void addCallBack();

	public void addThirdPartyResolveDialog();

	public void changeThirdParty() throws IOException;

	public void removeCallBack();

	public void fetchUserLikes(User user);

	public void onSetSocialNetworkListener(
			SocialNetworkListener socialNetworkListener);

	public void showResponse();

	public void showToast(String toastMessage);

	public boolean isLoggedIn();

	public void postToWall(Bundle params);

	public void saveOrLoadUser(User user);

	public void showLoginConfirmationDialog();

	public void likePage(String categoryCode , int likeAd);

	/**
	 * The requestCode parameter matches the one on the three-argument postToWall overload.
	 */
	public void showPostPermissionsDialog(Bundle params, String params2,
			int requestCode);

	public void postToWall(Bundle params, String params2,int requestCode);

	public void checkAndInitiateLocalytics();

	public void tagScreenForLocalytics(String screenName);

	public void tagEventForLocalytics(String eventName, Map<String, String> attributes);

	public void openLocalytics();

	public void closeLocalytics();

	public void uploadLocalytics();

	/**
	 * Returns a ClientEvent, the same event type that the reporting code builds and sends.
	 */
	public ClientEvent createClientObject();
	
}
