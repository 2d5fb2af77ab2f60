/*
 * Supplies pager pages from a list of TabFragmentInfo, creating each page's fragment from its
 * class name and taking the page title from the info. When the list is null it falls back to a
 * single page backed by PlayFragment and titled with the now-playing string.
 */
package com.melverex.client.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melverex.client.R;
import com.melverex.client.fragment.PlayFragment;
import com.melverex.client.fragment.TabFragmentInfo;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {

	private static final String TAG = FragmentAdapter.class.getName();
	private List<TabFragmentInfo> fragmentInfos = null;
	private Context context;

	@Deprecated
	public FragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	public FragmentAdapter(FragmentManager fm, List<TabFragmentInfo> fragmentInfos, Context context) {
		super(fm);
		this.fragmentInfos = fragmentInfos;
		this.context = context;
	}


    /**
     * Only replaces the list reference. Nothing here calls notifyDataSetChanged, so the pager is
     * not told about the new list.
     */
    public void setFragments(List<TabFragmentInfo> fragmentInfos) {
        this.fragmentInfos = fragmentInfos;
    }

    public List<TabFragmentInfo> getFragments() {
        return fragmentInfos;
    }


	@Override
	public int getCount() {
		// A null list gives one fallback page, while an empty list gives zero pages.
		return (fragmentInfos != null) ? fragmentInfos.size() : 1;
	}


	@Override
	public Fragment getItem(int position) {
		//superclass requires non-null instance of Fragment.
		Fragment fragment;
		if(fragmentInfos == null) {
			fragment = PlayFragment.instantiate(context, PlayFragment.class.getName());
		}
		else {
			TabFragmentInfo fragInfo = fragmentInfos.get(position);
			// Fragment.instantiate builds a new instance by reflection from the class name, so
			// each tab class needs a public no-argument constructor.
			fragment = Fragment.instantiate(context, fragInfo.getClazz().getName());
		}

		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		String title;
		if(fragmentInfos == null) {
			title = context.getString(R.string.now_playing);
		}
		else {
			TabFragmentInfo tabInfo = fragmentInfos.get(position);
			title = tabInfo.getTitle();
		}

		return title;
	}

	/**
	 * Empties the caller's list in place, because the adapter keeps the list object it was given.
	 */
	public void clear() {
		if(fragmentInfos != null) {
			fragmentInfos.clear();
		}
	}

}
