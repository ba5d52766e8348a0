/*
 * Sends the "user_data" request and wraps the answer's body together with the login in a UserData;
 * its getters read fields from that body on each call, with no parsing up front.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

/**
 * Loads the account's profile from the server.
 */
public class GetUserDataCommand extends ServerCommand<ServerCommandEmailParams, GetUserDataCommand.UserData> {

	public GetUserDataCommand(Context context, ServerCommandEmailParams params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "user_data";
	}

	@Override
	protected UserData onPostExecuteRequest(NetworkCommand.Response response) {
		// The login is read here and stored, so each UserData names the account it was loaded for.
		return new UserData(response.getBody(), getLogin());
	}

	/** The profile fields; each is null when the server has none. */
	public static class UserData {
		private final JSONObject mFields;
		private final String mLogin;

		UserData(JSONObject fields, String login) {
			mFields = fields;
			mLogin = login;
		}

		/** The account the profile was loaded for. */
		public String getLogin() {
			return mLogin;
		}

		private String get(String name) {
			// The null fallback makes a missing field come back as null instead of an empty
			// string.
			return mFields.optString(name, null);
		}

		public String getFirstName() {
			return get("firstName");
		}

		public String getLastName() {
			return get("lastName");
		}

		public String getNickname() {
			return get("nickname");
		}

		public String getBirthday() {
			return get("birthday");
		}

		public String getGender() {
			return get("gender");
		}

		public String getAvatarUrl() {
			return get("avatarUrl");
		}

		public String getVerifiedPhone() {
			return get("phone");
		}

		/** The optional features the account's server supports, comma separated. */
		public String getFeatures() {
			return get("features");
		}

		public boolean isMetaThreadsEnabled() {
			// optBoolean yields false for a missing field, so an answer without it reads as the
			// feature being off; the two flags below behave the same.
			return mFields.optBoolean("metaThreads");
		}

		public boolean isThreadsEnabled() {
			return mFields.optBoolean("threads");
		}

		public boolean isAgreeReceiveNewsletters() {
			return mFields.optBoolean("agreeReceiveNewsletters");
		}
	}
}
