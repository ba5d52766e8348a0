package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Confirms the new phone with its SMS code; the result holds the phone the account now has.
 */
public class ChangePhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, ChangePhoneConfirmCommand.Result> {

	public ChangePhoneConfirmCommand(Context context, DeleteAccountConfirmCommand.Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "phone_change_confirm";
	}

	@Override
	protected Result onPostExecuteRequest(NetworkCommand.Response response) {
		return new Result(response.getBody().optString("phone", null));
	}

	public static class Result {
		private final String mPhone;

		public Result(String phone) {
			mPhone = phone;
		}

		public String getPhone() {
			return mPhone;
		}
	}
}
