// Stand-in for the SlidingMenu library's SlidingFragmentActivity: an ActionBarSherlock activity whose
// content lies above a SlidingMenu. The menu joins the window when its view is set, so the views in it
// (such as a fragment container) are found like those of the content.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu slidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void setBehindContentView(int layoutResId) {
        setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    /** Call after setContentView: the content set then goes above the menu. */
    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
        if (slidingMenu.getParent() == null) {
            slidingMenu.attachTo((ViewGroup) findViewById(android.R.id.content));
        }
    }

    public void toggle() {
        slidingMenu.toggle();
    }
}
