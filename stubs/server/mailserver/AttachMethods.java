package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mailserver.MailServer.Account;
import mailserver.MailServer.Handler;
import mailserver.MailServer.Message;

/**
 * Stand-in for the mail server (test code only): the methods on attachments, which MailServer
 * registers. A message's attachments (addAttach) each have a url that "attach" serves; a cloud one
 * (a link) gets a new url, valid for LINK_LIFE, on every "attach_links", and its old url no longer
 * serves. "body" answers also list the message's attaches [{partId, name, url, size, contentType}]
 * and, when it has links, its linkGroup. "cloud_save" copies attachments into a folder of the
 * account's cloud, up to CLOUD_QUOTA bytes. A message's money transfers have states (setMoney)
 * that "money" lists.
 */
public class AttachMethods {
	public static final long CLOUD_QUOTA = 1 << 20, LINK_LIFE = 24 * 3600_000L;

	public static class Attachment {
		public final String name, contentType;
		public final byte[] data;
		public final boolean link;
		public String url;
		long expires = Long.MAX_VALUE;

		Attachment(String name, String contentType, byte[] data, boolean link) {
			this.name = name;
			this.contentType = contentType;
			this.data = data;
			this.link = link;
		}
	}

	private final Map<Message, List<Attachment>> mAttaches = new HashMap<>();
	private final Map<Message, Map<String, String>> mMoney = new HashMap<>();
	/** Each account's cloud: the files by path. */
	private final Map<Account, Map<String, byte[]>> mClouds = new HashMap<>();
	private int mNextUrl = 1;

	AttachMethods(Map<String, Handler> methods) {
		Handler plainBody = methods.get("body");
		methods.put("body", (a, p) -> {
			JSONObject answer = plainBody.handle(a, p), body = answer.optJSONObject("body");
			List<Attachment> attaches = attaches(a.messages.get(p.getString("id")));
			JSONArray list = new JSONArray();
			for (int i = 0; body != null && i < attaches.size(); i++) {
				if (attaches.get(i).link) {
					body.put("linkGroup", "g" + p.getString("id"));
				} else {
					list.put(json(attaches.get(i)).put("partId", String.valueOf(i)));
				}
			}
			if (body != null) {
				body.put("attaches", list);
			}
			return answer;
		});
		// {message, folder, url} -> {name, contentType, size, data: base64}
		methods.put("attach", (a, p) -> {
			for (Attachment at : attaches(a.messages.get(p.getString("message")))) {
				if (at.url.equals(p.getString("url")) && at.expires > System.currentTimeMillis()) {
					return ok(json(at).put("data", Base64.getEncoder().encodeToString(at.data)));
				}
			}
			return error("ERROR_ATTACH_NOT_FOUND", 404, "no such attachment");
		});
		// {group, from, message} -> {links: [{name, url, size, contentType, expires}]}: new urls
		methods.put("attach_links", (a, p) -> {
			JSONArray links = new JSONArray();
			for (Attachment at : attaches(a.messages.get(p.getString("message")))) {
				if (at.link) {
					at.url = "link/" + mNextUrl++;
					at.expires = System.currentTimeMillis() + LINK_LIFE;
					links.put(json(at).put("expires", at.expires));
				}
			}
			return ok(new JSONObject().put("links", links));
		});
		// {folder, attaches: [url]} -> {folder, files: [name]}
		methods.put("cloud_save", (a, p) -> {
			Map<String, byte[]> cloud = mClouds.computeIfAbsent(a, k -> new LinkedHashMap<>());
			List<Attachment> chosen = new ArrayList<>();
			long size = cloud.values().stream().mapToLong(d -> d.length).sum();
			Set<String> urls = new HashSet<>();
			for (int i = 0; i < p.getJSONArray("attaches").length(); i++) {
				urls.add(p.getJSONArray("attaches").getString(i));
			}
			for (Message m : a.messages.values()) {
				for (Attachment at : attaches(m)) {
					if (urls.contains(at.url)) {
						chosen.add(at);
						size += at.data.length;
					}
				}
			}
			if (size > CLOUD_QUOTA) {
				return error("ERROR_CLOUD_IS_FULL", 507, "the cloud is full");
			}
			String folder = p.getString("folder");
			JSONArray files = new JSONArray();
			for (Attachment at : chosen) {
				cloud.put(folder + "/" + at.name, at.data);
				files.put(at.name);
			}
			return ok(new JSONObject().put("folder", folder).put("files", files));
		});
		// {message} -> {transfers: [{id, state}]}
		methods.put("money", (a, p) -> {
			JSONArray transfers = new JSONArray();
			for (Map.Entry<String, String> t : mMoney.getOrDefault(a.messages.get(p.getString("message")), new HashMap<>()).entrySet()) {
				transfers.put(new JSONObject().put("id", t.getKey()).put("state", t.getValue()));
			}
			return ok(new JSONObject().put("transfers", transfers));
		});
	}

	/** A new attachment of the message; link: kept in the cloud and sent as a link. */
	public Attachment addAttach(Message m, String name, String contentType, byte[] data, boolean link) {
		Attachment at = new Attachment(name, contentType, data, link);
		at.url = (link ? "link/" : "attach/") + mNextUrl++;
		mAttaches.computeIfAbsent(m, k -> new ArrayList<>()).add(at);
		m.attach = true;
		return at;
	}

	/** Sets the state (ACTIVE, CANCELLED, COMPLETED) of the message's money transfer. */
	public void setMoney(Message m, String id, String state) {
		mMoney.computeIfAbsent(m, k -> new LinkedHashMap<>()).put(id, state);
	}

	private List<Attachment> attaches(Message m) {
		return mAttaches.getOrDefault(m, new ArrayList<>());
	}

	private static JSONObject json(Attachment at) throws JSONException {
		return new JSONObject().put("name", at.name).put("url", at.url).put("size", at.data.length).put("contentType", at.contentType);
	}

	private static JSONObject ok(JSONObject body) throws JSONException {
		return new JSONObject().put("status", "OK").put("body", body);
	}

	private static JSONObject error(String status, int code, String description) throws JSONException {
		return new JSONObject().put("status", status)
				.put("error", new JSONObject().put("code", code).put("description", description));
	}
}
