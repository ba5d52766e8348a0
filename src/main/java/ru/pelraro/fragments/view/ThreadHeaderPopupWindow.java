/*
 * Builds a focusable popup whose content is a vertical list of four text rows on a white
 * background, one per title in a fixed order. A tap on a row first dismisses the popup and then
 * calls the listener method that matches the row's index, so the order of the titles array and the
 * branches of the click handler must stay in step.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The menu of a thread screen's header: move to a folder, spam, delete, or call the move off.
 */
public class ThreadHeaderPopupWindow extends PopupWindow {

	public ThreadHeaderPopupWindow(Context context, final ThreadHeaderPopupListener listener) {
		// The content view is created here and fetched back below. The final true makes the window
		// focusable.
		super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		LinearLayout items = (LinearLayout) getContentView();
		items.setOrientation(LinearLayout.VERTICAL);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// The array index is the action: 0 move to folder, 1 spam, 2 delete, 3 cancel move.
		int[] titles = {R.string.action_move_to_folder, R.string.spam, R.string.delete, R.string.cancel_move};
		for (int i = 0; i < titles.length; i++) {
			// The index is copied into a final local so that each anonymous listener captures its
			// own row's index.
			final int item = i;
			TextView view = new TextView(context);
			view.setText(titles[i]);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.thread_header_popup_item_padding);
			view.setPadding(padding, padding, padding, padding);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before the listener runs, whatever the listener then
					// does.
					dismiss();
					if (item == 0) {
						listener.onMoveToFolder();
					} else if (item == 1) {
						listener.onMarkSpam();
					} else if (item == 2) {
						listener.onDeleteRequested();
					} else {
						// Index 3, the last title, ends here, and so would any title added after
						// it.
						listener.onCancelMove();
					}
				}
			});
			items.addView(view);
		}
	}

	public interface ThreadHeaderPopupListener {
		void onMoveToFolder();

		void onMarkSpam();

		void onDeleteRequested();

		void onCancelMove();
	}
}
