package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import mailserver.MailServer.Account;
import mailserver.MailServer.Handler;
import mailserver.MailServer.Message;

/**
 * Stand-in for the mail server (test code only): quick and suggested replies, the account's options
 * (meta threads, helpers such as thread mode, push rules) kept in Account.profile, and the
 * cancelling of money transfers. MailServer registers these methods.
 */
class MiscMethods {
	/** The profile field of the thread helper (index 1), which "status" reports as threadsEnabled. */
	static final String THREADS = "helper_1";

	MiscMethods(final MailServer server, Map<String, Handler> methods) {
		// {id, text} -> {id}: the reply goes to the sender, in the message's thread, and lands in Sent
		methods.put("reply", (a, p) -> {
			Message original = a.messages.get(p.getString("id"));
			if (original == null) {
				return error("NO_MSG", "no such message");
			}
			String subject = original.subject.startsWith("Re: ") ? original.subject : "Re: " + original.subject;
			Message reply = server.addMessage(a, MailServer.SENT, original.thread, a.login, original.from, subject,
					p.getString("text"), System.currentTimeMillis());
			reply.unread = false;
			return ok(new JSONObject().put("id", reply.id));
		});
		// {id} -> {replies: [text]}: answers to a question, or thanks
		methods.put("smart_reply", (a, p) -> {
			Message message = a.messages.get(p.getString("id"));
			if (message == null) {
				return error("NO_MSG", "no such message");
			}
			String[] replies = message.text.trim().endsWith("?") ? new String[]{"Yes.", "No.", "Let me check."}
					: new String[]{"Thanks!", "Got it.", "Sounds good."};
			return ok(new JSONObject().put("replies", new JSONArray(replies)));
		});
		// {enabled} -> {}: user_data reports it as metaThreads; the inbox's status changes with it
		methods.put("meta_threads", (a, p) -> {
			a.profile.put("metaThreads", p.getBoolean("enabled"));
			server.touch(a, MailServer.INBOX);
			return ok(new JSONObject());
		});
		// {index, enabled} -> {}
		methods.put("helper", (a, p) -> {
			a.profile.put("helper_" + p.getInt("index"), p.getBoolean("enabled"));
			return ok(new JSONObject());
		});
		// {filters: [{id, enabled}]} -> {}: the push rules of the account's device
		methods.put("push_settings", (a, p) -> {
			a.profile.put("pushFilters", p.getJSONArray("filters"));
			return ok(new JSONObject());
		});
		// {id} -> {}: the money transfer is cancelled
		methods.put("money_cancel", (a, p) -> {
			if (!a.profile.has("cancelledMoney")) {
				a.profile.put("cancelledMoney", new JSONArray());
			}
			a.profile.getJSONArray("cancelledMoney").put(p.getString("id"));
			return ok(new JSONObject());
		});
	}

	private static JSONObject ok(JSONObject body) throws JSONException {
		return new JSONObject().put("status", "OK").put("body", body);
	}

	private static JSONObject error(String status, String description) throws JSONException {
		return new JSONObject().put("status", status).put("error", new JSONObject().put("code", 404).put("description", description));
	}
}
