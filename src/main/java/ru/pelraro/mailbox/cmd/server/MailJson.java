package ru.pelraro.mailbox.cmd.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads the folders and message headers of server answers, and writes id lists into requests.
 */
public final class MailJson {

	private MailJson() {
	}

	/** A folder of the account as listed: {id, name, messages, unread}; its index is its place. */
	public static MailBoxFolder folder(JSONObject json, String account, int index) throws JSONException {
		MailBoxFolder folder = new MailBoxFolder(json.getString("name"), json.getLong("id"));
		folder.setAccountName(account);
		folder.setIndex(index);
		folder.setMessagesCount(json.optInt("messages"));
		folder.setUnreadCount(json.optInt("unread"));
		return folder;
	}

	public static List<MailBoxFolder> folders(JSONArray array, String account) throws JSONException {
		List<MailBoxFolder> folders = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			folders.add(folder(array.getJSONObject(i), account, i));
		}
		return folders;
	}

	/** A header: {id, folder, thread, from, to, subject, snippet, date, unread, flagged, attach}. */
	public static MailMessage message(JSONObject json, String account) throws JSONException {
		MailMessage message = new MailMessage();
		message.setId(json.getString("id"));
		message.setAccountName(account);
		message.setFolderId(json.getLong("folder"));
		message.setMailThreadId(json.optString("thread", null));
		message.setFrom(json.optString("from"));
		message.setTo(json.optString("to"));
		message.setSubject(json.optString("subject"));
		message.setSnippet(json.optString("snippet"));
		message.setDate(json.optLong("date"));
		message.setUnread(json.optBoolean("unread"));
		message.setFlagged(json.optBoolean("flagged"));
		message.setHasAttaches(json.optBoolean("attach"));
		return message;
	}

	public static List<MailMessage> messages(JSONArray array, String account) throws JSONException {
		List<MailMessage> messages = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			messages.add(message(array.getJSONObject(i), account));
		}
		return messages;
	}

	public static JSONArray ids(Iterable<?> ids) {
		JSONArray array = new JSONArray();
		for (Object id : ids) {
			array.put(String.valueOf(id));
		}
		return array;
	}
}
