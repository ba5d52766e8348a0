/*
 * Builds one "mark_threads" request from thread representations collected with Params.Builder. For
 * each representation it sends the thread id and folder, plus only the marks that its change
 * bitmask flags. The answer body is not read, and an OK answer gives an empty PostResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the local read and flag marks of threads in folders ("mark_threads"): for each thread
 * representation its folder and the marks that changed locally.
 */
public class MarkThreadCommand extends ServerCommand<MarkThreadCommand.Params, PostResult> {

	public MarkThreadCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "mark_threads";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		JSONArray threads = new JSONArray();
		for (MailThreadRepresentation representation : getParams().mRepresentations) {
			// Thread and folder go in for every representation, so one whose changes carry neither
			// bit is still sent, with no marks.
			JSONObject thread = new JSONObject().put("thread", representation.getMailThread().getId())
					.put("folder", representation.getFolderId());
			// Each bit decides whether its current state is sent: with changes equal to
			// FLAG_UNFLAG alone, only "flagged" goes out.
			if ((representation.getChanges() & ChangesBitmask.READ_UNREAD) != 0) {
				thread.put("unread", representation.isUnread());
			}
			if ((representation.getChanges() & ChangesBitmask.FLAG_UNFLAG) != 0) {
				thread.put("flagged", representation.isFlagged());
			}
			threads.put(thread);
		}
		return new JSONObject().put("threads", threads);
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}

	public static class Params extends MailboxRequest {
		private final List<MailThreadRepresentation> mRepresentations;

		Params(MailboxContext mailboxContext, List<MailThreadRepresentation> representations) {
			super(mailboxContext);
			mRepresentations = representations;
		}

		/** The ids of the representations whose marks are sent. */
		public List<Long> getIds() {
			// These are the representations' own ids, not the thread ids the request carries.
			List<Long> ids = new ArrayList<>();
			for (MailThreadRepresentation representation : mRepresentations) {
				ids.add(representation.getId());
			}
			return ids;
		}

		public static class Builder {
			private final List<MailThreadRepresentation> mRepresentations = new ArrayList<>();

			public Builder add(MailThreadRepresentation representation) {
				mRepresentations.add(representation);
				return this;
			}

			public Params build(MailboxContext mailboxContext) {
				// The collected list is copied, so adding to the builder afterwards does not
				// change Params already built.
				return new Params(mailboxContext, new ArrayList<>(mRepresentations));
			}
		}
	}
}
