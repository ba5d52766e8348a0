package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stand-in for the mail server (test code only, not part of the app): one small HTTP server on
 * 127.0.0.1 that keeps accounts with passwords and tokens, folders, messages with bodies, threads
 * and flags in memory, and answers the app's server commands, computing each answer from its state.
 * <p>
 * Request form (the project's own, one for every command): {@code POST <base>api/<method>} with a
 * JSON object body holding the parameters and {@code "token"} (every method but "auth"). The
 * answer is HTTP 200 with {@code {"status": S, "body": {...}}}; S is OK, NOT_MODIFIED, NO_AUTH, NO_BODY,
 * NO_MSG, ERROR_INVALID_LOGIN, ERROR_FOLDER_NOT_EXIST, FOLDER_ACCESS_DENIED or ERROR, and a failure also carries
 * {@code "error": {"code": n, "description": "..."}}. The methods are the handlers the constructor
 * registers. Messages are picked by "messages" (ids), "threads" (thread ids) and "folder" (alone:
 * the whole folder; with ids: only those in it).
 */
public class MailServer {
	public static final String DEMO_LOGIN = "demo@example.com";
	public static final String DEMO_PASSWORD = "demo";
	public static final long INBOX = 0, SENT = 1, DRAFTS = 2, SPAM = 3, TRASH = 4;
	private static final String[] SYSTEM_NAMES = {"Inbox", "Sent", "Drafts", "Spam", "Trash"};
	private static final long FIRST_USER_FOLDER = 100;

	/** Answers one method; account is null for the methods that take no token. */
	public interface Handler {
		JSONObject handle(Account account, JSONObject params) throws JSONException;
	}

	public static class Account {
		public final String login;
		final String password;
		public final Map<Long, Folder> folders = new TreeMap<>();
		public final Map<String, Message> messages = new LinkedHashMap<>();
		/** Places for the filters, contacts and profile data that later methods keep. */
		public final Map<String, JSONObject> filters = new LinkedHashMap<>();
		public final List<JSONObject> contacts = new ArrayList<>();
		public final JSONObject profile = new JSONObject();
		/** The folders with a password (AccountMethods) the account has logged into. */
		public final Set<Long> openFolders = new HashSet<>();
		/** Rounds of local changes and account data syncs the app has told of; whether it sent the privacy acceptance. */
		public int changeRounds, dataSyncs;
		public boolean privacyAccepted;
		/** What the account's server supports, as user_data tells it. */
		public String features = "threads,meta_threads";
		/** How many "status" requests still get IMAP_ACTIVATION_NOT_READY, as while the account's IMAP is activated. */
		public int imapNotReady;

		Account(String login, String password) {
			this.login = login;
			this.password = password;
		}
	}

	public static class Folder {
		public final long id;
		public String name;
		public long lastModified;
		/** A meta folder: while the account's meta threads are on, the inbox shows it as one row. */
		public boolean meta;

		Folder(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Message {
		public final String id;
		public long folder, date;
		public String thread, from, to, subject, text, html;
		public boolean unread = true, flagged, attach;
		/** How many "body" requests still get NO_BODY, as while the server fetches the body. */
		public int bodyNotReady;

		Message(String id) {
			this.id = id;
		}
	}

	private final Map<String, Handler> mMethods = new HashMap<>();
	public final AttachMethods attaches;
	private final Set<String> mPublicMethods = new HashSet<>();
	public final AdsMethods ads = new AdsMethods(mMethods, mPublicMethods);
	public final ShareMethods shares = new ShareMethods(mMethods);
	private final Map<String, Account> mAccounts = new LinkedHashMap<>();
	private final Map<String, Account> mTokens = new HashMap<>();
	private HttpServer mHttp;
	private long mStamp;
	private int mNextId = 1;
	private long mNextFolderId = FIRST_USER_FOLDER;

	public MailServer() {
		mPublicMethods.add("auth");
		// {login, password} -> {token}
		mMethods.put("auth", (a, p) -> {
			String token = login(p.optString("login"), p.optString("password"));
			return token == null ? error("ERROR_INVALID_LOGIN", 401, "wrong login or password")
					: ok(new JSONObject().put("token", token));
		});
		// {} -> {}; the token stops working
		mMethods.put("logout", (a, p) -> {
			mTokens.remove(p.getString("token"));
			return ok(new JSONObject());
		});
		// {} -> {folders: [folder]}
		mMethods.put("folders", (a, p) -> {
			JSONArray list = new JSONArray();
			for (Folder f : a.folders.values()) {
				list.put(folderJson(a, f));
			}
			return ok(new JSONObject().put("folders", list));
		});
		// {folder, offset, limit, lastModified?} -> {folder, messages: [header]} or NOT_MODIFIED {folder}
		mMethods.put("messages", (a, p) -> {
			Folder f = a.folders.get(p.getLong("folder"));
			if (f == null || locked(a, f) || p.optLong("lastModified", -1) == f.lastModified) {
				return unchangedOrMissing(a, f);
			}
			JSONArray page = new JSONArray();
			for (Message m : page(inFolder(a, f.id), p)) {
				page.put(headerJson(m));
			}
			return ok(new JSONObject().put("folder", folderJson(a, f)).put("messages", page));
		});
		// {folder, offset, limit, lastModified?} -> {folder, threads: [thread]} or NOT_MODIFIED {folder}
		mMethods.put("threads", (a, p) -> {
			Folder f = a.folders.get(p.getLong("folder"));
			if (f == null || locked(a, f) || p.optLong("lastModified", -1) == f.lastModified) {
				return unchangedOrMissing(a, f);
			}
			JSONArray page = new JSONArray();
			for (List<Message> t : page(groups(a, f.id, true), p)) {
				page.put(threadJson(t));
			}
			return ok(new JSONObject().put("folder", folderJson(a, f)).put("threads", page));
		});
		// {thread, folder?} -> {messages: [header]}, NO_MSG when the thread has none
		mMethods.put("thread_messages", (a, p) -> {
			JSONArray list = new JSONArray();
			for (Message m : sorted(a)) {
				if (m.thread.equals(p.getString("thread")) && (!p.has("folder") || m.folder == p.getLong("folder"))) {
					list.put(headerJson(m));
				}
			}
			return list.length() == 0 ? error("NO_MSG", 404, "no such thread") : ok(new JSONObject().put("messages", list));
		});
		// {id} -> header + {text, html}, NO_MSG when it is gone
		mMethods.put("message", (a, p) -> {
			Message m = a.messages.get(p.getString("id"));
			return m == null ? error("NO_MSG", 404, "no such message")
					: ok(headerJson(m).put("text", m.text).put("html", m.html));
		});
		// {selection, unread?, flagged?} -> {}
		mMethods.put("mark", (a, p) -> {
			for (Message m : select(a, p)) {
				boolean unread = p.optBoolean("unread", m.unread), flagged = p.optBoolean("flagged", m.flagged);
				if (unread != m.unread || flagged != m.flagged) {
					m.unread = unread;
					m.flagged = flagged;
					touch(a, m.folder);
				}
			}
			return ok(new JSONObject());
		});
		// {selection, to} -> {}
		mMethods.put("move", (a, p) -> {
			long to = p.getLong("to");
			if (!a.folders.containsKey(to)) {
				return error("ERROR_FOLDER_NOT_EXIST", 404, "no such folder");
			}
			for (Message m : select(a, p)) {
				move(a, m, to);
			}
			return ok(new JSONObject());
		});
		// {selection, spam (default true)} -> {}: to Spam, or back to Inbox
		mMethods.put("spam", (a, p) -> {
			for (Message m : select(a, p)) {
				move(a, m, p.optBoolean("spam", true) ? SPAM : INBOX);
			}
			return ok(new JSONObject());
		});
		// {selection} -> {}: to Trash; what is in Trash goes for good
		mMethods.put("delete", (a, p) -> {
			for (Message m : select(a, p)) {
				if (m.folder == TRASH) {
					a.messages.remove(m.id);
					touch(a, TRASH);
				} else {
					move(a, m, TRASH);
				}
			}
			return ok(new JSONObject());
		});
		// {query, folder?, offset, limit} -> {total, messages: [header]}: subject, addresses and text
		mMethods.put("search", (a, p) -> {
			String query = p.getString("query").toLowerCase(Locale.ROOT);
			List<Message> found = new ArrayList<>();
			for (Message m : sorted(a)) {
				String all = (m.subject + "\n" + m.from + "\n" + m.to + "\n" + m.text).toLowerCase(Locale.ROOT);
				if (all.contains(query) && (!p.has("folder") || m.folder == p.getLong("folder"))) {
					found.add(m);
				}
			}
			JSONArray page = new JSONArray();
			for (Message m : page(found, p)) {
				page.put(headerJson(m));
			}
			return ok(new JSONObject().put("total", found.size()).put("messages", page));
		});
		// {to, cc?, bcc?, from?, subject, body, source?} -> {id}: filed in Sent, in the thread of the message it answers,
		// and in the Inbox of each recipient who has an account here
		mMethods.put("send", (a, p) -> {
			Message source = a.messages.get(p.optString("source"));
			String from = p.optString("from", a.login), to = p.getString("to"), subject = p.optString("subject"), body = p.optString("body");
			Message sent = addMessage(a, SENT, source == null ? null : source.thread, from, to, subject, body, System.currentTimeMillis());
			sent.unread = false;
			for (String address : (to + "," + p.optString("cc") + "," + p.optString("bcc")).split(",")) {
				Account recipient = mAccounts.get(address.replaceAll(".*<|>.*", "").trim());
				if (recipient != null) {
					addMessage(recipient, INBOX, null, from, to, subject, body, sent.date);
				}
			}
			return ok(new JSONObject().put("id", sent.id));
		});
		new AccountMethods(this, mMethods, mPublicMethods, mAccounts, mTokens);
		new MiscMethods(this, mMethods);
		addSyncMethods();
		attaches = new AttachMethods(mMethods);
	}

	/** The methods the app's sync uses besides the ones above. */
	private void addSyncMethods() {
		// {folder, offset, limit, lastModified} -> {lastModified, folders: [folder], messages: [header], threads: [thread],
		// threadsEnabled}: a page of messages, or of threads while threads are on;
		// or NOT_MODIFIED {lastModified, folders} while the stamp holds: the newest of the account's folders, as the answer
		// carries them all; IMAP_ACTIVATION_NOT_READY while the account's IMAP is not yet active
		mMethods.put("status", (a, p) -> {
			if (a.imapNotReady > 0) {
				a.imapNotReady--;
				return error("IMAP_ACTIVATION_NOT_READY", 503, "imap activation not ready");
			}
			Folder f = a.folders.get(p.getLong("folder"));
			if (f == null || locked(a, f)) {
				return unchangedOrMissing(a, f);
			}
			JSONArray folders = new JSONArray();
			long stamp = 0;
			for (Folder folder : a.folders.values()) {
				folders.put(folderJson(a, folder));
				stamp = Math.max(stamp, folder.lastModified);
			}
			JSONObject body = new JSONObject().put("lastModified", stamp).put("folders", folders);
			if (p.optLong("lastModified", -1) == stamp) {
				return new JSONObject().put("status", "NOT_MODIFIED").put("body", body);
			}
			JSONArray page = new JSONArray(), threads = new JSONArray();
			boolean threaded = a.profile.optBoolean(MiscMethods.THREADS);
			for (List<Message> t : page(groups(a, f.id, threaded), p)) {
				if (threaded) {
					threads.put(threadJson(t));
				} else {
					page.put(headerJson(t.get(0)));
				}
			}
			return ok(body.put("messages", page).put("threads", threads).put("threadsEnabled", threaded)
					.put("metaThreads", metaThreads(a, f.id == INBOX && a.profile.optBoolean("metaThreads"))));
		});
		// {id} -> header + {text, html}; NO_MSG when it is gone, NO_BODY while its body is not ready
		mMethods.put("body", (a, p) -> {
			Message m = a.messages.get(p.getString("id"));
			if (m == null) {
				return error("NO_MSG", 404, "no such message");
			}
			if (m.bodyNotReady > 0) {
				m.bodyNotReady--;
				return error("NO_BODY", 503, "body not ready");
			}
			return ok(headerJson(m).put("text", m.text).put("html", m.html));
		});
		// {} -> {suggestions: [{text, type: "contact"}]}: the senders, newest first
		mMethods.put("suggestions", (a, p) -> {
			JSONArray list = new JSONArray();
			for (String from : sorted(a).stream().map(m -> m.from).distinct().collect(Collectors.toList())) {
				list.put(new JSONObject().put("text", from).put("type", "contact"));
			}
			return ok(new JSONObject().put("suggestions", list));
		});
		// {threads: [{thread, folder, unread?, flagged?}]} -> {}: the thread's messages in the folder
		mMethods.put("mark_threads", (a, p) -> {
			JSONArray threads = p.getJSONArray("threads");
			for (int i = 0; i < threads.length(); i++) {
				JSONObject t = threads.getJSONObject(i);
				for (Message m : inFolder(a, t.getLong("folder"))) {
					if (m.thread.equals(t.getString("thread"))) {
						m.unread = t.optBoolean("unread", m.unread);
						m.flagged = t.optBoolean("flagged", m.flagged);
						touch(a, m.folder);
					}
				}
			}
			return ok(new JSONObject());
		});
		// {folder, unread, before} -> {}: the folder's messages not newer than before
		mMethods.put("mark_all", (a, p) -> {
			for (Message m : inFolder(a, p.getLong("folder"))) {
				if (m.date <= p.getLong("before") && m.unread != p.getBoolean("unread")) {
					m.unread = p.getBoolean("unread");
					touch(a, m.folder);
				}
			}
			return ok(new JSONObject());
		});
		// {} -> {}: a round of local changes has been sent
		mMethods.put("sync_end", (a, p) -> {
			a.changeRounds++;
			return ok(new JSONObject());
		});
		// {} -> {}: an account data sync begins
		mMethods.put("sync_start", (a, p) -> {
			a.dataSyncs++;
			return ok(new JSONObject());
		});
		// {} -> {contacts: [{name, email}]}: the account's address book
		mMethods.put("contacts", (a, p) -> ok(new JSONObject().put("contacts", new JSONArray(a.contacts))));
		// {accounts: [login]} -> {}: these accounts accepted the privacy agreement
		mMethods.put("accounts_sync", (a, p) -> {
			for (String login : strings(p.getJSONArray("accounts"))) {
				Account account = mAccounts.get(login);
				if (account != null) {
					account.privacyAccepted = true;
				}
			}
			return ok(new JSONObject());
		});
	}

	/** Starts on an ephemeral port of 127.0.0.1; returns the base URI. */
	public String start() throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mHttp.createContext("/api/", this::serve);
		mHttp.start();
		return getBaseUri();
	}

	public String getBaseUri() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
	}

	public void stop() {
		mHttp.stop(0);
	}

	public synchronized Account addAccount(String login, String password) {
		Account account = new Account(login, password);
		for (int i = 0; i < SYSTEM_NAMES.length; i++) {
			account.folders.put((long) i, new Folder(i, SYSTEM_NAMES[i]));
			touch(account, i);
		}
		mAccounts.put(login, account);
		return account;
	}

	public synchronized Folder addFolder(Account account, String name) {
		Folder folder = new Folder(mNextFolderId++, name);
		account.folders.put(folder.id, folder);
		touch(account, folder.id);
		return folder;
	}

	/** A new unread message; thread null starts a new thread. */
	public synchronized Message addMessage(Account account, long folder, String thread, String from, String to,
			String subject, String text, long date) {
		Message m = new Message(String.valueOf(mNextId++));
		m.folder = folder;
		m.thread = thread != null ? thread : "t" + m.id;
		m.from = from;
		m.to = to;
		m.subject = subject;
		m.text = text;
		m.html = "<html><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</p></body></html>";
		m.date = date;
		account.messages.put(m.id, m);
		touch(account, folder);
		return m;
	}

	/** A new token for the right login and password, else null. */
	public synchronized String login(String login, String password) {
		Account account = mAccounts.get(login);
		if (account == null || !account.password.equals(password)) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		mTokens.put(token, account);
		return token;
	}

	/** The demo account: a few messages, two of them a thread across Inbox and Sent, in a few folders. */
	public synchronized Account seedDemo() {
		Account a = addAccount(DEMO_LOGIN, DEMO_PASSWORD);
		long hour = 3600_000L, now = 1700000000000L;
		String anna = "Anna Petrova <anna@example.com>";
		Message plans = addMessage(a, INBOX, null, anna, DEMO_LOGIN, "Weekend plans", "Shall we go hiking on Saturday?", now - 5 * hour);
		addMessage(a, SENT, plans.thread, DEMO_LOGIN, anna, "Re: Weekend plans", "Yes, let's meet at nine.", now - 4 * hour).unread = false;
		addMessage(a, INBOX, plans.thread, anna, DEMO_LOGIN, "Re: Weekend plans", "Great, see you at the station.", now - 3 * hour);
		Message welcome = addMessage(a, INBOX, null, "Mail Team <team@example.com>", DEMO_LOGIN, "Welcome to your mailbox",
				"Your folders, threads and filters are ready.", now - 48 * hour);
		welcome.unread = false;
		welcome.flagged = true;
		addMessage(a, addFolder(a, "Work").id, null, "Boss <boss@example.com>", DEMO_LOGIN, "Quarterly report",
				"The report is attached.", now - 24 * hour).attach = true;
		addMessage(a, SPAM, null, "Lottery <prize@example.net>", DEMO_LOGIN, "You have won", "Send us your card number.", now - 2 * hour);
		try {
			a.profile.put("firstName", "Demo").put("lastName", "User");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return a;
	}

	synchronized JSONObject answer(String method, JSONObject params) throws JSONException {
		Handler handler = mMethods.get(method);
		if (handler == null) {
			return error("ERROR", 404, "unknown method " + method);
		}
		Account account = mTokens.get(params.optString("token"));
		if (account == null && !mPublicMethods.contains(method)) {
			return error("NO_AUTH", 401, "bad token");
		}
		return handler.handle(account, params);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring("/api/".length()),
					new JSONObject(read(exchange.getRequestBody()))).toString();
		} catch (JSONException | RuntimeException e) {
			answer = "{\"status\":\"ERROR\",\"error\":{\"code\":400,\"description\":" + JSONObject.quote(e.toString()) + "}}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static JSONObject ok(JSONObject body) throws JSONException {
		return new JSONObject().put("status", "OK").put("body", body);
	}

	private static JSONObject error(String status, int code, String description) throws JSONException {
		return new JSONObject().put("status", status)
				.put("error", new JSONObject().put("code", code).put("description", description));
	}

	private static JSONObject unchangedOrMissing(Account a, Folder f) throws JSONException {
		return f == null ? error("ERROR_FOLDER_NOT_EXIST", 404, "no such folder")
				: locked(a, f) ? error("FOLDER_ACCESS_DENIED", 403, "folder password needed")
				: new JSONObject().put("status", "NOT_MODIFIED").put("body", new JSONObject().put("folder", folderJson(a, f)));
	}

	/** Whether the folder has a password, in the profile's folderPasswords. */
	private static boolean restricted(Account account, Folder f) {
		JSONObject passwords = account.profile.optJSONObject("folderPasswords");
		return passwords != null && passwords.has(String.valueOf(f.id));
	}

	private static boolean locked(Account account, Folder f) {
		return restricted(account, f) && !account.openFolders.contains(f.id);
	}

	void touch(Account account, long folderId) {
		Folder folder = account.folders.get(folderId);
		if (folder != null) {
			mStamp = Math.max(mStamp + 1, System.currentTimeMillis());
			folder.lastModified = mStamp;
		}
	}

	private void move(Account account, Message m, long to) {
		if (m.folder != to) {
			touch(account, m.folder);
			m.folder = to;
			touch(account, to);
		}
	}

	/** Newest first. */
	private static List<Message> sorted(Account account) {
		return account.messages.values().stream()
				.sorted(Comparator.comparingLong((Message m) -> -m.date).thenComparing(m -> m.id)).collect(Collectors.toList());
	}

	private static List<Message> inFolder(Account account, long folder) {
		return sorted(account).stream().filter(m -> m.folder == folder).collect(Collectors.toList());
	}

	/** The folder's messages, newest first, in threads or each alone. */
	private static List<List<Message>> groups(Account account, long folder, boolean byThread) {
		return new ArrayList<>(inFolder(account, folder).stream()
				.collect(Collectors.groupingBy(m -> byThread ? m.thread : m.id, LinkedHashMap::new, Collectors.toList())).values());
	}

	private static List<Message> select(Account account, JSONObject p) throws JSONException {
		Set<String> ids = strings(p.optJSONArray("messages")), threads = strings(p.optJSONArray("threads"));
		boolean wholeFolder = ids.isEmpty() && threads.isEmpty() && p.has("folder");
		List<Message> result = new ArrayList<>();
		for (Message m : sorted(account)) {
			if ((!p.has("folder") || m.folder == p.getLong("folder"))
					&& (wholeFolder || ids.contains(m.id) || threads.contains(m.thread))) {
				result.add(m);
			}
		}
		return result;
	}

	private static Set<String> strings(JSONArray array) throws JSONException {
		Set<String> set = new HashSet<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			set.add(array.getString(i));
		}
		return set;
	}

	private static <T> List<T> page(List<T> all, JSONObject p) {
		int from = Math.min(Math.max(p.optInt("offset", 0), 0), all.size());
		return all.subList(from, Math.min(all.size(), from + Math.max(p.optInt("limit", all.size()), 0)));
	}

	private static JSONObject folderJson(Account account, Folder f) throws JSONException {
		int count = 0, unread = 0;
		for (Message m : account.messages.values()) {
			if (m.folder == f.id) {
				count++;
				unread += m.unread ? 1 : 0;
			}
		}
		return new JSONObject().put("id", f.id).put("name", f.name).put("system", f.id < FIRST_USER_FOLDER)
				.put("messages", count).put("unread", unread).put("lastModified", f.lastModified).put("restricted", restricted(account, f));
	}

	private static JSONObject headerJson(Message m) throws JSONException {
		return new JSONObject().put("id", m.id).put("folder", m.folder).put("thread", m.thread).put("from", m.from)
				.put("to", m.to).put("subject", m.subject).put("snippet", m.text.length() > 100 ? m.text.substring(0, 100) : m.text)
				.put("date", m.date).put("unread", m.unread).put("flagged", m.flagged).put("attach", m.attach);
	}

	/** The inbox's meta threads, if shown: one for each meta folder that holds mail, with its newest message and counts. */
	private static JSONArray metaThreads(Account account, boolean shown) throws JSONException {
		JSONArray list = new JSONArray();
		for (Folder f : account.folders.values()) {
			List<Message> mail = inFolder(account, f.id);
			if (shown && f.meta && !mail.isEmpty()) {
				JSONObject counts = folderJson(account, f);
				list.put(new JSONObject().put("folder", f.id).put("name", f.name).put("lastMessage", mail.get(0).id)
						.put("date", mail.get(0).date).put("messages", counts.get("messages")).put("unread", counts.get("unread"))
						.put("newEmails", counts.get("unread")));
			}
		}
		return list;
	}

	/** A thread as one folder shows it: its newest message there, the count there and any flag set there. */
	private static JSONObject threadJson(List<Message> inFolder) throws JSONException {
		Message newest = inFolder.get(0);
		JSONObject json = headerJson(newest).put("id", newest.thread).put("lastMessage", newest.id).put("messages", inFolder.size());
		for (Message m : inFolder) {
			json.put("unread", json.getBoolean("unread") || m.unread).put("flagged", json.getBoolean("flagged") || m.flagged)
					.put("attach", json.getBoolean("attach") || m.attach);
		}
		return json;
	}
}
