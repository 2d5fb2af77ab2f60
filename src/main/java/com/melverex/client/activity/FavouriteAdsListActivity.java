package com.melverex.client.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melverex.client.R;
import com.melverex.client.adapter.OnAdFavoritedListener;
import com.melverex.client.event.Events;
import com.melverex.client.fragment.RecentlyPlayedAdsFragment;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.melverex.client.util.StationUtils;
import com.melverex.domain.Ad;
import com.melverex.domain.AdFav;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.provider.AdsContract;
import com.melverex.service.AdsService;

import java.util.Iterator;

/**
 * Lists the user's favourite ads ("favorite_ads" extra) or the recently played ads ("played_ads"
 * extra) through a RecentlyPlayedAdsFragment. In edit mode the stars of the rows add or remove
 * ad favourites; each change is sent to the server and the favourite-ads cache is refreshed.
 * "isFromAccountActivity" tells whether back returns to the account screen or opens the menu.
 */
public class FavouriteAdsListActivity extends MenuBaseActivity implements OnAdFavoritedListener, Editable,
		View.OnClickListener {

	public static final String TAG = FavouriteAdsListActivity.class.getName();

	private boolean editable = false;
	private boolean favoritedOnly;
	private boolean fromAccountActivity;

	View editButton;
	View doneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_ads_list);

		// played_ads wins when both extras are set.
		favoritedOnly = getIntent().getBooleanExtra("favorite_ads", false)
				&& !getIntent().getBooleanExtra("played_ads", false);
		fromAccountActivity = getIntent().getBooleanExtra("isFromAccountActivity", false);

		checkNsetMenu();

		TextView title = (TextView) findViewById(R.id.fav_ads_title);
		title.setText(favoritedOnly ? "Favorite Ads" : "Played Ads");

		editButton = findViewById(R.id.fav_ads_edit_button);
		doneButton = findViewById(R.id.fav_ads_done);
		editButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		findViewById(R.id.fav_ads_back_button).setOnClickListener(this);
		// Starts outside edit mode, showing only the edit button.
		setEditable(false);

		// After a restore the fragment manager brings the list fragment back by itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fav_ads_fragment, RecentlyPlayedAdsFragment.newInstance(favoritedOnly))
					.commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fav_ads_edit_button) {
			setEditable(true);
		} else if (v.getId() == R.id.fav_ads_done) {
			setEditable(false);
		} else if (v.getId() == R.id.fav_ads_back_button) {
			backPressed();
		}
	}

	/**
	 * While editing, back only ends the edit mode. Opened from the account screen it goes back
	 * there; opened from the menu it shows the menu.
	 */
	public void backPressed() {
		if (editable) {
			setEditable(false);
		} else if (fromAccountActivity) {
			onBackPressed();
		} else {
			toggle();
		}
	}

	@Override
	public boolean isEditable() {
		return editable;
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		editButton.setVisibility(editable ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(editable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onAdFavorited(final String adId) {
		updateFavorite(adId, true);
	}

	@Override
	public void onAdUnfavorited(final String adId) {
		updateFavorite(adId, false);
	}

	/**
	 * Runs on a new thread: adds the ad to (or removes it from) the current user's favourites,
	 * updates the user on the server, records the event and refreshes the favourite-ads cache.
	 */
	private void updateFavorite(final String adId, final boolean add) {
		// Server calls run off the UI thread. Failures are only logged, and the list is not
		// updated here.
		new Thread(new Runnable() {
			public void run() {
				try {
					User user = utmApp.getCurrentUser();
					// Without a user that has an id, nothing is sent.
					if (user == null || user.getId() == null) {
						Log.e(TAG, "No current user, favourite not changed");
						return;
					}
					Ad ad = melverexServerService.getAd(adId);
					ContextEnum context = favoritedOnly ? ContextEnum.FAV_AD : ContextEnum.RECENT_AD;
					if (add) {
						// The station name comes from the local played-ads table and is "" when
						// the ad is not there.
						AdFav fav = new AdFav(ad, getStationName(adId), System.currentTimeMillis());
						fav.setId(ad.getId());
						AdFav added = melverexServerService.addAdFav(fav);
						// The server's copy is kept when it returns one, else the local one.
						user.addAdFavourite(added != null ? added : fav);
						melverexServerService.updateUser(user);
						Events.addEvent(getApplicationContext(), EventTypeEnum.FAVOURITE_INTERACTION, ad, context, "FAV_ADDED");
					} else {
						// Removes every favourite of that ad, through the iterator so the list can
						// change while it is walked.
						if (user.getFavourites() != null && user.getFavourites().getAdFavourites() != null) {
							Iterator<AdFav> itr = user.getFavourites().getAdFavourites().iterator();
							while (itr.hasNext()) {
								AdFav fav = itr.next();
								if (fav.getAd() != null && adId.equals(fav.getAd().getId())) {
									itr.remove();
								}
							}
						}
						// Sent even when nothing was removed.
						melverexServerService.updateUser(user);
						Events.addEvent(getApplicationContext(), EventTypeEnum.FAVOURITE_INTERACTION, ad, context, "FAV_REMOVED");
					}
					// AdsService refreshes the favourite-ads cache for this user.
					Intent update = new Intent(getApplicationContext(), AdsService.class);
					update.setAction("com.melverex.intent.action.UPDATE_FAVORITED_ADS");
					update.putExtra("com.melverex.intent.extra.USER_ID", user.getId());
					startService(update);
				} catch (Exception e) {
					Log.e(TAG, "Could not change the favourite ad " + adId + ": " + e);
				}
			}
		}).start();
	}

	/**
	 * The name of the station the ad was last played on, or "" when it is not in the played ads.
	 */
	private String getStationName(String adId) {
		String stationId = null;
		// With no sort order, the first row returned is used.
		Cursor c = AdsContract.RecentlyPlayedAds.query(getContentResolver(), new String[] { "station_id" },
				"ad_id=?", new String[] { adId }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				stationId = c.getString(0);
			}
			c.close();
		}
		return stationId != null ? StationUtils.getName(this, stationId) : "";
	}

	public void checkNsetMenu() {
		// With no menu_frame in the layout, the menu is put behind the content and slides in. With
		// one, sliding is off. Either way the menu fragment goes into menu_frame.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(0); // margin touch mode
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.shadow);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setFadeDegree(0.35f);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(2); // no touch mode
		}
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SlidingMenuFragment())
		.commit();
	}
}
