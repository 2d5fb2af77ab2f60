package com.melverex.client.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One tab of the play screen's pager: its title and the fragment class FragmentAdapter
 * instantiates for it.
 */
public class TabFragmentInfo {

	private final String title;
	private final Class<? extends Fragment> clazz;
	private final Bundle args;

	/**
	 * The class needs a public no-argument constructor, which any fragment must have to be
	 * re-created by the system.
	 */
	public TabFragmentInfo(String title, Class<? extends Fragment> clazz, Bundle args) {
		this.title = title;
		this.clazz = clazz;
		this.args = args;
	}

	public String getTitle() {
		return title;
	}

	public Class<? extends Fragment> getClazz() {
		return clazz;
	}
}
