/*
 * Turns the server's JSON answers into folder, message header, thread and meta-thread objects
 * tagged with the account, and turns ids into a JSON array of strings for requests. Each list
 * method walks its array in order and hands each element to the single-object reader. A null array
 * gives an empty list, while a bad element stops the whole list with a JSONException. Keys read
 * with get are required, and keys read with opt fall back to empty strings, zero or false.
 */
package ru.pelraro.mailbox.cmd.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Reads the folders, message headers and threads of server answers, and writes id lists into requests.
 */
public final class MailJson {

	private MailJson() {
	}

	/** A folder of the account as listed: {id, name, messages, unread, restricted (has a password)}; its index is its place. */
	public static MailBoxFolder folder(JSONObject json, String account, int index) throws JSONException {
		// Name and id are required: getString and getLong throw JSONException when either is
		// missing, while the counts and the restricted flag default to 0 and false.
		MailBoxFolder folder = new MailBoxFolder(json.getString("name"), json.getLong("id"));
		folder.setAccountName(account);
		folder.setIndex(index);
		folder.setMessagesCount(json.optInt("messages"));
		folder.setUnreadCount(json.optInt("unread"));
		folder.setAccessRestricted(json.optBoolean("restricted"));
		return folder;
	}

	public static List<MailBoxFolder> folders(JSONArray array, String account) throws JSONException {
		List<MailBoxFolder> folders = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// The array position becomes the folder's index, so the second folder listed gets
			// index 1.
			folders.add(folder(array.getJSONObject(i), account, i));
		}
		return folders;
	}

	/** A header: {id, folder, thread, from, to, subject, snippet, date, unread, flagged, attach}. */
	public static MailMessage message(JSONObject json, String account) throws JSONException {
		MailMessage message = new MailMessage();
		// Only id and folder are required here; the text fields default to empty strings and the
		// date to 0.
		message.setId(json.getString("id"));
		message.setAccountName(account);
		message.setFolderId(json.getLong("folder"));
		// The fallback is null, so a header without "thread" leaves the thread id null rather than
		// an empty string.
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

	/** A thread as a folder shows it: the header of its newest message there with {id (the thread's), lastMessage, messages}. */
	public static MailThread thread(JSONObject json, String account) throws JSONException {
		MailThreadRepresentation representation = new MailThreadRepresentation();
		// Unlike in message(), folder, lastMessage and messages are all required here; the
		// remaining fields default as in a header.
		representation.setFolderId(json.getLong("folder"));
		representation.setLastMessageId(json.getString("lastMessage"));
		representation.setMessagesCount(json.getInt("messages"));
		representation.setFrom(json.optString("from"));
		representation.setTo(json.optString("to"));
		representation.setSubject(json.optString("subject"));
		representation.setSnippet(json.optString("snippet"));
		representation.setDate(json.optLong("date"));
		representation.setUnread(json.optBoolean("unread"));
		representation.setFlagged(json.optBoolean("flagged"));
		representation.setHasAttach(json.optBoolean("attach"));
		// The thread is keyed by the answer's id and gets this folder's view added as a
		// representation, so a thread listed twice in one array comes back as two separate
		// MailThread objects.
		MailThread thread = new MailThread(json.getString("id"), account);
		thread.addRepresentation(representation);
		return thread;
	}

	public static List<MailThread> threads(JSONArray array, String account) throws JSONException {
		List<MailThread> threads = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			threads.add(thread(array.getJSONObject(i), account));
		}
		return threads;
	}

	/** The inbox's meta threads: {folder, name, lastMessage, date, messages, unread, newEmails} each. */
	public static List<MetaThread> metaThreads(JSONArray array, String account) throws JSONException {
		List<MetaThread> metaThreads = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			MetaThread metaThread = new MetaThread();
			metaThread.setAccountName(account);
			// Only folder is required; a meta thread without lastMessage gets an empty id, not
			// null.
			metaThread.setFolderId(json.getLong("folder"));
			metaThread.setName(json.optString("name"));
			metaThread.setLastMessageId(json.optString("lastMessage"));
			metaThread.setDate(json.optLong("date"));
			metaThread.setMessagesCount(json.optInt("messages"));
			metaThread.setUnreadCount(json.optInt("unread"));
			metaThread.setNewEmailsCount(json.optInt("newEmails"));
			metaThreads.add(metaThread);
		}
		return metaThreads;
	}

	public static JSONArray ids(Iterable<?> ids) {
		JSONArray array = new JSONArray();
		for (Object id : ids) {
			// Each id goes in as its String.valueOf text, so Long ids and String ids both reach
			// the server as JSON strings.
			array.put(String.valueOf(id));
		}
		return array;
	}
}
