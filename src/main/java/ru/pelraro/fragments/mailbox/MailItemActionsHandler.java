package ru.pelraro.fragments.mailbox;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Acts on the chosen rows of a list: messages and threads in one edit, meta threads through the
 * data manager (marking reads them all, the bin clears them).
 */
public class MailItemActionsHandler implements EditModeController {
	private final BaseMessagesFragment mFragment;

	public MailItemActionsHandler(BaseMessagesFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void moveToBin(List<MailListItem<?>> items) {
		edit(items, null);
	}

	@Override
	public void mark(MarkOperation operation, List<MailListItem<?>> items) {
		edit(items, operation);
	}

	private void edit(List<MailListItem<?>> items, MarkOperation operation) {
		List<String> messages = new ArrayList<>();
		List<String> threads = new ArrayList<>();
		CommonDataManager dataManager = mFragment.getDataManager();
		for (MailListItem<?> item : items) {
			if (item instanceof MailMessage) {
				messages.add(((MailMessage) item).getId());
			} else if (item instanceof MailThreadRepresentation) {
				threads.add(((MailThreadRepresentation) item).getMailThreadId());
			} else if (item instanceof MetaThread) {
				MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder(null, null), ((MetaThread) item).getFolderId());
				if (folder != null && operation == null) {
					dataManager.clearMetaThread(folder, IGNORED);
				} else if (folder != null) {
					dataManager.markAsReadMetaThreads(folder, IGNORED);
				}
			}
		}
		if (!messages.isEmpty() || !threads.isEmpty()) {
			mFragment.runEvent(new EditMailItemsEvent(mFragment, messages.toArray(new String[0]), threads.toArray(new String[0]),
					operation, MailBoxFolder.FOLDER_ID_TRASH, null));
		}
	}

	/** The lists show the meta threads' change through their observers. */
	private static final DataManager.Callback<DataManager.OnCompleteListener> IGNORED = new DataManager.Callback<DataManager.OnCompleteListener>() {
		@Override
		public void handle(DataManager.Call<DataManager.OnCompleteListener> call) {
		}
	};
}
