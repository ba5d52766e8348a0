package ru.pelraro.mailbox.cmd.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.mailbox.cmd.AsyncCommand;

/**
 * A command that talks to a server over HTTP: it posts one JSON request and reads the JSON answer
 * into a Response.
 */
public abstract class NetworkCommand<P, T> extends AsyncCommand<P, CommandStatus<?>> {
	private static final int TIMEOUT_MS = 30000;

	protected NetworkCommand(P params) {
		super(params);
	}

	/**
	 * A server answer: {@code {"status": S, "body": {...}, "error": {"code": n, "description": "..."}}}.
	 */
	public static class Response {
		private final int mResponseCode;
		private final JSONObject mAnswer;

		public Response(int responseCode, JSONObject answer) {
			mResponseCode = responseCode;
			mAnswer = answer;
		}

		public int getResponseCode() {
			return mResponseCode;
		}

		public String getStatus() {
			return mAnswer.optString("status", "ERROR");
		}

		/** The answer's body; empty when it has none. */
		public JSONObject getBody() {
			JSONObject body = mAnswer.optJSONObject("body");
			return body != null ? body : new JSONObject();
		}

		/** The answer's error data, or null. */
		public ResponseError.Data getError() {
			return ResponseError.from(mAnswer);
		}
	}

	/**
	 * The answer could not be turned into the command's data.
	 */
	public static class PostExecuteException extends Exception {
		public PostExecuteException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	protected Response post(URL url, JSONObject request) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes("UTF-8"));
			}
			int code = connection.getResponseCode();
			InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			return new Response(code, new JSONObject(in == null ? "{}" : read(in)));
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
