package ru.pelraro.mailbox.cmd;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.PinCode;

/**
 * Stores a new PIN (an empty one removes it); the app counts as unlocked with it.
 */
public class SavePinCommand extends AsyncCommand<PinCode, Void> {
	private final AccountManagerPinStorage mStorage;

	public SavePinCommand(MailApplication application, AccountManagerPinStorage storage, PinCode pin) {
		super(pin);
		mStorage = storage;
	}

	@Override
	protected Void onExecute(CommandContext context) {
		mStorage.savePin(getParams());
		return null;
	}
}
