package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import mailserver.MailServer.Account;
import mailserver.MailServer.Folder;
import mailserver.MailServer.Handler;
import mailserver.MailServer.Message;

/**
 * Stand-in for the mail server (test code only): the methods on the account, its profile, phone
 * and sessions, its folders and filters, and on mail by sender, which MailServer registers. The
 * profile fields live in Account.profile: firstName, lastName, nickname, birthday, gender,
 * avatarUrl, phone (verified), metaThreads, the consents, folderPasswords ({id: password}) and
 * sms, the last code the account's phone got, which a test reads as the user would. A phone step
 * opens a session with an SMS code of CODE_LENGTH digits; MAX_ATTEMPTS wrong codes end it with
 * ATTEMPTS_EXCEEDED {attempts}.
 */
class AccountMethods {
	static final int CODE_LENGTH = 6, MAX_ATTEMPTS = 3, MAX_AVATAR_BYTES = 1 << 20;
	private static final String DELETE_ACCOUNT = "DELETE_ACCOUNT", CHECK_PHONE = "CHECK_PHONE", CHANGE_PHONE = "CHANGE_PHONE";
	private static final String[] EDITABLE = {"firstName", "lastName", "privacyPolicyAccepted", "denyPersonalDataProcessing", "agreeReceiveNewsletters"};

	/** A phone step waiting for its code. */
	private static class Step {
		final Account account;
		final String target, phone, code;
		int attempts;

		Step(Account account, String target, String phone, String code) {
			this.account = account;
			this.target = target;
			this.phone = phone;
			this.code = code;
		}
	}

	private final MailServer mServer;
	private final Map<String, Account> mAccounts, mTokens;
	private final Map<String, Step> mSteps = new HashMap<>();
	/** The key a checked phone gives for changing it. */
	private final Map<Account, String> mChangeKeys = new HashMap<>();
	private final JSONObject mConfiguration = new JSONObject(), mProperties = new JSONObject();
	private final Random mRandom = new Random();
	private int mNextFilterId = 1;

	AccountMethods(MailServer server, Map<String, Handler> methods, Set<String> publicMethods, Map<String, Account> accounts,
			Map<String, Account> tokens) {
		mServer = server;
		mAccounts = accounts;
		mTokens = tokens;
		try {
			mConfiguration.put("common_mail_adapter_preferred", false).put("safety_verification_enabled", true);
			mProperties.put("smart_reply_suggestion", "Thanks!|Sounds good.|See you there.");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		publicMethods.add("configuration");
		publicMethods.add("system_properties");
		// {} -> {configuration}
		methods.put("configuration", (a, p) -> ok(new JSONObject().put("configuration", mConfiguration)));
		// {} -> {properties}
		methods.put("system_properties", (a, p) -> ok(new JSONObject().put("properties", mProperties)));
		// {} -> the profile fields, the thread mode (threads) and the account's features
		methods.put("user_data", (a, p) -> {
			JSONObject body = new JSONObject();
			for (String key : new String[]{"firstName", "lastName", "nickname", "birthday", "gender", "avatarUrl", "phone", "metaThreads", "agreeReceiveNewsletters"}) {
				body.putOpt(key, a.profile.opt(key));
			}
			return ok(body.put("threads", a.profile.optBoolean(MiscMethods.THREADS)).put("features", a.features));
		});
		// {fields: {name: value}} -> {}; only the editable fields
		methods.put("user_edit", (a, p) -> {
			JSONObject fields = p.getJSONObject("fields");
			for (String key : EDITABLE) {
				a.profile.putOpt(key, fields.opt(key));
			}
			return ok(new JSONObject());
		});
		// {phone} -> {operator}: named by the code after the country's
		methods.put("phone_operator", (a, p) -> {
			String digits = digits(p.getString("phone"));
			return digits.length() < 4 ? error("ERROR", 400, "bad phone")
					: ok(new JSONObject().put("operator", "Operator " + digits.substring(1, 4)));
		});
		// {image: base64} -> {avatarUrl}; FILE_TOO_LARGE or UNSUPPORTED_FORMAT (PNG, JPEG and GIF pass)
		methods.put("avatar", (a, p) -> {
			byte[] image = Base64.getDecoder().decode(p.getString("image"));
			if (image.length > MAX_AVATAR_BYTES) {
				return error("ERROR", 413, "FILE_TOO_LARGE");
			}
			boolean png = image.length > 4 && image[0] == (byte) 0x89 && image[1] == 'P',
					jpeg = image.length > 3 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8,
					gif = image.length > 3 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F';
			if (!png && !jpeg && !gif) {
				return error("ERROR", 415, "UNSUPPORTED_FORMAT");
			}
			a.profile.put("avatarUrl", mServer.getBaseUri() + "avatars/" + a.login + "/" + image.length);
			return ok(new JSONObject().put("avatarUrl", a.profile.getString("avatarUrl")));
		});
		// {} -> {}: every token of the account stops working
		methods.put("sessions_terminate", (a, p) -> {
			mTokens.values().removeIf(account -> account == a);
			return ok(new JSONObject());
		});
		// {} -> {session, phone, codeLength}: a code goes to the verified phone
		methods.put("account_delete", (a, p) -> start(a, DELETE_ACCOUNT, null));
		methods.put("phone_check", (a, p) -> start(a, CHECK_PHONE, null));
		// {phone, target, extra} -> {session, phone, codeLength}: a new code; for CHANGE_PHONE extra is the key
		methods.put("tokens_send", (a, p) -> {
			String target = p.getString("target");
			if (CHANGE_PHONE.equals(target)) {
				return changePhone(a, p.getString("phone"), p.optString("extra"));
			}
			return digits(p.getString("phone")).equals(digits(a.profile.optString("phone"))) ? start(a, target, null)
					: error("ERROR", 400, "not the verified phone");
		});
		// {phone, key} -> {session, phone, codeLength}: a code goes to the new phone
		methods.put("phone_change", (a, p) -> changePhone(a, p.getString("phone"), p.optString("key")));
		// {phone, code} -> {}: the account is gone
		methods.put("account_delete_confirm", (a, p) -> {
			JSONObject refused = confirm(a, DELETE_ACCOUNT, p);
			if (refused != null) {
				return refused;
			}
			mAccounts.remove(a.login);
			mTokens.values().removeIf(account -> account == a);
			return ok(new JSONObject());
		});
		// {phone, code} -> {token}: the key for changing the phone
		methods.put("phone_check_confirm", (a, p) -> {
			JSONObject refused = confirm(a, CHECK_PHONE, p);
			if (refused != null) {
				return refused;
			}
			mChangeKeys.put(a, UUID.randomUUID().toString());
			return ok(new JSONObject().put("token", mChangeKeys.get(a)));
		});
		// {phone, code} -> {phone}: the new phone is the verified one
		methods.put("phone_change_confirm", (a, p) -> {
			JSONObject refused = confirm(a, CHANGE_PHONE, p);
			if (refused != null) {
				return refused;
			}
			mChangeKeys.remove(a);
			a.profile.put("phone", p.getString("phone"));
			return ok(new JSONObject().put("phone", p.getString("phone")));
		});
		// {name} -> {id}
		methods.put("folder_create", (a, p) -> {
			String name = p.getString("name").trim();
			if (name.isEmpty() || folderNamed(a, name) != null) {
				return error("ERROR", 409, "bad or taken folder name");
			}
			return ok(new JSONObject().put("id", mServer.addFolder(a, name).id));
		});
		// {folder, name} -> {}
		methods.put("folder_rename", (a, p) -> {
			Folder f = a.folders.get(p.getLong("folder"));
			String name = p.getString("name").trim();
			if (f == null) {
				return error("ERROR_FOLDER_NOT_EXIST", 404, "no such folder");
			}
			Folder same = folderNamed(a, name);
			if (f.id <= MailServer.TRASH || name.isEmpty() || same != null && same != f) {
				return error("ERROR", 409, "the folder cannot have this name");
			}
			f.name = name;
			touch(f);
			return ok(new JSONObject());
		});
		// {folder} -> {}: its mail goes to Trash
		methods.put("folder_delete", (a, p) -> {
			Folder f = a.folders.get(p.getLong("folder"));
			if (f == null) {
				return error("ERROR_FOLDER_NOT_EXIST", 404, "no such folder");
			}
			if (f.id <= MailServer.TRASH) {
				return error("ERROR", 403, "a system folder stays");
			}
			for (Message msg : a.messages.values()) {
				if (msg.folder == f.id) {
					msg.folder = MailServer.TRASH;
				}
			}
			a.folders.remove(f.id);
			touch(a.folders.get(MailServer.TRASH));
			return ok(new JSONObject());
		});
		// {folder, password} -> {}, FOLDER_ACCESS_DENIED for a wrong password; the folder then opens to the account
		methods.put("folder_login", (a, p) -> {
			if (!a.folders.containsKey(p.getLong("folder"))) {
				return error("ERROR_FOLDER_NOT_EXIST", 404, "no such folder");
			}
			JSONObject passwords = a.profile.optJSONObject("folderPasswords");
			String password = passwords == null ? null : passwords.optString(p.getString("folder"), null);
			if (password != null && !password.equals(p.optString("password"))) {
				return error("FOLDER_ACCESS_DENIED", 403, "wrong folder password");
			}
			a.openFolders.add(p.getLong("folder"));
			return ok(new JSONObject());
		});
		// {} -> {filters: [{id, from, folder, read}]}
		methods.put("filters", (a, p) -> ok(new JSONObject().put("filters", new JSONArray(a.filters.values()))));
		// {from, folder, read, applyTo} -> {id, alreadyExist}: senders with a filter are left out
		methods.put("filter_create", (a, p) -> saveFilter(a, null, p));
		// {id, from, folder, read, applyTo} -> {id, alreadyExist}
		methods.put("filter_update", (a, p) -> a.filters.containsKey(p.getString("id")) ? saveFilter(a, p.getString("id"), p)
				: error("ERROR", 404, "no such filter"));
		// {ids} -> {}
		methods.put("filter_delete", (a, p) -> {
			boolean found = false;
			for (String id : strings(p.getJSONArray("ids"))) {
				found |= a.filters.remove(id) != null;
			}
			return found ? ok(new JSONObject()) : error("ERROR", 404, "no such filter");
		});
		// {from} -> {exists, from}: those of the senders that a filter has
		methods.put("filter_exists", (a, p) -> {
			List<String> taken = filtered(a, addresses(p.getJSONArray("from")), null);
			return ok(new JSONObject().put("exists", !taken.isEmpty()).put("from", new JSONArray(taken)));
		});
		// {messages, unread} -> {count, senders}: the mail from the senders of these messages, Spam and Trash aside
		methods.put("count_by_senders", (a, p) -> {
			Set<String> senders = senders(a, p);
			return ok(new JSONObject().put("count", fromSenders(a, senders, p.optBoolean("unread")).size())
					.put("senders", new JSONArray(senders)));
		});
		// {messages, unread} -> {messages}: that mail goes to Spam
		methods.put("remove_spam", (a, p) -> {
			JSONArray moved = new JSONArray();
			for (Message msg : fromSenders(a, senders(a, p), p.optBoolean("unread"))) {
				touch(a.folders.get(msg.folder));
				msg.folder = MailServer.SPAM;
				moved.put(msg.id);
			}
			touch(a.folders.get(MailServer.SPAM));
			return ok(new JSONObject().put("messages", moved));
		});
	}

	/** Opens the account's step for target and sends its code to phone, the verified one when null. */
	private JSONObject start(Account a, String target, String phone) throws JSONException {
		String to = phone != null ? phone : a.profile.optString("phone");
		String digits = digits(to);
		if (digits.length() < 4) {
			return error("ERROR", 400, "no phone to send a code to");
		}
		mSteps.values().removeIf(s -> s.account == a && s.target.equals(target));
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			code.append(mRandom.nextInt(10));
		}
		String session = UUID.randomUUID().toString();
		mSteps.put(session, new Step(a, target, to, code.toString()));
		a.profile.put("sms", code.toString());
		return ok(new JSONObject().put("session", session)
				.put("phone", Integer.parseInt(digits.substring(digits.length() - 4))).put("codeLength", CODE_LENGTH));
	}

	private JSONObject changePhone(Account a, String phone, String key) throws JSONException {
		return key.equals(mChangeKeys.get(a)) ? start(a, CHANGE_PHONE, phone) : error("ERROR", 403, "the phone was not checked");
	}

	/** Null when params hold the code of the account's step for target, else the refusal. */
	private JSONObject confirm(Account a, String target, JSONObject params) throws JSONException {
		for (Iterator<Step> it = mSteps.values().iterator(); it.hasNext(); ) {
			Step step = it.next();
			if (step.account != a || !step.target.equals(target)) {
				continue;
			}
			if (!digits(step.phone).equals(digits(params.getString("phone")))) {
				return error("ERROR", 400, "the code went to another phone");
			}
			if (step.code.equals(params.getString("code"))) {
				it.remove();
				return null;
			}
			if (++step.attempts < MAX_ATTEMPTS) {
				return error("ERROR", 401, "wrong code");
			}
			it.remove();
			return error("ATTEMPTS_EXCEEDED", 429, "too many wrong codes").put("body", new JSONObject().put("attempts", step.attempts));
		}
		return error("ERROR", 404, "no code was sent");
	}

	private JSONObject saveFilter(Account a, String id, JSONObject p) throws JSONException {
		Folder to = a.folders.get(p.getLong("folder"));
		if (to == null) {
			return error("ERROR_FOLDER_NOT_EXIST", 404, "no such folder");
		}
		Set<String> senders = addresses(p.getJSONArray("from"));
		List<String> from = new ArrayList<>(), taken = filtered(a, senders, id);
		for (String sender : senders) {
			if (!taken.contains(sender)) {
				from.add(sender);
			}
		}
		if (from.isEmpty()) {
			return error("ERROR", 409, "every sender has a filter").put("body", new JSONObject().put("alreadyExist", new JSONArray(taken)));
		}
		String filterId = id != null ? id : String.valueOf(mNextFilterId++);
		boolean read = p.optBoolean("read");
		a.filters.put(filterId, new JSONObject().put("id", filterId).put("from", new JSONArray(from)).put("folder", to.id).put("read", read));
		JSONArray applyTo = p.optJSONArray("applyTo");
		for (int i = 0; applyTo != null && i < applyTo.length(); i++) {
			for (Message msg : a.messages.values()) {
				if (msg.folder == applyTo.getLong(i) && from.contains(email(msg.from))) {
					touch(a.folders.get(msg.folder));
					msg.folder = to.id;
					msg.unread &= !read;
				}
			}
		}
		touch(to);
		return ok(new JSONObject().put("id", filterId).put("alreadyExist", new JSONArray(taken)));
	}

	/** Those of the senders that a filter other than except has. */
	private static List<String> filtered(Account a, Set<String> senders, String except) throws JSONException {
		List<String> taken = new ArrayList<>();
		for (JSONObject filter : a.filters.values()) {
			if (!filter.getString("id").equals(except)) {
				for (String sender : strings(filter.getJSONArray("from"))) {
					if (senders.contains(sender) && !taken.contains(sender)) {
						taken.add(sender);
					}
				}
			}
		}
		return taken;
	}

	private static Set<String> senders(Account a, JSONObject p) throws JSONException {
		Set<String> senders = new LinkedHashSet<>();
		for (String id : strings(p.optJSONArray("messages"))) {
			Message msg = a.messages.get(id);
			if (msg != null) {
				senders.add(email(msg.from));
			}
		}
		return senders;
	}

	private static List<Message> fromSenders(Account a, Set<String> senders, boolean unreadOnly) {
		List<Message> found = new ArrayList<>();
		for (Message msg : a.messages.values()) {
			if (msg.folder != MailServer.SPAM && msg.folder != MailServer.TRASH && (msg.unread || !unreadOnly)
					&& senders.contains(email(msg.from))) {
				found.add(msg);
			}
		}
		return found;
	}

	private static Folder folderNamed(Account a, String name) {
		for (Folder f : a.folders.values()) {
			if (f.name.equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	private static void touch(Folder f) {
		if (f != null) {
			f.lastModified = Math.max(f.lastModified + 1, System.currentTimeMillis());
		}
	}

	/** The address of "Name <address>", in lower case. */
	private static String email(String from) {
		int start = from.lastIndexOf('<'), end = from.lastIndexOf('>');
		return (start >= 0 && end > start ? from.substring(start + 1, end) : from).trim().toLowerCase(Locale.ROOT);
	}

	private static String digits(String phone) {
		return phone.replaceAll("\\D", "");
	}

	private static Set<String> addresses(JSONArray array) throws JSONException {
		Set<String> set = new LinkedHashSet<>();
		for (String value : strings(array)) {
			set.add(email(value));
		}
		return set;
	}

	private static Set<String> strings(JSONArray array) throws JSONException {
		Set<String> set = new LinkedHashSet<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			set.add(array.getString(i));
		}
		return set;
	}

	private static JSONObject ok(JSONObject body) throws JSONException {
		return new JSONObject().put("status", "OK").put("body", body);
	}

	private static JSONObject error(String status, int code, String description) throws JSONException {
		return new JSONObject().put("status", status)
				.put("error", new JSONObject().put("code", code).put("description", description));
	}
}
