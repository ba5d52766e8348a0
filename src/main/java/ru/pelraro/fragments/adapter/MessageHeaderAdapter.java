/*
 * Supplies exactly one row, the header of a thread, bound from the current thread and the click
 * listeners set here. Each setter stores its value and reports a full change, so the one row is
 * bound again with the new state. The unread and flag controls show the thread's state by opacity,
 * and all three controls share one enabled flag.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The header row of a thread screen: the subject and message count, with unread, flag and "more"
 * controls that show the thread's state and can be disabled while the list loads.
 */
public class MessageHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Opacity of a marker that is off; a marker that is on is fully opaque.
     */
    private static final float OFF_ALPHA = 0.3f;

    private MailThreadRepresentation mThread;
    private View.OnClickListener mMoreListener;
    private View.OnClickListener mUnreadListener;
    private View.OnClickListener mFlagListener;
    /**
     * Starts enabled, and is applied to every control at each bind.
     */
    private boolean mControlsEnabled = true;

    public MessageHeaderAdapter(Context context, MailThreadRepresentation thread) {
        mThread = thread;
    }

    public MailThreadRepresentation getThread() {
        return mThread;
    }

    public void setThread(MailThreadRepresentation thread) {
        mThread = thread;
        notifyDataSetChanged();
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        mMoreListener = listener;
        notifyDataSetChanged();
    }

    public void setOnUnreadClickListener(View.OnClickListener listener) {
        mUnreadListener = listener;
        notifyDataSetChanged();
    }

    public void setOnFlagClickListener(View.OnClickListener listener) {
        mFlagListener = listener;
        notifyDataSetChanged();
    }

    public void setControlsEnabled(boolean enabled) {
        mControlsEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the thread holds.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        String id = mThread.getMailThreadId();
        // The id is the hash of the thread id; a thread without an id gives NO_ID.
        return id == null ? RecyclerView.NO_ID : id.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return AdapterItemType.HEADER.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_header_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.subject)).setText(mThread.getSubject());
        ((TextView) view.findViewById(R.id.count)).setText(String.valueOf(mThread.getMessagesCount()));
        // A marker that is off shows dimmed.
        bindControl(view.findViewById(R.id.unread), mUnreadListener).setAlpha(mThread.isUnread() ? 1f : OFF_ALPHA);
        bindControl(view.findViewById(R.id.flag), mFlagListener).setAlpha(mThread.isFlagged() ? 1f : OFF_ALPHA);
        // The more control has no state to show, so only its enabled flag and listener are set.
        bindControl(view.findViewById(R.id.more), mMoreListener);
    }

    private View bindControl(View control, View.OnClickListener listener) {
        // Sets the enabled state and the listener, then returns the control so the caller can
        // chain the opacity.
        control.setEnabled(mControlsEnabled);
        control.setOnClickListener(listener);
        return control;
    }
}
