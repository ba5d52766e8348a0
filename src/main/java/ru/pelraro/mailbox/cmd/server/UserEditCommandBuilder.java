package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Makes the UserEditCommand for one change of the profile.
 */
public class UserEditCommandBuilder {
	private final Context mContext;
	private final MailboxContext mMailboxContext;

	public UserEditCommandBuilder(Context context, MailboxContext mailboxContext) {
		mContext = context;
		mMailboxContext = mailboxContext;
	}

	public UserEditCommand changeName(String firstName, String lastName) {
		return build("firstName", firstName, "lastName", lastName);
	}

	public UserEditCommand setPrivacyPolicyAccepted(boolean accepted) {
		return build("privacyPolicyAccepted", accepted);
	}

	public UserEditCommand setDenyPersonalDataProcessing(boolean deny) {
		return build("denyPersonalDataProcessing", deny);
	}

	public UserEditCommand setAgreeReceiveNewsletters(boolean agree) {
		return build("agreeReceiveNewsletters", agree);
	}

	/** Names and values by turns. */
	private UserEditCommand build(Object... fields) {
		JSONObject values = new JSONObject();
		try {
			for (int i = 0; i < fields.length; i += 2) {
				values.put((String) fields[i], fields[i + 1] == null ? JSONObject.NULL : fields[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return new UserEditCommand(mContext, new UserEditCommand.Params(mMailboxContext, values));
	}
}
