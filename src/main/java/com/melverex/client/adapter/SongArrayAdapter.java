/*
 * Lists SongFav entries as song_list_item rows with name, station, relative play time and a
 * favourite toggle. Favourite state lives in the index map, which addItem fills and getView reads.
 * The edit-mode flag gates the toggles. When it is off, a toggle is forced back to checked and a
 * hint is shown. When it is on, the new state is stored and the song is passed to
 * FavSongsShowsActivity.addSongToUnstar, so the context must be that activity. Row taps only log
 * or show a toast.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melverex.client.R;
import com.melverex.client.activity.FavSongsShowsActivity;
import com.melverex.client.util.ListOnClickManager;
import com.melverex.domain.Song;
import com.melverex.domain.SongFav;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class SongArrayAdapter extends ArrayAdapter<SongFav> implements ListOnClickManager.OnClickItemListener<SongFav>{

	public final static String TAG = SongArrayAdapter.class.getName();
	
	private Context context;
	private LayoutInflater inflater;
	private Calendar now;
	private Calendar startTime;
	 private Boolean editMode = false;
	 
	 /**
	  * Items must come through addItem: getView unboxes this map's value, so an item added with
	  * plain add has no entry and throws there. Lookups rely on SongFav's equals and hashCode.
	  */
	 final HashMap<SongFav, Boolean> index = new HashMap<SongFav, Boolean>();

	public final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
	public final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
	public final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");
	
	private ListOnClickManager<SongFav> itemManager = new ListOnClickManager<SongFav>();

	public SongArrayAdapter(Context context) {
		super(context, android.R.layout.list_content);

		this.context = context;
		// Fixed at construction, so relative times are measured from then.
		this.now = Calendar.getInstance();
		this.startTime = Calendar.getInstance();
		this.inflater = LayoutInflater.from(context);
		itemManager.setOnClickListener(this);
	}
	
	public void addItem(SongFav songFav, Boolean isFav) {
		index.put(songFav, isFav);
		add(songFav);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = inflater.inflate(R.layout.song_list_item, parent, false);
		SongFav songFav = getItem(position);
		Song song = songFav.getSong();
		
		TextView name = (TextView) view.findViewById(R.id.title);
		TextView channel = (TextView) view.findViewById(R.id.channel);
		TextView time = (TextView) view.findViewById(R.id.time);
		final ToggleButton favChecked = (ToggleButton) view.findViewById(R.id.favorite);
		
		String adName = song.getName();
		
		// A 35-character name shows its first 29 characters plus "..", 31 in all.
		if(adName.length() > 29) {
			adName = adName.substring(0, 29) + "..";
		}
		name.setText(adName);
		// A missing station name shows as "on  N/A".
		channel.setText(String.format("on  %s", songFav.getStationName() != null ? songFav.getStationName() : "N/A"));
		time.setText(formatTime(songFav.getLastPlayed()));
		// The state is set before the listener is attached below, so the initial value is not
		// reported as a user change.
		favChecked.setChecked(index.get(songFav));
		
		view.setOnClickListener(itemManager);
		favChecked.setOnCheckedChangeListener(new FavoriteChangeListener(songFav));
		itemManager.add(view, songFav);
		
		return view;
	}

	private String formatTime(long fromTime) {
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
	public void clear() {
		super.clear();
		// Also drops the favourite states and the click-manager entries, keeping them in step with
		// the emptied list.
		index.clear();
		itemManager.clear();
	}
	
	public void setEditMode(Boolean editmode) {
		this.editMode = editmode;
	}
	
	public Boolean getEditMode() {
		return editMode;
	}
	
	@Override
	public void onClick(SongFav item, View v) {
		Log.d(TAG, "onClick!! Ad");

        if(!editMode)
        	Log.d(TAG, "Not in edit mode.. No action specified !!");
        else {
        	Log.d(TAG, "In edit mode");
			Toast.makeText(context, "Please close the edit mode", Toast.LENGTH_SHORT).show();
        }
	}

	public class FavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {

        SongFav songFav;

        public FavoriteChangeListener(SongFav songFav) {
            this.songFav = songFav;
        }

        @Override
        public void onCheckedChanged(CompoundButton cmp, boolean arg1) {
			// With edit mode off, any change is forced back to checked, so outside edit mode a
			// tapped toggle always ends up checked.
			if(!editMode) {
				Log.d(TAG, "song fav clicks edit mode false");
				((ToggleButton) cmp).setChecked(true);
				Toast.makeText(context, "Tap the edit icon to make changes", Toast.LENGTH_SHORT).show();
			}
			else {
				Log.d(TAG, "song fav clicks edit mode true");
				// Records the toggle's new state and hands the song to the activity on every
				// change, whether checked or unchecked.
				index.put(songFav, ((ToggleButton) cmp).isChecked());
				((FavSongsShowsActivity) context).addSongToUnstar(songFav);
			}
        }
    }
}
