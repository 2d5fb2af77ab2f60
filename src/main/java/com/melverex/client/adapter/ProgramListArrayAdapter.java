/*
 * Supplies a ListView with one text row per string, drawing each row from the program_list_item
 * layout and colouring its text with the listItemColor attribute of the app's current theme.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.client.activity.PlayActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class ProgramListArrayAdapter extends ArrayAdapter<String> {

	public final SimpleDateFormat todayFormat = new SimpleDateFormat("'Today', hh:mm a");
	public final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEEE, hh:mm a");
	public final SimpleDateFormat otherFormat = new SimpleDateFormat("MMM dd, hh:mm a");

	private Context context;
	private LayoutInflater inflater;
	private Calendar now;
	private Calendar startTime;

	public ProgramListArrayAdapter(Context context) {
		// getView builds every row itself, so the resource passed here is not what the list shows;
		// only ArrayAdapter's default row creation would use it.
		super(context, android.R.layout.list_content);

		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is ignored, so nothing from a
		// previously shown position carries over.
		View itemView = inflater.inflate(R.layout.program_list_item, parent, false);

		String program = getItem(position);

		final TextView programName = ((TextView) itemView.findViewById(R.id.program_list_item_text));

		// Set text color according to current app theme
		TypedArray a = ((PlayActivity) context).getTheme().obtainStyledAttributes(((UtmApp) context.getApplicationContext()).getAppTheme(),new int[] { R.attr.listItemColor});
		// The attributes come from the style id that UtmApp reports as the app theme, resolved
		// through the PlayActivity's theme; the context must be a PlayActivity whose application
		// is a UtmApp, or the casts above throw. Index 0 is listItemColor, and 0 comes back when
		// the style does not set it.
		int attributeResourceId = a.getResourceId(0, 0);
		programName.setTextColor(this.context.getResources().getColor(attributeResourceId));
		programName.setText(program);
		return itemView;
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
}
