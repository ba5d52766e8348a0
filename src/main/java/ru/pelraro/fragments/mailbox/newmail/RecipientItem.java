package ru.pelraro.fragments.mailbox.newmail;

/**
 * One recipient of a recipient field.
 */
public class RecipientItem {
	private final String mEmail;

	public RecipientItem(String email) {
		mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}
}
