package com.melverex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.util.ListOnClickManager;
import com.melverex.client.value.FacebookPost;
import com.melverex.util.LogUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Adapter to render {@link com.melverex.client.value.FacebookPost} model in a listview with layout defined
 * by {@code R.layout.facebook_feed_post_list_item}
 * The post is opened natively in the user's Facebook app if installed, otherwise its link is opened.
 */
public class SocialFeedArrayAdapter extends ArrayAdapter<FacebookPost>
        implements ListOnClickManager.OnClickItemListener<FacebookPost> {

    public final static String TAG = SocialFeedArrayAdapter.class.getName();

    public final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
    public final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EE, hh:mm a");
    public final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");
    /**
     * The pattern has no zone; formatTime gives it a GMT calendar so the text is read as GMT.
     */
    public final SimpleDateFormat facebookFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private ListOnClickManager<FacebookPost> itemManager = new ListOnClickManager<FacebookPost>();
    private Context context;
    private LayoutInflater inflater;
    private Calendar now;
    private Calendar startTime;

    public SocialFeedArrayAdapter(Context context) {
        super(context, android.R.layout.list_content);
        this.context = context;
        // Captured once here, so "Today" and "this week" are relative to when the adapter was
        // built, not when a row is drawn.
        now = Calendar.getInstance();

        startTime = Calendar.getInstance();
        this.inflater = LayoutInflater.from(context);

        // The manager routes row clicks back to onClick with the post linked to the tapped view.
        itemManager.setOnClickListener(this);
    }

    /**
     * - Loads the account's profile image in async way - See {@link com.squareup.picasso.Picasso#load(String)}
     * - See {@link #formatTime(String)} for format date
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.facebook_feed_post_list_item, parent, false);

        FacebookPost item = getItem(position);

        final ImageView iconView = (ImageView) itemView.findViewById(R.id.facebook_profile_image);
        final TextView accountNameView = (TextView) itemView.findViewById(R.id.facebook_profile_name);
        final TextView postTime = (TextView) itemView.findViewById(R.id.facebook_posted_on);
        final TextView postMessage = (TextView) itemView.findViewById(R.id.facebook_posted_message);

        // Load the thumbnail image
        try {
            // Rows without an image URL keep the layout's default image. A failure in Picasso is
            // logged and the row is still built.
            if (item.getImageUrl() != null) {
                Picasso.with(context)
                        .load(item.getImageUrl())
                        .fit().centerCrop()
                        .into(iconView);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Failed to load profile image: " + e);
        }

        itemView.setOnClickListener(itemManager);

        // Set text color according to current app theme
        TypedArray a = ((PlayActivity) context).getTheme().obtainStyledAttributes(((UtmApp) context.getApplicationContext()).getAppTheme(),new int[] { R.attr.listItemColor});
        int attributeResourceId = a.getResourceId(0, 0);
        accountNameView.setTextColor(this.context.getResources().getColor(attributeResourceId));
        postTime.setTextColor(this.context.getResources().getColor(attributeResourceId));
        postMessage.setTextColor(this.context.getResources().getColor(attributeResourceId));
        // Names over 15 characters are cut: a 20-character name shows its first 15 plus "..", 17
        // characters in all.
        accountNameView.setText(item.getAuthor().length() > 15 ? item.getAuthor().substring(0, 15) + ".." : item.getAuthor());
        postTime.setText(formatTime(item.getTime()));

        String postMessageText = item.getMessage();

        postMessage.setText(postMessageText);

        // Links this row view to its post; without it the shared click listener could not tell
        // which post was tapped.
        itemManager.add(itemView, item);

        return itemView;
    }

    /**
     * Parses the Facebook time (GMT) and formats it in the default time zone.
     *
     * @param fromTime
     * @return String
     */
    private String formatTime(String fromTime) {
        final Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        facebookFormat.setCalendar(cal);
        // If parsing fails, time stays 0, the epoch, which then falls through to the month-and-day
        // format.
        long time = 0;
        try {
            time = facebookFormat.parse(fromTime).getTime();
        } catch (Exception e) {
            Log.d(TAG, "Exception parsing time");
        }

        // Moves the parsed instant into the device's zone, so the day used for "Today" is the
        // local day, not the GMT one.
        startTime.setTimeZone(TimeZone.getDefault());
        startTime.setTimeInMillis(time);
        if (DateUtils.isSameDay(startTime, now)) {
            return todayFormat.format(startTime.getTime());
        } else if (startTime.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) &&
                startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // EE gives the abbreviated weekday, e.g. "Mon, 09:05 PM".
            return thisWeekFormat.format(startTime.getTime());
        }
        return otherFormat.format(startTime.getTime());
    }

    /**
     * Tap response. Launches the native FB app on a post, or the post's link otherwise.
     *
     * @param item
     * @param v
     */
    @Override
    public void onClick(FacebookPost item, View v) {
        final String URL_SCHEME_STRING = "fb://post/";

        // Check if the Facebook app is installed.
        try {
            // This intent will throw ActivityNotFoundException if not found.
            String appUrl = URL_SCHEME_STRING + item.getPostId() + "?owner=" + item.getOwner();
            // NEW_TASK lets the start work from a non-activity context. Any exception here, not
            // only ActivityNotFoundException, leads to the web-link fallback.
            context.startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl))).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            String url = item.getLink();

            // Without a link the tap does nothing.
            if (url != null && !url.isEmpty()) {
                context.startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
