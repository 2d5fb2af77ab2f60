/*
 * Shows Tweet items as list rows with a Picasso-loaded profile image, names cut to 15 characters,
 * a relative posting time and a message whose @ and # tags are coloured. Text colours come from
 * attributes of the app theme held by UtmApp, resolved through the hosting PlayActivity, so the
 * context must be that activity. Row taps go through ListOnClickManager to onClick, which does
 * nothing.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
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
import com.melverex.client.value.Tweet;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

public class TwitterFeedArrayAdapter extends ArrayAdapter<Tweet> implements ListOnClickManager.OnClickItemListener<Tweet> {
    public static final String TAG = TwitterFeedArrayAdapter.class.getName();

    /**
     * Twelve-hour default-locale patterns for formatTime; the weekday pattern gives a short name
     * such as "Mon, 09:15 PM".
     */
    public final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
    public final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EE, hh:mm a");
    public final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");
    public final SimpleDateFormat facebookFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");


    private Context context;
    private LayoutInflater inflater;
    private ListOnClickManager<Tweet> itemManager = new ListOnClickManager<Tweet>();
    /**
     * now is fixed at construction, so "Today" and "this week" are judged against that moment;
     * startTime is overwritten on each formatTime call.
     */
    private Calendar now;
    private Calendar startTime;

    public TwitterFeedArrayAdapter(Context context) {
        super(context, android.R.layout.list_content);

        this.context = context;
        this.now = Calendar.getInstance();
        this.startTime = Calendar.getInstance();
        this.inflater = LayoutInflater.from(context);

        // register a listener for items in the list
        itemManager.setOnClickListener(this);
    }

    @Override
    public void onClick(Tweet item, View v) {
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = inflater.inflate(R.layout.twitter_feed_post_list_item, parent, false);
        Tweet s = getItem(position);
        ImageView twitterProfileImageView = (ImageView) v.findViewById(R.id.twitter_profile_image);
        TextView twitterProfileName = (TextView) v.findViewById(R.id.twitter_profile_name);
        TextView twitterScreenName = (TextView) v.findViewById(R.id.twitter_screen_name);

        TextView twitterPostedOn = (TextView) v.findViewById(R.id.twitter_posted_on);
        TextView twitterPostedMessage = (TextView) v.findViewById(R.id.twitter_posted_message);

        try{
            if(s.getImageUrl() != null) {
                Picasso.with(this.context).load(s.getImageUrl()).fit().centerCrop().into(twitterProfileImageView);
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
        v.setOnClickListener(itemManager);


        // Resolves the theme's listItemColor attribute to a colour resource id and applies it to
        // all four text views.
        TypedArray theme = ((PlayActivity)context).getTheme().obtainStyledAttributes(((UtmApp)context.getApplicationContext()).getAppTheme(),
                new int[] { R.attr.listItemColor });
        int themeColor = theme.getResourceId(0, 0);
        twitterProfileName.setTextColor(context.getResources().getColor(themeColor));
        twitterPostedOn.setTextColor(context.getResources().getColor(themeColor));
        twitterPostedMessage.setTextColor(context.getResources().getColor(themeColor));
        twitterScreenName.setTextColor(context.getResources().getColor(themeColor));

        String pageName;
        // Names over 15 characters keep their first 15 and gain "..", so a 20-character name shows
        // as 17 characters.
        if(s.getProfileName().length() > 15) {
            pageName = s.getProfileName().substring(0, 15) + "..";
        }else{
            pageName = s.getProfileName();
        }

        String screenName;
        if(s.getScreenName().length() > 15) {
            screenName = s.getScreenName().substring(0, 15) + "..";
        }else{
            screenName = s.getScreenName();
        }
        twitterScreenName.setText(screenName);
        twitterProfileName.setText(pageName);
        twitterPostedOn.setText(formatTime(s.getTime()));
        String messageString = s.getMessage();
        // Messages without @ or # are shown as plain text; the others become HTML so their tags
        // can be coloured.
        if(messageString.contains("@") || messageString.contains("#")) {

            TypedArray theme2 = ((PlayActivity) context).getTheme().obtainStyledAttributes(((UtmApp) context.getApplicationContext()).getAppTheme(),
                    new int[]{R.attr.mainThemeColorBackground});
            themeColor = theme2.getResourceId(0, 0);
            // Each @ or # plus the letters, digits and underscores after it is wrapped in a font
            // tag with the theme's main colour, so "Hi @dj_1!" becomes "Hi <font
            // color=C>@dj_1</font>!" with C the resolved colour value; a bare # is wrapped too,
            // since the name part may be empty.
            Pattern p = Pattern.compile("(@|#)([a-zA-Z0-9_]*)");
            Matcher m = p.matcher(messageString);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, "<font color=" + context.getResources().getColor(themeColor) + ">" + m.group() + "</font>");
            }

            // appendTail adds the text after the last match before the HTML is parsed.
            twitterPostedMessage.setText(Html.fromHtml(m.appendTail(sb).toString()));
        }
        else {
            twitterPostedMessage.setText(messageString);
        }

        itemManager.add(v, s);
        return v;
    }

    private String formatTime(long time) {
        startTime.setTimeZone(TimeZone.getDefault());
        startTime.setTimeInMillis(time);

        String formatedTimeString = "";

        // With now on a Wednesday, a time on the Monday of the same week and year prints "Mon,
        // 09:15 AM", while one on the same day prints "Today, 09:15 AM".
        if(DateUtils.isSameDay(startTime, now))
            formatedTimeString = todayFormat.format(startTime.getTime());
        else if(startTime.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) && (startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)))
            formatedTimeString = thisWeekFormat.format(startTime.getTime());
        else
            formatedTimeString = otherFormat.format(startTime.getTime());

        return formatedTimeString;
    }
}
