package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * How a mail list lays its rows out: folder and search lists part them with a divider line, a
 * thread's messages stand apart by a gap. The layout has no animated change yet, so its listeners
 * are only kept until release.
 */
public class MailboxControllerConfig extends RecyclerView.ItemDecoration {
	private static final int DIVIDER_COLOR = 0x1F000000;
	private static final int GAP_DP = 4;

	private final List<Listener> mListeners = new ArrayList<>();
	private final Paint mPaint = new Paint();
	private final boolean mDividers;

	private MailboxControllerConfig(boolean dividers) {
		mDividers = dividers;
		mPaint.setColor(DIVIDER_COLOR);
	}

	public static MailboxControllerConfig createDefault() {
		return new MailboxControllerConfig(true);
	}

	public static MailboxControllerConfig forFolder() {
		return createDefault();
	}

	public static MailboxControllerConfig forThreads() {
		return createDefault();
	}

	public static MailboxControllerConfig forSearch() {
		return createDefault();
	}

	public static MailboxControllerConfig forThreadMessages() {
		return new MailboxControllerConfig(false);
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public void release() {
		mListeners.clear();
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.bottom = mDividers ? 1 : Math.round(GAP_DP * view.getResources().getDisplayMetrics().density);
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (mDividers) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, mPaint);
			}
		}
	}

	public interface Listener {
		void onAnimationUpdate();
	}
}
