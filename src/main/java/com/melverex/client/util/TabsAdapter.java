package com.melverex.client.util;

/**
 * Names of the pages a pager adapter puts into the FragmentManager, so a page's fragment can be
 * found with findFragmentByTag.
 */
public class TabsAdapter {

	private TabsAdapter() {
	}

	/**
	 * The tag support-v4's FragmentPagerAdapter gives the page at this position (its item id is
	 * the position) of the ViewPager with this id.
	 */
	public static String makeFragmentName(int viewId, int position) {
		// For example, (7, 2) gives "android:switcher:7:2". The format must match exactly, or
		// findFragmentByTag returns null.
		return "android:switcher:" + viewId + ":" + position;
	}
}
