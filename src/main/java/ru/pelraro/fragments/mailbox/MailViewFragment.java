/*
 * Shows one message. newInstance stores a HeaderInfo in the arguments, and onCreateView finds the
 * sender, subject and body views, sets the web view client and runs a LoadMessageEvent. That event
 * asks the data manager for the message the HeaderInfo names, as HTML content. Its listener calls
 * showMessage or showError on the fragment and then completes the event. showMessage starts the
 * PerformanceMonitor render trace, and the client's onPageFinished callback stops it.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.ui.ReadActivity;

/**
 * The screen that shows one message: its sender, subject and body, loaded through the data
 * manager and shown in a web view whose client the WebViewClientFactoryImpl gives.
 */
public class MailViewFragment extends ObservedFragment implements MailWebViewClient.Callback {
    public static final String EXTRA_HEADER_INFO = "extra_mail_header_info";

    private TextView mFrom;
    private TextView mSubject;
    private WebView mBody;

    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
        Bundle args = new Bundle();
        // getHeaderInfo and the load event read this back, so a fragment built without newInstance
        // has no arguments to load from.
        args.putSerializable(EXTRA_HEADER_INFO, headerInfo);
        MailViewFragment fragment = new MailViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HeaderInfo<?> getHeaderInfo() {
        return (HeaderInfo<?>) getArguments().getSerializable(EXTRA_HEADER_INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_view_fragment, container, false);
        mFrom = (TextView) view.findViewById(R.id.sender);
        mSubject = (TextView) view.findViewById(R.id.subject);
        mBody = (WebView) view.findViewById(R.id.body);
        // The fragment is both the owner and the page-finished callback; the image download
        // factory argument is null.
        mBody.setWebViewClient(new WebViewClientFactoryImpl<MailViewFragment>().get(this, null, this));
        // Loading starts with each new view, so a recreated view loads the message again.
        runEvent(new LoadMessageEvent(this));
        return view;
    }

    private void showMessage(MailMessageContent content) {
        // The result can arrive after the view is gone, when the fields still point at old views;
        // then nothing is set.
        if (getView() == null) {
            return;
        }
        mFrom.setText(content.getFrom());
        mSubject.setText(content.getSubject());
        // The HTML body is preferred. Otherwise the plain body is escaped so its text shows
        // literally, and a missing plain body gives an empty page.
        String html = content.getBodyHtml() != null ? content.getBodyHtml()
                : Html.escapeHtml(content.getBodyPlain() == null ? "" : content.getBodyPlain());
        // Started just before loading and stopped in onPageFinished, so the trace spans from
        // loadDataWithBaseURL to the end of rendering.
        PerformanceMonitor.getInstance(getActivity().getApplicationContext()).getRenderHtmlTrace().start();
        mBody.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void showError() {
        if (getView() != null) {
            mSubject.setText(R.string.operation_unsuccess);
        }
    }

    @Override
    public void onPageFinished() {
        // The client can report after the fragment is detached, when getActivity would be null.
        if (isAdded()) {
            PerformanceMonitor.getInstance(getActivity().getApplicationContext()).getRenderHtmlTrace().stop();
        }
    }

    private static class LoadMessageEvent extends FragmentAccessEvent<MailViewFragment, DataManager.GetMailMessageListener> {
        private static final long serialVersionUID = 1L;

        LoadMessageEvent(MailViewFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Requests HTML content for the message that the owner's HeaderInfo names, and passes
            // this event itself as the listener.
            getDataManagerOrThrow().getMailMessage(holder, getOwnerOrThrow().getHeaderInfo(), this, RequestInitiator.STANDARD,
                    SelectMailContent.ContentType.HTML);
        }

        @NonNull
        @Override
        protected DataManager.GetMailMessageListener getCallHandler(@NonNull final MailViewFragment owner) {
            return new DataManager.GetMailMessageListener() {
                @Override
                public void onSuccess(MailMessageContent content) {
                    owner.showMessage(content);
                    // Each outcome updates the screen first and then completes the event.
                    onEventComplete();
                }

                @Override
                public void onError() {
                    owner.showError();
                    onEventComplete();
                }

                @Override
                public void onErrorNoMessage() {
                    // A missing message is shown the same way as any other error.
                    onError();
                }
            };
        }
    }

    /**
     * Which message to open: its id, folder, sender and category, taken from the list item T. It
     * travels in intents as a Parcelable, written as its serialized form.
     */
    public abstract static class HeaderInfo<T> implements Serializable, Parcelable {
        private static final long serialVersionUID = 1L;

        public static final Creator<HeaderInfo<?>> CREATOR = new Creator<HeaderInfo<?>>() {
            @Override
            public HeaderInfo<?> createFromParcel(Parcel source) {
                // Mirrors writeToParcel, which writes the whole object as one serializable, so the
                // concrete subclass comes back with its own fields.
                return (HeaderInfo<?>) source.readSerializable();
            }

            @Override
            public HeaderInfo<?>[] newArray(int size) {
                return new HeaderInfo<?>[size];
            }
        };

        private final String mMailMessageId;
        private final long mFolderId;
        private final String mFrom;
        private final MailItemTransactionCategory mMailCategory;

        protected HeaderInfo(String mailMessageId, long folderId, String from, MailItemTransactionCategory mailCategory) {
            mMailMessageId = mailMessageId;
            mFolderId = folderId;
            mFrom = from;
            mMailCategory = mailCategory;
        }

        public String getMailMessageId() {
            return mMailMessageId;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public String getFrom() {
            return mFrom;
        }

        public MailItemTransactionCategory getMailCategory() {
            return mMailCategory;
        }

        /** Opens the message in the reader. */
        public Intent getViewActivityIntent(Context context) {
            // The cast to Parcelable picks the Parcelable putExtra overload; without it the call
            // is ambiguous, because the object is also Serializable.
            return new Intent(context, ReadActivity.class).putExtra(EXTRA_HEADER_INFO, (Parcelable) this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Subclass fields travel too as long as they are serializable; transient fields come
            // back unset.
            dest.writeSerializable(this);
        }
    }

    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage> {
        private static final long serialVersionUID = 1L;

        public MailMessageHeaderInfo(MailMessage message) {
            super(message.getId(), message.getFolderId(), message.getFrom(), message.getTransactionCategory());
        }
    }
}
