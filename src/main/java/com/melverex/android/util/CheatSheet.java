package com.melverex.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Allows views to display "toasted" hint text based on the contentDescription
 * text or the text object held by the view
 */
public class CheatSheet {

	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	/**
	 * Sets up a {@link View.OnLongClickListener} that shows a Toast with
	 * a cheat sheet hint for the view that was clicked, using the
	 * content description text of the view.
	 */
	public static void setup(View view) {

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// An empty or missing description makes showCheatSheet return false, so the long
				// click is not consumed.
				return showCheatSheet(view, view.getContentDescription());
			}
		});
	}

	/**
	 * Sets up a {@link View.OnLongClickListener} that shows a Toast with
	 * a cheat sheet hint for the given view, the text displayed is the given
	 * textId
	 */
	public static void setup(View view, final int textId) {
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// The string is resolved at click time, so it follows the current locale.
				return showCheatSheet(view, view.getContext().getString(textId));
			}
		});
	}

	/**
	 * Sets up a {@link View.OnLongClickListener} that shows a Toast with
	 * a cheat sheet hint for the given view, the text displayed is the given
	 * text
	 */
	public static void setup(View view, final CharSequence text) {

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return showCheatSheet(view, text);
			}
		});
	}

	public static void remove(View view) {
		view.setOnLongClickListener(null);
	}

	private static boolean showCheatSheet(View view, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}

		int[] screenPos = new int[2]; // origin is device display
		Rect displayFrame = new Rect(); // includes decorations (e.g. status
										// bar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Toast height is estimated from 48 dp plus 40 px of margin, because the real height is
		// unknown before showing.
		final int estimatedHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources()
				.getDisplayMetrics().density) + 40;

		Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Below is chosen only when there is no room above the view for the estimated toast.
		boolean showBelow = screenPos[1] < estimatedHeight;
		if (showBelow) {
			// Show below
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2, screenPos[1] - displayFrame.top + viewHeight + 40);
		} else {
			// Show above
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedHeight);
		}

		cheatSheet.show();
		return true;
	}
}
