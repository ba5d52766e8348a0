/*
 * Refreshes a message's attachment links in two steps run by the group. The load command given to
 * the constructor fetches the links. When the load returns OK, a StoreLinks child is appended that
 * replaces the rows of the message's link group with the new links. The group's result is then set
 * from that store step's database response.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.WriteDbCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads fresh links to a message's cloud attachments and stores them in place of the group's old
 * ones. The result is the database response with the links, or the server status when the load failed.
 */
public class RefreshAttachLinksCommand extends CommandGroup {
	/**
	 * The link group id is read from this content only when the store step is created, after the
	 * load has finished.
	 */
	private final MailMessageContent mContent;

	public RefreshAttachLinksCommand(Context context, MailboxContext mailboxContext, MailMessageContent content, AttachLinkLoadCommand command) {
		super(context, mailboxContext);
		mContent = content;
		addCommand(command);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		if (command instanceof AttachLinkLoadCommand && result instanceof CommandStatus.OK) {
			// The OK data is cast to the link list without a check, and the group id is taken from
			// the content at this moment.
			addCommand(new StoreLinks(getContext(), mContent.getAttachLinkGroupId(), (List<AttachLink>) ((CommandStatus<?>) result).getData()));
		} else if (command instanceof StoreLinks) {
			setResult(result);
		}
		return result;
	}

	private static class StoreLinks extends WriteDbCommand<List<AttachLink>, AttachLink, Long> {
		private final String mGroupId;

		StoreLinks(Context context, String groupId, List<AttachLink> links) {
			super(context, AttachLink.class, links);
			mGroupId = groupId;
		}

		@Override
		protected CommonResponse<AttachLink, Long> write() throws SQLException {
			Dao<AttachLink, Long> dao = getDao(AttachLink.class);
			DeleteBuilder<AttachLink, Long> delete = dao.deleteBuilder();
			// Every stored link of the group is removed before inserting, so old and new links
			// never mix. SelectArg binds the id as a query argument. An empty list leaves the
			// group with no links.
			delete.where().eq(AttachLink.COL_NAME_GROUP, new SelectArg(mGroupId));
			delete.delete();
			for (AttachLink link : getParams()) {
				dao.create(link);
			}
			return CommonResponse.list(getParams());
		}
	}
}
