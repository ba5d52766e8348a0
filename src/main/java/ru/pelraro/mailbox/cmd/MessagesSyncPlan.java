package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.pelraro.MailsLoadCommandFactory;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The sync plan of a folder's messages: loads the page and merges it; the new items counted are
 * the unread messages of the page. Other folders the sent changes touched get their first page
 * loaded again; threads are no concern of a message plan.
 */
public class MessagesSyncPlan extends MailsSyncCommand<MailMessage, Long, MailBoxFolder> {
	private final RequestInitiator mInitiator;

	public MessagesSyncPlan(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
		super(context, params, MailsLoadCommandFactory.from(context).createLoadMailsCommand(params, initiator));
		mInitiator = initiator;
	}

	@Override
	protected SyncPlanData<MailMessage, MailBoxFolder> createPlanData(LoadResult<?, ?> loaded) {
		List<?> items = loaded == null ? Collections.emptyList() : loaded.getItems();
		long unread = 0;
		for (Object item : items) {
			if (item instanceof MailMessage && ((MailMessage) item).isUnread()) {
				unread++;
			}
		}
		return new SyncPlanData<>(items, unread);
	}

	@Override
	public List<AsyncCommand> createDerivedCommands(Set<Long> folderIds, Set<String> threadIds) {
		List<AsyncCommand> commands = new ArrayList<>();
		for (Long folderId : folderIds) {
			if (!folderId.equals(getParams().getContainerId())) {
				commands.add(MailsLoadCommandFactory.from(getContext()).createLoadMailsCommand(
						new LoadMailsParams<>(getMailboxContext(), folderId, 0, getParams().getLimit()), mInitiator));
			}
		}
		return commands;
	}
}
