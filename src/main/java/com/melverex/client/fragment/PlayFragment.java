/*
 * Runs the playback screen. It binds to the player service and listens for ad position broadcasts.
 * It switches the main image between the station logo or song cover art and the current ad's cover
 * art with its interaction buttons. onStart binds the service, and PlayerConnection registers
 * PlayerCallback and brings the view in line with the service's state at once.
 * AdBroadcastReceiver, registered in onResume and removed in onPause, calls displayAd or closeAd
 * as ad events arrive. displayAd fetches the ad on a worker thread into currentAd, which the click
 * handlers read to open web, SMS, dialer and map screens, post to Facebook or Twitter and record
 * events. The artist and track fields filled by onTrackChange feed the song share texts.
 */
package com.melverex.client.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melverex.android.util.CheatSheet;
import com.melverex.android.util.CoordinateManager;
import com.melverex.client.AppConstants;
import com.melverex.client.ClientProperties;
import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.activity.WebViewActivity;
import com.melverex.client.event.Events;
import com.melverex.client.listener.FBErrorHandlingListener;
import com.melverex.client.listener.SocialNetworkListener;
import com.melverex.client.listener.StationRefreshListener;
import com.melverex.client.listener.UserIDRefreshListener;
import com.melverex.client.service.IPlayer;
import com.melverex.client.service.IPlayerListener;
import com.melverex.client.service.UTMPlayerService;
import com.melverex.client.social.FacebookConnector;
import com.melverex.client.social.IFacebookConnector;
import com.melverex.client.social.TwitterConnector;
import com.melverex.domain.Ad;
import com.melverex.domain.AdInteraction;
import com.melverex.domain.Station;
import com.melverex.domain.User;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ImageSizeEnum;
import com.melverex.domain.type.ServiceEnum;
import com.melverex.rest.RestClient;
import com.melverex.util.LogUtils;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Fragment showing the station logo, the song cover art and the interactions of the current ad.
 */
public class PlayFragment extends Fragment implements StationRefreshListener, UserIDRefreshListener, FBErrorHandlingListener, View.OnClickListener,SocialNetworkListener {

    public static final String TAG = LogUtils.makeLogTag(PlayFragment.class);

	/**
	 * Set when an ad share or tweet dialog is confirmed and read later by onAdShared and
	 * onAdTweeted, when the connector reports the result. Being static, it holds one value for
	 * every instance of this class.
	 */
	public static ContextEnum adContextEnum;

    /**
     * Fetched from the app in onStart and used by displayAd's worker thread to load an ad by id.
     */
    RestClient melverexServerService;

    /**
     * Stays null until onServiceConnected converts the binder, so every reader checks it before
     * calling into the service.
     */
    public IPlayer playerService;
    private ServiceConnection playerConnection = new PlayerConnection();
    /**
     * Registered with the service in onServiceConnected and removed in onStop before the unbind.
     */
    private IPlayerListener playerCallback = new PlayerCallback();

    private BroadcastReceiver adBroadcastReceiver = new AdBroadcastReceiver();

    NotificationManager notificationManager;

    /**
     * Holds the result of bindService: onStart binds only while it is false and onStop unbinds
     * only while it is true, which keeps each bind paired with one unbind.
     */
    private boolean connected = false;

    /**
     * App singleton holding the current station, user, ad, song and cover art status, which this
     * fragment reads and writes.
     */
    UtmApp utmApp = UtmApp.getInstance();
    IFacebookConnector fbConnector;
    private User user;
    /**
     * Last song cover art URL loaded by showSongCoverArt; postToWallSong sends it as the Facebook
     * picture and it stays null until a song image has been shown.
     */
    private String coverArtUrl;

    /**
     * Written on displayAd's worker thread and read on the main thread by the click and share
     * handlers. It is null until the first ad loads, and closeAd leaves it set.
     */
    private Ad currentAd;
    private ClientProperties clientProperties;
    /**
     * Filled by onTrackChange and rewritten in place by songTweet, which strips them to letters
     * and digits.
     */
    private String artist;
    private String track;
    /**
     * Captured in onStationRefresh and used as the Picasso context by loadDefaultCoverArt and
     * showSongCoverArt, which can run from posted runnables.
     */
    private Activity activity;

    /**
     * Bound to the main looper so that service callbacks and worker threads can post their view
     * changes to the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    LinearLayout coverArtViewLayout;
    ImageView stationLogoView;
    ImageView coverArtView;
    ImageButton interactionWebButton;
    ImageButton interactionMapButton;
    ImageButton interactionSmsButton;
    ImageButton interactionPhoneButton;
    ImageButton interactionShareButton;
    ImageButton interactionTweetButton;
    ImageButton interactionLikeButton;
    
    /**
     * Ad event type taken from the show-ad broadcast or the service. The value 2 maps to IN_STREAM
     * and any other value to PRE_ROLL wherever an ad event is recorded; the broadcast default is
     * 2.
     */
    private int adType;
    TwitterConnector twitterConnector;

    ViewGroup interactionContainer;
    ViewGroup interactionSongContainer;
    ImageButton interactionSongShare;
    ImageButton interactionSongTweet;


    /**
     * Builds the view, creates the Facebook and Twitter connectors with this fragment as their
     * social network listener, and wires each button. The share and tweet callbacks only reach
     * onAdShared, onSongTweeted and the others through those listener registrations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"PlayFragment:onCreateView");
        
        // The connector is given this fragment's arguments before the listener is attached.
        fbConnector=FacebookConnector.getInstance(getActivity());
        fbConnector.initialize(getArguments());
		fbConnector.onSetSocialNetworkListener(this);
		twitterConnector=new TwitterConnector(getActivity());
      twitterConnector.onSetSocialNetworkListner(this);
        clientProperties = ClientProperties.getInstance( getActivity());
        
        View root = inflater.inflate(R.layout.play_fragment, null);

        coverArtViewLayout=(LinearLayout)root.findViewById(R.id.ad_cover_art_layout);
        interactionWebButton=(ImageButton)root.findViewById(R.id.interaction_web);
        coverArtView=(ImageView)root.findViewById(R.id.cover_art);
        stationLogoView=(ImageView)root.findViewById(R.id.station_logo);
		interactionMapButton=(ImageButton)root.findViewById(R.id.interaction_map);
        interactionContainer=(ViewGroup)root.findViewById(R.id.interaction_container);
        interactionPhoneButton=(ImageButton)root.findViewById(R.id.interaction_phone);
        interactionTweetButton=(ImageButton)root.findViewById(R.id.interaction_tweet);
        interactionLikeButton=(ImageButton)root.findViewById(R.id.interaction_like);
        interactionShareButton=(ImageButton)root.findViewById(R.id.interaction_share);
        interactionSmsButton=(ImageButton)root.findViewById(R.id.interaction_sms);
        
        interactionSongContainer=(ViewGroup)root.findViewById(R.id.interaction_song_container);
        interactionSongShare=(ImageButton)root.findViewById(R.id.interaction_song_share);
        interactionSongTweet=(ImageButton)root.findViewById(R.id.interaction_song_tweet);
        // Both song buttons share the fragment's own onClick, which tells them apart by view
        // identity; the ad buttons below each get their own anonymous listener.
        interactionSongShare.setOnClickListener(this);
        	interactionSongTweet.setOnClickListener(this);
        
        // Each ad button is wired only when the layout contains it, so a null lookup leaves that
        // button without a handler.
        if(interactionWebButton!=null){
            interactionWebButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	onWebClicked();

                } 
            }); 
        }
    	
    	if(interactionPhoneButton!=null){
            interactionPhoneButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	onCallClicked();

                } 
            }); 
    	}
    	if(interactionShareButton!=null){
            interactionShareButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                    postToWall();
                } 
            }); 
    	}
    	if(interactionSmsButton!=null){
            interactionSmsButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	onSMSClicked();

                } 
            });
    	}
    	if(interactionMapButton!=null){
            interactionMapButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	onMapClicked();

                } 
            });
		}
    	// Tapping the ad's cover art opens its landing page through onCoverArtClicked.
    	if(coverArtView!=null){
            coverArtView.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	onCoverArtClicked();

                } 
            });
		}
    	if(interactionTweetButton!=null){
            interactionTweetButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	shareTweet();

                } 
            });
		}
    	
    	if(interactionLikeButton!=null){
            interactionLikeButton.setOnClickListener( new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                	likeAd();

                } 
            });
		}
        return root;

    }
    
    /**
     * The host must be a PlayActivity, because of the cast used for screen tagging. When a station
     * is already selected, its logo is shown at once through onStationRefresh and the button hints
     * are set up; otherwise neither happens here.
     */
    @Override
    public void onViewCreated(View view, Bundle sis) {
        Log.d(TAG,"PlayFragment:onViewCreated");
        super.onViewCreated(view, sis);
        ((PlayActivity)getActivity()).tagScreenForLocalytics(TAG);
		Station station=utmApp.getCurrentStation();
		if(station!=null){
			this.onStationRefresh(station);
			setupCheatSheetForAdInteractions();
		}
    }

	/**
	 * Runs CheatSheet.setup on each of the seven ad interaction buttons. It is called only from
	 * onViewCreated, when a current station exists.
	 */
	public void setupCheatSheetForAdInteractions(){
		CheatSheet.setup(interactionPhoneButton);
		CheatSheet.setup(interactionSmsButton);
		CheatSheet.setup(interactionWebButton);
		CheatSheet.setup(interactionMapButton);
		CheatSheet.setup(interactionShareButton);
		CheatSheet.setup(interactionTweetButton);
		CheatSheet.setup(interactionLikeButton);
	} 
   
    /**
     * Refreshes the REST client and the user from the app on every start, then binds
     * UTMPlayerService. BIND_AUTO_CREATE creates the service if it is not running, and the
     * listener is only added once onServiceConnected fires.
     */
    @Override
    public void onStart(){
    	super.onStart();
        Log.d(TAG,"PlayFragment:onStart()");
        melverexServerService=utmApp.getMelverexRestService();
        this.user= utmApp.getCurrentUser();
		notificationManager = (NotificationManager)
				getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if(!connected){
        	Context context=getActivity();
        	Intent playerService=new Intent(context, UTMPlayerService.class);
        	// bindService returns false when binding fails; connected then stays false, so onStop
        	// will not try to unbind.
        	connected = context.bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);  
        }
    }
    /**
     * Registers the ad receiver only while the fragment is resumed, so ad events that arrive while
     * paused are missed. PlayerConnection's state sync covers that gap on the next connection.
     * EVENT_POSITION_UPDATE is subscribed, but onReceive acts only on the show and close actions.
     */
    @Override
    public void onResume(){
    	super.onResume();
        Log.d(TAG, "Playfragment:onResume()");
        try{
        Context context=getActivity();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.EVENT_SHOW_AD_POSITION);
        filter.addAction(AppConstants.EVENT_POSITION_UPDATE);
        filter.addAction(AppConstants.EVENT_CLOSE_AD_POSITION);
        context.registerReceiver(adBroadcastReceiver, filter);
        }catch (Exception e) {
        	e.printStackTrace();
		}
    	
    }
    
    

    /**
     * Unregisters the receiver added in onResume. The IllegalArgumentException catch covers the
     * case where registration there failed and the receiver was never registered.
     */
    @Override
    public void onPause(){
        super.onPause();
        Log.d(TAG, "PlayFragment:onPause()");
        Context context=getActivity();
        try{
        context.unregisterReceiver(adBroadcastReceiver);
        Log.d(TAG, "PlayFragment : unregistered broadcast receiver");
        }catch (IllegalArgumentException e) {
        	e.printStackTrace();
		}
    	
    }
   
    /**
     * Removes the listener first, so the service stops calling back into this fragment, and then
     * unbinds if a bind succeeded. The playerService reference itself is kept.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"PlayFragment:onStop()");
        
        if(playerService!=null){
            try {
                playerService.removeListener(playerCallback);
                Log.d(TAG,"PlayFragment : removed playercallback Listener");
            } catch (RemoteException e) {
                Log.e(TAG,"error adding listener " + e);

            }
		}
        FragmentActivity context=(FragmentActivity)getActivity();
        if (playerConnection != null && connected) {
        	context.unbindService(playerConnection);
            connected = false;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "PlayFragment : onSaveInstanceState");
        // Stores a fixed entry in the saved state; nothing in this class reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
	}

    /**
     * Player callbacks that keep track of the current song and hide the pre-roll ad.
     */
    public class PlayerCallback extends IPlayerListener.Stub {

        @Override
        public void onPlay() throws RemoteException {
        }

        @Override
        public void onPrepareToPlay() throws RemoteException {
          
        }

        @Override
        public void onPause() throws RemoteException {
           
        	
        }

        @Override
        public void onStop() throws RemoteException {
          
        }

        /**
         * Splits the track text into artist and track, and is also called directly from
         * onServiceConnected with the last track info. Any text containing " - " is split on its
         * first spaced dash; otherwise it is split on the first plain dash. The limit of 2 keeps
         * any later dashes in the title.
         */
        @Override
        public void onTrackChange(String currentSong) throws RemoteException {
                	// track info is "artist - title" or "artist-title"
                	if(TextUtils.isEmpty(currentSong)){
                		artist="";
                		track="";
                		}else{
                		
                		artist=currentSong;
                		track=currentSong;	
                		String [] songInfo;
                		// Examples: "Queen - Bohemian Rhapsody" gives artist "Queen" and track
                		// "Bohemian Rhapsody". "AC-DC-Thunder" has no spaced dash, so it gives
                		// artist "AC" and track "DC-Thunder".
                		if(currentSong.contains(" - ")){
                		songInfo=currentSong.split(" - ",2);
                		}else{
                		songInfo=currentSong.split("-",2);
                		}
                	    if(songInfo.length>1){
                			track=songInfo[1];
                			artist=songInfo[0];
                		}else{
                			track=songInfo[0];
                			artist="";
                		}
                	}
        	
        }
           
        

        @Override
        public void onBuffering() throws RemoteException {
        
        	
        }

        @Override
        public void onAirtimeOffline() throws RemoteException {
           
        	
        }

        @Override
        public void onAdAhead(long secs, long totalDuration) throws RemoteException {
          
            
        }

        @Override
        public void onTrackAhead(long secs, long totalDuration) throws RemoteException {
          
        
        }

        @Override
        public void onPlayPreRoll() throws RemoteException {
           
        	
        	
        }

        /**
         * Restores the station logo and hides the ad layout and buttons like closeAd does. Unlike
         * closeAd, it does not call showSongCoverArt, so the logo view keeps the image it already
         * had.
         */
        @Override
        public void onClosePreRoll() throws RemoteException {
               // These views are touched on the main thread through mHandler, like closeAd.
               mHandler.post(new Runnable() {
                   @Override
                   public void run() {
               stationLogoView.setVisibility(View.VISIBLE);
            coverArtViewLayout.setVisibility(View.GONE);
            interactionContainer.setVisibility(View.GONE);
                   }
               });
            

        }

        @Override
        public void onAdPlaybackComplete() throws RemoteException {
          
        	
        }
    }

	/**
	 * Posts to the main thread a load of the current station's cover art into the logo view and
	 * hides the song share buttons. When that URL is null nothing changes. Any failure while
	 * reading the station chain, such as a missing station or cover art, is logged by the inner
	 * catch; the outer catch only covers the post call itself.
	 */
	private void loadDefaultCoverArt() {
	
		 try{
        mHandler.post(new Runnable() {
                 @Override
                 public void run() {
                	 // The whole chain is read inside the posted runnable, so a failure in it is
                	 // caught here on the main thread.
                	 try{
                	 String streamUrl=utmApp.getCurrentStation().getCoverArt().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl();

						if(streamUrl!=null){
						Picasso.with(activity)
						.load(streamUrl)
						.fit()
						.centerInside()
						.into(stationLogoView);
						 setVisiblityOfSongContainer(false);
						}
                	 } catch (Exception e) {
                		 Log.e(TAG, "CAA Exception PlayFragment : "+e);
                	 }
         }
                
          
        });
		 } catch (Exception e) {
			 Log.e(TAG, "CAA Exception PlayFragment : "+e);
	
			 }
	
	}

	/**
	 * Shows or removes the song share and tweet container; GONE also frees its layout space.
	 */
	private void setVisiblityOfSongContainer(boolean visibility){
		if(visibility){
			interactionSongContainer.setVisibility(View.VISIBLE);
		}else{
			interactionSongContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * The song buttons are matched by reference against the two fields, so a click from any other
	 * view does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == interactionSongShare) {
			
			postToWallSong("me");
			
		}
		
		
		if (v==interactionSongTweet) {
			songTweet();
		}
	}
	
	
	/**
	 * Opens an editable tweet about the current song. It first strips artist and track to letters
	 * and digits in place, so later shares also see the stripped values. For example, "Guns N'
	 * Roses" becomes "GunsNRoses". A current station is required, because its name and Twitter
	 * field are read without a null check.
	 */
	private void songTweet(){
		if(!TextUtils.isEmpty(artist)){
		 artist=artist.replaceAll("[^a-zA-Z0-9]+","").replaceAll("\\s+","");
		}else{
			artist="";
		}
		if(!TextUtils.isEmpty(track)){	
          track=track.replaceAll("[^a-zA-Z0-9]+","").replaceAll("\\s+","");
		}else{
			track="";
		}
		String twitter_string;
		
		 // The station's Twitter field is used as is only when it contains "@". Otherwise the tag
		 // is "#" plus the station name with spaces and other symbols removed; "Radio One" becomes
		 // "#RadioOne".
		 String twitter_station=utmApp.getCurrentStation().getTwitter();
		 if(twitter_station!=null){
			 if(!twitter_station.contains("@")){
				 twitter_station="#"+utmApp.getCurrentStation().getName().replaceAll("\\s+","").replaceAll("[^a-zA-Z0-9]+","");
			 }
		 }else{
			 twitter_station="#"+utmApp.getCurrentStation().getName().replaceAll("\\s+","").replaceAll("[^a-zA-Z0-9]+","");
		 }
		 
		 // There are three templates: artist and track, track only, and neither. When only the
		 // artist is known, the track is empty and the last template is used.
		 if(artist.length()>0&&track.length()>0){
				 
				// The link appends the download_package string resource, with its whitespace
				// removed, to a fixed short-link base.
				twitter_string="I am listening to #"+track+" by #"+artist+" on "+twitter_station+" via  mobile App  http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/";
		 
		 }
		 
		 else if(artist.length()<=0&&track.length()>0){

			 twitter_string="I am listening to #"+track+" on "+twitter_station+" via mobile App  http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/";
		 }
		 
		 else {
		 
			 twitter_string="I am listening "+twitter_station+" via mobile App  http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/";
		 }
		 
		 
		 Context context=this.getActivity();
		
		
		 // The prefilled text is editable and the cursor is placed at its end. The tweet sends
		 // whatever the field holds when the button is pressed.
		 final EditText shareEditText=new EditText(context);
		 shareEditText.setHint(R.string.enter_share_message);
		 shareEditText.setPadding(5, 5, 5, 5);
	     shareEditText.setText(twitter_string);
	     shareEditText.setSelection(shareEditText.getText().length()); 
	     AlertDialog alert=new AlertDialog.Builder(context)
	     .setTitle(R.string.sharing_to_twitter)
	     .setView(shareEditText)
	     .setPositiveButton(R.string.tweet,  new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int arg1) {
	            	   // Here the status update is issued before the login check. When the user is
	            	   // not logged in yet, a Twitter login event in SONG context is also
	            	   // recorded.
	            	   twitterConnector.updateTwitterStatus(shareEditText.getText().toString(), 3,0);
	            		
						if (!twitterConnector.isTwitterLoggedInAlready()) {
							Events.addEvent(getActivity(), EventTypeEnum.LOGIN_INTERACTION,(Ad) null, utmApp.getCurrentSong(),
			    	        		utmApp.getCurrentStation(), ServiceEnum.TWITTER,(ContextEnum) null, "SONG");
				    			
					    		}
					
					}
	       })
	       .setNegativeButton(R.string.cancel, null)
	       .create();
	     alert.show();
	
		

 
}
	/**
	 * Prepares a Facebook post about the current song and shows it for editing. The facebookPageId
	 * argument is not read; the post always goes to "me". Multi-station clients get one of three
	 * messages, depending on which of artist and track are known. Single-station clients always
	 * get the artist-and-track sentence, even when either is empty.
	 */
	private void postToWallSong(String facebookPageId) {


		Bundle params = new Bundle();
		
	    
	    if (!clientProperties.isSingleStationClient()){
	     if(artist.length()>0&&track.length()>0){
			 
	    	 params.putString("message", "I am listening to "+track+" by "+artist+" on "+utmApp.getCurrentStation().getName()+" via "+getResources().getString(R.string.app_name));
		 
		 }else if(artist.length()<=0&&track.length()>0){

		 
		 params.putString("message", "I am listening to "+track+" on "+utmApp.getCurrentStation().getName()+" via "+getResources().getString(R.string.app_name));
		 
		 }
		 
		 else {
		 
			 params.putString("message", "I am listening "+utmApp.getCurrentStation().getName()+" via "+getResources().getString(R.string.app_name));
		 }
	    
	    
	     	} else{
	    
	    params.putString("message", "I am listening to "+track+" by "+artist+" on "+utmApp.getCurrentStation().getName()+" via their mobile App");
	    
	 }

	    params.putString("link", "http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/");
	    // coverArtUrl is null until showSongCoverArt has loaded a song image. Bundle accepts the
	    // null value.
	    params.putString("picture",coverArtUrl);

	    Context context=this.getActivity();
	    
	    
	    final EditText shareEditText=new EditText(context);
	    shareEditText.setHint(R.string.enter_share_message);
	    shareEditText.setPadding(5, 5, 5, 5);
	    // The dialog text is built from the same three-way rule as the message above, so the user
	    // starts from the same sentence.
	    if (!clientProperties.isSingleStationClient()){
		     if(artist.length()>0&&track.length()>0){
				 
		    	 shareEditText.setText("I am listening to "+track+" by "+artist+" on "+utmApp.getCurrentStation().getName()+" via "+getResources().getString(R.string.app_name));
			 
			 }else if(artist.length()<=0&&track.length()>0){

			 
				 shareEditText.setText("I am listening to "+track+" on "+utmApp.getCurrentStation().getName()+" via "+getResources().getString(R.string.app_name));
			 
			 }
			 
			 else {
			 
				 shareEditText.setText("I am listening "+utmApp.getCurrentStation().getName()+" via "+getResources().getString(R.string.app_name));
			 }
		    
		    
		     	} else{
		    
		    	 shareEditText.setText("I am listening to "+track+" by "+artist+" on "+utmApp.getCurrentStation().getName()+" via their mobile App");
		    
		 }
	    shareEditText.setSelection(shareEditText.getText().length());
	    AlertDialog alert=new AlertDialog.Builder(context)
	    .setTitle(R.string.sharing_to_facebook)
	    .setView(shareEditText)
	    .setPositiveButton(R.string.post,  new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int arg1) {
	              // The edited text replaces the prefilled message, so the text the user last saw
	              // is what gets posted. The bundle is captured by the listener and changed only
	              // at click time.
	              params.putString("message",shareEditText.getText().toString());
	              fbConnector.postToWall(params, "me",4);
	              
	      }
	  })
	   .setNegativeButton(R.string.cancel, null)
	   .create();
	    alert.show();
	
	}
    /**
     * Receiver that shows or closes the ad on ad position events.
     *
     */
    public class AdBroadcastReceiver extends BroadcastReceiver {
        /**
         * Acts on two actions only. A show event records adType and displays the ad only while the
         * service reports STATUS_PLAYING_AD. A close event always closes the ad view, whatever the
         * player status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
                     
            
            if (AppConstants.EVENT_SHOW_AD_POSITION.equals(intent.getAction())) {
                String adId = intent.getStringExtra("ad_id");
                // adType is updated even when the status check below rejects the ad, so a later
                // interaction event uses this value.
                adType=intent.getIntExtra("ad_event_type", 2);
                
                Log.d(TAG, "PlayFragment:RECEIVED: " + intent.getAction() + ": " + adId);
                try {
    				// STATUS_PLAYING_AD is the only state in which an ad is shown. If the
    				// broadcast arrives in any other state, it is ignored.
    				if(playerService != null && playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD) {
                		Log.d(TAG, "Time to show ad");
                      
                			displayAd(adId);
    				}
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
            }
            // The action is tested again rather than with else; the two actions are different
            // strings, so at most one branch runs.
            if (AppConstants.EVENT_CLOSE_AD_POSITION.equals(intent.getAction())) {
           		Log.d(TAG, "Time to close ad");
                   closeAd();
            }
            
            
        }
    }
    class PlayerConnection implements ServiceConnection {

		public final static String HTTP = "http";

		/**
		 * Registers the callback, then brings the view in line with the service's current state. A
		 * playing ad is fetched and shown with the service's ad type; otherwise the ad view is
		 * closed and the song or station art restored. The last track info is then fed into
		 * onTrackChange, so artist and track are set before the next track change. A failure in
		 * this sync is printed and the binding is kept.
		 */
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
        Log.d(TAG, "PlayFragment:PlayerConnection.onServiceConnected()");
		playerService=IPlayer.Stub.asInterface(service);
		try {
			// A failed listener registration is only logged, and the state sync below still runs.
			playerService.addListener(playerCallback);
		} catch (RemoteException e) {Log.d(TAG, "PlayFragment:EXCEPTION: ", e);}
        try {
			if(playerService != null && playerService.getStatus() == UTMPlayerService.STATUS_PLAYING_AD) {
            	Log.d(TAG, "Ad playing");
            	adType=playerService.getAdType();
            	displayAd(playerService.getCurrentAdId());
            }else{
            	closeAd();
            }
            playerCallback.onTrackChange(playerService.getLastTrackInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		}

		/**
		 * Only logs the disconnect. playerService and connected keep their values until onStop
		 * runs.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
        Log.d(TAG, "PlayFragment:onServiceDisconnected");
		}

	}
    /**
     * A null or empty id is logged and ignored. Otherwise the ad is fetched over REST on a new
     * thread and published to currentAd and the app, and the view changes are posted to the main
     * thread. A fetch failure is logged and leaves the view as it was.
     */
    public void displayAd(String adId){
   	 LogUtils.LOGD(TAG, "displayAd("+adId+")");
       if (adId == null || adId.isEmpty()){
           LogUtils.LOGW(TAG, "Cannot display ad- id is null");
           return;
       }
       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
               currentAd =  melverexServerService.getAd(adId);
               
               utmApp.setCurrentAd(currentAd);
               mHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       try{
                   	Log.d(TAG, "showingAd Title: "+ currentAd.getTitle()+" : ad id "+ currentAd.getId()+" : Twitter tab : "+ currentAd.getTwitter());
                   	// Swaps the station logo for the ad layout and hides the song share buttons
                   	// while the ad is on screen.
                   	coverArtViewLayout.setVisibility(View.VISIBLE);
                   	stationLogoView.setVisibility(View.GONE);
                    setVisiblityOfSongContainer(false);
					
					
						utmApp.setCoverArtStatus(true);
                       if(currentAd.getCoverArtUrl()!=null){
                           Picasso.with(getActivity())
                           .load(currentAd.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl())
                           .fit()
                           .centerInside()
                           .into(coverArtView);
                       }
                       // Every optional button is hidden first and then shown again only for
                       // interactions this ad actually has, so buttons from a previous ad do not
                       // linger. Share and Tweet are not part of this reset and keep their
                       // visibility.
                       interactionLikeButton.setVisibility(View.GONE);
                       interactionWebButton.setVisibility(View.GONE);
                       interactionSmsButton.setVisibility(View.GONE);
                       interactionPhoneButton.setVisibility(View.GONE);
                       interactionMapButton.setVisibility(View.GONE);
                       interactionContainer.setVisibility(View.VISIBLE);
                       // Like appears only when the ad has a non-empty Facebook page id, which
                       // likeAd passes on.
                       if(currentAd.getFacebookPageId()!=null&&currentAd.getFacebookPageId().length()!=0){
                       interactionLikeButton.setVisibility(View.VISIBLE);
                       }
                       if(currentAd.getInteractions()!=null){
                       for (AdInteraction interaction : currentAd.getInteractions()) {
                           if(interaction.getType()==AdInteraction.Type.WEB){
                               String url=interaction.getUrl();
                               
                               if(url!=null&&url.length()>0){
                               	interactionWebButton.setVisibility(View.VISIBLE);
                               }
                           }else if(interaction.getType()==AdInteraction.Type.CALL){
                               // Call and SMS buttons need a non-empty default-locale number. A
                               // missing number object throws, and the catch below then stops the
                               // remaining button setup.
                               String number_string=interaction.getNumber().getDefaultLocaleValue();
                               
                               if(number_string!=null&&number_string.length()>0){
                               interactionPhoneButton.setVisibility(View.VISIBLE);
                               }
                           }else if(interaction.getType()==AdInteraction.Type.SMS){
                               String number_string=interaction.getNumber().getDefaultLocaleValue();
                               
                               if(number_string!=null&&number_string.length()>0){
                               interactionSmsButton.setVisibility(View.VISIBLE);
                               }
                                       }else if(interaction.getType()==AdInteraction.Type.MAP){
                               // The map button needs a non-empty message plus a latitude and
                               // longitude that CoordinateManager accepts as valid.
                               String defalult_value=interaction.getMessage().getDefaultLocaleValue();
                               
                               if(defalult_value!=null&&defalult_value.length()>0&&CoordinateManager.isValidLatitude(interaction.lat)&&CoordinateManager.isValidLongitude(interaction.lon)){
                               interactionMapButton.setVisibility(View.VISIBLE);
                               }
                       }
                       }
                       }}catch (Exception e) {
                    	   LogUtils.LOGE(TAG, "Failed to display ad: " + e);
					}
                   }
               });
               
               
               
               } catch (Exception e) {
                   LogUtils.LOGE(TAG, "Failed to display ad: " + e);
               }
           }
       }).start();


   }

   /**
    * Posts to the main thread, since it is reached from the broadcast receiver and from the
    * service connection. It restores the logo view, hides the ad layout and buttons, and then lets
    * showSongCoverArt choose between the song image and the station default.
    */
   public void closeAd(){
   
        mHandler.post(new Runnable() {
                @Override
                public void run() {
                stationLogoView.setVisibility(View.VISIBLE);
                coverArtViewLayout.setVisibility(View.GONE);
                interactionContainer.setVisibility(View.GONE);
                showSongCoverArt();
                }
        });
    }

	/**
	 * Does nothing while the service is unbound. A non-empty song cover URL is cached in
	 * coverArtUrl, loaded into the logo view and shown with the song share buttons. An empty or
	 * null URL marks the cover art status false and falls back to the station image. Service
	 * errors are logged and leave the view unchanged.
	 */
	private void showSongCoverArt() {
	
        if (playerService != null) {
            try {
        	
        	String url=playerService.getLastSongCoverArtUrl();
                
			if ( ! TextUtils.isEmpty( url ) ) 
			{
			       
			        utmApp.setCoverArtStatus(true);
                    coverArtUrl=url;
                    Picasso.with(activity).load(coverArtUrl).fit().centerInside().into(stationLogoView);
                    setVisiblityOfSongContainer(true);
                  
                    
                   
          }
			else
			{
				utmApp.setCoverArtStatus(false);
			
                loadDefaultCoverArt();
                
			}
            } catch (Exception e) {
                LogUtils.LOGE(TAG, " Couldn't load cover art url "+e);
          
            }
            }
        
        
        
        
    }
       

	public void onWebClicked(){
		
        if (currentAd != null && currentAd.getInteractions() != null){
        	for (AdInteraction interaction : currentAd.getInteractions()) {
		        if (interaction.getType() == AdInteraction.Type.WEB) {
		        	String url = interaction.getUrl();
		   			if ( !url.startsWith("https://") && !url.startsWith("http://")){
		   				url = "http://" + url;
		   			}
		   			
		   			 String currentUserId;   				
		   			try {
		   				currentUserId = UtmApp.getInstance().getCurrentUser().getId().toString();
		   
		   			} catch (Exception e) {
		   				currentUserId = "";
		   			}

		   			// The user id is appended only when one can be read. A URL with no query gets
		   			// "?user=" plus the id, and one with a query gets "&user=" plus the id; for id
		   			// 42 the suffixes are "?user=42" and "&user=42". If the URL cannot be parsed,
		   			// it is opened without the parameter.
		   			if ((currentUserId != null && !currentUserId.isEmpty())) {
						try {
							URI uri;
							uri = new URI(url);
							if (uri.getQuery() == null) {
								url = url + "?user=" + currentUserId;
							} else {
								url = url + "&user=" + currentUserId;
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						
		   			}
		   			Intent intent = new Intent(getActivity(), WebViewActivity.class);
		   			intent.putExtra("web_url", url);
		   			// The page title is the English value of the ad title.
		   			intent.putExtra("web_title", currentAd.getTitle().getValue("en"));
		   			startActivity(intent);
	
		   	        // Recording happens on a background thread through addEvent; adType 2 is
		   	        // recorded as IN_STREAM and anything else as PRE_ROLL.
		   	        ContextEnum ce = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
                    try{
                    Log.i(TAG, "PF Before adding play service event ");
		   	        addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, currentAd, ce, "WEB");
                    }catch (Exception e) {
                    	e.printStackTrace();
                    	Log.e(TAG, "error adding web event "+e);
                    	Log.i(TAG, "PF error adding web event "+e);
					}
		        	return;
				}
		        
			}
	        
        }
	}
	/**
	 * Opens the chosen ad URL in WebViewActivity with the same scheme and user id rules as
	 * onWebClicked. Here a URL that cannot be parsed goes to the outer catch, so nothing opens and
	 * no event is recorded. No event is recorded when no usable URL was found.
	 */
	public void onCoverArtClicked(){
		
        if (currentAd != null && currentAd.getInteractions() != null){
        	String url = null;
        	// a cover art interaction wins, otherwise the last web interaction is used
        	for (AdInteraction interaction : currentAd.getInteractions()) {    		    
		        // Because the loop stops at the first COVER_ART entry, a WEB entry found before it
		        // is overwritten by it.
		        if (interaction.getType() == AdInteraction.Type.COVER_ART) {
		        	url = interaction.getUrl();
		        	break;
		        }

		        	if (interaction.getType() == AdInteraction.Type.WEB) {
				       	url = interaction.getUrl();  
				   	}
		        }
        
	        
		        
			try {
		   		if (url != null && url.length() != 0 && !url.equals("")) {
		   			if ( !url.startsWith("https://") && !url.startsWith("http://")){
		   				url = "http://" + url;
		   			}
		   			
		   			 String currentUserId;   				
		   			try {
		   				currentUserId = UtmApp.getInstance().getCurrentUser().getId().toString();
		   
		   			} catch (Exception e) {
		   				currentUserId = "";
		   			}

		   			if ((currentUserId != null && !currentUserId.isEmpty())) {
							URI uri;
							uri = new URI(url);
							if (uri.getQuery() == null) {
								url = url + "?user=" + currentUserId;
							} else {
								url = url + "&user=" + currentUserId;
							}
						
		   			}
				
		   			Intent intent = new Intent(getActivity(), WebViewActivity.class);
		   			intent.putExtra("web_url", url);
		   			
		   			intent.putExtra("web_title", currentAd.getTitle().getValue("en"));
		   			startActivity(intent);
		   			
			      	   // Add Event for Cover Art Interaction In both In Stream and Pre Roll
					 ContextEnum ce = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
					 addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, currentAd, ce,"COVERART");
		   		}
		       
          } catch (Exception e) {
                   Log.e(TAG, "Error invoking coverartinteraction "+e);
          } 
          
	        
        }
	}
	
	
	/**
	 * Each call starts a new thread, so the click handlers return without waiting for the event to
	 * be sent. likeAd and the share callbacks call Events.addEvent directly instead.
	 */
	private void addEvent(final Context context,final EventTypeEnum eventType,
	        final Ad ad,final ContextEnum contextEnum,final String interactionType) {
	    (new Thread(new Runnable()
	    {
	        public void run()
	        {
	        		Events.addEvent(context, eventType, ad, contextEnum, interactionType);
	        		LogUtils.LOGD(TAG, "CLIENT EVENT SEND");
	        }
	    })).start();
	}


	/**
	 * Uses the first SMS interaction only. Its "default" number becomes an sms: URI and its
	 * English message becomes the sms_body extra. The event is recorded only when startActivity
	 * did not throw; on failure the trace is printed and the method still returns.
	 */
	public void onSMSClicked(){
		
        if (currentAd != null && currentAd.getInteractions() != null){
            for (AdInteraction interaction : currentAd.getInteractions()) {
                if (interaction.getType() == AdInteraction.Type.SMS) {
                	try {
                		Intent intent = new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse("sms:" + interaction.getNumber().getValue("default")));
                		intent.putExtra("sms_body", interaction.getSmsMessage().getValue("en"));
                		getActivity().startActivity(intent);
                		 ContextEnum ce = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
                		 addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, currentAd, ce,"SMS");
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                	return;
                
                }
            }
        }
	}

	/**
	 * Uses the first CALL interaction. ACTION_VIEW with a tel: URI shows the number in the dialer
	 * rather than calling it, and the event is recorded only after the activity starts.
	 */
	public void onCallClicked(){
		
        if (currentAd != null && currentAd.getInteractions() != null){
        	for (AdInteraction interaction : currentAd.getInteractions()) {
        		// open dialer on call clicked
                if (interaction.getType() == AdInteraction.Type.CALL) {
                	try {
                		Intent intent = new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse(String.format("tel:%s", interaction.getNumber().getValue("default"))));
                		getActivity().startActivity(intent);
                		 ContextEnum ce = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
          
                		 addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, currentAd, ce,"CALL");
                		
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                	return;
                }
			
            }
        }
	}
	/**
	 * Builds a geo URI from the first MAP interaction, with the same point as the query; lat 51.5
	 * and lon -0.12 give "geo:51.5,-0.12?q=51.5,-0.12". When no activity can handle it or anything
	 * else throws, a toast is shown and no event is recorded.
	 */
	public void onMapClicked(){
		
        if (currentAd != null && currentAd.getInteractions() != null){
        	for (AdInteraction interaction : currentAd.getInteractions()) {
                if(interaction.getType() == AdInteraction.Type.MAP){
					try{
						// Any comma in the text form of each coordinate is turned into a dot,
						// since the comma separates the two values in the URI.
						String lat=String.valueOf(interaction.lat).toString().replace(',', '.');
						String longi=String.valueOf(interaction.lon).toString().replace(',', '.');
						String url = "geo:"+lat+","+longi+"?q="+lat+","+longi;
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						
						intent.setData(Uri.parse(url));
						getActivity().startActivity(intent);
					    ContextEnum ce = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
					     addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, currentAd, ce,"MAP");
					}catch (Exception e) {
					
						e.printStackTrace();
						Toast.makeText(getActivity(), "Could not find a suitable application to perform the action", Toast.LENGTH_SHORT).show();					
					}
					
					return;
				
			
				}
			}
        }
	}

    /**
     * Reads currentAd without a null check. The like button is shown only for an ad with a page
     * id. The event is recorded on the calling thread right after the like request, without
     * waiting for its outcome.
     */
    public void likeAd() {
		
    	fbConnector.likePage(currentAd.getFacebookPageId(),0);
    	 ContextEnum ce = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
    	Events.addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, "LIKE", ce, currentAd, null, null, ServiceEnum.FACEBOOK);
    }
    /**
     * Shares the current ad to the user's own wall, linking to the download short link built from
     * the download_package string.
     */
    public void postToWall() {
    	
    	String url = "http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/";
    		
    		postToWall(url,"me");
    	}
    /**
     * Builds an editable tweet about the current ad. Its label is the hashtag, falling back to the
     * English title and then the ad name. The ad's Twitter field is kept when it contains "@" or
     * "#"; otherwise the label is turned into a hashtag, so "Summer Sale!" becomes "#SummerSale".
     * The station field follows the same rule, unlike songTweet, which keeps only "@" handles.
     */
    public void shareTweet() {
    	
    	Log.d(TAG, "PlayFragment showingAd Title: "+ currentAd.getTitle()+" : ad id "+ currentAd.getId()+" : Twitter tab : "+ currentAd.getTwitter()+" : Ad Name : "+ currentAd.getName());
    	if(currentAd!=null){
    		String adTitle = currentAd.getHashTag();
    		if(adTitle == null || adTitle.equals("")){
    			if(currentAd.getTitle()!=null){
    				adTitle = currentAd.getTitle().getValue("en");
    			}
    		}
    		if(adTitle == null || adTitle.equals("")){
    			if(currentAd.getName()!=null){
    				adTitle = currentAd.getName();
    			}
    		}
			 clientProperties.twitViaUser();
			 String twitter_string="";
    		
    		String adTwitterName=currentAd.getTwitter();
    		
    		 String twitter_station=utmApp.getCurrentStation().getTwitter();
    		
    		   
    		   if(adTwitterName!=null){
    		     if(!adTwitterName.contains("@")&&!adTwitterName.contains("#")){
    		    	 adTwitterName="#"+adTitle.replaceAll("\\s+", "").replaceAll("[^a-zA-Z0-9]+","");
    		     }
    		   }else{
    			   adTwitterName="#"+adTitle.replaceAll("\\s+","").replaceAll("[^a-zA-Z0-9]+","");
    		   }
    		   
    		   
    		   
    		   if(twitter_station!=null){
    		     if(!twitter_station.contains("@")&&!twitter_station.contains("#")){
    		    	 twitter_station="#"+utmApp.getCurrentStation().getName().replaceAll("[^a-zA-Z0-9]+","");
    		     }
    		   } else{
    			   twitter_station="#"+utmApp.getCurrentStation().getName().replaceAll("[^a-zA-Z0-9]+","");
    		   }
    		 
    		   
    		   // Multi-station clients name the app from the app_name string; single-station
    		   // clients use a fixed phrase.
    		   if (!clientProperties.isSingleStationClient()){
   			    twitter_string="I am listening to "+adTwitterName+" ad played on "+twitter_station+" via "+getResources().getString(R.string.app_name)+" http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/";
   			   }else{
   				   twitter_string="I am listening to "+adTwitterName+" ad played on "+twitter_station+" via  mobile App http://po.st/"+ getActivity().getResources().getString(R.string.download_package).replaceAll("\\s+","")+"/";
   			   }
    		
    		Context context=this.getActivity();
   		 final EditText shareEditText1=new EditText(context);
   		 shareEditText1.setHint(R.string.enter_share_message);
   		 shareEditText1.setPadding(5, 5, 5, 5);
   		 shareEditText1.setText(twitter_string);
   		 shareEditText1.setSelection(shareEditText1.getText().length()); 
   		 AlertDialog alert=new AlertDialog.Builder(context)
   		 .setTitle(R.string.sharing_to_twitter)
   		 .setView(shareEditText1)
   		 .setPositiveButton(R.string.tweet,  new DialogInterface.OnClickListener() {
   		           public void onClick(DialogInterface dialog, int arg1) {
   					// Here the login event is recorded before the status update, and adContextEnum
   					// is set afterwards for onAdTweeted to report.
   					if (!twitterConnector.isTwitterLoggedInAlready()) {
   						Events.addEvent(getActivity(), EventTypeEnum.LOGIN_INTERACTION, utmApp.getCurrentAd(), null,
		    	        		utmApp.getCurrentStation(), ServiceEnum.TWITTER, ContextEnum.TWEET, "AD");
   					}
   		        	twitterConnector.updateTwitterStatus(shareEditText1.getText().toString(), 3,1);	
   					adContextEnum = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
    		    	}
    		   })
    		   .setNegativeButton(R.string.cancel, null)
    		   .create();
    	
    		alert.show();
    	}
    }
    
    

    /**
     * Prepares a Facebook post for the current ad addressed to facebookPageId, using the English
     * title as message text, name and caption. The link is added only when given. On Post the
     * edited text replaces the message and adContextEnum is set for onAdShared.
     */
    public void postToWall(String url, final String facebookPageId) {
		
		
		Bundle params = new Bundle();
		
          Log.d(TAG, "PlayFragment:Status posting");
             
           params.putString("message", "I am listening to "+currentAd.getTitle().getValue("en")+" Ad on "+utmApp.getCurrentStation().getName()+"(radio) via " + getResources().getString(R.string.app_name));
           params.putString("name", currentAd.getTitle().getValue("en"));
           params.putString("caption", currentAd.getTitle().getValue("en"));
             
           if(url!=null)
            params.putString("link", url);
            // The picture is read from the ad's cover art only when the ad has cover art.
            if(currentAd.getCoverArtUrl()!=null)
            params.putString("picture",currentAd.getCoverArtUrl().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl());
    	
	            Context context=this.getActivity();
	            final EditText shareEditText=new EditText(context);
	            shareEditText.setHint(R.string.enter_share_message);
	            shareEditText.setPadding(5, 5, 5, 5);
	            shareEditText.setText("I am listening to "+currentAd.getTitle().getValue("en") + " Ad on "+utmApp.getCurrentStation().getName()+"(radio) via " +getResources().getString(R.string.app_name));
	            shareEditText.setSelection(shareEditText.getText().length());

	            AlertDialog alert=new AlertDialog.Builder(context)
	            .setTitle(R.string.sharing_to_facebook)
	            .setView(shareEditText)
	             .setPositiveButton(R.string.post,  new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int arg1) {
	                      params.putString("message",shareEditText.getText().toString());
	                      fbConnector.postToWall(params, facebookPageId,3);
	              	    adContextEnum = adType == 2 ? ContextEnum.IN_STREAM : ContextEnum.PRE_ROLL;
	                }
	             })
	             .setNegativeButton(R.string.cancel, null)
	             .create();
	            alert.show();         
			}
                       
    
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		
		super.onDetach();
	}
	
	/**
	 * Called from onViewCreated and by whatever delivers station refreshes. It stores the station
	 * in the app and captures the activity used later as the Picasso context. When the station's
	 * original cover art URL is non-null, it is loaded into the logo view, the song share buttons
	 * are hidden and the cover art status is set to false.
	 */
	@Override
	public void onStationRefresh(Station result) {
		activity=getActivity();
		utmApp.setCurrentStation(result);
		String streamUrl=result.getCoverArt().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl();
		if(streamUrl!=null){

        Picasso.with(getActivity()).load(streamUrl).fit().centerInside().into(stationLogoView);
         setVisiblityOfSongContainer(false);
         utmApp.setCoverArtStatus(false);

		}
		
	}

	/**
	 * Refreshes the cached user from the app singleton.
	 */
	@Override
	public void onUserIDRefreshed() {
		this.user=utmApp.getCurrentUser();
		
	}

	@Override
	public void onFBError() {
		
	}

	
	//SOCIAL MEDIA INTEGRATION
	
	@Override
	public void onAdShared() {
			Log.i(TAG, "Tweet Status onAdShared");
			// Runs when the connector reports a finished ad share. The context comes from the last
			// confirmed dialog and the ad is whatever currentAd holds at this moment.
			Events.addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, "SHARE", adContextEnum, currentAd, null, null, ServiceEnum.FACEBOOK);
	}

	@Override
	public void onAdSharedError(String error_message) {
		Log.i(TAG, "Tweet Status onAdSharedError : "+error_message);
		Events.addEvent(getActivity(), EventTypeEnum.ERROR_INTERACTION,error_message);
	}

	@Override
	public void onAdTweeted() {
		try {
			// Any failure while recording the tweet event is dropped without logging.
			Events.addEvent(getActivity(), EventTypeEnum.AD_INTERACTION, "TWEET", adContextEnum, currentAd, null, null, ServiceEnum.TWITTER);
		} catch (Exception e) {
		}
	}

	@Override
	public void onAdTweetedError(String error_message) {
		Log.i(TAG, "Tweet Status onAdTweetedError : "+error_message);
		Events.addEvent(getActivity(), EventTypeEnum.ERROR_INTERACTION, error_message);
	}

	@Override
	public void onSongShared() {
		Log.i(TAG, "Tweet Status onSongShared");
		try {
			// Song events carry the app's current song and SONG context but no ad.
			ContextEnum contextEnum = ContextEnum.SONG;
			Events.addEvent(getActivity(), EventTypeEnum.SONG_INTERACTION, "SHARE", contextEnum, null, utmApp.getCurrentSong(), null, ServiceEnum.FACEBOOK);
		} catch (Exception e) {
			Log.i(TAG, "Tweet Status onSongShared Exception "+e);
		}
	}

	@Override
	public void onSongSharedError(String error_message) {
		Log.i(TAG, "Tweet Status onSongSharedError : "+error_message);
		// Each error callback records an ERROR_INTERACTION with the connector's message and
		// nothing more.
		Events.addEvent(getActivity(), EventTypeEnum.ERROR_INTERACTION,error_message);
	}
	
	@Override
	public void onSongTweeted() {
		Log.i(TAG, "Tweet Status onSongTweeted");
		try {
			
			ContextEnum contextEnum = ContextEnum.SONG;
			// The song tweet event mirrors onSongShared, with TWEET and the Twitter service.
			Events.addEvent(getActivity(), EventTypeEnum.SONG_INTERACTION, "TWEET", contextEnum, null, utmApp.getCurrentSong(), null, ServiceEnum.TWITTER);
		} catch (Exception e) {
			Log.i(TAG, "Tweet Status onSongTweeted Exception : "+e);
		}
		
	}

	@Override
	public void onSongTweetedError(String error_message) {
		Log.i(TAG, "Tweet Status onSongTweetedError : "+error_message);
		// Records the failed song tweet with the connector's message.
		Events.addEvent(getActivity(), EventTypeEnum.ERROR_INTERACTION,error_message);
	}
    
}
