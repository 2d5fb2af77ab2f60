// Stand-in for the SlidingMenu library's SlidingMenu: a small working replacement. The menu view lies
// behind the activity's content; opening the menu slides the content aside to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout above;
    private View behind;
    private int behindOffset;
    private boolean menuShowing;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        above = new FrameLayout(context);
        addView(above);
    }

    /** Moves the views of the content frame above the menu and puts this in their place. */
    public void attachTo(ViewGroup contentFrame) {
        while (contentFrame.getChildCount() > 0) {
            View child = contentFrame.getChildAt(0);
            contentFrame.removeViewAt(0);
            above.addView(child);
        }
        contentFrame.addView(this);
    }

    public void setMenu(View menu) {
        if (behind != null) {
            removeView(behind);
        }
        behind = menu;
        menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        addView(menu, 0);
    }

    public void toggle() {
        menuShowing = !menuShowing;
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        // The content jumps aside at once, unlike the library, which slides it with an animation.
        above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
        if (menuShowing && openedListener != null) {
            openedListener.onOpened();
        } else if (!menuShowing && closedListener != null) {
            closedListener.onClosed();
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** The width of the content that stays in sight while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    // Looks and touch: the stand-in has no shadow, fade or drag, so these settings change nothing.
    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setSlidingEnabled(boolean enabled) {
    }
}
