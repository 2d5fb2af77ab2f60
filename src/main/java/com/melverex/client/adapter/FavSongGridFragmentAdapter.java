/*
 * Shows each favourite song of a SongFavList as a grid cell titled with the song's name, and sends
 * cell taps through a ListOnClickManager to onClick, which only logs the favourite's id. The count
 * follows the list's current size.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverex.client.R;
import com.melverex.client.util.ListOnClickManager;
import com.melverex.domain.SongFav;
import com.melverex.domain.SongFavList;

public class FavSongGridFragmentAdapter extends BaseAdapter implements ListOnClickManager.OnClickItemListener<SongFav> {

	public static final String TAG = FavSongGridFragmentAdapter.class.getName();

	private ListOnClickManager<SongFav> itemManager = new ListOnClickManager<SongFav>();
	private Context context;
	private SongFavList list;
	private LayoutInflater inflater;

	public FavSongGridFragmentAdapter(Context context, SongFavList list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		itemManager.setOnClickListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on each call and only the title is set; the logo view is looked
		// up but left as inflated.
		convertView = inflater.inflate(R.layout.menu_channel_box, parent, false);
		SongFav song = list.getSongFavs().get(position);

		TextView songTitle = (TextView) convertView.findViewById(R.id.channel_radio_title);
		ImageView logo = (ImageView) convertView.findViewById(R.id.channel_radio_logo);
		songTitle.setText(song.getSong().getName());

		// Binds the cell to its SongFav, so a tap on it reaches onClick with that favourite.
		convertView.setOnClickListener(itemManager);
		itemManager.add(convertView, song);

		return convertView;
	}

	@Override
	public void onClick(SongFav songFav, View v) {
		Log.d(TAG, "changing currentStation to: " + songFav.getId());
	}

	@Override
	public int getCount() {
		return list.getSongFavs().size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return fixed values, so items must be read from the SongFavList
		// itself.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
