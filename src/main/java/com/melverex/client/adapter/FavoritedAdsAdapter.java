/*
 * Binds rows of played ads from a Cursor whose columns follow the Query index constants: icon,
 * title, station, a play-time label relative to now, and a favourite star. Tapping a row opens
 * AdDetailsActivity with the ad id, station and play time. Toggling the star starts a thread
 * running AddEvent, which fetches the ad over REST, adds or removes an AdFav on the current user
 * and records an ad-interaction event. The star's first state comes from the favourited-ads
 * content provider on each bind.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AdDetailsActivity;
import com.melverex.client.event.Events;
import com.melverex.domain.Ad;
import com.melverex.domain.AdFav;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.provider.AdsContract;
import com.melverex.rest.RestFactory;
import com.melverex.util.LogUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class FavoritedAdsAdapter extends CursorAdapter {
    private static final String TAG = LogUtils.makeLogTag(FavoritedAdsAdapter.class);


    /**
     * Starts with no cursor and auto-requery off; rows appear once a cursor is supplied through
     * the CursorAdapter API.
     */
    public FavoritedAdsAdapter(Context context) {
        super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ad_list_item, parent, false);
        return view;
    }

    /**
     * Builds fresh Calendars and formats on every call, so "now" is the moment of binding. A time
     * earlier today reads "Today, ..." with the time. Another day in the same week-of-year and
     * year shows the weekday name. Anything older shows month and day. Weeks follow the default
     * locale's Calendar rules.
     */
    private static String formatTime(long timeUtc) {
        Calendar playedAt = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
        final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
        final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");

        playedAt.setTimeZone(TimeZone.getDefault());
        playedAt.setTimeInMillis(timeUtc);
        // If ad was played today just show the time.
        if (DateUtils.isSameDay(playedAt, now)) {
            return todayFormat.format(playedAt.getTime());
        } else if ((playedAt.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)) &&
                   (playedAt.get(Calendar.YEAR) == now.get(Calendar.YEAR))) {
            return thisWeekFormat.format(playedAt.getTime());
        } else {
            return otherFormat.format(playedAt.getTime());
        }
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Columns are read by the fixed Query indexes, so the cursor's projection must keep the
        // order of Query.PROJECTION.
        final String adId = cursor.getString(Query.AD_ID);
        final String stationName = cursor.getString(Query.STATION_NAME);
        final long playedAt = cursor.getLong(Query.PLAYED_AT);
        final String title = cursor.getString(Query.TITLE);

        Log.i(TAG, "QUERY PROJECTION : " + cursor.getColumnNames());

        view.setTag(adId);
        // The click listener captures the id, station and play time of this bind. A recycled view
        // gets a new listener each time it is bound, so it never opens a stale ad.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent adViewActivity = new Intent(context, AdDetailsActivity.class);
                adViewActivity.putExtra("ad_id", adId);
                adViewActivity.putExtra("ad_station", stationName);
                adViewActivity.putExtra("ad_last_played", playedAt);
                context.startActivity(adViewActivity);
            }
        });

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        Picasso.with(context).load(cursor.getString(Query.ICON_URL)).fit().centerCrop().into(icon);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(cursor.getString(Query.TITLE));
        TextView channelView = (TextView) view.findViewById(R.id.channel);
        channelView.setText(stationName);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        timeView.setText(formatTime(cursor.getLong(Query.PLAYED_AT)));

        ToggleButton favorited = (ToggleButton) view.findViewById(R.id.favorite);
        // The listener is detached before the stored state is applied, so restoring the star on a
        // bound row does not start an AddEvent; the real listener is attached only afterwards.
        favorited.setOnCheckedChangeListener(null);
        if (AdsContract.FavoritedAds.isFavorited(mContext.getContentResolver(), adId)) {
            favorited.setChecked(true);
        } else {
            favorited.setChecked(false);
        }
        // The toggle carries the ad id as its tag, so the listener reads the id of the row as
        // currently bound.
        favorited.setTag(adId);
        view.setTag(R.string.ad_title_tag, title);

        favorited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                final String adId = (String) compoundButton.getTag();
                final String adTitle = (String) compoundButton.getTag(R.string.ad_title_tag);

                LogUtils.LOGD(TAG, "onCheckedChanged: " + isChecked + "/" + adId + "/" + adTitle);

                // Each toggle starts its own thread. The REST calls in AddEvent must run off the
                // UI thread, and two quick toggles can run at the same time.
                new Thread(new AddEvent(context, adId, stationName, isChecked)).start();
            }
        });
    }

    /**
     * All network steps run in one try block. Any exception stops the remaining steps and is only
     * logged, and the star is not reverted.
     */
    private static class AddEvent implements Runnable {
        Context mContext;
        String mAdId;
        boolean mAdd;
        String mStationName;

        AddEvent(Context context, String adId, String stationName, boolean add) {
            mContext = context;
            mAdId = adId;
            mStationName = stationName;
            mAdd = add;
        }

        @Override
        public void run() {
            Ad ad = null;

            LogUtils.LOGD(TAG, "adId: " + mAdId);
            try {
                ad = RestFactory.getClientInstance().getAd(mAdId);
                LogUtils.LOGD(TAG, "ad: " + ad);

                // Adding builds an AdFav stamped with the current time and stores it with
                // addAdFav, then records FAV_ADDED. It then fetches the user, appends the
                // favourite and sends the user back. The later reads of the favourite list and the
                // user only feed debug logs.
                if (mAdd) {
                    //
                    // Marked as favorite
                    //
                    LogUtils.LOGD(TAG, "Station name: " + mStationName);
                    AdFav fav = new AdFav(ad, mStationName, System.currentTimeMillis());
                    fav.setId(ad.getId());
                    fav.setStationName(mStationName);
                    RestFactory.getClientInstance().addAdFav(fav);

                    //
                    // Add to favorite event
                    //
                    Events.addEvent(mContext, EventTypeEnum.AD_INTERACTION, ad,
                            ContextEnum.RECENT_AD, "FAV_ADDED");

                    //
                    // Add the favorite to the current user
                    //
                    User user = RestFactory.getClientInstance()
                            .getUser(UtmApp.getInstance().getCurrentUser().getId().toString());
                    user.getFavourites().addAdFavourite(fav);
                    RestFactory.getClientInstance().updateUser(user);

                    List<AdFav> list = RestFactory.getClientInstance()
                            .getUserFavourites(UtmApp.getInstance().getCurrentUser().getId().toString())
                            .getAdFavourites();

                    LogUtils.LOGD(TAG, "FavList: " + list.size() + "| " + list);

                    user = RestFactory.getClientInstance()
                            .getUser(UtmApp.getInstance().getCurrentUser().getId().toString());
                    LogUtils.LOGD(TAG, "User: " + user);
                } else {
                    //
                    // Remove favorite.
                    //
                    User user = RestFactory.getClientInstance()
                            .getUser(UtmApp.getInstance().getCurrentUser().getId().toString());
                    // Removing fetches the user and drops every AdFav whose ad id equals mAdId
                    // through the iterator, so duplicate entries all go. It then saves the user
                    // and records FAV_REMOVED.
                    Iterator<AdFav> favs = user.getFavourites().getAdFavourites().iterator();
                    while (favs.hasNext()) {
                        if (mAdId.equals(favs.next().getAd().getId())) {
                            favs.remove();
                        }
                    }
                    RestFactory.getClientInstance().updateUser(user);

                    Events.addEvent(mContext, EventTypeEnum.AD_INTERACTION, ad,
                            ContextEnum.RECENT_AD, "FAV_REMOVED");
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Failed to fav add: " + e);
            }
        }
    }

    /**
     * Cursor projection and column indexes.
     */
    public interface Query {
        /**
         * The position of each name here matches the index constants below. Index 0 is the _id
         * column that CursorAdapter needs.
         */
        String[] PROJECTION = {
            "_id",
            "ad_id",
            "name",
            "title",
            "station_name",
            "icon_url",
            "played_ad"
        };

        int AD_ID = 1;
        int NAME = 2;
        int TITLE = 3;
        int STATION_NAME = 4;
        int ICON_URL = 5;
        int PLAYED_AT = 6;
    }
}
