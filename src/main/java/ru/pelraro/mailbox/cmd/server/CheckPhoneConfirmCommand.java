package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Confirms the verified phone with its SMS code; the result's token is the key for changing the
 * phone.
 */
public class CheckPhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CheckPhoneConfirmCommand.Result> {

	public CheckPhoneConfirmCommand(Context context, DeleteAccountConfirmCommand.Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "phone_check_confirm";
	}

	@Override
	protected Result onPostExecuteRequest(NetworkCommand.Response response) {
		return new Result(response.getBody().optString("token", null));
	}

	public static class Result {
		private final String mToken;

		public Result(String token) {
			mToken = token;
		}

		public String getToken() {
			return mToken;
		}
	}
}
