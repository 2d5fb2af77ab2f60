/*
 * Binds cursor rows of recently played ads to ad_list_item views showing icon, title, station
 * name, a relative play time and a favourite toggle. A tap on a row opens AdDetailsActivity with
 * the ad's id, station and play time. The toggle's state is read from the favourited-ads provider
 * on every bind and set without firing listeners. After that, changes go to the
 * OnAdFavoritedListener only while the hosting Editable context is editable, and are undone
 * otherwise. The adapter starts without a cursor, so one must be supplied before rows appear.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melverex.client.R;
import com.melverex.client.activity.AdDetailsActivity;
import com.melverex.client.activity.Editable;
import com.melverex.provider.AdsContract;
import com.melverex.provider.RadioStationsContract;
import com.melverex.util.LogUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class RecentlyPlayedAdsAdapter extends CursorAdapter {
    private static final String TAG = LogUtils.makeLogTag(RecentlyPlayedAdsAdapter.class);

    /**
     * Column order here must match the index constants below; _id stays first because
     * CursorAdapter needs that column for row ids.
     */
    public interface Query {
        String[] PROJECTION = {
                "_id",
                "ad_id",
                "name",
                "title",
                "station_id",
                "icon_url",
                "played_at",
        };

        int AD_ID = 1;
        int NAME = 2;
        int TITLE = 3;
        int STATION_ID= 4;
        int ICON_URL= 5;
        int PLAYED_AT = 6;
    }

    private OnAdFavoritedListener mListener;
    private Editable mEditable;

    public RecentlyPlayedAdsAdapter(Context context, OnAdFavoritedListener listener) {
        // No cursor and no automatic requery: rows appear only after a cursor is handed to the
        // adapter.
        super(context, null, false);

        mListener = listener;
        // The context must implement Editable; any other context throws ClassCastException here,
        // when the adapter is built.
        mEditable = (Editable) context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ad_list_item, parent, false);
        return view;
    }

    /**
     * New formatters and calendars on each call, so "now" is the moment of binding. The same
     * calendar day gives e.g. "Today, 09:05 PM"; the same WEEK_OF_YEAR and year gives the weekday
     * name, as in "Monday, 09:05 PM"; anything else gives month and day. Week numbering follows
     * the default locale's first day of the week.
     */
    private static String formatTime(long fromTime) {
        final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
        final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
        final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");
        final Calendar startTime = Calendar.getInstance();
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        startTime.setTimeZone(TimeZone.getDefault());
        startTime.setTimeInMillis(fromTime);
        if (DateUtils.isSameDay(startTime, now)) {
            return todayFormat.format(startTime.getTime());
        } else if(startTime.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) &&
                startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)){
            return thisWeekFormat.format(startTime.getTime());
        }
        return otherFormat.format(startTime.getTime());
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final String adId = cursor.getString(Query.AD_ID);
        final String stationId = cursor.getString(Query.STATION_ID);
        // Station name is looked up once per bind so the click handler can pass it to the details
        // screen; a favourited-ads cursor holds the name itself in this column.
        final String stationName = cursor.getColumnIndex("station_name") >= 0 ? stationId
                : RadioStationsContract.Stations.queryName(context.getContentResolver(), stationId);
        final long playedAt = cursor.getLong(Query.PLAYED_AT);
        final String title = cursor.getString(Query.TITLE);
        view.setTag(adId);
        // The handler keeps the values read from this row, because the cursor will have moved to
        // other rows by the time it runs.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent adViewActivity = new Intent(context, AdDetailsActivity.class);
                adViewActivity.putExtra("ad_id", adId);
                adViewActivity.putExtra("ad_station", stationName);
                adViewActivity.putExtra("ad_last_played", playedAt);
                context.startActivity(adViewActivity);
            }
        });
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // Picasso loads the icon asynchronously and scales it to the ImageView's bounds.
        Picasso.with(context)
                .load(cursor.getString(Query.ICON_URL))
                .fit().centerCrop()
                .into(icon);
        final TextView text1 = (TextView) view.findViewById(R.id.title);
        text1.setText(cursor.getString(Query.TITLE));
        final TextView text2 = (TextView) view.findViewById(R.id.channel);
        text2.setText(stationName);
        final TextView text3 = (TextView) view.findViewById(R.id.time);
        text3.setText(formatTime(cursor.getLong(Query.PLAYED_AT)));
        // A new wrapper per bind. It is never added to the layout and only forwards calls to the
        // inflated toggle, which on a recycled row may still carry the previous bind's listener.
        final MyToggleButton favoriteButton = new MyToggleButton(mContext,
                (ToggleButton) view.findViewById(R.id.favorite));
        final boolean isFavorited = AdsContract.FavoritedAds.isFavorited(
                mContext.getContentResolver(), adId);
        LogUtils.LOGD(TAG, "Favorited: " + title + "/" + isFavorited);
        // Setting the state before attaching the new listener keeps the stored favourite state
        // from being reported as a user change. This wrapper has no remembered listener yet, so
        // the inner toggle ends up with none, which also detaches any listener from an earlier
        // bind.
        favoriteButton.silentlySetChecked(isFavorited);
        // Goes to the inner toggle through the wrapper's override; the change listener reads it
        // back from there as buttonView's tag.
        favoriteButton.setTag(adId);
        view.setTag(R.string.ad_title_tag, title);
        // Returns false so the touch still reaches the toggle and flips it. When not editable, the
        // finger-up only adds a hint, and the change listener below undoes the flip.
        favoriteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mEditable.isEditable()) {
                        Toast.makeText(context, "Tap the edit icon to make changes",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        favoriteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final String adId = (String) buttonView.getTag();
                final String adTitle = (String) buttonView.getTag(R.string.ad_title_tag);
                LogUtils.LOGD(TAG, "onCheckedChanged: " + isChecked + "/" + adId + "/" +
                        adTitle);
                if (!mEditable.isEditable()) {
                    // CompoundButton does not re-notify while it is already delivering a change,
                    // so this nested setChecked does not call back in.
                    buttonView.setChecked(!isChecked);
                } else {
                    // With no listener the toggle keeps its new state, but nothing is recorded.
                    if (mListener != null) {
                        if (isChecked) {
                            mListener.onAdFavorited(adId);
                        } else {
                            mListener.onAdUnfavorited(adId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Wraps an inflated toggle button so its checked state can be changed
     * without notifying the registered listener.
     */
    class MyToggleButton extends ToggleButton {
        /**
         * Holds the first non-null listener passed in; later ones reach the inner toggle but are
         * not remembered.
         */
        private OnCheckedChangeListener myListener = null;
        /**
         * The inflated toggle that the overridden methods forward to. Only the two-argument
         * constructor sets it, so wrappers built with the other constructors throw on those calls.
         */
        private ToggleButton myToggleButton = null;

        public MyToggleButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public MyToggleButton(Context context) {
            super(context);
        }

        public MyToggleButton(Context context, ToggleButton toggleButton) {
            this(context);
            myToggleButton = toggleButton;
        }

        @Override
        public void setOnTouchListener(View.OnTouchListener l) {
            myToggleButton.setOnTouchListener(l);
        }

        @Override
        public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
            if (myListener == null) {
                myListener = listener;
            }
            myToggleButton.setOnCheckedChangeListener(listener);
        }

        @Override
        public void setTag(Object tag) {
            myToggleButton.setTag(tag);
        }

        /**
         * true reattaches the remembered listener; false detaches whatever the inner toggle has.
         */
        private void toggleListener(boolean isRestore) {
            if (isRestore) {
                setOnCheckedChangeListener(myListener);
            } else {
                setOnCheckedChangeListener(null);
            }
        }

        /**
         * Detach, set, reattach: the checked change happens while the inner toggle has no
         * listener, so nothing is notified.
         */
        public void silentlySetChecked(boolean isChecked) {
            toggleListener(false);
            myToggleButton.setChecked(isChecked);
            toggleListener(true);
        }
    }

}
