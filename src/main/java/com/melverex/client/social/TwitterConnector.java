/*
 * Links a Twitter account to the app's current user and then reads timelines and mentions, posts
 * tweets, and follows or unfollows a station account. Login runs in two steps: loginToTwitter_
 * gets a request token and opens the authorization page in a browser, and handleOAuthCallback
 * later exchanges the returned verifier for an access token and stores it in shared preferences.
 * fetchAccountDetails_ then matches the Twitter id against the backend, saves the user, posts any
 * pending tweet and moves on to the next screen. Network calls run on new threads, and dialogs and
 * toasts are posted to the main looper. Static fields carry the request token and the pending
 * tweet across instances.
 */
package com.melverex.client.social;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;
import static com.melverex.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AccountActivity;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.ProfileActivity;
import com.melverex.client.activity.ProfileLinkingActivity;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.PlayFragment;
import com.melverex.client.listener.SocialNetworkListener;
import com.melverex.client.value.Tweet;
import com.melverex.domain.LanguageList;
import com.melverex.domain.TwitterProfile;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.rest.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Public entry points start a thread and call the matching underscore method, which blocks.
 * Callers on a worker thread can call the underscore method directly.
 */
public class TwitterConnector {
	public static final String TAG = makeLogTag(TwitterConnector.class);

	/**
	 * Static and used only for the request-token exchange, so the instance that handles the
	 * callback reaches the client that created requestToken. The other calls build their own
	 * client from the stored tokens.
	 */
	private static Twitter twitter;
	public static final int SONG_TWEET = 0;
	public static final int AD_TWEET = 1;

	public static final int LOGIN_FROM_PLAYER_VIEW = 1;
	public static final int LOGIN_FROM_SOCIAL_NETWORKS_VIEW = 2;

	public static final int FOLLOW_STATION = 1;
	public static final int TWEET_ON_WALL = 2;
	/**
	 * Has the same value as TWEET_ON_WALL and LOGIN_FROM_SOCIAL_NETWORKS_VIEW, so
	 * setUpTwitterConnection(2) takes the station-wall branch.
	 */
	public static final int TWEET_ON_STATION_WALL = 2;
	public static final int POST_TWEET = 3;

	/**
	 * Shared pending action. When it equals POST_TWEET at the end of fetchAccountDetails_, the
	 * tweet stored in status is posted again after login.
	 */
	private static int interactionStatus = 0;
	/**
	 * Chooses which listener callback or logged event follows a tweet: SONG_TWEET (0), AD_TWEET
	 * (1), or -1, which triggers neither.
	 */
	private static int callback_type = -1;

	/**
	 * Text of the last tweet attempted, kept so it can be posted again after login.
	 */
	private static String status;
	final Context context;

	public ProgressDialog dialog;
	RestClient melverexServerService;
	private SharedPreferences sharedPrefs;

	/**
	 * Static so that a connector created later can pass the same token to getOAuthAccessToken.
	 */
	private static RequestToken requestToken;
	UtmApp utmApp;
	/**
	 * backendUser holds the backend's match for the Twitter id, set in fetchAccountDetails_ and
	 * read by isProfileOverLapping.
	 */
	User user, backendUser = null;

	/**
	 * When true, the intent to PlayActivity after login carries the "playtab" extra.
	 */
	private static boolean isOpenTwitterTab = false;

	/**
	 * Set by setUpTwitterConnection. openTwitterTab acts only when it equals
	 * LOGIN_FROM_PLAYER_VIEW.
	 */
	int fromScreen = 0;

	/**
	 * Bound to the main looper, so worker threads can show dialogs and toasts through it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Filled once by the first constructor from the app's package name, and used to build the
	 * OAuth callback URL.
	 */
	private static String app_package = null;
	LanguageList languageList = new LanguageList();

	private SocialNetworkListener socialNetworkListener = null;

	public void onSetSocialNetworkListner(SocialNetworkListener listener) {
		socialNetworkListener = listener;
	}

	/**
	 * Context may be null, which leaves the progress dialog null. The dialog helpers check for
	 * that, but the toast, confirmation dialog and navigation code cast context to Activity.
	 */
	public TwitterConnector(Context context) {
		LOGD(TAG, "TwitterConnector("+context+")");
		
		this.context = context;
		utmApp = UtmApp.getInstance();

		initialize();

		if (app_package == null) {
			app_package = utmApp.getPackageName();
			Log.e(TAG, "App Package : " + app_package);
		}
	}

	/**
	 * Public, so it can be called again to reload the REST service, current user and preferences.
	 * Each call replaces the progress dialog.
	 */
	public void initialize() {
		LOGD(TAG, "initializing TwitterConnector "+context);
		
		melverexServerService = utmApp.getMelverexRestService();
		user = utmApp.getCurrentUser();
		sharedPrefs = utmApp.getSharedPreferences();
		if (context != null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
		}
		
	}

	/**
	 * Entering with TWEET_ON_STATION_WALL clears any pending repost by setting interactionStatus
	 * to SONG_TWEET (0), which is not POST_TWEET, and resets callback_type. LOGIN_FROM_PLAYER_VIEW
	 * keeps a pending tweet.
	 */
	public void setUpTwitterConnection(int fromscreen) {
		LOGD(TAG, "setUpTwitterConnection("+fromscreen+")");
		
		if (fromscreen == TWEET_ON_STATION_WALL) {
			TwitterConnector.interactionStatus = TwitterConnector.SONG_TWEET;
			callback_type = -1;
		}

		this.fromScreen = fromscreen;
		TwitterConnector.isOpenTwitterTab = false;

		loginToTwitter();
	}

	/**
	 * Only a login started from the player view marks the Twitter tab to open afterwards, and
	 * doing so drops any pending tweet.
	 */
	public void openTwitterTab() {
		LOGD(TAG, "openTwitterTab()");
		
		if (this.fromScreen == LOGIN_FROM_PLAYER_VIEW) {
			TwitterConnector.isOpenTwitterTab = true;
			TwitterConnector.interactionStatus = 0;
			callback_type = -1;
		}
	}

	public void loginToTwitter() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loginToTwitter_();
			}
		}).start();

	}

	/**
	 * Blocks on the network, so it runs through loginToTwitter. A TwitterException is logged only,
	 * and no browser opens.
	 */
	public void loginToTwitter_() {
		LOGD(TAG, "Logging into twitter");
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(ClientProperties.getInstance(context).twitterConsumerKey());
		builder.setOAuthConsumerSecret(ClientProperties.getInstance(context).twitterConsumerSecret());

		Configuration conf = builder.build();
		TwitterFactory factory = new TwitterFactory(conf);
		twitter = factory.getInstance();

		try {
			
			LOGD(TAG, "Setting callback URL for FEEDS view");
			
			// The callback URL depends on this instance's context, so handleOAuthCallback must run
			// on a connector whose context is the same kind of activity, or the prefix check
			// fails.
			requestToken = twitter.getOAuthRequestToken(callbackUrl());
			LOGD(TAG, "Auth Url " + requestToken.getAuthenticationURL());
			// A plain VIEW intent opens the authorization page in the browser. The browser returns
			// through callbackUrl, and the app reacts in handleOAuthCallback.
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(requestToken
					.getAuthenticationURL())));

		} catch (TwitterException e) {
			LOGE(TAG, "Failed to login: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * The browser returns to the screen that started the login: the linking and profile screens
	 * have their own callback hosts (AndroidManifest.xml), every other screen returns to the player.
	 */
	private String callbackUrl() {
		return "oauth://" + app_package + (context instanceof ProfileLinkingActivity ? ".linking"
				: context instanceof ProfileActivity ? ".profile" : ".playtab");
	}

	/**
	 * Posted to the main thread because it is called from worker threads. It does nothing when the
	 * dialog is null or already showing.
	 */
	public void showDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && !dialog.isShowing()) {
					LOGD(TAG, "Showing progress dialog");
					dialog.show();
				}
			}
		});
	}

	public void hideDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					Log.d(TAG, "Dismissing progress dialog");
					dialog.dismiss();
				}
			}
		});

	}

	/**
	 * Does nothing if the preference flag already says logged in. Otherwise the URI must start
	 * with this connector's callback URL before the verifier is exchanged.
	 */
	public void handleOAuthCallback(final Uri intentData) {
		LOGD(TAG, "handleOAuthCallback()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				LOGD(TAG, "Handling Auth Callback + " + intentData);
				if (!isTwitterLoggedInAlready()) {
					if (intentData != null
							&& intentData.toString().startsWith(callbackUrl())) {
						// Twitter returns the verifier as a query parameter on the callback URI,
						// and it pairs with the static requestToken.
						String verifier = intentData.getQueryParameter("oauth_verifier");
						showDialog();

						try {
							AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

							if (accessToken == null) {
								Log.e(TAG, "Access token is null " + accessToken);
							} else {
								Log.e(TAG, "Access token is not null " + accessToken);
							}
							// Saves the token, secret and flag together with one commit. Every
							// later call rebuilds its client from these three preferences.
							SharedPreferences.Editor e = sharedPrefs.edit();
							e.putString("oauth_token", accessToken.getToken());
							e.putString("oauth_token_secret", accessToken.getTokenSecret());
							e.putBoolean("isTwitterLogedIn", true);
							e.commit();

							Log.d(TAG, "Twitter OAuth Token received");
							Log.d(TAG, "Fetching the profile details for Twitter account");
							// Called directly because this is already a worker thread. It reads
							// the tokens just committed.
							fetchAccountDetails_();

						} catch (Exception e) {
							Log.d(TAG, "Twitter Login Error> " + e);
							hideDialog();
						}
					} else {
						Log.d(TAG, "Callback data null");
						hideDialog();
					}
				} else {
					Log.d(TAG, "Logged in already.");
				}
			}
		}).start();

	}

	public void fetchAccountDetails() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchAccountDetails_();
			}
		}).start();
	}

	/**
	 * Blocks on the network. It does nothing unless the logged-in flag is set, and the context
	 * must be an Activity for the navigation at the end.
	 */
	public void fetchAccountDetails_() {
		LOGD(TAG, "fetchAccountDetails()");
		if (sharedPrefs.getBoolean("isTwitterLogedIn", false)) {
			showDialog();

			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(ClientProperties.getInstance(context).twitterConsumerKey());
			builder.setOAuthConsumerSecret(ClientProperties.getInstance(context).twitterConsumerSecret());

			String access_token = sharedPrefs.getString("oauth_token", "");

			String access_token_secret = sharedPrefs.getString("oauth_token_secret", "");

			AccessToken accessToken = new AccessToken(access_token, access_token_secret);
			Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

			long userID = 0;
			twitter4j.User twitterUser = null;
			try {
				// The user id is taken from the stored token. If showUser fails, userID stays 0
				// and twitterUser stays null, and the lookup below uses "0".
				userID = accessToken.getUserId();
				twitterUser = twitter.showUser(userID);
				Log.d(TAG, "Twitter User : " + userID + " ");

			} catch (TwitterException e2) {
				e2.printStackTrace();
			}

			backendUser = null;
			try {
				// A failed lookup leaves backendUser null, which takes the new-profile branch.
				backendUser = melverexServerService.getUserByTwitterId(String.valueOf(userID));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				// No match means the Twitter profile is attached to the current user and saved. A
				// match means the backend user replaces the current user.
				if (backendUser == null) {
					Log.d(TAG, "No User with this Twitter profile exist in backend");

					TwitterProfile twitterProfile = new TwitterProfile(String.valueOf(userID));
					twitterProfile.setScreenName(twitterUser.getScreenName());

					twitterProfile.setLanguage(twitterUser.getLang());
					twitterProfile.setLocation(twitterUser.getLocation());
					twitterProfile.setLoggedOn(true);
					user = utmApp.getCurrentUser();

					Log.d(TAG, "UTM Twitter Profile : " + twitterProfile);
					user.setTwitterProfile(twitterProfile);
					melverexServerService.updateUser(user);
					utmApp.getSharedPreferences().edit()
							.putString("user_id", utmApp.getCurrentUser().getId().toString()).commit();

				} else {
					Log.d(TAG, "User with this Twitter profile exist in backend");
					// The backend user is marked logged on before it is saved, so the server sees
					// the connected state.
					backendUser.getTwitterProfile().setLoggedOn(true);
					if (isProfileOverLapping()) {
						Log.d(TAG, "saveOrLoadUser(): Load Backend User");
						utmApp.setCurrentUser(backendUser);
					} else {
						Log.d(TAG, "saveOrLoadUser():");
						utmApp.setCurrentUser(backendUser);
					}
					melverexServerService.updateUser(utmApp.getCurrentUser());
					// In both branches the current user's id is written to preferences as
					// "user_id" after the save.
					utmApp.getSharedPreferences().edit()
							.putString("user_id", utmApp.getCurrentUser().getId().toString()).commit();
					Log.e(TAG, "Sucessfully updated user ");

				}

			} catch (Exception e2) {
				// Any exception while linking, including a null twitterUser, removes the stored
				// tokens and clears the flag, so isTwitterLoggedInAlready returns false
				// afterwards.
				Log.e(TAG, "Exception 2" + e2);

				SharedPreferences.Editor e = sharedPrefs.edit();
				e.remove("oauth_token");
				e.remove("oauth_token_secret");

				e.putBoolean("isTwitterLogedIn", false);
				e.commit();

				e2.printStackTrace();
			}
			// Posts the tweet that was blocked before login. updateTwitterStatus starts its own
			// thread and uses the static callback_type.
			if (interactionStatus == POST_TWEET) {
				updateTwitterStatus(status, interactionStatus, callback_type);
			}
			hideDialog();

			// The linking screen goes on to the account screen; any other screen goes to the player.
			if (context instanceof ProfileLinkingActivity) {
				((ProfileLinkingActivity) context).finish();
				Log.d(TAG, "Twitter id set. -> AccountActivity");
				Intent intent = new Intent(context, AccountActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);

			} else {
				((Activity) context).finish();
				Log.d(TAG, "Twitter id set. -> PlayActivity");
				Intent intent = new Intent(context, PlayActivity.class);
				// The extra's value comes from the app, so PlayActivity can open the Twitter tab
				// when login began there.
				if (TwitterConnector.isOpenTwitterTab) {
					intent.putExtra("playtab", utmApp.getTwitterTabLoginStatus());
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}

		}
	}

	/**
	 * Tokens are removed and the profile marked logged out only when the current user has a
	 * logged-on Twitter profile. The flag is cleared and the timestamp reset in every case.
	 */
	public void logout() {
		LOGD(TAG, "logout()");
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (utmApp.getCurrentUser().getTwitterProfile() != null
				&& utmApp.getCurrentUser().getTwitterProfile().isLoggedOn()) {
			editor.remove("oauth_token");
			editor.remove("oauth_token_secret");

			utmApp.getCurrentUser().getTwitterProfile().setLoggedOn(false);
		}
		editor.putBoolean("isTwitterLogedIn", false);
		editor.putLong("not_signed_login_timestamp", -1).commit();
		editor.commit();
		// Saves the changed profile to the backend on a background thread.
		updateUser();
	}

	/**
	 * Reads backendUser, so it needs a non-null backendUser set by fetchAccountDetails_. It is
	 * true only when both that user and the current user have a profile with an email.
	 */
	public boolean isProfileOverLapping() {
		if (backendUser.getUTuneMeProfile() != null && backendUser.getUTuneMeProfile().getEmail() != null
				&& utmApp.getCurrentUser().getUTuneMeProfile() != null
				&& utmApp.getCurrentUser().getUTuneMeProfile().getEmail() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the update off the main thread. An IOException is only printed.
	 */
	public void updateUser() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "Updating the user with Twitter details");
				try {
					melverexServerService.updateUser(utmApp.getCurrentUser());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Reads only the preference flag, not whether the stored token is still valid.
	 */
	public boolean isTwitterLoggedInAlready() {
		LOGD(TAG, "isTwitterLoggedInAlready()");
		return sharedPrefs.getBoolean("isTwitterLogedIn", false);
	}

	public void fetchTweets(final String radioScreenName, final OnFetchingTweetsComplete listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchTweets_(radioScreenName, listener);
			}
		}).start();

	}

	/**
	 * When not logged in, it returns without calling the listener. When logged in, the listener is
	 * called on this worker thread, even if both fetches fail, and then receives an empty list.
	 */
	public void fetchTweets_(final String radioScreenName, final OnFetchingTweetsComplete listener) {
		if (isTwitterLoggedInAlready()) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(ClientProperties.getInstance(context).twitterConsumerKey());
			builder.setOAuthConsumerSecret(ClientProperties.getInstance(context).twitterConsumerSecret());

			String access_token = sharedPrefs.getString("oauth_token", "");

			String access_token_secret = sharedPrefs.getString("oauth_token_secret", "");

			AccessToken accessToken = new AccessToken(access_token, access_token_secret);
			Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

			ResponseList<Status> timelineResponseList = null;
			List<Status> mentionsResponseList = null;

			// Each fetch fails on its own, so a timeline error still leaves the mentions, and the
			// other way round.
			try {
				timelineResponseList = twitter.getUserTimeline(radioScreenName);
			} catch (Exception e) {
				Log.e(TAG, "Error fetching the timeline " + e);
			}

			try {
				// For the name "radio" the query is "@radio", limited to 25 results.
				Query query = new Query(String.format("@%s", radioScreenName));
				query.setCount(25);
				QueryResult queryResult = twitter.search(query);
				mentionsResponseList = queryResult.getTweets();

			} catch (Exception e) {
				Log.e(TAG, "Error fetching the mentions " + e);
			}

			List<Tweet> tweets = new ArrayList<Tweet>();
			if (timelineResponseList != null) {
				for (Status status : timelineResponseList) {
					tweets.add(statusToTweet(status));
				}
			}
			if (mentionsResponseList != null) {
				for (Status status : mentionsResponseList) {
					tweets.add(statusToTweet(status));
				}
			}
			// The timeline and mention entries are merged into one list ordered by
			// Tweet.DESCENDING_COMPARATOR.
			Collections.sort(tweets, Tweet.DESCENDING_COMPARATOR);

			listener.onComplete(tweets);
		}
	}

	private Tweet statusToTweet(Status status) {
		Tweet tweet = new Tweet();

		tweet.setMessage(status.getText());
		tweet.setImageUrl(status.getUser().getBiggerProfileImageURL());
		tweet.setProfileName(status.getUser().getName());
		// Time is stored as epoch milliseconds from the status creation date.
		tweet.setTime(status.getCreatedAt().getTime());
		// The screen name gets an "@" prefix, so "radio" is stored as "@radio".
		tweet.setScreenName(String.format("@%s", status.getUser().getScreenName()));

		return tweet;
	}

	/**
	 * callback_type is set here, before the thread starts, so it is already in place when a login
	 * triggered from the worker replays the tweet.
	 */
	public void updateTwitterStatus(final String status, final int interactionStatus,
			final int callback_type) {
		LOGD(TAG, "updateTwitterStatus()");
		TwitterConnector.callback_type = callback_type;

		new Thread(new Runnable() {
			@Override
			public void run() {
				updateTwitterStatus_(status, interactionStatus);
			}
		}).start();
	}

	public void updateTwitterStatus_(String status, int interactionStatus) {
		// The text and action are saved before the login check, so a POST_TWEET that finds no
		// login can be posted again by fetchAccountDetails_.
		TwitterConnector.interactionStatus = interactionStatus;
		TwitterConnector.status = status;
		boolean isTwitterLoggedIn = utmApp.getSharedPreferences().getBoolean("isTwitterLogedIn",
				false);

		// Without the flag, nothing is sent. The user gets the link dialog, whose Link button
		// starts login from the player view.
		if (isTwitterLoggedIn) {
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(ClientProperties.getInstance(context).twitterConsumerKey());
				builder.setOAuthConsumerSecret(ClientProperties.getInstance(context)
						.twitterConsumerSecret());

				String access_token = sharedPrefs.getString("oauth_token", "");
				String access_token_secret = sharedPrefs.getString("oauth_token_secret", "");

				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
				Status response = twitter.updateStatus(status);
				PostToast("Tweet Success!");

				Log.e(TAG, "Tweet Status callback_type : " + callback_type);

				// A registered listener replaces event logging. With callback_type -1, neither a
				// callback nor an event happens.
				if (socialNetworkListener != null) {
					if (callback_type == SONG_TWEET) {
						socialNetworkListener.onSongTweeted();

					} else if (callback_type == AD_TWEET) {
						socialNetworkListener.onAdTweeted();
					}

				} else {
					// Log Event
					if (callback_type == SONG_TWEET) {
						Events.addEvent(context, EventTypeEnum.SONG_INTERACTION, "TWEET", ContextEnum.SONG, null,
								utmApp.getCurrentSong(), null, ServiceEnum.TWITTER);

					} else if (callback_type == AD_TWEET) {
						Events.addEvent(context, EventTypeEnum.AD_INTERACTION, "TWEET",
								PlayFragment.adContextEnum, utmApp.getCurrentAd(), null, null, ServiceEnum.TWITTER);
					}
				}

				Log.d(TAG, "Status Update Success " + response.getText());
			} catch (TwitterException e) {
				// On failure, only a listener gets the error message. Without one, nothing is
				// logged as an event.
				PostToast("Tweet failed. Try Later");
				Log.d(TAG, "Twitter Update Error " + e.getMessage());
				Log.e(TAG, "Tweet Status callback_type : " + callback_type);

				if (socialNetworkListener != null) {
					if (callback_type == SONG_TWEET) {
						socialNetworkListener.onSongTweetedError(e.getMessage());

					} else if (callback_type == AD_TWEET) {
						socialNetworkListener.onAdTweetedError(e.getMessage());
					}
				}
			}
		} else {
			showConfirmationDialog();
		}
	}

	public void followTwitterUser(final String radioScreenName, final boolean followUser, final int interactionStatus,
			final OnFollowStatusComplete listener) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				followTwitterUser_(radioScreenName, followUser, interactionStatus, listener);
			}
		}).start();

	}

	/**
	 * Blocks on the network. The listener is called only on success, with true after a follow or
	 * false after an unfollow. Failures show only a toast.
	 */
	public void followTwitterUser_(String radioScreenName, boolean followUser, int interactionStatus,
			OnFollowStatusComplete listener) {

		TwitterConnector.interactionStatus = interactionStatus;
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(ClientProperties.getInstance(context).twitterConsumerKey());
		builder.setOAuthConsumerSecret(ClientProperties.getInstance(context).twitterConsumerSecret());

		String access_token = sharedPrefs.getString("oauth_token", "");

		String access_token_secret = sharedPrefs.getString("oauth_token_secret", "");

		AccessToken accessToken = new AccessToken(access_token, access_token_secret);
		Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

		// A failure here is ignored, because the own screen name is only logged.
		try {
			Log.d(TAG, "Slef User : " + twitter.getScreenName() + ", Radio User :" + radioScreenName);

		} catch (IllegalStateException | TwitterException e) {
			// The own screen name is only needed for logging
		}
		try {
			// The friendship calls take the bare name, so "@radio" becomes "radio".
			if ('@' == radioScreenName.charAt(0)) {
				radioScreenName = radioScreenName.substring(1);
			}

			Log.d(TAG, "modified screen name for radio is : " + radioScreenName + "; operation follow :"
					+ followUser);

			if (followUser) {
				twitter.createFriendship(radioScreenName);
				PostToast("Following Success!");
				listener.onComplete(true);
				
			} else {
				twitter.destroyFriendship(radioScreenName);
				PostToast("UnFollowing Success!");
				listener.onComplete(false);
			}
		} catch (IllegalStateException e1) {
			PostToast(followUser ? "Follow failed" : "Unfollow failed");
			e1.printStackTrace();
		} catch (TwitterException e1) {
			PostToast(followUser ? "Follow failed" : "Unfollow failed");
			e1.printStackTrace();
		}
	}

	public void isCurrentStationFollowed(final String radioScreenName, final OnFollowStatusComplete listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isCurrentStationFollowed_(radioScreenName, listener);
			}
		}).start();
	}

	/**
	 * Asks whether the signed-in account follows radioScreenName. The listener gets true or false
	 * only when both the own screen name and the friendship lookup succeed, and on any exception
	 * it is not called.
	 */
	public void isCurrentStationFollowed_(String radioScreenName, OnFollowStatusComplete listener) {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(ClientProperties.getInstance(context).twitterConsumerKey());
		builder.setOAuthConsumerSecret(ClientProperties.getInstance(context).twitterConsumerSecret());

		String access_token = sharedPrefs.getString("oauth_token", "");

		String access_token_secret = sharedPrefs.getString("oauth_token_secret", "");

		AccessToken accessToken = new AccessToken(access_token, access_token_secret);
		Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

		try {

			Relationship friendShip = twitter.showFriendship(twitter.getScreenName(), radioScreenName);
			if (friendShip.isSourceFollowingTarget()) {
				listener.onComplete(true);
			} else {
				listener.onComplete(false);
			}
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (TwitterException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public interface OnFollowStatusComplete {
		public void onComplete(boolean isFollowing);
	}

	/**
	 * Posted to the main thread and needs an Activity context for the inflater. It cannot be
	 * dismissed without pressing a button, and Link starts a new login from the player view.
	 */
	public void showConfirmationDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				View view = ((Activity) context).getLayoutInflater().inflate(
						R.layout.twitter_login_toast, null);
				alert.setView(view);
				alert.setTitle(R.string.sharing_to_twitter);

				alert.setPositiveButton(R.string.link,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								Log.v(TAG, "ok pressed");
								setUpTwitterConnection(LOGIN_FROM_PLAYER_VIEW);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								Log.v(TAG, "Cancelling the dialog");
								dialogInterface.cancel();
							}
						});
				alert.setCancelable(false);
				alert.create().show();
			}
		});
	}

	public interface OnFetchingTweetsComplete {
		public void onComplete(List<Tweet> tweets);
	}

	/**
	 * Posted to the main thread, so worker threads can call it. The context must be an Activity,
	 * because the layout inflater and the toast root view come from it.
	 */
	public void PostToast(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Fetch and inflate the toast view
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				// The custom layout gets the activity's toast view as its parent when one exists.
				// The text and Twitter icon are then filled in before a short toast is shown
				// centered vertically.
				View v = inflater.inflate(R.layout.custom_toast,
						(ViewGroup) ((Activity) context).findViewById(R.id.toast));

				// Fill the text
				TextView tv = (TextView) v.findViewById(R.id.toastText);
				tv.setText(message);

				// Set the default icon drawable
				ImageView image = (ImageView) v.findViewById(R.id.imageView1);
				image.setImageDrawable(context.getResources().getDrawable(
						R.drawable.ac_twitter_toast_logo));
				image.setVisibility(View.VISIBLE);

				// Construct and show the toast
				Toast t = new Toast(context);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.setView(v);
				t.setDuration(Toast.LENGTH_SHORT);
				t.show();
			}
		});
	}
}
