/*
 * Draws the footer text in space added below the last row instead of adding a row for it:
 * getItemOffsets reserves mHeight pixels there and onDrawOver paints the text into that gap. The
 * text depends on whether the accessor can load more and on the offline flag. A network change
 * sets that flag and redraws the list through the provider.
 */
package ru.pelraro.fragments.adapter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.util.NetworkStateListener;

/**
 * The footer of a mail list: "Loading…" under the last row while there is a next page, "No
 * connection" instead while offline (at the top when the list is empty).
 */
public class AdapterLoaderDecoration extends RecyclerView.ItemDecoration implements NetworkStateListener {

    private final AdapterProvider<?> mProvider;
    private final BaseMailMessagesAdapter<?, ?> mAdapter;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mHeight;
    private boolean mOffline;

    public AdapterLoaderDecoration(AdapterProvider<?> provider, BaseMailMessagesAdapter<?, ?> adapter) {
        mProvider = provider;
        mAdapter = adapter;
        float density = Resources.getSystem().getDisplayMetrics().density;
        mPaint.setTextSize(14 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Sizes use the system density: 14 dp text in a 48 dp band, which at density 3.0 is 42 px
        // text in a 144 px band.
        mHeight = (int) (48 * density);
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState state) {
        mOffline = state == NetworkStateReceiver.NetworkState.NONE;
        mProvider.notifyDataSetChanged();
    }

    private int getFooterText() {
        boolean more = mProvider.getAccessor().canLoadMore();
        // Returns the string resource to show, or 0 for no footer. Offline, the no-connection text
        // shows when more pages exist or the adapter is empty; online, the loading text shows only
        // while more pages exist.
        return mOffline && (more || mAdapter.getItemCount() == 0) ? R.string.mail_list_no_connection
                : more ? R.string.mail_list_loading : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (getFooterText() != 0 && parent.getChildAdapterPosition(view) == mProvider.getItemCount() - 1) {
            outRect.bottom = mHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int text = getFooterText();
        if (text == 0) {
            return;
        }
        // When the list is empty the text goes at the top (top is 0); otherwise it is drawn only
        // while the last row is on screen, just below that row's bottom edge.
        int top = mProvider.getItemCount() == 0 ? 0 : -1;
        for (int i = 0; i < parent.getChildCount() && top < 0; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == mProvider.getItemCount() - 1) {
                top = child.getBottom();
            }
        }
        if (top >= 0) {
            // Subtracting half of descent plus ascent centres the text line vertically in the
            // band.
            c.drawText(parent.getContext().getString(text), parent.getWidth() / 2f, top + mHeight / 2f - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}
