/*
 * Maps row views to the items they show, so that one shared click and check listener can report
 * which item was touched. Callers register each view with add, clear the map when rebinding, and
 * set the item listener. Clicks look up the view itself, while check changes look up the button's
 * parent view.
 */
package com.melverex.client.util;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;

public class ListOnClickManager <T> implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	public static final String TAG = ListOnClickManager.class.getName();
	private OnClickItemListener<T> listener;
	/**
	 * Keys use View identity, so a recycled row view must be re-added to point at its new item.
	 */
	final HashMap<View, T> index = new HashMap<View,T>();
	
	public void clear() {
		index.clear();
	}
	
	public void add(View ref, T projection) {
		index.put(ref, projection);
	}
	
	public void setOnClickListener(OnClickItemListener<T> listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG,"ListOnClickManager<T> ONCLICK!!");
		T item = index.get(v);
		if (listener != null) {
			// Item is null when the view was never added, and the listener is still called.
			this.listener.onClick(item, v);
		}

	}
	
	public interface OnClickItemListener<M> {
		public void onClick(M item, View view);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d(TAG,"ListOnClickManager<T> ONITEMCLICK!!");
		// Works only if the checkbox's direct parent is the view that was registered with add.
		T item = index.get(buttonView.getParent());
		if (listener != null) {
			this.listener.onClick(item, buttonView);
		}
		
	}

}
