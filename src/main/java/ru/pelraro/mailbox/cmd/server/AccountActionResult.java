package ru.pelraro.mailbox.cmd.server;

import org.json.JSONObject;

/**
 * What the server tells of a started account or phone step: the session the SMS code belongs to,
 * the last four digits of the phone it went to, and the code's length.
 */
public class AccountActionResult {
	private final String mSessionId;
	private final int mPhone;
	private final int mCodeLength;

	public AccountActionResult(String sessionId, int phone, int codeLength) {
		mSessionId = sessionId;
		mPhone = phone;
		mCodeLength = codeLength;
	}

	/** The answer's {session, phone, codeLength}. */
	static AccountActionResult from(NetworkCommand.Response response) {
		JSONObject body = response.getBody();
		return new AccountActionResult(body.optString("session", null), body.optInt("phone"), body.optInt("codeLength"));
	}

	public String getSessionId() {
		return mSessionId;
	}

	public int getPhone() {
		return mPhone;
	}

	public int getCodeLength() {
		return mCodeLength;
	}
}
