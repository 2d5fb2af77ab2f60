/*
 * Shows the details screen for one ad. It reads the ad id, station name, last-played time and
 * event type from the intent extras, fetches the ad on a worker thread, then fills the title,
 * station, time and cover art on the main thread and shows only the interaction buttons the ad's
 * data supports. It binds to the player service so the play toggle can start or stop the ad, and a
 * registered listener unchecks the toggle when playback completes or the stream prepares. The
 * favourite toggle updates the user's favourites on the server off the main thread, then asks
 * AdsService to refresh. mAd stays null until loading finishes, so handlers that read its
 * interactions check for null first.
 */
package com.melverex.client.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melverex.android.util.CheatSheet;
import com.melverex.android.util.CoordinateManager;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.UtmPrefs;
import com.melverex.client.event.Events;
import com.melverex.client.service.IPlayer;
import com.melverex.client.service.IPlayerListener;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.client.social.FacebookConnector;
import com.melverex.client.social.IFacebookConnector;
import com.melverex.client.social.TwitterConnector;
import com.melverex.client.util.CustomFontTextView;
import com.melverex.domain.Ad;
import com.melverex.domain.AdFav;
import com.melverex.domain.AdInteraction;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.provider.AdsContract;
import com.melverex.rest.RestClient;
import com.melverex.service.AdsService;
import com.melverex.util.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

/**
 * One listener instance serves both the play toggle and the favourite toggle, and onCheckedChanged
 * tells them apart by comparing references.
 */
public class AdDetailsActivity extends SherlockFragmentActivity implements CompoundButton.OnCheckedChangeListener {

	final static String TAG = LogUtils.makeLogTag(AdDetailsActivity.class);
	/**
	 * mAdType is compared against the literal 1, which equals FAVORITE, to pick the favourite
	 * context; any other value, including 2 or the default 0, falls to the recent context.
	 */
	public static final int FAVORITE = 1;
	public static final int RECENT = 2;
	private String mStationName;
	/**
	 * Milliseconds since the epoch. Bundle.getLong returns 0 when the extra is absent, and 0 is
	 * treated as unknown: the screen shows N/A, and a new favourite is stamped with the current
	 * time.
	 */
	private long mLastPlayed;
	private String mAdId;
	private int mAdType;
	/**
	 * Written by the loadAd worker thread and read on the main thread only after the handler post
	 * that follows the write.
	 */
	private Ad mAd;
	/**
	 * Captured once in onCreate, so "today" and "this week" in formatTime are judged against when
	 * the screen opened, not when the time is formatted.
	 */
	private Calendar mNow;
	/**
	 * A scratch calendar that formatTime reuses on each call instead of allocating a new one.
	 */
	private Calendar mStartTime;

	private RestClient melverexServerService;
	/**
	 * Bound to the main looper so results from background threads can be handed back to the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<AdFav> adFavs = null;
	private User mUser;

	/**
	 * These three patterns are used only by formatTime, on the main thread. They use the default
	 * locale, so day and month names follow the device language.
	 */
	public final SimpleDateFormat mTodayFormat = new SimpleDateFormat("'Today', hh:mm a");
	public final SimpleDateFormat mThisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
	public final SimpleDateFormat mOtherFormat = new SimpleDateFormat("MMM dd, hh:mm a");
	/**
	 * Holds the result of bindService; onDestroy unbinds only when this is true.
	 */
	boolean mConnected = false;

	// =======================
	// View related variables
	// =======================
	ToggleButton mInteractionFavouriteButton;
	TextView mAdTitleView;
	TextView mStationNameView;
	TextView mLastPlayedView;
	ViewGroup mInteractionContainer;
	ImageView mCoverArtView;
	ImageButton mInteractionWebButton;
	ImageButton mInteractionSmsButton;
	ImageButton mInteractionPhoneButton;
	ToggleButton mPlayAdButton;
	ImageButton mInteractionTweetButton;
	ImageButton mInteractionMapButton;
	ImageButton mInteractionLikeButton;
	ImageButton mInteractionShareButton;
	// ===========================
	// Social network integration
	// ===========================
	private TwitterConnector mTwitterConnector;
	private IFacebookConnector mFacebookConnector;
	// =========================
	// AsyncTask for ad playback
	// =========================
	private AsyncTask<Ad, Void, Integer> playMediaThread;

	/**
	 * Stays null until onServiceConnected runs, so each caller that can run before binding
	 * completes checks for null.
	 */
	public IPlayer playerService;
	private ServiceConnection playerConnection = new PlayerConnection();
	private IPlayerListener playerCallback = new PlayerCallback();
	CustomFontTextView playAdTv;

	/**
	 * Assigned in onResume and used by the favourite worker thread to build the AdsService intent.
	 */
	private Context context;
	/**
	 * Must run after setContentView, because every lookup here reads the inflated ad_view layout.
	 * The favourite and play toggles get their listeners later in onCreate, not here.
	 */
	private void initViews() {
		mPlayAdButton = (ToggleButton) findViewById(R.id.play_ad_button);
		playAdTv = (CustomFontTextView) findViewById(R.id.play_ad_tv);
		mAdTitleView = (TextView) findViewById(R.id.ad_title);
		mStationNameView = (TextView) findViewById(R.id.station_name);
		mLastPlayedView = (TextView) findViewById(R.id.last_played);
		mInteractionContainer = (ViewGroup) findViewById(R.id.interaction_container);
		mCoverArtView = (ImageView) findViewById(R.id.cover_art);
		// Tapping the cover art opens the cover-art or web link, chosen in onCoverArtClicked.
		mCoverArtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCoverArtClicked();
			}
		});
		mInteractionFavouriteButton = (ToggleButton) findViewById(R.id.interaction_favorite);
		mInteractionLikeButton = (ImageButton) findViewById(R.id.interaction_like);
		mInteractionLikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeAd();
			}
		});
		mInteractionWebButton = (ImageButton) findViewById(R.id.interaction_web);
		mInteractionWebButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWebClicked();
			}
		});
		mInteractionMapButton = (ImageButton) findViewById(R.id.interaction_map);
		mInteractionMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapClicked();
			}
		});
		mInteractionSmsButton = (ImageButton) findViewById(R.id.interaction_sms);
		mInteractionSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSMSClicked();
			}
		});
		mInteractionPhoneButton = (ImageButton) findViewById(R.id.interaction_phone);
		mInteractionPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallClicked();
			}
		});
		mInteractionTweetButton = (ImageButton) findViewById(R.id.interaction_tweet);
		mInteractionTweetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTweet();
			}
		});
		mInteractionShareButton = (ImageButton) findViewById(R.id.interaction_share);
		mInteractionShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postToWall();
			}
		});
		// Long-press hints are set on the phone, SMS, web, map and like buttons, but not on the
		// tweet or share buttons.
		setupCheatSheetForAdInteractions();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters: the app and user are fetched before any handler can use them,
		// the theme is set before the layout is inflated, views are bound before loadAd can post
		// onAdLoadFinished, and listeners are attached only once the views exist.
		super.onCreate(savedInstanceState);
		LogUtils.LOGD(TAG, "onCreate()");

		// NoTitleBar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mApp = UtmApp.getInstance();
		mUser = mApp.getCurrentUser();
		melverexServerService = mApp.getMelverexRestService();
		mNow = Calendar.getInstance();
		mStartTime = Calendar.getInstance();
		mTwitterConnector = new TwitterConnector(this);
		mFacebookConnector = FacebookConnector.getInstance(this);
		// ===============================
		// Set theme, get intent extras...
		// ===============================
		if (mApp.getAppTheme() == 0) {
			// A theme id of 0 is treated as unset, so the fallback style is used. Either call must
			// come before setContentView so the inflated views take the theme.
			setTheme(UtmPrefs.DEFAULT_FALLBACK_THEME_STYLE);
		} else {
			setTheme(mApp.getAppTheme());
		}

		Bundle b = getIntent().getExtras();

		// Without extras, every field keeps its default (null or 0), and loadAd runs with a null
		// id.
		if (b != null) {
			mAdId = b.getString("ad_id");
			mStationName = b.getString("ad_station");
			mLastPlayed = b.getLong("ad_last_played");
			mAdType = b.getInt("ads_event_type");
		}
		// ================================
		// Fetch layout and save references
		// ================================
		setContentView(R.layout.ad_view);
		initViews();
		loadAd(mAdId);
		// startService comes before bindService so the player keeps running after this screen
		// unbinds in onDestroy.
		if (!mConnected) {
			Intent playerService = new Intent(this, UTMPlayerService.class);
			startService(playerService);
			mConnected = this.bindService(playerService, playerConnection, BIND_AUTO_CREATE);
		}
		mInteractionFavouriteButton.setOnCheckedChangeListener(this);
		mPlayAdButton.setOnCheckedChangeListener(this);
		// The toggle has two listeners. The checked-change listener updates the label, and this
		// click listener drives playback. A ToggleButton flips its state before onClick runs, so
		// toggleAdPlayback sees the new state.
		mPlayAdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleAdPlayback();
			}
		});

		findViewById(R.id.back_button_adview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Facebook wiring: the connector and SDK are initialised, then the connector's login
		// callback is registered on a CallbackManager. onActivityResult forwards results to that
		// manager so login results reach the callback.
		fbConnector = FacebookConnector.getInstance(this);
		fbConnector.initialize(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, ((FacebookConnector) fbConnector).loginCallback);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mPlayAdButton) {
			if (!isChecked) {
				playAdTv.setText("Play Ad");
			} else {
				playAdTv.setText("Stop Ad");

			}
		}
		if (buttonView == mInteractionFavouriteButton) {
			addOrRemoveFavAd(isChecked);
		}
	}

	/**
	 * Runs on a new thread because it makes blocking REST calls. Any exception is only printed,
	 * and the toggle is left in whatever state the user set.
	 */
	void addOrRemoveFavAd(final boolean isAdToFav) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (mUser != null && mUser.getFavourites() != null) {
						UserFavourites favourites = mUser.getFavourites();
						adFavs = favourites.getAdFavourites();
					} else adFavs = new ArrayList<AdFav>();
					// When no station name was passed, the current station's name is used; when no
					// last-played time was passed, the current time is used.
					AdFav adFav = new AdFav(mAd, mStationName != null ? mStationName : mApp.getCurrentStation().getName(),
							mLastPlayed != 0 ? mLastPlayed : new Date().getTime());
					if (isAdToFav) {

						// The server returns the stored favourite. That object is added to the
						// in-memory user, and then the whole user is pushed back with updateUser.
						AdFav fav = melverexServerService.addAdFav(adFav);
						mApp.getCurrentUser().addAdFavourite(fav);
						melverexServerService.updateUser(mApp.getCurrentUser());
						Events.addEvent(getApplicationContext(), EventTypeEnum.FAVOURITE_INTERACTION, mAd, ContextEnum.FAV_AD, "FAV_ADDED");
					} else {
						// Removal matches by the ad id's string form. The user is pushed to the
						// server whether or not a match was found.
						if (isAdFavorited(mApp.getCurrentUser(), mAd.getId().toString())) {
							removeAdFromFavorited(mApp.getCurrentUser(), mAd.getId().toString());
						}
						melverexServerService.updateUser(mApp.getCurrentUser());
						Events.addEvent(getApplicationContext(), EventTypeEnum.FAVOURITE_INTERACTION, mAd, ContextEnum.FAV_AD, "FAV_REMOVED");

					}
					// After either branch, AdsService is asked to refresh the favourited ads for
					// the current user's id.
					Intent update = new Intent(context, AdsService.class);
					update.setAction("com.melverex.intent.action.UPDATE_FAVORITED_ADS");
					update.putExtra("com.melverex.intent.extra.USER_ID", mApp.getCurrentUser().getId().toString());

					startService(update);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A linear scan comparing id strings that stops at the first match. It requires the user's
	 * favourites to be non-null.
	 */
	private boolean isAdFavorited(User user, String adId) {
		boolean flag = false;
		List<AdFav> adFavList = user.getFavourites().getAdFavourites();
		for (AdFav fav : adFavList) {
			if (adId.equals(fav.getAd().getId().toString())) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Removes every entry whose ad id matches, so duplicates go too. Removing through the iterator
	 * avoids a ConcurrentModificationException while looping.
	 */
	private void removeAdFromFavorited(User user, String adId) {

		List<AdFav> adFavList = user.getFavourites().getAdFavourites();
		Iterator<AdFav> itr = adFavList.iterator();
		while (itr.hasNext()) {
			AdFav fav = itr.next();
			if (adId.equals(fav.getAd().getId().toString())) {
				itr.remove();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		context = this;
	}

	/**
	 * Asks the service to stop the ad, cancels any pending play task, then unchecks the toggle,
	 * which resets the label through onCheckedChanged.
	 */
	public void stopAd() {
		try {
			if (playerService != null)
				playerService.stopAd();
		} catch (Exception e) {
			Log.e(TAG, "Exception stopping the external ad");
		}
		if (playMediaThread != null)
			playMediaThread.cancel(true);
		mPlayAdButton.setChecked(false);
	}

	public void setupCheatSheetForAdInteractions() {
		CheatSheet.setup(mInteractionPhoneButton);
		CheatSheet.setup(mInteractionSmsButton);
		CheatSheet.setup(mInteractionWebButton);
		CheatSheet.setup(mInteractionMapButton);
		CheatSheet.setup(mInteractionLikeButton);
	}

	/**
	 * A COVER_ART link wins and ends the search. Otherwise the last WEB link seen is used. For
	 * example, [WEB a, WEB b] opens b, and [WEB a, COVER_ART c] opens c.
	 */
	public void onCoverArtClicked() {
		if (mAd != null && mAd.getInteractions() != null) {
			String url = null;
			for (AdInteraction interaction : mAd.getInteractions()) {
				if (interaction.getType() == AdInteraction.Type.COVER_ART) {
					url = interaction.getUrl();
					break;
				} else if (interaction.getType() == AdInteraction.Type.WEB) {
					url = interaction.getUrl();
				}
			}
			try {
				if (url != null && url.length() != 0 && !url.equals("")) {
					if (!url.startsWith("https://") && !url.startsWith("http://"))
						url = "http://" + url;

					Intent i = new Intent(this, WebViewActivity.class);
					i.putExtra("web_url", url);
					i.putExtra("web_title", mAd.getTitle().getValue("en"));
					startActivity(i);

					// The event context is FAV_AD only when mAdType is 1; any other value logs
					// RECENT_AD.
					ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
					addEvent(this, EventTypeEnum.AD_INTERACTION, mAd, ce, "COVERART");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only the first MAP interaction is used; the method returns after it whether or not an app
	 * handled the intent.
	 */
	public void onMapClicked() {
		if (mAd != null && mAd.getInteractions() != null) {
			for (AdInteraction i : mAd.getInteractions()) {
				if (i.getType() == AdInteraction.Type.MAP) {
					try {
						// Locale.ENGLISH keeps the decimal point as "." even where the device
						// locale would write a comma. For example, lat 1.5 and lon 2.25 give
						// geo:1.500000,2.250000?q=1.500000,2.250000, since %f prints six decimals.
						String url = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", i.lat, i.lon, i.lat, i.lon);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
						addEvent(this, EventTypeEnum.AD_INTERACTION, mAd, ce, "MAP");
					} catch (Exception e) {
						e.printStackTrace();
						// Reached when no installed app handles the geo URI, because startActivity
						// throws in that case.
						Toast.makeText(this, "Could not find a suitable application to perform the action", Toast.LENGTH_SHORT).show();
					}

					return;
				}
			}
		}
	}

	/**
	 * Opens a messaging app with the "default" number value and the English message prefilled.
	 * Only the first SMS interaction is used.
	 */
	public void onSMSClicked() {
		if (mAd != null && mAd.getInteractions() != null) {
			for (AdInteraction i : mAd.getInteractions()) {
				if (i.getType() == AdInteraction.Type.SMS) {

					try {
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.setData(Uri.parse("sms:" + i.getNumber().getValue("default")));
						sendIntent.putExtra("sms_body", i.getSmsMessage().getValue("en"));
						startActivity(sendIntent);
						ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
						addEvent(this, EventTypeEnum.AD_INTERACTION, mAd, ce, "SMS");
					} catch (Exception e) {
						e.printStackTrace();
					}

					return;
				}
			}
		}
	}

	/**
	 * Hands a tel: URI built from the "default" number value to whichever app views it. Only the
	 * first CALL interaction is used.
	 */
	public void onCallClicked() {
		if (mAd != null && mAd.getInteractions() != null) {
			for (AdInteraction i : mAd.getInteractions()) {
				if (i.getType() == AdInteraction.Type.CALL) {
					try {

						Intent callIntent = new Intent(Intent.ACTION_VIEW);
						callIntent.setData(Uri.parse(String.format("tel:%s", i.getNumber().getValue("default"))));
						startActivity(callIntent);

						ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
						addEvent(this, EventTypeEnum.AD_INTERACTION, mAd, ce, "CALL");
					} catch (Exception e) {
						e.printStackTrace();
					}

					return;
				}
			}
		}
	}

	public void onWebClicked() {
		if (mAd != null && mAd.getInteractions() != null) {
			for (AdInteraction i : mAd.getInteractions()) {
				if (i.getType() == AdInteraction.Type.WEB) {
					String url = i.getUrl();
					if (!url.startsWith("https://") && !url.startsWith("http://")) url = "http://" + url;
					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("web_url", url);
					intent.putExtra("web_title", mAd.getTitle().getValue("en"));
					startActivity(intent);
					ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
					try {
						addEvent(this, EventTypeEnum.AD_INTERACTION, mAd, ce, "WEB");
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
	}

	public void likeAd() {
		mFacebookConnector.likePage(mAd.getFacebookPageId(), 0);
		ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
	}

	/**
	 * Builds a hashtag from the ad's hashtag or, when that is empty, from its English title. For
	 * example, "Big-Sale 2!" becomes BigSale 2 after the first pass and #BigSale2 after the
	 * second. A title of "Summer Deal!" becomes #SummerDeal.
	 */
	public void shareTweet() {
		LogUtils.LOGD(TAG, "shareTweet()");
		String adTitle = null;
		if (mAd != null) {
			adTitle = mAd.getHashTag();
			// The first pass keeps word characters and spaces; the second strips everything
			// outside letters and digits, which also drops the spaces and underscores the first
			// pass kept.
			if (adTitle != null && !adTitle.equals("")) adTitle = "#" + adTitle.replaceAll("[^\\w\\s]", "").replaceAll("[^a-zA-Z0-9]+", "");
			else {
				adTitle = "#" + mAd.getTitle().getValue("en").replaceAll("[^a-zA-Z0-9]+", "");
			}

			String msg;
			// Multi-station clients name the via-user; single-station clients name the station as
			// a hashtag with its whitespace removed. Both forms end with a link built from the
			// download_package string with its spaces stripped.
			if (!ClientProperties.getInstance(this).isSingleStationClient()) msg = "I am listening to " + adTitle + " ad on "
					+ ClientProperties.getInstance(this).twitViaUser() + " via  mobile App http://po.st/"
					+ getResources().getString(R.string.download_package).replaceAll("\\s+", "") + "/";
			else msg = "I am listening to " + adTitle + " ad played on #"
					+ (mStationName != null ? mStationName : mApp.getCurrentStation().getName()).replaceAll("\\s+", "")
					+ " via  mobile App http://po.st/" + getResources().getString(R.string.download_package).replaceAll("\\s+", "")
					+ "/";
			final EditText shareEditText = new EditText(this);
			shareEditText.setHint(R.string.enter_share_message);
			shareEditText.setPadding(5, 5, 5, 5);
			shareEditText.setText(msg);
			// Moves the cursor to the end so the user can append to the prefilled message.
			shareEditText.setSelection(shareEditText.getText().length());
			AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.sharing_to_twitter).setView(shareEditText)
					.setPositiveButton(R.string.tweet, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int arg1) {
							// Sends whatever is in the edit box at the moment of the tap, so the
							// user's edits are posted.
							mTwitterConnector.updateTwitterStatus(shareEditText.getText().toString(), 3, 1);
							ContextEnum ce = mAdType == 1 ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
						}
					}).setNegativeButton(R.string.cancel, null).create();

			alert.show();

		}

	}

	/**
	 * Builds the post parameters up front: title as name and caption, an optional link, and the
	 * original-size cover art when there is one. The dialog then lets the user edit the message.
	 */
	public void postToWall(String link, final String facebookPageId) {
		final Bundle params = new Bundle();
		Log.d(TAG, "Status posting");
		params.putString("message", "I am listening to " + mAd.getTitle().getValue("default") + " Ad on " + mStationName
				+ "(radio) via " + getResources().getString(R.string.app_name));
		params.putString("name", mAd.getTitle().getValue("en"));
		params.putString("caption", mAd.getTitle().getValue("en"));
		if (link != null) {
			params.putString("link", link);
		}

		if (mAd.getCoverArtUrl() != null && mAd.getCoverArtUrl().getImageUrls() != null
				&& mAd.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL) != null)
			params.putString("picture", mAd.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());

		final EditText shareEditText = new EditText(this);
		shareEditText.setHint(R.string.enter_share_message);
		shareEditText.setPadding(5, 5, 5, 5);
		shareEditText.setText("I am listening to " + mAd.getTitle().getValue("default") + " Ad on " + mStationName + "(radio) via "
				+ getResources().getString(R.string.app_name));
		shareEditText.setSelection(shareEditText.getText().length());
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.sharing_to_facebook).setView(shareEditText)
				.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int arg1) {
						// Overwrites the prefilled message with the edited text at click time.
						// Because params is final and shared with this listener, the other fields
						// set above are kept.
						params.putString("message", shareEditText.getText().toString());
						mFacebookConnector.postToWall(params, facebookPageId, 3);
					}
				}).setNegativeButton(R.string.cancel, null).create();

		alert.show();

	}

	/**
	 * Share button entry point: links to the app's download page and posts to the "me" target.
	 */
	public void postToWall() {
		String link = "http://po.st/" + getResources().getString(R.string.download_package).replaceAll("\\s+", "") + "/";
		postToWall(link, "me");
	}

	/**
	 * Runs on the main thread, posted from loadAd. Each optional button is hidden first and then
	 * shown only if this ad's data supports it, so no visibility is left over from the layout.
	 */
	public void onAdLoadFinished() {
		LogUtils.LOGD(TAG, "onAdLoadFinished()");
		if (mAd == null) {
			LogUtils.LOGW(TAG, "No ad found");
			return;
		}
		if (mAd.getTitle() == null) {
			mInteractionTweetButton.setVisibility(View.GONE);
		}
		mInteractionContainer.setVisibility(View.VISIBLE);
		mInteractionLikeButton.setVisibility(View.GONE);
		mInteractionWebButton.setVisibility(View.GONE);
		mInteractionSmsButton.setVisibility(View.GONE);
		mInteractionPhoneButton.setVisibility(View.GONE);
		mInteractionMapButton.setVisibility(View.GONE);

		// The listener is detached while the toggle is set from stored state, so restoring it does
		// not fire addOrRemoveFavAd and write to the server; it is reattached right after.
		mInteractionFavouriteButton.setOnCheckedChangeListener(null);
		if (AdsContract.FavoritedAds.isFavorited(getContentResolver(), mAdId)) {
			mInteractionFavouriteButton.setChecked(true);
		} else {
			mInteractionFavouriteButton.setChecked(false);
		}
		mInteractionFavouriteButton.setOnCheckedChangeListener(this);

		if (mAd.getFacebookPageId() != null && mAd.getFacebookPageId().length() != 0) mInteractionLikeButton.setVisibility(View.VISIBLE);

		// Any matching interaction makes its button visible, so several interactions of one type
		// still show a single button.
		if (mAd.getInteractions() != null) {
			for (AdInteraction i : mAd.getInteractions()) {
				if (i.getType() == AdInteraction.Type.WEB) {
					String url = i.getUrl();
					if (url != null && url.length() > 0) mInteractionWebButton.setVisibility(View.VISIBLE);
				} else if (i.getType() == AdInteraction.Type.CALL) {
					String number_string = i.getNumber().getDefaultLocaleValue();
					if (number_string != null && number_string.length() > 0) mInteractionPhoneButton.setVisibility(View.VISIBLE);
				} else if (i.getType() == AdInteraction.Type.SMS) {
					String number_string = i.getNumber().getDefaultLocaleValue();
					if (number_string != null && number_string.length() > 0) mInteractionSmsButton.setVisibility(View.VISIBLE);
				} else if (i.getType() == AdInteraction.Type.MAP) {
					// The map button needs a non-empty message and a latitude and longitude that
					// CoordinateManager accepts.
					String defalult_value = i.getMessage().getDefaultLocaleValue();
					if (defalult_value != null && defalult_value.length() > 0 && CoordinateManager.isValidLatitude(i.lat)
							&& CoordinateManager.isValidLongitude(i.lon)) {
						mInteractionMapButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		String adTitle = mAd.getTitle() != null ? mAd.getTitle().getValue("default") : null;
		// Titles longer than 24 characters are cut to their first 24; for example, a 30-character
		// title shows only its first 24 characters.
		if (adTitle != null && adTitle.length() > 24) adTitle = adTitle.substring(0, 24);
		mAdTitleView.setText(adTitle);

		mStationNameView.setText(mStationName != null ? mStationName : "N/A");
		mLastPlayedView.setText(mLastPlayed != 0 ? formatTime(mLastPlayed) : "N/A");

		// Picasso loads the image asynchronously and scales it to fit the view while keeping its
		// aspect ratio.
		if (mAd.getCoverArtUrl() != null && mAd.getCoverArtUrl().getImageUrls() != null
				&& mAd.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL) != null) {
			Picasso.with(this).load(mAd.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl()).fit().centerInside()
					.into(mCoverArtView);
		} else {

			LogUtils.LOGW(TAG, "No cover art found");
		}

	}

	/**
	 * Picks one of three formats. The same calendar day as mNow gives "Today, 03:15 PM". The same
	 * week number in the same year gives the weekday, such as "Monday, 09:05 AM". Anything else
	 * gives the month and day, such as "Mar 04, 11:30 AM".
	 */
	private String formatTime(long time) {
		mStartTime.setTimeZone(TimeZone.getDefault());
		mStartTime.setTimeInMillis(time);
		if (DateUtils.isSameDay(mStartTime, mNow)) {
			return mTodayFormat.format(mStartTime.getTime());
		} else if (mStartTime.get(Calendar.WEEK_OF_YEAR) == mNow.get(Calendar.WEEK_OF_YEAR) && mStartTime.get(Calendar.YEAR) == mNow
				.get(Calendar.YEAR)) {
			return mThisWeekFormat.format(mStartTime.getTime());
		} else return mOtherFormat.format(mStartTime.getTime());
	}

	/**
	 * Fetches the ad on a new thread by the id held in mAdId. On failure the error is only logged,
	 * mAd stays null, and the screen keeps its unfilled layout.
	 */
	public void loadAd(final String adId) {
		LogUtils.LOGD(TAG, "loadAd(" + adId + ")");

		new Thread(new Runnable() {
			public void run() {
				try {
					mAd = mApp.getMelverexRestService().getAd(mAdId);
					// Views may only be touched on the main thread, so the UI update is posted to
					// the main-looper handler.
					mHandler.post(new Runnable() {
						public void run() {
							onAdLoadFinished();
						}
					});
				} catch (Throwable e) {
					LogUtils.LOGE(TAG, "Failed to load ad #" + mAdId + ": " + e);
				}
			}
		}).start();
	}

	/**
	 * Called after the toggle has flipped. It does nothing without an ad or while a play task is
	 * pending. An unchecked toggle means stop. A checked toggle starts the ad only when the player
	 * is in one of the five states listed below; otherwise the toggle is unchecked again.
	 */
	private void toggleAdPlayback() {
		LogUtils.LOGD(TAG, "toggleAdPlayback()");
		if (mAd == null) {
			Log.w(TAG, "No ad to play");
			return;
		} else if (playMediaThread != null) {
			Log.d(TAG, "already trying to play");
			return;
		}
		try {

			if (!mPlayAdButton.isChecked()) {

				Log.d(TAG, "Stopping ad playback...");

				// Stop the current playback
				playerService.stopAd();
				return;
			}
			int status = playerService.getStatus();
			// Only player states in which an ad may be started
			if (status != UTMPlayerService.STATUS_STOPPED && status != UTMPlayerService.STATUS_PAUSED
					&& status != UTMPlayerService.STATUS_PLAYING && status != UTMPlayerService.STATUS_PLAYING_AD
					&& status != UTMPlayerService.STATUS_PLAYING_PREROLL) {
				Toast.makeText(this, R.string.not_while_connecting, Toast.LENGTH_SHORT).show();
				mPlayAdButton.setChecked(false);
				return;
			}
		} catch (RemoteException re) {
			Log.d(TAG, "", re);
		}
		// playMediaThread stays non-null until onPostExecute clears it, and it is the guard that
		// blocks a second start while one is pending.
		playMediaThread = new AdsLoader().execute(mAd);
	}

	/**
	 * Calls playAd over the binder off the main thread. The context label is STARRED when mAdType
	 * is 1 and RECENT otherwise.
	 */
	class AdsLoader extends AsyncTask<Ad, Void, Integer> {
		final int SUCCESS = 1;
		final int FAILURE = 0;

		@Override
		protected Integer doInBackground(Ad... args) {
			Log.d(TAG, "doInBackground()");
			Integer res = null;
			try {
				playerService.playAd(mAd.getId().toString(), mAdType == 1 ? ContextEnum.STARRED.getLabel() : ContextEnum.RECENT
						.getLabel());
				res = SUCCESS;
			}

			catch (RemoteException ie) {
				Log.e(TAG, "Failed: ", ie);
				res = SUCCESS;
			} catch (Exception e) {
				Log.e(TAG, "Failed: ", e);
				res = FAILURE;
			}
			return res;
		}

		@Override
		public void onPostExecute(Integer result) {
			Log.d(TAG, "onPostExecute(" + result + ")");
			switch (result) {
			case SUCCESS:
				break;
			case FAILURE: // failure
				Toast.makeText(AdDetailsActivity.this, R.string.failed_playing, Toast.LENGTH_SHORT).show();
				break;
			}
			playMediaThread = null;
		}
	}
	/**
	 * Sends the event on a new thread so it never blocks the click handler that calls it.
	 */
	private void addEvent(final Context context, final EventTypeEnum eventType, final Ad ad, final ContextEnum contextEnum,
			final String interactionType) {
		new Thread(new Runnable() {
			public void run() {
				Events.addEvent(context, eventType, ad, contextEnum, interactionType);
				LogUtils.LOGD(TAG, "CLIENT EVENT SEND");
			}
		}).start();

	}
	/**
	 * Assigned in onCreate before anything else reads it.
	 */
	UtmApp mApp;
	private CallbackManager callbackManager;
	IFacebookConnector fbConnector;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding happens only when bindService succeeded; startService keeps the player alive
		// afterwards.
		if (mConnected) {
			unbindService(playerConnection);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if (playerService != null) playerService.stopAd();
		} catch (Exception e) {
			Log.e(TAG, "Exception stopping the external ad");
		}
		if (playMediaThread != null) playMediaThread.cancel(true);
		Intent intent = new Intent();
		intent.putExtra("ad_id", mAdId);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * The service calls these methods on a binder thread, so the ones that touch views go through
	 * runOnUiThread. Only onPrepareToPlay and onAdPlaybackComplete act; each unchecks the play
	 * toggle, which also resets its label.
	 */
	class PlayerCallback extends IPlayerListener.Stub {

		@Override
		public void onPrepareToPlay() throws RemoteException {
			Log.d(TAG, "onPrepareToPlay()");

			AdDetailsActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					mPlayAdButton.setChecked(false);
				}
			});
		}

		@Override
		public void onPause() throws RemoteException {
			// Do nothing
		}

		@Override
		public void onStop() throws RemoteException {
			// Do nothing
		}

		@Override
		public void onTrackChange(String trackInfo) throws RemoteException {
			// Do nothing
		}

		@Override
		public void onTrackAhead(long slotId, long millisecs) throws RemoteException {
			Log.d(TAG, "PlayFragment.PlayerCallback(): onTrackAhead");
		}

		@Override
		public void onAdAhead(long slotId, long millisecs) throws RemoteException {
			// Do nothing
		}

		@Override
		public void onAirtimeOffline() throws RemoteException {
			// Do nothing
		}

		@Override
		public void onPlay() throws RemoteException {
			// Do nothing
		}

		@Override
		public void onPlayPreRoll() throws RemoteException {
			// Do nothing
		}

		@Override
		public void onClosePreRoll() throws RemoteException {
			// Do nothing
		}

		@Override
		public void onAdPlaybackComplete() throws RemoteException {
			Log.d(TAG, "Ad playback completed");

			AdDetailsActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					mPlayAdButton.setChecked(false);
				}
			});
		}

		@Override
		public void onBuffering() throws RemoteException {
			// Do nothing
		}
	}

	class PlayerConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			// Converts the binder to the IPlayer interface and registers playerCallback so
			// playback events reach this screen.
			playerService = IPlayer.Stub.asInterface(service);
			try {
				playerService.addListener(playerCallback);
			} catch (RemoteException re) {
				Log.e(TAG, "error adding listener " + re);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected");

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards each activity result to the Facebook CallbackManager, which routes login
		// results to the registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

}
