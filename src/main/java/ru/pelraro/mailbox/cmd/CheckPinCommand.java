package ru.pelraro.mailbox.cmd;

import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;

/**
 * Checks an entered PIN against the stored one; a right one unlocks the app.
 */
public class CheckPinCommand extends AsyncCommand<PinCode, CheckPinStatus> {
	private final AccountManagerPinStorage mStorage;

	public CheckPinCommand(AccountManagerPinStorage storage, PinCode pin) {
		super(pin);
		mStorage = storage;
	}

	@Override
	protected CheckPinStatus onExecute(CommandContext context) {
		return mStorage.checkPin(getParams());
	}
}
