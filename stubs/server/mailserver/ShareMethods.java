package mailserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mailserver.MailServer.Handler;

/**
 * Stand-in for the mail server (test code only): invitations to the app, sent by email or SMS
 * from an account, kept in sent. MailServer registers the method.
 */
public class ShareMethods {
	/** The invitations sent: {login, channel, template, to}. */
	public final List<JSONObject> sent = new ArrayList<>();

	ShareMethods(Map<String, Handler> methods) {
		// {channel: email|sms, template, to: [address or phone]} -> {}: 1 to 100 recipients, each fit for the channel
		methods.put("share", (a, p) -> {
			JSONArray to = p.getJSONArray("to");
			boolean email = "email".equals(p.getString("channel"));
			String bad = to.length() == 0 || to.length() > 100 ? "1 to 100 recipients" : null;
			for (int i = 0; bad == null && i < to.length(); i++) {
				if (email ? !to.getString(i).matches("[^@\\s]+@[^@\\s]+") : !to.getString(i).matches("\\+?[0-9 ()-]{3,}")) {
					bad = "cannot send to " + to.getString(i);
				}
			}
			if (bad != null) {
				return new JSONObject().put("status", "ERROR").put("error", new JSONObject().put("code", 400).put("description", bad));
			}
			synchronized (sent) {
				JSONObject invitation = new JSONObject(p.toString()).put("login", a.login);
				invitation.remove("token");
				sent.add(invitation);
			}
			return new JSONObject().put("status", "OK").put("body", new JSONObject());
		});
	}
}
