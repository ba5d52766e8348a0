/*
 * Sends the group, sender and message ids under the attach_links method, and turns each element of
 * the answer's links array into an AttachLink tagged with the requested group id. Any JSON shape
 * error becomes a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server for fresh links to a message's cloud attachments ("attach_links"): the answer
 * {links: [{name, url, size, contentType, expires}]} gives the links of the group.
 */
public class AttachLinkLoadCommand extends ServerCommand<AttachLinkLoadCommand.Params, List<AttachLink>> {

	public AttachLinkLoadCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "attach_links";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		// The keys sent are group, from and message, all taken from Params.
		return new JSONObject().put("group", getParams().mGroupId).put("from", getParams().mFrom).put("message", getParams().mMessageId);
	}

	@Override
	protected List<AttachLink> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			JSONArray array = response.getBody().getJSONArray("links");
			List<AttachLink> links = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject link = array.getJSONObject(i);
				// name and url are required and throw JSONException when absent. size and expires
				// default to 0 and contentType to null, so links that lack those fields still
				// load.
				links.add(new AttachLink(getParams().mGroupId, link.getString("name"), link.getString("url"), link.optLong("size"),
						link.optString("contentType", null), link.optLong("expires")));
			}
			return links;
		} catch (JSONException e) {
			// A missing links array or one bad element fails the whole result; no partial list is
			// returned.
			throw new NetworkCommand.PostExecuteException("bad links", e);
		}
	}

	/**
	 * Extends MailboxRequest, so it carries the mailbox context along with the three ids.
	 */
	public static class Params extends MailboxRequest {
		private final String mGroupId;
		private final String mFrom;
		private final String mMessageId;

		public Params(MailboxContext mailboxContext, String groupId, String from, String messageId) {
			super(mailboxContext);
			mGroupId = groupId;
			mFrom = from;
			mMessageId = messageId;
		}
	}
}
