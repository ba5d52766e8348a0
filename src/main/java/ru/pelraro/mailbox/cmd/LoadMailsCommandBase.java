package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Loads a page of a folder. The folders the account had before the load are noted; folders the
 * merge brings in besides them get their own first-page loads (createChildCommands).
 */
public abstract class LoadMailsCommandBase<T extends Identifier<String>> extends CheckNewItemsBase<T, Long, MailBoxFolder> {
	private final Set<Long> mKnownFolders = new HashSet<>();

	public LoadMailsCommandBase(Context context, LoadMailsParams<Long> params) {
		super(context, params);
	}

	public LoadMailsCommandBase(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	@Override
	protected void setLastModified(MailBoxFolder folder, long serverLastModified) {
		folder.setServerLastModified(serverLastModified);
	}

	protected abstract List<AsyncCommand> createChildCommands(Collection<Long> newFolders, Collection<String> newMetaFolders);

	abstract long getFolderMessagesCount();

	@Override
	void onLoadResult(LoadResult<T, MailBoxFolder> result) {
		for (MailBoxFolder folder : MailCache.from(getContext()).getFoldersCache().getAll(getParams().getAccount())) {
			mKnownFolders.add(folder.getId());
		}
		super.onLoadResult(result);
	}

	/**
	 * The account's folders after the merge: the ones not known before it are loaded too.
	 */
	void updateFolders(List<MailBoxFolder> folders) {
		List<Long> newFolders = new ArrayList<>();
		for (MailBoxFolder folder : folders) {
			if (!mKnownFolders.contains(folder.getId())) {
				newFolders.add(folder.getId());
				mKnownFolders.add(folder.getId());
			}
		}
		for (AsyncCommand command : createChildCommands(newFolders, Collections.<String>emptyList())) {
			addCommand(command);
		}
	}
}
