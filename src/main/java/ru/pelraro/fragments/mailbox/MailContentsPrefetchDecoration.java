package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.adapter.AdapterSource;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loads in the background the bodies of the unread messages among the first rows a list shows,
 * once each, so they open at once.
 */
public class MailContentsPrefetchDecoration extends RecyclerView.ItemDecoration {
	private static final int ROWS = 10;

	private final CommonDataManager mDataManager;
	private final Set<String> mRequested = new HashSet<>();

	public MailContentsPrefetchDecoration(CommonDataManager dataManager) {
		mDataManager = dataManager;
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (!(parent.getAdapter() instanceof AdapterSource) || !mDataManager.isInitialized()) {
			return;
		}
		List<?> items = ((AdapterSource) parent.getAdapter()).getMessagesAdapter().getItems();
		for (int i = 0; i < Math.min(ROWS, items.size()); i++) {
			Object item = items.get(i);
			if (item instanceof MailMessage && ((MailMessage) item).isUnread() && mRequested.add(((MailMessage) item).getId())) {
				prefetch(((MailMessage) item).getId());
			}
		}
	}

	private void prefetch(String messageId) {
		try {
			mDataManager.getMailMessage(new AccessCallBackHolder(null, null), messageId,
					new DataManager.Callback<DataManager.GetMailMessageContentListener>() {
						@Override
						public void handle(DataManager.Call<DataManager.GetMailMessageContentListener> call) {
						}
					}, RequestInitiator.BACKGROUND, SelectMailContent.ContentType.HTML);
		} catch (AccessibilityException e) {
			mRequested.remove(messageId);
		}
	}
}
