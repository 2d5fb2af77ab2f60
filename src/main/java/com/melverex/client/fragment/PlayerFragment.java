/*
 * A player bar that binds to the player service and mirrors its state in a play/pause toggle, a
 * progress spinner, a station label, a track label and a favourite star, and lets the user
 * favourite the song or ad that is playing. Service callbacks and broadcasts never touch views
 * directly: they build UpdatePlayStatus, UpdateTrackInfo and UpdateTrackFavoriteStatus runnables,
 * which reach setSongOrAdTextViews and the favourite lookups on the UI thread. Favourite changes
 * go to the REST client on worker threads, and each change then sends the application's current
 * user through updateUser. The service is bound in onStart and unbound in onStop, and its listener
 * is added on connection. Receivers are registered in onResume and unregistered in onPause. The
 * track text, the current ad and the favourite lists are shared between the UI thread, binder
 * callbacks and worker threads.
 */
package com.melverex.client.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melverex.StreamingApi;
import com.melverex.StreamingApiFactory;
import com.melverex.client.AppConstants;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.AccountActivity;
import com.melverex.client.activity.AdDetailsActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.ProfileViewActivity;
import com.melverex.client.event.Events;
import com.melverex.client.listener.StationChangeListener;
import com.melverex.client.listener.UserIDChangeListener;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.receiver.UserIDChangeCallback;
import com.melverex.client.service.IPlayer;
import com.melverex.client.service.IPlayerListener;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.domain.Ad;
import com.melverex.domain.AdFav;
import com.melverex.domain.Song;
import com.melverex.domain.SongFav;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.UserFavourites;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.rest.RestClient;
import com.melverex.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * onClick serves both the track area, whose listener handleStationChange sets, and the play
 * button, whose listener onViewCreated sets. The two listener interfaces are driven by the
 * callbacks that onResume registers.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, UserIDChangeListener, StationChangeListener {

  private static final String TAG = LogUtils.makeLogTag(PlayerFragment.class);

  /**
   * Static, so every instance of this fragment shares it. It starts false, so the star stays
   * hidden until a cover-art broadcast reports true. UpdateTrackFavoriteStatus reads it each time
   * it runs.
   */
  private static boolean IS_COVERART_SHOWING = false;

  private RestClient melverexServerService;
  private ToggleButton playButton;
  private TextView stationNameView;
  private TextView trackView;

  private LinearLayout playerTrack;
  private ToggleButton favSongButton;
  private User user;
  /**
   * Assigned from the user's favourites in onStart and onUserIDChanged, or set to fresh empty
   * lists in onStart when there is no user or no favourites. Favourite edits change these lists
   * first and then push the whole current user.
   */
  private List<SongFav> favSongs;
  private List<AdFav> favAds;

  private UtmApp utmApp = UtmApp.getInstance();
  private ImageView playGlow;
  private ProgressBar playerProgress;

  /**
   * Holds the result of bindService; onStop calls unbindService only when the bind succeeded.
   */
  private boolean connected;

  /**
   * Stays null until onServiceConnected assigns the binder proxy. onServiceDisconnected leaves the
   * old value in place.
   */
  private IPlayer playerService;
  /**
   * Kinds of track used by UpdateTrackFavoriteStatus to choose between the song lookup and the ad
   * lookup.
   */
  private static final int SONG = 1;
  private static final int AD = 2;

  // === receivers and listeners ===

  private BroadcastReceiver adBroadcastReceiver = new AdBroadcastReceiver();
  /**
   * New callback instances are created in every onResume and unregistered in onPause.
   */
  private StationChangeCallback stationChangeCallback;
  private UserIDChangeCallback userChangeCallback;

  private ServiceConnection connection = new PlayerConnection();
  /**
   * Binder stub added to the service on connection and removed in onStop. Its methods run on a
   * binder thread, so they only post runnables.
   */
  private IPlayerListener callback = new PlayerCallback();
  /**
   * The last raw track text from the service. After an ad's close position passes, this value is
   * shown again.
   */
  private String trackInfo = null;
  /**
   * Stall detection for position updates. Because buffering starts true, the first update that
   * moves the position switches the button to the playing state.
   */
  private boolean buffering = true;
  private int lastStreamPosition = 0;
  /**
   * Set by getAd from the application cache, or by downloadAd on a worker thread. Ad favourites
   * and the ad title label read it.
   */
  private Ad currentAd;

  /**
   * Receives whether the cover art is showing and shows or hides the favourite button accordingly.
   */
  private BroadcastReceiver covertArtBroadCastReciver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // A missing extra counts as not showing, which hides the star.
      boolean isCoverArtShowing = intent.getBooleanExtra("isCoverArtShowing", false);
      IS_COVERART_SHOWING = isCoverArtShowing;
      LogUtils.LOGI(TAG, "IS_COVERART_SHOWING status" + IS_COVERART_SHOWING);

      favSongButton.setVisibility((isCoverArtShowing) ? View.VISIBLE : View.GONE);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LogUtils.LOGI(TAG, "onCreateView");
    // Inflated without a parent; the fragment framework attaches the returned view to the
    // container.
    View customView = inflater.inflate(R.layout.player_fragment, null);

    playButton = (ToggleButton) customView.findViewById(R.id.player_play_button);
    trackView = (TextView) customView.findViewById(R.id.player_track);
    favSongButton = (ToggleButton) customView.findViewById(R.id.song_fav_star);
    stationNameView = (TextView) customView.findViewById(R.id.player_station_name);
    playGlow = (ImageView) customView.findViewById(R.id.player_glow);
    playerTrack = (LinearLayout) customView.findViewById(R.id.player_track_layout);
    playerProgress = (ProgressBar) customView.findViewById(R.id.player_progress);
    // The star is a ToggleButton, which flips its checked state before its click listener runs.
    // favClicked therefore sees the new state: checked means add the favourite, unchecked means
    // remove it.
    if (favSongButton != null) {

      favSongButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          favClicked();
        }
      });
    }

    // Without a user who has a current station there is nothing to favourite, so the star starts
    // hidden.
    if (utmApp.getCurrentUser() == null || utmApp.getCurrentUser().getCurrentStation() == null) {

      favSongButton.setVisibility(View.GONE);
    }
    return customView;
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Only a selected station makes the play button respond; otherwise it cannot be clicked.
    if (utmApp.getCurrentStation() != null) {
      playButton.setOnClickListener(this);
    }
    else {
      playButton.setClickable(false);
    }

    // Uses the application context's LocalBroadcastManager, the same instance that onDestroy
    // unregisters from.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(covertArtBroadCastReciver,
        new IntentFilter("AD.SONG.COVER.ART.CHANGE.INDICATOR"));
  }

  @Override
  public void onStart() {
    super.onStart();
    // Refreshed on every start, because the application's user and REST client may have changed
    // while the fragment was stopped.
    melverexServerService = utmApp.getMelverexRestService();
    this.user = utmApp.getCurrentUser();
    if (user != null) {
      UserFavourites favs = this.user.getFavourites();
      if (favs != null) {
        this.favSongs = favs.getSongFavourites();
        this.favAds = favs.getAdFavourites();
      }
    }

    // This second block decides the final lists. Empty lists keep the favourite lookups from
    // iterating a null list when no user is logged in.
    if (user != null && user.getFavourites() != null) {
      UserFavourites favs = user.getFavourites();
      this.favSongs = favs.getSongFavourites();
      this.favAds = favs.getAdFavourites();
    }
    else {
      this.favSongs = new ArrayList<SongFav>();
      this.favAds = new ArrayList<AdFav>();
    }

    FragmentActivity activity = getActivity();
    Intent playerService = new Intent(activity, UTMPlayerService.class);
    // BIND_AUTO_CREATE creates the service if needed. The connection callback is delivered later
    // on the main thread, so playerService is not assigned during this call.
    connected = activity.bindService(playerService, connection, Context.BIND_AUTO_CREATE);
    // Hardware volume keys adjust the music stream while this activity is in front.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    if (utmApp.getCurrentStation() != null) {

    }
    // Passing false never starts playback here. If the service is not connected yet, the call only
    // sets the station label and the track-area listener.
    handleStationChange(utmApp.getCurrentStation(), false);
  }

  @Override
  public void onResume() {
    super.onResume();
    FragmentActivity activity = getActivity();
    // Brings the views up to date with the service after returning to the screen, because
    // callbacks may have been posted while paused.
    if (playerService != null) {
      try {
        trackInfo = playerService.getLastTrackInfo();

        new UpdatePlayStatus(playerService.getStatus()).start();
        // Playing an ad and playing are the states in which track info is refreshed on resume, the
        // same pair used when the service connects.
        if (playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD
            || playerService.getStatus() == UTMPlayerService.STATUS_PLAYING) {

          new UpdateTrackInfo(trackInfo).start();
          new UpdateTrackFavoriteStatus(trackInfo).start();
          LogUtils.LOGD(TAG, "Onresume updated the track info " + trackInfo);
        }
      }
      catch (RemoteException ignore) {}
    }
    // Each receiver registered here must be unregistered in onPause, or the activity would leak
    // it.
    stationChangeCallback = new StationChangeCallback(this);
    activity.registerReceiver(stationChangeCallback, StationChangeCallback.Filter);

    userChangeCallback = new UserIDChangeCallback(this);
    activity.registerReceiver(userChangeCallback, UserIDChangeCallback.Filter);

    IntentFilter ad_filter = new IntentFilter();
    ad_filter.addAction(AppConstants.EVENT_SHOW_AD_POSITION);
    ad_filter.addAction(AppConstants.EVENT_POSITION_UPDATE);
    ad_filter.addAction(AppConstants.EVENT_CLOSE_AD_POSITION);
    activity.registerReceiver(adBroadcastReceiver, ad_filter);

    // Starts the current station on resume when the auto-play flag and user settings allow it.
    PlayMedia();

  }

  @Override
  public void onPause() {
    super.onPause();
    FragmentActivity activity = getActivity();
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
    // The exception is printed and not rethrown.
    try {
      activity.unregisterReceiver(stationChangeCallback);
      activity.unregisterReceiver(userChangeCallback);
      activity.unregisterReceiver(adBroadcastReceiver);

    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      if (playerService != null) {
        // Detach from the service before unbinding, so the service stops calling into this stopped
        // fragment.
        playerService.removeListener(callback);
      }
    }
    catch (RemoteException e) {
      com.melverex.util.LogUtils.LOGE(TAG, "Exception removing the listener " + e);
    }
    FragmentActivity activity = getActivity();
    // unbindService throws for a connection that was never bound, hence the check.
    if (connected) {
      activity.unbindService(connection);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Must match the registration in onViewCreated, which uses the same application-context
    // instance.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(covertArtBroadCastReciver);
  }

  /**
   * Auto-play gate. The application flag is cleared by every explicit play call, so once playback
   * has started, later calls (each resume, each ad broadcast, each finished ad download) do
   * nothing. Example: flag true and the user setting resume-from-last-station false makes the flag
   * false, so nothing plays. Flag true with no user or no settings keeps it true, so with a
   * station and a connected service the station change runs.
   */
  public void PlayMedia() {
    // When there is no user or no user settings, resuming from the last station defaults to true.
    boolean resumeFromLastStation = (utmApp.getCurrentUser() != null && utmApp.getCurrentUser().getUserSettings() != null) ? utmApp
        .getCurrentUser().getUserSettings().isResumeFromLastStation() : true;
    resumeFromLastStation = (!utmApp.getplayMediaStatus()) ? false : resumeFromLastStation;

    utmApp.setplayMediaStatus(resumeFromLastStation);
    if (utmApp.getCurrentStation() != null && utmApp.getplayMediaStatus() && playerService != null) {

      // If it is coming from ProfileViewActivity, don't play the station
      FragmentActivity activity = this.getActivity();
      // Only the labels are refreshed here; formTop false keeps the service from starting.
      if (activity instanceof ProfileViewActivity) {
        handleStationChange(utmApp.getCurrentStation(), false);

      }
      else {
        handleStationChange(utmApp.getCurrentStation(), true);
      }

    }
  }

  /**
   * Track-area clicks either open the player screen or open browse and search, depending on
   * whether a station is shown. Play-button clicks toggle playback according to the streaming
   * engine.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == playerTrack.getId()) {

      FragmentActivity activity = getActivity();

      // The placeholder text must stay identical to the one handleStationChange writes when there
      // is no station; otherwise this branch misfires.
      if (!stationNameView.getText().toString().equals("Select station")) {
        if (!(activity instanceof PlayActivity)) {
          utmApp.setMenuOpenStatus(true);
          Station station = utmApp.getCurrentStation();
          if (playerService != null && station != null) {

            // Stops the ad on the ad details screen before the station starts, so the two do not
            // play at once.
            if (activity instanceof AdDetailsActivity) {
              ((AdDetailsActivity) activity).stopAd();
            }
            try {
              StreamingApi streamingApi = StreamingApiFactory.getInstance();
              // A missing streaming engine is treated as not playing, so the station is started.
              if (streamingApi == null || !streamingApi.isPlaying()) {
                playerService.play(station.getId().toString());
                utmApp.setplayMediaStatus(false);
              }
            }
            catch (Exception e) {
              com.melverex.util.LogUtils.LOGE(TAG, "Error fetching the current status");
            }
          }
          Intent i = new Intent(getActivity().getApplicationContext(), PlayActivity.class);
          // NEW_TASK with CLEAR_TOP brings an existing player screen to the front and finishes the
          // activities above it.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);

        }
      }
      // Single station clients do not show the browse and search screen
      else {

        if (!(ClientProperties.getInstance(getActivity()).isSingleStationClient())
            && !(activity instanceof DynamicBrowseAndSearchActivity)) {
          Intent intent = new Intent(getActivity(), DynamicBrowseAndSearchActivity.class);
          // Start in a fresh task
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(intent);
        }
      }
    }
    else if (v.getId() == playButton.getId() || v.getId() == playGlow.getId()) {
      Station station = utmApp.getCurrentStation();
      String trackInfo = "";

      if (station != null) {

        try {
          Context con = getActivity().getApplicationContext();
          ClientProperties.getInstance(con).baseUrl();
          ClientProperties.getInstance(con).productCode();

          StreamingApi streamingApi = StreamingApiFactory.getInstance();
          // The decision follows the streaming engine's playing state, not the service status, so
          // the button always does the opposite of what is audible.
          if (!streamingApi.isPlaying()) {

            // The START event is recorded before the play request.
            Events.addEvent(this.getActivity(), EventTypeEnum.STATION_PLAYBACK_INTERACTION, null, null,
                utmApp.getCurrentStation(), null, ContextEnum.START, null);
            playerService.play(station.getId().toString());
            utmApp.setplayMediaStatus(false);
            if (playerService.getLastTrackInfo() != null) {
              trackInfo = playerService.getLastTrackInfo();
            }
            FragmentActivity activity = getActivity();
            // On the player screen the text is split into station and track labels; elsewhere the
            // station label shows the current station's name.
            if (activity instanceof PlayActivity) {
              setSongOrAdTextViews(trackInfo, true);
            }
            else {
              setSongOrAdTextViews(trackInfo, false);
            }

            new UpdateTrackFavoriteStatus(trackInfo).start();
            // Runs directly, because onClick is already on the UI thread.
            new UpdatePlayStatus(playerService.getStatus()).start(true);
          }
          else {
            // Pausing hides the star and clears the track label, so nothing can be favourited
            // while paused.
            playerService.pause();

            favSongButton.setVisibility(View.GONE);

            updateTrackView("");
            Events.addEvent(this.getActivity(), EventTypeEnum.STATION_PLAYBACK_INTERACTION, null, null,
                utmApp.getCurrentStation(), null, ContextEnum.STOP, null);

          }

        }
        catch (RemoteException e) {

        }

      }
      else {
        LogUtils.LOGD(TAG, "station is null");
      }
    }
  }

  /**
   * Works from the labels as shown, not from the service. The streaming engine's state decides
   * between ad and song: replacement or pre-roll playback counts as an ad. The star's checked
   * state, already flipped by the click, decides between adding and removing.
   */
  public void favClicked() {

    LogUtils.LOGD(TAG, "favClicked()");
    String trackInfo = trackView.getText().toString();
    String stationName = stationNameView.getText().toString();

    // With no station text, or with the offline text showing, there is no track to favourite. The
    // star is unchecked again so it matches the unchanged favourites.
    if (stationName == null || stationName.equals("") || stationName.equals(getString(R.string.airtime_offline))) {
      Toast.makeText(getActivity(), "No song info available", Toast.LENGTH_SHORT).show();

      favSongButton.setChecked(false);
      return;
    }

    LogUtils.LOGI(TAG, "ADVV stationName " + stationName);
    if (StreamingApiFactory.getInstance().getState() == StreamingApi.State.STATE_PLAYING_REPLACEMENT
        || StreamingApiFactory.getInstance().getState() == StreamingApi.State.STATE_PLAYING_PRE_ROLL) {

      LogUtils.LOGI(TAG, "ADVV Iniside Ad");
      if (user == null) {
        return;
      }
      /*
       * The ad type is fixed to in-stream here
       */
      int addEventType = AD;
      ContextEnum context;
      // With addEventType set to AD, the events below are tagged IN_STREAM.
      if (addEventType == PlayerFragment.AD) {
        context = ContextEnum.IN_STREAM;
      }
      else {
        context = ContextEnum.PRE_ROLL;
      }

      // Unchecked means remove. The index comes from the user's ad favourites list and is applied
      // to favAds, which is assigned from the same getter.
      if (favSongButton.isChecked() == false) {
        int index = iscurrentAdFavorite();
        if (index >= 0) {

          favAds.remove(index);
          updateUser();
          Events.addEvent(this.getActivity(), EventTypeEnum.AD_INTERACTION, "FAV_REMOVED", context, null, currentAd, null,
              null);
        }
      }
      else {
        // See if it's in my favorites (perhaps just via another station)
        if (iscurrentAdFavorite() == -1) {
          // Add ad to my favorites
          if (currentAd != null) {

            // Needs a current station; its name is saved with the favourite.
            String stationPlayed = utmApp.getCurrentStation().getName();
            // A pre-roll shows the app name in place of the station name
            if (stationName.equals(getString(R.string.app_name))) {
              stationPlayed = getString(R.string.app_name);
            }
            AdFav add = new AdFav(currentAd, stationPlayed, new Date().getTime());
            // Runs asynchronously; favAds only grows once the server returns the stored favourite.
            addAdFavorite(add);
            Events.addEvent(this.getActivity(), EventTypeEnum.AD_INTERACTION, "FAV_ADDED", context, null, currentAd, null, null);
          }
        }
      }
    }
    else {
      LogUtils.LOGI(TAG, "ADVV Iniside SONG");
      String name = "";
      // Limit 2 splits at the first " - " only. Example: "Band - Tune - Live" gives "Tune - Live".
      // Text without the separator, such as an already split track label "Tune", is used whole.
      String[] split = trackInfo.split(" - ", 2);
      if (split.length > 1) {
        name = split[1];
      }
      else {
        name = split[0];
      }
      if (favSongButton.isChecked() == false) {
        int index = isCurrentSongFavourite(name);
        if (index >= 0) {
          // The event is recorded before removal, because it reads the song from the list entry
          // that is about to go.
          Events.addEvent(this.getActivity(), EventTypeEnum.SONG_INTERACTION, "FAV_REMOVED", ContextEnum.SONG,
              favSongs.get(index).getSong(), null, null, null);
          favSongs.remove(index);
          updateUser();
        }
      }
      else {
        // See if it's in my favorites (perhaps just via another station)
        if (isCurrentSongFavourite(name) == -1) {
          // Runs on a worker thread; the star stays checked while the server call is in progress.
          addOrFetchSong(name);
        }

      }
    }
  }

  /**
   * Adds an ad to the favorites
   * 
   * @param adFav
   *          the AdFav to add
   */
  public void addAdFavorite(final AdFav adFav) {
    // Network calls run off the UI thread; favAds is changed on this worker thread.
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          // An IOException here skips the list update, the user push and the count refresh, and is
          // only logged.
          AdFav ret = melverexServerService.addAdFav(adFav);

          // Add to the list
          favAds.add(ret);
          updateUser();
          // Refreshes the favourite counts only when the host is the account screen.
          updateAccountViewRSCCounts();
        }
        catch (IOException e) {
          com.melverex.util.LogUtils.LOGE(TAG, "Failed to mark ad as favorite: " + e);
          e.printStackTrace();
        }
      }
    });
    t.start();
  }

  /**
   * Update the RSC counts in the account view, if it is showing
   */
  void updateAccountViewRSCCounts() {
    // The worker may finish after the fragment has left its activity, in which case nothing is
    // updated.
    if (getActivity() == null) return;
    if (!(getActivity() instanceof AccountActivity)) return;
    getActivity().runOnUiThread(new Runnable() {
      public void run() {
        ((AccountActivity) getActivity()).setFavoriteCounts();
      }
    });
  }

  /**
   * Adds a song to the favorites. If it exists on the server then it will be fetched, otherwise
   * it is created on the server.
   * 
   * @param trackName
   *          the name of the song
   */
  public void addOrFetchSong(final String trackName) {
    // Wraps addOrFetchSong_ so its network calls run on a worker thread; an IOException is only
    // logged.
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          addOrFetchSong_(trackName);
        }
        catch (IOException e) {
          com.melverex.util.LogUtils.LOGE(TAG, "Failed to fetch song: " + e);
          e.printStackTrace();
        }
      }
    });
    t.start();
  }

  /**
   * ! Called from a thread to avoid network handling on the GUI thread.
   */
  public void addOrFetchSong_(final String trackName) throws IOException {

    SongFav songFav = new SongFav();

    try {
      // Any exception from the lookup, not only a missing song, falls through to creating the song
      // with this title. An IOException from addSong propagates to the caller's catch, so no
      // favourite is stored.
      Song song = melverexServerService.getSong(trackName);
      songFav.setSong(song);
    }
    catch (Exception ex) {
      com.melverex.util.LogUtils.LOGE(TAG, "Exception returning song from server" + ex);

      Song song = new Song();
      song.setTitle(trackName);
      song.setCreated(new Date().getTime());
      song.setUpdated(new Date().getTime());

      // Save
      song = melverexServerService.addSong(song);
      songFav.setSong(song);
    }

    if (songFav != null) {

      // Timestamps here and above are milliseconds from Date.getTime().
      songFav.setLastPlayed(new Date().getTime());

      // Set the current playing station name
      songFav.setStationName(utmApp.getCurrentStation().getName());

      songFav = melverexServerService.addSongFav(songFav);

      // The list changes on the worker thread, then the user and the event are pushed.
      favSongs.add(songFav);
      updateUser();
      Events.addEvent(this.getActivity(), EventTypeEnum.SONG_INTERACTION, "FAV_ADDED", ContextEnum.SONG, songFav.getSong(),
          null, null, null);

    }

    // Runs even when no favourite was added.
    updateAccountViewRSCCounts();
  }

  /**
   * Determines whether the current track is a favorite of the user.
   * 
   * @param name
   *          the name of the current track
   * @return the index of the track, or -1 if it is not found
   */
  public int isCurrentSongFavourite(String name) {
    // Returns the index of the first favourite whose song name equals the name after both sides
    // are trimmed. Example: a stored "Tune " matches "  Tune". A null name yields -1 without
    // scanning.
    if (name == null) {
      return -1;
    }
    List<Song> toComp = new ArrayList<Song>();
    for (SongFav n : favSongs) {
      toComp.add(n.getSong());
    }

    int count = 0;
    for (Song l : toComp) {
      if (ltrim(rtrim(l.getName())).equals(ltrim(rtrim(name)))) return count;
      count++;
    }
    return -1;
  }

  /**
   * Convenience form for callers that are not showing a pre-roll.
   */
  public void setSongOrAdTextViews(String text, boolean detailstAcitivity) {
    setSongOrAdTextViews(text, detailstAcitivity, false);
  }

  /**
   * A null text falls back to the service's last track info. On the player screen the text is
   * split at its first '-': the part before goes to the station label, and the part after, without
   * one leading space, goes to the track label. Example: "Band - Tune" has its hyphen at 5, so the
   * station shows "Band " and, since index 6 is a space, the track shows substring(7), "Tune".
   * Elsewhere the station label always shows the current station's name and only the track part is
   * shown.
   */
  public void setSongOrAdTextViews(String text, boolean detailstAcitivity, boolean isPreRoll) {
    if (text == null) {
      try {
        text = playerService.getLastTrackInfo();
      }
      catch (RemoteException e) {

      }
    }

    if (detailstAcitivity) {
      // The advertisement string marks an ad. A pre-roll shows the app name as the station; other
      // ads show the advertisement text. The track shows the ad's English title, or nothing.
      if (text != null && text.equals(getString(R.string.advertisement))) {
        if (isPreRoll) {
          updateStationView(getString(R.string.app_name));
        }
        else {
          updateStationView(getString(R.string.advertisement));
        }

        if ((currentAd != null) && (currentAd.getTitle() != null)) {
          updateTrackView(currentAd.getTitle().getValue("en"));
        }
        else {
          updateTrackView("");
        }
      }
      else {
        if (text != null && !text.equals("") && text.contains("-")) {
          if (utmApp.getCurrentStation() != null) {
            updateStationView(text.substring(0, text.indexOf("-")));
          }
          try {
            // When the hyphen is the last character, charAt throws. The catch then shows the
            // station name and the unsplit text.
            if (Character.toString(text.charAt((text.indexOf("-") + 1))).equals(" ")) {
              updateTrackView(text.substring(text.indexOf("-") + 2));
            }
            else {
              updateTrackView(text.substring(text.indexOf("-") + 1));
            }
          }
          catch (Exception e) {
            if (utmApp.getCurrentStation() != null) {
              updateStationView(utmApp.getCurrentStation().getName());
            }
            updateTrackView(text);
          }
        }
        else {
          if (utmApp.getCurrentStation() != null) {
            updateStationView(utmApp.getCurrentStation().getName());
          }
          updateTrackView(text);
        }
      }

    }
    else {

      if (utmApp.getCurrentStation() != null) {
        updateStationView(utmApp.getCurrentStation().getName());
      }
      if (text != null && text.equals(getString(R.string.advertisement))) {
        LogUtils.LOGD(TAG, "Playing Advertisement : " + currentAd);
        // Outside the player screen the ad title comes from the application's cached ad, not from
        // currentAd, and falls back to the advertisement text.
        if ((utmApp.getCurrentAd() != null) && (utmApp.getCurrentAd().getTitle() != null)) {
          LogUtils.LOGD(TAG, "track info : " + utmApp.getCurrentAd().getTitle().getValue("en"));
          updateTrackView(utmApp.getCurrentAd().getTitle().getValue("en"));
        }
        else {
          LogUtils.LOGD(TAG, "track info = Advertisement");
          updateTrackView(getString(R.string.advertisement));
        }

      }
      else if (text != null && !text.equals("") && text.contains("-")) {
        try {
          if (Character.toString(text.charAt((text.indexOf("-") + 1))).equals(" ")) {
            updateTrackView(text.substring(text.indexOf("-") + 2));
          }
          else {
            updateTrackView(text.substring(text.indexOf("-") + 1));
          }
        }
        catch (Exception e) {
          updateTrackView(text);
        }
      }
      else {
        // This second fallback to the service only applies when the text is still null after the
        // lookup at the top.
        if (text != null) {
          updateTrackView(text);
        }
        else {
          try {
            String trackInfo = playerService.getLastTrackInfo();
            if (trackInfo != null && !trackInfo.equals("") && trackInfo.contains("-")) {
              try {
                if (Character.toString(trackInfo.charAt((trackInfo.indexOf("-") + 1))).equals(" ")) {
                  updateTrackView(trackInfo.substring(trackInfo.indexOf("-") + 2));
                }
                else {
                  updateTrackView(trackInfo.substring(trackInfo.indexOf("-") + 1));
                }
              }
              catch (Exception e) {
                updateTrackView(trackInfo);
              }
            }
            else {
              updateTrackView(trackInfo);
            }

          }
          catch (RemoteException e) {
            e.printStackTrace();
            updateTrackView("");
          }
        }
      }
    }
  }

  public void setTrackInfo(String title) {

  }

  /**
   * Sends the application's current user to the server on a worker thread after each favourite
   * change. Failures are only printed, so local and server favourites can differ.
   */
  public void updateUser() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          melverexServerService.updateUser(utmApp.getCurrentUser());
        }
        catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    });
    t.start();
  }

  /**
   * Null leaves the label unchanged. The text is parsed as HTML, so entities such as &amp; render
   * as characters. Selecting the view lets a marquee-ellipsized TextView scroll.
   */
  private void updateTrackView(String msg) {
    if (msg != null) {
      trackView.setText(Html.fromHtml(msg));
      trackView.setSelected(true);

    }

  }

  private void updateStationView(String status) {
    stationNameView.setText(Html.fromHtml(status));
    stationNameView.setSelected(true);
  }

  /**
   * A station change broadcast is handled as a request from the top, so a stopped or paused
   * service starts playing.
   */
  public void onStationChanged(String oldId) {
    handleStationChange(utmApp.getCurrentStation(), true);
  }

  /**
   * Always updates the station label and enables the track-area click, even before the service
   * connects. With a service and a station it switches the service's station, starts playback only
   * for requests from the top, and resets the track and favourite views. Example: old status
   * PLAYING and changeStation returning true give sameChannel false, so the track text is cleared
   * and the spinner appears. Old status PAUSED on the same channel clears the text without a
   * spinner.
   */
  public void handleStationChange(Station station, boolean formTop) {
    LogUtils.LOGD(TAG, " handleStationChange() " + station);

    // Set on every call, because onCreateView does not give the track area a listener.
    playerTrack.setOnClickListener(this);

    if (station != null) {
      updateStationView(station.getName());
    }
    else {
      updateStationView("Select station");
    }

    try {
      LogUtils.LOGD(TAG, "playerService :  " + playerService);
      if (playerService == null || station == null) {

        LogUtils.LOGD(TAG, "playerService: NULL");
        return;

      }

      // A single-station client that may not play on first start skips the switch once and clears
      // the first-start flag, so the next call switches normally.
      boolean isSingleStationClient = ClientProperties.getInstance(getActivity()).isSingleStationClient();
      if (isSingleStationClient && utmApp.getSingleStationClientFirstStart()
          && !ClientProperties.getInstance(getActivity()).isPlayableAtFirstStart()) {

        // Do not change the station on first start
        utmApp.setSingleStationClientFirstStart(false);

      }
      else {
        int oldStatus = playerService.getStatus();
        // sameChannel is the negation of changeStation's result.
        boolean sameChannel = !playerService.changeStation(station.getId().toString());
        // Only a request from the top of the screen starts playback, and only when the service was
        // stopped or paused; other states keep running after the station switch.
        if (formTop) {
          // stopped or paused
          if (oldStatus == UTMPlayerService.STATUS_STOPPED || oldStatus == UTMPlayerService.STATUS_PAUSED) {
            playerService.play(station.getId().toString());
            utmApp.setplayMediaStatus(false);
          }
        }

        LogUtils.LOGD(TAG, "Handle stationchange Trackinfo is : " + playerService.getLastTrackInfo() + "; boolean - "
            + sameChannel);

        new UpdateTrackInfo((!sameChannel || oldStatus == UTMPlayerService.STATUS_PAUSED) ? "" : playerService.getLastTrackInfo()).start();
        new UpdateTrackFavoriteStatus((!sameChannel || oldStatus == UTMPlayerService.STATUS_PAUSED) ? "" : playerService.getLastTrackInfo())
            .start();

        // Switching to a different channel while not paused shows the progress spinner (changing stations)
        // until the service reports a new state.
        if (oldStatus != UTMPlayerService.STATUS_PAUSED && !sameChannel) {
          new UpdatePlayStatus(UTMPlayerService.STATUS_CHANGING_STATIONS).start(true);
        }
      }
    }
    catch (RemoteException ignore) {
      ignore.printStackTrace();
    }
  }

  /**
   * Called after an ad download finishes. It refreshes the ad labels and star only while the
   * service is still playing an ad, and not as a pre-roll.
   */
  private void reUpdateAdinfo() {
    try {
      if (playerService != null && playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD) {
        new UpdateTrackInfo(getString(R.string.advertisement), false).start();
        new UpdateTrackFavoriteStatus(getString(R.string.advertisement)).start();
      }
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  // --- inner classes ---
  class UpdatePlayStatus implements Runnable {

    /**
     * Checked shows the pause face and unchecked shows the play face.
     */
    public static final boolean PAUSE_BUTTON = true;
    public static final boolean PLAY_BUTTON = false;

    private int status;

    public UpdatePlayStatus(int newStatus) {
      status = newStatus;
    }

    public void run() {
      // Connecting, buffering and changing stations show the progress spinner; the playing states
      // follow the streaming engine's playing state; stopped and paused always show the play state.
      switch (status) {
      case UTMPlayerService.STATUS_CONNECTING:

      case UTMPlayerService.STATUS_BUFFERING:

      case UTMPlayerService.STATUS_CHANGING_STATIONS:

        playButton.setVisibility(View.GONE);
        playerProgress.setVisibility(View.VISIBLE);
        break;
      case UTMPlayerService.STATUS_PLAYING:

      case UTMPlayerService.STATUS_PLAYING_AD:
      case UTMPlayerService.STATUS_PLAYING_PREROLL:
        // A service that reports a playing state while the engine is not playing gets the play
        // face.
        if (StreamingApiFactory.getInstance().isPlaying()) {
          playButton.setChecked(PAUSE_BUTTON);
        }
        else {
          playButton.setChecked(PLAY_BUTTON);
        }
        playButton.setVisibility(View.VISIBLE);
        playerProgress.setVisibility(View.GONE);
        break;
      case UTMPlayerService.STATUS_PAUSED:
        playButton.setChecked(PLAY_BUTTON);
        playButton.setVisibility(View.VISIBLE);
        playerProgress.setVisibility(View.GONE);
        break;
      case UTMPlayerService.STATUS_STOPPED:
        playButton.setChecked(PLAY_BUTTON);
        playButton.setVisibility(View.VISIBLE);
        playerProgress.setVisibility(View.GONE);
        break;

      }
    }

    /**
     * True runs directly on the calling thread; false posts to the UI thread and is skipped when the
     * fragment has no activity.
     */
    public void start(boolean onCallingThread) {
      if (onCallingThread) {
        this.run();
      }
      else {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(this);
        }
      }
    }

    public void start() {
      start(false);
    }
  }

  /**
   * Shows track text on the UI thread. A null text is dropped in start, so a null from the service
   * leaves the labels as they are, while "" clears the track label. The player-screen check
   * happens when the runnable runs, not when it is built.
   */
  class UpdateTrackInfo implements Runnable {

    private String trackInfo;
    /**
     * Only the player-screen path uses this flag, which makes the station label show the app name.
     */
    private boolean preroll = false;

    public UpdateTrackInfo(String trackInfo) {
      this.trackInfo = trackInfo;
      LogUtils.LOGI(TAG, "setting track info :-> " + trackInfo);
    }

    public UpdateTrackInfo(String trackInfo, boolean preroll) {
      this.trackInfo = trackInfo;
      this.preroll = preroll;
    }

    public void run() {
      FragmentActivity activity = getActivity();
      if (activity instanceof PlayActivity) {
        setSongOrAdTextViews(trackInfo, true, preroll);
      }
      else {
        setSongOrAdTextViews(trackInfo, false);
      }
    }

    public void start() {
      if (trackInfo != null) {
        FragmentActivity activity = getActivity();
        activity.runOnUiThread(this);
      }
    }
  }

  /**
   * Sets the star's visibility and checked state for a track text. The one-argument constructor
   * treats the advertisement string as an ad and anything else as a song. It copies the ad id from
   * currentAd at construction time, so while an ad is still downloading the id is null and the
   * star is unchecked until reUpdateAdinfo posts a fresh instance.
   */
  class UpdateTrackFavoriteStatus implements Runnable {

    private String trackInfo;
    private String songName;
    private String adId;
    private int status;

    public UpdateTrackFavoriteStatus(String trackInfo) {
      this.trackInfo = trackInfo;
      if (trackInfo != null && trackInfo.equals(getString(R.string.advertisement))) {
        this.status = AD;
        if (currentAd != null) {
          adId = currentAd.getId().toString();
        }

      }
      else {
        this.status = SONG;
      }
    }

    public UpdateTrackFavoriteStatus(String trackInfo, int status) {
      this.trackInfo = trackInfo;

      this.status = status;
    }

    public UpdateTrackFavoriteStatus(String trackInfo, String adId, int status) {
      this.trackInfo = trackInfo;
      this.adId = adId;

      this.status = status;
    }

    public void run() {
      FragmentActivity activity = getActivity();

      // Outside the player screen this also rewrites the labels, using the single-layout form.
      if (!(activity instanceof PlayActivity)) {
        setSongOrAdTextViews(trackInfo, false);
      }

      // The star is shown only for real track text while cover art is showing. Empty or offline
      // text always hides it.
      if (trackInfo != null && !trackInfo.equals("") && !trackInfo.equals(getString(R.string.airtime_offline))) {

        if (IS_COVERART_SHOWING) {

          favSongButton.setVisibility(View.VISIBLE);
        }
        else {
          favSongButton.setVisibility(View.GONE);
        }

        LogUtils.LOGI(TAG, "IS_COVERART_SHOWING RESUME status" + IS_COVERART_SHOWING);
        if (status == SONG) {

          String name;
          String[] split;
          // " - " is preferred, with a bare "-" as fallback. Example: "Band-Tune" gives "Tune";
          // "Tune" alone stays "Tune".
          if (trackInfo.contains(" - ")) {
            split = trackInfo.split(" - ", 2);
          }
          else {
            split = trackInfo.split("-", 2);
          }
          if (split.length > 1) {
            name = split[1];
          }
          else {
            name = split[0];
          }

          name = ltrim(rtrim(name));
          if (isCurrentSongFavourite(name) == -1) {

            favSongButton.setChecked(false);
          }
          else {
            favSongButton.setChecked(true);
          }

        }
        else if (status == AD) {

          LogUtils.LOGD(TAG, "Ad id is " + adId);

          if (adId != null && ((adId == null) || (iscurrentAdFavourite(adId) != -1))) {
            favSongButton.setChecked(true);
          }
          else {
            favSongButton.setChecked(false);
          }
        }
      }
      else {

        favSongButton.setVisibility(View.GONE);
      }
    }

    public void start() {
      FragmentActivity activity = getActivity();
      activity.runOnUiThread(this);
    }
  }

  /**
   * Runs on the main thread once bindService succeeds. Adding the listener here, then refreshing
   * and calling PlayMedia, is where auto-play normally starts, because PlayMedia needs a connected
   * service.
   */
  class PlayerConnection implements ServiceConnection {

    public void onServiceConnected(ComponentName className, IBinder service) {
      playerService = IPlayer.Stub.asInterface(service);
      try {
        playerService.addListener(callback);
        new UpdatePlayStatus(playerService.getStatus()).start();
        trackInfo = playerService.getLastTrackInfo();
        // Track info is only shown while playing or playing an ad; other states leave the views as they are.
        if (playerService.getStatus() == UTMPlayerService.STATUS_PLAYING || playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD) {
          new UpdateTrackInfo(trackInfo).start();
          new UpdateTrackFavoriteStatus(trackInfo).start();

        }
        PlayMedia();

      }
      catch (RemoteException e) {
        LogUtils.LOGD(TAG, "exception: ", e);
      }
    }

    public void onServiceDisconnected(ComponentName className) {}

  }

  /**
   * Each method runs on a binder thread; every update goes through start(), which posts to the UI
   * thread.
   */
  class PlayerCallback extends IPlayerListener.Stub {

    public void onTrackChange(String title) throws RemoteException {
      trackInfo = title;

      new UpdateTrackInfo(trackInfo).start();

      new UpdateTrackFavoriteStatus(title).start();

    }

    /**
     * The empty texts clear the track label and hide the star.
     */
    public void onStop() throws RemoteException {

      new UpdatePlayStatus(UTMPlayerService.STATUS_STOPPED).start();
      new UpdateTrackInfo("").start();
      new UpdateTrackFavoriteStatus("", SONG).start();
    }

    /**
     * Only the play face and the track label change; the star keeps its visibility.
     */
    public void onPause() throws RemoteException {
      LogUtils.LOGD(TAG, String.format("onPause()"));
      new UpdatePlayStatus(UTMPlayerService.STATUS_PAUSED).start();

      new UpdateTrackInfo("").start();
    }

    public void onPlay() throws RemoteException {
      LogUtils.LOGD(TAG, String.format("onPlay()"));
      new UpdatePlayStatus(UTMPlayerService.STATUS_PLAYING).start();
      new UpdateTrackInfo(playerService.getLastTrackInfo()).start();

      new UpdateTrackFavoriteStatus(playerService.getLastTrackInfo()).start();

    }

    /**
     * PLAY PRE ROLL
     * 
     * @throws RemoteException
     */
    @Override
    public void onPlayPreRoll() throws RemoteException {
      new UpdatePlayStatus(UTMPlayerService.STATUS_PLAYING_PREROLL).start();
      // The true flag makes the player screen show the app name as the station during a pre-roll.
      new UpdateTrackInfo(getString(R.string.advertisement), true).start();

      new UpdateTrackFavoriteStatus(getString(R.string.advertisement)).start();
    }

    /**
     * CLOSE PRE ROLL
     * 
     * @throws RemoteException
     */
    @Override
    public void onClosePreRoll() throws RemoteException {

    }

    @Override
    public void onAdPlaybackComplete() throws RemoteException {

    }

    @Override
    public void onTrackAhead(long slotId, long millisecs) throws RemoteException {

    }

    @Override
    public void onAdAhead(long slotId, long millisecs) throws RemoteException {
      try {
        if (playerService != null && playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD) {
          // Only while the service reports an ad. A value of -1 refreshes the ad labels in
          // pre-roll form together with the star; any other value refreshes only the ad label.
          if (millisecs == -1) {

            new UpdateTrackInfo(getString(R.string.advertisement), true).start();
            new UpdateTrackFavoriteStatus(getString(R.string.advertisement)).start();
          }
          else {
            new UpdateTrackInfo(getString(R.string.advertisement)).start();
          }

        }
      }
      catch (RemoteException e) {
        e.printStackTrace();
      }

    }

    @Override
    public void onAirtimeOffline() throws RemoteException {
      new UpdateTrackInfo(getString(R.string.airtime_offline)).start();

      new UpdateTrackFavoriteStatus(getString(R.string.airtime_offline), SONG).start();
    }

    @Override
    public void onBuffering() throws RemoteException {

      // Same as start(): posted to the UI thread, and skipped when there is no activity.
      new UpdatePlayStatus(UTMPlayerService.STATUS_BUFFERING).start(false);

    }

    @Override
    public void onPrepareToPlay() throws RemoteException {

    }
  }

  /**
   * Registered in onResume without a handler, so onReceive runs on the main thread, which lets it
   * call start(true). A show event arms adPlaybackPosition and a close event arms adClosePosition;
   * position updates fire each armed one once and reset it to 0, which means unarmed.
   */
  public class AdBroadcastReceiver extends BroadcastReceiver {

    // Milliseconds for playback position
    private long adPlaybackPosition = 0;
    private long adClosePosition = 0;

    private int adType;

    public AdBroadcastReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      // Runs on every broadcast, including each position update; once the auto-play flag is false
      // it does nothing.
      PlayMedia();

      if (AppConstants.EVENT_SHOW_AD_POSITION.equals(intent.getAction())) {
        // A missing extra yields -1. Since that is not 0 it arms the trigger, which then fires on
        // the next update, because -501 is below any position from -500 up.
        adPlaybackPosition = intent.getLongExtra("ad_playback_position", -1);
        String adId = intent.getStringExtra("ad_id");

        // A missing type defaults to 2; only type 1 is shown as a pre-roll.
        adType = intent.getIntExtra("ad_event_type", 2);

        try {
          // The ad is only fetched, and the ad labels only shown, while the service reports ad
          // playback.
          if (playerService != null && playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD) {
            getAd(adId);

            new UpdateTrackInfo(getString(R.string.advertisement), adType == 1).start();
            new UpdateTrackFavoriteStatus(getString(R.string.advertisement)).start();
          }
        }
        catch (RemoteException e) {
          e.printStackTrace();
        }

      }
      if (AppConstants.EVENT_CLOSE_AD_POSITION.equals(intent.getAction())) {
        adClosePosition = intent.getLongExtra("ad_close_position", -1);
      }

      if (AppConstants.EVENT_POSITION_UPDATE.equals(intent.getAction())) {
        int streamPosition = intent.getIntExtra("position", -1);

        // Fires up to 500 ms early. Example: armed at 30000, an update at 29600 passes because
        // 29500 < 29600.
        if (adPlaybackPosition != 0 && (adPlaybackPosition - 500) < streamPosition) {
          new UpdateTrackInfo(getString(R.string.advertisement), adType == 1).start();
          new UpdateTrackFavoriteStatus(getString(R.string.advertisement)).start();

          adPlaybackPosition = 0;
        }
        // Fires strictly after the close position, restores the stored track text and forces the
        // song lookup for the star.
        if (adClosePosition != 0 && adClosePosition < streamPosition) {

          new UpdateTrackInfo(trackInfo).start();
          new UpdateTrackFavoriteStatus(trackInfo, SONG).start();

          adClosePosition = 0;
        }

        // An unchanged stream position means the stream is stalled
        if (lastStreamPosition == streamPosition) {

          // Example: two updates in a row at 12000 show the spinner; the next at 12500 finds
          // buffering true, restores the play state and clears the flag.
          buffering = true;
          LogUtils.LOGD(TAG, "Network slow. Station bufferring..");

          new UpdatePlayStatus(UTMPlayerService.STATUS_BUFFERING).start(true);
        }
        else if (buffering) {
          buffering = false;
          new UpdatePlayStatus(UTMPlayerService.STATUS_PLAYING).start(true);
        }
        // Stored on the fragment, so it persists across broadcasts and new receiver instances.
        lastStreamPosition = streamPosition;
      }
    }

  }

  /**
   * A null or empty id is ignored. Otherwise the ad is taken from the application cache when its
   * id string matches, or downloaded on a worker thread. This method returns before the download
   * finishes.
   */
  public void getAd(String id) {
    if (id == null || id.equals("")) {
      return;
    }
    // Only update if the ad has changed
    if (currentAd != null && currentAd.getId().equals(id)) {
      return;
    }

    // Check the cache
    if (utmApp.getCurrentAd() != null && utmApp.getCurrentAd().getId() != null
        && utmApp.getCurrentAd().getId().toString().equals(id)) {
      currentAd = utmApp.getCurrentAd();
    }
    else {
      downloadAd(id);
    }
  }

  /**
   * Without a current ad there is nothing to match, so the result is -1.
   */
  public int iscurrentAdFavorite() {
    if (currentAd == null) return -1;
    return iscurrentAdFavourite(currentAd.getId().toString());
  }

  /**
   * Linear search of the user's ad favourites, comparing id strings; returns the first match's
   * index. A missing user, favourites object or list yields -1.
   */
  public int iscurrentAdFavourite(String adId) {

    if (adId == null) {

      return -1;
    }

    if (user != null && user.getFavourites() != null && user.getFavourites().getAdFavourites() != null) {

      int count = 0;
      for (AdFav n : user.getFavourites().getAdFavourites()) {
        if (adId.equals(n.getAd().getId().toString())) {
          return count;

        }
        count++;
      }
      return -1;
    }
    else {
      return -1;
    }
  }

  /**
   * Any download failure is only printed, and currentAd keeps its previous value. When an ad is
   * present, reUpdateAdinfo runs on this worker thread, which is fine because it only posts
   * runnables, and PlayMedia is posted to the UI thread.
   */
  public void downloadAd(final String adId) {
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {

          currentAd = melverexServerService.getAd(adId);
          utmApp.setCurrentAd(currentAd); // update the cache
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        if (currentAd != null) {

          // reUpdateAdinfo calls getString, which needs the fragment to be attached.
          if (PlayerFragment.this.isAdded()) {
            reUpdateAdinfo();
          }

          FragmentActivity activity = getActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              public void run() {
                PlayMedia();
              }
            });
          }
        }

      }
    });
    t.start();
  }

  @Override
  public void onUserIDChanged() {

    // When the new user has no favourites object, the previous lists are kept.
    user = utmApp.getCurrentUser();

    if (this.user != null) {
      UserFavourites favs = this.user.getFavourites();
      if (favs != null) {
        this.favSongs = favs.getSongFavourites();
        this.favAds = favs.getAdFavourites();
      }
    }

  }

  /**
   * Scans back over trailing whitespace but stops at index 0, so the first character is always
   * kept. Example: "Tune  " has its last non-space at 3, giving "Tune". An empty string skips the
   * loop and yields "".
   */
  private String rtrim(String source) {
    int i = source.length() - 1;
    while (i > 0 && Character.isWhitespace(source.charAt(i))) {
      i--;
    }
    return source.substring(0, i + 1);
  }

  /**
   * Skips leading whitespace. Example: "  Tune" gives "Tune"; an all-whitespace string gives "".
   */
  private String ltrim(String source) {
    int i = 0;
    while (i < source.length() && Character.isWhitespace(source.charAt(i))) {
      i++;
    }
    return source.substring(i);
  }

}
