/*
 * Shows the current station's Twitter timeline in a tab of PlayActivity, and lets a logged-in user
 * follow the station or post a tweet that mentions it. Login state comes from a boolean shared
 * preference, and onStationRefresh switches between the login button and the interaction buttons,
 * then fetches tweets and follow status. TwitterConnector returns results through callbacks, and
 * each callback that touches views is posted through a main-looper handler first. onViewCreated
 * must run before onStationRefresh, onResume or any button handler, because it creates the
 * connector and the feed adapter that they use.
 */
package com.melverex.client.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.adapter.TwitterFeedArrayAdapter;
import com.melverex.client.event.Events;
import com.melverex.client.listener.StationRefreshListener;
import com.melverex.client.listener.UserIDRefreshListener;
import com.melverex.client.social.TwitterConnector;
import com.melverex.client.value.Tweet;
import com.melverex.domain.Station;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.util.LogUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TwitterFeedTabFragment extends Fragment implements StationRefreshListener, UserIDRefreshListener {

  /**
   * The application singleton supplies the current station and the shared preferences read by
   * isLoggedIn.
   */
  UtmApp application = UtmApp.getInstance();
  public static final String TAG = LogUtils.makeLogTag(TwitterFeedTabFragment.class);
  Button postLike;
  Button twLoginBtn;
  LinearLayout twInteractionsLayout;
  TwitterConnector twitterConnector;
  PullToRefreshListView feedsList;
  private TwitterFeedArrayAdapter feedAdapter;
  Context context;
  /**
   * Bound to the main looper so that connector callbacks can post view updates onto the UI thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = application.getApplicationContext();

    View root = null;
    // Without a container the fragment gets no view, and the framework then skips onViewCreated.
    if (container == null) {
      return null;
    }

    root = inflater.inflate(R.layout.twitter_feed_tab_fragment, container, false);

    twLoginBtn = (Button) root.findViewById(R.id.twitter_login_Button);
    postLike = (Button) root.findViewById(R.id.twitter_post_like);
    feedsList = (PullToRefreshListView) root.findViewById(R.id.twitter_feedListView);
    twInteractionsLayout = (LinearLayout) root.findViewById(R.id.twitter_feed_buttons_container);

    // Each lookup is null-checked so that a layout lacking any of these views still inflates
    // without failing.
    View view = root.findViewById(R.id.twitter_post_feed);
    if (view != null) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          tweetButtonPressed();
        }
      });
    }

    if (twLoginBtn != null) {
      twLoginBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          pressedTwitterLogin();
        }
      });
    }

    if (postLike != null) {
      postLike.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          likeButtonClicked();
        }
      });
    }

    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Created only when missing, so the connector survives the view being destroyed and rebuilt.
    if (twitterConnector == null)
      twitterConnector = new TwitterConnector(getActivity());

    ((PlayActivity) getActivity()).tagScreenForLocalytics(TAG);

    feedAdapter = new TwitterFeedArrayAdapter(getActivity());
    feedsList.setAdapter(feedAdapter);

    // Runs last because onStationRefresh uses the views found in onCreateView and the adapter
    // created just above.
    onStationRefresh(application.getCurrentStation());
  }

  @Override
  public void onStationRefresh(Station station) {

    if (isLoggedIn()) {
      twLoginBtn.setVisibility(View.GONE);
      twInteractionsLayout.setVisibility(View.VISIBLE);

      // The pull-to-refresh listener is installed only in the logged-in branch, so a logged-out
      // list never fetches tweets.
      feedsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
          fetchFeeds();
        }
      });

      refreshLikeStatus();
      fetchFeeds();

    } else {
      twLoginBtn.setVisibility(View.VISIBLE);
      twInteractionsLayout.setVisibility(View.GONE);

      if (feedAdapter != null) {
        feedAdapter.clear();
        feedAdapter.notifyDataSetChanged();
      }
    }
  }

  public void fetchFeeds() {

    // With no current station nothing is fetched and the adapter keeps its old contents.
    if (application.getCurrentStation() != null) {
      twitterConnector.fetchTweets(application.getCurrentStation().getTwitter(),
          new TwitterConnector.OnFetchingTweetsComplete() {

        @Override
        public void onComplete(List<Tweet> tweets) {
          updateFeeds(tweets);
        }
      });
    }

  }

  /**
   * Called from the connector's callback, so all adapter and list work is posted to the UI thread.
   */
  public void updateFeeds(final List<Tweet> tweets) {

    // post updates to the UI thread
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        // Sorts the list passed in, in place, newest first, before it replaces the adapter's
        // contents.
        Collections.sort(tweets, new feedDateSortComparator());
        feedAdapter.clear();

        for (Tweet tweet : tweets) {
          feedAdapter.add(tweet);
        }

        // Stops the pull-to-refresh indicator once the new tweets are in the adapter.
        feedsList.onRefreshComplete();
      }
    });

  }

  public void pressedTwitterLogin() {
    LogUtils.LOGD(TAG, "pressedTwitterLogin()");

    // Log the twitter login interaction
    twitterConnector.setUpTwitterConnection(1);
    Events.addEvent(getActivity(), EventTypeEnum.LOGIN_INTERACTION, null, null, application.getCurrentStation(),
        ServiceEnum.TWITTER, null, "STATION");
    twitterConnector.openTwitterTab();

    // The button is hidden before the login actually completes, while isLoggedIn reads a separate
    // preference; if that preference is still false, the next onResume finds the button hidden and
    // calls onStationRefresh, which shows it again.
    twLoginBtn.setVisibility(View.GONE);
    application.setTwitterTabLoginStatus(true);
  }

  public void likeButtonClicked() {

    // Asks for the opposite of the current selection: a selected button, meaning followed, sends
    // false to unfollow, and the callback sets the selection to the result.
    twitterConnector.followTwitterUser(application.getCurrentStation().getTwitter(), !postLike.isSelected(), 1,
        new TwitterConnector.OnFollowStatusComplete() {

          @Override
          public void onComplete(boolean followStatus) {
            setLikeStatus(followStatus);
          }
        });

    // Log the 'like' interaction
    Events.addEvent(getActivity(), EventTypeEnum.STATION_INTERACTION, "FOLLOW", ContextEnum.STATION,
        null, null, application.getCurrentStation(), ServiceEnum.TWITTER);
  }

  public void tweetButtonPressed() {
    showTweetDialog();
  }

  private void showTweetDialog() {
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    final View view = getActivity().getLayoutInflater().inflate(R.layout.twitter_timeline_posting_layout, null);
    alert.setView(view);
    final AlertDialog dialog = alert.create();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
    // The dialog is shown undimmed, pinned to the bottom centre and lifted 60dp, for example 120px
    // at 320 dpi.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
    wmlp.x = 0; // x position
    wmlp.y = convertDptoPx(60); // y position

    dialog.show();

    final EditText twPostingEditText = (EditText) view.findViewById(R.id.twitter_posting_textbox);
    Button sendBtn = (Button) view.findViewById(R.id.twitter_post_feed_button);
    sendBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        String message = twPostingEditText.getText().toString();

        // Empty text shows a toast and leaves the dialog open; text made only of spaces passes
        // this check.
        if (!message.equals("")) {
          // Mentions the station's Twitter handle, e.g. "@station hello" for handle "station" and
          // text "hello".
          message = String.format("@%s %s", application.getCurrentStation().getTwitter(), message);
          twitterConnector.updateTwitterStatus(message, TwitterConnector.POST_TWEET, 2);
          // Log the posting interaction
          Events.addEvent(getActivity(), EventTypeEnum.STATION_INTERACTION, "TWEET", null, null, null,
              application.getCurrentStation(), ServiceEnum.TWITTER);
          dialog.dismiss();
        } else {
          showToast(R.string.empty_message);
        }
      }
    });

  }

  @Override
  public void onResume() {
    super.onResume();

    LogUtils.LOGD(TAG, "onResume()");
    LogUtils.LOGD(TAG, "Logged in: " + isLoggedIn());

    // Refresh the tab when its current view doesn't match the login state
    if (isLoggedIn()) {

      // Logged in: rebuild the tab if it still shows the login button or has no tweets, for
      // example after returning from the Twitter login.
      if (twLoginBtn.getVisibility() == View.VISIBLE || feedAdapter == null || feedAdapter.getCount() == 0)
        onStationRefresh(application.getCurrentStation());

    } else {

      // Logged out: a visible login button with an empty feed already matches the state, so
      // nothing is done; anything else is reset by onStationRefresh.
      if (twLoginBtn.getVisibility() == View.VISIBLE && (feedAdapter == null || feedAdapter.getCount() <= 0))
        return;

      onStationRefresh(application.getCurrentStation());
    }
  }

  public void refreshLikeStatus() {
    // With no current station the button's follow state is left as it is.
    if (application.getCurrentStation() == null)
      return;
    twitterConnector.isCurrentStationFollowed(application.getCurrentStation().getTwitter(),
        new TwitterConnector.OnFollowStatusComplete() {

          @Override
          public void onComplete(boolean followStatus) {
            setLikeStatus(followStatus);
          }
        });
  }

  public void setLikeStatus(final boolean followed) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {

        // The selected state stands for "followed" and is read back by likeButtonClicked to choose
        // follow or unfollow.
        postLike.setSelected(followed);
      }

    });
  }

  public boolean isLoggedIn() {
    return application.getSharedPreferences().getBoolean("isTwitterLogedIn", false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Ensures outState holds at least one entry before the superclass saves into it.
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }

  /**
   * Orders tweets newest first: for times 1000 and 2000, d2.compareTo(d1) is positive, so the 2000
   * tweet sorts ahead.
   */
  public class feedDateSortComparator implements Comparator<Tweet> {

    @Override
    public int compare(Tweet t1, Tweet t2) {

      Date d1 = new Date(t1.getTime());
      Date d2 = new Date(t2.getTime());

      return d2.compareTo(d1);
    }
  }

  @Override
  public void onUserIDRefreshed() {
    // A new user ID only rechecks the follow state; the feed itself is not refetched.
    refreshLikeStatus();
  }

  private void showToast(int message) {

    // inflating xml file for custom toast
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // The toast layout uses the toast container inside this fragment's view as its root for layout
    // parameters, so it needs getView() to be non-null.
    View v = inflater.inflate(R.layout.custom_toast, (ViewGroup) getView().findViewById(R.id.toast));
    TextView tv = (TextView) v.findViewById(R.id.toastText);
    ImageView image = (ImageView) v.findViewById(R.id.imageView1);
    tv.setText(message);
    image.setImageDrawable(getResources().getDrawable(R.drawable.ac_twitter_toast_logo));
    image.setVisibility(View.VISIBLE);

    // Creating and calling custom toast message
    Toast t = new Toast(getActivity().getApplicationContext());
    t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    t.setView(v);
    t.setDuration(Toast.LENGTH_SHORT);
    t.show();

  }

  private int convertDptoPx(int dp) {

    Resources resources = getActivity().getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Scales by density relative to 160 dpi and truncates, so 60dp at 240 dpi gives 90px.
    int px = (int) (dp * (metrics.densityDpi / 160f));
    return px;
  }
}
