/*
 * Binds Station objects to list rows, each showing a name, country, Picasso-loaded icon and star
 * toggle. Two flags fixed at construction decide what a row tap or star toggle does: favDisplay
 * for picking favourites and editMode for changing them. getView builds each row, takes UtmApp
 * from the hosting activity and registers the row with a ListOnClickManager that calls back
 * onClick. The index map, filled by addItem and updated by FavoriteChangeListener, carries star
 * state between redraws.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.BaseActivity;
import com.melverex.client.activity.DynamicBrowseAndSearchActivity;
import com.melverex.client.activity.FavouriteStationsListActivity;
import com.melverex.client.activity.MenuBaseActivity;
import com.melverex.client.activity.PlayActivity;
import com.melverex.client.event.Events;
import com.melverex.client.receiver.StationChangeCallback;
import com.melverex.client.util.ListOnClickManager;
import com.melverex.domain.Station;
import com.melverex.domain.type.ContextEnum;
import com.melverex.domain.type.EventTypeEnum;
import com.melverex.domain.type.ImageSizeEnum;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class StationArrayAdapter extends ArrayAdapter<Station> implements ListOnClickManager.OnClickItemListener<Station> {
    public static final String TAG = StationArrayAdapter.class.getName();

    /**
     * Twelve-hour patterns in the default locale for formatTime: same day gives "Today, 09:15 PM",
     * same week the full weekday such as "Monday, 09:15 PM", else "Mar 04, 09:15 PM".
     */
    public final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
    public final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
    public final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");

    private Context context;
    private LayoutInflater inflater;
    private ListOnClickManager<Station> itemManager = new ListOnClickManager<Station>();
    /**
     * Captured once at construction, so formatTime judges "today" and "this week" against that
     * moment; startTime is a scratch calendar overwritten on each formatTime call.
     */
    private Calendar now;
    private Calendar startTime;
    private Boolean editMode = false;
    private Boolean favDisplay = false;
    private Boolean isFavorite = false;
    UtmApp utmApp;
    ToggleButton favToggleButton;
    Boolean starEditDisabled = false;



    //keeps track of favourite/non-favourite stations
    final HashMap<Station, Boolean> index = new HashMap<Station, Boolean>();

    public StationArrayAdapter(Context context) {
        super(context, android.R.layout.list_content);

        this.context = context;
        this.now = Calendar.getInstance();
        this.startTime = Calendar.getInstance();
        this.inflater = LayoutInflater.from(context);

        // register a listener for items in the list
        itemManager.setOnClickListener(this);
    }

    /**
     * fDisplay makes row taps add a favourite; edMode enables star editing and refuses playback
     * outside the browse-and-search activity.
     */
    public StationArrayAdapter(Context context, Boolean fDisplay, Boolean edMode) {
        super(context, android.R.layout.list_content);

        this.context = context;
        this.now = Calendar.getInstance();
        this.startTime = Calendar.getInstance();
        this.inflater = LayoutInflater.from(context);
        this.editMode = edMode;
        this.favDisplay = fDisplay;

        // register a listener for items in the list
        itemManager.setOnClickListener(this);
    }

    /**
     * Stations should come in through here rather than add, because getView reads each displayed
     * station's star state from index; re-adding an equal station overwrites its flag but appends
     * another row.
     */
    public void addItem(Station s, Boolean isFavourite) {
        index.put(s, isFavourite);
        add(s);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = inflater.inflate(R.layout.station_list_item, parent, false);
        final Station s = getItem(position);
        ImageView stationImage = (ImageView) v.findViewById(R.id.station_image);
        TextView stationName = (TextView) v.findViewById(R.id.station_name);

        final ToggleButton starButton = (ToggleButton) v.findViewById(R.id.deleteStationButton);
        TextView countryName = (TextView) v.findViewById(R.id.country_name);

        stationName.setText(s.getName());
        if(s.getCountry() != null){
            countryName.setText(s.getCountry());
        }
        // Any exception while reading the icon URL chain or starting the load is only logged,
        // leaving the image view as inflated.
        try{
            if(s.getIcon().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl() != null) {
                 Picasso.with(this.context).load(s.getIcon().getImageUrl(ImageSizeEnum.ORIGINAL).getUrl()).fit().centerCrop().into(stationImage);
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
        // utmApp is set here and later used by onClick and FavoriteChangeListener, so those rely
        // on a row having been drawn; the context must be a BaseActivity.
        utmApp = ((BaseActivity)context).getUtmApp();
        // The stored state is applied before the listener is attached so it does not fire it; the
        // setChecked calls below run afterwards and call FavoriteChangeListener whenever they
        // change the state.
        starButton.setChecked(index.get(s));
        starButton.setOnCheckedChangeListener(new FavoriteChangeListener(s));

        starButton.setVisibility(View.VISIBLE);
        //if the user has favourited this station before, then set button to true
        if(s.isFavourite() == true){
            starButton.setChecked(true);
        }
        else{
            //if the station is not favourite and we are in edit mode then
            //set check to off
            if(editMode == true){
                starButton.setChecked(false);
            }
            //if the user is on the main page then remove the star
            else{
                starButton.setVisibility(View.GONE);
            }
        }

        if(editMode == true){
            starButton.setClickable(true);
        }

        v.setOnClickListener(itemManager);

        itemManager.add(v, s);
        return v;
    }

    private String formatTime(long time) {
        startTime.setTimeZone(TimeZone.getDefault());
        startTime.setTimeInMillis(time);

        String formatedTimeString = "";

        if(DateUtils.isSameDay(startTime, now))
            formatedTimeString = todayFormat.format(startTime.getTime());
        else if(startTime.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) && (startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)))
            formatedTimeString = thisWeekFormat.format(startTime.getTime());
        else
            formatedTimeString = otherFormat.format(startTime.getTime());

        return formatedTimeString;
    }

    @Override
    public void clear() {
        super.clear();
        index.clear();
        itemManager.clear();
    }

    @Override
    public void onClick(Station station, View v) {
       
       	Log.d(TAG, "Station : " + station.getName());        
        // Favourite-picking mode: a tap stars the station instead of playing it when the user's
        // station favourites list exists and holds fewer than 50 entries; with 49 the star is set,
        // with 50 a toast appears, which needs a DynamicBrowseAndSearchActivity context.
        if(favDisplay){
            Log.d(TAG, "Clicked on station for adding to favorites "+station.getName());

            if( (utmApp.getCurrentUser() != null) && (utmApp.getCurrentUser().getFavourites() != null) && (utmApp.getCurrentUser().getFavourites().getStationFavourites() != null) ) {
                new ArrayList<>();
                if(utmApp.getCurrentUser().getFavourites().getStationFavourites().size() < 50) {
                	Log.d(TAG, "clicked item : " + (((RelativeLayout)v).getChildAt(2)));
                    // The star is taken as the row's third RelativeLayout child; setChecked(true)
                    // also runs its FavoriteChangeListener if the star was off, which in edit mode
                    // saves the favourite.
                    favToggleButton = (ToggleButton) ((RelativeLayout)v).getChildAt(2);
                    favToggleButton.setVisibility(View.VISIBLE);
                    favToggleButton.setChecked(true);
                    station.setFavourite(true);
                    Log.d(TAG, "creating client event to add a station ");
                } else {
                    ((DynamicBrowseAndSearchActivity) context).createToast("You already have 50 favourite stations. This is the maximum number currently allowed. If you wish to add a new station as a favourite, then you must first delete an existing one.");
                }
            }
        }
        else if((editMode == true) && !(context instanceof DynamicBrowseAndSearchActivity)){
            // Reached only in edit mode outside the browse-and-search screen; the toast call needs
            // the context to be FavouriteStationsListActivity.
            if(editMode == true){
                Log.d(TAG, "In edit mode");
                ((FavouriteStationsListActivity)context).createToast("Close edit mode to play the Radio");
            }
        }
        else{

            // Playback path: stamps the play time, makes the station current, broadcasts its id
            // through the activity cast matching the host screen and logs a station-change event.
            station.setLastPlayed(new Date().getTime());
            utmApp.setCurrentStation(station);
            Log.d(TAG, "broadcasting station change event: stationId: " + station.getId());
            if(context instanceof FavouriteStationsListActivity) {
                StationChangeCallback.broadcast((BaseActivity) context, station.getId().toString());
                Events.addEvent(context, EventTypeEnum.CHANGING_STATIONS_INTERACTION, ContextEnum.STARRED, null, utmApp.getCurrentStation(), station);
            }
            else{
                StationChangeCallback.broadcast((MenuBaseActivity) context, station.getId().toString());
                Events.addEvent(context, EventTypeEnum.CHANGING_STATIONS_INTERACTION, ContextEnum.STARRED, null, utmApp.getCurrentStation(), station);
            }
            // CLEAR_TOP brings an existing PlayActivity forward, finishing activities above it.
            Intent detailsIntent = new Intent(this.context, PlayActivity.class);
            detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(detailsIntent);
        }
    }

    public class FavoriteChangeListener implements CompoundButton.OnCheckedChangeListener{

        Station station;

        public FavoriteChangeListener(Station s){
            this.station = s;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Outside edit mode a toggle is undone by forcing the star on; that setChecked
            // re-enters this method, takes the same branch and changes nothing more.
            if(editMode == false){
                if(context instanceof FavouriteStationsListActivity){
                    Log.d(TAG, "fav clicks edit mode false");
                    ((FavouriteStationsListActivity)context).createToast("Tap the edit icon to make changes");
                }

                //sets button back to on when disabled
                ((ToggleButton)compoundButton).setChecked(true);

            }else{

                // When picking favourites every toggle ends as a favourite: the star is held on
                // and the flag saved through updateStationInfo.
                if(favDisplay == true){
                    Log.d(TAG, "changing "+station.getName()+" to favourite ");
                    station.setFavourite(true);
                    ((ToggleButton)compoundButton).setChecked(true);
                    utmApp.updateStationInfo(station.getId().toString(), true);
                }else{
                    Log.d(TAG, "fav clicks edit mode true");
                    // Otherwise the new star state is kept in index for redraws, the station's
                    // favourite flag is flipped and saved, and the station is passed to
                    // FavouriteStationsListActivity, which the context must be.
                    index.put(station, ((ToggleButton)compoundButton).isChecked());
                    if((station.isFavourite()) == true){
                        station.setFavourite(false);
                        utmApp.updateStationInfo(station.getId().toString(), false);
                    }else{
                        station.setFavourite(true);
                        utmApp.updateStationInfo(station.getId().toString(), true);
                    }
                    ((FavouriteStationsListActivity) context).addStationForDeleting(station);
                }
            }
        }
    }

}
