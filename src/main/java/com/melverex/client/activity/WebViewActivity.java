package com.melverex.client.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melverex.client.AppConstants;
import com.melverex.client.R;
import com.melverex.client.fragment.SlidingMenuFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Shows a web page inside the app: ad web and cover-art links, the terms and privacy pages and
 * the "My offers" coupons page. The page address comes in the "web_url" extra and the screen title
 * in "web_title". Links followed from the page stay in this view.
 */
public class WebViewActivity extends SlideMenuFragmentActivity implements View.OnClickListener {

	public static final String TAG = WebViewActivity.class.getName();

	WebView webView;
	TextView titleView;

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		setContentView(R.layout.web_view);

		String url = getIntent().getStringExtra(AppConstants.EXTRA_WEB_URL);
		String title = getIntent().getStringExtra(AppConstants.EXTRA_WEB_TITLE);
		Log.d(TAG, "web_url " + url + ", web_title " + title);

		titleView = (TextView) findViewById(R.id.web_title);
		if (title != null) {
			titleView.setText(title);
		}

		View v = findViewById(R.id.back_button_from_web_view);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.menu_button);
		if (v != null) {
			v.setOnClickListener(this);
		}

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links in this view instead of handing them to a
		// browser app.
		webView.setWebViewClient(new WebViewClient());
		// A missing or empty address loads nothing and leaves the page blank; the title and
		// buttons still work.
		if (url != null && url.length() > 0) {
			webView.loadUrl(url);
		}
		// Runs after setContentView, because it checks whether the content layout already holds
		// R.id.menu_frame.
		checkNsetMenu();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button_from_web_view) {
			onBackPressed();
		} else if (v.getId() == R.id.menu_button) {
			toggle();
		}
	}

	/**
	 * Back goes to the previous page of the web view first, then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateProfileDetailsLink();
	}

	@Override
	protected void onDestroy() {
		// The web view is released before the activity finishes tearing down.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	public void checkNsetMenu() {
		// Without a menu_frame in the content, the menu goes behind and slides in from the margin.
		// With one, the menu shows in place, sliding is off and a dummy view fills the behind
		// slot. Either way R.id.menu_frame exists for the replace below.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.shadow);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setFadeDegree(0.35f);
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		// set the Behind View Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlidingMenuFragment()).commit();
	}
}
