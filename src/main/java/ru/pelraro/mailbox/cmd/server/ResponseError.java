package ru.pelraro.mailbox.cmd.server;

import org.json.JSONObject;

/**
 * The error part of a server answer: {@code "error": {"code": n, "description": "..."}}.
 */
public final class ResponseError {

	/** Carried as the data of a failed status. */
	public static class Data {
		public final int code;
		public final String description;

		public Data(int code, String description) {
			this.code = code;
			this.description = description;
		}

		@Override
		public String toString() {
			return code + " " + description;
		}
	}

	private ResponseError() {
	}

	/** The answer's error data, or null when it carries none. */
	public static Data from(JSONObject answer) {
		JSONObject error = answer.optJSONObject("error");
		return error == null ? null : new Data(error.optInt("code"), error.optString("description", null));
	}
}
